/*
 * Lists commons entries under two tabs, the button_l_alert and button_jmx radio buttons, and opens
 * a detail screen for a chosen entry. onCreateView sets up the bar and the tab listener. onResume
 * builds the list only when a main activity exists and reports a network connection; otherwise it
 * shows the offline view. The adapter is created once and kept across resumes, while the list view
 * is rebuilt each time. checkedRadioButtonId records the selected tab, so setupTranslationButton
 * can pick the right do or undo label. tryToPresentDetail starts a CommonsDetailFetcher, whose
 * background request ends on the handler with presentDetail pushing a CommonsDetailFragment into
 * the parent container.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.CoreSegmentedControl;
import jp.minodex.guide.R;
import jp.minodex.guide.list.adapter.CommonsAdapter;

public class CommonsFragment extends CoreFragment {

    private CommonsAdapter adapter;
    private AmazingListView listView;
    /**
     * Starts as button_l_alert in onCreateView and then follows the tab listener; read by
     * setupTranslationButton.
     */
    private int checkedRadioButtonId;
    private static final String CLOSE_BUTTON_TAG = "CLOSE_BUTTON_TAG";

    public CommonsFragment() {
        // Required empty public constructor
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.commons_fragment, null);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                view.requestFocus();
                return false;
            }
        });

        // Set before setupSegmentedGroup so it matches the tab that method checks.
        checkedRadioButtonId = R.id.button_l_alert;

        setupNavigation();

        setupSegmentedGroup();

        return view;
    }

    public void onResume() {

        // Called before the network check, so it runs on every resume, online or offline.
        AppUtil.gaiSend(getActivity(), "防災情報");

        super.onResume();

        // A missing main activity is treated as offline; setupList is skipped, so adapter stays as
        // it was and may still be null.
        if ( AppConfig.getInstance().getMainActivity() == null || AppConfig.getInstance().getMainActivity().isNetworkConnected() == false ) {
            setupOffline();
            return;
        }

        setupList();

    }

    private void setupNavigation() {
        LinearLayout navigation = view.findViewById(R.id.navigation);

        View title_view = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.commons_initial_title_label);

        ((TextView)title_view.findViewById(R.id.title)).setText(navigationTitleText);

        View left_button = navigation.findViewById(R.id.left_button);
        // Both side buttons start hidden; setupTranslationButton, called when the adapter is first
        // created, sets the right button's final state.
        left_button.setVisibility(View.GONE);

        View right_button = navigation.findViewById(R.id.right_button);
        right_button.setVisibility(View.GONE);
    }

    public void setupTranslationButton() {
        LinearLayout navigation = view.findViewById(R.id.navigation);
        View right_button = navigation.findViewById(R.id.right_button);

        if (AppUtil.isJapanese()) {
            right_button.setVisibility(View.GONE);
            setupModalCloseButton();
            return;
        }

        right_button.setVisibility(View.VISIBLE);
        right_button.setOnClickListener(v -> {
            adapter.doTranslation();
        });

        View view = right_button.findViewById(R.id.title);
        TextView title = (TextView) view;
        title.setText(getString(R.string.jcc_translate_do_button));
        // The adapter keeps a separate translated flag per tab, so the label follows the selected
        // tab: with l_alert translated and jmx not, the first tab shows undo and the second shows
        // do.
        if (this.getCheckedRadioButtonId() == R.id.button_l_alert) {
            if (adapter.didTranslateLAlert) {
                title.setText(getString(R.string.jcc_translate_undo_button));
            }
        } else if (this.getCheckedRadioButtonId() == R.id.button_jmx) {
            if (adapter.didTranslateJmx) {
                title.setText(getString(R.string.jcc_translate_undo_button));
            }
        }

        setupModalCloseButton();

    }

    /**
     * Unlike the detail screen there is no modal check, so a close button is set up on every call.
     */
    private void setupModalCloseButton () {
        LinearLayout navigation = view.findViewById(R.id.navigation);

        // In Japanese the hidden right button is turned into the close button.
        if (AppUtil.isJapanese()) {

            View view = navigation.findViewById(R.id.right_button);
            LinearLayout right_button2 = (LinearLayout) navigation.findViewById(R.id.right_button);
            TextView title = right_button2.findViewById(R.id.title);
            title.setText(getString(R.string.title_for_close));
            right_button2.setOnClickListener(v -> {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            });
            right_button2.setVisibility(View.VISIBLE);

            return;
        }

        // Outside Japanese the right button keeps the translate action; the title weight drops to
        // 0.8 and the right button gets 1.0 to make room for a tagged close button in
        // right_layout.
        View title_button = navigation.findViewById(R.id.navigation_title);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)title_button.getLayoutParams();
        layoutParams.weight = 0.8f;
        title_button.setLayoutParams(layoutParams);

        LinearLayout right_button2 = (LinearLayout) navigation.findViewById(R.id.right_button);
        layoutParams = (LinearLayout.LayoutParams)right_button2.getLayoutParams();
        layoutParams.weight = 1.0f;
        right_button2.setLayoutParams(layoutParams);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout close_button = (LinearLayout)inflater.inflate(R.layout.navigation_right_button, null);

        TextView title = close_button.findViewById(R.id.title);
        title.setText(getString(R.string.title_for_close));
        close_button.setOnClickListener(v -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });
        close_button.setVisibility(View.VISIBLE);
        close_button.setTag(CLOSE_BUTTON_TAG);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        close_button.setLayoutParams(layoutParams);

        LinearLayout right_layout = (LinearLayout) navigation.findViewById(R.id.right_layout);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        right_layout.setLayoutParams(layoutParams);

        // Remove a close button added by an earlier call before adding a new one
        View beforeView = right_layout.findViewWithTag(CLOSE_BUTTON_TAG);
        if ( beforeView != null ) {
            right_layout.removeView(beforeView);
        }

        // Because the old tagged button was removed just before, repeated calls (one per tab
        // change) still leave a single close button.
        right_layout.addView(close_button);

        return;
    }

    private void setupSegmentedGroup() {
        CoreSegmentedControl coreSegmentedControl = (CoreSegmentedControl)view.findViewById(R.id.segmented);
        coreSegmentedControl.setOnCheckedChangeListener((group, checkedId) -> {
            // The id is taken from the group, not from checkedId; while adapter is null, this is
            // the only thing the listener records.
            checkedRadioButtonId = group.getCheckedRadioButtonId();
            if ( adapter == null ) {
                return;
            }

            // The selected tab reloads translated or plain data according to its own flag, and the
            // button label is refreshed afterwards.
            if ( checkedId == R.id.button_l_alert ) {
                if ( adapter.didTranslateLAlert ) {
                    adapter.reloadTranslatedData();
                } else {
                    adapter.reloadData();
                }
            }

            if ( checkedId == R.id.button_jmx ) {
                if ( adapter.didTranslateJmx ) {
                    adapter.reloadTranslatedData();
                } else {
                    adapter.reloadData();
                }
            }

            setupTranslationButton();
        });

        // Selects the first tab, matching the initial checkedRadioButtonId.
        RadioButton button = null;
        button = view.findViewById(R.id.button_l_alert);
        button.setChecked(true);
        button = view.findViewById(R.id.button_jmx);
        button.setChecked(false);
    }

    /**
     * Switches to the jmx tab from outside the tab bar and reloads according to didTranslateJmx,
     * so adapter must already have been built by setupList.
     */
    public void selectWeather () {

        RadioButton button = null;
        button = view.findViewById(R.id.button_l_alert);
        button.setChecked(false);

        button = view.findViewById(R.id.button_jmx);
        button.setChecked(true);

        if ( adapter.didTranslateJmx ) {
            adapter.reloadTranslatedData();
        } else {
            adapter.reloadData();
        }

    }

    private void setupList() {

        // The adapter is created only once, so its data and translation flags survive pause and
        // resume; the translation button is set up right after creation because it needs the
        // adapter.
        if ( adapter == null ) {
            adapter = new CommonsAdapter(this);
            setupTranslationButton();
        }

        ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.light_gray));
        // The previous list is removed before a new one is created, so repeated resumes never
        // stack lists in list_layout.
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
    }

    public int getCheckedRadioButtonId() {
        return checkedRadioButtonId;
    }

    /**
     * The entry is fetched by id first; presentDetail runs only after the fetch succeeds.
     */
    public void tryToPresentDetail(String id) {
        CommonsDetailFetcher fetcher = new CommonsDetailFetcher(this);
        fetcher.setId(id);
        fetcher.fetch();
    }

    public void presentDetail(Commons commons) {

        Bundle args = new Bundle();
        args.putParcelable("commons", commons);
        // The current title becomes the detail screen's back label, which that screen shows only
        // when it is under six characters.
        args.putString("navigation_back_text", getNavigationTitleText());
        CommonsDetailFragment fragment = new CommonsDetailFragment();
        fragment.setArguments(args);

        // This fragment must sit inside a BaseContainerFragment, because the parent is cast to
        // that type before the push.
        BaseContainerFragment containerFragment = ((BaseContainerFragment)getParentFragment());
        containerFragment.pushFragment(fragment, true);
    }

    /**
     * Fetches one commons entry by id. With no runnable set, it shows the fragment's indicator and
     * presents the detail on success; with a runnable set, success runs that runnable instead.
     */
    public static class CommonsDetailFetcher extends Fetcher {
        private String id;
        private Runnable runnable;
        private Commons commons;

        public CommonsDetailFetcher (Fragment fragment) {
            super(fragment);
        }

        public void fetch() {
            // The indicator is shown only on the default path, where fetchSuccess hides it again.
            if ( runnable == null )
                presentIndicator();
            try {
                String URLString = URLStringFactory.URLStringForCommonsDetail(id);
                // A null URL reports failure at once, without starting a thread.
                if ( URLString == null ) {
                    Exception e = new Exception("URLString is null.");
                    fetchFailure(e);
                    return;
                }
                Log.e(AppUtil.getTag(), URLString);
                // The request runs off the main thread; both fetchSuccess and fetchFailure are
                // called from this worker thread.
                new Thread(() -> {
                    try {
                        String jsonString = HttpClient.getString(URLString);
                        fetchSuccess(jsonString);
                    } catch (Exception error) {
                        fetchFailure(error);
                    }
                }).start();
            } catch (Exception e) {
                // On this error path the application's JCC GCM intent is cleared before the
                // failure is reported.
                Log.e(AppUtil.getTag(), "setGcmIntent: A");
                MainApplication.getInstance().setJccGCMIntent(null);
                fetchFailure(e);
            }
        }

        public void fetchSuccess (String jsonString) {
            // Parsed on the worker thread; only the UI steps are posted to handler.
            commons = new Gson().fromJson(jsonString, Commons.class);
            handler.post(() -> {
                // The default path hides the indicator and pushes the detail screen; when a
                // runnable is set, it runs instead and the indicator is left alone.
                if ( runnable == null && fragment instanceof CommonsFragment ) {
                    hideIndicator();
                    ((CommonsFragment) fragment).presentDetail(commons);
                } else {
                    runnable.run();
                }
            });
        }

        /**
         * Both indicator calls cast fragment to CommonsFragment, so the fetcher must be created
         * with that fragment type.
         */
        public void presentIndicator () {
            ((CommonsFragment)fragment).presentIndicator();
        }

        public void hideIndicator () {
            ((CommonsFragment)fragment).hideIndicator();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Runnable getRunnable() {
            return runnable;
        }

        public void setRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        public Commons getCommons() {
            return commons;
        }
    }

    @Override
    public void setupOffline () {
        super.setupOffline();

        View navigation = offline.findViewById(R.id.navigation);

        View title_view = navigation.findViewById(R.id.navigation_title);
        ((TextView)title_view.findViewById(R.id.title)).setText(getString(R.string.commons_initial_title_label));

        View right_button = navigation.findViewById(R.id.right_button);
        right_button = (LinearLayout)navigation.findViewById(R.id.right_button);
        TextView title = (TextView)right_button.findViewById(R.id.title);
        title.setText(getString(R.string.title_for_close));
        right_button.setOnClickListener(v -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });
        right_button.setVisibility(View.VISIBLE);
    }

}
