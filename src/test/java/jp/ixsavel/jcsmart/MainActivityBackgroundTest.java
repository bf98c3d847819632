/*
 * Robolectric tests of how MainActivity keeps push intents that arrive while it runs and how it
 * asks for runtime permissions. The first test feeds new intents through the activity controller
 * and checks what MainApplication keeps for the JCC auto transition. The second walks through the
 * permission requests one at a time, granting each one and handing the answer back through
 * Activity's own dispatch path, then checks that the location service is started. The local server
 * is started once for the class, so the activity's requests during setup get answers.
 */
package jp.ixsavel.jcsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import jp.ixsavel.jcsmart.service.SignificantLocationChangeService;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBackgroundTest {

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    @Test
    public void pushIntentsAreKeptForTheAutoTransitionAndOtherIntentsAreNot() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Marked as a push by the type key and value from resources, with the sid, eid and _aid
        // extras naming the target.
        Intent push = new Intent(app, MainActivity.class)
                .putExtra(app.getString(R.string.gcm_key_for_type), app.getString(R.string.gcm_value_for_type))
                .putExtra("sid", "2").putExtra("eid", "0").putExtra("_aid", "1");
        controller.newIntent(push);
        // assertSame and not assertEquals: the very intent object must be kept.
        assertSame(push, MainApplication.getInstance().getJccGCMIntent());

        // An intent without the push type must leave the kept push in place.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("sid", "3"));
        assertSame(push, MainApplication.getInstance().getJccGCMIntent());
        // MainApplication's instance outlives the test, so the kept intent is cleared for the
        // tests that run after this one.
        MainApplication.getInstance().setJccGCMIntent(null);
    }

    /** The user's answer, handed to the activity as Android hands it over. */
    private static void answer(Activity activity, ShadowActivity.PermissionsRequest request, int... results) {
        // These are the extras Activity reads back in dispatchRequestPermissionsResult; results
        // must line up by index with request.requestedPermissions.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Called by reflection because the method is private in Activity; going through it runs
        // the same path Android takes instead of calling onRequestPermissionsResult directly.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    @Test
    public void locationAndNotificationsAreAskedThenBackgroundLocationThenTheServiceStarts() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Enabled before any answer is given, so the setting is already in place when the last
        // answer is handled.
        UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(true);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isShowingRuntimePermissionAlert);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // Foreground location and notifications are asked for in one request; background location
        // is not among them.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS}, first.requestedPermissions);

        // Granting in the shadow application makes later permission checks succeed, while answer()
        // only delivers the callback.
        shadowOf(app).grantPermissions(first.requestedPermissions);
        answer(activity, first, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // Read straight after the first answer with no looper idle in between, so the follow-up
        // request is made while that answer is handled.
        ShadowActivity.PermissionsRequest second = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, second.requestedPermissions);
        assertTrue(activity.isShowingRuntimePermissionAlert);

        // Cleared so that the next started service seen is one started after the last answer, not
        // during setup.
        shadowOf(app).clearStartedServices();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        answer(activity, second, PackageManager.PERMISSION_GRANTED);
        // Runs posted work, so the service start and the alert flag may come from tasks the answer
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isShowingRuntimePermissionAlert);
        assertEquals(SignificantLocationChangeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
