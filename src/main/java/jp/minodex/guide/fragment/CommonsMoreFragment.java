/*
 * Shows a list built from the category, prefecture and city passed as arguments, under a bar with
 * a back button and, outside Japanese, a translate button. onCreateView reads the arguments and
 * builds the bar. Each onResume rebuilds the list view around an adapter that is created only
 * once. It then refreshes the translate button from that adapter's didTranslate flag.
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
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.R;
import jp.minodex.guide.list.adapter.CommonsMoreAdapter;

public class CommonsMoreFragment extends CoreFragment {

    private CommonsMoreAdapter adapter;
    /**
     * Used here only for the bar title; it is not passed to the adapter.
     */
    private Commons commons;
    private String prefecture;
    private String city;
    private String category;
    private String navigationBackText;
    private AmazingListView listView;

    public CommonsMoreFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Arguments are read each time the view is created, before setupNavigation needs them.
        if (getArguments() != null) {
            commons = getArguments().getParcelable("commons");
            category = getArguments().getString("category");
            prefecture = getArguments().getString("prefecture");
            city = getArguments().getString("city");
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        view = inflater.inflate(R.layout.commons_more_fragment, null);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                view.requestFocus();
                return false;
            }
        });

        setupNavigation();

        return view;
    }

    public void onResume() {
        super.onResume();
        setupList();
    }

    private void setupNavigation() {
        LinearLayout navigation = view.findViewById(R.id.navigation);

        View title_button = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.commons_more_initial_title_label);
        if (commons != null) {
            navigationTitleText = commons.getPn_title();
        }
        ((TextView)title_button.findViewById(R.id.title)).setText(navigationTitleText);

        View left_button = navigation.findViewById(R.id.left_button);
        ((ImageView)left_button.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);

        TextView title = left_button.findViewById(R.id.title);
        // Back labels of at most five characters are shown as given; null or longer text falls
        // back to the generic back label.
        if (navigationBackText != null && navigationBackText.length() < 6)
            title.setText(navigationBackText);
        else
            title.setText(getString(R.string.navigation_back_button_label));

        left_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });


        View right_button = navigation.findViewById(R.id.right_button);
        // Hidden until setupTranslationButton runs from onResume.
        right_button.setVisibility(View.GONE);
    }

    public void setupTranslationButton() {
        LinearLayout navigation = view.findViewById(R.id.navigation);
        View right_button = navigation.findViewById(R.id.right_button);

        // In Japanese this screen adds no close button; the right button simply stays hidden.
        if (AppUtil.isJapanese()) {
            right_button.setVisibility(View.GONE);
            return;
        }

        right_button.setVisibility(View.VISIBLE);
        right_button.setOnClickListener(v -> {
            adapter.doTranslation();
        });

        View view = right_button.findViewById(R.id.title);
        TextView title = (TextView) view;
        title.setText(getString(R.string.jcc_translate_do_button));
        // The label switches to undo once the adapter reports a translation.
        if (adapter.didTranslate) {
            title.setText(getString(R.string.jcc_translate_undo_button));
        }

    }

    private void setupList() {

        // Built once from the arguments; later resumes reuse it, so translated state survives
        // pause and resume.
        if ( adapter == null )
            adapter = new CommonsMoreAdapter(this, category, prefecture, city);
        ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.light_gray));
        // The previous list is removed so only the new one stays in list_layout.
        if (listView != null) ((LinearLayout) view.findViewById(R.id.list_layout)).removeView(listView);
        listView = new AmazingListView(getActivity());
        listView.setDivider(sage);
        listView.setDividerHeight(1);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View pinnedHeaderView = inflater.inflate(R.layout.table_section_view_orange, listView, false);
        listView.setPinnedHeaderView(pinnedHeaderView);
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout list_layout = view.findViewById(R.id.list_layout);
        list_layout.addView(listView, params);

        // Runs after setAdapter, because the translate button reads the adapter's flag and calls
        // it.
        setupTranslationButton();
    }
}
