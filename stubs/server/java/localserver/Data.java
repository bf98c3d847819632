/*
 * Part of the local stand-in server (see LocalServer): the data files it ships
 * (stubs/server/data) and the computations shared by its hosts (distance, nearest municipality,
 * times relative to now).
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Data {
    private static final Map<String, JsonElement> CACHE = new ConcurrentHashMap<>();
    static File dir;

    private Data() { }

    static void load(File dataDir) {
        dir = dataDir;
    }

    /** A data file parsed as JSON (read once). */
    static JsonElement json(String name) {
        return CACHE.computeIfAbsent(name, n -> {
            try {
                return LocalServer.parse(text(n));
            } catch (IOException e) {
                throw new IllegalStateException("data file " + n + ": " + e);
            }
        });
    }

    static String text(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    static File file(String name) {
        return new File(dir, name);
    }

    static JsonArray array(String name) {
        return json(name).getAsJsonArray();
    }

    static JsonObject object(String name) {
        return json(name).getAsJsonObject();
    }

    /** The CMS host names of the stations in stations.json. */
    static Set<String> cmsHosts() {
        Set<String> hosts = new HashSet<>();
        for (Map.Entry<String, JsonElement> app : object("stations.json").getAsJsonObject("apps").entrySet()) {
            JsonElement h = app.getValue().getAsJsonObject().get("APP_JCC_HOSTNAME");
            if (h != null && !h.isJsonNull()) hosts.add(h.getAsString().toLowerCase());
        }
        return hosts;
    }

    // ------------------------------------------------------------------ geography

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The municipality (municipalities.json) whose centre is nearest to the point. */
    static JsonObject nearestMunicipality(double lat, double lng) {
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonElement e : array("municipalities.json")) {
            JsonObject m = e.getAsJsonObject();
            double d = km(lat, lng, m.get("lat").getAsDouble(), m.get("lng").getAsDouble());
            if (d < bestKm) {
                bestKm = d;
                best = m;
            }
        }
        return best;
    }

    /** The municipality of that prefecture and city name (either language), or null. */
    static JsonObject municipality(String prefecture, String city) {
        for (JsonElement e : array("municipalities.json")) {
            JsonObject m = e.getAsJsonObject();
            boolean pref = prefecture == null || prefecture.equals(str(m, "prefecture")) || prefecture.equals(str(m, "prefecture_en"));
            boolean c = city == null || city.equals(str(m, "city")) || city.equals(str(m, "city_en"));
            if (pref && c) return m;
        }
        return null;
    }

    static JsonObject municipalityByCode(String code) {
        for (JsonElement e : array("municipalities.json")) {
            if (str(e.getAsJsonObject(), "code").equals(code)) return e.getAsJsonObject();
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int integer(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    /** now minus the given hours, in the given SimpleDateFormat pattern (default time zone). */
    static String hoursAgo(double hours, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - (long) (hours * 3600_000L)));
    }

    /** A copy of o without the keys starting with "_" (the server's own bookkeeping). */
    static JsonObject publicCopy(JsonObject o) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) out.add(e.getKey(), e.getValue().deepCopy());
        }
        return out;
    }

    /** For a language other than Japanese, key_{lang} (or key_en) replaces key where present. */
    static JsonObject localize(JsonObject o, String lang) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String k = e.getKey();
            if (k.matches(".*_(en|ko|zh-Hans|zh-Hant)$")) continue;
            JsonElement v = e.getValue();
            if (lang != null && !lang.equals("ja")) {
                JsonElement t = o.get(k + "_" + lang);
                if (t == null) t = o.get(k + "_en");
                if (t != null) v = t;
            }
            out.add(k, v.deepCopy());
        }
        return out;
    }
}
