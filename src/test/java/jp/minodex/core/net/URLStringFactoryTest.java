/*
 * Pins down the URLs that URLStringFactory builds. They carry the host, a language prefix taken
 * from the default locale, percent-encoded Japanese names, paging and limit segments, excluded
 * filter ids, coordinates with fixed decimals and a dot, and the station's app hash. The test
 * changes the default locale and sets it back to US afterwards.
 */
package jp.minodex.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.jcc.application.JCCUserDefaults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class URLStringFactoryTest {

    @After
    public void restoreLocale() {
        // Resets the default locale that the test changes, so later tests do not inherit German.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void urlsCarryHostLanguageEncodingPagingAndFilters() {
        AppConfig.getInstance().setBroadcastRecieverContext(RuntimeEnvironment.getApplication());
        AppConfig.getInstance().setHostname("api1.app.example");
        UserDefaults.getInstance().setLimit(25);
        // With a US locale the path starts with /en, and the initial geography URL asks for limit
        // 50 rather than the stored 25.
        assertEquals("https://api1.app.example/en/v/3/local/index/limit/50/page/1", URLStringFactory.URLStringForInitialGeography());
        Locale.setDefault(Locale.JAPAN);
        String initial = URLStringFactory.URLStringForInitialGeography();
        // Under a Japanese locale the language segment is left out.
        assertEquals("https://api1.app.example/v/3/local/index/limit/50/page/1", initial);
        // A URL that already has a page segment comes back unchanged for page 2.
        assertEquals(initial, URLStringFactory.URLStringForPage(initial, 2));
        // A bare index URL gains the stored limit 25 and the page number.
        assertEquals("https://api1.app.example/v/3/local/index/13/limit/25/page/2",
                URLStringFactory.URLStringForPage("https://api1.app.example/v/3/local/index/13", 2));

        // Prefecture and city are percent-encoded as UTF-8, and the space in "a b" becomes %20,
        // not +.
        assertEquals("https://api1.app.example/push-api/v/1/index/prefecture/%E7%A5%9E%E5%A5%88%E5%B7%9D%E7%9C%8C/city/a%20b/category/Event/page/3/limit/25",
                URLStringFactory.URLStringForCommonsIndex("Event", "神奈川県", "a b", 3));

        Location here = new Location("test");
        here.setLatitude(35.3192);
        here.setLongitude(139.5467);
        // the default filters leave ids 6 (yellow) and 9 (AED) off
        assertEquals("https://api1.app.example/v/3/shelter/index/lat/35.319200/lng/139.546700/rad/3000/limit/25/page/1/exclude/6,9",
                URLStringFactory.URLStringForPlaces(here, 3000, AppConfig.getInstance().defaultFilters(), true));
        // Reverse geocoding prints seven decimals, while the places URL prints six.
        assertEquals("https://api1.app.example/rgeo/35.3192000/139.5467000", URLStringFactory.URLStringForReverseGeocoding(here));
        // a decimal comma of the device's language stays out of the URL
        Locale.setDefault(Locale.GERMANY);
        assertEquals("https://api1.app.example/rgeo/35.3192000/139.5467000", URLStringFactory.URLStringForReverseGeocoding(here));
        here.setLongitude(-0.1);
        // A longitude of -0.1 yields null instead of a URL.
        assertNull(URLStringFactory.URLStringForReverseGeocoding(here));

        // a device token is enrolled under the app of the chosen station
        JCCUserDefaults.getInstance().setJCCStation("{\"APP_JCC_APP_HASH\":\"kamakura0hash\"}");
        // The app segment is the APP_JCC_APP_HASH value from the stored station JSON.
        assertEquals("https://api1.app.example/token-api/index/v/2/plat_form/android/device_token/t1/lat/35.319200/lng/139.546700/prefecture/%E7%A5%9E%E5%A5%88%E5%B7%9D%E7%9C%8C/city/a%20b/app/kamakura0hash",
                URLStringFactory.URLStringForEnrollingDeviceToken("t1", new LatLng(35.3192, 139.5467), "神奈川県", "a b"));
    }
}
