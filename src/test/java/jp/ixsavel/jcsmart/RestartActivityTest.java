/*
 * Checks RestartActivity's restart by faking two process ids with ShadowProcess: the intent is
 * built while the pid is the main process's, and the activity is created under a second pid.
 * Main-looper time is then advanced, and the test checks the launcher intent for the alias named
 * in the extra, that the activity finishes, and that its own process is killed as well.
 */
package jp.ixsavel.jcsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RestartActivityTest {

    /**
     * Passed as component_name_string; the relaunch must target exactly this component name.
     */
    private static final String KAMAKURA = "jp.ixsavel.jcsmart.MainActivity_jp_example_kamakura";

    @Test
    public void restartKillsTheMainProcessAndStartsTheAppFromAnotherAlias() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid(100); // the main process
        // Built while the pid is 100, so any pid that createIntent reads is the main process's.
        Intent intent = RestartActivity.createIntent(app);
        intent.putExtra("component_name_string", KAMAKURA);

        ShadowProcess.setPid(200); // RestartActivity's own process
        RestartActivity activity = Robolectric.buildActivity(RestartActivity.class, intent).create().get();
        // Creating the activity is enough to kill the main process, before any looper time passes,
        // while its own process is still alive.
        assertTrue(ShadowProcess.wasKilled(100));
        assertFalse(ShadowProcess.wasKilled(200));

        // The relaunch and the kill of its own process are only looked for after 1.5 seconds of
        // main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, KAMAKURA), relaunch.getComponent());
        assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(200));
    }

}
