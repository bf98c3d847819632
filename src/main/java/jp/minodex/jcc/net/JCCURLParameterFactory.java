/*
 * Builds query strings for the JCC content endpoints from fixed format and preview flags plus ids.
 * Most listing requests also carry the user's saved area choices, read from JCCUserDefaults. Parts
 * are joined by plain concatenation; encodeParam is applied only to the password in JCCAuth.
 */
package jp.minodex.jcc.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.application.JCCUtils;

public class JCCURLParameterFactory {
    public static final String JCCDataFormat = "json";
    public static final String JCCMobileKey = "2";
    public static final String JCCTab = "1";

    public static String JCCAuth(String auth_csrf, String password) {
        return "platform=android&app=" + JCCUtils.getJCCAppHash()
                + "&csrf=" + auth_csrf
                + "&password=" + encodeParam(password);
    }

    /**
     * Falls back to the raw value if UTF-8 is unsupported, though the Java platform always
     * supports UTF-8.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Appends one USER_AREAS[] per saved area, then one community-area parameter for each
     * configured slug that has a stored id. For example, areas 3 and 7 plus slug "shop" with id 12
     * give "&USER_AREAS[]=3&USER_AREAS[]=7&USER_COMMUNITY_AREA_SHOP=12". With nothing saved, the
     * input comes back unchanged.
     */
    public static String addJCCAreaSettingIfNeeded(String param_string) {
        String result = param_string;
        List<String> area_ids = JCCUserDefaults.getInstance().getJCCUserAreas();
        for (String area_id : area_ids) {
            result += "&USER_AREAS[]=" + area_id;
        }

        for(int i=0;i< AppConfig.JCC_KEY_FOR_AREA_SETTINGS.length;i++){
            String category_slug = AppConfig.JCC_KEY_FOR_AREA_SETTINGS[i];
            Integer areaId = JCCUserDefaults.getInstance().getJCCUserCommunityArea(category_slug);
            // -9999 marks that no community area is stored for this slug.
            if(areaId != -9999){
                result += "&" + "USER_COMMUNITY_AREA_" + category_slug.toUpperCase() + "=" + areaId;
            }

        }
        return result;
    }

    public static String JCCTop() {
        return addJCCAreaSettingIfNeeded("data_format=" + JCCDataFormat + "&mobile_preview=" + JCCMobileKey);
    }

    public static String JCCCategoryTop(int categoryTabId) {
        return addJCCAreaSettingIfNeeded("data_format=" + JCCDataFormat + "&mobile_preview=" + JCCMobileKey + "&s_category_id=" + categoryTabId);
    }

    public static String JCCAreaSetting() {
        return JCCTop();
    }

    /**
     * Emergency list and article detail requests carry no area parameters.
     */
    public static String JCCEmergencyList() {
        return "data_format=" + JCCDataFormat + "&mobile_preview=" + JCCMobileKey;
    }

    public static String JCCIcons() {
        return JCCTop();
    }

    public static String JCCTabList(int id) {
        return addJCCAreaSettingIfNeeded("data_format=" + JCCDataFormat + "&mobile_preview=" + JCCMobileKey + "&topics_group_id=" + id + "&tab=" + JCCTab);
    }

    public static String JCCArticleList(int id) {
        return addJCCAreaSettingIfNeeded("data_format=" + JCCDataFormat + "&mobile_preview=" + JCCMobileKey + "&topics_group_id=" + id);
    }

    /**
     * This overload puts the slug in topics_group_id and the number in contents_type.
     */
    public static String JCCArticleList(String category_slug, int id) {
        return addJCCAreaSettingIfNeeded("data_format=" + JCCDataFormat + "&mobile_preview=" + JCCMobileKey + "&topics_group_id=" + category_slug + "&contents_type=" + id);
    }

    public static String JCCArticle(int id) {
        return "data_format=" + JCCDataFormat + "&mobile_preview=" + JCCMobileKey + "&id=" + id;
    }
}
