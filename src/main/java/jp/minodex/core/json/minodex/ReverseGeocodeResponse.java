/*
 * Holds the prefecture and city names that a reverse-geocoding answer gives for a point.
 */
package jp.minodex.core.json.minodex;

public class ReverseGeocodeResponse {
    private String prefecture;
    private String city;

    public String getPrefecture() {
        return prefecture;
    }

    public String getCity() {
        return city;
    }
}
