/*
 * Checks that, with a family name and given name already stored, the place screen's safety enroll
 * button opens the enroll form directly. The form's state row should name the place's shelter, and
 * its location row should give the place's coordinates. The test then opens the profile editor
 * from the form's right button and returns with the editor's right button. It expects the same
 * state and exactly one SafetyEnrollFragment among the activity's fragments, so the round trip
 * replaces the form instead of stacking a second one.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.grantPermissions;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class SafetyEnrollRulesTest {

    /**
     * Reads the description TextView of a form row. A row without R.id.description fails with a
     * NullPointerException.
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.description)).getText().toString();
    }

    /** With a stored profile the form opens at once; from a place (its screen's safety enroll button) its state and location are the place's. */
    @Test
    public void enrollFromAPlace() throws Exception {
        grantPermissions();
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        // The profile is stored after launch but before the click, which is what lets the form
        // open without the editor first.
        UserDefaults.getInstance().setSafetyFamilyName("鎌倉");
        UserDefaults.getInstance().setSafetyGivenName("花子");
        PlaceFragmentTest.openPlace(activity).getView().findViewById(R.id.safety_enroll_button).performClick();

        SafetyEnrollFragment enroll = (SafetyEnrollFragment) activity.getModal();
        assertEquals("鎌倉市役所に避難しています", text(enroll.getView().findViewById(R.id.state)));
        // The location text is latitude,longitude as shown on the place opened by
        // PlaceFragmentTest.openPlace.
        assertEquals("35.3192,139.5467", text(enroll.getView().findViewById(R.id.location)));

        // the form's edit button swaps it for the profile editor, whose done button brings it back
        enroll.getView().findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        SafetyEditFragment edit = (SafetyEditFragment) activity.getModal();
        edit.getView().findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        SafetyEnrollFragment again = (SafetyEnrollFragment) activity.getModal();
        assertEquals("鎌倉市役所に避難しています", text(again.getView().findViewById(R.id.state)));
        // Counting by type over all fragments of the activity catches a second form left behind by
        // the edit round trip.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SafetyEnrollFragment).count() == 1);
    }
}
