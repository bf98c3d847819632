/*
 * Shows one calendar entry held as a JSON object: a detail text, an optional holiday label, and a
 * navigation bar whose title can carry an event icon. onResume builds the bar and the content from
 * dataSource, and both steps end by refreshing the translate button, which is hidden for Japanese
 * users. The button toggles between original and translated text. The first tap sends the detail
 * and holiday strings from Japanese to the user's language, and later taps reuse the cached
 * result. didTranslate and translated are the state that setupContent reads, and the translation
 * paths finish in reloadData, which rebuilds the views and hides the progress indicator.
 */
package jp.minodex.jcc.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.guide.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Will display calendar detail
 * JCCCalendarDetailFragment
 */
public class JCCCalendarDetailFragment extends JCCBaseFragment {

    /* Data source */
    public JSONObject   dataSource;

    /* Translated source */
    public List<String> translated;

    /* Translation member */
    private  boolean                didTranslate = false;
    /**
     * Created on the Looper of the thread that constructs the fragment. Translation callbacks post
     * to it, so the view updates run there rather than on the callback's thread.
     */
    private  Handler                handler = new Handler();

    /**
     * New instance
     * @return
     */
    public static JCCCalendarDetailFragment newInstance() {
        // Returns an empty fragment. The caller assigns dataSource and the inherited navigation
        // fields before it resumes, since onResume reads them.
        return new JCCCalendarDetailFragment();
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Instantiate view and retrun it.
        view = inflater.inflate(R.layout.jcc_calendar_detail_fragment , null);
        return view;

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onResume()
     */
    public void onResume() {

        // Navigation is built before content. Each call rebuilds from the current state, so
        // returning to the fragment shows translated or original text according to didTranslate.
        super.onResume();

        /* Check navigation */
        setupNavigation();

        /* Process content */
        setupContent();

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only dataSource is written by hand, as its JSON string. translated and didTranslate are
        // not written here.
        super.onSaveInstanceState(outState);

        /* Save data source */
        if (dataSource != null) {

            // Put data source
            outState.putString("dataSource", dataSource.toString());

        }

        /* Save instance */
        Icepick.saveInstanceState(this, outState);

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onViewStateRestored(android.os.Bundle)
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

        /* Check instance state */
        if (savedInstanceState != null && savedInstanceState.getString("dataSource") != null) {

            // Get data source
            try {
                // A parse failure is only logged and leaves dataSource as it was, as does a state
                // saved without one.
                dataSource = new JSONObject(savedInstanceState.getString("dataSource"));
            } catch (JSONException e) {
                Log.e(AppUtil.getTag(), "onViewStateRestored: " , e);
            }

        }

        // Restore instance
        Icepick.restoreInstanceState(this, savedInstanceState);

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onPause()
     */
    public void onPause() {

        super.onPause();

    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onDestroy()
     */
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * Setup navigation bar
     */
    private void setupNavigation() {

        /* Common processes */
        final LinearLayout          navigator         = (LinearLayout) view.findViewById(R.id.navigation);
        // The parent is cast to JCCPageContainer, and the back button pops this fragment from it.
        final JCCPageContainer      parent            = (JCCPageContainer) getParentFragment();
        final View                  navigatorBack     = navigator.findViewById(R.id.left_button);
        final ImageView             navigatorBackImg  = (ImageView) navigatorBack.findViewById(R.id.image);
        navigatorBackImg.setImageResource(R.drawable.navigation_back_indicator);
        final TextView              navigatorBackTitle = (TextView) navigatorBack.findViewById(androidx.media.R.id.title);
        // A back text of six or more characters, or none at all, shows the default label instead.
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

        /* Do not use right button */
        final View          navigatorNext     = navigator.findViewById(R.id.right_button);
        // The right button is hidden here, but setupTranslationButton at the end of this method
        // shows it again for non-Japanese users.
        navigatorNext.setVisibility(View.GONE);

        /* Process title */
        final View          navigatorTitle   = navigator.findViewById(R.id.navigation_title);
        final TextView      navigatorLabel   = (TextView)   navigatorTitle.findViewById(androidx.media.R.id.title);
        navigatorLabel.setText(getTitle());

        try {

            // ext_col_03 equal to "1" shows the event icon beside the title, while any other value
            // or a missing key leaves the icon as it was. A null dataSource throws here and is
            // logged.
            if (dataSource.has("ext_col_03") && dataSource.getString("ext_col_03").equals("1")) {
                final ImageView navigatorImg = (ImageView) navigatorTitle.findViewById(R.id.image);
                navigatorImg.setImageResource(R.drawable.jcc_calendar_event);
                navigatorImg.setVisibility(View.VISIBLE);
            }

        } catch(Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }

        /* Setup translation */
        setupTranslationButton();

    }

    /**
     * Setup content
     */
    private void setupContent() {

        // Detail and holiday are refilled from dataSource on every call, then overwritten by the
        // translation when didTranslate is set.
        final TextView holidayText = ((TextView)    this.view.findViewById(R.id.holiday));
        final TextView detailText  = ((TextView)    this.view.findViewById(R.id.detail));

        // Hiden default
        ((TextView) this.view.findViewById(R.id.holiday)).setVisibility(View.GONE);

        // Process
        try {

            /* Set detail */
            if (dataSource != null && dataSource.has("ext_col_04") && dataSource.get("ext_col_04") instanceof String) {

                // Update detail
                detailText.setText(dataSource.getString("ext_col_04"));

                // Check translated
                if (didTranslate && translated != null && translated.size() > 0) {
                    // The detail is the first text queued by doTranslation, so it sits at index 0.
                    detailText.setText(translated.get(0));
                }

            }

            /* Set holiday text */
            if (dataSource != null && dataSource.has("ext_col_01") && dataSource.get("ext_col_01") instanceof String) {

                // The holiday label needs a non-empty ext_col_01 and an ext_col_02 equal to "1".
                // Otherwise it stays hidden.
                if ( dataSource.getString("ext_col_01").length() != 0
                    && dataSource.has("ext_col_02") && dataSource.getString("ext_col_02").equals("1")) {

                    // Update holiday text
                    holidayText.setText(dataSource.getString("ext_col_01"));

                    // Check translated
                    if (didTranslate && translated != null && translated.size() > 0) {
                        // ext_col_01 is the last queued text: index 1 after the detail, or index 0
                        // when there is no detail.
                        holidayText.setText(translated.get(translated.size() - 1));
                    }

                    // Show holiday text
                    holidayText.setVisibility(View.VISIBLE);

                }

            }

        } catch (Exception e) {
            // Any JSON error is logged, and any text set before the error stays on screen.
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }

        /* Setup translation */
        setupTranslationButton();

    }

    /**
     * Setup translation button
     */
    public void setupTranslationButton() {

        final LinearLayout          navigator   = (LinearLayout) this.view.findViewById(R.id.navigation);
        final View                  detectNav   = navigator.findViewById(R.id.right_button);

        /* Check language */
        if(AppUtil.isJapanese() == true) {

            /* Do not display  */
            detectNav.setVisibility(View.GONE);

            // For Japanese users the button stays hidden, and its listener and label are left as
            // they were.
            return ;

        // Show translation button
        } else {

            /* Always display  */
            detectNav.setVisibility(View.VISIBLE);

            /* Add tap event */
            detectNav.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    doTranslation();

                }
            });

        }

        // The label offers undo while translated text is shown, and translate otherwise.
        final TextView        navigatorLabel   = (TextView)   detectNav.findViewById(androidx.media.R.id.title);
        /* Set text */
        navigatorLabel.setText(getString(R.string.jcc_translate_do_button));
        if (didTranslate) {
            navigatorLabel.setText(getString(R.string.jcc_translate_undo_button));
        }

    }

