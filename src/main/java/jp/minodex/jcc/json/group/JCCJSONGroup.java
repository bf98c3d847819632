/*
 * Carries a list of topics-group records and moves it through an Android Parcel. writeToParcel
 * stores the list with writeTypedList, and the private constructor rebuilds it through the element
 * type's CREATOR, so the two calls must stay paired.
 */
package jp.minodex.jcc.json.group;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import jp.minodex.jcc.json.group.component.JCCJSONGroupComponentTopicsGroup;
import jp.minodex.jcc.net.JCCResponseContent;

public class JCCJSONGroup
  extends JCCResponseContent
  implements Parcelable {
  public List<JCCJSONGroupComponentTopicsGroup> ixsavel_topics_group;


  public JCCJSONGroup() {

  }

  private JCCJSONGroup(Parcel in) {
    // A list written as null comes back null, and an empty list comes back empty.
    ixsavel_topics_group = in.createTypedArrayList(JCCJSONGroupComponentTopicsGroup.CREATOR);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(ixsavel_topics_group);
  }

  public static final Creator CREATOR = new Creator() {
    @Override
    public JCCJSONGroup createFromParcel(Parcel in) {
      return new JCCJSONGroup(in);
    }

    @Override
    public JCCJSONGroup[] newArray(int size) {
      return new JCCJSONGroup[size];
    }
  };


}
