/*
 * Holds one elevation result as a string rather than a number.
 */
package jp.minodex.core.json.google.component;

public class Elevation {
    private String elevation;

    public String getElevation() {
        return elevation;
    }
}
