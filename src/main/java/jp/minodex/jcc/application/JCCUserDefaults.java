/*
 * Stores the app's settings in the default SharedPreferences: password, station, terms flag,
 * component name, the user area, the user areas list and per-area community values. Values are
 * encrypted with CryptUtil.AESEncrypt under a key from CryptUtil.generateKeyString, which is held
 * in a static field. The user areas list is the exception and is stored as comma-joined text. The
 * single instance finds its preferences lazily, and each accessor retries that lookup first. The
 * getters for password, station, terms and area values call enrollDefaultValue first, which seeds
 * absent area keys with an encrypted "-9999" sentinel. getJCCUserAreas moves an older single-area
 * value into the list.
 */
package jp.minodex.jcc.application;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.crypt.CryptUtil;

import org.apache.commons.lang3.StringUtils;

public class JCCUserDefaults {
    public static final String TAG = "JCCUserDefaults";
    /**
     * The instance is created eagerly when the class loads. If no context exists yet, sharedPref
     * stays null until a later accessor call finds one.
     */
    private static JCCUserDefaults ourInstance = new JCCUserDefaults();

    private SharedPreferences sharedPref;

    /**
     * Every encrypt and decrypt in this class uses this one key, created during static
     * initialization.
     */
    private static String cryptKey = CryptUtil.generateKeyString();

    private static String kJCCUserDefaultsKeyForAuthenticatePassword = "JCCUserDefaultsKeyForAuthenticatePassword";

    private static String kJCCUserDefaultsKeyForStation = "JCCUserDefaultsKeyForStation";

    private static String kJCCUserDefaultsKeyForTerm = "JCCUserDefaultsKeyForTerm";

    private static String kJCCUserDefaultsKeyForComponentName = "JCCUserDefaultsKeyForComponentName";

    private static String kJCCUserDefaultsKeyForUserArea = "UserDefaultsKeyForUserArea";
    private static String kJCCUserDefaultsKeyForUserAreas = "UserDefaultsKeyForUserAreas";
    /**
     * Joined with an area name from AppConfig.JCC_KEY_FOR_AREA_SETTINGS; area "A" becomes
     * "UserDefaultsKeyForUserCommunityArea_A".
     */
    private static String kJCCUserDefaultsKeyForUserCommunityAreaTemplate = "UserDefaultsKeyForUserCommunityArea_";

    public static JCCUserDefaults getInstance() {
        return ourInstance;
    }

    private JCCUserDefaults() {
        tryToSetSharedPref();
    }

    /**
     * Prefers the main activity and falls back to the broadcast receiver context. If both are
     * null, sharedPref stays null, and a caller's sharedPref.edit() then throws
     * NullPointerException into that caller's catch block.
     */
    private void tryToSetSharedPref(){
        if(sharedPref == null){
            Log.e(AppUtil.getTag(), (AppConfig.getInstance().getMainActivity() == null ? "MainActivity is null." : "MainActivity is not null."));
            Log.e(AppUtil.getTag(), (AppConfig.getInstance().getBroadcastRecieverContext() == null ? "Broadcast context is null." : "Broadcast context is not null."));

            if(AppConfig.getInstance().getMainActivity() != null) {
                sharedPref =
                        PreferenceManager.getDefaultSharedPreferences(AppConfig.getInstance().getMainActivity());
            }else if(AppConfig.getInstance().getBroadcastRecieverContext() != null){
                sharedPref =
                        PreferenceManager.getDefaultSharedPreferences(AppConfig.getInstance().getBroadcastRecieverContext());
                Log.e(AppUtil.getTag(), "Shared preferences set using broadcast context." + sharedPref.toString());
            }
        }
    }

