/*
 * Carries one topic record, a long mix of int and String fields plus a nested ext_columns object,
 * and moves it through an Android Parcel. writeToParcel writes each field in declaration order,
 * using writeInt for ints and writeString for strings, and then appends ext_columns with
 * writeParcelable. The private constructor reached through CREATOR reads the fields back with the
 * matching calls in the same order. Because a parcel is an untyped stream, the two methods form
 * one contract: each position must hold the same field and use the same int or string call on both
 * sides. JCCJSONTopicsList uses CREATOR to rebuild lists of these records.
 */
package jp.minodex.jcc.json.topics_list.component;

import android.os.Parcel;
import android.os.Parcelable;

public class JCCJSONTopicsListComponentTopic implements Parcelable {
    /**
     * An int field that was never set is written and read back as 0, and a String field as null;
     * once parcelled, a 0 that was never set cannot be told apart from a real zero.
     */
    public int topics_id;
    public int season;
    public String ymd;
    public int contents_type;
    public String contents;
    public String subject;
    public int topics_flg;
    public int link_flg;
    public String secure_level;
    public String link_url;
    public int open_flg;
    public int regular_flg;
    public String inst_ymdhi;
    public String update_ymdhi;
    public String admin_name;
    public int dflg;
    public int topics_group_id;
    public String keywords;
    public String description;
    public String pdf_title1;
    public String pdf_title2;
    public String pdf_title3;
    public String ext_col_01;
    public String ext_col_02;
    public String ext_col_03;
    public String ext_col_04;
    public String ext_col_05;
    public String ext_col_06;
    public String ext_col_07;
    public String ext_col_08;
    public String ext_col_09;
    public String ext_col_10;
    public String ext_col_11;
    public String ext_col_12;
    public String ext_col_13;
    public String ext_col_14;
    public String ext_col_15;
    public int page_cnt;
    public String captions;
    public String ext_col_16;
    public String ext_col_17;
    public String ext_col_18;
    public String ext_col_19;
    public String ext_col_20;
    public String ext_col_21;
    public String ext_col_22;
    public String ext_col_23;
    public String ext_col_24;
    public String ext_col_25;
    public String ext_col_26;
    public String ext_col_27;
    public String ext_col_28;
    public String ext_col_29;
    public String ext_col_30;
    public String owner_id;
    public String org_file_nm;
    public String id_alias;
    public String post_time;
    public String ext_group_sort;
    public String contents_type_expand;
    public String ext_col_31;
    public String ext_col_32;
    public String ext_col_33;
    public String ext_col_34;
    public String ext_col_35;
    public String ext_col_36;
    public String ext_col_37;
    public String ext_col_38;
    public String ext_col_39;
    public String ext_col_40;
    public int member_id;
    public String batch_ext_data;
    public String ymd_str;
    public String days_ago;
    public String group_nm;
    public int no_use_ymd;
    public int contents_type_cnt;
    public String contents_type_nm;
    public String contents_type_parent_nm;
    public String link_page_sysnm;
    /**
     * Nested holder for the extra columns. It may be null, and writeParcelable and readParcelable
     * then carry it through the parcel as null.
     */
    public JCCJSONTopicsListComponentTopicExtColumns ext_columns;

