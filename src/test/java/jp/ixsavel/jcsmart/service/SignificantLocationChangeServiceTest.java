/*
 * Robolectric tests of the significant-location-change service and its alarm: stopping it from
 * settings, an alarm-triggered enrolment with no token yet, when the service goes to the
 * foreground, and what destroying it does. The ShadowAlarmManager shows whether an alarm is
 * scheduled while the service runs and whether none remains after a stop or destroy. Singletons
 * such as AppConfig, UserDefaults and CoreLocationManager keep state across tests, so tests reset
 * the fields they depend on, some of them through reflection.
 */
package jp.ixsavel.jcsmart.service;

import static jp.minodex.jcc.JCCTestSupport.dropLocationTrackers;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.sensor.CoreLocationManager;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SignificantLocationChangeServiceTest {

    private Application app;

    /**
     * Shadow of the application's AlarmManager, taken fresh in setUp for each test.
     */
    private ShadowAlarmManager alarms;

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void settingsToggleStopsTheServiceAndItStaysStopped() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(true);
        // Started through the activity, so isSignificantLocationChangeServiceRunning can be
        // checked on that activity.
        activity.startSignificantLocationChangeService();
        waitFor("the service", activity::isSignificantLocationChangeServiceRunning);
        // A running service has an alarm scheduled.
        assertNotNull(alarms.peekNextScheduledAlarm());

        // what the settings screen's toggle does when the user confirms
        UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(false);
        // The idle below lets work posted by the stop finish before the checks.
        activity.stopService();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isSignificantLocationChangeServiceRunning());
        assertEquals(SignificantLocationChangeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Cleared so that any start by the new activity below would be seen.
        shadowOf(app).clearStartedServices();
        // A fresh launch with the setting off must neither start the service nor schedule an
        // alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmWithNoTokenYetFetchesOneFindsTheHostAndEnrolsItAtTheLastKnownPlace() throws Exception {
        // Starts from no location run, like a fresh process.
        dropLocationTrackers();
        // (and the place a map screen of an earlier test handed it)
        Field mapViewLocation = CoreLocationManager.class.getDeclaredField("mapViewLocation");
        mapViewLocation.setAccessible(true);
        // Set to null so that only the last known location below can be enrolled.
        mapViewLocation.set(CoreLocationManager.getInstance(), null);
        AppConfig.getInstance().setEnrollingDeviceToken(false);
        // No MainActivity, so the receiver has to work from the application context given next.
        AppConfig.getInstance().setMainActivity(null);
        AppConfig.getInstance().setBroadcastRecieverContext(app);
        Field field = UserDefaults.class.getDeclaredField("sharedPref");
        field.setAccessible(true);
        ((SharedPreferences) field.get(UserDefaults.getInstance())).edit().remove("UserDefaultsKeyForDeviceToken").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location last = new Location(LocationManager.NETWORK_PROVIDER);
        last.setLatitude(35.3389);
        last.setLongitude(139.4900);
        last.setAccuracy(50);
        // A network fix 30 seconds old with 50 m accuracy.
        last.setTime(System.currentTimeMillis() - 30 * 1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);

        // Called directly, as the alarm would fire it.
        new SignificantLocationChangeReceiver().onReceive(app, new Intent(app, SignificantLocationChangeReceiver.class));

        waitFor("a device token", () -> UserDefaults.getInstance().getDeviceToken() != null);
        String token = UserDefaults.getInstance().getDeviceToken();
        // The new token must be 64 lowercase hexadecimal characters.
        assertTrue(token.matches("[0-9a-f]{64}"));
        // no fix comes within the receiver's minute: the last known place is enrolled
        long end = System.currentTimeMillis() + 15000;
        // Each pass moves the main looper 61 seconds, past the receiver's minute, then sleeps
        // briefly so background work can reach the server; after 15 seconds of wall time the loop
        // gives up and the assertion reports the result.
        while (!LocalServer.deviceTokens().contains(token) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            Thread.sleep(20);
        }
        // The enrolled city comes from the last known place set above.
        assertEquals("藤沢市", LocalServer.enrolment(token).get("city"));
    }

    @Test
    public void serviceGoesToTheForegroundOnlyWithTheLocationPermissions() {
        // Without the permissions granted, the service starts but posts no foreground
        // notification.
        SignificantLocationChangeService service = Robolectric.buildService(SignificantLocationChangeService.class).create().startCommand(0, 1).get();
        assertNull(shadowOf(service).getLastForegroundNotification());

        // All four are granted: fine and coarse location, background location, and the
        // foreground-service location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        service = Robolectric.buildService(SignificantLocationChangeService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The service must run with the location foreground-service type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());
    }

    @Test
    public void destroyedServiceCancelsItsAlarmAndIsStartedAgainThroughTheActivity() {
        // No main activity, so destroying the service has no activity to start it again through.
        AppConfig.getInstance().setMainActivity(null);
        ServiceController<SignificantLocationChangeService> controller = Robolectric.buildService(SignificantLocationChangeService.class).create();
        // schedule() is called by hand to get an alarm to cancel.
        controller.get().schedule();
        assertNotNull(alarms.peekNextScheduledAlarm());

        // Destroying must cancel the alarm and, with no activity set, start nothing.
        controller.destroy();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).peekNextStartedService());

        // with the app open and the setting on, the service comes back
        Robolectric.buildActivity(MainActivity.class).setup();
        // The setting is turned on after the activity has been set up.
        UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(true);
        // Cleared so that the next started service seen comes from the destroy below.
        shadowOf(app).clearStartedServices();
        // Destroyed straight after create; with an activity up and the setting on, this starts the
        // service again.
        Robolectric.buildService(SignificantLocationChangeService.class).create().destroy();
        assertEquals(SignificantLocationChangeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
