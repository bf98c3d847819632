/*
 * Robolectric tests, in the ja locale with a local server, of the place screen for the city hall,
 * opened from its callout on the shelter tab's map. openPlace selects the city hall marker, shows
 * and clicks its callout, and returns the PlaceFragment. hallMarker finds a marker by title and
 * row finds a list row by caption; PlaceMapFragmentTest also uses openPlace and row. The test
 * reads the place's rows, then follows its phone, NaviCon and safety enroll actions.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.CITY_HALL_LATITUDE;
import static jp.minodex.jcc.JCCTestSupport.CITY_HALL_LONGITUDE;
import static jp.minodex.jcc.JCCTestSupport.find;
import static jp.minodex.jcc.JCCTestSupport.fix;
import static jp.minodex.jcc.JCCTestSupport.grantPermissions;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapShelterButton;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static jp.minodex.jcc.JCCTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.android.gms.maps.model.Marker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.guide.R;
import jp.minodex.guide.list.item.PlaceItem;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class PlaceFragmentTest {

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    /** The place screen of 鎌倉市役所, opened from its callout on the shelter tab's map (a station stored before launch). */
    static PlaceFragment openPlace(MainActivity activity) {
        // The location is fixed before the map search button is tapped, so the markers are
        // searched around the city hall.
        fix(CITY_HALL_LATITUDE, CITY_HALL_LONGITUDE);
        tapShelterButton(activity, "button_map_search");
        HomeFragment home = waitForFragment(activity, HomeFragment.class);
        CoreMapView map = home.getMapView();
        waitFor("the city hall marker", () -> hallMarker(map) != null);
        // The callout exists only after a place is selected and presentSelectedCallout is called,
        // so these three calls must stay in this order.
        map.setSelectedPlace(hallMarker(map).second.getPlace());
        map.presentSelectedCallout();
        map.getCallout().performClick();
        return waitForFragment(activity, PlaceFragment.class);
    }

    /**
     * Markers are scanned in order and the first titled 鎌倉市役所 is returned, or null while none is
     * loaded, which the wait in openPlace relies on.
     */
    static Pair<Marker, MarkerExtra> hallMarker(CoreMapView map) {
        for (Pair<Marker, MarkerExtra> pair : map.getMarkers()) {
            if ("鎌倉市役所".equals(pair.second.getTitle())) {
                return pair;
            }
        }
        return null;
    }

    /** The row of the list whose caption is given, as the list shows it. */
    static View row(PlaceFragment place, String caption) {
        // The ListView is the first child of list_layout, and the adapter is searched rather than
        // the visible children, so rows outside the screen are found too.
        ListView list = (ListView) ((LinearLayout) place.getView().findViewById(R.id.list_layout)).getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not PlaceItem are skipped, and null is returned when no caption
            // matches, which lets callers use row as a wait condition.
            if (item instanceof PlaceItem && caption.equals(((PlaceItem) item).getCaption())) {
                // Passing a null convertView makes the adapter build a fresh row view for that
                // position, separate from any row the list shows.
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    /** The place's rows, its phone, NaviCon, route and safety enroll. */
    @Test
    public void placeShowsItsRowsAndCallsAndGuides() throws Exception {
        grantPermissions();
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        PlaceFragment place = openPlace(activity);
        assertEquals("鎌倉市役所", ((TextView) place.getView().findViewById(R.id.navigation).findViewById(R.id.navigation_title).findViewById(R.id.title)).getText().toString());
        waitFor("the place rows", () -> row(place, "住所") != null);
        // substring(3, 6) keeps the characters at positions 3 to 5, where the three stars must
        // stand after the level text's first three characters.
        assertEquals("★★★", ((TextView) row(place, "レベル").findViewById(R.id.description)).getText().toString().substring(3, 6));
        assertEquals("あり（120台）", ((TextView) row(place, "駐車場").findViewById(R.id.description)).getText().toString());
        // The static map request, whose centre parameter begins with 35.319, must reach the local
        // server.
        waitFor("the static map", () -> LocalServer.requests().stream().anyMatch(r -> r.startsWith("GET maps.google.co.jp/maps/api/staticmap?center=35.319")));

        // The phone row opens a panel over the activity, so the phone button is found from the
        // activity.
        row(place, "電話").performClick();
        waitFor("the phone button", () -> activity.findViewById(R.id.phone_button) != null);
        activity.findViewById(R.id.phone_button).performClick();
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0467-23-3000", dial.getDataString());

        // The navigation bar's right button opens the panel holding the NaviCon button, and only
        // the fact that some activity was started is checked.
        place.getView().findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        activity.findViewById(R.id.navicon_button).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        place.getView().findViewById(R.id.safety_enroll_button).performClick();
        // The safety enroll button must add a SafetyEditFragment to the activity's support
        // fragment manager.
        assertNotNull(find(activity.getSupportFragmentManager(), SafetyEditFragment.class));
    }
}
