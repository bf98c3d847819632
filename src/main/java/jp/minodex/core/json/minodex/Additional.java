/*
 * Holds a title and description pair that a Place carries in its additional list, and moves it
 * through a Parcel as two strings.
 */
package jp.minodex.core.json.minodex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extra title and description row of a place.
 */
public class Additional implements Parcelable {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Additional() {
    }

    /**
     * Place rebuilds its additional list with this creator, so it has to stay public and static.
     */
    public static final Parcelable.Creator<Additional> CREATOR = new Parcelable.Creator<Additional>() {
        @Override
        public Additional createFromParcel(Parcel in) {
            return new Additional(in);
        }

        @Override
        public Additional[] newArray(int size) {
            return new Additional[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
    }

    /**
     * Reads title before description, the order writeToParcel writes them.
     */
    private Additional(Parcel in) {
        title = in.readString();
        description = in.readString();
    }
}
