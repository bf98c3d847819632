/*
 * Carries one article record from a response as public string fields plus a parsed list of
 * extension columns, and lets it travel between Android components as a Parcelable. writeToParcel
 * and the private Parcel constructor move the same fields in the same fixed order, with
 * ext_columns last, so the two must change together. getExtCol02Parts splits ext_col_02 on a
 * boundary marker into column texts, and getExtColFileURLs turns file entries of ext_columns into
 * image URLs. getDataSource and getTranslatedDataSource join both into one list of tagged pairs,
 * column texts first and image URLs after.
 */
package jp.minodex.jcc.json.article;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.minodex.jcc.json.article.component.JCCJSONArticleComponentExtColumn;
import jp.minodex.jcc.json.article.component.JCCJSONArticleComponentExtColumns;
import jp.minodex.jcc.net.JCCResponseContent;
import jp.minodex.jcc.net.JCCURLStringFactory;

public class JCCJSONArticle extends JCCResponseContent implements Parcelable {
    /**
     * Used as the first element of each pair from getDataSource and getTranslatedDataSource, to
     * tell column text apart from an image URL.
     */
    public static String TYPE_COLUMN = "JCCDataSourceKeyColumn";
    public static String TYPE_IMAGE_URL = "JCCDataSourceKeyImageURL";

    public String topics_id; // トピック ID
    public String season;
    public String ymd; // YMD
    public String contents_type; // トピックの種別
    public String contents;
    public String subject; // トピック名
    public String topics_flg; // トピックフラグ
    public String link_flg; // リンクフラグ
    public String secure_level; // セキュアレベル
    public String link_url; // リンク先
    public String open_flg; // 掲載フラグ
    public String regular_flg;
    public String inst_ymdhi;
    public String update_ymdhi;
    public String admin_name;
    public String dflg; // 削除フラグ
    public String topics_group_id; // トピックグループ ID
    public String keywords;
    public String description;
    public String pdf_title1;
    public String pdf_title2;
    public String pdf_title3;

    public String ext_col_01;
    public String ext_col_02; // __RCMS_CONTENT_BOUNDARY__ 区切りのコアデータ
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

    public String page_cnt;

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

    public String member_id;
    public String batch_ext_data;
    public String ymd_str;
    public String days_ago;
    public String group_secure_level;
    public String group_nm;
    public String group_writer_groups;
    public String data_limit;
    public String no_use_ymd;
    public String contents_type_cnt;
    public String contents_type_nm;
    public String contents_type_parent_nm;
    public String category_parent_id;
    public String use_pdf_files;

    // 拡張カラムの一覧
    public JCCJSONArticleComponentExtColumns ext_columns;


    /**
     * Leaves every field null until it is set from outside.
     */
    public JCCJSONArticle() { }

    // Parcelable

    public static final Creator CREATOR = new Creator() {
        @Override
        public JCCJSONArticle createFromParcel(Parcel in) {
            // Delegates to the private constructor, which reads the fields back in the order
            // writeToParcel wrote them.
            return new JCCJSONArticle(in);
        }

        @Override
        public JCCJSONArticle[] newArray(int size) {
            return new JCCJSONArticle[size];
        }
    };

