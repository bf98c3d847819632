/*
 * Opens the Person Finder search screen and follows a name search down to a person's last known
 * place. openSearch is shared with the other safety tests. The test shows that an empty keyword
 * sends no request to LocalServer. A keyword pushes a result screen, a row pushes the read screen,
 * and its last-known-location row pushes a map. On the map, the test checks the first marker's
 * latitude, a two-point polyline through the notes' places and the last note's callout text. The
 * map's and the read screen's back buttons each remove their own screen.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.guideRowOf;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.navigationTitle;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapGuideRow;
import static jp.minodex.jcc.JCCTestSupport.tapHomeButton;
import static jp.minodex.jcc.JCCTestSupport.tapShelterButton;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.guide.R;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class SafetySearchFragmentTest {

    /** Home's safety search button, then Person Finder: the search screen. */
    static SafetySearchFragment openSearch(MainActivity activity) {
        // The cast assumes the Person Finder button leaves the search screen as the activity's
        // modal, and otherwise throws ClassCastException.
        tapHomeButton(activity, R.id.safety_search_button);
        activity.findViewById(R.id.google_person_finder_button).performClick();
        return (SafetySearchFragment) activity.getModal();
    }

    /**
     * Home's safety search → Person Finder: an empty name is refused; a name → results →
     * the person → the last known place on the map (its marker, the line through the notes'
     * places, the last note's callout; the map's back button leaves it).
     */
    @Test
    public void searchByNameReadsThePersonAndItsPlace() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        mapAtCityHall();
        tapShelterButton(activity, "button_map_search");
        SafetySearchFragment search = openSearch(activity);
        View form = search.getView();
        // This test makes no group code, and the group-code search button is expected to be GONE.
        assertEquals(View.GONE, form.findViewById(R.id.search_by_group_code_button).getVisibility());

        // Requests are cleared first so the emptiness check below sees only what the empty-keyword
        // click sent. No request means the empty name was refused before reaching the server.
        LocalServer.clearRequests();
        form.findViewById(R.id.search_by_keyword_button).performClick();
        assertTrue(LocalServer.requests().isEmpty());

        ((EditText) form.findViewById(R.id.keyword).findViewById(R.id.edit)).setText("鎌倉");
        form.findViewById(R.id.search_by_keyword_button).performClick();
        waitFor("the name results", () -> top(search) instanceof SafetyResultFragment);
        SafetyResultFragment result = (SafetyResultFragment) top(search);
        // The row label is the family name, a space and the given name, followed by the reading in
        // full-width parentheses.
        assertEquals(0, guideRowOf(result.getView(), "鎌倉 太郎（カマクラ タロウ）"));

        tapGuideRow(result.getView(), 0);
        SafetyReadFragment read = (SafetyReadFragment) top(result);
        assertEquals("鎌倉 太郎", navigationTitle(read.getView()));
        // The row is found by its caption string, so the test does not depend on where the
        // last-known-location row sits.
        tapGuideRow(read.getView(), guideRowOf(read.getView(), activity.getString(R.string.safety_read_caption_last_known_location)));
        SafetyMapFragment safetyMap = (SafetyMapFragment) top(read);
        CoreMapView map = safetyMap.getView().findViewById(R.id.map);
        // The callout must exist and be attached to a parent before its text is read.
        waitFor("the callout", () -> map.getCallout() != null && map.getCallout().getParent() != null);
        // getMarkers() holds pairs whose first element is the marker, and 35.3201 is the expected
        // latitude of the last known place.
        assertEquals(35.3201, map.getMarkers().get(0).first.getPosition().latitude, 1e-6);
        // The line runs through the places of the person's notes, so the served person has two
        // located notes.
        assertEquals(2, map.getMap().getPolylines().get(0).getPoints().size());
        assertEquals("無事です。御成小学校に避難しています。", ((TextView) map.getCallout().findViewById(R.id.description)).getText().toString());
        safetyMap.getView().findViewById(R.id.left_button).performClick();
        waitFor("the map to close", () -> !safetyMap.isAdded());
        // Closing the map leaves no screen above the read screen.
        assertNull(top(read));

        // the read screen's back button takes it out of the result screen that holds it
        read.getView().findViewById(R.id.navigation).findViewById(R.id.left_button).performClick();
        waitFor("the read screen to close", () -> !read.isAdded());
    }
}
