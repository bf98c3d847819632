/*
 * Part of the local stand-in server (see LocalServer): the municipal CMS of each station
 * (APP_JCC_HOSTNAME in stations.json, http, every request a POST with data_format=json): area
 * settings, icons, topic groups, categories, topics (lists, calendars, articles), emergencies,
 * answered from data/cms/<host>.json and filtered by the posted USER_AREAS[] /
 * USER_COMMUNITY_AREA_* values.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

final class Cms {
    private static final String STAMP = "yyyy-MM-dd HH:mm:ss";
    private static final String BOUNDARY = "__RCMS_CONTENT_BOUNDARY__";
    private static final String[] WEEKDAYS = {"月", "火", "水", "木", "金", "土", "日"};

    private Cms() { }

    static Response handle(Request req) {
        String p = req.path;
        if (p.matches(".*\\.(png|jpg|jpeg|gif)$")) return Response.png(req.host + p);
        if (p.endsWith(".pdf")) return Response.pdf(req.host + p);
        LocalServer.state().put("cmsParams", new java.util.LinkedHashMap<>(req.params));
        JsonObject site = Data.object("cms/" + req.host + ".json");
        if (p.equals("/area_setting/")) return Response.json(site.get("area_setting"));
        if (p.equals("/icons/")) return Response.json(wrap("ixsavel_icons", site.get("icons")));
        if (p.equals("/emergency_list/")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : site.getAsJsonArray("emergency")) {
                JsonObject o = Data.publicCopy(e.getAsJsonObject());
                double ago = e.getAsJsonObject().get("_hours_ago").getAsDouble();
                o.addProperty("inst_ymdhi", Data.hoursAgo(ago, STAMP));
                o.addProperty("update_ymdhi", Data.hoursAgo(ago, STAMP));
                o.addProperty("btb_make_ymdhi", Data.hoursAgo(ago, STAMP));
                out.add(o);
            }
            return Response.json(wrap("ixsavel_emergency", out));
        }
        List<JsonObject> topics = visibleTopics(site, req);
        if (p.equals("/category_top/")) {
            String category = req.param("s_category_id");
            JsonArray out = new JsonArray();
            for (JsonElement e : site.getAsJsonArray("topics_groups")) {
                JsonObject g = e.getAsJsonObject();
                if (!Data.str(g, "s_category_id").equals(category)) continue;
                JsonObject o = Data.publicCopy(g);
                o.addProperty("group_ymdhi", latest(topics, "topics_group_id", Data.str(g, "topics_group_id")));
                out.add(o);
            }
            return Response.json(wrap("ixsavel_topics_group", out));
        }
        if (p.equals("/typea1/")) {
            String groupId = req.param("topics_group_id");
            JsonObject group = group(site, groupId);
            if (group == null) return Response.json(new JsonObject());
            if ("calendar".equals(Data.str(group, "module_type"))) return Response.json(wrap("topicsList", calendar(site, groupId)));
            if ("1".equals(req.param("tab"))) {
                JsonObject categories = new JsonObject();
                for (JsonElement e : site.getAsJsonArray("categories")) {
                    JsonObject c = e.getAsJsonObject();
                    if (!Data.str(c, "topics_group_id").equals(groupId)) continue;
                    JsonObject o = Data.publicCopy(c);
                    o.addProperty("tab_ymdhi", latest(topics, "contents_type", Data.str(c, "topics_category_id")));
                    categories.add(Data.str(c, "topics_category_id"), o);
                }
                return Response.json(wrap("categories", categories));
            }
            String contentsType = req.param("contents_type");
            JsonArray out = new JsonArray();
            for (JsonObject t : topics) {
                if (Data.str(t, "topics_group_id").equals(groupId)
                        && (contentsType == null || contentsType.equals(Data.str(t, "contents_type")))) {
                    out.add(topic(site, t));
                }
            }
            return Response.json(wrap("topicsList", out));
        }
        if (p.matches("/topics_detail\\d+/")) {
            String groupId = p.replaceAll("\\D", "");
            for (JsonObject t : topics) {
                if (Data.str(t, "topics_group_id").equals(groupId) && Data.str(t, "topics_id").equals(req.param("id"))) {
                    return Response.json(article(site, t));
                }
            }
            return Response.json(new JsonObject());
        }
        return null;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject group(JsonObject site, String id) {
        for (JsonElement e : site.getAsJsonArray("topics_groups")) {
            if (Data.str(e.getAsJsonObject(), "topics_group_id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String categoryName(JsonObject site, String id) {
        for (JsonElement e : site.getAsJsonArray("categories")) {
            if (Data.str(e.getAsJsonObject(), "topics_category_id").equals(id)) return Data.str(e.getAsJsonObject(), "category_nm");
        }
        return null;
    }

    /**
     * Topics shown to the user, newest first: one limited to areas (_areas) shows only when the
     * posted USER_AREAS[] name one of them (or none are posted); one limited to community areas
     * (_community_{slug}) only when USER_COMMUNITY_AREA_{SLUG} names one of them.
     */
    private static List<JsonObject> visibleTopics(JsonObject site, Request req) {
        List<String> areas = req.params("USER_AREAS[]");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : site.getAsJsonArray("topics")) {
            JsonObject t = e.getAsJsonObject();
            boolean show = true;
            if (t.has("_areas") && !areas.isEmpty()) show = intersects(t.getAsJsonArray("_areas"), areas);
            for (Map.Entry<String, JsonElement> f : t.entrySet()) {
                if (!f.getKey().startsWith("_community_")) continue;
                String posted = req.param("USER_COMMUNITY_AREA_" + f.getKey().substring("_community_".length()).toUpperCase());
                if (posted != null && !intersects(f.getValue().getAsJsonArray(), List.of(posted))) show = false;
            }
            if (show) out.add(t);
        }
        out.sort(Comparator.comparingDouble(t -> t.get("_hours_ago").getAsDouble()));
        return out;
    }

    private static boolean intersects(JsonArray values, List<String> wanted) {
        for (JsonElement v : values) {
            if (wanted.contains(v.getAsString())) return true;
        }
        return false;
    }

    /** The update time of the newest topic whose key equals value, or null. */
    private static String latest(List<JsonObject> topics, String key, String value) {
        for (JsonObject t : topics) {
            if (value.equals(Data.str(t, key))) return Data.hoursAgo(t.get("_hours_ago").getAsDouble(), STAMP);
        }
        return null;
    }

    /** A topic of a list, with its dates computed from _hours_ago. */
    private static JsonObject topic(JsonObject site, JsonObject t) {
        JsonObject o = Data.publicCopy(t);
        double ago = t.get("_hours_ago").getAsDouble();
        o.addProperty("ymd", Data.hoursAgo(ago, "yyyy-MM-dd"));
        o.addProperty("ymd_str", Data.hoursAgo(ago, "yyyy/MM/dd"));
        o.addProperty("inst_ymdhi", Data.hoursAgo(ago, STAMP));
        o.addProperty("update_ymdhi", Data.hoursAgo(ago, STAMP));
        o.addProperty("post_time", Data.hoursAgo(ago, STAMP));
        o.addProperty("days_ago", String.valueOf((int) (ago / 24)));
        o.addProperty("open_flg", 1);
        o.addProperty("dflg", 0);
        o.addProperty("topics_flg", 1);
        o.addProperty("link_flg", t.has("link_url") ? 1 : 0);
        JsonObject g = group(site, Data.str(t, "topics_group_id"));
        o.addProperty("group_nm", Data.str(g, "group_nm"));
        o.addProperty("contents_type_nm", categoryName(site, Data.str(t, "contents_type")));
        return o;
    }

    /** A topic's detail: its paragraphs in ext_col_02, its images as relative file_url columns. */
    private static JsonObject article(JsonObject site, JsonObject t) {
        JsonObject o = topic(site, t);
        List<String> parts = new ArrayList<>();
        for (JsonElement e : t.getAsJsonArray("_body")) parts.add(e.getAsString());
        o.addProperty("ext_col_02", String.join(BOUNDARY, parts));
        JsonArray straight = new JsonArray();
        int n = 0;
        if (t.has("_images")) {
            for (JsonElement e : t.getAsJsonArray("_images")) {
                n++;
                JsonObject c = new JsonObject();
                c.addProperty("no", String.valueOf(n));
                c.addProperty("ext_col_nm", String.format("ext_col_%02d", 4 + n));
                c.addProperty("title", e.getAsString());
                c.addProperty("type", "image");
                c.addProperty("file_url", "files/topics/" + Data.str(t, "topics_id") + "_" + n + ".png");
                c.addProperty("ext_order_no", n);
                straight.add(c);
            }
        }
        JsonObject columns = new JsonObject();
        columns.add("straight", straight);
        columns.add("group", new JsonObject());
        o.add("ext_columns", columns);
        // Every article field is a String in JCCJSONArticle.
        for (Map.Entry<String, JsonElement> e : o.deepCopy().entrySet()) {
            if (e.getValue().isJsonPrimitive()) o.addProperty(e.getKey(), e.getValue().getAsString());
        }
        return o;
    }

    // ------------------------------------------------------------------ calendar

    /**
     * The current month as [{"01": day, "02": day, ...}]: each day with ymd_str, ymd_weekstr,
     * rokuyou_str, subject (the events of that weekday or date in calendar_events), ext_col_01/02
     * (holiday name and flag, holidays.json), ext_col_03 (has events) and ext_col_04 (details).
     */
    private static JsonArray calendar(JsonObject site, String groupId) {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        JsonObject holidays = Data.object("holidays.json");
        JsonElement ev = site.getAsJsonObject("calendar_events").get(groupId);
        JsonArray events = ev == null ? new JsonArray() : ev.getAsJsonArray();
        JsonObject month = new JsonObject();
        for (LocalDate d = first; d.getMonth() == first.getMonth(); d = d.plusDays(1)) {
            String weekday = WEEKDAYS[d.getDayOfWeek().getValue() - 1];
            JsonArray subject = new JsonArray();
            List<String> details = new ArrayList<>();
            for (JsonElement e : events) {
                JsonObject x = e.getAsJsonObject();
                boolean on = weekday.equals(Data.str(x, "weekday")) || (x.has("day") && x.get("day").getAsInt() == d.getDayOfMonth());
                if (on) {
                    subject.add(Data.str(x, "subject"));
                    if (x.has("detail")) details.add(Data.str(x, "detail"));
                }
            }
            String holiday = Data.str(holidays, String.format("%02d-%02d", d.getMonthValue(), d.getDayOfMonth()));
            JsonObject day = new JsonObject();
            day.addProperty("ymd_str", String.format("%04d/%02d/%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth()));
            day.addProperty("ymd_weekstr", weekday);
            day.addProperty("rokuyou_str", rokuyou(d));
            day.add("subject", subject);
            day.addProperty("ext_col_01", holiday == null ? "" : holiday);
            day.addProperty("ext_col_02", holiday == null ? "0" : "1");
            day.addProperty("ext_col_03", subject.size() > 0 ? "1" : "0");
            day.addProperty("ext_col_04", String.join("\n", details));
            day.addProperty("topics_group_id", groupId);
            month.add(String.format("%02d", d.getDayOfMonth()), day);
        }
        JsonArray out = new JsonArray();
        out.add(month);
        return out;
    }

    private static final double SYNODIC = 29.530588853;
    private static final double NEW_MOON_JD = 2451550.09766;     // 2000-01-06 18:14 UTC
    private static final int[] PRINCIPAL_TERM_DAY = {20, 19, 20, 20, 21, 21, 23, 23, 23, 23, 22, 22};
    private static final String[] ROKUYOU = {"大安", "赤口", "先勝", "友引", "先負", "仏滅"};

    /**
     * Rokuyou from the lunisolar date, (month + day) % 6, with the lunar date approximated by the
     * mean new moon and the principal solar terms taken at fixed days of the month.
     */
    static String rokuyou(LocalDate d) {
        double jd = d.toEpochDay() + 2440587.5 + 0.5 - 9.0 / 24;
        double newMoon = NEW_MOON_JD + Math.floor((jd - NEW_MOON_JD) / SYNODIC) * SYNODIC;
        int day = (int) Math.floor(jd - newMoon) + 1;
        int month = lunarMonth(newMoon);
        // The new moons and solar terms here are mean values, not true ones. Near a new moon or a
        // principal term, the lunar day or month can come out one off, so the result can differ
        // from published rokuyou calendars, which use the true lunisolar dates.
        return ROKUYOU[(month + day) % 6];
    }

    private static int lunarMonth(double newMoon) {
        for (int back = 0; back < 2; back++) {
            double start = newMoon - back * SYNODIC;
            LocalDate s = LocalDate.ofEpochDay((long) Math.floor(start - 2440587.5 + 9.0 / 24));
            for (int i = 0; i < 2; i++) {
                LocalDate m = s.plusMonths(i);
                LocalDate term = m.withDayOfMonth(PRINCIPAL_TERM_DAY[m.getMonthValue() - 1]);
                double tjd = term.toEpochDay() + 2440587.5;
                if (tjd >= start && tjd < start + SYNODIC) {
                    int lunar = m.getMonthValue() - 1;
                    return lunar == 0 ? 12 : lunar;   // a leap month takes the number of the one before
                }
            }
        }
        return 1;
    }
}
