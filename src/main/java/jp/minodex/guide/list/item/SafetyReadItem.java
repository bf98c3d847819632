package jp.minodex.guide.list.item;

/**
 * List row of the person detail screen: a caption and its value. The type decides how the row is
 * drawn (TITLE with the photo, NORMAL text, MAP opening the last known location).
 */
public class SafetyReadItem {

    public enum ItemType {
        TITLE,
        NORMAL,
        MAP,
    }

    private String caption;
    private String value;
    private ItemType type;

    public SafetyReadItem() {}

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

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }
}
