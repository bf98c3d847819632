package jp.minodex.jcc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.java.util.Util;
import jp.minodex.jcc.adapter.JCCPageAdapter;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.fragment.JCCPageFragment;
import jp.minodex.jcc.net.JCCURLStringFactory;
import localserver.LocalServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the screen tests share: the local server, a stored station, the app started as Android starts
 * it, the user's location, waiting for the app, finding its screens and the rows of their lists.
 */
public final class JCCTestSupport {

    /** 鎌倉市役所, a place of the local server's data. */
    public static final double CITY_HALL_LATITUDE = 35.3192;
    public static final double CITY_HALL_LONGITUDE = 139.5467;

    /** The controller of the activity the last launch() made (to pause, resume or hand it an intent). */
    public static ActivityController<MainActivity> controller;

    private JCCTestSupport() {
    }

    /** Stores the station of stations.json (served by the local server), as the select screen does. */
    public static void storeStation(String resourceDirName) throws Exception {
        LocalServer.start();
        // the settings need a context before the activity exists
        AppConfig.getInstance().setBroadcastRecieverContext(RuntimeEnvironment.getApplication());
        JSONObject stations = new JSONObject(HttpClient.getString(JCCURLStringFactory.URLForStations()));
        JCCUserDefaults.getInstance().setJCCStation(stations.getJSONObject("apps").getJSONObject(resourceDirName).toString());
        JCCUserDefaults.getInstance().setJCCTerm(true);
        UserDefaults.getInstance().setHelpOnFirstBoot(true);
    }

