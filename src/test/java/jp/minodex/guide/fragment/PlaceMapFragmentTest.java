/*
 * Robolectric test, in the ja locale with a local server, of the map opened from a place's address
 * row. It reuses openPlace and row from PlaceFragmentTest and expects exactly one marker, titled
 * 鎌倉市役所, with the map centred on the city hall latitude that the fix used.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.CITY_HALL_LATITUDE;
import static jp.minodex.jcc.JCCTestSupport.grantPermissions;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static jp.minodex.jcc.JCCTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.map.CoreMapView;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class PlaceMapFragmentTest {

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    /** The place map of 鎌倉市役所, from its place screen's address row. */
    static PlaceMapFragment openPlaceMap(MainActivity activity) {
        PlaceFragment place = PlaceFragmentTest.openPlace(activity);
        // row returns null until the place rows load, so the test waits for the address row before
        // clicking it.
        waitFor("the place rows", () -> PlaceFragmentTest.row(place, "住所") != null);
        PlaceFragmentTest.row(place, "住所").performClick();
        return waitForFragment(activity, PlaceMapFragment.class);
    }

    /** The place map from a place's address. */
    @Test
    public void placeMapShowsThePlaceOfAnAddress() throws Exception {
        grantPermissions();
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        PlaceMapFragment placeMap = openPlaceMap(activity);
        CoreMapView map = placeMap.getMapView();
        // getCenterLatLng is checked for null before its latitude is read, and the latitude is
        // compared with == against the same constant the fix used, so the centre must match it
        // exactly.
        waitFor("the place on the map", () -> map.getMarkers().size() == 1 && map.getCenterLatLng() != null && map.getCenterLatLng().latitude == CITY_HALL_LATITUDE);
        assertEquals("鎌倉市役所", map.getMarkers().get(0).second.getTitle());
    }
}