    /**
     * Reads each area key with "-9999" as the fallback. A result equal to the plain "-9999" means
     * the key is absent, so the encrypted sentinel is written for it. Encrypted values already
     * stored differ from "-9999" and are left alone.
     */
    private void enrollDefaultValue() throws Exception {
        tryToSetSharedPref();

        if(this.sharedPref == null){
            Log.e(AppUtil.getTag(), "SharedPref is null");

            return;
        }

        SharedPreferences.Editor editor = this.sharedPref.edit();

        String encrypedValue = "-9999";
        String setting = "-9999";

        setting = this.sharedPref.getString(kJCCUserDefaultsKeyForUserArea, setting);
        // encrypedValue still holds the plain "-9999" here, so it doubles as the comparison value
        // before being overwritten with ciphertext.
        if (setting.equals(encrypedValue)) {
            encrypedValue = CryptUtil.AESEncrypt(cryptKey, setting);
            editor.putString(kJCCUserDefaultsKeyForUserArea, encrypedValue);
        }

        for (String area : AppConfig.JCC_KEY_FOR_AREA_SETTINGS) {
            // Both are reset on each pass because the previous pass may have replaced
            // encrypedValue with ciphertext.
            encrypedValue = "-9999";
            setting = "-9999";

            setting = this.sharedPref.getString(kJCCUserDefaultsKeyForUserCommunityAreaTemplate + area, setting);
            if (setting.equals(encrypedValue)) {
                encrypedValue = CryptUtil.AESEncrypt(cryptKey, setting);
                editor.putString(kJCCUserDefaultsKeyForUserCommunityAreaTemplate + area, encrypedValue);
            }
        }
        // apply updates the in-memory preferences at once, so the getString that follows in each
        // getter sees the seeded values.
        editor.apply();
    }

