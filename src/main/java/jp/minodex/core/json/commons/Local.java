/*
 * Holds one entry's id, prefecture name and city, readable through getters and passed between
 * components as a Parcelable.
 */
package jp.minodex.core.json.commons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A prefecture or city of the other-local list; name is the prefecture, city the city name.
 */
public class Local implements Parcelable {
    private String id;
    private String name;
    private String city;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public static final Creator<Local> CREATOR = new Creator<Local>() {
        public Local createFromParcel(Parcel in) {
            return new Local(in);
        }

        public Local[] newArray(int size) {
            return new Local[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(city);
    }

    /**
     * Reads id, name and city in the order writeToParcel wrote them; all three are strings, so a
     * swapped line would silently mix the values up.
     */
    private Local(Parcel in) {
        id = in.readString();
        name = in.readString();
        city = in.readString();
    }
}
