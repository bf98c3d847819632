/*
 * A search form that looks up people either by a typed keyword or by the saved group code. Both
 * paths set the fetcher's isGroupCode flag, hide the keyboard, store the search URL in a field,
 * and then call fetch with no arguments. The URL is exposed through getURLString. The public
 * setSearchResult, presentNoSearchResult, presentInvalidSearchResult and indicator methods are the
 * entry points for handling results. A non-null result is pushed as a SafetyResultFragment.
 */
package jp.minodex.guide.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.R;
import jp.minodex.guide.net.fetcher.SafetySearchFetcher;

public class SafetySearchFragment extends BaseContainerFragment {

    /* Layout. */
    private View view;
    /* Title. */
    private String navigationTitleText;
    /* NET. */
    private SafetySearchFetcher searchFetcher;
    /* Handler. */
    private Handler handler = new Handler();
    /* URL string. */
    private String URLString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.safety_search_fragment, null);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the background moves focus to the root view. Returning false leaves the
                // touch unconsumed.
                SafetySearchFragment.this.view.requestFocus();
                return false;
            }
        });
        /* Fetcher. */
        searchFetcher = new SafetySearchFetcher(this);
        /* Form. */
        setupForm();
        /* Navigation. */
        setupNavigation();
        // The fetcher is created before setupForm attaches the button listeners that use it.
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
        navigationTitleText = getString(R.string.safety_search_initial_title_label);
        TextView titleLabel = (TextView) navigationTitle.findViewById(R.id.title);
        titleLabel.setText(navigationTitleText);
        /* Right button. */
        View rigthButton = navigation.findViewById(R.id.right_button);
        TextView rightButtonLabel = (TextView) rigthButton.findViewById(R.id.title);
        rightButtonLabel.setText(getString(R.string.safety_search_navigation_right_label));
        rigthButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });
    }

    /* Setup form. */
    private void setupForm() {
        /* Label. */
        View keywordFormLayout = view.findViewById(R.id.keyword);
        TextView keywordLabel = (TextView) keywordFormLayout.findViewById(R.id.label);
        keywordLabel.setText(getString(R.string.safety_search_label));
        /* Button. */
        ImageButton button = (ImageButton) view.findViewById(R.id.search_by_keyword_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reports the tap through AppUtil.gaiSend with a fixed label before the search
                // starts.
                AppUtil.gaiSend(getActivity(), "安否確認：名前検索");
                searchByKeyword();
            }
        });
        /* Group code search is hidden when no group code is saved. */
        UserDefaults userDefaults = UserDefaults.getInstance();
        if (userDefaults.getSafetyGroupCode() == null) {
            TextView caution = (TextView) view.findViewById(R.id.search_by_group_code_caution);
            ImageButton searchByGroupCodeButton = (ImageButton) view.findViewById(R.id.search_by_group_code_button);
            TextView editGroupCodeButton = (TextView) view.findViewById(R.id.group_code_view);
            caution.setVisibility(View.GONE);
            searchByGroupCodeButton.setVisibility(View.GONE);
            editGroupCodeButton.setVisibility(View.GONE);
            // Returning early leaves the group code button without a click listener as well as
            // hidden.
            return;
        }
        /* Group code search button. */
        ImageButton searchByGroupCodeButton = (ImageButton) view.findViewById(R.id.search_by_group_code_button);
        searchByGroupCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reports the tap with its own fixed label.
                AppUtil.gaiSend(getActivity(), "安否確認：家族検索");
                searchByGroupCode();
            }
        });
        /* Group code. */
        TextView editGroupCodeButton = (TextView) view.findViewById(R.id.group_code_view);
        // Shows the saved group code in the group code view.
        editGroupCodeButton.setText(userDefaults.getSafetyGroupCode());
    }

    /* Getting keyword. */
    private String getKeyword() {
        /* Getting string. */
        View keywordFormLayout = view.findViewById(R.id.keyword);
        EditText textField = (EditText) keywordFormLayout.findViewById(R.id.edit);
        String keywordString = textField.getText().toString();
        if (keywordString == null) {
            return null;
        }
        /* Validation. */
        if (keywordString.length() <= 0) {
            // An empty field gives null, so no search runs. The text is not trimmed, so a field
            // holding only spaces ("  ", length 2) still searches.
            return null;
        }
        return keywordString;
    }

    /* Getting URL string. */
    public String getURLString() {
        // Returns the URL from the most recent search, or null before any search has run.
        return URLString;
    }

    /* Search. */
    private void search(String keyword) {
        /* Closing keyboard. */
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            if (getActivity().getCurrentFocus() != null) {
                if (getActivity().getCurrentFocus().getWindowToken() != null) {
                    // The keyboard is hidden only if some view has focus and is attached to a
                    // window with a token.
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
        /* Communicate with server. */
        URLString = URLStringFactory.URLStringForSafetySearch(getActivity(), keyword, 0);
        // URLString has to be set before fetch, which takes no URL argument.
        searchFetcher.fetch();
    }

    /* Search by keyword. */
    private void searchByKeyword() {
        /* Getting keyword. */
        String keyword = getKeyword();
        if (keyword == null) {
            return;
        }
        // The flag is set before search so it is already in place when fetch runs.
        searchFetcher.isGroupCode = false;
        search(keyword);
    }

    /* Search by group code. */
    private void searchByGroupCode() {
        String groupCode = UserDefaults.getInstance().getSafetyGroupCode();
        if (groupCode == null) {
            return;
        }
        searchFetcher.isGroupCode = true;
        // The group code is used as the search keyword, and the URL is built the same way as for a
        // name search.
        search(groupCode);
    }

    /* Set search result. */
    public void setSearchResult(PersonFinderResponse response) {
        if (response == null) {
            // A null response is reported with the no-result message.
            presentInvalidSearchResult();
            return;
        }
        Bundle searchResultBundle = new Bundle();
        // The key has to match the one SafetyResultFragment reads in onCreateView.
        searchResultBundle.putParcelable("person_finder_response", response);
        /* Result fragment. */
        SafetyResultFragment fragment = new SafetyResultFragment();
        fragment.setArguments(searchResultBundle);
        // Pushes the result screen into fragment_container through the base class.
        pushFragment(fragment, R.id.fragment_container, true);
    }

    /* No search result. */
    public void presentNoSearchResult() {
        Toast.makeText(getActivity(), getString(R.string.safety_search_no_result), Toast.LENGTH_LONG).show();
    }

    /* Invalid search result. */
    public void presentInvalidSearchResult() {
        // Shows the same message as presentNoSearchResult.
        Toast.makeText(getActivity(), getString(R.string.safety_search_no_result), Toast.LENGTH_LONG).show();
    }

    /* Present indicator. */
    public void presentIndicator() {
        if (view == null) {
            // Before onCreateView has run there is no view, so the call is logged and ignored.
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
        // The indicator is optional in the layout, so it is started only if it is present.
        if (activityIndicatorView != null) {
            activityIndicatorView.start();
        }
    }

    /* Hide indicator. */
    public void hideIndicator() {
        if (view == null) {
            // Same guard as presentIndicator: a call made before the view exists is only logged.
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {
            activityIndicatorView.stop();
        }
    }
}
