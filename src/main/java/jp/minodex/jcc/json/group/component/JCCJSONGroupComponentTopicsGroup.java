/*
 * Holds one topics-group record as 80 public fields, 17 ints and 63 strings, and copies it to and
 * from an Android Parcel. A Parcel carries no field names, so the private constructor must read
 * the fields in exactly the order writeToParcel writes them, using the same int or string call for
 * each. The extension slots do not all share one per-slot order, so any edit must keep both
 * methods in step. JCCJSONGroup rebuilds lists of these records through CREATOR.
 */
package jp.minodex.jcc.json.group.component;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has no behavior beyond parceling: code may set the public fields directly, and they are copied
 * as they are, with null strings kept as null.
 */
public class JCCJSONGroupComponentTopicsGroup
  implements Parcelable {

  public int topics_group_id;
  public String group_nm;
  public int dflg;
  public String inst_ymdhi;
  public String update_ymdhi;
  public String admin_name;
  public int open_flg;
  public String secure_level;
  public String mobile_email;
  public String writer_groups;
  public String ext_title_01;
  public String ext_option_01;
  public String ext_type_01;
  public String ext_title_02;
  public String ext_option_02;
  public String ext_type_02;
  public String ext_title_03;
  public String ext_option_03;
  public String ext_type_03;
  public String ext_title_04;
  public String ext_option_04;
  public String ext_type_04;
  public String ext_title_05;
  public String ext_option_05;
  public String ext_type_05;
  public String ext_type_06;
  public String ext_title_06;
  public String ext_option_06;
  public String ext_type_07;
  public String ext_title_07;
  public String ext_option_07;
  public String ext_type_08;
  public String ext_title_08;
  public String ext_option_08;
  public String ext_type_09;
  public String ext_title_09;
  public String ext_option_09;
  public String ext_type_10;
  public String ext_title_10;
  public String ext_option_10;
  public String ext_type_11;
  public String ext_title_11;
  public String ext_option_11;
  public String ext_type_12;
  public String ext_title_12;
  public String ext_option_12;
  public String ext_type_13;
  public String ext_title_13;
  public String ext_option_13;
  public String ext_type_14;
  public String ext_title_14;
  public String ext_option_14;
  public String ext_type_15;
  public String ext_title_15;
  public String ext_option_15;
  public int use_multi_page;
  public int content_input_type;
  public int data_limit;
  public int no_use_ymd;
  public int order_no;
  public String description;
  public String rss_format;
  public int disable_rss_flg;
  public int use_owner_id;
  public int org_file_nm_flg;
  public int post_time_flg;
  public int contents_type_cnt;
  public String wysiwyg_options;
  public String my_topics_only_limit_groups;
  public String ext_data;
  public int rss_summary_len;
  public String can_save_draft_groups;
  public String group_ymdhi;
  public int hasTab;
  public int s_category_id;
  public String s_category_nm;
  public String s_category_color;
  public int s_category_order_no;
  public String s_update_ymdhi;
  public String module_type;

  /**
   * Leaves every int at 0 and every string null until callers assign the public fields.
   */
  public JCCJSONGroupComponentTopicsGroup() {

  }

  /**
   * Reads values by position only: each readInt or readString takes the next slot. If dflg's
   * readInt were removed, for example, inst_ymdhi would read the bytes written for dflg, and every
   * later field would shift by one.
   */
  private JCCJSONGroupComponentTopicsGroup(Parcel in) {
    topics_group_id = in.readInt();
    group_nm = in.readString();
    dflg = in.readInt();
    inst_ymdhi = in.readString();
    update_ymdhi = in.readString();
    admin_name = in.readString();
    open_flg = in.readInt();
    secure_level = in.readString();
    mobile_email = in.readString();
    writer_groups = in.readString();
    // Slots 01 to 05 are read in the order title, option, type, matching the order in
    // writeToParcel.
    ext_title_01 = in.readString();
    ext_option_01 = in.readString();
    ext_type_01 = in.readString();
    ext_title_02 = in.readString();
    ext_option_02 = in.readString();
    ext_type_02 = in.readString();
    ext_title_03 = in.readString();
    ext_option_03 = in.readString();
    ext_type_03 = in.readString();
    ext_title_04 = in.readString();
    ext_option_04 = in.readString();
    ext_type_04 = in.readString();
    ext_title_05 = in.readString();
    ext_option_05 = in.readString();
    ext_type_05 = in.readString();
    // From slot 06 on, type comes first, then title and option. writeToParcel switches at the same
    // slot.
    ext_type_06 = in.readString();
    ext_title_06 = in.readString();
    ext_option_06 = in.readString();
    ext_type_07 = in.readString();
    ext_title_07 = in.readString();
    ext_option_07 = in.readString();
    ext_type_08 = in.readString();
    ext_title_08 = in.readString();
    ext_option_08 = in.readString();
    ext_type_09 = in.readString();
    ext_title_09 = in.readString();
    ext_option_09 = in.readString();
    ext_type_10 = in.readString();
    ext_title_10 = in.readString();
    ext_option_10 = in.readString();
    ext_type_11 = in.readString();
    ext_title_11 = in.readString();
    ext_option_11 = in.readString();
    ext_type_12 = in.readString();
    ext_title_12 = in.readString();
    ext_option_12 = in.readString();
    ext_type_13 = in.readString();
    ext_title_13 = in.readString();
    ext_option_13 = in.readString();
    ext_type_14 = in.readString();
    ext_title_14 = in.readString();
    ext_option_14 = in.readString();
    ext_type_15 = in.readString();
    ext_title_15 = in.readString();
    ext_option_15 = in.readString();
    // Ints resume after the 45 extension strings, at the same point where writeToParcel switches
    // back to writeInt.
    use_multi_page = in.readInt();
    content_input_type = in.readInt();
    data_limit = in.readInt();
    no_use_ymd = in.readInt();
    order_no = in.readInt();
    description = in.readString();
    rss_format = in.readString();
    disable_rss_flg = in.readInt();
    use_owner_id = in.readInt();
    org_file_nm_flg = in.readInt();
    post_time_flg = in.readInt();
    contents_type_cnt = in.readInt();
    wysiwyg_options = in.readString();
    my_topics_only_limit_groups = in.readString();
    ext_data = in.readString();
    rss_summary_len = in.readInt();
    can_save_draft_groups = in.readString();
    group_ymdhi = in.readString();

    // hasTab, the s_category_ fields and module_type close the record. A new field added here must also be
    // added at the matching point in writeToParcel.
    hasTab = in.readInt();
    s_category_id = in.readInt();
    s_category_nm = in.readString();
    s_category_color = in.readString();
    s_category_order_no = in.readInt();
    s_update_ymdhi = in.readString();
    module_type = in.readString();
  }


  @Override
  public int describeContents() {
    // Returns 0 because the record holds only ints and strings, with no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes all 80 fields in the constructor's order. writeString accepts null, and the
    // constructor reads such a value back as null.
    dest.writeInt(topics_group_id);
    dest.writeString(group_nm);
    dest.writeInt(dflg);
    dest.writeString(inst_ymdhi);
    dest.writeString(update_ymdhi);
    dest.writeString(admin_name);
    dest.writeInt(open_flg);
    dest.writeString(secure_level);
    dest.writeString(mobile_email);
    dest.writeString(writer_groups);
    // Slot 01 to 05 strings are written title, option, type, the same order the constructor reads
    // them in.
    dest.writeString(ext_title_01);
    dest.writeString(ext_option_01);
    dest.writeString(ext_type_01);
    dest.writeString(ext_title_02);
    dest.writeString(ext_option_02);
    dest.writeString(ext_type_02);
    dest.writeString(ext_title_03);
    dest.writeString(ext_option_03);
    dest.writeString(ext_type_03);
    dest.writeString(ext_title_04);
    dest.writeString(ext_option_04);
    dest.writeString(ext_type_04);
    dest.writeString(ext_title_05);
    dest.writeString(ext_option_05);
    dest.writeString(ext_type_05);
    // From slot 06 on, type is written before title and option, matching the constructor.
    dest.writeString(ext_type_06);
    dest.writeString(ext_title_06);
    dest.writeString(ext_option_06);
    dest.writeString(ext_type_07);
    dest.writeString(ext_title_07);
    dest.writeString(ext_option_07);
    dest.writeString(ext_type_08);
    dest.writeString(ext_title_08);
    dest.writeString(ext_option_08);
    dest.writeString(ext_type_09);
    dest.writeString(ext_title_09);
    dest.writeString(ext_option_09);
    dest.writeString(ext_type_10);
    dest.writeString(ext_title_10);
    dest.writeString(ext_option_10);
    dest.writeString(ext_type_11);
    dest.writeString(ext_title_11);
    dest.writeString(ext_option_11);
    dest.writeString(ext_type_12);
    dest.writeString(ext_title_12);
    dest.writeString(ext_option_12);
    dest.writeString(ext_type_13);
    dest.writeString(ext_title_13);
    dest.writeString(ext_option_13);
    dest.writeString(ext_type_14);
    dest.writeString(ext_title_14);
    dest.writeString(ext_option_14);
    dest.writeString(ext_type_15);
    dest.writeString(ext_title_15);
    dest.writeString(ext_option_15);
    // Returns to writeInt for the next block of ints, paired with the readInt block at the same
    // position in the constructor.
    dest.writeInt(use_multi_page);
    dest.writeInt(content_input_type);
    dest.writeInt(data_limit);
    dest.writeInt(no_use_ymd);
    dest.writeInt(order_no);
    dest.writeString(description);
    dest.writeString(rss_format);
    dest.writeInt(disable_rss_flg);
    dest.writeInt(use_owner_id);
    dest.writeInt(org_file_nm_flg);
    dest.writeInt(post_time_flg);
    dest.writeInt(contents_type_cnt);
    dest.writeString(wysiwyg_options);
    dest.writeString(my_topics_only_limit_groups);
    dest.writeString(ext_data);
    dest.writeInt(rss_summary_len);
    dest.writeString(can_save_draft_groups);
    dest.writeString(group_ymdhi);

    // Writes the closing seven values, three ints and four strings, in the same int and string
    // pattern the constructor reads after group_ymdhi.
    dest.writeInt(hasTab);
    dest.writeInt(s_category_id);
    dest.writeString(s_category_nm);
    dest.writeString(s_category_color);
    dest.writeInt(s_category_order_no);
    dest.writeString(s_update_ymdhi);
    dest.writeString(module_type);
  }

  /**
   * JCCJSONGroup calls this through createTypedArrayList to rebuild each list element from the
   * parcel.
   */
  public static final Creator CREATOR = new Creator() {
    @Override
    public JCCJSONGroupComponentTopicsGroup createFromParcel(Parcel in) {
      return new JCCJSONGroupComponentTopicsGroup(in);
    }

    @Override
    public JCCJSONGroupComponentTopicsGroup[] newArray(int size) {
      // Returns an array of the requested size with every slot null, for the Parcelable framework
      // to fill.
      return new JCCJSONGroupComponentTopicsGroup[size];
    }
  };
}
