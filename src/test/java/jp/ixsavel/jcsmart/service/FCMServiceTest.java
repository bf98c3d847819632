/*
 * Robolectric tests of the app's push handling. FCMService is built and started with intents like
 * those for an arriving data message or a new token, and FCMBroadcastReceiver is called directly
 * with a tap intent. The tests check the posted notification and where its tap leads, token
 * storage and enrolment as seen by LocalServer, and a reload of the JCC page on a tablet.
 * MainApplication and AppConfig hold process-wide state, so the tests reset the kept push intent
 * and other flags themselves.
 */
package jp.ixsavel.jcsmart.service;

import static jp.minodex.jcc.JCCTestSupport.dropLocationTrackers;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.page;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapTab;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import jp.ixsavel.jcsmart.MainActivity;
import jp.ixsavel.jcsmart.R;
import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.ApplicationLifecycleObserver;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.jcc.view.JCCPager;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    private Application app;

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The intent the messaging service is started with when a data message arrives. */
    private Intent message(String... keysAndValues) {
        // The component is FCMService, and each pair of arguments becomes one string extra, key
        // first; the count must be even, or the last key reads past the array's end.
        Intent intent = new Intent(app, FCMService.class);
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        return intent;
    }

    private void deliver(Intent intent) {
        // create then startCommand with flags 0 and start id 1 runs the service as a delivered
        // start would; it is never destroyed here.
        Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void dataPushIsNotifiedAndItsTapOpensTheAppOnTheEmergencyOfItsTab() throws Exception {
        storeStation("jp.example.kamakura");
        // The id key is given an empty value, and sid, _aid and eid name the target.
        deliver(message(app.getString(R.string.gcm_key_for_title), "大雨警報", app.getString(R.string.gcm_key_for_body), "土砂災害に警戒してください",
                app.getString(R.string.gcm_key_for_id), "", "sid", "2", "_aid", "1", "eid", "0"));

        // get(0) assumes this is the only notification posted in the test.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("jp.ixsavel.jcsmart.notification", notification.getChannelId());
        // The title is the channel name from AppUtil, and the text is the message title and body
        // joined by a newline.
        assertEquals(AppUtil.getChannelName(app), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("大雨警報\n土砂災害に警戒してください", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap: Android starts the activity the notification holds
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Cleared so that no push intent already kept by MainApplication can affect the activity
        // started below.
        MainApplication.getInstance().setJccGCMIntent(null);
        // Android creates this manifest provider before the activity, but Robolectric needs it set
        // up by hand.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();

        FrameLayout content = activity.findViewById(android.R.id.content);
        // The alert appears some time after setup, so waitFor polls until its close button exists.
        waitFor("the emergency alert", () -> content.findViewById(R.id.close_button) != null);
        // The JCC pager must be on page 2 once the alert shows.
        assertEquals(2, ((JCCPager) page(activity).view.findViewById(R.id.pager)).getCurrentItem());
        // The alert text is built from the message title and body, not shown as sent.
        assertEquals("【緊急】大雨警報が発表されています。土砂災害に警戒してください。", ((TextView) content.findViewById(R.id.text)).getText().toString());
        MainApplication.getInstance().setJccGCMIntent(null);
    }

    @Test
    public void newTokenIsStoredAndEnrolledAtThePlaceAndThePreviousOneDeleted() throws Exception {
        storeStation("jp.example.kamakura");
        // a fresh process: no location run and no enrolment going on
        dropLocationTrackers();
        // Cleared so the first wait below, which also needs this flag to be false, cannot be held
        // up by a flag left set by an earlier test.
        AppConfig.getInstance().setEnrollingDeviceToken(false);
        // FCM hands out a token while the app is open
        MainActivity activity = launch();
        // A GPS fix 30 seconds old with 10 m accuracy, set as the last known location so enrolment
        // has a place to send.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.3192);
        here.setLongitude(139.5467);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis() - 30 * 1000);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // ACTION_NEW_TOKEN with a token extra is how the messaging service is told about a new
        // token.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-1"));
        // Also waits for the enrolling flag to drop, so the second token is not delivered while
        // the first enrolment is still running.
        waitFor("the first token", () -> LocalServer.deviceTokens().contains("fcm-token-1") && !AppConfig.getInstance().isEnrollingDeviceToken());
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-2"));
        // The second token must reach the server as well.
        waitFor("the second token", () -> LocalServer.deviceTokens().contains("fcm-token-2"));

        // Deletion of the first token gets its own wait, because it may come after the second
        // enrolment.
        waitFor("the first token deleted", () -> !LocalServer.deviceTokens().contains("fcm-token-1"));
        assertEquals("fcm-token-2", UserDefaults.getInstance().getDeviceToken());
        Map<String, String> enrolment = LocalServer.enrolment("fcm-token-2");
        assertEquals("神奈川県", enrolment.get("prefecture"));
        assertEquals("鎌倉市", enrolment.get("city"));
        assertEquals("kamakura0hash", enrolment.get("app"));
        // startsWith, because the latitude may be sent with more digits than were set here.
        assertTrue(enrolment.get("lat").startsWith("35.3192"));
    }

    @Test
    public void pushWithoutBodyIsNotNotified() {
        // A title with no body: nothing may be posted.
        deliver(message(app.getString(R.string.gcm_key_for_title), "大雨警報"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void tapWhileTheAppIsInTheBackgroundOpensMainActivityWithThePush() {
        // below Android 12 the tap goes through FCMBroadcastReceiver
        Intent tap = new Intent(app, FCMBroadcastReceiver.class)
                .putExtra(app.getString(R.string.gcm_key_for_title), "避難所開設")
                .putExtra(app.getString(R.string.gcm_key_for_body), "鎌倉市役所")
                .putExtra("sid", "2").putExtra("tid", "5");
        // Set to false first, so the assertion below shows that the receiver turned it on.
        MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(false);

        // Called directly, as Android would call the receiver on the tap.
        new FCMBroadcastReceiver().onReceive(app, tap);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(app.getString(R.string.gcm_value_for_type), opened.getStringExtra(app.getString(R.string.gcm_key_for_type)));
        assertEquals("5", opened.getStringExtra("tid"));
        // NEW_TASK is needed because the activity is started from a receiver's context, outside
        // any activity task.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // no id: the JCC lists may move to the pushed tab
        assertTrue(MainApplication.getInstance().canChangeJCCTabIndexOnPushNotification());
        // The app stays marked as not in front after the receiver runs.
        assertFalse(MainApplication.getInstance().isMainActivityForeground());
        MainApplication.getInstance().setJccGCMIntent(null);
    }

    /**
     * The sw600dp qualifier runs this test with tablet-sized resources.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletWithTheAppInFrontAnAreaEmergencyPushReloadsTheJCCPage() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        // A request for icons is taken as the sign that the JCC page has loaded.
        waitFor("the page", () -> LocalServer.requests().stream().anyMatch(r -> r.contains("/icons/")));
        // Moves to the preferences tab, so the reload must also switch back to the JCC tab.
        tapTab(activity, activity.getString(R.string.preference_initial_title_label));
        // the app is in front (ProcessLifecycleOwner's counters outlive a test under Robolectric)
        Field observer = MainApplication.class.getDeclaredField("lifecycleObserver");
        observer.setAccessible(true);
        ((ApplicationLifecycleObserver) observer.get(MainApplication.getInstance())).onMoveToActive();
        // Cleared so that the wait below counts only icon requests made after the push.
        LocalServer.clearRequests();

        // No sid this time, only _aid and eid, with an empty id.
        deliver(message(app.getString(R.string.gcm_key_for_title), "避難指示", app.getString(R.string.gcm_key_for_body), "高台へ避難してください",
                app.getString(R.string.gcm_key_for_id), "", "_aid", "1", "eid", "0"));

        // Passes once the current tab is the first container and a new icon request has arrived.
        waitFor("the page reloaded on the JCC tab", () -> activity.getCurrentTabContainer() == activity.getTabContainers().get(0)
                && LocalServer.requests().stream().anyMatch(r -> r.contains("/icons/")));
        MainApplication.getInstance().setJccGCMIntent(null);
    }
}
