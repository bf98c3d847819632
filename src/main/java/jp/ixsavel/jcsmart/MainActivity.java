/*
 * A single activity builds the app's tab bar, shows screens over the tabs, and starts the app's
 * background work. onCreate registers the activity with AppConfig and drops tab fragments restored
 * from saved state. It then prepares the sensors, network watching, error reporting and the
 * modal-close hook, keeps any push intent, asks for permissions and starts the location service.
 * Last, setupJCC adds every tab, and a pushed disaster record may be opened. Each tab is a
 * FrameLayout with a generated id holding a container fragment tagged "tab" plus its index. Modals
 * are added to one shared view with the tag "modal", and back presses pop a modal before the
 * current tab.
 */
package jp.ixsavel.jcsmart;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.model.LatLng;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ixsavel.jcsmart.service.SignificantLocationChangeService;
import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.guide.container.GuideContainerFragment;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.CommonsFragment;
import jp.minodex.guide.fragment.GeographyFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PreferenceFragment;
import jp.minodex.guide.fragment.PreferenceHomeFragment;
import jp.minodex.guide.fragment.RegionalInfoFragment;
import jp.minodex.guide.fragment.SafetyEditFragment;
import jp.minodex.guide.fragment.SafetyEnrollFragment;
import jp.minodex.guide.fragment.SafetySearchFragment;
import jp.minodex.guide.fragment.TwitterFragment;
import jp.minodex.guide.fragment.VolcanoLegendFragment;
import jp.minodex.guide.log.ErrorReport;
import jp.minodex.java.util.Util;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.application.JCCUtils;
import jp.minodex.jcc.container.JCCContainerFragment;
import jp.minodex.jcc.container.JCCTwitterContainerFragment;
import jp.minodex.jcc.container.JCCWeb0TabContainer;
import jp.minodex.jcc.container.JCCWeb1TabContainer;
import jp.minodex.jcc.container.JCCWeb2TabContainer;
import jp.minodex.jcc.fragment.JCCBrowserFragment;
import jp.minodex.jcc.fragment.JCCGGShelterIndexFragment;
import jp.minodex.jcc.fragment.JCCPDFBrowserFragment;
import jp.minodex.jcc.fragment.JCCPreferenceUserAreaFragment;
import jp.minodex.jcc.fragment.JCCSelectFragment;
import jp.minodex.jcc.fragment.JCCTermFragment;
import jp.minodex.jcc.fragment.JCCUserAreaSettingsFragment;

import org.json.JSONObject;

