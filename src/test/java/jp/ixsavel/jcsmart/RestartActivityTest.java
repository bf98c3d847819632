package jp.ixsavel.jcsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Iterator;

import jp.minodex.core.net.HttpClient;
import jp.minodex.jcc.net.JCCURLStringFactory;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RestartActivityTest {

    private static final String KAMAKURA = "jp.ixsavel.jcsmart.MainActivity_jp_example_kamakura";

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    @Test
    public void restartKillsTheMainProcessAndStartsTheAppFromAnotherAlias() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid(100); // the main process
        Intent intent = RestartActivity.createIntent(app);
        intent.putExtra("component_name_string", KAMAKURA);

        ShadowProcess.setPid(200); // RestartActivity's own process
        RestartActivity activity = Robolectric.buildActivity(RestartActivity.class, intent).create().get();
        assertTrue(ShadowProcess.wasKilled(100));
        assertFalse(ShadowProcess.wasKilled(200));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, KAMAKURA), relaunch.getComponent());
        assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(200));
    }

    @Test
    public void everyServedStationHasADisabledLauncherAliasWithItsNameAndIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject apps = new JSONObject(HttpClient.getString(JCCURLStringFactory.URLForStations())).getJSONObject("apps");
        for (Iterator<String> keys = apps.keys(); keys.hasNext(); ) {
            String dir = apps.getJSONObject(keys.next()).getString("APP_RESOURCE_DIR_NAME").replace('.', '_');
            ActivityInfo alias = app.getPackageManager().getActivityInfo(
                    new ComponentName(app, "jp.ixsavel.jcsmart.MainActivity_" + dir), PackageManager.MATCH_DISABLED_COMPONENTS);
            assertFalse(alias.enabled);
            assertEquals(MainActivity.class.getName(), alias.targetActivity);
            assertTrue(app.getResources().getIdentifier("app_name_" + dir, "string", app.getPackageName()) != 0);
            assertTrue(app.getResources().getIdentifier("ic_launcher_" + dir, "mipmap", app.getPackageName()) != 0);
        }
    }
}
