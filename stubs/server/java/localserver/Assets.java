/*
 * Part of the local stand-in server (see LocalServer): the assets hosts (assets.example,
 * staging-assets.example, asset.app.example, test-asset.app.example): stations.json and the
 * stations' thumbnails.
 */
package localserver;

import com.google.gson.JsonObject;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

final class Assets {
    private Assets() { }

    static Response handle(Request req) throws Exception {
        String p = req.path;
        if (p.equals("/android/stations.json")) {
            return Response.file(Data.file("stations.json"), "application/json; charset=utf-8");
        }
        String[] s = p.split("/");
        // /android/{APP_RESOURCE_DIR_NAME}/{name}.png of a known station
        if (s.length == 4 && s[1].equals("android") && s[3].endsWith(".png")) {
            JsonObject apps = Data.object("stations.json").getAsJsonObject("apps");
            for (String key : apps.keySet()) {
                if (s[2].equals(Data.str(apps.getAsJsonObject(key), "APP_RESOURCE_DIR_NAME"))) return Response.png(s[2] + "/" + s[3]);
            }
        }
        return null;
    }
}
