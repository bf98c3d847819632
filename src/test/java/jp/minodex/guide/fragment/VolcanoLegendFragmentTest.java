/*
 * Drives the app from a stored station to the place map, switches its hazard view to volcano mode
 * and opens the legend. It then checks the legend's title and rows, and that its right navigation
 * button dismisses it. Every step goes through the shared test helpers and the activity's modal
 * slot.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.grantPermissions;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.navigationTitle;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class VolcanoLegendFragmentTest {

    /** A place map's legend button in volcano mode: the legend laid out from the plist asset; its right button closes it. */
    @Test
    public void legendFromThePlist() throws Exception {
        // Permissions are granted before launch so the map starts with location access already in
        // place.
        grantPermissions();
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        PlaceMapFragment placeMap = PlaceMapFragmentTest.openPlaceMap(activity);
        // The map object arrives asynchronously, so the hazard button is tapped only once a map
        // exists.
        waitFor("the place map", () -> placeMap.getMapView().getMap() != null);
        placeMap.getView().findViewById(R.id.map_button_hazard).performClick();
        activity.findViewById(R.id.volcano).performClick();
        placeMap.getView().findViewById(R.id.map_button_legend).performClick();
        VolcanoLegendFragment legend = (VolcanoLegendFragment) activity.getModal();

        assertFalse(navigationTitle(legend.getView()).isEmpty());
        // The scroll view's single child holds the legend rows, so more than three children means
        // the list was filled.
        ViewGroup rows = (ViewGroup) ((ViewGroup) legend.getView().findViewById(R.id.scroll_view)).getChildAt(0);
        assertTrue(rows.getChildCount() > 3);

        legend.getView().findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        // After closing, the modal slot may be empty or hold another fragment; only a legend still
        // showing fails.
        assertFalse(activity.getModal() instanceof VolcanoLegendFragment);
    }
}
