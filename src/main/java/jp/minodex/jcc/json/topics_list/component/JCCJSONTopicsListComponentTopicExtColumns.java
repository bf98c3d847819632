/*
 * Holds a topic's extra columns in two shapes, a flat list and a map from a group key to a list,
 * and flattens both into an Android Parcel. writeToParcel writes the flat list, then the entry
 * count, then each key followed by its list. The private constructor reads the same sequence and
 * rebuilds the map entry by entry.
 */
package jp.minodex.jcc.json.topics_list.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCCJSONTopicsListComponentTopicExtColumns implements Parcelable {

    public List<JCCJSONTopicsListComponentTopicExtColumn> straight;
    public Map<String, List<JCCJSONTopicsListComponentTopicExtColumn>> group;

    public JCCJSONTopicsListComponentTopicExtColumns() {
    }

    @SuppressWarnings("unchecked")
    private JCCJSONTopicsListComponentTopicExtColumns(Parcel source) {
        straight = source.createTypedArrayList(JCCJSONTopicsListComponentTopicExtColumn.CREATOR);
        // The count written by writeToParcel tells how many key and list pairs follow. A count of
        // 0 still yields an empty map rather than null.
        int groupLength = source.readInt();
        group = new HashMap<>();
        for (int i = 0; i < groupLength; i++) {
            String groupKey = source.readString();
            // A list that was written as null comes back null and is stored under its key as null.
            ArrayList topicsListComponentTopicExtColumn = source.createTypedArrayList(JCCJSONTopicsListComponentTopicExtColumn.CREATOR);
            group.put(groupKey, topicsListComponentTopicExtColumn);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(straight);
        // group must be non-null at this point because its size is read directly. straight may be
        // null, because writeTypedList records a null marker for it.
        dest.writeInt(group.size());

        // HashMap iteration order is unspecified, so the order of entries in the parcel can vary.
        // The reader stores each list under its string key, so the rebuilt map has the same
        // contents whatever that order is.
        for (Map.Entry<String, List<JCCJSONTopicsListComponentTopicExtColumn>> groupEntry : group.entrySet()) {
            dest.writeString(groupEntry.getKey());
            dest.writeTypedList(groupEntry.getValue());
        }
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public JCCJSONTopicsListComponentTopicExtColumns createFromParcel(Parcel source) {
            return new JCCJSONTopicsListComponentTopicExtColumns(source);
        }

        @Override
        public JCCJSONTopicsListComponentTopicExtColumns[] newArray(int size) {
            return new JCCJSONTopicsListComponentTopicExtColumns[size];
        }
    };
}
