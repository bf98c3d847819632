/*
 * Lists calendar entries fetched from a URL and a request parameter, under a navigation bar with a
 * translate button. onResume builds the bar, then fetches through JCCCalendarFetcher unless a
 * response is already held or the URL or parameter is missing. setupList binds the response's
 * entries to an adapter that is created once and then reused. The adapter owns the translation
 * state: the button calls its doTranslation, and the bar reads its didTranslate flag and
 * translated list for the button label and the title. URLString and parameter are written to the
 * saved state, while response is not, so a recreated fragment fetches again.
 */
package jp.minodex.jcc.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import icepick.Icepick;

import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCCalendarAdapter;
import jp.minodex.jcc.json.calendar.JCCJSONCalendar;
import jp.minodex.jcc.net.JCCCalendarFetcher;
import jp.minodex.jcc.net.JCCFetcherInterface;
import jp.minodex.jcc.net.JCCResponse;
import jp.minodex.jcc.net.JCCURLStringFactory;

import org.json.JSONObject;

/**
 * Display calendar
 * JCCCalendarFragment
 */
public class JCCCalendarFragment extends JCCBaseFragment {

    /* Member */
    public  String              URLString;
    /**
     * Request parameter passed to the fetcher together with URLString. Both must be set for a
     * fetch to start.
     */
    public  String              parameter;
    /**
     * The fetched response. Once it is set, onResume rebinds the list from it instead of fetching
     * again.
     */
    public  JCCResponse         response;

    /* Instance member */
    private JCCCalendarAdapter  adapter;

    /**
     * New instance
     * @return
     */
    public static JCCCalendarFragment newInstance() {
        return new JCCCalendarFragment();
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        /* Call super and Restore instance */
        super.onCreate(savedInstanceState);
        // Restores any Icepick-managed state. onViewStateRestored restores it as well, after
        // reading URLString and parameter from the bundle. A bundle that lacks either key sets
        // that field to null, which stops the fetch in onResume.
        Icepick.restoreInstanceState(this, savedInstanceState);

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Instantiate view and retrun it.
        view = inflater.inflate(R.layout.jcc_calendar_fragment , null);
        return view;

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onResume()
     */
    public void onResume() {

        /* Call super */
        super.onResume();

        /* Setup navigation */
        setupNavigation();

        /* Log */
        Log.e(AppUtil.getTag(), "" + URLString + ", " + parameter);

        /* Fetch content only if it is not loaded yet */
        if (response != null || URLString == null || parameter == null) {

            // Sync content
            setupList();

        } else {

            // Create
            JCCCalendarFetcher fetcher = new JCCCalendarFetcher(JCCCalendarFragment.this);

            // Do fetch
            fetcher.fetch(URLString, parameter, new JCCFetcherInterface.JCCFetcherInterfaceListener() {
                // On success the response is kept, so later resumes skip the fetch, and then the
                // list is bound. setupList returns early if the fragment has been detached in the
                // meantime.
                @Override
                public void onSucceeded(JCCResponse t) {

                    // Save content
                    JCCCalendarFragment.this.response = t;

                    // Process table
                    setupList();

                }
                // A failure is only logged. response stays null and the list stays empty, so the
                // next onResume tries the fetch again.
                @Override
                public void onFailed(Exception e) {

                    // Log
                    Log.e(AppUtil.getTag(), "Exception occured.", e);

                }
            });

        }

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        /* Call super */
        super.onSaveInstanceState(outState);

        /* Save URL string */
        if (URLString != null) {

            // Set URL string
            outState.putString("URLString", URLString);

        }
        /* Save parameter */
        if (parameter != null) {

            // Set parameter
            outState.putString("parameter", parameter);

        }

        /* Save instance */
        Icepick.saveInstanceState(this, outState);

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onViewStateRestored(android.os.Bundle)
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        /* Call super */
        super.onViewStateRestored(savedInstanceState);

        /* Restore members */
        if (savedInstanceState != null) {

            /* Get URL string */
            URLString = savedInstanceState.getString("URLString");

            /* Get parameter */
            parameter = savedInstanceState.getString("parameter");

        }

        // Restore instance
        Icepick.restoreInstanceState(this, savedInstanceState);

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onPause()
     */
    public void onPause() {

        /* Call super */
        super.onPause();

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onDestroy()
     */
    public void onDestroy() {

        /* Call super */
        super.onDestroy();

    }

    /**
     * setupNavigation
     */
    public void setupNavigation() {

        /* Common processes */
        final LinearLayout          navigator         = (LinearLayout) view.findViewById(R.id.navigation);
        // getParentFragment can be null when the fragment has no parent, and the back button is
        // then hidden.
        final JCCPageContainer      parent            = (JCCPageContainer) getParentFragment();
        final View                  navigatorBack     = navigator.findViewById(R.id.left_button);

        // Check top
        if (parent == null || (URLString != null && URLString.equals(JCCURLStringFactory.JCCCategoryTop()))) {
            // The category top page gets no back button, even inside a container.
            navigatorBack.setVisibility(View.GONE);
        } else {

            // Process back icon
            final ImageView navigatorBackImg = (ImageView) navigatorBack.findViewById(R.id.image);
            navigatorBackImg.setImageResource(R.drawable.navigation_back_indicator);

            final TextView navigatorBackTitle = (TextView) navigatorBack.findViewById(androidx.media.R.id.title);
            // A back text of six or more characters, or none at all, falls back to the default
            // label.
            if (navigationBackText == null || navigationBackText.length() >= 6) {
                navigatorBackTitle.setText(getString(R.string.navigation_back_button_label));
            } else {
                navigatorBackTitle.setText(navigationBackText);
            }

            navigatorBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Back to parent fragment
                    parent.popFragment();
                }
            });

        }

        /* Do not use right button */
        final View                  navigatorNext    = navigator.findViewById(R.id.right_button);
        // Hidden here, then shown again by setupTranslationButton for non-Japanese users.
        navigatorNext.setVisibility(View.GONE);

        /* Process title */
        final View                  navigatorTitle   = navigator.findViewById(R.id.navigation_title);
        final TextView              navigatorLabel   = (TextView)   navigatorTitle.findViewById(androidx.media.R.id.title);
        navigatorLabel.setText(getTitle());

        // Show translated title, if we did translate
        if (adapter != null && adapter.didTranslate && adapter.translated != null) {
            // After translation, the title is taken from the last entry of the adapter's
            // translated list.
            navigatorLabel.setText(adapter.translated.get(adapter.translated.size() - 1));
        }

        /* Do translation */
        setupTranslationButton();

    }

