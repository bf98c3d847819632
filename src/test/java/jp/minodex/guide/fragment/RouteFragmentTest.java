/*
 * Exercises route guidance against a local server that is started once for the class. The test
 * opens a place and lets the significant-change receiver enroll a device token and stop location
 * updates. It then opens the route screen, waits for a drawn line, and checks the guidance text,
 * two markers and a step counter that moves from 1/ to 2/. A pause and resume of the activity
 * controller must fetch the route again: the polyline object is replaced, while the step text,
 * marker count and counter are kept.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.dropLocationTrackers;
import static jp.minodex.jcc.JCCTestSupport.fix;
import static jp.minodex.jcc.JCCTestSupport.grantPermissions;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static jp.minodex.jcc.JCCTestSupport.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.ixsavel.jcsmart.service.SignificantLocationChangeReceiver;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.R;
import jp.minodex.jcc.JCCTestSupport;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class RouteFragmentTest {

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    @After
    public void stopLocations() {
        // the route started the location manager with this test's app, whose fixes no later test should see
        CoreLocationManager.getInstance().stop();
    }

    /** The route to a place is drawn with its distance and duration, then walked step by step. */
    @Test
    public void routeIsDrawnAndSteppedThrough() throws Exception {
        dropLocationTrackers();
        grantPermissions();
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        PlaceFragment place = PlaceFragmentTest.openPlace(activity);
        // the significant-change receiver enrolls the next fix, then stops the location manager
        UserDefaults.getInstance().setDeviceToken("route-test-token");
        new SignificantLocationChangeReceiver().onReceive(activity, new Intent(activity, SignificantLocationChangeReceiver.class));
        // The fix is given after onReceive so that the receiver's pending enrolment picks it up.
        // The wait needs both the token on the server and a stopped manager before the route is
        // opened.
        fix(35.3201, 139.5482);
        waitFor("the receiver's enrolment", () -> LocalServer.deviceTokens().contains("route-test-token") && !CoreLocationManager.getInstance().isRunning);
        place.getView().findViewById(R.id.place_route_guidance_button).performClick();
        activity.findViewById(R.id.route_button).performClick();
        RouteFragment route = waitForFragment(activity, RouteFragment.class);
        // The receiver left the manager stopped, so a fresh fix is supplied once the route screen
        // is up.
        fix(35.3201, 139.5482);
        waitFor("the route line", () -> route.getMapView().getMap() != null && !route.getMapView().getMap().getPolylines().isEmpty());

        TextView guidance = route.getView().findViewById(R.id.route_guidance_text);
        // The regex needs two non-empty parts separated by a space, the distance and the duration.
        // The text itself is passed as the failure message.
        assertTrue(guidance.getText().toString(), guidance.getText().toString().matches(".+ .+"));
        // The exact marker count is remembered below and compared again after the resume.
        assertEquals(2, route.getMapView().getMarkers().size());

        route.getView().findViewById(R.id.button_start).performClick();
        TextView count = route.getView().findViewById(R.id.navigation_title).findViewById(R.id.title);
        // The counter reads as step/total, so startsWith checks only the step: 1/ after start and
        // 2/ after next.
        assertTrue(count.getText().toString().startsWith("1/"));
        route.getView().findViewById(R.id.button_next).performClick();
        assertTrue(count.getText().toString().startsWith("2/"));

        // back from another app, the route is fetched again and the guidance stays at its step
        String step = guidance.getText().toString();
        int markers = route.getMapView().getMarkers().size();
        // The polyline is kept so it can be compared by identity. A refetch draws a new Polyline,
        // so != line shows the route was fetched again rather than left in place.
        Polyline line = route.getMapView().getMap().getPolylines().get(0);
        JCCTestSupport.controller.pause().resume();
        waitFor("the route fetched again", () -> !route.getMapView().getMap().getPolylines().isEmpty()
                && route.getMapView().getMap().getPolylines().get(0) != line);
        assertEquals(step, guidance.getText().toString());
        assertEquals(markers, route.getMapView().getMarkers().size());
        assertTrue(count.getText().toString().startsWith("2/"));
    }
}
