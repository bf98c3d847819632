package jp.minodex.guide.fragment;

import static jp.minodex.guide.fragment.MapScreens.await;
import static jp.minodex.guide.fragment.MapScreens.awaitFragment;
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
        MainActivity activity = MapScreens.start();
        MapScreens.fix(MapScreens.LATITUDE, MapScreens.LONGITUDE);
        boolean[] closed = {false};
        activity.presentPreferenceHome(() -> closed[0] = true);
        PreferenceHomeFragment home = awaitFragment(activity, PreferenceHomeFragment.class);
        await(() -> home.getView().findViewById(R.id.map) != null && ((jp.minodex.core.map.CoreMapView) home.getView().findViewById(R.id.map)).getMap() != null);

        home.getView().findViewById(R.id.enroll_current_location_button).performClick();
        await(() -> ((jp.minodex.core.map.CoreMapView) home.getView().findViewById(R.id.map)).getMarkers().size() == 1);
        MapScreens.await(() -> {
            home.getView().findViewById(R.id.right_button).performClick();
            return closed[0];
        });
        assertEquals(MapScreens.LATITUDE, UserDefaults.getInstance().getHomeLatitude(), 1e-6);
        assertEquals(MapScreens.LONGITUDE, UserDefaults.getInstance().getHomeLongitude(), 1e-6);
        assertTrue(closed[0]);
    }
}
