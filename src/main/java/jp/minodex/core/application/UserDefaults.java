/*
 * Keeps the app's settings in the default SharedPreferences, storing each value as a string
 * produced by CryptUtil.AESEncrypt with one static key and reading it back through AESDecrypt. One
 * instance is built when the class loads. Every public method first calls tryToSetSharedPref,
 * because the preferences handle can only be obtained once AppConfig holds a MainActivity or
 * broadcast-receiver context. migrate rewrites older plain int, string, boolean and float entries
 * as encrypted strings, guarded by a marker key. Getters for settings that have defaults call
 * enrollDefaultValue, so missing keys are filled in before decryption. Setters and getters catch
 * Exception, so failures show up only as printed stack traces and, in getters, as fixed fallback
 * values.
 */
package jp.minodex.core.application;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

import jp.minodex.core.crypt.CryptUtil;
import jp.minodex.core.log.LogFileWriter;

/**
 * UserDefaults（設定値管理クラス）
 */
public class UserDefaults {

    // Singleton
    private static UserDefaults ourInstance = new UserDefaults();

    /**
     * Static fields are initialised in textual order, so ourInstance's constructor runs before
     * this key is assigned. The constructor and tryToSetSharedPref must therefore never touch
     * cryptKey. Every encrypt and decrypt call in this class passes this one key.
     */
    static final private String cryptKey = CryptUtil.generateKeyString();


    // UserDefaultキー : 暗号化済みかどうか
    static final private String kUserDefaultsKeyForEncrypted = "UserDefaultsKeyForEncrypted";

    // UserDefaultキー : ポイントの取得範囲
    static final private String kUserDefaultsKeyForRadius = "UserDefaultsKeyForRadius";

    // UserDefaultキー : 移動手段
    static final private String kUserDefaultsKeyForTravelMode = "UserDefaultsKeyForTravelMode";

    // UserDefaultキー : 取得数上限
    static final private String kUserDefaultsKeyForLimit = "UserDefaultsKeyForLimit";

    // UserDefaultキー : AR機能を初期画面に設定
    static final private String kUserDefaultsKeyForStartArOnLandscape = "UserDefaultsKeyForStartArOnLandscape";

    // UserDefaultキー : 最初の起動時だけヘルプを表示
    static final private String kUserDefaultsKeyForHelpOnFirstBootV5 = "UserDefaultsKeyForHelpOnFirstBootV5";

    // UserDefaultキー : 安否登録 - 姓
    static final private String kUserDefaultsKeyForSafetyFamilyName = "UserDefaultsKeyForSafetyFamilyName";

    // UserDefaultキー : 安否登録 - 名
    static final private String kUserDefaultsKeyForSafetyGivenName = "UserDefaultsKeyForSafetyGivenName";

    // UserDefaultキー : 安否登録 - 姓（フリガナ）
    static final private String kUserDefaultsKeyForSafetyAlternateFamilyName = "UserDefaultsKeyForSafetyAlternateFamilyName";

    // UserDefaultキー : 安否登録 - 名（フリガナ）
    static final private String kUserDefaultsKeyForSafetyAlternateGivenName = "UserDefaultsKeyForSafetyAlternateGivenName";

    // UserDefaultキー : 安否登録 - 性別
    static final private String kUserDefaultsKeyForSafetySex = "UserDefaultsKeyForSafetySex";

    // UserDefaultキー : 安否登録 - グループコード
    static final private String kUserDefaultsKeyForSafetyGroupCode  = "UserDefaultsKeyForSafetyGroupCode";

    // UserDefaultキー : 自宅 - 緯度
    static final private String kUserDefaultsKeyForHomeLatitude = "UserDefaultsKeyForHomeLatitude";

    // UserDefaultキー : 自宅 - 経度
    static final private String kUserDefaultsKeyForHomeLongitude = "UserDefaultsKeyForHomeLongitude";

    // UserDefaultキー : プッシュ通知用のデバイストークン
    static final private String kUserDefaultsKeyForDeviceToken = "UserDefaultsKeyForDeviceToken";

    // UserDefaultキー : プッシュ通知用のデバイストークンのバックアップ
    static final private String kUserDefaultsKeyForDeviceTokenBackup = "UserDefaultsKeyForDeviceTokenBackup";

    // UserDefaultキー : アプリ固有のUUID
    static final private String kUserDefaultsKeyForUUID = "UserDefaultsKeyForUUID";

    // UserDefaultキー : 現在地サロゲートを使うかどうか
    static final private String kUserDefaultsKeyForUseCamouflageUserLocation = "UserDefaultsKeyForUseCamouflageUserLocation";