    public void setJCCAuthenticatePassword(String myData){
        tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            String encrptedData = CryptUtil.AESEncrypt(cryptKey, myData);
            editor.putString(kJCCUserDefaultsKeyForAuthenticatePassword, encrptedData);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getJCCAuthenticatePassword(){
        tryToSetSharedPref();

        String decryptedData = null;
        try {
            enrollDefaultValue();
            // If the lookup or decryption throws, the stack trace is printed and null is returned.
            decryptedData = CryptUtil.AESDecrypt(cryptKey, sharedPref.getString(kJCCUserDefaultsKeyForAuthenticatePassword, null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedData;
    }

    public Boolean removeJCCAuthenticatePassword(){
        tryToSetSharedPref();

        Boolean result = false;
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(kJCCUserDefaultsKeyForAuthenticatePassword);
            // Unlike apply in the setters, commit writes synchronously and reports whether the
            // write succeeded.
            result = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  result;
    }

    public void setJCCStation(String myData){
        tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            String encrptedData = CryptUtil.AESEncrypt(cryptKey, myData);
            editor.putString(kJCCUserDefaultsKeyForStation, encrptedData);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getJCCStation(){
        tryToSetSharedPref();

        String decryptedData = null;
        try {
            enrollDefaultValue();
            decryptedData = CryptUtil.AESDecrypt(cryptKey, sharedPref.getString(kJCCUserDefaultsKeyForStation, null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedData;
    }

    public Boolean removeJCCStation(){
        tryToSetSharedPref();

        Boolean result = false;
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(kJCCUserDefaultsKeyForStation);
            result = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  result;
    }

    private void setJCCUserAreaSettingValue(Integer myData, String key){
        tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            // Integers are stored as encrypted decimal text; 13 is saved as the ciphertext of
            // "13".
            String encrptedData = CryptUtil.AESEncrypt(cryptKey, Integer.toString(myData));
            editor.putString(key, encrptedData);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Integer getJCCUserAreaSettingValue(String key){
        tryToSetSharedPref();

        // -9999 is the "no area" sentinel, returned when the key is absent or when decryption or
        // parsing fails.
        Integer decryptedData = -9999;
        try {
            enrollDefaultValue();
            String data = sharedPref.getString(key, null);

            if(data == null ){
                return decryptedData;
            }

            decryptedData = Integer.parseInt(CryptUtil.AESDecrypt(cryptKey, data));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedData;
    }

    public void setJCCUserArea(Integer myData){
        setJCCUserAreaSettingValue(myData, kJCCUserDefaultsKeyForUserArea);
    }

    public Integer getJCCUserArea(){
        return getJCCUserAreaSettingValue(kJCCUserDefaultsKeyForUserArea);
    }

    public void setJCCUserAreas(List<String> list){
        tryToSetSharedPref();

        try {
            // StringUtils.join returns null for a null list, so a null list removes the key rather
            // than storing anything.
            String myData = StringUtils.join(list, ",");

            SharedPreferences.Editor editor = sharedPref.edit();

            if(list == null) {
                editor.remove(kJCCUserDefaultsKeyForUserAreas);
            } else {
                editor.putString(kJCCUserDefaultsKeyForUserAreas, myData);
            }

            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "setJCCUserAreas: ", e);
        }
    }

    public List<String> getJCCUserAreas(){
        List<String> list = new ArrayList<>();
        // Migration: a legacy single area other than -9999 is written into the list, then reset to
        // -9999 so this runs only once. For example, an old area 5 becomes the stored list "5".
        Integer oldArea = getJCCUserArea();

        // The Integer is unboxed against the int literal, so this compares values, not references.
        if(oldArea != -9999){
            list.add(Integer.toString(oldArea));

            setJCCUserArea(-9999);
            setJCCUserAreas(list);

            // Reset so the result comes only from what is read back below; if nothing can be read,
            // an empty list is returned.
            list = new ArrayList<>();
        }

        tryToSetSharedPref();

        try {
            String list_string = sharedPref.getString(kJCCUserDefaultsKeyForUserAreas, null);

            if (list_string == null) {
                return list;
            }

            // StringUtils.split drops empty tokens, so "1,,2" gives ["1","2"]. Arrays.asList gives
            // a fixed-size list that callers cannot add to or remove from.
            list = Arrays.asList(StringUtils.split(list_string, ","));
        } catch (Exception e) {
            Log.e(TAG, "setJCCUserAreas: ", e);
        }

        return list;
    }

    public void setJCCUserCommunityArea(Integer myData, String area){
        setJCCUserAreaSettingValue(myData, kJCCUserDefaultsKeyForUserCommunityAreaTemplate + area);
    }

    public Integer getJCCUserCommunityArea(String area){
        return getJCCUserAreaSettingValue(kJCCUserDefaultsKeyForUserCommunityAreaTemplate + area);
    }

    /**
     * Resets the single area and every per-area community value to encrypted -9999 and deletes the
     * areas list. It uses sharedPref as already resolved.
     */
    public void clearJCCUserCommunityArea(){
        try {
            SharedPreferences.Editor editor = sharedPref.edit();

            String encrptedValue = CryptUtil.AESEncrypt(cryptKey, "-9999");
            editor.putString(kJCCUserDefaultsKeyForUserArea, encrptedValue);
            editor.remove(kJCCUserDefaultsKeyForUserAreas);

            for (String area : AppConfig.JCC_KEY_FOR_AREA_SETTINGS) {
                editor.putString(kJCCUserDefaultsKeyForUserCommunityAreaTemplate + area,
                        CryptUtil.AESEncrypt(cryptKey, "-9999"));
            }

            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setJCCTerm(boolean myData){
        tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            // Stored as the text "true" or "false". getJCCTerm yields false on failure, because
            // Boolean.valueOf returns true only for "true" (ignoring case), and a null string
            // gives false.
            String encrptedData = CryptUtil.AESEncrypt(cryptKey, Boolean.toString(myData));
            editor.putString(kJCCUserDefaultsKeyForTerm, encrptedData);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getJCCTerm(){
        tryToSetSharedPref();

        boolean decryptedData = false;
        try {
            enrollDefaultValue();
            decryptedData = Boolean.valueOf(CryptUtil.AESDecrypt(cryptKey, sharedPref.getString(kJCCUserDefaultsKeyForTerm, null)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedData;
    }

    public void setJCCComponentName(String myData){
        tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = sharedPref.edit();

            // A null value removes the key, so getJCCComponentName then returns null.
            if(myData == null){
                editor.remove(kJCCUserDefaultsKeyForComponentName);
                editor.apply();

                return;
            }

            String encrptedData = CryptUtil.AESEncrypt(cryptKey, myData);
            editor.putString(kJCCUserDefaultsKeyForComponentName, encrptedData);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "setJCCComponentName: ", e);
        }
    }

    public String getJCCComponentName(){
        tryToSetSharedPref();

        String decryptedData = null;

        try {
            // Check not null data
            if(sharedPref.getString(kJCCUserDefaultsKeyForComponentName, null) == null) {
                return decryptedData;
            }

            decryptedData = CryptUtil.AESDecrypt(cryptKey, sharedPref.getString(kJCCUserDefaultsKeyForComponentName, null));
        } catch (Exception e) {
            Log.e(TAG, "getJCCComponentName: ", e);
        }

        return decryptedData;
    }
}