    /**
     * Setup table
     */
    private void setupList() {

        /* Check activity */
        if (!isAdded()) {
            // The fetch callback may run after the fragment is detached, and getResources and
            // getActivity below need it attached.
            return ;
        }

        /* Check response */
        if (response == null) {
            return ;
        }

        // The response's content is cast to JCCJSONCalendar.
        JCCJSONCalendar calendar = (JCCJSONCalendar) response.get();

        try {

            final List<JSONObject>      dataSource  = calendar.getDataSource();

            // The adapter is created only on the first bind, and it keeps the data source it was
            // built with, and its translation state, across resumes.
            if(adapter == null) {
              adapter   = new JCCCalendarAdapter(this, dataSource);
            }

            // Create drawable
            ColorDrawable dr = new ColorDrawable(getResources().getColor(R.color.light_gray));

            // Get list
            AmazingListView listView = ((AmazingListView) view.findViewById(R.id.listView));

            // Set divider in your amazing listview
            listView.setDivider(dr);
            // The divider is one pixel tall and drawn in light gray.
            listView.setDividerHeight(1);

            // Create header view
            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, listView, false);

            // The header is inflated with listView as parent only for its layout params, without
            // being attached, and is then handed to the list as its pinned header.
            listView.setPinnedHeaderView(headerView);
            listView.setItemsCanFocus(true);

            listView.setAdapter(adapter);

        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
            // On error the translation button is not refreshed here. setupNavigation has already
            // set it up in onResume.
            return ;
        }

        /* Setup translation button */
        setupTranslationButton();
    }

    /**
     * Setup translation button
     */
    public void setupTranslationButton() {

        final LinearLayout          navigator   = (LinearLayout) view.findViewById(R.id.navigation);
        final View                  detectNav   = navigator.findViewById(R.id.right_button);

        /* Check language */
        if(AppUtil.isJapanese() == true) {

            /* Do not display  */
            detectNav.setVisibility(View.GONE);

            return ;

            // Show translation button
        } else {

            /* Always display  */
            detectNav.setVisibility(View.VISIBLE);

            /* Add tap event */
            detectNav.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The list may not be loaded yet
                    if (adapter != null) {
                        // The adapter's doTranslation holds the toggle logic and the translation
                        // state.
                        adapter.doTranslation();
                    }

                }
            });

        }

        final TextView              navigatorLabel   = (TextView)   detectNav.findViewById(androidx.media.R.id.title);
        /* Set text */
        navigatorLabel.setText(getString(R.string.jcc_translate_do_button));
        // Check flag
        if (adapter != null && adapter.didTranslate) {
            // The undo label follows the adapter's didTranslate flag, and before the list is bound
            // it stays on translate.
            navigatorLabel.setText(getString(R.string.jcc_translate_undo_button));
        }

    }

}
