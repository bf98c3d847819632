/*
 * Checks that UserDefaults and JCCUserDefaults store their settings encrypted in SharedPreferences
 * yet return plain values. It also checks that migrating from plain settings replaces a stored
 * radius and limit of 0 with the defaults. The raw strings are read straight from each object's
 * private sharedPref field and decrypted with the key that CryptUtil generates.
 */
package jp.minodex.core.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import java.lang.reflect.Field;

import jp.minodex.core.crypt.CryptUtil;
import jp.minodex.jcc.application.JCCUserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDefaultsTest {

    /**
     * getDeclaredField searches only the runtime class, not its superclasses, so each object
     * passed here must declare sharedPref itself.
     */
    private static SharedPreferences prefs(Object defaults) throws Exception {
        Field field = defaults.getClass().getDeclaredField("sharedPref");
        field.setAccessible(true);
        return (SharedPreferences) field.get(defaults);
    }

    /**
     * Decrypts with the key from CryptUtil.generateKeyString, which the stored values are expected
     * to be encrypted with.
     */
    private static String decrypt(String stored) throws Exception {
        return CryptUtil.AESDecrypt(CryptUtil.generateKeyString(), stored);
    }

    @Test
    public void settingsAreStoredEncryptedAndReadBack() throws Exception {
        // The application context is set before the first getInstance call.
        AppConfig.getInstance().setBroadcastRecieverContext(RuntimeEnvironment.getApplication());
        UserDefaults defaults = UserDefaults.getInstance();
        defaults.setRadius(3);
        defaults.setSafetyFamilyName("山田");
        assertEquals(3, defaults.getRadius());
        assertEquals("山田", defaults.getSafetyFamilyName());
        // The raw preference differs from the plain name but decrypts back to it, which shows the
        // value is stored encrypted.
        String stored = prefs(defaults).getString("UserDefaultsKeyForSafetyFamilyName", null);
        assertNotEquals("山田", stored);
        assertEquals("山田", decrypt(stored));

        JCCUserDefaults jcc = JCCUserDefaults.getInstance();
        jcc.setJCCStation("{\"APP_ID\":\"kamakura\"}");
        assertEquals("{\"APP_ID\":\"kamakura\"}", jcc.getJCCStation());
        // reading enrolled the unset areas, stored encrypted as "-9999"
        assertEquals("-9999", decrypt(prefs(jcc).getString("UserDefaultsKeyForUserCommunityArea_a", null)));
        // Setting area a to 12 replaces the -9999 placeholder, and the getter returns a boxed
        // Integer, hence the cast.
        jcc.setJCCUserCommunityArea(12, "a");
        assertEquals(12, (int) jcc.getJCCUserCommunityArea("a"));
    }

    /** An upgrade from plain settings with a stored radius and limit of 0 still enrolls the defaults. */
    @Test
    public void migratingZeroRadiusAndLimitKeepsTheDefaults() throws Exception {
        AppConfig.getInstance().setBroadcastRecieverContext(RuntimeEnvironment.getApplication());
        UserDefaults defaults = UserDefaults.getInstance();
        // commit is used rather than apply, so the zeros are written before migrate reads them,
        // and clear removes keys that earlier tests left.
        prefs(defaults).edit().clear().putInt("UserDefaultsKeyForRadius", 0).putInt("UserDefaultsKeyForLimit", 0).commit();
        defaults.migrate();
        // Migration also ensures a UUID exists.
        assertNotNull(defaults.getUUID());
        // A stored 0 is not kept: the radius becomes 1 and the limit becomes 25.
        assertEquals(1, defaults.getRadius());
        assertEquals(25, defaults.getLimit());
    }
}
