/*
 * Starts with the station removed and the terms not agreed, so the select screen comes up with the
 * terms over it. The test checks the terms flag and that Back closes only the terms. It then picks
 * a station by its title and checks that the station is saved and the device token enrolled.
 * Finally it answers the icon question twice and checks the launcher aliases and the restart
 * intent.
 */
package jp.minodex.jcc.fragment;

import static jp.minodex.jcc.JCCTestSupport.find;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.application.JCCUtils;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCCSelectFragmentTest {

    /**
     * With no station the select screen comes up with the terms first (Back returns to the
     * station list); picking a station saves it, enrolls the device token, switches the launcher
     * alias and restarts the app.
     */
    @Test
    public void firstStartSelectsAStation() throws Exception {
        storeStation("jp.example.kamakura");
        // The station is stored and then removed, so only the choice of station is missing at
        // launch.
        JCCUserDefaults.getInstance().removeJCCStation();
        JCCUserDefaults.getInstance().setJCCTerm(false);
        UserDefaults.getInstance().setDeviceToken("jcc-select-token");
        MainActivity activity = launch();
        waitFor("the terms", () -> find(activity.getSupportFragmentManager(), JCCTermFragment.class) != null);
        JCCSelectFragment select = find(activity.getSupportFragmentManager(), JCCSelectFragment.class);
        // The terms flag reads true as soon as the terms screen is shown.
        assertTrue(JCCUserDefaults.getInstance().getJCCTerm());
        activity.onBackPressed();   // Back closes the terms, not the select screen
        waitFor("the terms to go", () -> find(activity.getSupportFragmentManager(), JCCTermFragment.class) == null);
        // The same select fragment instance remains the modal under the terms.
        assertSame(select, activity.getModal());

        ListView list = select.getView().findViewById(R.id.listView);
        // The value -1 means not found yet, and the loop condition row < 0 stops at the first
        // matching title.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++) {
            // contentEquals compares the CharSequence from getText without converting it to a
            // String.
            if ("鎌倉市防災ナビ".contentEquals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText())) row = i;
        }
        list.getAdapter().getView(row, null, list).performClick();
        FrameLayout content = activity.findViewById(android.R.id.content);
        waitFor("the icon question", () -> content.findViewById(R.id.positive) != null);
        // After the pick, getAppResourceDirName gives the chosen station's id.
        assertEquals("jp.example.kamakura", JCCUtils.getAppResourceDirName());
        // The token is enrolled in the background, so it is waited for separately from the icon
        // question.
        waitFor("the enrolled token", () -> LocalServer.deviceTokens().contains("jcc-select-token"));

        content.findViewById(R.id.positive).performClick();   // change the icon
        content.findViewById(R.id.positive).performClick();   // OK: restart
        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        // The alias name is the station id with dots replaced by underscores: jp.example.kamakura
        // gives MainActivity_jp_example_kamakura.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(new ComponentName(packageName, packageName + ".MainActivity_jp_example_kamakura")));
        // The default alias is disabled at the same time the station alias is enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(new ComponentName(packageName, packageName + ".MainActivity_default")));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The restart intent names the enabled alias in its component_name_string extra.
        assertEquals(packageName + ".MainActivity_jp_example_kamakura", restart.getStringExtra("component_name_string"));
    }
}
