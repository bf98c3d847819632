/*
 * Drives the settings home screen end to end under Robolectric. With permissions granted and a
 * station stored, it launches the main activity, feeds the city-hall coordinates through fix, and
 * opens the home row from settings. It then enrolls the current location and closes the screen
 * with its right button. Finally it checks that UserDefaults holds the same coordinates as home
 * and that no modal is left open.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.CITY_HALL_LATITUDE;
import static jp.minodex.jcc.JCCTestSupport.CITY_HALL_LONGITUDE;
import static jp.minodex.jcc.JCCTestSupport.fix;
import static jp.minodex.jcc.JCCTestSupport.grantPermissions;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapSettingsRow;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static jp.minodex.jcc.JCCTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.R;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHomeFragmentTest {

    /** Settings → home: the current location chosen as home is saved and the screen closes. */
    @Test
    public void currentLocationIsSavedAsHome() throws Exception {
        grantPermissions();
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        // These coordinates are the ones the final assertions expect back from UserDefaults, so
        // both places must use the same constants.
        fix(CITY_HALL_LATITUDE, CITY_HALL_LONGITUDE);
        tapSettingsRow(activity, R.id.pref_home);
        PreferenceHomeFragment home = waitForFragment(activity, PreferenceHomeFragment.class);
        // Both the map view and its map object must exist before the enroll click, because the
        // marker wait below reads markers from this same view.
        waitFor("the home map", () -> home.getView().findViewById(R.id.map) != null && ((jp.minodex.core.map.CoreMapView) home.getView().findViewById(R.id.map)).getMap() != null);

        home.getView().findViewById(R.id.enroll_current_location_button).performClick();
        waitFor("the current location marker", () -> ((jp.minodex.core.map.CoreMapView) home.getView().findViewById(R.id.map)).getMarkers().size() == 1);
        waitFor("the screen to close", () -> {
            // The right button is clicked on every poll until the fragment is removed. Once it is
            // detached, getView() can be null, so the guard skips the click and the condition ends
            // the wait.
            if (home.getView() != null) home.getView().findViewById(R.id.right_button).performClick();
            return !home.isAdded();
        });
        // The 1e-6 tolerance allows for small rounding between the supplied and the stored
        // doubles.
        assertEquals(CITY_HALL_LATITUDE, UserDefaults.getInstance().getHomeLatitude(), 1e-6);
        assertEquals(CITY_HALL_LONGITUDE, UserDefaults.getInstance().getHomeLongitude(), 1e-6);
        assertNull(activity.getModal());
    }
}
