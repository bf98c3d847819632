/*
 * Carries the emergency list response as a list of emergency entries and passes it through a
 * Parcel. CREATOR rebuilds it through the private parcel constructor, which reads the list back
 * using the element type's own CREATOR.
 */
package jp.minodex.jcc.json.emergency_list;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import jp.minodex.jcc.json.emergency_list.component.JCCJSONEmergencyListComponentEmergency;
import jp.minodex.jcc.net.JCCResponseContent;

/**
 * Parcelable wrapper for the emergency list response. Only ixsavel_emergency is written and read,
 * and both sides leave out the superclass state alike.
 */
public class JCCJSONEmergencyList extends JCCResponseContent implements Parcelable {

    public List<JCCJSONEmergencyListComponentEmergency> ixsavel_emergency;

    public JCCJSONEmergencyList() {}

    private JCCJSONEmergencyList(Parcel in) {

        // Each element is rebuilt by JCCJSONEmergencyListComponentEmergency.CREATOR; a null list
        // written by writeTypedList comes back as null.
        this.ixsavel_emergency = in.createTypedArrayList(JCCJSONEmergencyListComponentEmergency.CREATOR);
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes a length prefix followed by each entry, the format createTypedArrayList expects.
        out.writeTypedList(this.ixsavel_emergency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public JCCJSONEmergencyList createFromParcel(Parcel in) {
            return new JCCJSONEmergencyList(in);
        }

        @Override
        public JCCJSONEmergencyList[] newArray(int size) {
            return new JCCJSONEmergencyList[size];
        }
    };
}
