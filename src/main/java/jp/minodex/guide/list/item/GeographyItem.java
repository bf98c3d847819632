/*
 * Holds the data of one row, which travels between screens as a Parcelable. writeToParcel writes
 * the six fields in a fixed order, and the private Parcel constructor, reached through CREATOR,
 * reads them back. providingStatus has a setter but no getter here, so it is read only through the
 * parcel.
 */
package jp.minodex.guide.list.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * List row of the shelter location list: a region or a shelter list, with the URL (href) of the
 * level it opens.
 */
public class GeographyItem implements Parcelable {

    private int id;
    private String title;
    private String href;
    private String type;
    private int shelterSubTypeId;
    private String providingStatus;

    public GeographyItem() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getShelterSubTypeId() {
        return shelterSubTypeId;
    }

    public void setShelterSubTypeId(int shelterSubTypeId) {
        this.shelterSubTypeId = shelterSubTypeId;
    }

    public void setProvidingStatus(String providingStatus) {
        this.providingStatus = providingStatus;
    }

    /*
     * Parcelable
     */
    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the reading constructor.
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeString(href);
        parcel.writeString(type);
        parcel.writeInt(shelterSubTypeId);
        parcel.writeString(providingStatus);
    }

    /**
     * Reads int, string, string, string, int, string; reading one field out of turn shifts every
     * field after it.
     */
    private GeographyItem(Parcel parcel) {
        id = parcel.readInt();
        title = parcel.readString();
        href = parcel.readString();
        type = parcel.readString();
        shelterSubTypeId = parcel.readInt();
        providingStatus = parcel.readString();
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public GeographyItem createFromParcel(Parcel parcel) {
            return new GeographyItem(parcel);
        }

        @Override
        public GeographyItem[] newArray(int i) {
            // Returns an array of i nulls for the framework to fill.
            return new GeographyItem[i];
        }
    };
}
