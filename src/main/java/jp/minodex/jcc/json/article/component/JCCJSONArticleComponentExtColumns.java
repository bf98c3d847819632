/*
 * Holds a set of extension columns in two shapes, a flat list and a map from a string key to a
 * list of columns, and moves it through a Parcel. writeToParcel writes the flat list, then the
 * number of map entries, then each key followed by its list. The parcel constructor reads these
 * back in the same order and builds the map anew.
 */
package jp.minodex.jcc.json.article.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCCJSONArticleComponentExtColumns implements Parcelable {

    /**
     * Flat list of columns, written first in the parcel.
     */
    public List<JCCJSONArticleComponentExtColumn> straight;

    /**
     * Columns keyed by a string, each key mapping to its own list.
     */
    public Map<String, List<JCCJSONArticleComponentExtColumn>> group;

    public JCCJSONArticleComponentExtColumns() {}

    @SuppressWarnings("unchecked")
    private JCCJSONArticleComponentExtColumns(Parcel in) {

        // Reads the list written by writeTypedList; a null list written there comes back as null.
        this.straight = in.createTypedArrayList(JCCJSONArticleComponentExtColumn.CREATOR);

        // Always rebuilt as a HashMap, so the entry order may differ from the map that was
        // written.
        this.group = new HashMap<>();
        // The count tells how many key and list pairs follow, for example 2 means two keys, each
        // followed by its list.
        int groupSize = in.readInt();
        for (int i = 0; i < groupSize; i++) {
            String childKey = in.readString();
            List<JCCJSONArticleComponentExtColumn> childList = in.createTypedArrayList(JCCJSONArticleComponentExtColumn.CREATOR);
            this.group.put(childKey, childList);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(this.straight);
        // group must be non-null here, because size() is called on it; straight may be null.
        out.writeInt(this.group.size());
        for (Map.Entry<String, List<JCCJSONArticleComponentExtColumn>> item : this.group.entrySet()) {
            out.writeString(item.getKey());
            out.writeTypedList(item.getValue());
        }
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public JCCJSONArticleComponentExtColumns createFromParcel(Parcel in) {
            return new JCCJSONArticleComponentExtColumns(in);
        }

        @Override
        public JCCJSONArticleComponentExtColumns[] newArray(int size) {
            return new JCCJSONArticleComponentExtColumns[size];
        }
    };
}