/**
 * The one activity: a tab bar whose tabs each hold a container fragment, and modal screens
 * presented over the tabs (tag "modal").
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Callback run once when the fragment it was registered with in presentModal is detached,
     * through the lifecycle callback set up in onCreate.
     */
    public interface OnModalCloseListener {
        void onModalClose();
    }

    /** Cookies shared by HttpClient and JCCHttpClient. */
    public CookieManager cookieManager;

    /** Set before starting another app's activity, so coming back is not taken as a new start. */
    public boolean willStartOtherActivity = false;

    public boolean canFetchCommonsIndex = true;

    /**
     * Set true in requestRuntimePermissions when any asked permission is not yet granted, and when
     * background location is asked. Cleared when either permission launcher delivers its result.
     */
    public boolean isShowingRuntimePermissionAlert = false;

    /**
     * Starts true, is overwritten from the active network in registerNetworkCallback, and later
     * changes only on the main thread through setNetworkConnected.
     */
    private boolean networkConnected = true;

    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Main-thread handler: network callbacks arrive on another thread and are posted here, and
     * onCreate uses it to defer work until after the current call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LinearLayout tabBar;

    private FrameLayout tabContent;

    /**
     * Parallel to tabContentViews and to the buttons in tabBar: index i in each refers to the same
     * tab, because addTab appends to all three together.
     */
    private final List<BaseContainerFragment> tabContainers = new ArrayList<>();

    private final List<View> tabContentViews = new ArrayList<>();

    /**
     * -1 means no tab is selected yet; addTab selects a tab only while this is negative, so the
     * first tab added becomes the shown one.
     */
    private int currentTabIndex = -1;

    /**
     * Keyed by fragment instance; the detach callback removes the entry before calling it, so each
     * registration fires at most once.
     */
    private final Map<Fragment, OnModalCloseListener> modalCloseListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instance is registered, and TABLET and cookieManager set, before super.onCreate
        // restores any saved fragments.
        AppConfig.getInstance().setMainActivity(this);
        // Tablet means a smallest width of at least 600dp: a 360dp phone gives false, an 800dp
        // tablet gives true.
        AppConfig.TABLET = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        cookieManager = HttpClient.getCookieManager();
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // the tabs are built again below, in containers of new ids
            FragmentTransaction restoredTabs = getSupportFragmentManager().beginTransaction();
            // Only fragments tagged "tab…" are removed; a restored modal, tagged "modal", stays in
            // its container.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment.getTag() != null && fragment.getTag().startsWith("tab")) {
                    restoredTabs.remove(fragment);
                }
            }
            // Committed immediately so the stale tabs are gone before the layout is set and the
            // new tabs are added.
            restoredTabs.commitNowAllowingStateLoss();
        }
        setContentView(R.layout.activity_main);

        tabBar = findViewById(R.id.tab_bar);
        tabContent = findViewById(R.id.tab_content);

        // With no hostname chosen, the first entry of HOSTNAMES is used.
        if (AppConfig.getInstance().getHostname() == null) {
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));
        }
        // A failed migration is only logged, so startup goes on with whatever values are stored.
        try {
            UserDefaults.getInstance().migrate();
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "migrate: ", e);
        }
        CoreLocationManager.getInstance().prepare(this);
        CoreMotionManager.getInstance().prepare(this);

        registerNetworkCallback();
        setupErrorReport();

        // Registered non-recursively (false), so only fragments of the activity's own manager,
        // such as modals and tab containers, reach this, not screens nested inside containers.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                // Removed before it is called, so a listener runs at most once even if the same
                // instance is detached again.
                OnModalCloseListener listener = modalCloseListeners.remove(f);
                if (listener != null) {
                    listener.onModalClose();
                }
            }
        }, false);

        // The push intent is stored in MainApplication before presentPushedCommons reads it back
        // at the end of onCreate.
        keepPushExtras(getIntent());
        requestRuntimePermissions();
        startSignificantLocationChangeService();

        setupJCC();
        presentPushedCommons();
    }

    @Override
    protected void onDestroy() {
        // The bound flag is checked because unbinding without a successful bind throws;
        // stopService clears it when it has already unbound.
        if (significantLocationChangeServiceBound) {
            unbindService(significantLocationChangeServiceConnection);
            significantLocationChangeServiceBound = false;
        }
        // Pairs with the registration in registerNetworkCallback, so the callback no longer holds
        // this activity after destruction.
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        // Cleared only while AppConfig still points here, so a newer instance that has already
        // registered itself is not unset.
        if (AppConfig.getInstance().getMainActivity() == this) {
            AppConfig.getInstance().setMainActivity(null);
        }
        super.onDestroy();
    }

    // --------------------------------------------------------------------------------
    // Network
    // --------------------------------------------------------------------------------

    public boolean isNetworkConnected() {
        // The last connectivity state delivered to the main thread, not a fresh query.
        return networkConnected;
    }

    private void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // The initial state comes from the active network; after this only the callback changes
        // it.
        networkConnected = info != null && info.isConnected();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Posted to the main thread because setNetworkConnected touches fragments.
                handler.post(() -> setNetworkConnected(true));
            }

            @Override
            public void onLost(@NonNull Network network) {
                handler.post(() -> setNetworkConnected(false));
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    private void setNetworkConnected(boolean connected) {
        // Reports matching the current state are dropped, so containers hear only real changes.
        if (networkConnected == connected) {
            return;
        }
        networkConnected = connected;
        // Containers not added to the fragment manager are skipped; the rest have the new state
        // passed to their first fragment.
        for (BaseContainerFragment container : tabContainers) {
            if (container.isAdded()) {
                container.sendNetworkConnectivityChangedFlagToFirstFragment(connected);
            }
        }
    }

    // --------------------------------------------------------------------------------
    // Tabs
    // --------------------------------------------------------------------------------

    /** Adds a tab whose content is the given container; the first tab added is shown. */
    public void addTab(String title, BaseContainerFragment container) {
        // The new tab's position, captured by the button's click handler and used in the tag: the
        // third call gives index 2 and tag "tab2".
        final int index = tabContainers.size();
        FrameLayout content = new FrameLayout(this);
        // A fresh id per tab gives each container its own host view. The ids differ after
        // recreation, which is why onCreate removes restored tab fragments.
        content.setId(View.generateViewId());
        // Hidden until selectTab shows it.
        content.setVisibility(View.GONE);
        tabContent.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tabContentViews.add(content);
        tabContainers.add(container);

        TextView button = (TextView) getLayoutInflater().inflate(R.layout.tab_bar_button, tabBar, false);
        button.setText(title);
        button.setOnClickListener(v -> selectTab(index));
        tabBar.addView(button);

        // Capped at STARTED so a tab that is not selected never resumes. Committed now so the
        // fragment is added before selectTab sets its maximum state in another transaction.
        getSupportFragmentManager().beginTransaction()
                .add(content.getId(), container, "tab" + index)
                .setMaxLifecycle(container, Lifecycle.State.STARTED)
                .commitNowAllowingStateLoss();
        if (currentTabIndex < 0) {
            selectTab(index);
        }
    }

    /** Shows the tab and resumes its screens; the other tabs' screens are held at started. */
    public void selectTab(int index) {
        // No range check: index must be one already given by addTab.
        currentTabIndex = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabContentViews.size(); i++) {
            tabContentViews.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
            // Treats tabBar child i as tab i's button, the order in which addTab appends them.
            tabBar.getChildAt(i).setSelected(i == index);
            // With three tabs and index 1, tab 1 may resume while tabs 0 and 2 stay started, so
            // only the shown tab's screens are resumed.
            transaction.setMaxLifecycle(tabContainers.get(i), i == index ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED);
        }
        transaction.commitNowAllowingStateLoss();
    }

    public BaseContainerFragment getCurrentTabContainer() {
        // Null until the first tab has been added and selected.
        return currentTabIndex < 0 ? null : tabContainers.get(currentTabIndex);
    }

    public List<BaseContainerFragment> getTabContainers() {
        // The live list, not a copy; adding to it outside addTab would put it out of step with the
        // views and buttons.
        return tabContainers;
    }

    /**
     * Only the bar's visibility changes; tab contents and fragments are untouched.
     */
    public void presentTab() {
        tabBar.setVisibility(View.VISIBLE);
    }

    public void hideTab() {
        tabBar.setVisibility(View.GONE);
    }

    // --------------------------------------------------------------------------------
    // Modal
    // --------------------------------------------------------------------------------

    /** Shows a screen over the tabs, tagged "modal"; listener (may be null) is called when it goes. */
    public void presentModal(Fragment fragment, OnModalCloseListener listener) {
        // A null listener registers nothing; presenting the same instance again replaces its
        // earlier listener.
        if (listener != null) {
            modalCloseListeners.put(fragment, listener);
        }
        // Every modal shares the tag "modal" and several can be stacked in modal_container.
        // getModal looks one up by that tag, so clearModalAndNotificationAll repeats until none is
        // found.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.modal_container, fragment, "modal")
                .commitNowAllowingStateLoss();
    }

    public Fragment getModal() {
        return getSupportFragmentManager().findFragmentByTag("modal");
    }

    public void dismissModal(Fragment fragment) {
        // The removal detaches the fragment, which fires any listener registered for it in
        // presentModal.
        getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
    }

    /**
     * Back: pops the open modal's container (or its own child back stack, such as the station
     * select's terms), else removes the modal, else pops the current tab's container, else leaves
     * the app.
     */
    @Override
    public void onBackPressed() {
        Fragment modal = getModal();
        if (modal != null) {
            // A container pops its own stack; any other modal pops its child back stack. False
            // from either means it was already at its first screen.
            boolean popped = modal instanceof BaseContainerFragment ? ((BaseContainerFragment) modal).popFragment()
                    : modal.getChildFragmentManager().popBackStackImmediate();
            if (!popped) {
                // Nothing was popped, so the modal itself goes. The method returns either way, so
                // one press never also pops the tab underneath.
                dismissModal(modal);
            }
            return;
        }
        BaseContainerFragment container = getCurrentTabContainer();
        // The current tab's container gets the press only when no modal is open.
        if (container != null && container.popFragment()) {
            return;
        }
        // Neither a modal nor the tab had anything to pop, so the default handling ends the
        // activity.
        super.onBackPressed();
    }

    // --------------------------------------------------------------------------------
    // Guide lists and forms: safety screens, web page, volcano legend, error report
    // --------------------------------------------------------------------------------

    /** Records uncaught exceptions, and offers to mail the report of the last crash. */
    private void setupErrorReport() {
        ErrorReport.setup(this);
        ErrorReport.bugreport(this);
    }

    /**
     * The safety enroll form; with willEditIfNeeded and no stored name, the profile editor first,
     * which presents the form when it is done.
     */
    public void presentSafetyEnroll(boolean willEditIfNeeded, String sectionString, Place place) {
        UserDefaults userDefaults = UserDefaults.getInstance();
        // Either name missing is enough: a stored family name with no given name still opens the
        // editor first.
        if (willEditIfNeeded && (userDefaults.getSafetyFamilyName() == null || userDefaults.getSafetyGivenName() == null)) {
            presentSafetyEditCallingBack(sectionString, place);
            return;
        }
        Bundle args = new Bundle();
        args.putString("section_string", sectionString);
        args.putParcelable("place", place);
        SafetyEnrollFragment fragment = new SafetyEnrollFragment();
        fragment.setArguments(args);
        presentModal(fragment, null);
    }

    /** From the enroll form to the profile editor, which presents the form again when it is done. */
    public void presentSafetyEnroll(String sectionString, Place place) {
        // Dismisses the enroll form only if it is the modal getModal finds, so it does not stay
        // under the editor, which presents a new form afterwards.
        Fragment modal = getModal();
        if (modal instanceof SafetyEnrollFragment) {
            dismissModal(modal);
        }
        presentSafetyEditCallingBack(sectionString, place);
    }

    private void presentSafetyEditCallingBack(String sectionString, Place place) {
        Bundle args = new Bundle();
        // This flag makes the editor present the enroll form again when it is done, with the same
        // section and place.
        args.putBoolean("will_callback_present_safety_enroll", true);
        args.putString("section_string", sectionString);
        args.putParcelable("place", place);
        SafetyEditFragment fragment = new SafetyEditFragment();
        fragment.setArguments(args);
        presentModal(fragment, null);
    }

    public void presentSafetyEdit() {
        // No arguments are set, so this editor opens without the call-back flag.
        presentModal(new SafetyEditFragment(), null);
    }

    /** The safety search, a container of its own: the result and person screens are pushed into it. */
    public void presentSafetySearch() {
        presentModal(new SafetySearchFragment(), null);
    }

    public void presentModalWeb(String urlString, String title) {
        presentBrowser(new BrowserFragment(), urlString, title);
    }

    /** A browser over the tabs, its back button reading "close". */
    private void presentBrowser(BrowserFragment fragment, String urlString, String title) {
        Bundle args = new Bundle();
        args.putString("url_string", urlString);
        args.putString("navigation_title_text", title);
        // The back label is the "close" string, since the browser is shown over the tabs rather
        // than pushed into one.
        args.putString("navigation_back_text", getString(R.string.title_for_close));
        fragment.setArguments(args);
        presentModal(fragment, null);
    }

    /** The legend of a plist in the assets, e.g. "VolcanoLegendMtFuji.plist". */
    public void presentVolcanoLegend(String plist) {
        Bundle args = new Bundle();
        args.putString("asset_url", "file:///android_asset/" + plist);
        VolcanoLegendFragment fragment = new VolcanoLegendFragment();
        fragment.setArguments(args);
        presentModal(fragment, null);
    }

    // --------------------------------------------------------------------------------
    // Guide maps
    // --------------------------------------------------------------------------------

    /**
     * The home location screen as a modal, opened on the stored home when there is one. listener
     * (may be null) is told once when it closes, saved, cancelled or backed out of.
     */
    public void presentPreferenceHome(final OnModalCloseListener listener) {
        Bundle args = new Bundle();
        double latitude = UserDefaults.getInstance().getHomeLatitude();
        double longitude = UserDefaults.getInstance().getHomeLongitude();
        // -1 in either coordinate means no stored home, and then lat_lng is left out of the
        // arguments.
        if (latitude != -1 && longitude != -1) {
            args.putParcelable("lat_lng", new LatLng(latitude, longitude));
        }
        PreferenceHomeFragment fragment = new PreferenceHomeFragment();
        fragment.setArguments(args);
        // A one-element array lets the lambda change a flag it captures, which a plain local
        // cannot.
        final boolean[] closed = {false};
        // Both the fragment's own close listener and the detach callback call this wrapper. After
        // a save, for example, the close listener runs the caller's listener and the later detach
        // is ignored.
        OnModalCloseListener once = () -> {
            if (closed[0]) {
                return;
            }
            closed[0] = true;
            if (listener != null) {
                listener.onModalClose();
            }
        };
        fragment.setCloseListener(once::onModalClose);
        presentModal(fragment, once);
    }

    /** What the hazard maps show, as a web modal over the bundled page. */
    public void presentHazardLegendBrowser() {
        // The bundled page's address goes through AppUtil.i18nAssetURL before the web modal loads
        // it.
        presentModalWeb(AppUtil.i18nAssetURL("file:///android_asset/hazard_legend.html", this), getString(R.string.map_hazard_desc_title));
    }

    /** Restarts the app through RestartActivity, started from the given launcher component. */
    public void restartApp(String componentName) {
        // The given component name travels to RestartActivity in the extra
        // "component_name_string".
        Intent intent = RestartActivity.createIntent(this);
        intent.putExtra("component_name_string", componentName);
        startActivity(intent);
    }

    // --------------------------------------------------------------------------------
    // JCC: the JCC, web and GG shelter tabs, and the JCC screens presented as modals
    // --------------------------------------------------------------------------------

    private JCCContainerFragment jccContainerFragment;

    /**
     * Position of the JCC tab, -1 until setupJCC adds it; refreshJCCByPushNotification selects it.
     */
    private int jccTabIndex = -1;

    /**
     * Set only when the first web tab was added; stays null when the station gives that tab no
     * name or no URL.
     */
    private JCCWeb0TabContainer jccWeb0TabContainer;

    /**
     * At most one file request is pending; presentFileChooser answers and replaces an older one,
     * and the result handler clears it once answered.
     */
    private ValueCallback<Uri[]> filePathCallback;

    private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A result with no pending request is ignored.
                if (filePathCallback == null) {
                    return;
                }
                Uri[] uris = null;
                Intent data = result.getData();
                // A cancelled or empty result leaves uris null. A multiple pick comes as ClipData,
                // so three files give an array of three, and a single pick gives an array of one
                // from getData.
                if (result.getResultCode() == RESULT_OK && data != null) {
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        uris = new Uri[clip.getItemCount()];
                        for (int i = 0; i < uris.length; i++) {
                            uris[i] = clip.getItemAt(i).getUri();
                        }
                    } else if (data.getData() != null) {
                        uris = new Uri[]{data.getData()};
                    }
                }
                // The page always gets an answer, null included, and the slot is cleared so the
                // next request starts fresh.
                filePathCallback.onReceiveValue(uris);
                filePathCallback = null;
            });

    /**
     * Adds the JCC tab, the web tabs the station names, the GG shelter tab and the area info, Twitter
     * and settings tabs. While no station is stored the station select is presented instead of
     * loading the JCC page.
     */
    private void setupJCC() {
        JSONObject station = JCCUtils.getStationFromUserDefaults();
        String title = JCCUtils.getAppShortName();
        jccContainerFragment = new JCCContainerFragment();
        // Read before addTab, so it equals the index addTab gives the JCC tab.
        jccTabIndex = getTabContainers().size();
        addTab(title != null ? title : getString(R.string.jcc_tab_title), jccContainerFragment);
        if (addJCCWebTab(JCCUtils.getWeb0TabName(station), JCCUtils.getWeb0URL(station), new JCCWeb0TabContainer())) {
            // The container just added is the last in the list, the same instance passed to
            // addJCCWebTab.
            jccWeb0TabContainer = (JCCWeb0TabContainer) getTabContainers().get(getTabContainers().size() - 1);
        }
        addJCCWebTab(JCCUtils.getWeb1TabName(station), JCCUtils.getWeb1URL(station), new JCCWeb1TabContainer());
        addJCCWebTab(JCCUtils.getWeb2TabName(station), JCCUtils.getWeb2URL(station), new JCCWeb2TabContainer());
        // The four guide tabs always follow the web tabs, so their indices shift with how many of
        // the three web tabs were added.
        addTab(getString(R.string.home_regional_info_label), GuideContainerFragment.newInstance(new JCCGGShelterIndexFragment()));
        addTab(getString(R.string.regional_info_initial_title_label), GuideContainerFragment.newInstance(new RegionalInfoFragment()));
        addTab(getString(R.string.twitter_initial_title_label), GuideContainerFragment.newInstance(new TwitterFragment()));
        addTab(getString(R.string.preference_initial_title_label), GuideContainerFragment.newInstance(new PreferenceFragment()));

        // With no stored station the select screen is presented and the JCC page is not started.
        if (JCCUserDefaults.getInstance().getJCCStation() == null) {
            presentJCCSelect();
        } else {
            // The page fragment exists once the container's view is made, after onCreate.
            handler.post(() -> jccContainerFragment.start());
        }
    }

    private boolean addJCCWebTab(String name, String url, BaseContainerFragment container) {
        // A tab with no name or no URL is skipped; the return value tells setupJCC whether it was
        // added.
        if (name == null || url == null) {
            return false;
        }
        addTab(name, container);
        return true;
    }

    public void presentJCCModalWeb(String url, String title) {
        presentBrowser(new JCCBrowserFragment(), url, title);
    }

    /** Lets the user pick files for a web page's file input; the page gets null when cancelled. */
    public void presentFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // An older pending request is answered with null before it is replaced, so that page's
        // file input is not left waiting.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        // The picker is another app's activity, so the flag is set before launching it.
        willStartOtherActivity = true;
        try {
            fileChooserLauncher.launch(params.createIntent());
        } catch (ActivityNotFoundException e) {
            filePathCallback = null;
            callback.onReceiveValue(null);
        }
    }

    public void presentJCCPDFBrowser(String href, String script) {
        Bundle bundle = new Bundle();
        bundle.putString("href", href);
        bundle.putString("script", script);
        JCCPDFBrowserFragment fragment = new JCCPDFBrowserFragment();
        fragment.setArguments(bundle);
        presentModal(fragment, null);
    }

    public void presentJCCAreaSettings(Map<Integer, String> areas) {
        Bundle bundle = new Bundle();
        // The areas are copied into a LinkedHashMap, which keeps the given map's iteration order
        // and can be serialized, then wrapped in a one-element Object array under "data_source".
        bundle.putSerializable("data_source", new Object[]{new LinkedHashMap<>(areas)});
        JCCUserAreaSettingsFragment fragment = JCCUserAreaSettingsFragment.newInstance();
        fragment.setArguments(bundle);
        presentModal(fragment, null);
    }

    public void presentJCCTerm(String html) {
        Bundle bundle = new Bundle();
        bundle.putString("html", html);
        bundle.putString("navigation_title_text", getString(R.string.jcc_term_title));
        JCCTermFragment fragment = new JCCTermFragment();
        fragment.setArguments(bundle);
        presentModal(fragment, null);
    }

    public void presentJCCSelect() {
        presentModal(JCCSelectFragment.newInstance(), null);
    }

    public void presentJCCArea() {
        presentModal(JCCPreferenceUserAreaFragment.newInstance(), null);
    }

    /** Redraws the user-area screen from the stored areas and reloads the JCC lists for them. */
    public void updateJCCPreferenceUserAreaFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Only resumed instances are redrawn, by calling onResume on them directly.
            if (fragment instanceof JCCPreferenceUserAreaFragment && fragment.isResumed()) {
                fragment.onResume();
            }
        }
        // After redrawing, refreshJCC reloads the JCC page and the first web tab for the new
        // areas.
        refreshJCC();
    }

    public CommonsFragment presentJCCGGShelterDisaster() {
        // The disaster screen is the first screen of a new guide container modal. It is returned
        // so the caller can act on it after it is presented.
        CommonsFragment commons = new CommonsFragment();
        presentModal(GuideContainerFragment.newInstance(commons), null);
        return commons;
    }

    public void presentJCCGGShelterSearch() {
        presentModal(GuideContainerFragment.newInstance(new HomeFragment()), null);
    }

    public void presentJCCGGShelterList() {
        presentModal(GuideContainerFragment.newInstance(new GeographyFragment()), null);
    }

    public void presentJCCGGShelterTwitter() {
        presentModal(new JCCTwitterContainerFragment(), null);
    }

    /** Removes every modal and every notification of the app. */
    public void clearModalAndNotificationAll() {
        Fragment modal;
        // Repeats because several modals can share the tag; each dismissal fires its own close
        // listener.
        while ((modal = getModal()) != null) {
            dismissModal(modal);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** Reloads the JCC page and the first web tab (the one whose container can restart). */
    public void refreshJCC() {
        // With no station stored, nothing is reloaded.
        if (JCCUserDefaults.getInstance().getJCCStation() == null) {
            return;
        }
        // A container whose view is not yet created is skipped, since it has no page to restart.
        if (jccContainerFragment != null && jccContainerFragment.getView() != null) {
            jccContainerFragment.restart();
        }
        if (jccWeb0TabContainer != null && jccWeb0TabContainer.getView() != null) {
            jccWeb0TabContainer.restart();
        }
    }

    /** Shows the JCC tab and reloads it, so the page moves to the tab the push names. */
    public void refreshJCCByPushNotification() {
        // Selects the tab only when setupJCC has added it. Unlike refreshJCC this does not check
        // for a stored station, and it does not reload the web tab.
        if (jccTabIndex >= 0) {
            selectTab(jccTabIndex);
        }
        if (jccContainerFragment != null && jccContainerFragment.getView() != null) {
            jccContainerFragment.restart();
        }
    }

    /** Handles a push that arrived while this activity is in front. */
    public void disposeNotification() {
        // Modals are cleared first, so the JCC tab is shown without anything over it.
        clearModalAndNotificationAll();
        refreshJCCByPushNotification();
    }

    // --------------------------------------------------------------------------------
    // Background: significant-location service, push extras, runtime permissions
    // --------------------------------------------------------------------------------

    private SignificantLocationChangeService significantLocationChangeService;

    /**
     * Tracked apart from the service reference because a bind can succeed before
     * onServiceConnected supplies the service.
     */
    private boolean significantLocationChangeServiceBound = false;

    private final ServiceConnection significantLocationChangeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder type, and the alarm is scheduled on
            // every connection.
            significantLocationChangeService = ((SignificantLocationChangeService.SignificantLocationChangeServiceBinder) service).getService();
            significantLocationChangeService.schedule();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the bound flag stays, so onDestroy still unbinds.
            significantLocationChangeService = null;
        }
    };

    /** Starts and binds the service (which then schedules its alarm) while the setting is on. */
    public void startSignificantLocationChangeService() {
        // With monitoring turned off in the settings, nothing is started or bound.
        if (!UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), SignificantLocationChangeService.class);
        // Started as well as bound, so the service keeps running after unbinding until stopService
        // is called.
        startService(intent);
        if (bindService(intent, significantLocationChangeServiceConnection, Context.BIND_AUTO_CREATE)) {
            significantLocationChangeServiceBound = true;
        }
    }

    public boolean isSignificantLocationChangeServiceRunning() {
        return significantLocationChangeService != null;
    }

    /** Cancels the alarm, unbinds and stops the significant-location service. */
    public void stopService() {
        // The alarm can be cancelled only through a connected service. Otherwise only the stop
        // request below is sent.
        if (significantLocationChangeService != null) {
            significantLocationChangeService.cancel();
            unbindService(significantLocationChangeServiceConnection);
            significantLocationChangeServiceBound = false;
            significantLocationChangeService = null;
        }
        stopService(new Intent(getApplicationContext(), SignificantLocationChangeService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls return the newest intent, not the one that created the
        // activity.
        setIntent(intent);
        keepPushExtras(intent);
        presentPushedCommons();
    }

    /** Keeps a push intent's extras for JCCPageFragment's auto transition once the page is built. */
    private void keepPushExtras(Intent intent) {
        // Only intents whose type extra equals gcm_value_for_type are kept; any other intent
        // leaves the earlier kept push as it is.
        if (intent != null && getString(R.string.gcm_value_for_type).equals(intent.getStringExtra(getString(R.string.gcm_key_for_type)))) {
            MainApplication.getInstance().setJccGCMIntent(intent);
        }
    }

    /**
     * A push of a disaster record carries its id (JCC pushes carry none): the disaster info screen
     * opens with that record's detail, which drops the kept push when it closes.
     */
    private void presentPushedCommons() {
        Intent push = MainApplication.getInstance().getJccGCMIntent();
        // A missing or empty id, including when no push is kept, means nothing is opened.
        String id = push == null ? null : push.getStringExtra(getString(R.string.gcm_key_for_id));
        if (id == null || id.isEmpty()) {
            return;
        }
        CommonsFragment commons = presentJCCGGShelterDisaster();
        // Posted so the detail is asked for after the current call returns, once the modal just
        // committed has been set up.
        handler.post(() -> commons.tryToPresentDetail(id));
    }

    /**
     * Results add up across requests; neither list is ever cleared, so a permission asked twice
     * can appear twice. Both are passed to Util through the listener's getters.
     */
    private final List<String> grantedRuntimePermissions = new ArrayList<>();

    private final List<String> deniedRuntimePermissions = new ArrayList<>();

    private final Util.PermissionResultListener runtimePermissionResultListener = new Util.PermissionResultListener() {
        @Override
        public List<String> getDeniedPermisssions() {
            return deniedRuntimePermissions;
        }

        @Override
        public List<String> getGrantedPermisssions() {
            return grantedRuntimePermissions;
        }

        @Override
        public void onGranted(String permission) {
            grantedRuntimePermissions.add(permission);
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // background location is asked on its own, after the foreground one
                isShowingRuntimePermissionAlert = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
                // This listener is passed again, so the background result comes back through
                // onGranted and starts the service.
                Util.requestPermission(MainActivity.this, backgroundLocationPermissionLauncher, Manifest.permission.ACCESS_BACKGROUND_LOCATION, this);
            } else if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                // the service can now run in the foreground
                startSignificantLocationChangeService();
            }
        }

        @Override
        public void onDenied(String permission) {
            deniedRuntimePermissions.add(permission);
        }
    };

    private final ActivityResultLauncher<String[]> runtimePermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The dialog has answered, so the flag is cleared. Each entry is then passed on:
                // fine granted and coarse denied give onGranted(fine) and onDenied(coarse).
                isShowingRuntimePermissionAlert = false;
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    if (entry.getValue()) {
                        runtimePermissionResultListener.onGranted(entry.getKey());
                    } else {
                        runtimePermissionResultListener.onDenied(entry.getKey());
                    }
                }
            });

    private final ActivityResultLauncher<String> backgroundLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // Same handling as the multiple-permission result, for the single
                // background-location request.
                isShowingRuntimePermissionAlert = false;
                if (granted) {
                    runtimePermissionResultListener.onGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                } else {
                    runtimePermissionResultListener.onDenied(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
            });

    /** Asks for location (and, from Android 13, notifications); isShowingRuntimePermissionAlert while asking. */
    private void requestRuntimePermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        // API level 33 is Android 13, the first version with a notification permission.
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        for (String permission : permissions) {
            // The flag is set if any listed permission is still ungranted; when all are granted it
            // keeps its earlier value.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                isShowingRuntimePermissionAlert = true;
            }
        }
        Util.requestPermissions(this, runtimePermissionsLauncher, permissions, runtimePermissionResultListener);
    }
}
