/*
 * Holds one extension column of an article component as public fields and moves it through an
 * Android Parcel. writeToParcel and the private parcel constructor handle all 23 fields in one
 * fixed sequence, which is not the order the fields are declared in. A Parcel keeps no field
 * names, so each value is matched to its field only by position. Reordering, adding or removing a
 * field on one side alone shifts every later value onto the wrong field.
 */
package jp.minodex.jcc.json.article.component;

import android.os.Parcel;
import android.os.Parcelable;

public class JCCJSONArticleComponentExtColumn implements Parcelable {

    public String ext_col_nm;

    public String file_url_L;

    public String file_url_S;

    public int topics_group_ext_id;

    public String no;

    public String value;

    /** タイトル */
    public String title;

    public String disp_group_no;

    public int ext_group_loop;

    /** type */
    public String type;

    public String ext_group_id;

    public int disp_group_order;

    public String name;

    public String ext_option;

    public String ext_limit_item;

    public String ext_template;

    public int repeatCnt;

    public String file_url;
    public String ext_title;
    public String ext_type;
    public int ext_order_no;
    public String ext_parent_col_nm;
    public String ext_help_msg;

    /**
     * Leaves every int field at 0 and every String field null until the caller assigns them.
     */
    public JCCJSONArticleComponentExtColumn() {}

    /**
     * Reached only through CREATOR.createFromParcel. Each read must mirror the matching write in
     * writeToParcel, for example ext_group_id is followed by the two ints ext_group_loop and
     * ext_order_no.
     */
    private JCCJSONArticleComponentExtColumn(Parcel in) {

        this.no = in.readString();
        this.ext_col_nm = in.readString();
        this.title = in.readString();
        this.type = in.readString();
        this.ext_title = in.readString();
        this.ext_type = in.readString();
        this.ext_option = in.readString();
        this.ext_group_id = in.readString();
        this.ext_group_loop = in.readInt();
        this.ext_order_no = in.readInt();
        this.ext_limit_item = in.readString();
        this.ext_parent_col_nm = in.readString();
        this.topics_group_ext_id = in.readInt();
        this.ext_help_msg = in.readString();
        this.ext_template = in.readString();
        this.repeatCnt = in.readInt();
        this.value = in.readString();
        this.name = in.readString();
        this.disp_group_order = in.readInt();
        this.disp_group_no = in.readString();
        this.file_url = in.readString();
        this.file_url_L = in.readString();
        this.file_url_S = in.readString();
    }
    @Override
    public int describeContents() {
        // Returns 0 because the written values are only strings and ints, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeString accepts null, and readString returns null for it, so unset String fields
        // survive the round trip.
        out.writeString(this.no);
        out.writeString(this.ext_col_nm);
        out.writeString(this.title);
        out.writeString(this.type);
        out.writeString(this.ext_title);
        out.writeString(this.ext_type);
        out.writeString(this.ext_option);
        out.writeString(this.ext_group_id);
        out.writeInt(this.ext_group_loop);
        out.writeInt(this.ext_order_no);
        out.writeString(this.ext_limit_item);
        out.writeString(this.ext_parent_col_nm);
        out.writeInt(this.topics_group_ext_id);
        out.writeString(this.ext_help_msg);
        out.writeString(this.ext_template);
        out.writeInt(this.repeatCnt);
        out.writeString(this.value);
        out.writeString(this.name);
        out.writeInt(this.disp_group_order);
        out.writeString(this.disp_group_no);
        out.writeString(this.file_url);
        out.writeString(this.file_url_L);
        out.writeString(this.file_url_S);
    }

    /**
     * Android looks up this static field to rebuild instances; JCCJSONArticleComponentExtColumns
     * also passes it to createTypedArrayList for each list element.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public JCCJSONArticleComponentExtColumn createFromParcel(Parcel in) {
            return new JCCJSONArticleComponentExtColumn(in);
        }

        @Override
        public JCCJSONArticleComponentExtColumn[] newArray(int size) {
            // Lets the framework allocate a typed array of the requested size, with every slot
            // null.
            return new JCCJSONArticleComponentExtColumn[size];
        }
    };
}