    /**
     * Returns 0 because nothing written here holds a file descriptor.
     */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Every field is written as a string in a fixed sequence that the private constructor
        // reads back one for one; inserting, removing or reordering a line here without the same
        // change there shifts every later field into the wrong variable. Null values are carried,
        // since writeString and readString both accept null.
        parcel.writeString(this.topics_id);
        parcel.writeString(this.season);
        parcel.writeString(this.ymd);
        parcel.writeString(this.contents_type);
        parcel.writeString(this.contents);
        parcel.writeString(this.subject);
        parcel.writeString(this.topics_flg);
        parcel.writeString(this.link_flg);
        parcel.writeString(this.secure_level);
        parcel.writeString(this.link_url);
        parcel.writeString(this.open_flg);
        parcel.writeString(this.regular_flg);
        parcel.writeString(this.inst_ymdhi);
        parcel.writeString(this.update_ymdhi);
        parcel.writeString(this.admin_name);
        parcel.writeString(this.dflg);
        parcel.writeString(this.topics_group_id);
        parcel.writeString(this.keywords);
        parcel.writeString(this.description);
        parcel.writeString(this.pdf_title1);
        parcel.writeString(this.pdf_title2);
        parcel.writeString(this.pdf_title3);
        parcel.writeString(this.ext_col_01);
        parcel.writeString(this.ext_col_02);
        parcel.writeString(this.ext_col_03);
        parcel.writeString(this.ext_col_04);
        parcel.writeString(this.ext_col_05);
        parcel.writeString(this.ext_col_06);
        parcel.writeString(this.ext_col_07);
        parcel.writeString(this.ext_col_08);
        parcel.writeString(this.ext_col_09);
        parcel.writeString(this.ext_col_10);
        parcel.writeString(this.ext_col_11);
        parcel.writeString(this.ext_col_12);
        parcel.writeString(this.ext_col_13);
        parcel.writeString(this.ext_col_14);
        parcel.writeString(this.ext_col_15);
        parcel.writeString(this.page_cnt);
        parcel.writeString(this.captions);
        parcel.writeString(this.ext_col_16);
        parcel.writeString(this.ext_col_17);
        parcel.writeString(this.ext_col_18);
        parcel.writeString(this.ext_col_19);
        parcel.writeString(this.ext_col_20);
        parcel.writeString(this.ext_col_21);
        parcel.writeString(this.ext_col_22);
        parcel.writeString(this.ext_col_23);
        parcel.writeString(this.ext_col_24);
        parcel.writeString(this.ext_col_25);
        parcel.writeString(this.ext_col_26);
        parcel.writeString(this.ext_col_27);
        parcel.writeString(this.ext_col_28);
        parcel.writeString(this.ext_col_29);
        parcel.writeString(this.ext_col_30);
        parcel.writeString(this.owner_id);
        parcel.writeString(this.org_file_nm);
        parcel.writeString(this.id_alias);
        parcel.writeString(this.post_time);
        parcel.writeString(this.ext_group_sort);
        parcel.writeString(this.contents_type_expand);
        parcel.writeString(this.ext_col_31);
        parcel.writeString(this.ext_col_32);
        parcel.writeString(this.ext_col_33);
        parcel.writeString(this.ext_col_34);
        parcel.writeString(this.ext_col_35);
        parcel.writeString(this.ext_col_36);
        parcel.writeString(this.ext_col_37);
        parcel.writeString(this.ext_col_38);
        parcel.writeString(this.ext_col_39);
        parcel.writeString(this.ext_col_40);
        parcel.writeString(this.member_id);
        parcel.writeString(this.batch_ext_data);
        parcel.writeString(this.ymd_str);
        parcel.writeString(this.days_ago);
        parcel.writeString(this.group_secure_level);
        parcel.writeString(this.group_nm);
        parcel.writeString(this.group_writer_groups);
        parcel.writeString(this.data_limit);
        parcel.writeString(this.no_use_ymd);
        parcel.writeString(this.contents_type_cnt);
        parcel.writeString(this.contents_type_nm);
        parcel.writeString(this.contents_type_parent_nm);
        parcel.writeString(this.category_parent_id);
        parcel.writeString(this.use_pdf_files);
        // writeParcelable records the object's class along with its content, or a null marker, so
        // readParcelable can rebuild it or give back null.
        parcel.writeParcelable(this.ext_columns, i);
    }

    /**
     * Used only by CREATOR; its read order must match writeToParcel exactly.
     */
    private JCCJSONArticle(Parcel in) {
        this.topics_id = in.readString();
        this.season = in.readString();
        this.ymd = in.readString();
        this.contents_type = in.readString();
        this.contents = in.readString();
        this.subject = in.readString();
        this.topics_flg = in.readString();
        this.link_flg = in.readString();
        this.secure_level = in.readString();
        this.link_url = in.readString();
        this.open_flg = in.readString();
        this.regular_flg = in.readString();
        this.inst_ymdhi = in.readString();
        this.update_ymdhi = in.readString();
        this.admin_name = in.readString();
        this.dflg = in.readString();
        this.topics_group_id = in.readString();
        this.keywords = in.readString();
        this.description = in.readString();
        this.pdf_title1 = in.readString();
        this.pdf_title2 = in.readString();
        this.pdf_title3 = in.readString();
        this.ext_col_01 = in.readString();
        this.ext_col_02 = in.readString();
        this.ext_col_03 = in.readString();
        this.ext_col_04 = in.readString();
        this.ext_col_05 = in.readString();
        this.ext_col_06 = in.readString();
        this.ext_col_07 = in.readString();
        this.ext_col_08 = in.readString();
        this.ext_col_09 = in.readString();
        this.ext_col_10 = in.readString();
        this.ext_col_11 = in.readString();
        this.ext_col_12 = in.readString();
        this.ext_col_13 = in.readString();
        this.ext_col_14 = in.readString();
        this.ext_col_15 = in.readString();
        this.page_cnt = in.readString();
        this.captions = in.readString();
        this.ext_col_16 = in.readString();
        this.ext_col_17 = in.readString();
        this.ext_col_18 = in.readString();
        this.ext_col_19 = in.readString();
        this.ext_col_20 = in.readString();
        this.ext_col_21 = in.readString();
        this.ext_col_22 = in.readString();
        this.ext_col_23 = in.readString();
        this.ext_col_24 = in.readString();
        this.ext_col_25 = in.readString();
        this.ext_col_26 = in.readString();
        this.ext_col_27 = in.readString();
        this.ext_col_28 = in.readString();
        this.ext_col_29 = in.readString();
        this.ext_col_30 = in.readString();
        this.owner_id = in.readString();
        this.org_file_nm = in.readString();
        this.id_alias = in.readString();
        this.post_time = in.readString();
        this.ext_group_sort = in.readString();
        this.contents_type_expand = in.readString();
        this.ext_col_31 = in.readString();
        this.ext_col_32 = in.readString();
        this.ext_col_33 = in.readString();
        this.ext_col_34 = in.readString();
        this.ext_col_35 = in.readString();
        this.ext_col_36 = in.readString();
        this.ext_col_37 = in.readString();
        this.ext_col_38 = in.readString();
        this.ext_col_39 = in.readString();
        this.ext_col_40 = in.readString();
        this.member_id = in.readString();
        this.batch_ext_data = in.readString();
        this.ymd_str = in.readString();
        this.days_ago = in.readString();
        this.group_secure_level = in.readString();
        this.group_nm = in.readString();
        this.group_writer_groups = in.readString();
        this.data_limit = in.readString();
        this.no_use_ymd = in.readString();
        this.contents_type_cnt = in.readString();
        this.contents_type_nm = in.readString();
        this.contents_type_parent_nm = in.readString();
        this.category_parent_id = in.readString();
        this.use_pdf_files = in.readString();
        // The class loader of JCCJSONArticleComponentExtColumns is passed so the class recorded by
        // writeParcelable can be found when reading.
        this.ext_columns = in.readParcelable(JCCJSONArticleComponentExtColumns.class.getClassLoader());
    }

    // ext_col_02のコアデータを __RCMS_CONTENT_BOUNDARY__ で分割
    public List<String> getExtCol02Parts() {
        // A missing ext_col_02 gives null, not an empty list; getDataSource and
        // getTranslatedDataSource then add no column entries.
        if (this.ext_col_02 == null) {
            return null;
        }
        // split takes a regular expression, and this marker has no special characters, so it
        // matches literally. Trailing empty parts are dropped: "A__RCMS_CONTENT_BOUNDARY__B" gives
        // ["A", "B"], "A__RCMS_CONTENT_BOUNDARY__" gives ["A"], a leading marker gives an empty
        // first part, and an empty string gives [""].
        String[] parts = this.ext_col_02.split("__RCMS_CONTENT_BOUNDARY__");
        if (parts == null) {
            return null;
        }
        // Arrays.asList returns a fixed-size list backed by the array, so add or remove on the
        // result throws UnsupportedOperationException.
        return Arrays.asList(parts);
    }

    // 拡張カラムにファイルURLがあれば画像URLとして集める
    public List<String> getExtColFileURLs() {
        // Both ext_columns and its straight list must be present; otherwise the result is null.
        if ((ext_columns != null) && (ext_columns.straight != null)) {
            List<String> lst = new ArrayList<String>();
            for (JCCJSONArticleComponentExtColumn obj: ext_columns.straight) {
                // An entry counts only when both no and file_url are non-null; file_url is passed
                // through JCCURLStringFactory.JCCImage and results keep the order of straight.
                if (obj.no != null && obj.file_url != null) {
                    lst.add(JCCURLStringFactory.JCCImage(obj.file_url));
                }
            }

            // No qualifying entry gives null rather than an empty list, the same as the absent
            // case, so callers check for null.
            if (lst.size() == 0) {
                return null;
            }
            return lst;
        }
        return null;
    }

    // データソースを取得
    public List<Pair<String, String>> getDataSource() {
        // The result is never null; with no ext_col_02 and no file entries it is empty. Column
        // parts come first, each tagged TYPE_COLUMN, then image URLs tagged TYPE_IMAGE_URL.
        List<Pair<String, String>> lst = new ArrayList<>();
        List<String> st = getExtCol02Parts();

        if (st != null) {
            for (String col : st) {
                lst.add(new Pair<>(TYPE_COLUMN, col));
            }
        }

        List<String> fileUrls = getExtColFileURLs();
        if (fileUrls != null) {
            for (String url : fileUrls) {
                lst.add(new Pair<>(TYPE_IMAGE_URL, url));
            }
        }

        return lst;
    }

    /**
     * Builds the same layout as getDataSource but puts rows.get(i) in place of the i-th part of
     * ext_col_02, so rows must hold the translations in part order. For example, ext_col_02
     * "A__RCMS_CONTENT_BOUNDARY__B" with rows ["a", "b"] gives (TYPE_COLUMN, "a"), (TYPE_COLUMN,
     * "b"), then the image URLs. rows needs at least as many entries as there are parts, extra
     * rows are ignored, and rows is not read when ext_col_02 is null.
     */
    public List<Pair<String, String>> getTranslatedDataSource(List<String> rows) {
        List<Pair<String, String>> lst = new ArrayList<>();
        List<String> st = getExtCol02Parts();

        if (st != null) {
            int i = 0;
            for (String col : st) {
                // A rows list shorter than the parts throws IndexOutOfBoundsException here; only
                // the position i is used, not the text of col.
                lst.add(new Pair<>(TYPE_COLUMN, rows.get(i)));
                i++;
            }
        }

        // Image URLs are copied as they come from getExtColFileURLs, without translation.
        List<String> fileUrls = getExtColFileURLs();
        if (fileUrls != null) {
            for (String url : fileUrls) {
                lst.add(new Pair<>(TYPE_IMAGE_URL, url));
            }
        }

        return lst;
    }

}