    // UserDefaultキー : タイルキャッシュの最大サイズ
    static final private String kUserDefaultsKeyForTileCacheSize = "UserDefaultsKeyForTileCacheSize";

    // UserDefaultキー : 大幅な位置情報の変更を通知するかどうか
    static final private String kUserDefaultsKeyForUseSignificantLocationChangeMonitoring = "UserDefaultsKeyForUseSignificantLocationChangeMonitoring";

    // UserDefaultキー : Fluentd向けのログ出力に切り替えるかどうか
    static final private String kUserDefaultsKeyForUseFluentdLog = "UserDefaultsKeyForUseFluentdLog";

    /**
     * Stays null until tryToSetSharedPref finds a context, and is never reassigned once set.
     * Setters and getters dereference it inside try blocks, so while it is still null they hit a
     * NullPointerException that their catch blocks absorb.
     */
    private SharedPreferences sharedPref;

    /**
     * Singletonクラス initer
     */
    public static UserDefaults getInstance() {
        // Returns the instance built during class initialisation. Its sharedPref may still be null
        // if no context existed at that moment, which is why each method retries.
        return ourInstance;
    }

    /**
     * Singletonクラス
     */
    private UserDefaults() {
        // Runs during class initialisation, so whether preferences are available here depends on
        // what AppConfig holds when this class is first touched. A null result is not an error;
        // later calls retry.
        this.tryToSetSharedPref();
    }

    /**
     * Prefers the MainActivity context and falls back to the broadcast-receiver context. With
     * neither, it leaves sharedPref null. Both contexts belong to the same app, so
     * getDefaultSharedPreferences opens the same default file and values written on one path are
     * visible on the other.
     */
    private void tryToSetSharedPref() {
        if (this.sharedPref == null) {
            // These diagnostics are written at error level, and only while sharedPref is still
            // unset. They show which of the two contexts was available on each attempt.
            Log.e(AppUtil.getTag(), AppConfig.getInstance().getMainActivity() == null ? "MainActivity is null." : "MainActivity is not null.");
            Log.e(AppUtil.getTag(), AppConfig.getInstance().getBroadcastRecieverContext() == null ? "Broadcast context is null." : "Broadcast context is not null.");
            if (AppConfig.getInstance().getMainActivity() != null) {
                /**
                 * MainActivity のコンテキストを使用します
                 */
                this.sharedPref = PreferenceManager.getDefaultSharedPreferences(AppConfig.getInstance().getMainActivity());
            } else if (AppConfig.getInstance().getBroadcastRecieverContext() != null) {
                /**
                 * BroadcastReciever 用
                 */
                this.sharedPref = PreferenceManager.getDefaultSharedPreferences(AppConfig.getInstance().getBroadcastRecieverContext());
                // This is logged only on the receiver path, so the log records when the
                // preferences were obtained without an activity.
                Log.e(AppUtil.getTag(), "Shared preferences set using broadcast context." + this.sharedPref.toString());
            }
        }
    }


