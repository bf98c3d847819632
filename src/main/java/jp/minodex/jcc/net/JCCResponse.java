/*
 * Wraps one parsed response object so it can pass through a Parcel, and pulls from it an ordered
 * list of display strings chosen by its concrete type. getSortedJCCListTranslateSources checks the
 * content's type and hands off to one of five extractors. Each extractor builds a new list in the
 * order of its source data, mostly running strings through AppUtil.getSanitizedString. Parceling
 * writes only the content; the private Parcel constructor reads it back.
 */
package jp.minodex.jcc.net;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.jcc.adapter.JCCCalendarAdapter;
import jp.minodex.jcc.json.article.JCCJSONArticle;
import jp.minodex.jcc.json.calendar.JCCJSONCalendar;
import jp.minodex.jcc.json.group.JCCJSONGroup;
import jp.minodex.jcc.json.group.component.JCCJSONGroupComponentTopicsGroup;
import jp.minodex.jcc.json.group_tab.JCCJSONGroupTab;
import jp.minodex.jcc.json.topics_list.JCCJSONTopicsList;
import jp.minodex.jcc.json.topics_list.component.JCCJSONTopicsListComponentTopic;

import org.json.JSONArray;
import org.json.JSONObject;

public class JCCResponse<T extends JCCResponseContent & Parcelable > implements Parcelable
{
    /**
     * Rebuilds a response through the private Parcel constructor; the raw Creator type means no
     * generic content type is checked on the way back.
     */
    public static final Creator CREATOR = new Creator()
    {
        @Override
        public JCCResponse createFromParcel(Parcel source)
        {
            return new JCCResponse(source);
        }

        @Override
        public JCCResponse[] newArray(int size)
        {
            return new JCCResponse[size];
        }
    };

    ////////////////////////////////////
    //Private Instance properties
    ////////////////////////////////////
    private T content;

    ////////////////////////////////////
    //Public instance methods
    ////////////////////////////////////
    public JCCResponse(T content)
    {
        this.content = content;
    }

    /**
     * Returns the wrapped content as given to the constructor, so it can be null.
     */
    public T get()
    {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeParcelable stores the content's class name with its data, which lets readParcelable
        // recreate the exact subclass.
        dest.writeParcelable(content, flags);
    }

    @SuppressWarnings("unchecked")
    private JCCResponse(Parcel parcel)
    {
        // Uses the JCCResponseContent class loader to resolve the stored content class; reading
        // must stay in step with what writeToParcel writes.
        this.content = parcel.readParcelable(JCCResponseContent.class.getClassLoader());
    }


    /**
     * The first matching type wins; null content or any other type falls through every instanceof
     * check and yields null.
     */
    public List<String> getSortedJCCListTranslateSources(){
        if(this.get() instanceof JCCJSONGroup){
            return this.getSortedJCCGroupTranslateSources();
        }else if(this.get() instanceof JCCJSONGroupTab){
            return this.getSortedJCCGroupTabTranslateSources();
        }else if(this.get() instanceof JCCJSONTopicsList){
            return this.getSortedJCCTopicsListTranslateSources();
        }else if(this.get() instanceof JCCJSONCalendar){
            return this.getSortedJCCCalendarTranslateSources();
        }else if(this.get() instanceof JCCJSONArticle){
            return this.getSortedJCCArticleTranslateSources();
        }
        return null;
    }


    /**
     * One entry per topics group, in list order; casting fails with ClassCastException if the
     * content is not a JCCJSONGroup.
     */
    public List<String> getSortedJCCGroupTranslateSources(){
        List<String> sources = new ArrayList<>();
        for(JCCJSONGroupComponentTopicsGroup topicsGroup : ((JCCJSONGroup) this.get()).ixsavel_topics_group){
            sources.add(AppUtil.getSanitizedString(topicsGroup.group_nm));
        }
        return sources;
    }

    public List<String> getSortedJCCGroupTabTranslateSources(){
        List<String> sources = new ArrayList<>();
        JCCJSONGroupTab json = (JCCJSONGroupTab)this.get();
        // Order follows the key iteration of categories, so the result's order depends on that
        // map's own ordering.
        for(Integer key : json.categories.keySet()){
            sources.add(AppUtil.getSanitizedString(json.categories.get(key).category_nm));
        }
        return sources;
    }

    public List<String> getSortedJCCTopicsListTranslateSources(){
        List<String> sources = new ArrayList<>();

        for(JCCJSONTopicsListComponentTopic topic : ((JCCJSONTopicsList) this.get()).topicsList){
            sources.add(AppUtil.getSanitizedString(topic.subject));
        }

        return sources;
    }
    /**
     * Re-parses the raw JSON text rather than using parsed fields, walking each day object in
     * topicsList.
     */
    public List<String> getSortedJCCCalendarTranslateSources(){
        List<String> sources = new ArrayList<>();
        JCCJSONCalendar json = (JCCJSONCalendar)this.get();
        try {
            JSONObject jsonObject = new JSONObject(json.json);
            JSONArray jsonArray = jsonObject.getJSONArray("topicsList");
            Log.e(AppUtil.getTag(),"" + jsonArray.toString());
            List<String> keyStrings = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject dayEntry = (JSONObject)jsonArray.get(i);
                Iterator iterator = dayEntry.keys();
                List<String> keys = new ArrayList<>();
                while (iterator.hasNext()) {
                    keys.add((String)iterator.next());
                }
                // Keys sort as strings, not numbers, so "10" comes before "9".
                Collections.sort(keys);
                for (int n = 0; n < keys.size(); ++n) {
                    JSONObject topic = dayEntry.getJSONObject(keys.get(n));
                    if (topic.has("subject")) {
                        Object subject = topic.get("subject");
                        // Only array-valued subjects count, joined by
                        // JCCCalendarAdapter.getSubject; an empty join adds nothing.
                        if(subject instanceof JSONArray){
                            String string =  JCCCalendarAdapter.getSubject((JSONArray)subject);
                            if(string.length() > 0){
                                sources.add(AppUtil.getSanitizedString(string));
                            }

                        }

                    }
                    // A non-empty ext_col_01 is added after the same topic's subject, giving at
                    // most two entries per topic.
                    if (topic.has("ext_col_01") && topic.getString("ext_col_01").length() != 0) {
                        sources.add(topic.getString("ext_col_01"));
                    }
                }

            }
        }catch (Exception ex){
            // Any parse or cast failure drops everything collected so far and returns null, not a
            // partial list.
            return null;
        }
        return sources;
    }
    public List<String> getSortedJCCArticleTranslateSources(){
        List<String> sources = new ArrayList<>();
        JCCJSONArticle json = (JCCJSONArticle)this.get();
        List<String> ext_col_02_texts = new ArrayList<>();
        ext_col_02_texts = json.getExtCol02Parts();
        // A null parts list gives an empty result rather than null.
        if (ext_col_02_texts != null) {
            for (String ext_text : ext_col_02_texts) {
                sources.add(AppUtil.getSanitizedString(ext_text));
            }
        }
        return sources;
    }
}
