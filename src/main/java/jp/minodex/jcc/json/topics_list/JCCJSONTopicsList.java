/*
 * Wraps a list of topic records so the whole list can be passed through an Android Parcel. Only
 * topicsList is written and read; each element is flattened by its own writeToParcel and rebuilt
 * through its CREATOR.
 */
package jp.minodex.jcc.json.topics_list;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import jp.minodex.jcc.json.topics_list.component.JCCJSONTopicsListComponentTopic;
import jp.minodex.jcc.net.JCCResponseContent;

public class JCCJSONTopicsList extends JCCResponseContent implements Parcelable {
    public List<JCCJSONTopicsListComponentTopic> topicsList;

    public JCCJSONTopicsList() {
    }

    private JCCJSONTopicsList(Parcel source) {
        // createTypedArrayList returns null when a null list was written, so a null topicsList
        // stays null after the round trip.
        topicsList = source.createTypedArrayList(JCCJSONTopicsListComponentTopic.CREATOR);
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the element count followed by each element, or a null marker when
        // the list itself is null.
        dest.writeTypedList(topicsList);
    }


    public static final Creator CREATOR = new Creator() {
        @Override
        public JCCJSONTopicsList createFromParcel(Parcel source) {
            return new JCCJSONTopicsList(source);
        }

        @Override
        public JCCJSONTopicsList[] newArray(int size) {
            return new JCCJSONTopicsList[size];
        }
    };
}
