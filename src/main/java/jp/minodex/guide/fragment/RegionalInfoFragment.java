/*
 * Area information tab whose navigation bar shows only a title. Each resume reports a screen view
 * through AppUtil.gaiSend. If a main activity is registered and reports a network connection, a
 * fresh list is built; otherwise the base offline view is shown, titled for this screen.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.R;
import jp.minodex.guide.list.adapter.RegionalInfoAdapter;

public class RegionalInfoFragment extends CoreFragment {
    private AmazingListView listView;
    private RegionalInfoAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.regional_info_fragment, null);

        // A touch on the root requests focus for it; returning false lets the touch carry on to
        // other handlers.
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

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen view under a fixed label on every resume.
        AppUtil.gaiSend(getActivity(), "エリア情報");

        // Without a registered main activity connectivity cannot be checked, so the offline view
        // is shown.
        if (AppConfig.getInstance().getMainActivity() != null) {
            if (AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
                setupList();
            } else {
                setupOffline();
            }
        } else {
            setupOffline();
        }
    }

    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);
        View titleView = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.regional_info_initial_title_label);
        ((TextView)titleView.findViewById(R.id.title)).setText(navigationTitleText);

        View leftButton = navigation.findViewById(R.id.left_button);
        leftButton.setVisibility(View.GONE);

        View rightButton = navigation.findViewById(R.id.right_button);
        rightButton.setVisibility(View.GONE);
    }

    /**
     * Rebuilt on each resume with a new adapter and list view; the old list view is removed first
     * so list_layout never holds two.
     */
    public void setupList() {
        this.adapter = new RegionalInfoAdapter(this);

        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));

        if (listView != null) ((LinearLayout) view.findViewById(R.id.list_layout)).removeView(listView);
        listView = new AmazingListView(getActivity());
        listView.setDivider(divider);
        listView.setDividerHeight(1);

        // Section headers use the blue section layout as the pinned header.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
                R.layout.table_section_view_blue, listView, false)
        );

        // Lets focusable views inside rows take focus.
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);

        LinearLayout listLayout = (LinearLayout)view.findViewById(R.id.list_layout);
        listLayout.addView(
                listView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
    }

    /**
     * After the base offline setup, writes this screen's title onto the offline layout's
     * navigation bar.
     */
    @Override
    public void setupOffline() {
        super.setupOffline();

        View navigation = offline.findViewById(R.id.navigation);
        View titleView = navigation.findViewById(R.id.navigation_title);

        ((TextView)titleView.findViewById(R.id.title)).setText(getString(R.string.regional_info_initial_title_label));
    }

}
