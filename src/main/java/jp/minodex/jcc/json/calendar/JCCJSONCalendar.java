/*
 * Keeps a calendar response as raw JSON text and turns it into a flat list of per-date objects.
 * getDataSource and getTranslatedDataSource both parse the text again on each call, walk the
 * "topicsList" array, and for each element take its child objects in sorted key order. The
 * translated variant also overwrites subject and ext_col_01 with strings from a given list. One
 * cursor into that list serves both keys, so the list must follow the same order in which the walk
 * meets non-empty values. The parcel form writes the superclass state, then json.
 */
package jp.minodex.jcc.json.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.jcc.adapter.JCCCalendarAdapter;
import jp.minodex.jcc.net.JCCResponseContent;

import org.json.JSONArray;
import org.json.JSONObject;

public class JCCJSONCalendar extends JCCResponseContent implements Parcelable {

    /**
     * Raw response text; the objects returned below are built from it on demand.
     */
    public String json;

    public JCCJSONCalendar(String jsonString) {
        super();
        this.json = jsonString;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(this.json);
    }

    /**
     * Reads only the json string back.
     */
    protected JCCJSONCalendar(Parcel in) {
        super();
        this.json = in.readString();
    }

    /**
     * topicsListの各日付のデータをキー順に並べて取得
     */
    public List<JSONObject> getDataSource() throws Exception {

        // Each call parses afresh, so changes to the returned objects never reach json.
        JSONObject jsonObject = new JSONObject(this.json);
        // Throws JSONException if topicsList is missing or is not an array.
        JSONArray jsonArray = jsonObject.getJSONArray("topicsList");
        Log.e(AppUtil.getTag(), "" + jsonArray.toString());
        List<JSONObject> dateList = new ArrayList<JSONObject>();
        for (int position = 0; position < jsonArray.length(); position++) {
            // Each array element must be a JSON object, or the cast throws.
            JSONObject date = (JSONObject) jsonArray.get(position);
            Iterator<String> iterator = date.keys();
            List<String> sortKeys = new ArrayList<String>();
            while (iterator.hasNext()) {
                sortKeys.add(iterator.next());
            }
            // Sorts as strings, not numbers, so keys "10", "2" and "9" come out in exactly that
            // order.
            Collections.sort(sortKeys);
            for (int i = 0; i < sortKeys.size(); i++) {
                // Throws if any value under a key is not a JSON object.
                dateList.add(date.getJSONObject(sortKeys.get(i)));
            }
        }
        return dateList;
    }

    /**
     * 翻訳後のデータを取得
     * subjectとext_col_01を翻訳済みリストの値で順に置き換える
     */
    public List<JSONObject> getTranslatedDataSource(List<String> translatedSourceList) throws Exception {

        JSONObject jsonObject = new JSONObject(this.json);
        JSONArray jsonArray = jsonObject.getJSONArray("topicsList");
        Log.e(AppUtil.getTag(), "" + jsonArray.toString());
        List<JSONObject> dateList = new ArrayList<JSONObject>();
        // Advances only when a translated string is used, and is shared by subject and ext_col_01.
        int translatedPosition = 0;
        for (int position = 0; position < jsonArray.length(); position++) {
            JSONObject date = (JSONObject) jsonArray.get(position);
            Iterator<String> iterator = date.keys();
            List<String> sortKeys = new ArrayList<String>();
            while (iterator.hasNext()) {
                sortKeys.add(iterator.next());
            }
            Collections.sort(sortKeys);
            for (int i = 0; i < sortKeys.size(); i++) {
                JSONObject dateObject = date.getJSONObject(sortKeys.get(i));
                // subject
                if (dateObject.has("subject")) {
                    Object subject = dateObject.get("subject");
                    // Replaces subject only when it is an array, JCCCalendarAdapter.getSubject
                    // gives non-empty text for it, and the list still has an entry at the cursor.
                    if (subject instanceof JSONArray &&
                            JCCCalendarAdapter.getSubject((JSONArray) subject).length() > 0 && translatedSourceList != null && translatedSourceList.size() > translatedPosition) {
                        List<String> translatedData = new ArrayList<String>();
                        translatedData.add(translatedSourceList.get(translatedPosition));
                        // The new subject is a one-element array holding the translated string.
                        // For example, with the list ["A","B","C"], an item with both keys gets A
                        // and B, and a following item with only ext_col_01 gets C.
                        JSONArray jsonSubject = new JSONArray(translatedData);
                        dateObject.put("subject", jsonSubject);
                        translatedPosition++;
                    }
                }
                // ext_col_01
                if (dateObject.has("ext_col_01") && dateObject.getString("ext_col_01").length() != 0) {
                    // When the list is null or used up, the remaining values keep their source
                    // text.
                    if (translatedSourceList != null && translatedSourceList.size() > translatedPosition) {
                        dateObject.put("ext_col_01", translatedSourceList.get(translatedPosition));
                        translatedPosition++;
                    }
                }
                // Every object is added whether or not it changed, so the result has the same
                // length and order as getDataSource.
                dateList.add(dateObject);
            }
        }
        return dateList;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<JCCJSONCalendar> CREATOR = new Parcelable.Creator<JCCJSONCalendar>() {

        @Override
        public JCCJSONCalendar createFromParcel(Parcel in) {
            return new JCCJSONCalendar(in);
        }

        @Override
        public JCCJSONCalendar[] newArray(int size) {
            return new JCCJSONCalendar[size];
        }
    };
}
