/*
 * Lists the results of a person search, which arrive as a parcelable response argument. It sets up
 * a navigation bar whose back button removes this fragment. It then builds a pinned-header list
 * and hands the response to the adapter after the adapter is attached.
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

import androidx.fragment.app.FragmentTransaction;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.R;
import jp.minodex.guide.list.adapter.SafetyResultAdapter;

public class SafetyResultFragment extends BaseContainerFragment {

    /* Layout. */
    private View view;
    /**
     * Read from the "person_finder_response" argument, the key the search screen uses when it
     * pushes this fragment. It stays null if there are no arguments.
     */
    private PersonFinderResponse response;
    private AmazingListView listView;
    private SafetyResultAdapter adapter;
    /* Title. */
    private String navigationTitleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Getting bundle. */
        if (getArguments() != null) {
            // A missing response is not checked here, so it reaches the adapter as null.
            response = getArguments().getParcelable("person_finder_response");
        }
        view = inflater.inflate(R.layout.safety_result_fragment, null);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the background moves focus to the root view. Returning false lets the
                // touch continue to other handlers.
                SafetyResultFragment.this.view.requestFocus();
                return false;
            }
        });
        /* Navigation. */
        setupNavigation();
        /* List view. */
        setupList();
        return view;
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isInternetAvailable) {
    }

    /* Setup navigation. */
    private void setupNavigation() {
        /* Getting navigation. */
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);
        /* Setting title. */
        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.safety_result_initial_title_label);
        TextView titleLabel = (TextView) navigationTitle.findViewById(R.id.title);
        titleLabel.setText(navigationTitleText);
        /* Left button. */
        View leftButton = navigation.findViewById(R.id.left_button);
        ImageView leftBackIndicatorImageView = (ImageView) leftButton.findViewById(R.id.image);
        leftBackIndicatorImageView.setImageResource(R.drawable.navigation_back_indicator);
        TextView titleTextView = (TextView) leftButton.findViewById(R.id.title);
        // The back button is labeled with the search screen's title.
        titleTextView.setText(getString(R.string.safety_search_initial_title_label));
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.remove(SafetyResultFragment.this);
                // Removes only this fragment. commitAllowingStateLoss lets the removal go through
                // even after the state has been saved.
                transaction.commitAllowingStateLoss();
            }
        });
        /* Right button. */
        View rigthButton = navigation.findViewById(R.id.right_button);
        TextView rightButtonLabel = (TextView) rigthButton.findViewById(R.id.title);
        rightButtonLabel.setText(getString(R.string.safety_search_navigation_right_label));
        rigthButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sends a back press to the main activity.
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });
    }

    /* Setup list. */
    private void setupList() {
        /* Adapter. */
        adapter = new SafetyResultAdapter(this);
        /* Creating divider. */
        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        /* List view. */
        listView = new AmazingListView(getActivity());
        listView.setDivider(divider);
        listView.setDividerHeight(1);
        // The pinned header is inflated with the list as its parent for layout params, but it is
        // not attached.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
        /* Adding list view to layout. */
        LinearLayout listViewLayout = (LinearLayout) view.findViewById(R.id.list_layout);
        // Adds the list to list_layout at full width and wrap-content height.
        listViewLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        /* Updating data. */
        adapter.setResponse(response);
    }
}
