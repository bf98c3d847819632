/*
 * Writes a crash report into the app's private "BUG" file, launches the app and accepts the dialog
 * it shows. It then checks that a send-to mail intent carries the report's first line as its
 * subject and body text containing the exception message. Finally it checks that the file has been
 * deleted.
 */
package jp.minodex.guide.log;

import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.PrintWriter;

import jp.ixsavel.jcsmart.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    /** The report of the last crash is offered at start and mailed with its log. */
    @Test
    public void lastCrashReportIsMailed() throws Exception {
        // Mode 0 is MODE_PRIVATE, so the file lands where the activity's getFileStreamPath looks
        // for it below.
        PrintWriter writer = new PrintWriter(RuntimeEnvironment.getApplication().openFileOutput("BUG", 0));
        writer.print("[Error report][jp.ixsavel.jcsmart] versionName:1.0, versionCode:1\njava.lang.IllegalStateException: boom\n");
        writer.close();

        MainActivity activity = launch();
        mapAtCityHall();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail;
        // Started intents are drained until the ACTION_SENDTO one appears. If none ever does,
        // getNextStartedActivity returns null and the loop throws.
        do {
            mail = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_SENDTO.equals(mail.getAction()));
        assertEquals("mailto:support@app.example", mail.getDataString());
        assertEquals("[Error report][jp.ixsavel.jcsmart] versionName:1.0, versionCode:1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
        // Once the report has been sent, the crash file no longer exists.
        assertFalse(activity.getFileStreamPath("BUG").exists());
    }
}
