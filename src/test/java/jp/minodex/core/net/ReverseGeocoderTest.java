/*
 * Checks that ReverseGeocoder, with two lookups started before either answers, passes each
 * prefecture and city to the callback of the location it came from. Answers are served by the
 * local server and collected in one map keyed by place.
 */
package jp.minodex.core.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import jp.minodex.core.application.AppConfig;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReverseGeocoderTest {

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    /**
     * Starts one lookup for the point and stores either "prefecture city" or the failure text
     * under key, so a mix-up or an error shows in the assertion message.
     */
    private static void lookUp(double latitude, double longitude, String key, Map<String, String> answers) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        ReverseGeocoder.getInstance().doReverseGeocode(location, false, new ReverseGeocoder.ReverseGeocoderCallback() {
            @Override
            public void reverseGeocodingSuccess(String prefecture, String city) {
                answers.put(key, prefecture + " " + city);
            }

            @Override
            public void reverseGeocodingFailure(Exception e) {
                answers.put(key, "failed: " + e);
            }
        });
    }

    /** Two lookups in flight at once, with no activity (HttpClient keeps its own cookie store). */
    @Test
    public void eachLookupAnswersTheCallbacksOfItsOwnLocation() throws Exception {
        // Both settings are fixed before either lookup begins.
        AppConfig.getInstance().setMainActivity(null);
        AppConfig.getInstance().setHostname("api1.app.example");
        Map<String, String> answers = new HashMap<>();
        lookUp(35.3192, 139.5467, "kamakura", answers);
        lookUp(35.3389, 139.4900, "fujisawa", answers);
        // The loop idles the main looper while it polls, for up to 10 s, until both answers have
        // arrived.
        for (long end = System.currentTimeMillis() + 10000; answers.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Kamakura and Fujisawa share a prefecture but differ in city, so swapped answers would
        // fail here.
        assertEquals("神奈川県 鎌倉市", answers.get("kamakura"));
        assertEquals("神奈川県 藤沢市", answers.get("fujisawa"));
    }
}
