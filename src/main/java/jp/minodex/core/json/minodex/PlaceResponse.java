package jp.minodex.core.json.minodex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The server's place response: sections of places, plus "nearby", the radius the server suggests
 * for another search when none was found ("0" when places were found).
 */
public class PlaceResponse {
    private Collection<Section> sections;
    private String nearby;

    public Collection<Section> getSections() {
        return sections;
    }

    public void setSections(Collection<Section> sections) {
        this.sections = sections;
    }

    public String getNearBy() {
        return nearby;
    }

    /**
     * The places of every section in section order; empty when there are none.
     */
    public List<Place> getPlaces() {
        List<Place> places = new ArrayList<>();
        if (sections != null) {
            for (Section section : sections) {
                if (section.getResults() != null) {
                    places.addAll(section.getResults());
                }
            }
        }
        return places;
    }
}
