package jp.minodex.core.json.google.component;

/**
 * Coordinates as strings; callers read them with Double.valueOf.
 */
public class Location {
    private String lat;
    private String lng;

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
