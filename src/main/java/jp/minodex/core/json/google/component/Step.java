/*
 * Holds one step of a route leg: its start coordinates, its instruction text as HTML, and its
 * polyline.
 */
package jp.minodex.core.json.google.component;

public class Step {
    private Location start_location;
    private String html_instructions;
    private Polyline polyline;

    public Location getStart_location() {
        return start_location;
    }

    public String getHtml_instructions() {
        return html_instructions;
    }

    public Polyline getPolyline() {
        return polyline;
    }
}
