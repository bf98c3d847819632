/*
 * Replays a reboot from start to finish. BootCompletedReceiver, given a receiver-restricted
 * context, is expected to pick the first host that answers, start SignificantLocationChangeService
 * in the foreground and schedule a repeating wake-up alarm. The alarm's broadcast then goes to
 * SignificantLocationChangeReceiver and a simulated GPS fix is fed in. The stored device token
 * must then be enrolled with the reverse-geocoded prefecture and city, and after that location
 * tracking has stopped.
 */
package jp.minodex.core.application;

import static jp.minodex.jcc.JCCTestSupport.dropLocationTrackers;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import jp.ixsavel.jcsmart.R;
import jp.ixsavel.jcsmart.service.SignificantLocationChangeReceiver;
import jp.ixsavel.jcsmart.service.SignificantLocationChangeService;
import jp.minodex.core.sensor.CoreLocationManager;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    @Test
    public void bootFindsTheHostStartsTheServiceAndTheAlarmEnrolsTheTokenAtTheNextFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All four location permissions are granted first, because after a reboot no activity is
        // present to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        // the state a reboot leaves: a stored token, no activity, no host chosen yet, nothing running
        dropLocationTrackers();
        // Clearing the enrolling flag, the activity and the host leaves the receiver to choose a
        // host and enrol without help.
        AppConfig.getInstance().setEnrollingDeviceToken(false);
        AppConfig.getInstance().setMainActivity(null);
        AppConfig.getInstance().setHostname(null);
        // The receiver context is set before any UserDefaults call, the same order the settings
        // tests follow.
        AppConfig.getInstance().setBroadcastRecieverContext(app);
        UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(true);
        // The server is later searched for this token, which ties the final enrolment to this
        // boot.
        UserDefaults.getInstance().setDeviceToken("boot-token");

        // Earlier requests are cleared so the host check below sees only the boot's lookups.
        LocalServer.clearRequests();
        // a receiver gets a restricted context, which refuses bindService
        Context receiverContext = (Context) ReflectionHelpers.callConstructor((Class<?>) Class.forName("android.app.ReceiverRestrictedContext"),
                ReflectionHelpers.ClassParameter.from(Context.class, app));
        // The receiver runs with the restricted context instead of the application itself, and the
        // same context is reused for the alarm receiver below.
        new BootCompletedReceiver().onReceive(receiverContext, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Host choice and alarm scheduling finish off the calling thread, so the test polls until
        // an alarm is queued.
        waitFor("the alarm", () -> alarms.peekNextScheduledAlarm() != null);
        // The first entry of HOSTNAMES is expected to be chosen, and the next line checks that the
        // second host was never asked.
        assertEquals(AppConfig.HOSTNAMES.get(0), AppConfig.getInstance().getHostname());
        assertFalse(LocalServer.requests().toString().contains(AppConfig.HOSTNAMES.get(1))); // the first host answered
        // Only the start intent is recorded, so the service is built and started by hand to check
        // its foreground notification text.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SignificantLocationChangeService.class.getName(), started.getComponent().getClassName());
        SignificantLocationChangeService service = Robolectric.buildService(SignificantLocationChangeService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.service_significant_location_change_notification_body),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 20 * 60 * 1000 = 1,200,000 ms, so the alarm repeats every twenty minutes on the elapsed
        // clock and wakes the device.
        assertEquals(20 * 60 * 1000, alarm.getIntervalMs());
        // The alarm's PendingIntent holds the broadcast the system would send, and delivering it
        // by hand plays the part of the alarm firing.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SignificantLocationChangeReceiver.class.getName(), broadcast.getComponent().getClassName());

        new SignificantLocationChangeReceiver().onReceive(receiverContext, broadcast);
        // The tracker receives a fresh GPS fix near Kamakura, accurate to 10 m and timestamped
        // now, after the alarm broadcast.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.3192);
        fix.setLongitude(139.5467);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // Enrolment runs asynchronously after the fix, so the test waits until the server has
        // recorded the token.
        waitFor("the enrolled token", () -> LocalServer.deviceTokens().contains("boot-token"));
        Map<String, String> enrolment = LocalServer.enrolment("boot-token");
        assertEquals("神奈川県", enrolment.get("prefecture"));
        assertEquals("鎌倉市", enrolment.get("city"));
        // After the one enrolment the location manager is expected to have stopped tracking.
        assertFalse(CoreLocationManager.getInstance().isRunning);
    }
}
