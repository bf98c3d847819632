package jp.minodex.core.json.minodex;

import java.util.List;

/**
 * One titled section of a place response, as CoreAdapter.mergeResponse reads it ("title",
 * "results").
 */
public class Section {
    private String title;
    private List<Place> results;

    public List<Place> getResults() {
        return results;
    }
}
