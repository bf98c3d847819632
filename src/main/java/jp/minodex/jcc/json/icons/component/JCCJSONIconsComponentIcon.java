/*
 * Plain holder for one icon entry's values in public int and String fields; it has no methods and,
 * unlike the other classes here, does not implement Parcelable.
 */
package jp.minodex.jcc.json.icons.component;

public class JCCJSONIconsComponentIcon {

    public String admin_nm;
    public int dflg;
    public String inst_ymdhi;
    public int open_flg;
    public int order_no;
    public String photo_url;
    public String s_category_color;
    public int s_category_id;
    public String s_category_nm;
    public String s_link_url;
    public int s_navi_button;
    public String update_ymdhi;
    public int webview_flg;

}
