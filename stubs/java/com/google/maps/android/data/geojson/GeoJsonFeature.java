// Stand-in for the Maps SDK utility library's GeoJsonFeature: one Feature of a GeoJSON document, with
// its properties as strings (a number or boolean property reads as its JSON text).
package com.google.maps.android.data.geojson;

import java.util.Map;

public final class GeoJsonFeature {

    private final Map<String, String> properties;

    GeoJsonFeature(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean hasProperty(String property) {
        return properties.containsKey(property);
    }

    public String getProperty(String property) {
        return properties.get(property);
    }
}
