/*
 * Holds one item as plain String fields (ids, timestamps, commons_category, detail texts, pn
 * texts, counts) plus a list of Attachment, and lets Android pass it between components as a
 * Parcelable. writeToParcel writes the seventeen strings and then the attachment array, and the
 * private Parcel constructor, reached through CREATOR, reads them back in that same order. The two
 * getTranslate methods collect selected texts, each passed through AppUtil.getSanitizedString,
 * into ordered lists for translation.
 */
package jp.minodex.core.json.commons;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.minodex.core.application.AppUtil;

public class Commons implements Parcelable {
    private String id;
    private String created_at;
    private String updated_at;
    private String commons_category;
    private String commons_jisX0402;
    private String detail_body;
    private String detail_subtitle;
    private String detail_title;
    private String detail_url;
    private String feed_label;
    private String feed_level;
    /**
     * Counts are kept as String like every other scalar field, and nothing in this class parses
     * them.
     */
    private String number_of_error;
    private String number_of_sent;
    private String pn_body;
    private String pn_title;
    private String sent_at;
    private String source_type;

    /**
     * May be null, and a null list stays null after a parcel round trip. A list rebuilt from a
     * parcel comes from Arrays.asList, so it is fixed-size and add or remove throws
     * UnsupportedOperationException.
     */
    private List<Attachment> attachments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getCommons_category() {
        return commons_category;
    }

    public void setCommons_category(String commons_category) {
        this.commons_category = commons_category;
    }

    public String getCommons_jisX0402() {
        return commons_jisX0402;
    }

    public void setCommons_jisX0402(String commons_jisX0402) {
        this.commons_jisX0402 = commons_jisX0402;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getDetail_subtitle() {
        return detail_subtitle;
    }

    public void setDetail_subtitle(String detail_subtitle) {
        this.detail_subtitle = detail_subtitle;
    }

    public String getDetail_body() {
        return detail_body;
    }

    public void setDetail_body(String detail_body) {
        this.detail_body = detail_body;
    }

    public String getDetail_title() {
        return detail_title;
    }

    public void setDetail_title(String detail_title) {
        this.detail_title = detail_title;
    }

    public String getDetail_url() {
        return detail_url;
    }

    public void setDetail_url(String detail_url) {
        this.detail_url = detail_url;
    }

    public String getFeed_label() {
        return feed_label;
    }

    public void setFeed_label(String feed_label) {
        this.feed_label = feed_label;
    }

    public String getFeed_level() {
        return feed_level;
    }

    public void setFeed_level(String feed_level) {
        this.feed_level = feed_level;
    }

    public String getNumber_of_error() {
        return number_of_error;
    }

    public void setNumber_of_error(String number_of_error) {
        this.number_of_error = number_of_error;
    }

    public String getNumber_of_sent() {
        return number_of_sent;
    }

    public void setNumber_of_sent(String number_of_sent) {
        this.number_of_sent = number_of_sent;
    }

    public String getPn_body() {
        return pn_body;
    }

    public void setPn_body(String pn_body) {
        this.pn_body = pn_body;
    }

    public String getPn_title() {
        return pn_title;
    }

    public void setPn_title(String pn_title) {
        this.pn_title = pn_title;
    }

    public String getSent_at() {
        return sent_at;
    }

    public void setSent_at(String sent_at) {
        this.sent_at = sent_at;
    }

    public String getSource_type() {
        return source_type;
    }

    public void setSource_type(String source_type) {
        this.source_type = source_type;
    }

    public List<Attachment> getAttachments() { return attachments; }

    public void setAttachments(List<Attachment> attachments) { this.attachments = attachments; }


    public Commons() { }

    // parcelableをサポートするのに必要
    public static final Creator CREATOR = new Creator() {
        // Delegates to the private constructor, which relies on the field order used by
        // writeToParcel.
        public Commons createFromParcel(Parcel in) {
            return new Commons(in);
        }

        public Commons[] newArray(int size) {
            return new Commons[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence of writes is the parcel format and must match the reads in the private
        // constructor one for one, so a new field has to go at the same position in both methods
        // or every later field shifts.
        dest.writeString(id);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(commons_category);
        dest.writeString(commons_jisX0402);
        dest.writeString(detail_body);
        dest.writeString(detail_subtitle);
        dest.writeString(detail_title);
        dest.writeString(detail_url);
        dest.writeString(feed_label);
        dest.writeString(feed_level);
        dest.writeString(number_of_error);
        dest.writeString(number_of_sent);
        dest.writeString(pn_body);
        dest.writeString(pn_title);
        dest.writeString(sent_at);
        dest.writeString(source_type);

        // writeParcelableArray takes an array, so the list is copied into Attachment[]. A null
        // list is written as a null array, while an empty list becomes an empty array and reads
        // back as an empty list.
        dest.writeParcelableArray(attachments == null ? null : attachments.toArray(new Attachment[0]), flags);
    }

    private Commons(Parcel in) {
        id = in.readString();
        created_at = in.readString();
        updated_at = in.readString();
        commons_category = in.readString();
        commons_jisX0402 = in.readString();
        detail_body = in.readString();
        detail_subtitle = in.readString();
        detail_title = in.readString();
        detail_url = in.readString();
        feed_label = in.readString();
        feed_level = in.readString();
        number_of_error = in.readString();
        number_of_sent = in.readString();
        pn_body = in.readString();
        pn_title = in.readString();
        sent_at = in.readString();
        source_type = in.readString();
        // Attachment's class loader is passed so the parcel can recreate Attachment objects; the
        // result comes back typed as a Parcelable array.
        Object[] _attachments = in.readParcelableArray(Attachment.class.getClassLoader());
        if (_attachments != null) {
            // A direct cast of the returned array to Attachment[] would fail at runtime, so
            // Arrays.copyOf builds a real Attachment[] of the same length first.
            attachments = Arrays.asList(Arrays.copyOf(_attachments, _attachments.length, Attachment[].class));
        }
    }

    /**
     * Always returns three entries in the order detail_title, detail_subtitle, detail_body, so a
     * translated result can only be matched back to its field by position.
     */
    public List<String> getTranslateSources() {
        List<String> sources = new ArrayList<>();
        sources.add(AppUtil.getSanitizedString(getDetail_title()));
        sources.add(AppUtil.getSanitizedString(getDetail_subtitle()));
        sources.add(AppUtil.getSanitizedString(getDetail_body()));
        return sources;
    }

    /**
     * Returns exactly two entries, pn_title then pn_body, matched back by position.
     */
    public List<String> getTranslateMoreSources() {
        List<String> sources = new ArrayList<>();
        sources.add(AppUtil.getSanitizedString(getPn_title()));
        sources.add(AppUtil.getSanitizedString(getPn_body()));
        return sources;
    }
}
