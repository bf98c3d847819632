/*
 * Maps integer ids to category objects and moves the map through an Android Parcel. It is written
 * as a count followed by id and category pairs, which the private constructor reads back into a
 * new HashMap.
 */
package jp.minodex.jcc.json.group_tab;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import jp.minodex.jcc.json.group_tab.component.JCCJSONGroupTabComponentCategory;
import jp.minodex.jcc.net.JCCResponseContent;

public class JCCJSONGroupTab
  extends JCCResponseContent
  implements Parcelable {

  public Map<Integer, JCCJSONGroupTabComponentCategory> categories;

  public JCCJSONGroupTab() {

  }

  private JCCJSONGroupTab(Parcel in) {
    // The result is always a HashMap, whatever map type was written. With a count of 0 the map is
    // empty, not null.
    categories = new HashMap<>();
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      int id = in.readInt();
      JCCJSONGroupTabComponentCategory category = in.readParcelable(JCCJSONGroupTabComponentCategory.class.getClassLoader());
      categories.put(id, category);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // categories must be non-null here, since size() is called on it. The count lets the reader
    // stop after exactly that many pairs.
    dest.writeInt(categories.size());
    for (Map.Entry<Integer, JCCJSONGroupTabComponentCategory> entry : categories.entrySet()) {
      dest.writeInt(entry.getKey());
      dest.writeParcelable(entry.getValue(), flags);
    }
  }

  public static final Creator CREATOR = new Creator() {
    @Override
    public JCCJSONGroupTab createFromParcel(Parcel in) {
      return new JCCJSONGroupTab(in);
    }

    @Override
    public JCCJSONGroupTab[] newArray(int size) {
      return new JCCJSONGroupTab[size];
    }
  };
}