    /** The location and camera permissions a user grants the app (call before launch()). */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Starts the app as Android does, with the local server answering: the process-lifecycle
     * provider first, then the launcher activity.
     */
    public static MainActivity launch() {
        LocalServer.start();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Puts the map's location at Kamakura city hall, as the map view does when it moves there. */
    public static void mapAtCityHall() {
        Location location = new Location("test");
        location.setLatitude(CITY_HALL_LATITUDE);
        location.setLongitude(CITY_HALL_LONGITUDE);
        CoreLocationManager.getInstance().setMapViewLocation(location);
    }

    /** Stops the location manager, a process singleton, and drops the trackers that an earlier test's app left in it. */
    public static void dropLocationTrackers() {
        CoreLocationManager.getInstance().prepare(RuntimeEnvironment.getApplication());
        CoreLocationManager.getInstance().start();
        CoreLocationManager.getInstance().stop();
    }

    /** A GPS fix at the point, as the device's location service gives it. */
    public static void fix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds, at
     * most 20 s (the app's fetches run on their own threads and post back to it).
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The first resumed fragment of the class, searched through every child fragment manager. */
    public static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) return type.cast(fragment);
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** Waits for a resumed fragment of the type anywhere in the activity and returns it. */
    public static <T extends Fragment> T waitForFragment(MainActivity activity, Class<T> type) {
        waitFor(type.getSimpleName(), () -> find(activity.getSupportFragmentManager(), type) != null);
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * The screen on top of a container, once the main looper has run: the one in its
     * container_framelayout (a tab, modal or JCC page container) or else in its fragment_container
     * (the stack a safety screen keeps over itself).
     */
    public static Fragment top(Fragment container) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        return top != null ? top : container.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the tab bar's button of this title and returns the tab's container. */
    public static BaseContainerFragment tapTab(MainActivity activity, String title) {
        ViewGroup tabBar = activity.findViewById(R.id.tab_bar);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            if (title.contentEquals(((TextView) tabBar.getChildAt(i)).getText())) tabBar.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getCurrentTabContainer();
    }

    /**
     * Taps the GG shelter tab, then a button of its page ("button_map_search", "button_shelter_list",
     * "button_disaster_info", "button_x"): the page's buttons are links to https://{MD5 of the
     * UUID}/{button}, which the web view hands to its client.
     */
    public static void tapShelterButton(MainActivity activity, String button) {
        WebView webView = top(tapTab(activity, activity.getString(R.string.home_regional_info_label))).getView().findViewById(R.id.web_view);
        String prefix = "https://" + Util.MD5(UserDefaults.getInstance().getUUID()).toLowerCase();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, prefix + "/" + button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of Home (opened from the shelter tab's map search) once Home has laid it out and enabled it. */
    public static void tapHomeButton(MainActivity activity, int id) {
        View button = waitForFragment(activity, HomeFragment.class).getView().findViewById(id);
        waitFor("Home's button", () -> button.hasOnClickListeners() && button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the settings tab, then its row of this id (e.g. R.id.pref_area) once the row shows. */
    public static void tapSettingsRow(MainActivity activity, int id) {
        View row = top(tapTab(activity, activity.getString(R.string.preference_initial_title_label))).getView().findViewById(id);
        waitFor("the settings row", () -> row.getVisibility() == View.VISIBLE);
        row.findViewById(R.id.content_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static JCCPageFragment page(MainActivity activity) {
        return find(activity.getSupportFragmentManager(), JCCPageFragment.class);
    }

    /** Waits for the JCC page's tabs and returns their titles. */
    public static List<String> tabTitles(MainActivity activity) {
        waitFor("the JCC pages", () -> page(activity) != null && page(activity).getAdapter() != null);
        JCCPageAdapter adapter = page(activity).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getPageTitle(i).toString());
        return titles;
    }

    /** Shows tab i of the JCC page and returns its container once that is the current page. */
    public static Fragment showTab(MainActivity activity, int i) {
        ((ViewPager) page(activity).view.findViewById(R.id.pager)).setCurrentItem(i, false);
        waitFor("tab " + i, () -> {
            Fragment current = page(activity).getAdapter().getCurrentFragment();
            return current != null && current == page(activity).getAdapter().getItem(i) && current.isResumed()
                    && (top(current) == null || top(current).isResumed());
        });
        return page(activity).getAdapter().getCurrentFragment();
    }

    // JCC screens list their rows in R.id.listView.

    /** Waits until the JCC screen on top of the container is of the type and shows these rows. */
    public static <T extends Fragment> T waitForJccRows(Fragment container, Class<T> type, List<String> rows) {
        waitFor(type.getSimpleName() + " rows " + rows, () -> type.isInstance(top(container)) && top(container).isResumed()
                && top(container).getView() != null && jccRowTexts(top(container)).equals(rows));
        return type.cast(top(container));
    }

    /** Binds row i of the JCC screen's list and taps it, as the list view does. */
    public static void tapJccRow(Fragment fragment, int i) {
        ListView list = fragment.getView().findViewById(R.id.listView);
        list.getAdapter().getView(i, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the JCC screen's rows (title, or description when there is no title). */
    public static List<String> jccRowTexts(Fragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.title);
            TextView description = row.findViewById(R.id.description);
            texts.add(title.getVisibility() == View.VISIBLE && title.getText().length() > 0 ? title.getText().toString() : description.getText().toString());
        }
        return texts;
    }

    // Guide screens add their list view to R.id.list_layout when they build it.

    private static ListView guideList(View root) {
        ViewGroup layout = root.findViewById(R.id.list_layout);
        return layout.getChildCount() == 0 ? null : (ListView) layout.getChildAt(layout.getChildCount() - 1);
    }

    /** Number of rows the guide screen's list shows, 0 before it is built. */
    public static int guideRowCount(View root) {
        ListView list = guideList(root);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The row view of a position of the guide screen's list, as the list draws it. */
    public static View guideRow(View root, int position) {
        ListView list = guideList(root);
        return list.getAdapter().getView(position, null, list);
    }

    /** Position of the guide screen's first row whose title shows the text, -1 when none does. */
    public static int guideRowOf(View root, String title) {
        for (int i = 0; i < guideRowCount(root); i++) {
            TextView t = guideRow(root, i).findViewById(R.id.title);
            if (t != null && t.getText().toString().equals(title)) return i;
        }
        return -1;
    }

    /** Taps the guide screen's row of a position, as a user does. */
    public static void tapGuideRow(View root, int position) {
        guideRow(root, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The navigation title a guide screen shows. */
    public static String navigationTitle(View root) {
        return ((TextView) root.findViewById(R.id.navigation).findViewById(R.id.navigation_title).findViewById(R.id.title)).getText().toString();
    }

    /** A finger tap on the view at (x, y). */
    public static void tapAt(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
