/*
 * Builds the push-notification dialog activity from an intent carrying title, body and id extras,
 * then checks both of its buttons. The negative button forwards the extras to MainActivity, whose
 * start stores the push intent on the application. The neutral button clears the stored push and
 * the tab-change flag and starts nothing. Both paths must release the wake lock held while the
 * dialog shows and must finish the activity. The local server is started once for the whole class,
 * before any test runs.
 */
package jp.minodex.guide.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.MainApplication;
import jp.minodex.guide.R;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class GCMDialogActivityTest {

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    /**
     * Extra keys come from string resources, as the app reads them. The id extra is an empty
     * string, while sid "3", eid "41" and _aid "1" are the values asserted on the forwarded
     * intent.
     */
    private static Intent push(Context context) {
        Intent intent = new Intent(context, GCMDialogActivity.class);
        intent.putExtra(context.getString(R.string.gcm_key_for_title), "避難指示");
        intent.putExtra(context.getString(R.string.gcm_key_for_body), "海岸から離れてください");
        intent.putExtra(context.getString(R.string.gcm_key_for_id), "");
        intent.putExtra(context.getString(R.string.gcm_key_for_sid), "3");
        intent.putExtra(context.getString(R.string.gcm_key_for_eid), "41");
        intent.putExtra(context.getString(R.string.gcm_key_for__aid), "1");
        // "detail" uses a literal key rather than a resource, and it too must survive the hop to
        // MainActivity.
        intent.putExtra("detail", "【緊急】避難指示");
        return intent;
    }

    @Test
    public void pushShowsOverTheLockScreenAndOkOpensMainActivityWithItsExtras() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<GCMDialogActivity> controller = Robolectric.buildActivity(GCMDialogActivity.class, push(context)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message is the title and the body joined by a newline.
        assertEquals("避難指示\n海岸から離れてください", shadowOf(dialog).getMessage().toString());
        // The latest wake lock is the one taken while the dialog activity was set up, and it must
        // be held while the dialog is up.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the click's posted work run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The forwarded intent gains a type extra that the push itself did not carry.
        assertEquals(context.getString(R.string.gcm_value_for_type), opened.getStringExtra(context.getString(R.string.gcm_key_for_type)));
        assertEquals("3", opened.getStringExtra(context.getString(R.string.gcm_key_for_sid)));
        assertEquals("41", opened.getStringExtra(context.getString(R.string.gcm_key_for_eid)));
        assertEquals("1", opened.getStringExtra(context.getString(R.string.gcm_key_for__aid)));
        assertEquals("【緊急】避難指示", opened.getStringExtra("detail"));
        assertFalse(wakeLock.isHeld());
        assertTrue(controller.get().isFinishing());

        // After MainActivity starts with the forwarded intent, the application holds a push intent
        // whose sid is "3".
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        assertEquals("3", MainApplication.getInstance().getJccGCMIntent().getStringExtra(context.getString(R.string.gcm_key_for_sid)));
    }

    @Test
    public void cancelDropsThePushReleasesTheWakeLockAndCloses() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeding a stored push and setting the tab-change flag first makes the cancel path's
        // clearing of both observable.
        MainApplication.getInstance().setJccGCMIntent(push(context));
        MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(true);
        ActivityController<GCMDialogActivity> controller = Robolectric.buildActivity(GCMDialogActivity.class, push(context)).setup();

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(MainApplication.getInstance().getJccGCMIntent());
        assertFalse(MainApplication.getInstance().canChangeJCCTabIndexOnPushNotification());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(controller.get().isFinishing());
        // Cancel starts no activity at all.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
