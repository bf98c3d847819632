/*
 * Runs the area preference flow from settings. The preference screen first shows the no-area
 * title, and its row opens the area settings list. One area is tapped and confirmed. The test then
 * checks the posted area ids and device token, the stored areas, the shown area name, and that a
 * later list request carries the area. areas() reads the value text of the preference row.
 */
package jp.minodex.jcc.fragment;

import static jp.minodex.jcc.JCCTestSupport.find;
import static jp.minodex.jcc.JCCTestSupport.jccRowTexts;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tabTitles;
import static jp.minodex.jcc.JCCTestSupport.tapJccRow;
import static jp.minodex.jcc.JCCTestSupport.tapSettingsRow;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUserDefaults;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCCPreferenceUserAreaFragmentTest {

    private static String areas(JCCPreferenceUserAreaFragment preference) {
        View row = preference.getView().findViewById(R.id.jcc_pref_user_area);
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    /**
     * The preference screen (settings → area) lists the areas; the settings screen posts the chosen area ids,
     * the preference screen shows them and the JCC lists are asked for them.
     */
    @Test
    public void chosenAreasArePostedShownAndAskedFor() throws Exception {
        storeStation("jp.example.kamakura");
        // Empty stored areas make the preference start from the no-area title.
        JCCUserDefaults.getInstance().setJCCUserAreas(new ArrayList<>());
        // A known token lets the test compare what the server receives with the post.
        UserDefaults.getInstance().setDeviceToken("jcc-area-token");
        MainActivity activity = launch();
        tabTitles(activity);
        tapSettingsRow(activity, R.id.pref_area);
        waitFor("the preference screen", () -> {
            JCCPreferenceUserAreaFragment p = find(activity.getSupportFragmentManager(), JCCPreferenceUserAreaFragment.class);
            // getView is null until the view is built, and non-empty value text shows the areas
            // have been read.
            return p != null && p.getView() != null && areas(p).length() > 0;
        });
        JCCPreferenceUserAreaFragment preference = find(activity.getSupportFragmentManager(), JCCPreferenceUserAreaFragment.class);
        assertEquals(preference.getString(R.string.jcc_preference_no_area_title), areas(preference));

        preference.getView().findViewById(R.id.jcc_pref_user_area).findViewById(R.id.content_view).performClick();
        JCCUserAreaSettingsFragment settings = find(activity.getSupportFragmentManager(), JCCUserAreaSettingsFragment.class);
        // The five areas come in this order, so row 1 below is 腰越地域.
        assertEquals(Arrays.asList("鎌倉地域", "腰越地域", "深沢地域", "大船地域", "玉縄地域"), jccRowTexts(settings));
        tapJccRow(settings, 1);
        // Requests are cleared after the tap and before the confirm, so only the confirm's post is
        // recorded.
        LocalServer.clearRequests();
        settings.getView().findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        waitFor("the settings to close", () -> find(activity.getSupportFragmentManager(), JCCUserAreaSettingsFragment.class) == null);

        // Row 1 is posted as id "2", so ids come from the area data, not from row positions.
        assertEquals(Collections.singletonList("2"), LocalServer.areaIds());
        assertEquals("jcc-area-token", LocalServer.areaIdsToken());
        assertEquals(Collections.singletonList("2"), JCCUserDefaults.getInstance().getJCCUserAreas());
        assertEquals("腰越地域", areas(preference));
        // The lists are fetched again after the change, so the test waits until a CMS request
        // carries USER_AREAS[] with "2".
        waitFor("the lists asked for the area", () -> LocalServer.lastCmsParams() != null
                && Collections.singletonList("2").equals(LocalServer.lastCmsParams().get("USER_AREAS[]")));
    }
}
