package jp.minodex.core.json.gsi;

/**
 * GSI elevation answer. elevation is a string: the service sends a non-number ("-----") where it
 * has no value, and the callers catch the NumberFormatException.
 */
public class GSIElevationResponse {
    private String elevation;

    public String getElevation() {
        return elevation;
    }
}
