/*
 * Checks two outcomes of the Person Finder keyword search. A keyword with no match shows the
 * no-result toast and pushes nothing. A matching keyword pushes a result screen whose left
 * navigation button removes it, leaving the search screen as the activity's modal.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapShelterButton;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class SafetyRulesTest {

    /** No result is said so; the result screen's back button takes it out of the search screen. */
    @Test
    public void searchWithoutResultAndBackFromResults() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        mapAtCityHall();
        // The map search button is tapped first, as in the other safety tests, before openSearch
        // goes through Home's safety search and Person Finder.
        tapShelterButton(activity, "button_map_search");
        SafetySearchFragment search = SafetySearchFragmentTest.openSearch(activity);
        EditText keyword = search.getView().findViewById(R.id.keyword).findViewById(R.id.edit);

        keyword.setText("該当者なし");
        search.getView().findViewById(R.id.search_by_keyword_button).performClick();
        // The wait compares against the latest toast only, so an earlier toast with other text
        // does not end it.
        waitFor("the no-result toast", () -> activity.getString(R.string.safety_search_no_result).equals(ShadowToast.getTextOfLatestToast()));
        // A null top means no result screen was pushed onto the search screen.
        assertNull(top(search));

        // The same EditText is reused, and the new keyword replaces the old one before the second
        // search.
        keyword.setText("藤沢");
        search.getView().findViewById(R.id.search_by_keyword_button).performClick();
        waitFor("the name results", () -> top(search) instanceof SafetyResultFragment);
        SafetyResultFragment result = (SafetyResultFragment) top(search);
        result.getView().findViewById(R.id.navigation).findViewById(R.id.left_button).performClick();
        waitFor("the result screen to close", () -> !result.isAdded());
        // assertSame checks identity, so the modal must be the very search fragment opened above,
        // not a new one.
        assertSame(search, activity.getModal());
    }
}
