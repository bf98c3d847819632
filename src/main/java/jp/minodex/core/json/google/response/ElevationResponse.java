/*
 * Wraps an elevation answer as a collection of Elevation results, each holding its value as a
 * string.
 */
package jp.minodex.core.json.google.response;

import java.util.Collection;

import jp.minodex.core.json.google.component.Elevation;

public class ElevationResponse {
    private Collection<Elevation> results;

    public Collection<Elevation> getResults() {
        return results;
    }
}
