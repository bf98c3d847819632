/*
 * Shows the details of one person passed in as fragment arguments, along with an optional profile
 * bitmap. It builds a navigation bar and a pinned-header list whose adapter gets the person. The
 * navigation bar must be set up after inflation, and the list is filled last, after the adapter is
 * attached.
 */
package jp.minodex.guide.fragment;

import android.graphics.Bitmap;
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
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.R;
import jp.minodex.guide.list.adapter.SafetyReadAdapter;

public class SafetyReadFragment extends BaseContainerFragment {

    /* View. */
    private View view;
    /* Title. */
    private String navigationTitleText;
    /* Person. */
    private Person person;
    /* Bitmap. */
    private Bitmap profileImage;
    /* List view. */
    private AmazingListView listView;
    /* Adapter. */
    private SafetyReadAdapter adapter;

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isInternetAvailable) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Getting bundle. */
        if (getArguments() != null) {
            // Both values come only from the arguments. The person must be present, because
            // setupNavigation reads its full name without checking for null.
            person = getArguments().getParcelable("person");
            profileImage = getArguments().getParcelable("profile_image");
        }
        view = inflater.inflate(R.layout.safety_read_fragment, null);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the background moves focus to the root view. Returning false leaves the
                // touch unconsumed.
                SafetyReadFragment.this.view.requestFocus();
                return false;
            }
        });
        /* Navigation. */
        setupNavigation();
        /* List view. */
        setupList();
        return view;
    }

    /* Setup navigation. */
    private void setupNavigation() {
        /* Getting navigation. */
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);
        /* Setting title. */
        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.safety_read_initial_title_label);
        // An empty full name keeps the default title. Any other name replaces it.
        if (person.getFullName().length() > 0) {
            navigationTitleText = person.getFullName();
        }
        TextView titleLabel = (TextView) navigationTitle.findViewById(R.id.title);
        titleLabel.setText(navigationTitleText);
        /* Left button. */
        View leftButton = navigation.findViewById(R.id.left_button);
        ImageView leftBackIndicatorImageView = (ImageView) leftButton.findViewById(R.id.image);
        leftBackIndicatorImageView.setImageResource(R.drawable.navigation_back_indicator);
        TextView titleTextView = (TextView) leftButton.findViewById(R.id.title);
        titleTextView.setText(getString(R.string.safety_result_initial_title_label));
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.remove(SafetyReadFragment.this);
                // Removes only this fragment from the parent's manager. Because
                // commitAllowingStateLoss is used, the commit goes through even after the activity
                // has saved its state.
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
                // Sends a back press to the main activity instead of removing this fragment.
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });
    }

    /* Setup list. */
    private void setupList() {
        /* Adapter. */
        adapter = new SafetyReadAdapter(this);
        if (profileImage != null) {
            // The adapter built just above is replaced by one that also gets the profile image
            // when a bitmap was passed in.
            adapter = new SafetyReadAdapter(this, profileImage);
        }
        /* Creating divider. */
        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        /* List view. */
        listView = new AmazingListView(getActivity());
        listView.setDivider(divider);
        listView.setDividerHeight(1);
        // The header is inflated against the list so its layout params fit the list, but it is not
        // attached to the list.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
        // Lets focusable widgets inside rows take focus.
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
        /* Adding list view to layout. */
        LinearLayout listViewLayout = (LinearLayout) view.findViewById(R.id.list_layout);
        // The list is created in code and added to list_layout at full width and wrap-content
        // height.
        listViewLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        /* Updating data. */
        adapter.setPerson(person);
    }
}
