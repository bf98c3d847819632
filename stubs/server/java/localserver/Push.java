/*
 * Part of the local stand-in server (see LocalServer): push-api of the API and push hosts, the
 * Commons records (L-alert and JMX notices) of a municipality from commons.json.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

final class Push {
    private static final String STAMP = "yyyy-MM-dd HH:mm:ss";

    private Push() { }

    static Response handle(Request req) {
        String p = req.path;
        if (p.startsWith("/push-api/v/1/detail/")) {
            String id = req.segment("detail");
            for (JsonObject r : records()) {
                if (Data.str(r, "id").equals(id)) return Response.json(render(r));
            }
            return null;
        }
        if (p.startsWith("/push-api/v/1/local/index")) {
            String id = req.segment("index");
            JsonArray out = new JsonArray();
            Set<String> seen = new LinkedHashSet<>();
            for (JsonObject r : records()) {
                JsonObject m = Data.municipalityByCode(Data.str(r, "_city"));
                if (id == null || id.isEmpty()) {
                    if (!seen.add(Data.str(m, "prefecture_id"))) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", Data.str(m, "prefecture_id"));
                    o.addProperty("name", Data.str(m, "prefecture"));
                    out.add(o);
                } else if (Data.str(m, "prefecture_id").equals(id) && seen.add(Data.str(m, "code"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", Data.str(m, "code"));
                    o.addProperty("city", Data.str(m, "city"));
                    out.add(o);
                }
            }
            return Response.json(out);
        }
        JsonObject m = Data.municipality(req.segment("prefecture"), req.segment("city"));
        List<JsonObject> commons = new ArrayList<>(), jmx = new ArrayList<>();
        for (JsonObject r : records()) {
            if (m == null || !Data.str(r, "_city").equals(Data.str(m, "code"))) continue;
            ("jmx".equals(Data.str(r, "_kind")) ? jmx : commons).add(r);
        }
        if (p.startsWith("/push-api/v/1/feed/")) {
            JsonObject o = new JsonObject();
            o.add("first", render(commons));
            o.add("second", render(jmx));
            return Response.json(o);
        }
        if (p.startsWith("/push-api/v/1/label/")) {
            JsonObject o = new JsonObject();
            o.add("commons", render(byLevel(commons, "EvacuationOrder")));
            o.add("jmx", render(byLevel(jmx, "WeatherEmergencyWarningsAndWarningsAndAdvisories")));
            return Response.json(o);
        }
        if (p.startsWith("/push-api/v/1/index/")) {
            String category = req.segment("category");
            if (category == null) {
                JsonObject o = new JsonObject();
                o.add("commons", render(commons));
                o.add("jmx", render(jmx));
                return Response.json(o);
            }
            List<JsonObject> all = new ArrayList<>(commons);
            all.addAll(jmx);
            all.removeIf(r -> !category.equals(Data.str(r, "commons_category")));
            int page = Integer.parseInt(req.segment("page"));
            int limit = Integer.parseInt(req.segment("limit"));
            return Response.json(render(Api.page(all, page, limit)));
        }
        return null;
    }

    /** Every record, newest first. */
    private static List<JsonObject> records() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : Data.array("commons.json")) out.add(e.getAsJsonObject());
        out.sort(Comparator.comparingDouble(r -> r.get("_hours_ago").getAsDouble()));
        return out;
    }

    /** The records of that category, highest feed_level first. */
    private static List<JsonObject> byLevel(List<JsonObject> records, String category) {
        List<JsonObject> out = new ArrayList<>(records);
        out.removeIf(r -> !category.equals(Data.str(r, "commons_category")));
        out.sort(Comparator.comparingInt((JsonObject r) -> Integer.parseInt(Data.str(r, "feed_level"))).reversed());
        return out;
    }

    private static JsonArray render(List<JsonObject> records) {
        JsonArray a = new JsonArray();
        for (JsonObject r : records) a.add(render(r));
        return a;
    }

    /** The record with its times computed from _hours_ago and its municipality code. */
    private static JsonObject render(JsonObject r) {
        JsonObject o = Data.publicCopy(r);
        double ago = r.get("_hours_ago").getAsDouble();
        o.addProperty("created_at", Data.hoursAgo(ago, STAMP));
        o.addProperty("updated_at", Data.hoursAgo(ago, STAMP));
        o.addProperty("sent_at", Data.hoursAgo(ago, STAMP));
        o.addProperty("commons_jisX0402", Data.str(r, "_city"));
        // Every value but attachments is a string, as Commons holds them.
        for (Map.Entry<String, JsonElement> e : Data.publicCopy(r).entrySet()) {
            if (e.getValue().isJsonPrimitive()) o.addProperty(e.getKey(), e.getValue().getAsString());
        }
        return o;
    }
}
