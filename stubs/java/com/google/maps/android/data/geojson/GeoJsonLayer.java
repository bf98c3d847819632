// Stand-in for the Maps SDK utility library's GeoJsonLayer: parses a GeoJSON FeatureCollection (or a
// single Feature) into GeoJsonFeatures with their properties. The code builds it without a map, only
// to read the features; the stand-in draws nothing on any map.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeoJsonLayer {

    private final List<GeoJsonFeature> features = new ArrayList<>();

    public GeoJsonLayer(GoogleMap map, JSONObject geoJson) {
        if ("Feature".equals(geoJson.optString("type"))) {
            features.add(feature(geoJson));
        }
        JSONArray array = geoJson.optJSONArray("features");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject feature = array.optJSONObject(i);
            if (feature != null) features.add(feature(feature));
        }
    }

    private static GeoJsonFeature feature(JSONObject feature) {
        Map<String, String> properties = new HashMap<>();
        JSONObject json = feature.optJSONObject("properties");
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!json.isNull(key)) properties.put(key, String.valueOf(json.opt(key)));
            }
        }
        return new GeoJsonFeature(properties);
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return features;
    }

    /** Nothing of the layer is on a map, so there is nothing to take off. */
    public void removeLayerFromMap() {
    }
}
