package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.CITY_HALL_LATITUDE;
import static jp.minodex.jcc.JCCTestSupport.CITY_HALL_LONGITUDE;
import static jp.minodex.jcc.JCCTestSupport.fix;
import static jp.minodex.jcc.JCCTestSupport.grantPermissions;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static jp.minodex.jcc.JCCTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.R;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHomeFragmentTest {

    /** Job 7: the current location chosen as home is saved, and whoever opened the screen hears of it. */
    @Test
    public void currentLocationIsSavedAsHome() {
        grantPermissions();
        MainActivity activity = launch();
        fix(CITY_HALL_LATITUDE, CITY_HALL_LONGITUDE);
        boolean[] closed = {false};
        activity.presentPreferenceHome(() -> closed[0] = true);
        PreferenceHomeFragment home = waitForFragment(activity, PreferenceHomeFragment.class);
        waitFor("the home map", () -> home.getView().findViewById(R.id.map) != null && ((jp.minodex.core.map.CoreMapView) home.getView().findViewById(R.id.map)).getMap() != null);

        home.getView().findViewById(R.id.enroll_current_location_button).performClick();
        waitFor("the current location marker", () -> ((jp.minodex.core.map.CoreMapView) home.getView().findViewById(R.id.map)).getMarkers().size() == 1);
        waitFor("the screen to close", () -> {
            home.getView().findViewById(R.id.right_button).performClick();
            return closed[0];
        });
        assertEquals(CITY_HALL_LATITUDE, UserDefaults.getInstance().getHomeLatitude(), 1e-6);
        assertEquals(CITY_HALL_LONGITUDE, UserDefaults.getInstance().getHomeLongitude(), 1e-6);
        assertTrue(closed[0]);
    }
}
