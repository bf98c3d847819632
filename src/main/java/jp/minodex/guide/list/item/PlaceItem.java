/*
 * A mutable holder with no logic or checks: every field starts null and stays null until its
 * setter runs, so a reader must handle unset captions, values, levels and types.
 */
package jp.minodex.guide.list.item;

import java.util.List;

/**
 * List row of the place screen: a caption with its value, or with the levels for a LEVEL row.
 */
public class PlaceItem {

    /**
     * Has no default: getType returns null until setType is called.
     */
    public enum ItemType {
        TITLE,
        LEVEL,
        NORMAL,
        DISCLOSURE_INDICATOR,
        DISCLOSURE_INDICATOR_AND_LARGE_FONT,
    }

    private String caption;
    private String value;
    /**
     * The setter stores the list reference itself, so later changes to that list show in this row.
     */
    private List<PlaceLevel> levels;
    private ItemType type;

    public PlaceItem() {}

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<PlaceLevel> getLevels() {
        return levels;
    }

    public void setLevels(List<PlaceLevel> levels) {
        this.levels = levels;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }
}
