/*
 * Lists calendar days, one `JSONObject` per row, showing month, date, weekday, rokuyou, subject
 * lines, holiday text and an event mark. Weekend and holiday dates are colored. Each row's view is
 * reset first so that recycled views carry no state from an earlier day. Tapping a day whose
 * subject array joins to non-empty text pushes a `JCCCalendarDetailFragment`, titled with the
 * formatted date, onto the parent `JCCPageContainer`. Translation follows the same toggle as the
 * article adapter: the first request translates the response's sorted sources plus the title, the
 * result is cached in `translated`, and `dataSource` is swapped between the original and
 * translated lists from `JCCJSONCalendar`, each switch ending in `reloadData`.
 */
package jp.minodex.jcc.adapter;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.core.list.AmazingAdapter;
import jp.minodex.guide.R;
import jp.minodex.jcc.fragment.JCCCalendarDetailFragment;
import jp.minodex.jcc.fragment.JCCCalendarFragment;
import jp.minodex.jcc.fragment.JCCPageContainer;
import jp.minodex.jcc.json.calendar.JCCJSONCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class JCCCalendarAdapter extends JCCBaseAdapter {
    public String lastMonth = "";
    /**
     * Bound to the looper of the constructing thread; translation callbacks post their view
     * updates through it.
     */
    public Handler handler = new Handler();

    public JCCCalendarFragment fragment;
    /**
     * Day objects, either supplied to the constructor or, after a translation toggle, rebuilt from
     * the fragment's response.
     */
    public List<JSONObject> dataSource;

    public boolean didTranslate;
    public List<String> translated;

    /**
     * Leaves `dataSource` null, so the list is empty until it is assigned.
     */
    public JCCCalendarAdapter(JCCCalendarFragment f) {
        super(f);
        this.fragment = f;
    }

    public JCCCalendarAdapter(JCCCalendarFragment f, List<JSONObject> jsons) {
        super(f);
        this.fragment = f;
        this.dataSource = jsons;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView c = (TextView)header;
        // The pinned header is transparent at every position, so it never shows.
        c.setBackgroundColor(0);
        c.setTextColor(0);
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

        JSONObject json = (JSONObject)this.getItem(position);

        // create cell
        if (convertView == null) {
            // The section view is hidden only when a cell is first inflated. Nothing here shows it
            // again, so recycled cells keep it hidden.
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.jcc_calendar_cell_view, null);
            // view - section
            View section = convertView.findViewById(R.id.section);
            if (section != null) {
                section.setVisibility(View.GONE);
            }
        }

        // view - content
        View contentView = convertView.findViewById(R.id.content_view);
        // Plain white by default; only rows with a non-empty subject switch to the cell background
        // drawable below.
        contentView.setBackgroundColor(this.fragment.getResources().getColor(R.color.white));

        // view - month
        TextView month = (TextView)convertView.findViewById(R.id.month);
        month.setText("");
        month.setVisibility(View.VISIBLE);

        // view - date
        TextView date = (TextView)convertView.findViewById(R.id.date);
        date.setText("");
        date.setVisibility(View.VISIBLE);
        date.setTextColor(this.fragment.getResources().getColor(R.color.jcc_calendar_black));

        // view - day
        TextView day = (TextView)convertView.findViewById(R.id.day);
        day.setText("");
        day.setVisibility(View.VISIBLE);
        day.setTextColor(this.fragment.getResources().getColor(R.color.jcc_calendar_black));

        // view - subject
        TextView subject = (TextView)convertView.findViewById(R.id.subject);
        subject.setText("");
        subject.setVisibility(View.VISIBLE);

        // view - holiday
        TextView holiday = (TextView)convertView.findViewById(R.id.holiday);
        holiday.setText("");
        holiday.setVisibility(View.GONE);

        // view - rokuyou
        TextView rokuyou = (TextView)convertView.findViewById(R.id.rokuyou);
        rokuyou.setText("");
        rokuyou.setVisibility(View.VISIBLE);

        // view - event
        ImageView event = (ImageView)convertView.findViewById(R.id.event);
        event.setVisibility(View.GONE);

        // image view - disclosure indicator
        ImageView disclosureIndicatorImage = (ImageView)convertView.findViewById(R.id.accessory_disclosure_indicator);
        disclosureIndicatorImage.setVisibility(View.VISIBLE);

        // settings.
        if (json != null) {
            try {
                // month/date
                if (json.has("ymd_str") == true) {
                    String ymd = json.getString("ymd_str");
                    // "2013/08/14" splits into ["2013", "08", "14"], giving month label "8/" and
                    // date "14". A value with fewer than three parts throws, the catch below logs
                    // it, and the row's remaining fields keep their reset values.
                    String[] detail = ymd.split("/");     // -> "2013/08/14"
                    String dotMonth = trimLeftZero(detail[1]) + "/";
                    String nDate = trimLeftZero(detail[2]);
                    // set.
                    if (nDate.equals("1") || position == 0) {
                        month.setText(dotMonth);
                    }
                    date.setText(nDate);
                }

                // subject
                if (json.has("subject") == true) {
                    Object obj = json.get("subject");
                    if (obj instanceof JSONArray) {
                        // Multiple subject entries are shown one per line.
                        String subjectString = JCCCalendarAdapter.getSubject((JSONArray)obj);
                        if (subjectString.length() > 0) {
                            subject.setText(subjectString);
                            contentView.setBackgroundResource(R.drawable.table_cell_view);
                        } else {
                            // An empty subject array counts as no subject: no indicator, and the
                            // cell keeps the white background.
                            disclosureIndicatorImage.setVisibility(View.GONE);
                            subject.setText("");
                        }
                    } else {
                        disclosureIndicatorImage.setVisibility(View.GONE);
                    }
                } else {
                    disclosureIndicatorImage.setVisibility(View.GONE);
                }

                // rokuyou
                if (json.has("rokuyou_str") == true) {
                    rokuyou.setText(json.getString("rokuyou_str"));
                }

                // day(ex. sat)
                if (json.has("ymd_weekstr") == true) {
                    String ymd_weekstr = json.getString("ymd_weekstr");
                    day.setText("(" + AppUtil.i18nGetWeekday(this.fragment.getActivity(), ymd_weekstr) + ")");

                    // colored.
                    if (ymd_weekstr.equals("土")) {
                        date.setTextColor(this.fragment.getResources().getColor(R.color.jcc_calendar_green));
                        day.setTextColor(this.fragment.getResources().getColor(R.color.jcc_calendar_green));
                    }
                    if (ymd_weekstr.equals("日")) {
                        date.setTextColor(this.fragment.getResources().getColor(R.color.jcc_calendar_red));
                        day.setTextColor(this.fragment.getResources().getColor(R.color.jcc_calendar_red));
                    }
                }

                // change text.
                if (json.has("ext_col_01") == true) {
                    // The holiday text is set here but stays hidden unless `ext_col_02` is "1".
                    if (json.getString("ext_col_01").length() != 0) {
                        holiday.setText(json.getString("ext_col_01"));
                    }
                }

                // colored.
                if (json.has("ext_col_02") == true) {
                    // Runs after the weekday coloring, so a holiday falling on a Saturday still
                    // ends up red.
                    if (json.getString("ext_col_02").equals("1")) {
                        date.setTextColor(this.fragment.getResources().getColor(R.color.jcc_calendar_red));
                        day.setTextColor(this.fragment.getResources().getColor(R.color.jcc_calendar_red));
                        holiday.setVisibility(View.VISIBLE);    // show holiday.
                    }
                }

                // event
                if (json.has("ext_col_03") == true) {
                    if (json.getString("ext_col_03").equals("1")) {
                        event.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
        }

        // The position is read from the tag at click time, so a recycled view reports the row it
        // currently shows. Every row gets the listener, but `selectedAtPosition` acts only on rows
        // with a subject.
        convertView.setOnClickListener(v -> JCCCalendarAdapter.this.selectedAtPosition((int)v.getTag()));

        // set tag.
        convertView.setTag(position);

        return convertView;
    }

    public static String trimLeftZero(String src) {
        // Strips only leading zeros, e.g. "08" becomes "8" and "2013" is unchanged; an all-zero
        // string such as "00" becomes empty.
        return src.replaceFirst("^0+", "");
    }

    /**
     * Joins the array's strings with newlines, with no trailing newline; an empty array gives an
     * empty string. A JSON error propagates to the caller.
     */
    public static String getSubject(JSONArray jsonarray) throws Exception {
        StringBuilder sb = new StringBuilder();
        boolean isFirstLine = true;

        for (int i=0; i<jsonarray.length(); i++) {
            String s = jsonarray.getString(i);
            if (isFirstLine) {
                isFirstLine = false;    // no line break before the first line.
            } else {
                sb.append("\n");
            }
            sb.append(s);
        }

        return sb.toString();
    }

    @Override
    public int getCount() {
        // Either missing value yields an empty list rather than an exception.
        if (this.fragment == null || this.dataSource == null) {
            return 0;
        }

        return this.dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        if (this.fragment == null || this.dataSource == null) {
            return null;
        }

        return this.dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (this.fragment == null || this.dataSource == null) {
            return 0;
        }

        return position;
    }

    private void selectedAtPosition(int position) {
        JSONObject json = (JSONObject)this.getItem(position);
        Object obj;

        try {
            // Uses the same test as the cell rendering, so only rows showing a subject open the
            // detail view.
            if (json.has("subject") == true &&
                (obj = json.get("subject")) instanceof JSONArray &&
                getSubject((JSONArray)obj).length() > 0) {
                // title.
                String title = "";
                // If any of the three date fields is missing, the detail opens with an empty
                // title.
                if (json.has("ymd_str") == true &&
                    json.has("ymd_weekstr") == true &&
                    json.has("rokuyou_str") == true)
                {
                    String ymd = json.getString("ymd_str");
                    String[] detail = ymd.split("/");     // -> "2013/08/14"
                    // For "2013/08/14", this gives "2013年8月14日 " followed by the weekday value
                    // with "曜 " and the rokuyou string.
                    title = trimLeftZero(detail[0]) + "年" +
                            trimLeftZero(detail[1]) + "月" +
                            trimLeftZero(detail[2]) + "日 " +
                            json.getString("ymd_weekstr") + "曜 " +
                            json.getString("rokuyou_str");

                    if (!AppUtil.isJapanese()) {
                        // Outside Japanese locales the title becomes "2013/8/14" plus the
                        // localized weekday, and the rokuyou is dropped.
                        title = trimLeftZero(detail[0]) + "/" +
                                trimLeftZero(detail[1]) + "/" +
                                trimLeftZero(detail[2]) + " " +
                                AppUtil.i18nGetWeekday(this.fragment.getActivity(), json.getString("ymd_weekstr"));
                    }
                }

                // push detail.
                JCCCalendarDetailFragment fragment = JCCCalendarDetailFragment.newInstance();
                fragment.dataSource = json;
                fragment.title = title;

                // The fragment must be hosted in a `JCCPageContainer`; otherwise the cast throws
                // and the catch below logs it.
                JCCPageContainer container = (JCCPageContainer)this.fragment.getParentFragment();
                container.pushFragment(fragment, true);
            }
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
    }

    // -------------------------------------------------------------------------------
    //
    // translate
    //
    // -------------------------------------------------------------------------------
    public void doTranslation() {
        // prepare.
        this.fragment.presentIndicator();

        // undo.
        if (this.didTranslate) {
            // While translated, the call switches back to the original rows instead of translating
            // again.
            this.undoTranslate();
            return;
        }

        // translate from on memory.
        if (this.translated != null) {
            this.didTranslate = true;

            // If building the cached translation fails, the error is logged and execution falls
            // through to a fresh translation request.
            try {
                JCCJSONCalendar calendar = (JCCJSONCalendar)this.fragment.response.get();
                this.dataSource = calendar.getTranslatedDataSource(this.translated);

                this.reloadData();
                return;
            } catch (Exception e) {
                Log.e(TAG, "Translation on memory occured error.");
            }
        }

        // translate.
        List<String> sources = this.fragment.response.getSortedJCCListTranslateSources();
        // The title goes last so that its translation is the final element of the result.
        if (sources != null) {
            sources.add(this.fragment.title);
        }

        Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
            @Override
            public void onSucceeded(List<String> translated) {
                JCCCalendarAdapter.this.didTranslate = true;
                JCCCalendarAdapter.this.translated = translated;
                Log.e(AmazingAdapter.TAG, "" + JCCCalendarAdapter.this.translated.toString());

                JCCCalendarAdapter.this.handler.post(() -> {
                    if (!JCCCalendarAdapter.this.fragment.isAdded()) {
                        return;
                    }
                    // The translated rows are built on the handler's thread. If that fails, the
                    // list is refreshed to clear the indicator and the listener's own `onFailed`
                    // is invoked, resetting `didTranslate` and showing the failure toast.
                    try {
                        JCCJSONCalendar calendar = (JCCJSONCalendar)JCCCalendarAdapter.this.fragment.response.get();
                        JCCCalendarAdapter.this.dataSource = calendar.getTranslatedDataSource(JCCCalendarAdapter.this.translated);

                        JCCCalendarAdapter.this.reloadData();
                    } catch (Exception e) {
                        JCCCalendarAdapter.this.reloadData();
                        this.onFailed(e);
                    }
                });
            }

            @Override
            public void onFailed(Exception e) {
                Log.e(AmazingAdapter.TAG, "Translation occured error.", e);
                JCCCalendarAdapter.this.didTranslate = false;

                JCCCalendarAdapter.this.handler.post(() -> {
                    // Once the fragment is detached, neither the toast nor the refresh runs.
                    if (!JCCCalendarAdapter.this.fragment.isAdded()) {
                        return;
                    }
                    Toast.makeText(JCCCalendarAdapter.this.fragment.getActivity(), JCCCalendarAdapter.this.fragment.getString(R.string.jcc_translation_failure), Toast.LENGTH_LONG).show();
                    // Hides the indicator and rebuilds the translation button for the untranslated
                    // state.
                    JCCCalendarAdapter.this.reloadData();
                });
            }
        }, sources, "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }

    private void undoTranslate() {
        this.didTranslate = false;

        // Any error while rebuilding the original rows is only logged. `didTranslate` is already
        // false at that point, but the list and indicator are not refreshed.
        try {
            // original data.
            JCCJSONCalendar calendar = (JCCJSONCalendar)this.fragment.response.get();
            this.dataSource = calendar.getDataSource();

            this.reloadData();
        } catch (Exception e) {
            Log.e(TAG, "Translation undo occured error.", e);
        }
    }

    private void reloadData() {
        // Same refresh order as the article adapter, but without any web view step.
        this.notifyDataSetChanged();
        this.fragment.hideIndicator();
        this.fragment.setupTranslationButton();
        this.fragment.setupNavigation();
    }
}
