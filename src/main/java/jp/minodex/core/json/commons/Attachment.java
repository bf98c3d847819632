/*
 * Moves an attachment's name, url and content type through a Parcel as three strings.
 * writeToParcel and the private Parcel constructor must keep the same order, since the strings are
 * read back by position and a swap would silently exchange values.
 */
package jp.minodex.core.json.commons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file attached to a Commons item.
 */
public class Attachment implements Parcelable {
    private String name;
    private String url;
    private String content_type;

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(content_type);
    }

    private Attachment(Parcel in) {
        name = in.readString();
        url = in.readString();
        content_type = in.readString();
    }
}