    /**
     * 暗号化されていないデータマイグレーション用メソッド
     *
     * @throws Exception
     */
    public void migrate() throws Exception {
        // Retried here so migration can still run when the singleton was built before any context
        // existed.
        this.tryToSetSharedPref();

        // SharedPreferences が取得できなければ何もせず終了
        if (this.sharedPref == null) {
            // Without a context nothing is converted, and the plain values stay in place for a
            // later call.
            Log.e(AppUtil.getTag(), "SharedPref is null");
            return;
        }

        // One editor serves the whole method. Each apply after a remove commits that removal at
        // once, while the encrypted puts stay pending until the single apply at the end.
        SharedPreferences.Editor editor = this.sharedPref.edit();

        // 移行作業がすでに実施されている場合は処理終了
        if (this.sharedPref.getString(UserDefaults.kUserDefaultsKeyForEncrypted, null) != null) {
            // After migration every key holds a string, so reading them again with getInt,
            // getBoolean or getFloat below would throw ClassCastException. The marker check keeps
            // that second pass from happening. Only the marker's presence matters, not its
            // decrypted content.
            return;
        }

        // 0 is the not-set sentinel. The key is removed in every case, but a stored radius of 0 is
        // not rewritten, so enrollDefaultValue later fills in 1. Example: a stored int 3 becomes
        // the encrypted text "3".
        int radius = this.sharedPref.getInt(UserDefaults.kUserDefaultsKeyForRadius, 0);
        editor.remove(UserDefaults.kUserDefaultsKeyForRadius).apply();
        if (radius != 0) {
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Integer.toString(radius));
            editor.putString(UserDefaults.kUserDefaultsKeyForRadius, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        // Strings use null as the sentinel. Only present values are removed and re-encrypted under
        // the same key, so a missing travel mode stays missing until enrollDefaultValue writes
        // "walking".
        String travelMode = this.sharedPref.getString(UserDefaults.kUserDefaultsKeyForTravelMode, null);
        if (travelMode != null) {
            editor.remove(UserDefaults.kUserDefaultsKeyForTravelMode).apply();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, travelMode);
            editor.putString(UserDefaults.kUserDefaultsKeyForTravelMode, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        // This follows the same rule as radius: the key is always removed, and a stored 0 is
        // dropped, so the limit falls back to the enrolled default of 25.
        int limit = this.sharedPref.getInt(UserDefaults.kUserDefaultsKeyForLimit, 0);
        editor.remove(UserDefaults.kUserDefaultsKeyForLimit).apply();
        if (limit != 0) {
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Integer.toString(limit));
            editor.putString(UserDefaults.kUserDefaultsKeyForLimit, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        // The four name fields and the group code follow the travel-mode pattern. They have no
        // enrolled default, so a missing one stays missing and its getter returns null.
        String safetyFamilyName = this.sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyFamilyName, null);
        if (safetyFamilyName != null) {
            editor.remove(UserDefaults.kUserDefaultsKeyForSafetyFamilyName).apply();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, safetyFamilyName);
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetyFamilyName, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        String safetyGivenName = this.sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyGivenName, null);
        if (safetyGivenName != null) {
            editor.remove(UserDefaults.kUserDefaultsKeyForSafetyGivenName).apply();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, safetyGivenName);
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetyGivenName, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        String safetyAlternateFamilyName = this.sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyAlternateFamilyName, null);
        if (safetyAlternateFamilyName != null) {
            editor.remove(UserDefaults.kUserDefaultsKeyForSafetyAlternateFamilyName).apply();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, safetyAlternateFamilyName);
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetyAlternateFamilyName, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        String safetyAlternateGivenName = this.sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyAlternateGivenName, null);
        if (safetyAlternateGivenName != null) {
            editor.remove(UserDefaults.kUserDefaultsKeyForSafetyAlternateGivenName).apply();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, safetyAlternateGivenName);
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetyAlternateGivenName, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        // Uses -1 rather than 0 as its sentinel, matching what getSafetySex returns for a missing
        // key. Example: a stored int 2 becomes the encrypted text "2".
        int safetySex = this.sharedPref.getInt(UserDefaults.kUserDefaultsKeyForSafetySex, -1);
        if (safetySex != -1) {
            editor.remove(UserDefaults.kUserDefaultsKeyForSafetySex).apply();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Integer.toString(safetySex));
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetySex, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        String safetyGroupCode = this.sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyGroupCode, null);
        if (safetyGroupCode != null) {
            editor.remove(UserDefaults.kUserDefaultsKeyForSafetyGroupCode).apply();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, safetyGroupCode);
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetyGroupCode, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        // An existing UUID is carried over in encrypted form, so enrollDefaultValue sees the key
        // as present and does not generate a new random one.
        String strUUID = this.sharedPref.getString(UserDefaults.kUserDefaultsKeyForUUID, null);
        if (strUUID != null) {
            editor.remove(UserDefaults.kUserDefaultsKeyForUUID).apply();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, strUUID);
            editor.putString(UserDefaults.kUserDefaultsKeyForUUID, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        // Home coordinates are read with getString, so they were already text before migration.
        // getHomeLatitude and getHomeLongitude later parse the decrypted text with Double.valueOf.
        String homeLatitude = this.sharedPref.getString(UserDefaults.kUserDefaultsKeyForHomeLatitude, null);
        if (homeLatitude != null) {
            editor.remove(UserDefaults.kUserDefaultsKeyForHomeLatitude).apply();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, homeLatitude);
            editor.putString(UserDefaults.kUserDefaultsKeyForHomeLatitude, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        String homeLongitude = this.sharedPref.getString(UserDefaults.kUserDefaultsKeyForHomeLongitude, null);
        if (homeLongitude != null) {
            editor.remove(UserDefaults.kUserDefaultsKeyForHomeLongitude).apply();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, homeLongitude);
            editor.putString(UserDefaults.kUserDefaultsKeyForHomeLongitude, tempStr);
            Log.e(AppUtil.getTag(), tempStr);
        }

        // Flags are migrated unconditionally. An absent flag is written with the default passed to
        // getBoolean, and enrollDefaultValue then keeps it. These defaults match the ones
        // enrollDefaultValue writes on a fresh install.
        boolean useSignificantLocationChangeMonitoring = this.sharedPref.getBoolean(UserDefaults.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, true);
        editor.remove(UserDefaults.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring).apply();
        String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(useSignificantLocationChangeMonitoring));
        editor.putString(UserDefaults.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, tempStr);
        Log.e(AppUtil.getTag(), tempStr);

        boolean isUseFluentdLog = this.sharedPref.getBoolean(UserDefaults.kUserDefaultsKeyForUseFluentdLog, AppConfig.DEBUG);
        editor.remove(UserDefaults.kUserDefaultsKeyForUseFluentdLog).apply();
        tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(isUseFluentdLog));
        editor.putString(UserDefaults.kUserDefaultsKeyForUseFluentdLog, tempStr);
        Log.e(AppUtil.getTag(), tempStr);

        boolean isHelpOnFirstBootV5 = this.sharedPref.getBoolean(kUserDefaultsKeyForHelpOnFirstBootV5, false);
        editor.remove(UserDefaults.kUserDefaultsKeyForHelpOnFirstBootV5).apply();
        tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(isHelpOnFirstBootV5));
        editor.putString(UserDefaults.kUserDefaultsKeyForHelpOnFirstBootV5, tempStr);
        Log.e(AppUtil.getTag(), tempStr);

        boolean isStartArOnLandscape = this.sharedPref.getBoolean(UserDefaults.kUserDefaultsKeyForStartArOnLandscape, false);
        editor.remove(UserDefaults.kUserDefaultsKeyForStartArOnLandscape).apply();
        tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(isStartArOnLandscape));
        editor.putString(UserDefaults.kUserDefaultsKeyForStartArOnLandscape, tempStr);
        Log.e(AppUtil.getTag(), tempStr);

        boolean isUseCamouflageUserLocationObj = this.sharedPref.getBoolean(kUserDefaultsKeyForUseCamouflageUserLocation, false);
        editor.remove(UserDefaults.kUserDefaultsKeyForUseCamouflageUserLocation).apply();
        tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(isUseCamouflageUserLocationObj));
        editor.putString(UserDefaults.kUserDefaultsKeyForUseCamouflageUserLocation, tempStr);
        Log.e(AppUtil.getTag(), tempStr);

        // Float.toString turns the default 50f into "50.0", the same text enrollDefaultValue
        // writes for a fresh install.
        float tileCacheSize = this.sharedPref.getFloat(UserDefaults.kUserDefaultsKeyForTileCacheSize, 50f);
        editor.remove(UserDefaults.kUserDefaultsKeyForTileCacheSize).apply();
        tempStr = CryptUtil.AESEncrypt(this.cryptKey, Float.toString(tileCacheSize));
        editor.putString(UserDefaults.kUserDefaultsKeyForTileCacheSize, tempStr);
        Log.e(AppUtil.getTag(), tempStr);

        // 暗号化済みのデータとしてセットします
        tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(true));
        // The marker is queued after every conversion and committed by the apply below together
        // with all pending encrypted values.
        editor.putString(UserDefaults.kUserDefaultsKeyForEncrypted, tempStr);
        editor.apply();
    }


    /**
     * データが存在しないならデフォルト値をセットします
     */
    private void enrollDefaultValue() throws Exception {
        // Runs on every read of radius, travel mode, limit, UUID, location-change monitoring,
        // first-boot help and Fluentd logging. Each key is checked and written only if missing, so
        // repeated calls change nothing once defaults exist. Each write is applied on its own.
        this.tryToSetSharedPref();

        // Without a context this returns quietly. The calling getter then hits a
        // NullPointerException on sharedPref and returns its fallback.
        if (sharedPref == null) {
            return;
        }

        SharedPreferences.Editor editor = this.sharedPref.edit();

        // Absence is tested with getString, which assumes migrate has already turned any old int
        // into a string. An int still stored under this key would make getString throw
        // ClassCastException, which propagates to the calling getter.
        if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForRadius, null) == null) {
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Integer.toString(1));
            editor.putString(UserDefaults.kUserDefaultsKeyForRadius, tempStr).apply();
            Log.e(AppUtil.getTag(), tempStr);
        }


        // getTravelModeIndex maps this default "walking" to index 1.
        if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForTravelMode, null) == null) {
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, "walking");
            editor.putString(UserDefaults.kUserDefaultsKeyForTravelMode, tempStr).apply();
            Log.e(AppUtil.getTag(), tempStr);
        }

        // 25 is also getLimit's fallback, so reads and failures agree on the same default.
        if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForLimit, null) == null) {
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Integer.toString(25));
            editor.putString(UserDefaults.kUserDefaultsKeyForLimit, tempStr).apply();
            Log.e(AppUtil.getTag(), tempStr);
        }

        // The tile cache size is stored as the text "50.0" from Float.toString.
        if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForTileCacheSize, null) == null) {
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Float.toString(50.0f));
            editor.putString(UserDefaults.kUserDefaultsKeyForTileCacheSize, tempStr).apply();
            Log.e(AppUtil.getTag(), tempStr);
        }

        if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForStartArOnLandscape, null) == null) {
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(false));
            editor.putString(UserDefaults.kUserDefaultsKeyForStartArOnLandscape, tempStr).apply();
            Log.e(AppUtil.getTag(), tempStr);
        }

        // The else branch only logs, so an existing first-boot value is never overwritten here.
        if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForHelpOnFirstBootV5, null) == null) {
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(false));
            editor.putString(UserDefaults.kUserDefaultsKeyForHelpOnFirstBootV5, tempStr).apply();
            Log.e(AppUtil.getTag(), tempStr);
        } else {
            Log.e(AppUtil.getTag(), "not null");
        }

        // This default of true matches the fallback in getUseSignificantLocationChangeMonitoring.
        if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, null) == null) {
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(true));
            editor.putString(UserDefaults.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, tempStr).apply();
            Log.e(AppUtil.getTag(), tempStr);
        }

        // Both branches write the value of AppConfig.DEBUG: debug builds start with Fluentd
        // logging on, other builds with it off. An existing value is kept either way.
        if (AppConfig.DEBUG) {
            if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForUseFluentdLog, null) == null) {
                String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(true));
                editor.putString(UserDefaults.kUserDefaultsKeyForUseFluentdLog, tempStr).apply();
                Log.e(AppUtil.getTag(), tempStr);
            }
        } else {
            if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForUseFluentdLog, null) == null) {
                String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(false));
                editor.putString(UserDefaults.kUserDefaultsKeyForUseFluentdLog, tempStr).apply();
                Log.e(AppUtil.getTag(), tempStr);
            }
        }

        if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForUseCamouflageUserLocation, null) == null) {
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(false));
            editor.putString(UserDefaults.kUserDefaultsKeyForUseCamouflageUserLocation, tempStr).apply();
            Log.e(AppUtil.getTag(), tempStr);
        }

        // A random UUID is generated only when none is stored. The first read creates it, and
        // later reads return the same decrypted text until setUUID replaces it.
        if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForUUID, null) == null) {
            UUID uuid = UUID.randomUUID();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, uuid.toString());
            editor.putString(UserDefaults.kUserDefaultsKeyForUUID, tempStr).apply();
            Log.e(AppUtil.getTag(), tempStr);
        }
    }


    /**
     * 取得範囲のセット
     *
     * @param radius 取得範囲
     */
    public void setRadius(int radius) {
        // Without a context, edit() throws NullPointerException inside the try; the catch prints
        // it and logs when MainActivity is the missing piece. There is no range check, so any int,
        // including 0 or a negative, is stored.
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Integer.toString(radius));
            editor.putString(UserDefaults.kUserDefaultsKeyForRadius, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
            if (AppConfig.getInstance().getMainActivity() == null) {
                Log.e(AppUtil.getTag(), "Main activity is null !");
            }
        }
    }


    /**
     * 取得範囲の取得
     *
     * @return 取得範囲
     */
    public int getRadius() {
        this.tryToSetSharedPref();

        int ret;

        try {
            // enrollDefaultValue runs first, so a fresh install decrypts the stored default 1
            // rather than null. Any failure, including a missing context or decrypted text that is
            // not a number, falls back to the same 1.
            this.enrollDefaultValue();
            String tempStr = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForRadius, null));
            // The decrypted radius text is logged at error level on every read.
            Log.e(AppUtil.getTag(), tempStr);
            ret = Integer.parseInt(tempStr);
        } catch (Exception e) {
            e.printStackTrace();
            ret = 1;
        }

        return ret;
    }


    /**
     * 移動手段のセット
     *
     * @param travelMode 移動手段
     */
    public void setTravelMode(String travelMode) {
        // No validation is done, so any string is stored. getTravelModeIndex treats everything
        // except "walking" as index 0.
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, travelMode);
            editor.putString(UserDefaults.kUserDefaultsKeyForTravelMode, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 移動手段の取得
     *
     * @return 移動手段
     */
    public String getTravelMode() {
        this.tryToSetSharedPref();

        String ret;

        try {
            // The fallback "walking" equals the enrolled default, so failed reads and fresh
            // installs report the same mode.
            this.enrollDefaultValue();
            ret = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForTravelMode, null));
        } catch (Exception e) {
            e.printStackTrace();
            ret = "walking";
        }

        return ret;
    }


    /**
     * Maps the mode text to an index: exactly "walking" gives 1 and any other text gives 0.
     * Example: "driving" gives 0, and "Walking" also gives 0 because equals is case-sensitive.
     */
    public int getTravelModeIndex() {
        this.tryToSetSharedPref();

        int ret;

        String travelMode = this.getTravelMode();

        if (travelMode.equals("walking")) {
            ret = 1;
        } else {
            ret = 0;
        }

        return ret;
    }


    /**
     * 取得数上限のセット
     *
     * @param limit 取得数上限
     */
    public void setLimit(int limit) {
        // Like setRadius but without the extra MainActivity log; a failure is only printed.
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Integer.toString(limit));
            editor.putString(UserDefaults.kUserDefaultsKeyForLimit, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 取得数上限の取得
     *
     * @return 取得数上限
     */
    public int getLimit() {
        this.tryToSetSharedPref();

        int ret;

        try {
            // The decrypted text is parsed as a decimal int. Example: stored "40" returns 40,
            // while non-numeric text falls back to 25.
            this.enrollDefaultValue();
            ret = Integer.parseInt(CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForLimit, null)));
        } catch (Exception e) {
            e.printStackTrace();
            ret = 25;
        }

        return ret;
    }

    /**
     * 安否登録の姓のセット
     *
     * @param familyName 姓
     */
    public void setSafetyFamilyName(String familyName) {
        this.tryToSetSharedPref();

        try {
            // Each call overwrites the previous name. The other safety setters store their fields
            // the same way under their own keys.
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, familyName);
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetyFamilyName, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安否登録の姓の取得
     *
     * @return 姓
     */
    public String getSafetyFamilyName() {
        this.tryToSetSharedPref();

        String ret;

        try {
            // No default is enrolled for this field. A missing key returns null, and the check
            // keeps null out of AESDecrypt. A decryption failure also yields null, so callers see
            // the same result as for an unset field.
            if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyFamilyName, null) == null) {
                ret = null;
            } else {
                ret = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyFamilyName, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * 安否登録の名のセット
     *
     * @param givenName 名
     */
    public void setSafetyGivenName(String givenName) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, givenName);
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetyGivenName, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安否登録の名の取得
     *
     * @return 名
     */
    public String getSafetyGivenName() {
        this.tryToSetSharedPref();

        String ret;

        try {
            // Same rule as the family name: null when the key is missing or reading fails.
            if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyGivenName, null) == null) {
                ret = null;
            } else {
                ret = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyGivenName, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * 安否登録の姓（フリガナ）のセット
     *
     * @param alternateFamilyName 姓（フリガナ）
     */
    public void setSafetyAlternateFamilyName(String alternateFamilyName) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, alternateFamilyName);
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetyAlternateFamilyName, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安否登録の姓（フリガナ）の取得
     *
     * @return 姓（フリガナ）
     */
    public String getSafetyAlternateFamilyName() {
        this.tryToSetSharedPref();

        String ret;

        try {
            // Same rule as the other name getters: null when missing or on failure.
            if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyAlternateFamilyName, null) == null) {
                ret = null;
            } else {
                ret = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyAlternateFamilyName, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * 安否登録の名（フリガナ）のセット
     *
     * @param alternateGivenName 名（フリガナ）
     */
    public void setSafetyAlternateGivenName(String alternateGivenName) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, alternateGivenName);
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetyAlternateGivenName, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安否登録の名（フリガナ）の取得
     *
     * @return 名（フリガナ）
     */
    public String getSafetyAlternateGivenName() {
        this.tryToSetSharedPref();

        String ret;

        try {
            // Same rule again: null when missing or on failure.
            if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyAlternateGivenName, null) == null) {
                ret = null;
            } else {
                ret = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyAlternateGivenName, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * 安否登録の性別のセット
     * ※整数でセット
     *
     * @param sex 性別
     */
    public void setSafetySex(int sex) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Integer.toString(sex));
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetySex, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安否登録の性別の取得
     * ※整数で取得
     * @return 性別
     */
    public int getSafetySex() {
        this.tryToSetSharedPref();

        int ret;

        try {
            // -1 means not set or unreadable. Otherwise the value stored by setSafetySex is parsed
            // back, so stored "2" returns 2.
            if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetySex, null) == null) {
                ret = -1;
            } else {
                ret = Integer.parseInt(CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetySex, null)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret;
    }

    /**
     * 安否登録のグループコードのセット
     *
     * @param groupCode グループコード
     */
    public void setSafetyGroupCode(String groupCode) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, groupCode);
            editor.putString(UserDefaults.kUserDefaultsKeyForSafetyGroupCode, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安否登録のグループコードの取得
     *
     * @return グループコード
     */
    public String getSafetyGroupCode() {
        this.tryToSetSharedPref();

        String ret;

        try {
            // Like the name fields, the group code has no default and reads as null when absent.
            if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyGroupCode, null) == null) {
                ret = null;
            } else {
                ret = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForSafetyGroupCode, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * UUIDのセット
     *
     * @param uuid アプリ固有のUUID
     */
    public void setUUID(String uuid) {
        // Replaces the UUID that enrollDefaultValue would otherwise generate; getUUID returns this
        // value from then on.
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, uuid);
            editor.putString(UserDefaults.kUserDefaultsKeyForUUID, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UUIDの取得
     *
     * @return アプリ固有のUUID
     */
    public String getUUID() {
        this.tryToSetSharedPref();

        String ret;

        try {
            // enrollDefaultValue guarantees a UUID exists before decryption. The fallback is null,
            // returned when there is no context or anything throws.
            this.enrollDefaultValue();
            ret = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForUUID, null));
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * 自宅の緯度のセット
     *
     * @param latitude 緯度
     */
    public void setHomeLatitude(double latitude) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // String.valueOf(double) writes text such as "12.5", which getHomeLatitude parses back
            // with Double.valueOf.
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, String.valueOf(latitude));
            editor.putString(UserDefaults.kUserDefaultsKeyForHomeLatitude, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自宅の緯度の取得
     *
     * @return 自宅の緯度
     */
    public double getHomeLatitude() {
        this.tryToSetSharedPref();

        double ret;

        try {
            // -1 doubles as the not-set value, so a stored latitude of exactly -1.0 reads the same
            // as none. Failures return -1 too.
            if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForHomeLatitude, null) == null) {
                ret = -1;
            } else {
                ret = Double.valueOf(CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForHomeLatitude, null)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret;
    }

    /**
     * 自宅の経度のセット
     *
     * @param longitude 経度
     */
    public void setHomeLongitude(double longitude) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Stored as decimal text in the same way as the latitude.
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, String.valueOf(longitude));
            editor.putString(UserDefaults.kUserDefaultsKeyForHomeLongitude, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自宅の経度の取得
     *
     * @return 自宅の経度
     */
    public double getHomeLongitude() {
        this.tryToSetSharedPref();

        double ret;

        try {
            // Same -1 rule as getHomeLatitude, covering a missing key, a failed decryption and a
            // parse error.
            if (sharedPref.getString(UserDefaults.kUserDefaultsKeyForHomeLongitude, null) == null) {
                ret = -1;
            } else {
                ret = Double.valueOf(CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForHomeLongitude, null)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret;
    }

    /**
     * デバイストークンの格納
     *
     * @param deviceToken デバイストークン
     */
    public void setDeviceToken(String deviceToken) {
        this.tryToSetSharedPref();

        try {
            // The current token is read before the new one is written, so the backup receives the
            // previous value. Reversing the order would back up the new token instead. When no
            // token is stored yet, the backup is left unchanged.
            String previousToken = this.getDeviceToken();
            if (previousToken != null) {
                this.setDeviceTokenBackup(previousToken);
            }

            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, deviceToken);
            editor.putString(kUserDefaultsKeyForDeviceToken, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * デバイストークンの取得
     *
     * @return 格納されたデバイストークン
     */
    public String getDeviceToken() {
        this.tryToSetSharedPref();

        String ret;

        try {
            // A missing token is recorded through LogFileWriter before null is returned, so this
            // case also shows in the log file.
            if (sharedPref.getString(kUserDefaultsKeyForDeviceToken, null) == null) {
                LogFileWriter.getInstance().putString(AppUtil.getTag(), "this.sharedPref.getString(kUserDefaultsKeyForDeviceToken, null) == null.");
                ret = null;
            } else {
                ret = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(kUserDefaultsKeyForDeviceToken, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }


    /**
     * デバイストークンのバックアップの格納
     *
     * @param deviceToken デバイストークン
     */
    public void setDeviceTokenBackup(String deviceToken) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();

            // Null goes straight to putString, which SharedPreferences treats as removing the key,
            // so getDeviceTokenBackup then returns null. Only non-null tokens are encrypted.
            if (deviceToken == null) {
                editor.putString(kUserDefaultsKeyForDeviceTokenBackup, null);
                editor.apply();
            } else {
                String tempStr = CryptUtil.AESEncrypt(this.cryptKey, deviceToken);
                editor.putString(kUserDefaultsKeyForDeviceTokenBackup, tempStr);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * デバイストークンのバックアップの取得
     *
     * @return 格納されたデバイストークン
     */
    public String getDeviceTokenBackup() {
        this.tryToSetSharedPref();

        String ret;

        try {
            // A missing backup is written to the log file and returns null, as in getDeviceToken.
            if (sharedPref.getString(kUserDefaultsKeyForDeviceTokenBackup, null) == null) {
                LogFileWriter.getInstance().putString(AppUtil.getTag(), "this.sharedPref.getString(kUserDefaultsKeyForDeviceToken, null) == null.");
                ret = null;
            } else {
                ret = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(kUserDefaultsKeyForDeviceTokenBackup, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }


    /**
     * 大幅な位置情報の更新をベースに周囲のポイントを取得するかの設定値の保存
     *
     * @param useSignificantLocationChangeMonitoring 大幅な位置情報の更新をベースに周囲のポイントを取得するかの設定値
     */
    public void setUseSignificantLocationChangeMonitoring(boolean useSignificantLocationChangeMonitoring) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Booleans are stored as the text "true" or "false" from Boolean.toString and read
            // back with Boolean.valueOf.
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(useSignificantLocationChangeMonitoring));
            editor.putString(UserDefaults.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 大幅な位置情報の更新をベースに周囲のポイントを取得するかの設定値を取得
     */
    public boolean getUseSignificantLocationChangeMonitoring() {
        this.tryToSetSharedPref();

        boolean ret;

        try {
            this.enrollDefaultValue();
            // Boolean.valueOf gives true only for "true", ignoring case; any other decrypted text
            // gives false. An exception instead gives the fallback true, which is also the
            // enrolled default.
            ret = Boolean.valueOf(CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForUseSignificantLocationChangeMonitoring, null)));
        } catch (Exception e) {
            e.printStackTrace();
            ret = true;
        }

        return ret;
    }


    /**
     * 起動時の時点でヘルプを表示するかをセットします
     * @param helpOnFirstBoot 起動時の時点でヘルプを表示するかの設定値
     */
    public void setHelpOnFirstBoot(boolean helpOnFirstBoot) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(helpOnFirstBoot));
            // Writes the V5 key, the same key that migrate and enrollDefaultValue use, so all
            // three agree on one value.
            editor.putString(UserDefaults.kUserDefaultsKeyForHelpOnFirstBootV5, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 起動時の時点でヘルプを表示するかを取得します
     */
    public boolean getHelpOnFirstBoot() {
        this.tryToSetSharedPref();

        boolean ret;

        try {
            // The default is false both when enrolled and on failure. The decrypted text is logged
            // at error level before it is parsed.
            this.enrollDefaultValue();
            String tempStr = CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForHelpOnFirstBootV5, null));
            Log.e(AppUtil.getTag(), tempStr);
            ret = Boolean.valueOf(tempStr);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Fluentd向けログ運用を行うかを保存します
     *
     * @param useFluentdLog 今回の設定をセットします
     */
    public void setUseFluentdLog(boolean useFluentdLog) {
        this.tryToSetSharedPref();

        try {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            // Stored as "true" or "false" text, like the other flags.
            String tempStr = CryptUtil.AESEncrypt(this.cryptKey, Boolean.toString(useFluentdLog));
            editor.putString(UserDefaults.kUserDefaultsKeyForUseFluentdLog, tempStr);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fluentd向けログ運用を行うかを取得します
     *
     */
    public boolean getUseFluentdLog() {
        this.tryToSetSharedPref();

        boolean ret;

        try {
            this.enrollDefaultValue();
            // The fallback here is false even in debug builds, while the enrolled default follows
            // AppConfig.DEBUG. The two differ only when reading throws.
            ret = Boolean.valueOf(CryptUtil.AESDecrypt(this.cryptKey, sharedPref.getString(UserDefaults.kUserDefaultsKeyForUseFluentdLog, null)));
        } catch (Exception e) {
            e.printStackTrace();

            ret = false;
        }

        return ret;
    }

}
