/*
 * Holds a name and a URL string for one regional information row, and writes both to a Parcel so
 * the row can be passed between Android components.
 */
package jp.minodex.guide.list.item;

import android.os.Parcel;
import android.os.Parcelable;

public class RegionalInfoItem implements Parcelable {

    private String URLString;
    private String name;

    public RegionalInfoItem() {}

    public String getURLString() {
        return URLString;
    }

    public void setURLString(String URLString) {
        this.URLString = URLString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
        // This write order is the parcel layout. The parcel constructor reads URLString then name,
        // so swapping the order on either side would exchange the two values.
        parcel.writeString(URLString);
        parcel.writeString(name);
    }

    private RegionalInfoItem(Parcel parcel) {
        URLString = parcel.readString();
        name = parcel.readString();
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public RegionalInfoItem createFromParcel(Parcel parcel) {
            return new RegionalInfoItem(parcel);
        }

        @Override
        public RegionalInfoItem[] newArray(int i) {
            return new RegionalInfoItem[i];
        }
    };

}
