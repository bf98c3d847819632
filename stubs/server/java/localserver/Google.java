/*
 * Part of the local stand-in server (see LocalServer): Google Maps web services (directions,
 * elevation, geocode, static map) and GSI (elevation, tiles), answered from municipalities.json
 * and elevation.json.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

final class Google {
    private Google() { }

    static Response handle(Request req) {
        String p = req.path;
        if (p.equals("/maps/api/directions/json")) return directions(req);
        if (p.equals("/maps/api/elevation/json")) {
            double[] ll = latLng(req.param("locations"));
            Double e = elevation(ll[0], ll[1], 10.0);
            JsonObject r = new JsonObject();
            JsonArray results = new JsonArray();
            if (e != null) {
                JsonObject o = new JsonObject();
                o.addProperty("elevation", e);
                o.add("location", location(ll[0], ll[1]));
                // Resolution is fixed here, while the real API reports a resolution that varies
                // with location.
                o.addProperty("resolution", 4.77);
                results.add(o);
            }
            r.add("results", results);
            r.addProperty("status", e != null ? "OK" : "ZERO_RESULTS");
            return Response.json(r);
        }
        if (p.equals("/maps/api/geocode/json")) return geocode(req);
        // Unlike the real Static Maps API, which renders a map from center, zoom, size and
        // markers, this stub ignores every parameter except center and uses it only to pick the
        // PNG it returns.
        if (p.equals("/maps/api/staticmap")) return Response.png(String.valueOf(req.param("center")));
        return null;
    }

    static Response handleGsi(Request req) {
        if (req.path.equals("/general/dem/scripts/getelevation.php")) {
            Double e = elevation(Double.parseDouble(req.param("lat")), Double.parseDouble(req.param("lon")), 3.0);
            JsonObject o = new JsonObject();
            if (e == null) {
                o.addProperty("elevation", "-----");
                o.addProperty("hsrc", "-----");
            } else {
                o.addProperty("elevation", Math.round(e * 10) / 10.0);
                // The source label is always the 5 m laser one, whereas GSI reports whichever
                // source it used.
                o.addProperty("hsrc", "5m（レーザ）");
            }
            return Response.json(o);
        }
        if (req.path.startsWith("/xyz/")) return new Response(200, "image/png", Png.tile(req.path));
        return null;
    }

    /**
     * Elevation by inverse-distance weighting of the three nearest sample points, or null when
     * the nearest lies farther than maxKm (no data there).
     */
    static Double elevation(double lat, double lng, double maxKm) {
        List<double[]> pts = new ArrayList<>();
        for (JsonElement e : Data.array("elevation.json")) {
            JsonArray a = e.getAsJsonArray();
            pts.add(new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(),
                    Data.km(lat, lng, a.get(0).getAsDouble(), a.get(1).getAsDouble())});
        }
        pts.sort(Comparator.comparingDouble(x -> x[3]));
        // The real Elevation API gives a value for nearly any point, but this stub returns no
        // result when the nearest sample in elevation.json lies more than maxKm away. That is 10
        // km for Google requests and 3 km for GSI.
        if (pts.isEmpty() || pts.get(0)[3] > maxKm) return null;
        double sum = 0, weights = 0;
        for (double[] x : pts.subList(0, Math.min(3, pts.size()))) {
            if (x[3] < 1e-6) return x[2];
            double w = 1 / (x[3] * x[3]);
            sum += w * x[2];
            weights += w;
        }
        return sum / weights;
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }

    // ------------------------------------------------------------------ directions

    /**
     * A route from origin to destination along two legs of a grid: first east or west, then
     * north or south; distances by great circle, times by the speed of the travel mode.
     */
    private static Response directions(Request req) {
        double[] o = latLng(req.param("origin")), d = latLng(req.param("destination"));
        String mode = req.param("mode") == null ? "walking" : req.param("mode");
        double kmh = mode.equals("driving") ? 30 : mode.equals("bicycling") ? 15 : mode.equals("transit") ? 20 : 4.8;
        // The real Directions API routes along roads, while this stub always builds an L-shaped
        // route. It runs along the origin's latitude to the destination's longitude, then straight
        // to the destination, with fixed speeds per mode and no transit details.
        double[] corner = {o[0], d[1]};
        double[][] pts = {o, corner, d};
        JsonArray steps = new JsonArray();
        double total = 0;
        for (int i = 0; i < 2; i++) {
            double[] a = pts[i], b = pts[i + 1];
            double km = Data.km(a[0], a[1], b[0], b[1]);
            total += km;
            String dir = i == 0 ? (b[1] >= a[1] ? "東" : "西") : (b[0] >= a[0] ? "北" : "南");
            JsonObject s = new JsonObject();
            s.add("distance", distance(km));
            s.add("duration", duration(km / kmh));
            s.add("start_location", location(a[0], a[1]));
            s.add("end_location", location(b[0], b[1]));
            s.addProperty("html_instructions", "<b>" + dir + "</b>に進む");
            s.addProperty("travel_mode", mode.toUpperCase());
            JsonObject poly = new JsonObject();
            poly.addProperty("points", encode(new double[][]{a, mid(a, b), b}));
            s.add("polyline", poly);
            steps.add(s);
        }
        JsonObject leg = new JsonObject();
        leg.add("distance", distance(total));
        leg.add("duration", duration(total / kmh));
        leg.add("start_location", location(o[0], o[1]));
        leg.add("end_location", location(d[0], d[1]));
        leg.addProperty("start_address", address(o));
        leg.addProperty("end_address", address(d));
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.addProperty("summary", address(o) + " - " + address(d));
        route.add("legs", legs);
        JsonObject overview = new JsonObject();
        overview.addProperty("points", encode(pts));
        route.add("overview_polyline", overview);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject r = new JsonObject();
        r.addProperty("status", "OK");
        r.add("routes", routes);
        return Response.json(r);
    }

    private static double[] mid(double[] a, double[] b) {
        return new double[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
    }

    private static String address(double[] p) {
        JsonObject m = Data.nearestMunicipality(p[0], p[1]);
        return "日本、" + Data.str(m, "prefecture") + Data.str(m, "city");
    }

    private static JsonObject distance(double km) {
        JsonObject o = new JsonObject();
        long m = Math.round(km * 1000);
        o.addProperty("text", m < 1000 ? m + " m" : String.format("%.1f km", km));
        o.addProperty("value", m);
        return o;
    }

    private static JsonObject duration(double hours) {
        JsonObject o = new JsonObject();
        long min = Math.max(1, Math.round(hours * 60));
        o.addProperty("text", min < 60 ? min + " 分" : (min / 60) + " 時間 " + (min % 60) + " 分");
        o.addProperty("value", min * 60);
        return o;
    }

    /** Google's encoded polyline of the points. */
    static String encode(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ------------------------------------------------------------------ geocode

    /** latlng → the nearest municipality; address → the municipalities named in it. */
    private static Response geocode(Request req) {
        List<JsonObject> found = new ArrayList<>();
        if (req.param("latlng") != null) {
            double[] ll = latLng(req.param("latlng"));
            found.add(Data.nearestMunicipality(ll[0], ll[1]));
        } else if (req.param("address") != null) {
            for (JsonElement e : Data.array("municipalities.json")) {
                JsonObject m = e.getAsJsonObject();
                // The real Geocoding API parses any address, but here an address only matches
                // municipalities whose city name it contains. Several matches can give several
                // results, each at the city centre.
                if (req.param("address").contains(Data.str(m, "city"))) found.add(m);
            }
        }
        JsonArray results = new JsonArray();
        for (JsonObject m : found) {
            JsonArray comps = new JsonArray();
            comps.add(component(Data.str(m, "city"), "locality"));
            comps.add(component(Data.str(m, "prefecture"), "administrative_area_level_1"));
            comps.add(component("日本", "country"));
            JsonObject r = new JsonObject();
            r.add("address_components", comps);
            r.addProperty("formatted_address", "日本、" + Data.str(m, "prefecture") + Data.str(m, "city"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location(m.get("lat").getAsDouble(), m.get("lng").getAsDouble()));
            r.add("geometry", geometry);
            results.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return Response.json(o);
    }

    private static JsonObject component(String name, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", name);
        c.addProperty("short_name", name);
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        c.add("types", types);
        return c;
    }
}
