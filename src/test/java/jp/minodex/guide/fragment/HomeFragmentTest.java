package jp.minodex.guide.fragment;

import static jp.minodex.guide.fragment.MapScreens.await;
import static jp.minodex.guide.fragment.MapScreens.awaitFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.AppConfig;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.guide.R;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    private static HomeFragment openHome(MainActivity activity) {
        MapScreens.fix(MapScreens.LATITUDE, MapScreens.LONGITUDE);
        activity.presentJCCGGShelterSearch();
        HomeFragment home = awaitFragment(activity, HomeFragment.class);
        await(() -> !home.getMapView().getMarkers().isEmpty() && home.hasElevation() && home.hasLabel());
        return home;
    }

    private static View view(HomeFragment home, int id) {
        return home.getView().findViewById(id);
    }

    /** Job 1: a fix shows the shelters around it, the summary, the elevation tip and the feed. */
    @Test
    public void homeShowsSheltersElevationAndFeedAroundTheFix() {
        MainActivity activity = MapScreens.start();
        HomeFragment home = openHome(activity);

        String summary = ((TextView) view(home, R.id.place_summary_view)).getText().toString();
        assertTrue(summary, summary.matches("半径\\d+km以内の避難所 \\d+件"));
        assertEquals("現在地の標高 9.2m", ((TextView) view(home, R.id.elevation_view)).getText().toString());

        View cell = view(home, R.id.regional_info_view).findViewById(R.id.content_view);
        await(() -> ((TextView) cell.findViewById(R.id.text)).length() > 0);
        cell.performClick();
        assertNotNull(MapScreens.find(activity.getSupportFragmentManager(), CommonsDetailFragment.class));
    }

    private static HomeFragment openMap(MainActivity activity) {
        HomeFragment home = openHome(activity);
        MapScreens.tap(home.getMapView(), 20, 20);
        await(() -> home.layoutMode == HomeFragment.LayoutMode.MAP);
        await(() -> view(home, R.id.map_button_l_alert).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Job 2: map mode with its tiles, filters, hazard layers and legends, information and search again. */
    @Test
    public void mapModeSwitchesTilesFiltersHazardsAndTellsAboutThePlace() {
        MainActivity activity = MapScreens.start();
        HomeFragment home = openMap(activity);
        CoreMapView map = home.getMapView();

        view(home, R.id.map_button_tile).performClick();
        activity.findViewById(R.id.std).findViewById(R.id.button).performClick();
        assertEquals(Integer.valueOf(AppConfig.MAP_TILE_MODE_GSI_STD), map.getTileMode());
        await(() -> LocalServer.requests().stream().anyMatch(r -> r.contains("cyberjapandata.gsi.go.jp/xyz/std/")));

        int markers = map.getMarkers().size();
        view(home, R.id.map_button_filter).performClick();
        activity.findViewById(R.id.first_row).findViewById(R.id.second_button).performClick();
        assertTrue(map.getMarkers().size() < markers);

        view(home, R.id.map_button_hazard).performClick();
        activity.findViewById(R.id.fault).performClick();
        assertEquals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT, map.getHazardMode());
        assertEquals(2, map.getMap().getTileOverlays().size());
        view(home, R.id.map_button_legend).performClick();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        View legend = content.getChildAt(content.getChildCount() - 1);
        assertTrue(shadowOf((android.webkit.WebView) legend.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("hazard_legend_active_fault.html"));

        view(home, R.id.map_button_information).performClick();
        View nameRow = activity.findViewById(R.id.location_name_row);
        await(() -> nameRow.getVisibility() == View.VISIBLE);
        assertEquals("神奈川県鎌倉市", ((TextView) nameRow.findViewById(R.id.value)).getText().toString());
        activity.findViewById(R.id.close_button).performClick();

        home.getView().findViewById(R.id.right_button).performClick();
        activity.findViewById(R.id.search_again_map_location_button).performClick();
        assertFalse(home.hasPlaces());
        await(home::hasPlaces);
    }
}