    /**
     * Leaves the ints at 0 and the strings and ext_columns null until the public fields are
     * assigned.
     */
    public JCCJSONTopicsListComponentTopic() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them. For example, a topic with
     * topics_id 12 and season 3 is written as int 12, then int 3, then the ymd string. If these
     * two reads were swapped, topics_id would become 3 and season 12 with no error. Swapping an
     * int read with a string read instead throws off every field that follows.
     */
    private JCCJSONTopicsListComponentTopic(Parcel source) {
        topics_id = source.readInt();
        season = source.readInt();
        ymd = source.readString();
        contents_type = source.readInt();
        // The string fields are copied exactly as they are, with no parsing or validation on
        // either the read side or the write side.
        contents = source.readString();
        subject = source.readString();
        topics_flg = source.readInt();
        link_flg = source.readInt();
        secure_level = source.readString();
        link_url = source.readString();
        open_flg = source.readInt();
        regular_flg = source.readInt();
        inst_ymdhi = source.readString();
        update_ymdhi = source.readString();
        admin_name = source.readString();
        dflg = source.readInt();
        topics_group_id = source.readInt();
        keywords = source.readString();
        description = source.readString();
        pdf_title1 = source.readString();
        pdf_title2 = source.readString();
        pdf_title3 = source.readString();
        ext_col_01 = source.readString();
        ext_col_02 = source.readString();
        ext_col_03 = source.readString();
        ext_col_04 = source.readString();
        ext_col_05 = source.readString();
        ext_col_06 = source.readString();
        ext_col_07 = source.readString();
        ext_col_08 = source.readString();
        ext_col_09 = source.readString();
        ext_col_10 = source.readString();
        ext_col_11 = source.readString();
        ext_col_12 = source.readString();
        ext_col_13 = source.readString();
        ext_col_14 = source.readString();
        ext_col_15 = source.readString();
        // page_cnt is an int placed between ext_col_15 and captions, so it needs readInt here to
        // match the writeInt at the same position on the write side.
        page_cnt = source.readInt();
        captions = source.readString();
        ext_col_16 = source.readString();
        ext_col_17 = source.readString();
        ext_col_18 = source.readString();
        ext_col_19 = source.readString();
        ext_col_20 = source.readString();
        ext_col_21 = source.readString();
        ext_col_22 = source.readString();
        ext_col_23 = source.readString();
        ext_col_24 = source.readString();
        ext_col_25 = source.readString();
        ext_col_26 = source.readString();
        ext_col_27 = source.readString();
        ext_col_28 = source.readString();
        ext_col_29 = source.readString();
        ext_col_30 = source.readString();
        owner_id = source.readString();
        org_file_nm = source.readString();
        id_alias = source.readString();
        post_time = source.readString();
        ext_group_sort = source.readString();
        contents_type_expand = source.readString();
        ext_col_31 = source.readString();
        ext_col_32 = source.readString();
        ext_col_33 = source.readString();
        ext_col_34 = source.readString();
        ext_col_35 = source.readString();
        ext_col_36 = source.readString();
        ext_col_37 = source.readString();
        ext_col_38 = source.readString();
        ext_col_39 = source.readString();
        ext_col_40 = source.readString();
        // member_id is another int among the strings and follows the same readInt and writeInt
        // pairing.
        member_id = source.readInt();
        batch_ext_data = source.readString();
        ymd_str = source.readString();
        days_ago = source.readString();
        group_nm = source.readString();
        // no_use_ymd and contents_type_cnt are ints, read in the same order in which they are
        // written.
        no_use_ymd = source.readInt();
        contents_type_cnt = source.readInt();
        contents_type_nm = source.readString();
        contents_type_parent_nm = source.readString();
        link_page_sysnm = source.readString();
        // Read last because it is written last. The class loader of the nested class is passed so
        // that readParcelable can resolve the class name stored ahead of the object's data; it
        // returns null when null was written.
        ext_columns = source.readParcelable(JCCJSONTopicsListComponentTopicExtColumns.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero, because neither this object nor its nested ext_columns writes file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in declaration order. Any field added, removed or moved here needs the same
        // change at the same position in the private constructor.
        dest.writeInt(topics_id);
        dest.writeInt(season);
        dest.writeString(ymd);
        dest.writeInt(contents_type);
        dest.writeString(contents);
        dest.writeString(subject);
        dest.writeInt(topics_flg);
        dest.writeInt(link_flg);
        dest.writeString(secure_level);
        dest.writeString(link_url);
        dest.writeInt(open_flg);
        dest.writeInt(regular_flg);
        dest.writeString(inst_ymdhi);
        dest.writeString(update_ymdhi);
        dest.writeString(admin_name);
        dest.writeInt(dflg);
        dest.writeInt(topics_group_id);
        dest.writeString(keywords);
        dest.writeString(description);
        dest.writeString(pdf_title1);
        dest.writeString(pdf_title2);
        dest.writeString(pdf_title3);
        dest.writeString(ext_col_01);
        dest.writeString(ext_col_02);
        dest.writeString(ext_col_03);
        dest.writeString(ext_col_04);
        dest.writeString(ext_col_05);
        dest.writeString(ext_col_06);
        dest.writeString(ext_col_07);
        dest.writeString(ext_col_08);
        dest.writeString(ext_col_09);
        dest.writeString(ext_col_10);
        dest.writeString(ext_col_11);
        dest.writeString(ext_col_12);
        dest.writeString(ext_col_13);
        dest.writeString(ext_col_14);
        dest.writeString(ext_col_15);
        // page_cnt goes out with writeInt at this position, and the reader depends on that
        // position and on the int type.
        dest.writeInt(page_cnt);
        dest.writeString(captions);
        dest.writeString(ext_col_16);
        dest.writeString(ext_col_17);
        dest.writeString(ext_col_18);
        dest.writeString(ext_col_19);
        dest.writeString(ext_col_20);
        dest.writeString(ext_col_21);
        dest.writeString(ext_col_22);
        dest.writeString(ext_col_23);
        dest.writeString(ext_col_24);
        dest.writeString(ext_col_25);
        dest.writeString(ext_col_26);
        dest.writeString(ext_col_27);
        dest.writeString(ext_col_28);
        dest.writeString(ext_col_29);
        dest.writeString(ext_col_30);
        dest.writeString(owner_id);
        dest.writeString(org_file_nm);
        dest.writeString(id_alias);
        dest.writeString(post_time);
        dest.writeString(ext_group_sort);
        dest.writeString(contents_type_expand);
        dest.writeString(ext_col_31);
        dest.writeString(ext_col_32);
        dest.writeString(ext_col_33);
        dest.writeString(ext_col_34);
        dest.writeString(ext_col_35);
        dest.writeString(ext_col_36);
        dest.writeString(ext_col_37);
        dest.writeString(ext_col_38);
        dest.writeString(ext_col_39);
        dest.writeString(ext_col_40);
        dest.writeInt(member_id);
        dest.writeString(batch_ext_data);
        dest.writeString(ymd_str);
        dest.writeString(days_ago);
        dest.writeString(group_nm);
        dest.writeInt(no_use_ymd);
        dest.writeInt(contents_type_cnt);
        dest.writeString(contents_type_nm);
        dest.writeString(contents_type_parent_nm);
        dest.writeString(link_page_sysnm);
        // writeParcelable first stores the class name, or a null marker, then passes flags on to
        // the nested writeToParcel.
        dest.writeParcelable(ext_columns, flags);
    }

    /**
     * Parcel finds this static field by the name CREATOR. createFromParcel delegates to the
     * private constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public JCCJSONTopicsListComponentTopic createFromParcel(Parcel source) {
            return new JCCJSONTopicsListComponentTopic(source);
        }

        @Override
        public JCCJSONTopicsListComponentTopic[] newArray(int size) {
            return new JCCJSONTopicsListComponentTopic[size];
        }
    };
}
