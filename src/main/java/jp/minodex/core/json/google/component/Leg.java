package jp.minodex.core.json.google.component;

import java.util.List;

public class Leg {
    private TextValue distance;
    private TextValue duration;
    private List<Step> steps;
    private Location end_location;

    public TextValue getDistance() {
        return distance;
    }

    public TextValue getDuration() {
        return duration;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public Location getEnd_location() {
        return end_location;
    }

    /**
     * A distance or duration: the text shown to the user, such as "1.2 km" or "15 分".
     */
    public static class TextValue {
        private String text;

        public String getText() {
            return text;
        }
    }
}
