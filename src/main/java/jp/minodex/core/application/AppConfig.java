package jp.minodex.core.application;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.map.Filter;
import jp.minodex.core.net.URLStringFactory;

/**
 * Process-wide settings and the objects that the screens, receivers and services share.
 */
public class AppConfig {

    private static final AppConfig ourInstance = new AppConfig();

    public static AppConfig getInstance() {
        return ourInstance;
    }

    private AppConfig() {
    }

    /** Debug build: debug hosts, verbose logs. */
    public static final boolean DEBUG = false;

    /** The device is a tablet (smallest width 600dp or more, set by MainActivity); used with the station's APP_HAS_TABLET. */
    public static boolean TABLET = false;

    /** API hosts, tried in order by the host detection of the boot receiver and the location service. */
    public static final List<String> HOSTNAMES = Arrays.asList("api1.app.example", "api2.app.example");

    public static final boolean USE_TEMPORARY_SUBSTITUTE_SERVER = false;
    public static final String TEMPORARY_SUBSTITUTE_SCHEME = "https";
    public static final String TEMPORARY_SUBSTITUTE_HOSTNAME = "substitute.app.example";
    public static final boolean USE_MOCK_SUBSTITUTE_SERVER = false;
    public static final String MOCK_SUBSTITUTE_SCHEME = "https";
    public static final String MOCK_SUBSTITUTE_HOSTNAME = "mock.app.example";

    /** Community-area slugs, the suffixes of JCCJSONAreaSetting's ixsavel_community_area_* fields. */
    public static final String[] JCC_KEY_FOR_AREA_SETTINGS = {
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
            "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z",
            "aa", "ab", "ac", "ad", "ae", "af", "ag", "ah", "ai", "aj", "ak", "al", "am",
            "an", "ao", "ap", "aq", "ar", "as", "at", "au", "av", "aw", "ax", "ay", "az"};

    public static final int MAP_TILE_MODE_DEV = 0;
    public static final int MAP_TILE_MODE_GSI_STD = 1;
    public static final int MAP_TILE_MODE_GSI_PALE = 2;
    public static final int MAP_TILE_MODE_GSI_ORT = 3;
    public static final int MAP_TILE_MODE_GSI_RELIEF = 4;

    /** Hazard layers; each is also the data ID of its tiles (/maps/<mode>/z/x/y.png on the API host). */
    public static final String MAP_HAZARD_MODE_VOLCANO = "volcano";
    public static final String MAP_HAZARD_MODE_INUNDATION_L2 = "inundation_l2";
    public static final String MAP_HAZARD_MODE_ACTIVE_FAULT = "active_fault";
    public static final String MAP_HAZARD_MODE_LANDSLIDE_WARNING = "landslide_warning";
    public static final String MAP_HAZARD_MODE_TSUNAMI_INUNDATION = "tsunami_inundation";
    public static final String MAP_HAZARD_MODE_STORM_SURGE = "storm_surge";

    /** A location fix farther than this (metres) from the last one is not taken as the same place. */
    public static final int MAX_DISTANCE = 200;
    /** A location fix older than this (milliseconds) is stale. */
    public static final long MAX_TIME = 2 * 60 * 1000;

    /** Fallback location while no fix is known: the local government office. */
    public static final String LOCAL_GOVERNMENT_LOCATION_NAME = "local_government";
    public static final double LOCAL_GOVERNMENT_LATITUDE = 35.689634;
    public static final double LOCAL_GOVERNMENT_LONGITUDE = 139.692101;

    public static final String ERROR_REPORT_MAIL = "support@app.example";

    /** Id of the next push notification, cycled by the push handler. */
    public int notificationIdentifier = 0;

    private MainActivity mainActivity;
    private android.content.Context broadcastRecieverContext;
    private String hostname;
    private boolean enrollingDeviceToken;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MainApplication getMainApplication() {
        return MainApplication.getInstance();
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public android.content.Context getBroadcastRecieverContext() {
        return broadcastRecieverContext;
    }

    public void setBroadcastRecieverContext(android.content.Context broadcastRecieverContext) {
        this.broadcastRecieverContext = broadcastRecieverContext;
    }

    public boolean isEnrollingDeviceToken() {
        return enrollingDeviceToken;
    }

    public void setEnrollingDeviceToken(boolean enrollingDeviceToken) {
        this.enrollingDeviceToken = enrollingDeviceToken;
    }

    /**
     * The place filters of the map, a fresh list on each call. Index 7 is the "yellow" layer (id 6)
     * and index 8 AED (id 9); both are off until the user turns them on.
     */
    public List<Filter> defaultFilters() {
        List<Filter> filters = new ArrayList<Filter>();
        filters.add(new Filter(1, "指定緊急避難場所", "filter_evacuation_site", "ShelterPinEvacuationSite", true));
        filters.add(new Filter(2, "指定避難所", "filter_shelter", "ShelterPinShelter", true));
        filters.add(new Filter(3, "津波避難ビル", "filter_tsunami", "ShelterPinTsunami", true));
        filters.add(new Filter(4, "福祉避難所", "filter_welfare", "ShelterPinWelfare", true));
        filters.add(new Filter(5, "給水拠点", "filter_water", "ShelterPinWater", true));
        filters.add(new Filter(7, "救護所・病院", "filter_hospital", "ShelterPinHospital", true));
        filters.add(new Filter(8, "帰宅支援ステーション", "filter_support", "ShelterPinSupport", true));
        filters.add(new Filter(6, "一時滞在施設", "filter_yellow", "ShelterPinYellow", false));
        filters.add(new Filter(9, "AED", "filter_aed", "ShelterPinAed", false));
        return filters;
    }

    /** Hands a place to the NaviCon car-navigation app, or opens its download page when it is missing. */
    public void presentNavicon(String title, LatLng latLng) {
        if (mainActivity == null) return;
        String urlString = URLStringFactory.URLStringForSendingToNaviCon(title, latLng);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString == null ? "" : urlString));
        if (urlString == null || intent.resolveActivity(mainActivity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.co.denso.navicon.view"));
        }
        mainActivity.willStartOtherActivity = true;
        try {
            mainActivity.startActivity(intent);
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "presentNavicon: ", e);
        }
    }
}
