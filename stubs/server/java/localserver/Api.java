/*
 * Part of the local stand-in server (see LocalServer): the app's own API host
 * (AppConfig.HOSTNAMES, https) and the push host: token-api, v/3 shelter and local, rgeo,
 * push-api, area-api, hazard, maps tiles, translate and the copyright pages.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

final class Api {
    private Api() { }

    static Response handle(Request req) throws Exception {
        String path = req.path;
        String lang = "ja";
        String prefix = "";
        for (String l : new String[]{"en", "ko", "zh-Hans", "zh-Hant"}) {
            if (path.startsWith("/" + l + "/")) {
                lang = l;
                prefix = "/" + l;
                path = path.substring(prefix.length());
            }
        }
        String base = "https://" + req.host + prefix;
        if (path.equals("/") || path.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "ok");
            return Response.json(o);
        }
        if (path.startsWith("/token-api/")) return Token.handle(req);
        if (path.startsWith("/v/3/shelter/index/")) return places(req, base, lang);
        if (path.startsWith("/v/3/shelter/search/")) return search(req, base, lang);
        if (path.startsWith("/v/3/shelter/detail/")) return detail(req, base, lang);
        if (path.startsWith("/v/3/local/")) return local(req, path, base, lang);
        if (path.startsWith("/rgeo/")) return rgeo(req);
        if (path.startsWith("/push-api/")) return Push.handle(req);
        if (path.startsWith("/area-api/")) return area(req);
        if (path.startsWith("/hazard/")) return hazard(req);
        if (path.startsWith("/translate/")) return translate(req);
        if (path.matches("/copyright(-[A-Za-z-]+)?\\.html")) {
            return Response.file(Data.file(path.substring(1)), "text/html; charset=utf-8");
        }
        if (path.matches(".*\\.(png|jpg|jpeg)$")) return Response.png(path);
        return null;
    }

    // ------------------------------------------------------------------ places

    static JsonObject facilityType(int id) {
        for (JsonElement e : Data.array("facility_types.json")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The place as the app reads it: strings only, href to its detail, type title and pin key. */
    static JsonObject place(JsonObject p, String base, String lang) {
        JsonObject out = Data.localize(Data.publicCopy(p), lang);
        JsonObject type = facilityType(p.get("_type").getAsInt());
        if (type != null) {
            out.addProperty("facilityType", Data.str(Data.localize(type, lang), "title"));
            out.addProperty("annotationImage", Data.str(type, "key"));
        }
        out.addProperty("href", base + "/v/3/shelter/detail/" + Data.str(p, "id"));
        return out;
    }

    private static double lat(JsonObject p) {
        return Double.parseDouble(Data.str(p, "latitude"));
    }

    private static double lng(JsonObject p) {
        return Double.parseDouble(Data.str(p, "longitude"));
    }

    /** Places within the radius, nearest first, in one section per facility type. */
    private static Response places(Request req, String base, String lang) {
        List<String> s = req.segmentsAfter("index");
        Map<String, String> kv = pairs(s);
        double lat = Double.parseDouble(kv.get("lat"));
        double lng = Double.parseDouble(kv.get("lng"));
        double rad = Double.parseDouble(kv.get("rad"));
        int limit = Integer.parseInt(kv.getOrDefault("limit", "50"));
        int page = Integer.parseInt(kv.getOrDefault("page", "1"));
        boolean exclude = kv.containsKey("exclude");
        Set<Integer> ids = new HashSet<>();
        String idString = exclude ? kv.get("exclude") : kv.getOrDefault("only", "");
        for (String id : idString.split(",")) {
            if (!id.trim().isEmpty()) ids.add(Integer.parseInt(id.trim()));
        }
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonElement e : Data.array("places.json")) {
            JsonObject p = e.getAsJsonObject();
            boolean listed = ids.contains(p.get("_type").getAsInt());
            if (exclude != listed) candidates.add(p);
        }
        candidates.sort(Comparator.comparingDouble(p -> Data.km(lat, lng, lat(p), lng(p))));
        List<JsonObject> inside = new ArrayList<>();
        for (JsonObject p : candidates) {
            if (Data.km(lat, lng, lat(p), lng(p)) <= rad) inside.add(p);
        }
        String nearby = "0";
        if (inside.isEmpty() && !candidates.isEmpty()) {
            JsonObject n = candidates.get(0);
            nearby = String.valueOf((int) Math.ceil(Data.km(lat, lng, lat(n), lng(n))));
        }
        JsonObject res = sectioned(page(inside, page, limit), p -> Data.str(Data.localize(facilityType(p.get("_type").getAsInt()), lang), "title"),
                p -> place(p, base, lang));
        res.addProperty("responseType", "placeList");
        res.addProperty("nbResults", inside.size());
        res.addProperty("page", page);
        res.addProperty("limit", limit);
        res.addProperty("nearby", nearby);
        return Response.json(res);
    }

    private static Response detail(Request req, String base, String lang) {
        String id = req.segment("detail");
        for (JsonElement e : Data.array("places.json")) {
            JsonObject p = e.getAsJsonObject();
            if (Data.str(p, "id").equals(id)) {
                JsonObject res = sectioned(List.of(p), x -> Data.str(Data.localize(facilityType(x.get("_type").getAsInt()), lang), "title"),
                        x -> place(x, base, lang));
                res.addProperty("responseType", "placeList");
                res.addProperty("nbResults", 1);
                res.addProperty("page", 1);
                res.addProperty("limit", 1);
                res.addProperty("nearby", "0");
                return Response.json(res);
            }
        }
        return null;
    }

    interface Fn<T> {
        T apply(JsonObject o);
    }

    /** Items grouped into {title, results} sections in order of first appearance. */
    static JsonObject sectioned(List<JsonObject> items, Fn<String> title, Fn<JsonObject> render) {
        Map<String, JsonArray> sections = new LinkedHashMap<>();
        for (JsonObject o : items) {
            sections.computeIfAbsent(title.apply(o), k -> new JsonArray()).add(render.apply(o));
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonArray> e : sections.entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("title", e.getKey());
            s.add("results", e.getValue());
            out.add(s);
        }
        JsonObject res = new JsonObject();
        res.add("sections", out);
        return res;
    }

    static <T> List<T> page(List<T> all, int page, int limit) {
        int from = Math.max(0, (page - 1) * limit);
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    /** "a/1/b/2/c" as {a:1, b:2, c:""}. */
    static Map<String, String> pairs(List<String> s) {
        Map<String, String> kv = new LinkedHashMap<>();
        for (int i = 0; i < s.size(); i += 2) {
            kv.put(s.get(i), i + 1 < s.size() ? s.get(i + 1) : "");
        }
        return kv;
    }

    // ------------------------------------------------------------------ region drill-down

    /**
     * local/index → prefectures (by region); local/prefecture/{id} → cities; local/city/{code} →
     * facility types there and the city office; local/shelter/{code}/{type} → the shelter list.
     * Every level takes /limit/{n}/page/{p}.
     */
    private static Response local(Request req, String path, String base, String lang) {
        List<String> s = new ArrayList<>(Arrays.asList(path.substring("/v/3/local/".length()).split("/")));
        Map<String, String> kv = new LinkedHashMap<>();
        int li = s.indexOf("limit");
        if (li >= 0) {
            kv = pairs(s.subList(li, s.size()));
            s = s.subList(0, li);
        }
        int limit = Integer.parseInt(kv.getOrDefault("limit", "50"));
        int page = Integer.parseInt(kv.getOrDefault("page", "1"));
        String level = s.get(0);
        List<JsonObject> items = new ArrayList<>();
        String type;
        Fn<String> section;
        if (level.equals("index")) {
            type = "prefectureList";
            Set<String> seen = new HashSet<>();
            for (JsonElement e : Data.array("municipalities.json")) {
                JsonObject m = Data.localize(e.getAsJsonObject(), lang);
                if (!seen.add(Data.str(m, "prefecture_id"))) continue;
                items.add(item(Data.str(m, "prefecture_id"), Data.str(m, "prefecture"), base + "/v/3/local/prefecture/" + Data.str(m, "prefecture_id"), "prefecture", Data.str(m, "region")));
            }
        } else if (level.equals("prefecture")) {
            type = "cityList";
            for (JsonElement e : Data.array("municipalities.json")) {
                JsonObject m = Data.localize(e.getAsJsonObject(), lang);
                if (!Data.str(m, "prefecture_id").equals(s.get(1))) continue;
                items.add(item(Data.str(m, "code"), Data.str(m, "city"), base + "/v/3/local/city/" + Data.str(m, "code"), "city", Data.str(m, "prefecture")));
            }
        } else if (level.equals("city")) {
            type = "facilityTypeList";
            String code = s.get(1);
            JsonObject m = Data.localize(Data.municipalityByCode(code), lang);
            Set<Integer> types = new java.util.TreeSet<>();
            for (JsonElement e : Data.array("places.json")) {
                JsonObject p = e.getAsJsonObject();
                if (Data.str(p, "_city").equals(code)) types.add(p.get("_type").getAsInt());
            }
            for (int t : types) {
                JsonObject ft = Data.localize(facilityType(t), lang);
                JsonObject it = item(String.valueOf(Integer.parseInt(code) * 100 + t), Data.str(ft, "title"),
                        base + "/v/3/local/shelter/" + code + "/" + t, "facilityType", Data.str(m, "city"));
                it.addProperty("shelter_sub_type_id", 0);
                items.add(it);
            }
            for (JsonElement e : Data.array("places.json")) {
                JsonObject p = e.getAsJsonObject();
                if (Data.str(p, "_city").equals(code) && p.has("_office")) {
                    JsonObject lp = Data.localize(p, lang);
                    items.add(item(Data.str(p, "id"), Data.str(lp, "title"), base + "/v/3/shelter/detail/" + Data.str(p, "id"), "governmentOfficeDetail", Data.str(lp, "facility")));
                }
            }
        } else if (level.equals("shelter")) {
            type = "shelterList";
            String code = s.get(1);
            int t = Integer.parseInt(s.get(2));
            for (JsonElement e : Data.array("places.json")) {
                JsonObject p = e.getAsJsonObject();
                if (Data.str(p, "_city").equals(code) && p.get("_type").getAsInt() == t) items.add(shelterItem(p, base, lang));
            }
        } else {
            return null;
        }
        return Response.json(listResponse(type, items, page, limit));
    }

    private static JsonObject item(String id, String title, String href, String type, String section) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(id));
        o.addProperty("title", title);
        o.addProperty("href", href);
        o.addProperty("type", type);
        o.addProperty("_section", section);
        return o;
    }

    private static JsonObject shelterItem(JsonObject p, String base, String lang) {
        JsonObject lp = Data.localize(p, lang);
        JsonObject it = item(Data.str(p, "id"), Data.str(lp, "title"), base + "/v/3/shelter/detail/" + Data.str(p, "id"), "shelter",
                Data.str(Data.localize(facilityType(p.get("_type").getAsInt()), lang), "title"));
        it.addProperty("shelter_sub_type_id", Data.integer(p, "_sub_type", 0));
        it.addProperty("providingStatus", Data.str(lp, "_status"));
        return it;
    }

    private static JsonObject listResponse(String type, List<JsonObject> items, int page, int limit) {
        JsonObject res = sectioned(page(items, page, limit), o -> Data.str(o, "_section"), Data::publicCopy);
        res.addProperty("responseType", type);
        res.addProperty("nbResults", items.size());
        res.addProperty("page", page);
        res.addProperty("limit", limit);
        return res;
    }

    /**
     * shelter/search/id/{id}/keyword/{kw}[/shelter_sub_type_id/{n}]: places whose title, address or
     * facility contains the keyword, within the item {id} names (a facility type of a city as
     * code*100+type, a city code, or a prefecture id).
     */
    private static Response search(Request req, String base, String lang) {
        Map<String, String> kv = pairs(req.segmentsAfter("search"));
        int id = Integer.parseInt(kv.get("id"));
        String keyword = kv.getOrDefault("keyword", "");
        int sub = Integer.parseInt(kv.getOrDefault("shelter_sub_type_id", "0"));
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : Data.array("places.json")) {
            JsonObject p = e.getAsJsonObject();
            int city = Integer.parseInt(Data.str(p, "_city"));
            int type = p.get("_type").getAsInt();
            JsonObject m = Data.municipalityByCode(Data.str(p, "_city"));
            boolean within = id == city * 100 + type || id == city || id == m.get("prefecture_id").getAsInt();
            if (!within || (sub != 0 && Data.integer(p, "_sub_type", 0) != sub)) continue;
            JsonObject lp = Data.localize(p, lang);
            String text = Data.str(lp, "title") + " " + Data.str(lp, "address") + " " + Data.str(lp, "facility");
            if (text.contains(keyword)) items.add(shelterItem(p, base, lang));
        }
        return Response.json(listResponse("shelterList", items, 1, Math.max(1, items.size())));
    }

    // ------------------------------------------------------------------ rgeo, area, hazard

    private static Response rgeo(Request req) {
        List<String> s = req.segmentsAfter("rgeo");
        JsonObject m = Data.nearestMunicipality(Double.parseDouble(s.get(0)), Double.parseDouble(s.get(1)));
        JsonObject o = new JsonObject();
        o.addProperty("prefecture", Data.str(m, "prefecture"));
        o.addProperty("city", Data.str(m, "city"));
        return Response.json(o);
    }

    /** area-api/link/v/1/.../prefecture/{p}/city[/{c}] → [{name,url}] of that area. */
    private static Response area(Request req) {
        String prefecture = req.segment("prefecture");
        String city = req.segment("city");
        if (city != null && city.isEmpty()) city = null;
        int limit = Integer.MAX_VALUE;
        if (req.segment("limit") != null) limit = Integer.parseInt(req.segment("limit"));
        JsonArray out = new JsonArray();
        for (JsonElement e : Data.array("area_links.json")) {
            JsonObject o = e.getAsJsonObject();
            String c = Data.str(o, "_city");
            boolean sameCity = city == null ? c == null : city.equals(c);
            if (prefecture.equals(Data.str(o, "_prefecture")) && sameCity && out.size() < limit) {
                out.add(Data.publicCopy(o));
            }
        }
        return Response.json(out);
    }

    /** The hazard areas (hazard.geojson) whose polygon contains the point. */
    private static Response hazard(Request req) {
        List<String> s = req.segmentsAfter("7.01");
        double lat = Double.parseDouble(s.get(0)), lng = Double.parseDouble(s.get(1));
        JsonArray features = new JsonArray();
        for (JsonElement f : Data.object("hazard.geojson").getAsJsonArray("features")) {
            JsonObject g = f.getAsJsonObject().getAsJsonObject("geometry");
            JsonArray polygons = new JsonArray();
            if (g.get("type").getAsString().equals("Polygon")) polygons.add(g.get("coordinates"));
            else polygons = g.getAsJsonArray("coordinates");
            for (JsonElement poly : polygons) {
                if (contains(poly.getAsJsonArray(), lng, lat)) {
                    features.add(f.deepCopy());
                    break;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "FeatureCollection");
        o.add("features", features);
        return Response.json(o);
    }

    /** Ray casting over a GeoJSON polygon's rings ([lng, lat]); holes count out. */
    static boolean contains(JsonArray rings, double x, double y) {
        boolean in = false;
        for (JsonElement ring : rings) {
            JsonArray r = ring.getAsJsonArray();
            for (int i = 0, j = r.size() - 1; i < r.size(); j = i++) {
                double xi = r.get(i).getAsJsonArray().get(0).getAsDouble(), yi = r.get(i).getAsJsonArray().get(1).getAsDouble();
                double xj = r.get(j).getAsJsonArray().get(0).getAsDouble(), yj = r.get(j).getAsJsonArray().get(1).getAsDouble();
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
            }
        }
        return in;
    }

    // ------------------------------------------------------------------ translate

    /** [{"Text":...}] → [{"translations":[{"text":"[to] ...","to":to}]}], one per input. */
    private static Response translate(Request req) {
        String to = req.segment("to");
        JsonArray out = new JsonArray();
        for (JsonElement e : LocalServer.parse(req.bodyText()).getAsJsonArray()) {
            JsonObject t = new JsonObject();
            // The text is not translated: each input comes back unchanged with only a "[to] "
            // prefix naming the target language. A real translation service would return the text
            // in that language.
            t.addProperty("text", "[" + to + "] " + e.getAsJsonObject().get("Text").getAsString());
            t.addProperty("to", to);
            JsonArray ts = new JsonArray();
            ts.add(t);
            JsonObject o = new JsonObject();
            o.add("translations", ts);
            out.add(o);
        }
        return Response.json(out);
    }

    // ------------------------------------------------------------------ token-api

    static final class Token {
        private Token() { }

        static Response handle(Request req) {
            String p = req.path;
            JsonObject ok = new JsonObject();
            ok.addProperty("result", true);
            if (p.startsWith("/token-api/index/")) {
                List<String> s = req.segmentsAfter("index");
                Map<String, String> m = new LinkedHashMap<>();
                String token = null;
                for (int i = 0; i < s.size(); i++) {
                    String k = s.get(i);
                    String next = i + 1 < s.size() ? s.get(i + 1) : null;
                    switch (k) {
                        case "device_token": token = next; i++; break;
                        case "lat": case "lng": case "prefecture": case "app": m.put(k, next); i++; break;
                        case "city":
                            if (next != null && !next.equals("app")) { m.put("city", next); i++; }
                            break;
                        case "YES": m.put("yes", "YES"); break;
                        default: break;
                    }
                }
                if (token == null || token.isEmpty()) return Response.text(400, "no device token");
                LocalServer.tokens().put(token, m);
                ok.addProperty("device_token", token);
                return Response.json(ok);
            }
            if (p.equals("/token-api/delete")) {
                String token = req.param("device_token");
                ok.addProperty("deleted", token != null && LocalServer.tokens().remove(token) != null);
                return Response.json(ok);
            }
            if (p.equals("/token-api/area_ids")) {
                JsonObject body = LocalServer.parse(req.bodyText()).getAsJsonObject();
                List<Object> ids = LocalServer.list("areaIds");
                synchronized (ids) {
                    ids.clear();
                    for (JsonElement e : body.getAsJsonArray("area_ids")) ids.add(e.getAsString());
                }
                JsonElement t = body.get("device_token");
                if (t != null && !t.isJsonNull()) LocalServer.state().put("areaIdsToken", t.getAsString());
                return Response.json(ok);
            }
            if (p.startsWith("/token-api/auth/app/")) {
                JsonObject o = new JsonObject();
                JsonObject app = app(req.segment("app"));
                o.addProperty("result", app != null && Data.str(app, "password") != null);
                return Response.json(o);
            }
            if (p.equals("/token-api/csrf")) {
                String session = UUID.randomUUID().toString().replace("-", "");
                String csrf = UUID.randomUUID().toString().replace("-", "");
                LocalServer.sessions().put(session, csrf);
                JsonObject o = new JsonObject();
                o.addProperty("csrf", csrf);
                Response r = Response.json(o);
                r.headers.put("Set-Cookie", "TOKENAPISESSID=" + session + "; Path=/");
                return r;
            }
            if (p.equals("/token-api/auth")) {
                JsonObject app = app(req.param("app"));
                String session = cookie(req.cookie, "TOKENAPISESSID");
                String csrf = session == null ? null : LocalServer.sessions().get(session);
                boolean good = app != null && csrf != null && csrf.equals(req.param("csrf"))
                        && Data.str(app, "password") != null && Data.str(app, "password").equals(req.param("password"));
                JsonObject o = new JsonObject();
                o.addProperty("auth", good ? "ok" : "ng");
                return Response.json(o);
            }
            for (String kind : new String[]{"link", "tab", "twitter"}) {
                if (p.startsWith("/token-api/" + kind + "/v/1/app/")) {
                    JsonObject app = app(req.segment("app"));
                    return app == null ? Response.json(new JsonArray()) : Response.json(app.get(kind));
                }
            }
            return null;
        }

        private static JsonObject app(String hash) {
            JsonElement e = hash == null ? null : Data.object("jcc_apps.json").get(hash);
            return e == null ? null : e.getAsJsonObject();
        }

        static String cookie(String header, String name) {
            if (header == null) return null;
            for (String part : header.split("[;,]")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].trim().equals(name)) return kv[1].trim().replace("\"", "");
            }
            return null;
        }
    }
}
