/*
 * Holds an area-setting response: one general label table, per-community label tables in separate
 * fields whose names end in "_" plus the community key, and group_names, which maps a community
 * field's full name to its group name. getCommunityArea finds a community table by reflection on
 * that name suffix. The TranslateSources methods flatten tables into string lists in each map's
 * own iteration order. getGroupNamesTranslateSources walks AppConfig.JCC_KEY_FOR_AREA_SETTINGS in
 * order and stops at the first key whose table is absent, so later keys are never reached.
 */
package jp.minodex.jcc.json.area_setting;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.jcc.net.JCCResponseContent;

/**
 * 地域設定
 */
public class JCCJSONAreaSetting extends JCCResponseContent {

    /** 地域表記表 */
    public Map<Integer, String> ixsavel_area;

    /** コミュニティ (a など) ごとの表記表。それぞれの名前と変数を合致させること */
    public Map<Integer, String> ixsavel_community_area_a;
    /**
     * getCommunityArea reaches each of these fields by its name suffix, so renaming one changes
     * which key finds it; these suffixes don't clash with each other, since for example
     * "ixsavel_community_area_aa" ends with "_aa" but not with "_a".
     */
    public Map<Integer, String> ixsavel_community_area_aa;
    public Map<Integer, String> ixsavel_community_area_ab;
    public Map<Integer, String> ixsavel_community_area_ac;
    public Map<Integer, String> ixsavel_community_area_ad;
    public Map<Integer, String> ixsavel_community_area_b;
    public Map<Integer, String> ixsavel_community_area_c;
    public Map<Integer, String> ixsavel_community_area_d;
    public Map<Integer, String> ixsavel_community_area_e;
    public Map<Integer, String> ixsavel_community_area_f;
    public Map<Integer, String> ixsavel_community_area_g;
    public Map<Integer, String> ixsavel_community_area_h;
    public Map<Integer, String> ixsavel_community_area_i;
    public Map<Integer, String> ixsavel_community_area_j;
    public Map<Integer, String> ixsavel_community_area_k;
    public Map<Integer, String> ixsavel_community_area_l;
    public Map<Integer, String> ixsavel_community_area_m;
    public Map<Integer, String> ixsavel_community_area_n;
    public Map<Integer, String> ixsavel_community_area_o;
    public Map<Integer, String> ixsavel_community_area_p;
    public Map<Integer, String> ixsavel_community_area_q;
    public Map<Integer, String> ixsavel_community_area_r;
    public Map<Integer, String> ixsavel_community_area_s;
    public Map<Integer, String> ixsavel_community_area_t;
    public Map<Integer, String> ixsavel_community_area_u;
    public Map<Integer, String> ixsavel_community_area_v;
    public Map<Integer, String> ixsavel_community_area_w;
    public Map<Integer, String> ixsavel_community_area_x;
    public Map<Integer, String> ixsavel_community_area_y;
    public Map<Integer, String> ixsavel_community_area_z;
    public Map<Integer, String> ixsavel_community_area_ae;
    public Map<Integer, String> ixsavel_community_area_af;
    public Map<Integer, String> ixsavel_community_area_ag;
    public Map<Integer, String> ixsavel_community_area_ah;
    public Map<Integer, String> ixsavel_community_area_ai;
    public Map<Integer, String> ixsavel_community_area_aj;
    public Map<Integer, String> ixsavel_community_area_ak;
    public Map<Integer, String> ixsavel_community_area_al;
    public Map<Integer, String> ixsavel_community_area_am;
    public Map<Integer, String> ixsavel_community_area_an;
    public Map<Integer, String> ixsavel_community_area_ao;
    public Map<Integer, String> ixsavel_community_area_ap;
    public Map<Integer, String> ixsavel_community_area_aq;
    public Map<Integer, String> ixsavel_community_area_ar;
    public Map<Integer, String> ixsavel_community_area_as;
    public Map<Integer, String> ixsavel_community_area_at;
    public Map<Integer, String> ixsavel_community_area_au;
    public Map<Integer, String> ixsavel_community_area_av;
    public Map<Integer, String> ixsavel_community_area_aw;
    public Map<Integer, String> ixsavel_community_area_ax;
    public Map<Integer, String> ixsavel_community_area_ay;
    public Map<Integer, String> ixsavel_community_area_az;

    // コミュニティごとの表記表
    public Map<String, String> group_names;

    /** 変数名の末尾がキーと一致するフィールドから
     * そのコミュニティの地域設定値を取得する */
    public Map<Integer, String> getCommunityArea(String key) {
        // The first field whose name ends with "_" plus the key wins, and getDeclaredFields has no
        // fixed order. Each key must match exactly one field. For example, "area" would also match
        // ixsavel_area.
        for (Field f : this.getClass().getDeclaredFields()) {
            try {
                // Lets f.get read the field whatever its modifier; getDeclaredFields returns only
                // this class's own fields, not those of JCCResponseContent.
                f.setAccessible(true);
                if (f.getName().endsWith("_" + key)) {
                    // The cast is unchecked because of erasure, so a matching field of another Map
                    // type comes back as it is; for example key "names" matches group_names, a
                    // Map<String, String>.
                    Map<Integer, String> value = (Map<Integer, String>) f.get(JCCJSONAreaSetting.this);
                    return value;
                }
            } catch (Exception e) {
                // A failure on one field is logged and the loop goes on to the next field instead
                // of aborting.
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
        }

        // Reached when no field name matches; a matching field that holds null also returns null
        // above, so callers can't tell the two cases apart.
        return null;
    }

    /**
     * Returns one entry per key, in config order, up to but not including the first key without a
     * table; with keys a, b, c and table b absent, only a's group name comes back. group_names
     * must be non-null whenever the first key has a table.
     */
    public List<String> getGroupNamesTranslateSources()
    {
        // 各コミュニティのグループ名を翻訳元として集める
        List<String> ret = new ArrayList<>();
        for (String key: AppConfig.JCC_KEY_FOR_AREA_SETTINGS) {

            // コミュニティ設定がない時点で打ち切る
            Map<Integer, String> areaSettingList = getCommunityArea(key);
            if (areaSettingList == null) {
                break;
            }
            // The lookup uses the full field name, so key "ab" looks up
            // "ixsavel_community_area_ab"; a missing entry adds null to the list.
            String name = group_names.get("ixsavel_community_area_" + key);
            ret.add(name);
        }

        return ret;
    }

    /** ixsavel_areaに属する項目の取得 */
    public List<String> getIxsavelAreaTranslateSources() {
        List<String> ret = new ArrayList<>();

        // An empty list, not null, comes back when ixsavel_area is absent.
        if (ixsavel_area != null) {
            // Keys are dropped and values come out in the map's own iteration order.
            for (Map.Entry<Integer, String> kv : ixsavel_area.entrySet()) {
                ret.add(kv.getValue());
            }
        }

        return ret;
    }

    /** コミュニティごとの項目の値を取得する */
    public List<String> getCommunityAreaTranslateSources(String key) {
        List<String> ret = new ArrayList<>();
        Map<Integer, String> list  = getCommunityArea(key);
        // Unlike the ixsavel_area version, this returns null rather than an empty list, so callers
        // must check.
        if (list == null) {
            Log.e(AppUtil.getTag(), "getCommunityAreaTranslateSources: is null");
            // Reached both when the key matches no field and when the matched field is null.
            return null;
        }

        for (Map.Entry<Integer, String> kv : list.entrySet()) {
            ret.add(kv.getValue());
        }

        return ret;
    }


}
