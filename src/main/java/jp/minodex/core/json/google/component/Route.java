/*
 * Holds a route as its list of Leg objects.
 */
package jp.minodex.core.json.google.component;

import java.util.List;

public class Route {
    private List<Leg> legs;

    public List<Leg> getLegs() {
        return legs;
    }
}