    /**
     * Do translation
     */
    private void doTranslation() {

        /* Present indicator */
        presentIndicator();

        /* Check flags */
        if (didTranslate) {
            // A tap while translated returns to the original text without calling the service. The
            // translated list is kept for reuse.
            undoTranslation();
            return ;
        } else if (translated != null) {
            // A cached result from an earlier tap is shown again without a new request.
            didTranslate = true;
            reloadData();
            return ;
        }

        /* Translate string text */
        try {

            /* Get translation array */
            List<String>   texts       = new ArrayList<String>();
            // Texts are queued in the order setupContent expects: the detail first, then the
            // holiday label. The holiday is queued whenever ext_col_01 is non-empty, even if
            // ext_col_02 keeps it hidden. With both present the list is [detail, holiday], and one
            // result comes back per text.
            if (dataSource != null && dataSource.has("ext_col_04") && dataSource.get("ext_col_04") instanceof String) {

                // Update detail
                texts.add(dataSource.getString("ext_col_04"));

            }

            /* Set holiday text */
            if (dataSource != null && dataSource.has("ext_col_01") && dataSource.get("ext_col_01") instanceof String && dataSource.getString("ext_col_01").length() != 0) {

                // Update holiday text
                texts.add(dataSource.getString("ext_col_01"));

            }

            /* Set destination language */
            String destinationLanguage = AppUtil.getMSTextTranslateLanguage();

            /* Do translation */
            Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
                @Override
                public void onSucceeded(List<String> translated) {

                    /* Update translation member */
                    didTranslate    = true;
                    // The fields are set on the callback's thread; only the view refresh is posted
                    // to the handler.
                    JCCCalendarDetailFragment.this.translated      = translated;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The callback can arrive after the fragment is detached, when
                            // getString and the views can't be used, so the refresh is skipped.
                            if (!isAdded()) {
                                return;
                            }

                            /* Update data source */
                            reloadData();
                        }
                    });

                }

                @Override
                public void onFailed(final Exception e) {

                    // A failure clears didTranslate. Because translated is still null after a
                    // first failed attempt, the next tap calls the service again.
                    Log.e(AppUtil.getTag(), "Translation occured error.", e);

                    // Update flags
                    didTranslate = false;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }

                            /* Show error message */
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.jcc_translation_failure), Toast.LENGTH_LONG);
                            // reloadData after the toast puts the original text back and hides the
                            // indicator shown when the tap began.
                            toast.show();

                            /* Update data source */
                            reloadData();

                        }
                    });

                }
            } , texts , "ja" , destinationLanguage , false);

        } catch (Exception e) {

            /* Failed */

        }
    }

    /**
     * Undo translation
     */
    private void undoTranslation() {

        /* Set flags */
        didTranslate = false;

        /* Reload data */
        reloadData();

    }

    /**
     * Reload data
     */
    private void reloadData() {

        // Setup navigator
        setupNavigation();

        // Setup content
        setupContent();

        // Hidden indicator
        hideIndicator();

    }

}
