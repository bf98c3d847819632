/*
 * Robolectric test, in the ja locale, of the shelter list opened from the shelter tab. Four
 * GeographyFragment levels are pushed in turn (prefectures, cities, facility types, shelters),
 * each read from the top of the modal container after a row tap. Only the last level shows a
 * search bar: a keyword narrows its rows, and tapping the remaining row opens a PlaceMapFragment
 * with that shelter as its single marker.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.guideRowCount;
import static jp.minodex.jcc.JCCTestSupport.guideRowOf;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.navigationTitle;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapGuideRow;
import static jp.minodex.jcc.JCCTestSupport.tapShelterButton;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class GeographyFragmentTest {

    /** Region → city → facility type → shelter list, a keyword search in it, a shelter → its map. */
    @Test
    public void shelterListDrillDownSearchAndMap() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        mapAtCityHall();
        tapShelterButton(activity, "button_shelter_list");
        GuideContainerFragment container = (GuideContainerFragment) activity.getModal();

        GeographyFragment regions = (GeographyFragment) top(container);
        // The search bar stays hidden at the prefecture level, while the shelter level below must
        // show it.
        assertEquals(View.GONE, regions.view.findViewById(R.id.search_bar).getVisibility());
        waitFor("the prefectures", () -> guideRowOf(regions.view, "神奈川県") >= 0);
        tapGuideRow(regions.view, guideRowOf(regions.view, "神奈川県"));
        GeographyFragment cities = (GeographyFragment) top(container);
        // Each pushed level titles its navigation bar with the row that was tapped, here the
        // prefecture's name.
        assertEquals("神奈川県", navigationTitle(cities.view));
        waitFor("the cities", () -> guideRowOf(cities.view, "鎌倉市") >= 0);
        tapGuideRow(cities.view, guideRowOf(cities.view, "鎌倉市"));
        GeographyFragment types = (GeographyFragment) top(container);
        waitFor("the facility types", () -> guideRowOf(types.view, "指定避難所") >= 0);
        tapGuideRow(types.view, guideRowOf(types.view, "指定避難所"));

        GeographyFragment shelters = (GeographyFragment) top(container);
        // Exactly three shelters must be listed first, so the keyword filter can be seen to cut
        // them down to one.
        waitFor("the three shelters", () -> guideRowCount(shelters.view) == 3);
        assertEquals(View.VISIBLE, shelters.view.findViewById(R.id.search_bar).getVisibility());
        EditText keyword = shelters.view.findViewById(R.id.search_edit_text);
        keyword.setText("第一");
        // Setting the text alone runs no search; the Enter key-down event submits the keyword.
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("the keyword result", () -> guideRowCount(shelters.view) == 1);
        // The check for == 0 makes the single remaining row the shelter whose name contains the
        // keyword.
        assertTrue(guideRowOf(shelters.view, "鎌倉市立第一小学校") == 0);

        tapGuideRow(shelters.view, 0);
        PlaceMapFragment map = (PlaceMapFragment) top(container);
        // the row's item is fetched: the shelter it names is the map's one place
        waitFor("the shelter on its map", () -> map.getMapView() != null && map.hasPlaces() && !map.getMapView().getMarkers().isEmpty());
        assertEquals(1, map.getMapView().getMarkers().size());
        assertEquals("鎌倉市立第一小学校", map.getMapView().getMarkers().get(0).second.getTitle());
    }
}
