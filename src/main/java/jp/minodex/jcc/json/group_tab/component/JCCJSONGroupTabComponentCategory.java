/*
 * Holds one category record as eighteen public String fields and lets it travel through an Android
 * Parcel. writeToParcel writes the fields one after another, and the private Parcel constructor
 * reached through CREATOR reads them back in that same sequence. The two lists must therefore stay
 * aligned field for field.
 */
package jp.minodex.jcc.json.group_tab.component;

import android.os.Parcel;
import android.os.Parcelable;

public class JCCJSONGroupTabComponentCategory implements Parcelable {

    public String admin_name;
    public String category_nm;
    public String category_weight;
    public String dflg;
    public String ext_col_01;
    public String ext_col_02;
    public String ext_col_03;
    public String ext_title;
    public String inst_ymdhi;
    public String memo;
    public String module_type;
    public String open_flg;
    public String parent_id;
    public String tab_ymdhi;
    public String topics_category_id;
    public String topics_group_id;
    public String update_ymdhi;
    public String writer_groups;

    /**
     * Leaves every field null until callers assign the public fields directly.
     */
    public JCCJSONGroupTabComponentCategory() {
    }

    /**
     * Rebuilds an instance by reading strings in exactly the order writeToParcel wrote them. A
     * Parcel carries no field names, so adding, removing or reordering a field here without the
     * same change in writeToParcel shifts every later value into the wrong field without any
     * error.
     */
    private JCCJSONGroupTabComponentCategory(Parcel source) {
        admin_name = source.readString();
        category_nm = source.readString();
        category_weight = source.readString();
        dflg = source.readString();
        ext_col_01 = source.readString();
        ext_col_02 = source.readString();
        ext_col_03 = source.readString();
        ext_title = source.readString();
        inst_ymdhi = source.readString();
        memo = source.readString();
        module_type = source.readString();
        open_flg = source.readString();
        parent_id = source.readString();
        tab_ymdhi = source.readString();
        topics_category_id = source.readString();
        topics_group_id = source.readString();
        update_ymdhi = source.readString();
        writer_groups = source.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel written by this object holds no file descriptors or other special
        // objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and the matching readString returns null, so fields that were
        // never set come back as null after the round trip.
        dest.writeString(admin_name);
        dest.writeString(category_nm);
        dest.writeString(category_weight);
        dest.writeString(dflg);
        dest.writeString(ext_col_01);
        dest.writeString(ext_col_02);
        dest.writeString(ext_col_03);
        dest.writeString(ext_title);
        dest.writeString(inst_ymdhi);
        dest.writeString(memo);
        dest.writeString(module_type);
        dest.writeString(open_flg);
        dest.writeString(parent_id);
        dest.writeString(tab_ymdhi);
        dest.writeString(topics_category_id);
        dest.writeString(topics_group_id);
        dest.writeString(update_ymdhi);
        dest.writeString(writer_groups);
    }

    /**
     * Android's Parcel looks up this static field by the name CREATOR to rebuild instances,
     * including those stored in arrays and typed lists.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public JCCJSONGroupTabComponentCategory createFromParcel(Parcel source) {
            return new JCCJSONGroupTabComponentCategory(source);
        }

        @Override
        public JCCJSONGroupTabComponentCategory[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, which Parcel then fills
            // when unpacking arrays of this type.
            return new JCCJSONGroupTabComponentCategory[size];
        }
    };

}
