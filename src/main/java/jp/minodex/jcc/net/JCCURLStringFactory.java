/*
 * Builds absolute URLs of three kinds. Token-API URLs use https on the AppConfig hostname and
 * return null when no hostname is set. Content-page URLs use JCCScheme on the JCCUtils hostname
 * with no null check. Asset URLs pick a staging or production host from AppConfig.DEBUG. Most
 * token URLs end with the app hash.
 */
package jp.minodex.jcc.net;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.jcc.application.JCCUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JCCURLStringFactory
{
    /**
     * Only the content-page builders use this; the token-API builders hard-code https.
     */
    public static final String JCCScheme = "http";
    /**
     * The version segment is used only for device-token enrollment; TOKEN_ETC_API_VERSION serves
     * tab, link and twitter.
     */
    private static String TOKEN_API_VERSION = "/v/2";
    private static String TOKEN_ETC_API_VERSION = "/v/1";

    public static String JCCWebTab(){
        if (AppConfig.getInstance().getHostname() == null){
            return null;
        }
        return String.format("https://%s/token-api/tab%s/app/%s",
                AppConfig.getInstance().getHostname(),
                TOKEN_ETC_API_VERSION,
                JCCUtils.getJCCAppHash());
    }
    public static String JCCLink(){
        if (AppConfig.getInstance().getHostname() == null){
            return null;
        }
        return String.format("https://%s/token-api/link%s/app/%s",
                AppConfig.getInstance().getHostname(),
                TOKEN_ETC_API_VERSION,
                JCCUtils.getJCCAppHash());
    }
    public static String JCCTwitter(){
        if (AppConfig.getInstance().getHostname() == null){
            return null;
        }
        return String.format("https://%s/token-api/twitter%s/app/%s",
                AppConfig.getInstance().getHostname(),
                TOKEN_ETC_API_VERSION,
                JCCUtils.getJCCAppHash());
    }
    public static String JCCCheckAuth(){
        if (AppConfig.getInstance().getHostname() == null){
            return null;
        }
        return String.format("https://%s/token-api/auth/app/%s",
                AppConfig.getInstance().getHostname(),
                JCCUtils.getJCCAppHash());
    }
    public static String JCCCSRF(){
        if (AppConfig.getInstance().getHostname() == null){
            return null;
        }
        return String.format("https://%s/token-api/csrf",
                AppConfig.getInstance().getHostname());
    }
    public static String JCCAuth(){
        if (AppConfig.getInstance().getHostname() == null){
            return null;
        }
        return String.format("https://%s/token-api/auth",
                AppConfig.getInstance().getHostname());
    }
    public static String JCCTop()
    {
        return JCCScheme + "://" + JCCUtils.getJCCHostname();
    }

    public static String JCCCategoryTop()
    {
        return JCCScheme + "://" + JCCUtils.getJCCHostname() + "/category_top/";
    }


    public static String JCCAreaSetting()
    {
        return JCCScheme + "://" + JCCUtils.getJCCHostname() + "/area_setting/";
    }
    public static String JCCEmergencyList(){
        return JCCScheme + "://" + JCCUtils.getJCCHostname() + "/emergency_list/";
    }
    public static String JCCIcons(){
        return JCCScheme + "://" + JCCUtils.getJCCHostname() + "/icons/";
    }

    /**
     * Shares the article list path; tab lists differ only in their query parameters.
     */
    public static String JCCTabList()
    {
        return JCCArticleList();
    }


    public static String JCCArticleList()
    {
        return JCCScheme + "://" + JCCUtils.getJCCHostname() + "/typea1/";
    }

    public static String JCCArticle(int id)
    {
        // The id is appended with no separator, so 42 gives "/topics_detail42/".
        return JCCScheme + "://" + JCCUtils.getJCCHostname() + "/topics_detail" + id + "/";
    }

    public static String JCCImage(String path)
    {
        // Joined after a single slash, so a path that starts with "/" produces a double slash.
        return JCCScheme + "://" + JCCUtils.getJCCHostname() + "/" + path;
    }

    public static String JCCURLStringForEnrollingDeviceToken(String device_token,LatLng latlng,String prefecture,String city){

        if (AppConfig.getInstance().getHostname() == null){
            return null;
        }
        try {
            // Locale.US keeps %f using a dot and six decimals, so 35.0 becomes "35.000000".
            // URLEncoder turns spaces into '+', which is swapped for %20 to fit a path segment.
            // City "Minato" gives "/city/Minato", while a null city leaves "/city" followed
            // directly by "/app/".
            return String.format(Locale.US, "https://%s/token-api/index%s/plat_form/android/device_token/%s/lat/%f/lng/%f/prefecture/%s/city%s/app/%s/YES",
                    AppConfig.getInstance().getHostname(),
                    TOKEN_API_VERSION,
                    device_token,
                    latlng.latitude,
                    latlng.longitude,
                    URLEncoder.encode(prefecture, "utf-8").replace("+","%20"),
                    (city != null) ? ("/" + URLEncoder.encode(city, "utf-8").replace("+","%20")) : "",
                    JCCUtils.getJCCAppHash());
        }catch (UnsupportedEncodingException ex){
            // An encoding failure returns null, the same as a missing hostname.
            return null;
        }

    }

    public static String URLForStations(){
        if (AppConfig.DEBUG) {
            return "https://staging-assets.example/android/dev_stations.json";
        }
        else{
            return "https://assets.example/android/stations.json";
        }    }

    /**
     * store must hold APP_RESOURCE_DIR_NAME, or the JSONException reaches the caller.
     */
    public static String URLForResource(String name,JSONObject store) throws JSONException {
        if (AppConfig.DEBUG) {
            return String.format("https://staging-assets.example/android/%s/%s", store.get("APP_RESOURCE_DIR_NAME"), name);
        }
        else{
            return String.format("https://assets.example/android/%s/%s",store.get("APP_RESOURCE_DIR_NAME"), name);
        }
    }

    public static String JCCEnrollAreaIdentifiers(){
        if (AppConfig.getInstance().getHostname() == null){
            return null;
        }
        return String.format("https://%s/token-api/area_ids",
                AppConfig.getInstance().getHostname());
    }
}
