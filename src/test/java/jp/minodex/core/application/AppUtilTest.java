/*
 * Checks two static helpers of AppUtil: converting timestamps between Japan time and GMT, and
 * escaping markup symbols in text.
 */
package jp.minodex.core.application;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    @Test
    public void japanTimeAndGmtConvertByNineHours() {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is set as the default zone first, and the finally block puts back the device zone
        // so later tests see their own default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals("2020-01-01T00:00:00Z", AppUtil.JST2GMT("2020-01-01T09:00:00Z"));
            assertEquals("2020-01-01 09:00:00", AppUtil.GMT2JST("2020-01-01T00:00:00Z"));
            // Input without seconds and the trailing Z yields an empty string, not an exception.
            assertEquals("", AppUtil.JST2GMT("2020-01-01 09:00"));
            // a device outside Japan still shows Japan time
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            assertEquals("2020-01-01 09:00:00", AppUtil.GMT2JST("2020-01-01T00:00:00Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sanitizingEscapesEachSymbolOnce() {
        // The full-width ampersand comes out as one &amp; entity beside the escaped angle
        // brackets, and no symbol is escaped twice.
        assertEquals("a &lt;b&gt; &amp; c", AppUtil.getSanitizedString("a <b> ＆ c"));
    }
}
