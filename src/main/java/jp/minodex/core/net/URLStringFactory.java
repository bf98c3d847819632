/*
 * Builds the URL strings the app requests or opens: endpoints on the configured app server (token,
 * area, push, shelter search, hazard, translation), Google geocoding, directions, elevation,
 * static-map and Person Finder requests, and a few fixed external pages. Every method is static,
 * and the class keeps no state besides the language list; settings come from AppConfig (hostname,
 * debug flags), UserDefaults (page size) and AppUtil (language). Most server builders return null
 * when no hostname is configured, so callers must check for null before requesting. Free text is
 * encoded with URLEncoder, and "+" is then turned into "%20" so that spaces are valid in path
 * segments.
 */
package jp.minodex.core.net;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.map.Filter;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUtils;

import org.apache.commons.lang3.StringUtils;

public class URLStringFactory {
    /**
     * Each API family on the server is pinned to its own version segment, which is inserted right
     * after the family's path (for example "/token-api/index/v/2").
     */
    private static String API_VERSION = "/v/3";
    private static String TOKEN_API_VERSION = "/v/2";
    private static String PUSH_API_VERSION = "/v/1";
    private static String AREA_API_VERSION = "/v/1";

    /**
     * Language codes the server accepts as a path prefix; any other device language falls back to
     * English in getPreferedLanguageForURL.
     */
    public static List<String> languagesForAPI = Lists.newArrayList("ja", "en", "ko", "zh-Hans", "zh-Hant");

    /**
     * Maps the device language to a URL prefix: "ja" gives "" because Japanese is the server
     * default, a listed code such as "ko" gives "/ko", and an unlisted one such as "fr" gives
     * "/en". The "ja" test comes first, so the "ja" entry in the list is never used here.
     */
    public static String getPreferedLanguageForURL() {
        String currentLanguage = AppUtil.getDefaultLanguage();
        if (currentLanguage.equals("ja")) {
            return "";
        } else if (languagesForAPI.contains(currentLanguage)) {
            return "/" + currentLanguage;
        } else {
            return "/en";
        }
    }

    // for token-api
    public static String URLForTwitter() {
        // A null hostname means the server is not yet known, so null is returned instead of a URL
        // with "null" as its host.
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        return String.format("https://%s/token-api/twitter", AppConfig.getInstance().getHostname());
    }
    
    public static String URLStringForDeletingDeviceToken() {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        return String.format("https://%s/token-api/delete", AppConfig.getInstance().getHostname());
    }

    /**
     * %f prints six decimals with a decimal point, so 35.6812 becomes "35.681200". When city is
     * null the "city" segment is left with nothing after it.
     */
    public static String URLStringForEnrollingDeviceToken(String deviceToken, LatLng coord, String prefecture, String city) {
        // prefecture must be non-null, because URLEncoder.encode rejects null input; only city is
        // optional.
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        try {
            return String.format(Locale.US, "https://%s/token-api/index%s/plat_form/android/device_token/%s/lat/%f/lng/%f/prefecture/%s/city%s/app/%s",
                    AppConfig.getInstance().getHostname(),
                    TOKEN_API_VERSION,
                    deviceToken,
                    coord.latitude,
                    coord.longitude,
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    (city != null) ? "/" + URLEncoder.encode(city, "utf-8").replace("+", "%20") : "",
                    JCCUtils.getJCCAppHash());
        } catch (UnsupportedEncodingException e) {
            // "utf-8" is a charset every Java platform must support, so in practice this branch is
            // not reached.
            return null;
        }
    }

    public static String URLStringForHostnameDetecting(String hostname) {
        // No configured-hostname check here, because the candidate hostname is passed in directly.
        return String.format("https://%s", hostname);
    }

    public static String URLStringForInitialGeography() {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        // Page size 50 and page 1 are fixed in this URL, which is why URLStringForPage leaves it
        // untouched.
        return String.format("https://%s%s%s/local/index/limit/50/page/1",
                AppConfig.getInstance().getHostname(),
                getPreferedLanguageForURL(),
                API_VERSION);
    }

    public static String URLStringForPage(String base, int page) {
        if (base.equals(URLStringForInitialGeography())) { return base; }
        return String.format("%s/limit/%d/page/%d", base, UserDefaults.getInstance().getLimit(), page);
    }

