/*
 * Each no-argument getter re-reads the stored string through getStationFromUserDefaults and parses
 * it again, so it always sees the latest stored station at the cost of one parse per call. The
 * overloads that take a JSONObject read a given station instead, such as one not yet stored.
 * getColor and the boolean getters turn missing or bad values into transparent or false.
 * updateStation compares the stored station with the new one on a worker thread before the caller
 * stores it.
 */
package jp.minodex.jcc.application;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import jp.minodex.core.application.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of the selected station (one municipality's app object of stations.json), stored
 * as its JSON string by JCCUserDefaults.setJCCStation. A missing key gives null (String) or false.
 */
public class JCCUtils {

    /**
     * Invoked on the worker thread started by updateStation, not on the main thread.
     */
    public interface UpdateStationCallback {
        void onUpdated();
    }

    public static JSONObject getStationFromUserDefaults() {
        String station = JCCUserDefaults.getInstance().getJCCStation();
        // No station has been chosen yet.
        if (station == null) {
            return null;
        }
        try {
            return new JSONObject(station);
        } catch (JSONException e) {
            Log.e(AppUtil.getTag(), "getStationFromUserDefaults: ", e);
            return null;
        }
    }

    private static String getString(JSONObject station, String key) {
        // isNull is true both for a missing key and for a JSON null, so a null value gives null
        // here instead of the text "null" from optString.
        if (station == null || station.isNull(key)) {
            return null;
        }
        // A non-string value comes back as its text, for example 3 as "3".
        return station.optString(key, null);
    }

    private static String getString(String key) {
        return getString(getStationFromUserDefaults(), key);
    }

    private static boolean getBoolean(String key) {
        JSONObject station = getStationFromUserDefaults();
        // optBoolean takes a boolean true or the string "true" in any case; anything else, or no
        // station, gives false.
        return station != null && station.optBoolean(key, false);
    }

    /**
     * A "#RRGGBB" value of the station; transparent when the key is missing or not a colour.
     */
    public static int getColor(String key) {
        String value = getString(key);
        try {
            // For example "#FF0000" gives opaque red, while a missing key or "#FF00" gives
            // transparent.
            return value == null ? Color.TRANSPARENT : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    public static String getJCCHostname() {
        return getString("APP_JCC_HOSTNAME");
    }

    public static String getJCCAppHash() {
        return getString("APP_JCC_APP_HASH");
    }

    public static String getJCCCopyright() {
        return getString("APP_JCC_COPYRIGHT");
    }

    public static String getAppID() {
        return getString("APP_ID");
    }

    public static String getAppResourceDirName() {
        return getString("APP_RESOURCE_DIR_NAME");
    }

    /**
     * Reads a given station, for example a new one that updateStation compares with the stored
     * one.
     */
    public static String getAppResourceDirName(JSONObject station) {
        return getString(station, "APP_RESOURCE_DIR_NAME");
    }

    public static String getAppShortName() {
        return getString("APP_SHORT_NAME");
    }

    public static String getAppShortName(JSONObject station) {
        return getString(station, "APP_SHORT_NAME");
    }

    public static String getAppLongName() {
        return getString("APP_LONG_NAME");
    }

    public static String getAppNewMarkString() {
        return getString("APP_NEW_MARK_STRING");
    }

    public static int getAppNewMarkBackgroundColor() {
        return getColor("APP_NEW_MARK_BACKGROUND_COLOR");
    }

    public static int getAppNewMarkForegroundColor() {
        return getColor("APP_NEW_MARK_FOREGROUND_COLOR");
    }

    public static boolean hasTablet() {
        return getBoolean("APP_HAS_TABLET");
    }

    public static boolean isHiddenServiceList() {
        return getBoolean("APP_HIDDEN_SERVICE_LIST");
    }

    public static boolean isHiddenDefaultIcon() {
        return getBoolean("APP_HIDDEN_DEFAULT_ICON");
    }

    public static String getWeb0TabName(JSONObject station) {
        return getString(station, "APP_WEB0_TAB_NAME");
    }

    public static String getWeb0URL(JSONObject station) {
        return getString(station, "APP_WEB0_URL");
    }

    public static String getWeb1TabName(JSONObject station) {
        return getString(station, "APP_WEB1_TAB_NAME");
    }

    public static String getWeb1URL(JSONObject station) {
        return getString(station, "APP_WEB1_URL");
    }

    public static String getWeb2TabName(JSONObject station) {
        return getString(station, "APP_WEB2_TAB_NAME");
    }

    public static String getWeb2URL(JSONObject station) {
        return getString(station, "APP_WEB2_URL");
    }

    /**
     * The terms of use ("term") of a stations.json response.
     */
    public static String getTermHTML(String stationsJson) throws JSONException {
        // Unlike the getters above, a missing "term" or input that is not JSON throws instead of
        // giving null.
        return new JSONObject(stationsJson).getString("term");
    }

    /**
     * Called before the given station is stored. Moving to another station drops what belonged to
     * the previous one (its CMS password and the chosen areas); the callback then runs on a
     * background thread.
     */
    public static void updateStation(Context context, final JSONObject station, final UpdateStationCallback callback) {
        new Thread(() -> {
            String current = getAppResourceDirName();
            // Nothing is cleared when no station is stored yet (current is null) or the resource
            // dir names match. A new station without the key (null) counts as different.
            if (current != null && !current.equals(getAppResourceDirName(station))) {
                JCCUserDefaults.getInstance().removeJCCAuthenticatePassword();
                JCCUserDefaults.getInstance().clearJCCUserCommunityArea();
            }
            // Runs every time, whether or not anything was cleared, so callback must not be null.
            callback.onUpdated();
        }).start();
    }
}
