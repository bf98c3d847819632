/*
 * Describes one extra-column entry, holding its metadata and a value in mixed String and int
 * fields that can be sent through an Android Parcel. writeToParcel and the private constructor
 * reached through CREATOR handle all twenty fields in the same order. The five ints use writeInt
 * and readInt, and the rest use writeString and readString.
 * JCCJSONTopicsListComponentTopicExtColumns uses CREATOR to rebuild its lists of these entries.
 */
package jp.minodex.jcc.json.topics_list.component;

import android.os.Parcel;
import android.os.Parcelable;

public class JCCJSONTopicsListComponentTopicExtColumn implements Parcelable {
    public String no;
    public String ext_col_nm;
    public String title;
    public String type;
    public String ext_title;
    public String ext_type;
    public String ext_option;
    public String ext_group_id;
    public int ext_group_loop;
    public int ext_order_no;
    public String ext_limit_item;
    public String ext_parent_col_nm;
    public int topics_group_ext_id;
    public String ext_help_msg;
    public String ext_template;
    public int repeatCnt;
    public String value;
    public String name;
    public int disp_group_order;
    public String disp_group_no;

    /**
     * Leaves the ints at 0 and the strings null until the public fields are assigned.
     */
    public JCCJSONTopicsListComponentTopicExtColumn() {
    }

    /**
     * The read order must match writeToParcel exactly. For example, writing ext_group_loop as 2
     * and ext_order_no as 5, then reading them swapped, would silently produce a loop of 5 and an
     * order of 2.
     */
    private JCCJSONTopicsListComponentTopicExtColumn(Parcel source) {
        no = source.readString();
        ext_col_nm = source.readString();
        title = source.readString();
        type = source.readString();
        ext_title = source.readString();
        ext_type = source.readString();
        ext_option = source.readString();
        ext_group_id = source.readString();
        ext_group_loop = source.readInt();
        ext_order_no = source.readInt();
        ext_limit_item = source.readString();
        ext_parent_col_nm = source.readString();
        topics_group_ext_id = source.readInt();
        ext_help_msg = source.readString();
        ext_template = source.readString();
        repeatCnt = source.readInt();
        value = source.readString();
        name = source.readString();
        disp_group_order = source.readInt();
        disp_group_no = source.readString();
    }

    @Override
    public int describeContents() {
        // Zero: the object writes only ints and strings, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written with a marker and come back null, and unset ints come back as
        // 0.
        dest.writeString(no);
        dest.writeString(ext_col_nm);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(ext_title);
        dest.writeString(ext_type);
        dest.writeString(ext_option);
        dest.writeString(ext_group_id);
        dest.writeInt(ext_group_loop);
        dest.writeInt(ext_order_no);
        dest.writeString(ext_limit_item);
        dest.writeString(ext_parent_col_nm);
        dest.writeInt(topics_group_ext_id);
        dest.writeString(ext_help_msg);
        dest.writeString(ext_template);
        dest.writeInt(repeatCnt);
        dest.writeString(value);
        dest.writeString(name);
        dest.writeInt(disp_group_order);
        dest.writeString(disp_group_no);
    }

    /**
     * Used by createTypedArrayList in the owning extra-columns class to rebuild each entry, and
     * newArray gives an array of nulls of the requested size.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public JCCJSONTopicsListComponentTopicExtColumn createFromParcel(Parcel source) {
            return new JCCJSONTopicsListComponentTopicExtColumn(source);
        }

        @Override
        public JCCJSONTopicsListComponentTopicExtColumn[] newArray(int size) {
            return new JCCJSONTopicsListComponentTopicExtColumn[size];
        }
    };
}
