/*
 * List row model that pairs a Commons record with a row type and a category string, and can be
 * passed in a Parcel.
 */
package jp.minodex.guide.list.item;

import android.os.Parcel;
import android.os.Parcelable;

import jp.minodex.core.json.commons.Commons;

public class CommonsItem implements Parcelable {

    /**
     * Row types set through setType; nothing in this class reads them.
     */
    public enum ItemType {
        NORMAL,
        ABOUT_L_ALERT,
        NO_DATA,
        OTHER,
    }

    private Commons commons;
    private ItemType type;
    private String category;

    public CommonsItem() {}

    public Commons getCommons() {
        return commons;
    }

    public void setCommons(Commons commons) {
        this.commons = commons;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /*
     * Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only commons is written, so type and category come back null on an item rebuilt from a
        // parcel.
        parcel.writeParcelable(commons, i);
    }

    private CommonsItem(Parcel parcel) {
        // This must read exactly what writeToParcel wrote. The class loader lets the Commons
        // parcelable be rebuilt.
        commons = (Commons)parcel.readParcelable(Commons.class.getClassLoader());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public CommonsItem createFromParcel(Parcel parcel) {
            return new CommonsItem(parcel);
        }

        @Override
        public CommonsItem[] newArray(int i) {
            return new CommonsItem[i];
        }
    };
}
