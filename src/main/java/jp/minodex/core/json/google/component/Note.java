/*
 * Holds the string fields of one note and carries them through Android Parcels. writeToParcel
 * writes the eight fields in a fixed order, and the Parcel constructor reads them back in that
 * same order, so CREATOR can rebuild an equal Note. Adding or reordering a field means changing
 * both lists together. Setters store values without checks, so any field may be null.
 */
package jp.minodex.core.json.google.component;

import android.os.Parcel;
import android.os.Parcelable;

public class Note implements Parcelable {
    private String entryDate;
    private String sourceDate;
    /**
     * Person.getLastKnownLocation reads this from the last note and parses it as two
     * comma-separated numbers, "lat,lon".
     */
    private String lastKnownLocation;
    private String text;
    private String authorName;
    private String personRecordId;
    private String noteRecordId;
    private String photoUrl;

    /**
     * Every field starts null until a setter or the Parcel constructor fills it.
     */
    public Note() {
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public String getSourceDate() {
        return sourceDate;
    }

    public void setSourceDate(String sourceDate) {
        this.sourceDate = sourceDate;
    }

    public String getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(String lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getPersonRecordId() {
        return personRecordId;
    }

    public void setPersonRecordId(String personRecordId) {
        this.personRecordId = personRecordId;
    }

    public String getNoteRecordId() {
        return noteRecordId;
    }

    public void setNoteRecordId(String noteRecordId) {
        this.noteRecordId = noteRecordId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. One read out of place
     * shifts every later field into the wrong member.
     */
    public Note(Parcel p) {
        entryDate = p.readString();
        sourceDate = p.readString();
        lastKnownLocation = p.readString();
        text = p.readString();
        authorName = p.readString();
        personRecordId = p.readString();
        noteRecordId = p.readString();
        photoUrl = p.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no special objects such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString also encodes null, so null fields come back as null rather than as empty
        // strings.
        dest.writeString(entryDate);
        dest.writeString(sourceDate);
        dest.writeString(lastKnownLocation);
        dest.writeString(text);
        dest.writeString(authorName);
        dest.writeString(personRecordId);
        dest.writeString(noteRecordId);
        dest.writeString(photoUrl);
    }

    /**
     * Parcel uses this to rebuild Notes, including each element of the notes array that Person
     * writes. newArray lets it allocate a typed Note array.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Note createFromParcel(Parcel p) {
            return new Note(p);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };
}
