/*
 * Shows a list fetched from a URL for a local entry. The URL carries the id of the "local"
 * Parcelable argument when it is given, and is built with a null id otherwise. onCreateView reads
 * the arguments, picks the URL, inflates the layout and builds the navigation bar. onResume then
 * calls setupList, which needs the inherited view and URLString that onCreateView set, and swaps
 * in a new list view. The title shows the local's name or a default label, the back button pops
 * through the main activity, and the right button stays hidden.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Local;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.R;
import jp.minodex.guide.list.adapter.CommonsOtherLocalAdapter;

public class CommonsOtherLocalFragment extends CoreFragment {

    private CommonsOtherLocalAdapter adapter;
    private AmazingListView listView;
    /**
     * Request URL for the adapter. It is set once in onCreateView and reused by every setupList
     * call.
     */
    private String URLString;
    /**
     * Optional "local" argument. When it is null, both the URL and the title fall back to their
     * defaults.
     */
    private Local local;
    private String prefecture;
    private String navigationBackText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        if (getArguments() != null) {
            local = getArguments().getParcelable("local");
            prefecture = getArguments().getString("prefecture");
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        // Start from the URL built with a null id, and replace it only when a local was passed in.
        URLString = URLStringFactory.URLStringForCommonsLocal(null);
        if (local != null) {
            URLString = URLStringFactory.URLStringForCommonsLocal(local.getId());
        }

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.commons_other_local_fragment, null);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Requests the focus when user touch anywhere on fragment.
                view.requestFocus();
                // Continue receiving additional touch events
                return false;
            }
        });

        setupNavigation();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume creates a new adapter and list view from the current URLString and puts that
        // list in list_layout in place of the previous one.
        setupList();
    }

    /**
     * ナビゲーションの構築
     */
    private void setupNavigation() {

        // Navigation
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);

        // Title
        View titleView = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.commons_other_local_initial_title_label);
        if (local != null) {
            navigationTitleText = local.getName();
        }
        TextView titleTextView = (TextView) titleView.findViewById(R.id.title);
        titleTextView.setText(navigationTitleText);

        // Left button
        View leftButton = navigation.findViewById(R.id.left_button);
        ImageView imageView = (ImageView) leftButton.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.navigation_back_indicator);
        TextView textView = (TextView) leftButton.findViewById(R.id.title);
        // Back label rule: a missing label falls back to the default string, and so does any label
        // of six or more characters. For example, a five-character label is shown as is, while a
        // six-character one gets the default.
        if (navigationBackText == null || navigationBackText.length() >= 6) {
            textView.setText(getString(R.string.navigation_back_button_label));
        } else {
            textView.setText(navigationBackText);
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is routed through the main activity's onBackPressed rather than handled by
                // this fragment.
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });

        // Right button
        View rightButton = navigation.findViewById(R.id.right_button);
        // This screen has no right-hand action, so the button is removed from the layout.
        rightButton.setVisibility(View.GONE);
    }

    /**
     * 一覧の構築
     */
    private void setupList() {

        // A new adapter is built on every resume from the same URL, local and prefecture, so list
        // content is reloaded each time.
        adapter = new CommonsOtherLocalAdapter(this, URLString, local, prefecture);

        ColorDrawable dividerColor =
                new ColorDrawable(this.getResources().getColor(R.color.light_gray));
        // Drop the list view from the previous resume so that list_layout never holds two lists;
        // on the first call listView is still null and nothing is removed.
        if (listView != null) ((LinearLayout) view.findViewById(R.id.list_layout)).removeView(listView);
        listView = new AmazingListView(getActivity());
        listView.setDivider(dividerColor);
        // The divider is one pixel tall and painted with the light gray ColorDrawable above.
        listView.setDividerHeight(1);
        listView.setPinnedHeaderView(
                LayoutInflater
                        .from(getActivity())
                        .inflate(
                                R.layout.table_section_view_orange,
                                listView,
                                false
                        )
        );
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
        LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Full width and content height inside list_layout, added after the adapter has been
        // attached.
        listLayout.addView(listView, layoutParams);
    }
}
