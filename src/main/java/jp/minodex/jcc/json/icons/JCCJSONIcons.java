package jp.minodex.jcc.json.icons;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import jp.minodex.jcc.json.icons.component.JCCJSONIconsComponentIcon;
import jp.minodex.jcc.net.JCCResponseContent;

/**
 * Parcelable wrapper for the icon list, one icon per category tab. The icons are not Parcelable,
 * so the list is written as its JSON text.
 */
public class JCCJSONIcons extends JCCResponseContent implements Parcelable {

    public List<JCCJSONIconsComponentIcon> ixsavel_icons;

    public JCCJSONIcons() {}

    private JCCJSONIcons(Parcel in) {
        this.ixsavel_icons = new Gson().fromJson(in.readString(), new TypeToken<List<JCCJSONIconsComponentIcon>>() {}.getType());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(new Gson().toJson(this.ixsavel_icons));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public JCCJSONIcons createFromParcel(Parcel in) {
            return new JCCJSONIcons(in);
        }

        @Override
        public JCCJSONIcons[] newArray(int size) {
            return new JCCJSONIcons[size];
        }
    };
}
