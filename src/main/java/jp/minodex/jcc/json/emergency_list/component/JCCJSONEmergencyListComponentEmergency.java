/*
 * Holds one emergency entry: ids, flags, link and notice texts, a postal code, editing group and
 * timestamp strings. It moves these through a Parcel, and the parcel constructor reads the 19
 * fields in exactly the order writeToParcel writes them. Ints and strings are interleaved and
 * carry no names, so both sides must change together.
 */
package jp.minodex.jcc.json.emergency_list.component;

import android.os.Parcel;
import android.os.Parcelable;

public class JCCJSONEmergencyListComponentEmergency implements Parcelable {

    /** 管理コード */
    public int emergency_id;

    /**
     * Kept as an int, like the other flags here, with 0 when unset.
     */
    public int emergency_flg;

    public int emergency_level;

    /**
     * Link for the entry, kept apart from top_link_uri, which belongs to the notice.
     */
    public String link_uri;

    /** 運営からのお知らせ */
    public int top_info_flg;

    /** 運営からのお知らせ（区分） */
    public int top_info_base_type;

    /** 運営からのお知らせ（リンク） */
    public String top_link_uri;

    /** 運営からのお知らせ（メッセージ） */
    public String top_info_text;

    /** 運営からのお知らせ（情報源） */
    public String top_info_from;

    /** 赤ボタンURL */
    public String red_button_uri;

    /** api自動更新有効 */
    public int api_auto_type;

    /** マップ中心郵便コード */
    public String zip_cd;

    /** 編集可能グループ */
    public String editable_group;

    /** 公開フラグ */
    public int open_flg;

    /** 元データ作成日時（YYYYMMDDHH24MI） */
    public String btb_make_ymdhi;

    /** 登録日時 */
    public String inst_ymdhi;

    /** 最終更新（YYYYMMDDHH24MI） */
    public String update_ymdhi;

    /** 管理者 名 */
    public String admin_nm;

    /** 削除フラグ */
    public int dflg;

    /**
     * Leaves ints at 0 and strings null until the caller fills them.
     */
    public JCCJSONEmergencyListComponentEmergency() {}

    /**
     * Reads three ints first, so link_uri is the fourth value read; a mismatch here shifts every
     * later field.
     */
    private JCCJSONEmergencyListComponentEmergency(Parcel in) {

        this.emergency_id = in.readInt();
        this.emergency_flg = in.readInt();
        this.emergency_level = in.readInt();
        this.link_uri = in.readString();
        this.top_info_flg = in.readInt();
        this.top_info_base_type = in.readInt();
        this.top_link_uri = in.readString();
        this.top_info_text = in.readString();
        this.top_info_from = in.readString();
        this.red_button_uri = in.readString();
        this.api_auto_type = in.readInt();
        this.zip_cd = in.readString();
        this.editable_group = in.readString();
        this.open_flg = in.readInt();
        this.btb_make_ymdhi = in.readString();
        this.inst_ymdhi = in.readString();
        this.update_ymdhi = in.readString();
        this.admin_nm = in.readString();
        this.dflg = in.readInt();
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the same sequence the parcel constructor reads; null strings are allowed.
        out.writeInt(this.emergency_id);
        out.writeInt(this.emergency_flg);
        out.writeInt(this.emergency_level);
        out.writeString(this.link_uri);
        out.writeInt(this.top_info_flg);
        out.writeInt(this.top_info_base_type);
        out.writeString(this.top_link_uri);
        out.writeString(this.top_info_text);
        out.writeString(this.top_info_from);
        out.writeString(this.red_button_uri);
        out.writeInt(this.api_auto_type);
        out.writeString(this.zip_cd);
        out.writeString(this.editable_group);
        out.writeInt(this.open_flg);
        out.writeString(this.btb_make_ymdhi);
        out.writeString(this.inst_ymdhi);
        out.writeString(this.update_ymdhi);
        out.writeString(this.admin_nm);
        out.writeInt(this.dflg);
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings and ints are written, with no file descriptors.
        return 0;
    }

    /**
     * Used by JCCJSONEmergencyList through createTypedArrayList to rebuild each list element.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public JCCJSONEmergencyListComponentEmergency createFromParcel(Parcel in) {
            return new JCCJSONEmergencyListComponentEmergency(in);
        }

        @Override
        public JCCJSONEmergencyListComponentEmergency[] newArray(int size) {
            // Lets the framework allocate a typed array of the given size, with every slot null.
            return new JCCJSONEmergencyListComponentEmergency[size];
        }
    };
}
