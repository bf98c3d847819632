/*
 * Robolectric tests of the Home screen opened by the shelter tab's map search button, with a local
 * server started once for the class. They cover the shelter summary, the elevation text and the
 * regional info cell; the elevation fallback at sea; offline loading from the database; map mode
 * with tiles, filters, hazard overlays, legend and place information; and AR mode fed by a shadow
 * orientation sensor. openHome fixes the location at the city hall and waits for markers,
 * elevation and label, and openMap builds on it and is also called from PreferenceFragmentTest.
 * Every caller of openHome grants permissions and stores a station first.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.CITY_HALL_LATITUDE;
import static jp.minodex.jcc.JCCTestSupport.CITY_HALL_LONGITUDE;
import static jp.minodex.jcc.JCCTestSupport.find;
import static jp.minodex.jcc.JCCTestSupport.fix;
import static jp.minodex.jcc.JCCTestSupport.grantPermissions;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapAt;
import static jp.minodex.jcc.JCCTestSupport.tapShelterButton;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static jp.minodex.jcc.JCCTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.guide.R;
import jp.minodex.jcc.JCCTestSupport;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The server starts once before all tests of the class, and LocalServer.requests is read later
     * to check which URLs the app fetched.
     */
    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    /**
     * The fix is set before the button is pressed, so Home starts from the city hall coordinates
     * and does not wait for a location.
     */
    private static HomeFragment openHome(MainActivity activity) {
        fix(CITY_HALL_LATITUDE, CITY_HALL_LONGITUDE);
        tapShelterButton(activity, "button_map_search");
        HomeFragment home = waitForFragment(activity, HomeFragment.class);
        // Home is returned only once all three of markers, elevation and label are present, so
        // callers can read any of them at once.
        waitFor("places, elevation and label", () -> !home.getMapView().getMarkers().isEmpty() && home.hasElevation() && home.hasLabel());
        return home;
    }

    /**
     * Searches only the fragment's own view tree; pickers, legends and information panels opened
     * over the activity are found through activity.findViewById instead.
     */
    private static View view(HomeFragment home, int id) {
        return home.getView().findViewById(id);
    }

    /** A fix shows the shelters around it, the summary, the elevation tip and the feed. */
    @Test
    public void homeShowsSheltersElevationAndFeedAroundTheFix() throws Exception {
        grantPermissions();
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        HomeFragment home = openHome(activity);

        String summary = ((TextView) view(home, R.id.place_summary_view)).getText().toString();
        // The pattern accepts any radius and count, for example 半径3km以内の避難所 12件, and passing the
        // text as the message shows the actual summary if the match fails.
        assertTrue(summary, summary.matches("半径\\d+km以内の避難所 \\d+件"));
        // At the city hall fix the elevation must be exactly 9.2m, the value served for that
        // point.
        assertEquals("現在地の標高 9.2m", ((TextView) view(home, R.id.elevation_view)).getText().toString());

        // The regional info cell's text arrives after Home opens, so the test waits for a
        // non-empty text before measuring and clicking the cell.
        View cell = view(home, R.id.regional_info_view).findViewById(R.id.content_view);
        waitFor("the regional info cell", () -> ((TextView) cell.findViewById(R.id.text)).length() > 0);
        // A positive height shows that the cell was laid out, not only filled with text.
        assertTrue(cell.getHeight() > 0);
        cell.performClick();
        // Clicking the cell must add a CommonsDetailFragment to the activity's support fragment
        // manager.
        assertNotNull(find(activity.getSupportFragmentManager(), CommonsDetailFragment.class));
    }

    /** Where GSI has no elevation (at sea, searched as the map's centre is): Google's elevation stands in, marked red. */
    @Test
    public void elevationFallsBackToGoogleWhereGsiHasNone() throws Exception {
        grantPermissions();
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        HomeFragment home = openHome(activity);
        // The provider string marks the location as the map's centre, and the point at sea is
        // passed straight to the controller's fetch rather than reached by moving the map.
        Location sea = new Location("map_center_location");
        sea.setLatitude(35.27);
        sea.setLongitude(139.55);
        home.controller.fetch(sea);
        TextView elevation = (TextView) view(home, R.id.elevation_view);
        // The red text colour is the only sign that the fallback value is shown, so the test waits
        // on the colour, then checks the format, which has one decimal, as in 現在地の標高 12.3m.
        waitFor("the Google elevation", () -> elevation.getCurrentTextColor() == activity.getColor(R.color.red));
        assertTrue(elevation.getText().toString(), elevation.getText().toString().matches("現在地の標高 \\d+\\.\\dm"));
    }

    /** Offline: with no network, Home shows the places an earlier online run left in the database. */
    @Test
    public void homeOfflineShowsTheLastPlacesFromTheDatabase() throws Exception {
        grantPermissions();
        storeStation("jp.example.kamakura");
        // The first launch runs online, and its marker count is kept for comparison with the
        // offline run.
        int places = openHome(launch()).getMapView().getMarkers().size();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the second launch see no connection, which
        // isNetworkConnected confirms before Home is opened.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = launch();
        assertFalse(activity.isNetworkConnected());
        tapShelterButton(activity, "button_map_search");
        HomeFragment home = waitForFragment(activity, HomeFragment.class);
        // Offline, Home must show the same number of markers as the online run left behind.
        waitFor("the stored places", () -> home.getMapView().getMarkers().size() == places);
    }

    /**
     * Tapping the map at (20, 20) switches layoutMode to MAP, and the L-alert map button must
     * become visible before the map buttons are used.
     */
    static HomeFragment openMap(MainActivity activity) {
        HomeFragment home = openHome(activity);
        tapAt(home.getMapView(), 20, 20);
        waitFor("map mode", () -> home.layoutMode == HomeFragment.LayoutMode.MAP);
        waitFor("the map buttons", () -> view(home, R.id.map_button_l_alert).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Map mode with its tiles, filters, hazard layers and legends, information and search again. */
    @Test
    public void mapModeSwitchesTilesFiltersHazardsAndTellsAboutThePlace() throws Exception {
        grantPermissions();
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        HomeFragment home = openMap(activity);
        CoreMapView map = home.getMapView();

        view(home, R.id.map_button_tile).performClick();
        // The tile picker opens over the activity, outside Home's view, so its std row is looked
        // up from the activity.
        activity.findViewById(R.id.std).findViewById(R.id.button).performClick();
        assertEquals(Integer.valueOf(AppConfig.MAP_TILE_MODE_GSI_STD), map.getTileMode());
        // A request for the GSI standard tile path must reach the local server, which shows that
        // the tile mode is used and not only stored.
        waitFor("a GSI std tile", () -> LocalServer.requests().stream().anyMatch(r -> r.contains("cyberjapandata.gsi.go.jp/xyz/std/")));

        // The marker count is read before filtering, since the next check only needs fewer markers
        // afterwards, whatever the exact number.
        int markers = map.getMarkers().size();
        view(home, R.id.map_button_filter).performClick();
        // This clicks the second button of the filter panel's first row.
        activity.findViewById(R.id.first_row).findViewById(R.id.second_button).performClick();
        assertTrue(map.getMarkers().size() < markers);

        view(home, R.id.map_button_hazard).performClick();
        activity.findViewById(R.id.fault).performClick();
        assertEquals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT, map.getHazardMode());
        // Exactly two tile overlays are expected on the map once the active-fault hazard is
        // selected, and the legend button appears with it.
        assertEquals(2, map.getMap().getTileOverlays().size());
        assertEquals(View.VISIBLE, view(home, R.id.map_button_legend).getVisibility());
        view(home, R.id.map_button_legend).performClick();
        // The legend is added as the last child of the activity's content frame, so it is taken
        // from there and its web view's last loaded URL must end with the active-fault legend
        // page.
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        View legend = content.getChildAt(content.getChildCount() - 1);
        assertTrue(shadowOf((android.webkit.WebView) legend.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("hazard_legend_active_fault.html"));

        view(home, R.id.map_button_information).performClick();
        // The location name row fills in after the information panel opens, so the test waits for
        // it to become visible before reading the name.
        View nameRow = activity.findViewById(R.id.location_name_row);
        waitFor("the location name", () -> nameRow.getVisibility() == View.VISIBLE);
        assertEquals("神奈川県鎌倉市", ((TextView) nameRow.findViewById(R.id.value)).getText().toString());
        // The information panel is closed before the next step so that its views do not stay over
        // the activity.
        activity.findViewById(R.id.close_button).performClick();

        // The right button in Home's own view opens the panel that holds the search-again button.
        home.getView().findViewById(R.id.right_button).performClick();
        activity.findViewById(R.id.search_again_map_location_button).performClick();
        // hasPlaces is false right after the click, so the old places are cleared before the new
        // search fills them again.
        assertFalse(home.hasPlaces());
        waitFor("the places searched again", home::hasPlaces);
    }

    /** AR mode shows the camera and the compass pointing home and to the chosen place, with distances. */
    @Test
    public void arModeShowsCameraCompassHomeAndPlace() throws Exception {
        // An orientation sensor is added to the shadow sensor manager before launch, and its
        // events are sent by hand inside the wait below.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        // The 210 ms render loop starts a 210 ms animation each tick; an unpaused choreographer
        // advances the clock on every frame, so the looper never went idle.
        ShadowChoreographer.setPaused(true);
        grantPermissions();
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        // The home coordinates are stored before map mode opens, so the compass has a home to
        // point to.
        UserDefaults.getInstance().setHomeLatitude(35.3389);
        UserDefaults.getInstance().setHomeLongitude(139.4900);
        HomeFragment home = openMap(activity);
        for (jp.minodex.core.map.Filter filter : home.filters) {
            filter.setOn(false); // the camera's place labels need font metrics the legacy graphics lack
        }

        view(home, R.id.map_button_ar).performClick();
        // AR mode counts only when layoutMode is AR and a fragment tagged camera is in the
        // activity's support fragment manager.
        waitFor("AR mode with the camera", () -> home.layoutMode == HomeFragment.LayoutMode.AR && activity.getSupportFragmentManager().findFragmentByTag("camera") != null);
        // A positive height shows that the AR container was laid out.
        assertTrue(view(home, R.id.ar_view_container).getHeight() > 0);
        TextView title = (TextView) view(home, R.id.ar_information_title);
        TextView description = (TextView) view(home, R.id.ar_information_description);
        View homeIndicator = view(home, R.id.ar_compass_home_indicator_container);
        // Each check sends the same orientation event again, so the compass keeps receiving
        // readings while the render loop runs, until the title reads 自宅 and the home indicator
        // shows.
        waitFor("the compass pointing home", () -> {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {90, 0, 0}).build());
            return title.getText().toString().equals("自宅") && homeIndicator.getVisibility() == View.VISIBLE;
        });
        // The home distance must end in km.
        assertTrue(description.getText().toString().endsWith("km"));

        // Selecting the first marker's place switches the compass target from home to that place.
        Place place = home.getMapView().getMarkers().get(0).second.getPlace();
        home.getMapView().setSelectedPlace(place);
        View placeIndicator = view(home, R.id.ar_compass_place_indicator_container);
        waitFor("the compass pointing to the place", () -> title.getText().toString().equals(place.getTitle()) && placeIndicator.getVisibility() == View.VISIBLE);
        // The pattern needs a digit right before m, so a place distance such as 850m matches and
        // one in km does not.
        assertTrue(description.getText().toString().matches(".*\\d+m"));
    }

    /** AR with the camera allowed and the location refused keeps running past its first second. */
    @Test
    public void arRunsWithOnlyTheCameraAllowed() throws Exception {
        // The same sensor setup and paused choreographer as the other AR test are used, but only
        // CAMERA is granted, and grantPermissions is not called, so location stays refused.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        storeStation("jp.example.kamakura");
        // openHome and openMap are not used; their steps are repeated inline without fix, and the
        // map is placed at the city hall before launch.
        mapAtCityHall();
        MainActivity activity = launch();
        tapShelterButton(activity, "button_map_search");
        HomeFragment home = waitForFragment(activity, HomeFragment.class);
        waitFor("places, elevation and label", () -> !home.getMapView().getMarkers().isEmpty() && home.hasElevation() && home.hasLabel());
        tapAt(home.getMapView(), 20, 20);
        waitFor("map mode", () -> home.layoutMode == HomeFragment.LayoutMode.MAP);
        for (jp.minodex.core.map.Filter filter : home.filters) {
            filter.setOn(false);
        }

        view(home, R.id.map_button_ar).performClick();
        waitFor("AR mode with the camera", () -> home.layoutMode == HomeFragment.LayoutMode.AR && activity.getSupportFragmentManager().findFragmentByTag("camera") != null);
        // Two seconds of main-looper time pass, beyond the first second, and the screen must still
        // be in AR mode afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(HomeFragment.LayoutMode.AR, home.layoutMode);
        // leaving the app stops AR and its sensor updates, which would outlive the test
        JCCTestSupport.controller.pause();
    }
}