    public static String URLStringForRegionalInfo(String prefecture, String city) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        // A prefecture is required; without one there is no area to ask for.
        if (prefecture == null) { return null; }
        // Without a city the URL still ends in a bare "/city" segment, matching the enrolling
        // URL's layout.
        if (city == null) {
            try {
                // Always requests page 1 with the user's page-size setting.
                return String.format("https://%s/area-api/index%s/page/1/limit/%d/prefecture/%s/city",
                        AppConfig.getInstance().getHostname(), AREA_API_VERSION, UserDefaults.getInstance().getLimit(),
                        URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        try {
            return String.format("https://%s/area-api/index%s/page/1/limit/%d/prefecture/%s/city/%s",
                    AppConfig.getInstance().getHostname(), AREA_API_VERSION, UserDefaults.getInstance().getLimit(),
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(city, "utf-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Same prefecture and city rules as URLStringForRegionalInfo, but for the link endpoint and
     * without paging.
     */
    public static String URLStringForRegionalLink(String prefecture, String city) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        if (prefecture == null) { return null; }
        if (city == null) {
            try {
                return String.format("https://%s/area-api/link%s/prefecture/%s/city",
                        AppConfig.getInstance().getHostname(), AREA_API_VERSION,
                        URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        try {
            return String.format("https://%s/area-api/link%s/prefecture/%s/city/%s",
                    AppConfig.getInstance().getHostname(), AREA_API_VERSION,
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(city, "utf-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    
    /**
     * Asks for Japanese results; the address may hold spaces or non-ASCII text, which is
     * percent-encoded.
     */
    public static String URLStringForGoogleGeocording(String address) {
        try {
            return String.format("https://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=true&language=ja",
                    URLEncoder.encode(address, "utf-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    
    public static String URLStringForGoogleReverseGeocording(Location location) {
        if (location == null) { return null; }
        // Returns null whenever either coordinate is negative, so only points with both latitude
        // and longitude at or above zero get a URL.
        if (location.getLatitude() < 0 || location.getLongitude() < 0) { return null; }
        // Locale.US keeps the decimal point a "." in locales that use ","; %.7f gives seven
        // decimals, for example 35.6812 becomes "35.6812000".
        return String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%.7f,%.7f&sensor=true&language=ja", location.getLatitude(), location.getLongitude());
    }

    /**
     * Same null and sign rules as the Google reverse lookup, but sent to the app server's own
     * reverse-geocoding path.
     */
    public static String URLStringForReverseGeocoding(Location location) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        if (location == null) { return null; }
        if (location.getLatitude() < 0 || location.getLongitude() < 0) { return null; }
        return String.format(Locale.US, "https://%s/rgeo/%.7f/%.7f", AppConfig.getInstance().getHostname(), location.getLatitude(), location.getLongitude());
    }

    public static String URLStringForGoogleDirection(LatLng coord, String transportMode, Context context) {
        if (context == null) { return null; }
        // The origin is the device's current fix from CoreLocationManager, so a route can only be
        // built once a location is available.
        LatLng current = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(),
                CoreLocationManager.getInstance().getLocation().getLongitude());

        String baseUrl;
        baseUrl = "https://maps.google.co.jp/maps/api/directions/json?origin=%f,%f&destination=%f,%f&mode=%s&language=ja&sensor=true&hl=ja&key=%s";
        // The context is needed only to read the API key from string resources, which is why a
        // null context yields null.
        return String.format(Locale.US, baseUrl, current.latitude, current.longitude, coord.latitude, coord.longitude, transportMode, context.getString(R.string.app_google_api_key));
    }

    public static String URLStringForGoogleStaticMapIcon(LatLng coord) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        // Coordinates with either value negative give null, as in the reverse-geocoding builders.
        if (coord.latitude < 0 || coord.longitude < 0) { return null; }
        try {
            // The marker icon is a full URL on the app server, so it is percent-encoded as a whole
            // to sit inside one query value; the "|" separators around it stay literal. The centre
            // and the marker use the same coordinate.
            return String.format(Locale.US, "https://maps.google.co.jp/maps/api/staticmap?center=%f,%f&size=184x184&zoom=18&sensor=true&language=jp&format=png&markers=icon:%s|shadow:true|%f,%f",
                    coord.latitude,
                    coord.longitude,
                    URLEncoder.encode(String.format("https://%s/images/ggshelter/annotations/GoogleAnnotationPin.png", AppConfig.getInstance().getHostname()), "utf-8").replace("+", "%20"),
                    coord.latitude,
                    coord.longitude);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String URLStringForGeography(String keyword, int shelterId, int shelterSubTypeId) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        // A sub type id of 0 means no sub type, so the segment is left out entirely; for example 5
        // adds "/shelter_sub_type_id/5".
        String shelterSubTypeSubPart = (shelterSubTypeId != 0) ? String.format("/shelter_sub_type_id/%s", shelterSubTypeId) : "";
        try {
            // keyword must be non-null; an empty keyword yields a trailing "/keyword/" segment.
            return String.format("https://%s%s%s/shelter/search/id/%s/keyword/%s%s",
                    AppConfig.getInstance().getHostname(),
                    getPreferedLanguageForURL(),
                    API_VERSION,
                    shelterId,
                    URLEncoder.encode(keyword, "utf-8").replace("+", "%20"),
                    shelterSubTypeSubPart);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Both prefecture and city must be non-null here; unlike the area builders, these push
     * endpoints have no branch for a missing city.
     */
    public static String URLStringForCommonsIndex(String prefecture, String city) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        try {
            return String.format("https://%s/push-api%s/index/prefecture/%s/city/%s",
                    AppConfig.getInstance().getHostname(),
                    PUSH_API_VERSION,
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(city, "utf-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * The category is encoded the same way as the place names; page comes from the caller while
     * the limit comes from UserDefaults.
     */
    public static String URLStringForCommonsIndex(String category, String prefecture, String city, int page) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        try {
            return String.format("https://%s/push-api%s/index/prefecture/%s/city/%s/category/%s/page/%d/limit/%d",
                    AppConfig.getInstance().getHostname(),
                    PUSH_API_VERSION,
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(city, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(category, "utf-8").replace("+", "%20"),
                    page,
                    UserDefaults.getInstance().getLimit());
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String URLStringForCommonsFeed(String prefecture, String city) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        try {
            return String.format("https://%s/push-api%s/feed/prefecture/%s/city/%s",
                    AppConfig.getInstance().getHostname(),
                    PUSH_API_VERSION,
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(city, "utf-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String URLStringForCommonsMap(String prefecture, String city) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        try {
            return String.format("https://%s/push-api%s/label/prefecture/%s/city/%s",
                    AppConfig.getInstance().getHostname(),
                    PUSH_API_VERSION,
                    URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
                    URLEncoder.encode(city, "utf-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * segments is inserted as given, without encoding, so the caller must pass an already valid
     * path tail; null drops the tail and the trailing slash.
     */
    public static String URLStringForCommonsLocal(String segments) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        if (segments != null) {
            try {
                return String.format("https://%s/push-api%s/local/index/%s",
                        AppConfig.getInstance().getHostname(),
                        PUSH_API_VERSION,
                        segments);
            } catch (Exception e) {
                return null;
            }
        } else {
            try {
                return String.format("https://%s/push-api%s/local/index",
                        AppConfig.getInstance().getHostname(),
                        PUSH_API_VERSION);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static String URLStringForCommonsDetail(String postId) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        // The host is chosen only by the DEBUG flag; the configured hostname only decides whether
        // null is returned.
        return String.format("https://%s/push-api%s/detail/%s",
                AppConfig.DEBUG ? "push-debug.app.example" : "push.app.example",
                PUSH_API_VERSION,
                postId);
    }

    /**
     * Collects the ids of filters that are switched off, joined with commas; for ids 1 on, 2 off,
     * 3 on this gives "2". No filters switched off gives "".
     */
    private static String filterStringExclude(List<Filter> filters) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Filter filter : filters) {
            if (!filter.isOn()) {
                ids.add(filter.getId());
            }
        }
        return StringUtils.join(ids, ",");
    }

    /**
     * The complement of filterStringExclude: ids of filters that are on, so the same example gives
     * "1,3".
     */
    private static String filterStringOnly(List<Filter> filters) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Filter filter : filters) {
            if (filter.isOn()) {
                ids.add(filter.getId());
            }
        }
        return StringUtils.join(ids, ",");
    }

    public static String URLStringForPlaces(Location binCoord, int lastRawDistance, String filterString, boolean exclude) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        String filterType = exclude ? "exclude" : "only";
        // filterType is joined into the format string rather than passed as an argument; both
        // possible values contain no "%", so the format stays valid. An empty filterString leaves
        // the URL ending in "/only/" or "/exclude/".
        String baseFormat = "https://%s%s%s/shelter/index/lat/%f/lng/%f/rad/%d/limit/%d/page/1/" + filterType + "/%s";
        // %f writes six decimals and %d the radius as given, for example latitude 35.0 as
        // "35.000000".
        return String.format(Locale.US, baseFormat,
                AppConfig.getInstance().getHostname(),
                getPreferedLanguageForURL(),
                API_VERSION,
                binCoord.getLatitude(),
                binCoord.getLongitude(),
                lastRawDistance,
                UserDefaults.getInstance().getLimit(),
                filterString);
    }

    /**
     * Both filter strings are computed, and exclude then picks which one is sent, so the flag
     * decides both the path word and the ids.
     */
    public static String URLStringForPlaces(Location binCoord, int lastRawDistance, List<Filter> filters, boolean exclude) {
        String onlyString = filterStringOnly(filters);
        String excludeString = filterStringExclude(filters);

        String filterString = exclude ? excludeString : onlyString;
        return URLStringForPlaces(binCoord, lastRawDistance, filterString, exclude);
    }

    public static String URLStringForElevation(Location coord, boolean isUseGoogle, Context context) {
        if (coord == null) { return null; }
        if (context == null) { return null; }
        // The non-Google elevation URL is built first as the default and is replaced only when
        // isUseGoogle is true.
        String baseUrl = "https://cyberjapandata2.gsi.go.jp/general/dem/scripts/getelevation.php?lat=%.7f&lon=%.7f&outtype=JSON";
        String url = String.format(Locale.US, baseUrl, coord.getLatitude(), coord.getLongitude());
        if (isUseGoogle) {
            // The Google variant needs the API key from resources, which is why a null context
            // returns null even when it would not be used.
            baseUrl = "https://maps.googleapis.com/maps/api/elevation/json?sensor=false&locations=%.7f,%.7f&key=%s";
            url = String.format(Locale.US, baseUrl, coord.getLatitude(), coord.getLongitude(), context.getString(R.string.app_google_api_key));
        }
        return url;
    }

    public static String URLStringForSendingToNaviCon(String keyword, LatLng coord) {
        try {
            // Builds a custom-scheme URL for the navigation app rather than an https request; the
            // keyword is encoded for use as the title, and callURL is passed already
            // percent-encoded.
            return String.format(Locale.US, "%s://%s/setPOI?ver=%s&ll=%f,%f&appName=%s&title=%s&callURL=%s",
                    "navicon",
                    "navicon.denso.co.jp",
                    "1.4",
                    coord.latitude,
                    coord.longitude,
                    "YOUR_NAVICON_APP_NAME",
                    URLEncoder.encode(keyword, "utf-8").replace("+", "%20"),
                    "hinanjyojp%3A%2F%2Fnavicon%2F");
        } catch (Exception e) {
            return null;
        }
    }
    
    public static String URLStringForDownloadingNaviCon() {
        // Opens the store search for the navigation app when it is not installed.
        return "market://search?q=pname:jp.co.denso.navicon.view";
    }

    public static String URLStringForSafetyEditLinkOfGooglePersonFinder() {
        // The language parameter comes from AppUtil.getGoogleWebSiteLanguage, shared with the next
        // two links.
        return "https://google.org/personfinder/japan?lang=" + AppUtil.getGoogleWebSiteLanguage();
    }

    public static String URLStringForSafetyEditLinkOfAboutGooglePersonFinder() {
        return "https://support.google.com/personfinder/?hl=" + AppUtil.getGoogleWebSiteLanguage();
    }

    public static String URLStringForSafetyEditLinkOfGoogleTermOfUse() {
        return "https://www.google.com/intl/" + AppUtil.getGoogleWebSiteLanguage() + "/policies/terms/";
    }

    public static String URLStringForSafetyEnroll(Context context) {
        // Reads the Person Finder key from string resources; context must be non-null.
        return String.format("https://google.org/personfinder/japan/api/write?key=%s", context.getString(R.string.safety_enroll_google_person_finder_key));
    }

    public static String URLStringForWeb171() {
        return "https://www.web171.jp/";
    }

    public static String URLStringForJAnpi() {
        // Japanese users get the top page with no language parameter.
        if (AppUtil.isJapanese()) {
            return "http://anpi.jp/";
        } else {
            // English is the default; "ko", "zh-Hans" and "zh-Hant" are mapped to the site's codes
            // "ko", "zh-CN" and "zh-TW". The checks are mutually exclusive, so at most one
            // overrides.
            String ext = "en";
            if (AppUtil.getDefaultLanguage().equals("ko")) { ext = "ko"; }
            if (AppUtil.getDefaultLanguage().equals("zh-Hans")) { ext = "zh-CN"; }
            if (AppUtil.getDefaultLanguage().equals("zh-Hant")) { ext = "zh-TW"; }
            return "http://anpi.jp/top?lang=" + ext;
        }
    }

    public static String URLStringForSafetySearch(Context context, String query, int skip) {
        int maxResults = UserDefaults.getInstance().getLimit();
        // The page size is capped at 200 for this search; for example a limit of 500 sends
        // max_results=200, while 50 is sent unchanged.
        if (maxResults >= 200) { maxResults = 200; }

        try {
            // skip is the number of results already fetched, so the caller pages by raising it.
            return String.format("https://www.google.org/personfinder/japan/api/search?key=%s&q=%s&max_results=%d&skip=%d",
                    context.getString(R.string.safety_enroll_google_person_finder_key),
                    URLEncoder.encode(query, "utf-8").replace("+", "%20"),
                    maxResults,
                    skip);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String URLStringForAboutPlace() {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        String languagePart = "";
        if (!AppUtil.isJapanese()) {
            languagePart = String.format("-%s", getPreferedLanguageForURL().replace("/", ""));
        }
        return String.format("https://%s/copyright%s.html", AppConfig.getInstance().getHostname(), languagePart);
    }

    public static String APIScheme() {
        // The substitute server is used only when both the debug build flag and its own switch are
        // on; otherwise the scheme is always https.
        if (AppConfig.DEBUG && AppConfig.USE_TEMPORARY_SUBSTITUTE_SERVER) {
            return AppConfig.TEMPORARY_SUBSTITUTE_SCHEME;
        }
        return "https";
    }

    public static String APIHostname() {
        // The configured hostname is returned as is, possibly null, unless the debug substitute
        // applies.
        String hostname = AppConfig.getInstance().getHostname();
        if (AppConfig.DEBUG && AppConfig.USE_TEMPORARY_SUBSTITUTE_SERVER) {
            hostname = AppConfig.TEMPORARY_SUBSTITUTE_HOSTNAME;
        }
        return hostname;
    }

    /**
     * Same pattern as APIScheme and APIHostname, but switched by the mock-server flag.
     */
    public static String MockAPIScheme() {
        if (AppConfig.DEBUG && AppConfig.USE_MOCK_SUBSTITUTE_SERVER) {
            return AppConfig.MOCK_SUBSTITUTE_SCHEME;
        }
        return "https";
    }

    public static String MockAPIHostname() {
        String hostname = AppConfig.getInstance().getHostname();
        if (AppConfig.DEBUG && AppConfig.USE_MOCK_SUBSTITUTE_SERVER) {
            hostname = AppConfig.MOCK_SUBSTITUTE_HOSTNAME;
        }
        return hostname;
    }


    // Hazard
    public static String URLForHazard(LatLng coord) {
        // The null check reads the configured hostname even though APIHostname may replace it with
        // a debug substitute.
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        if (coord == null) { return null; }
        // Scheme and host come from APIScheme and APIHostname, so debug builds can point this
        // request at the substitute server.
        return String.format(Locale.US, "%s://%s/hazard/v/7.01/%f/%f", APIScheme(), APIHostname(), coord.latitude, coord.longitude);
    }

    // Translations
    public static String URLStringForMicrosoftTextTranslateWithTo(String to) {
        if (AppConfig.getInstance().getHostname() == null) { return null; }
        // to is inserted without encoding, so it must already be a path-safe language code.
        return String.format("https://%s/translate/v/3.0/to/%s", AppConfig.getInstance().getHostname(), to);
    }

    // Asset
    public static String URLStringForKihokuAssets(String path) {
        // path is appended directly after the host, so it must start with "/"; the host depends
        // only on the DEBUG flag.
        return String.format("https://%s%s", AppConfig.DEBUG ? "test-asset.app.example" : "asset.app.example", path);
    }
}
