/*
 * Holds one person record with its notes and carries it through Android Parcels. Most accessors
 * just store and return fields. getLastKnownLocation, getMessage and getEntryDate instead read the
 * last element of notes and fall back when that list is null or empty. writeToParcel writes
 * nineteen strings and then the notes as a Parcelable array, and the Parcel constructor reads them
 * in the same order, so the two lists must stay in step.
 */
package jp.minodex.core.json.google.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

public class Person implements Parcelable {
    private String entryDate;
    private String sourceDate;
    private String fullName;
    private String description;
    private String authorName;
    private String sex;
    private String expiryDate;
    private String familyName;
    private String personRecordId;
    private String alternateNames;
    private String age;
    private String dateOfBirth;
    private String homeNeighborhood;
    private String homeCountry;
    private String homePostalCode;
    private String homeState;
    private String homeCity;
    private String homeStreet;

    private String photoUrl;
    /**
     * May be null. After unparceling it is a fixed-size list backed by an array.
     */
    private List<Note> notes;

    public Person() {
    }

    /**
     * Parses the last note's location. "35.6,139.7" splits into two parts and gives LatLng(35.6,
     * 139.7). A null text, or one that splits into one or three parts such as "35.6" or "1,2,3",
     * gives null, as does a null or empty notes list. A part that is not a number makes
     * Double.valueOf throw NumberFormatException.
     */
    public LatLng getLastKnownLocation() {
        LatLng location = null;
        if(notes != null && notes.size() > 0) {
            String text = notes.get(notes.size() - 1).getLastKnownLocation();
            if(text == null) return null;
            String[] latlng = text.split(",");
            if(latlng.length != 2) return null;
            location = new LatLng(Double.valueOf(latlng[0]), Double.valueOf(latlng[1]));
        }
        return location;
    }

    /**
     * Returns the text of the last note, which may itself be null, or "" when notes is null or
     * empty.
     */
    public String getMessage() {
        if(notes != null && notes.size() > 0) {
            return notes.get(notes.size() - 1).getText();
        }
        return "";
    }

    /**
     * Prefers the last note's entry date to the entryDate field. The field is returned only when
     * notes is null or empty, and a null last note yields "". So while any note exists,
     * setEntryDate has no visible effect on this getter.
     */
    public String getEntryDate() {
        if(notes != null && notes.size() > 0) {
            Note note = notes.get(notes.size() - 1);
            if(note != null) {
                return note.getEntryDate();
            }
            return "";
        } else {
            return entryDate;
        }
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

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getPersonRecordId() {
        return personRecordId;
    }

    public void setPersonRecordId(String personRecordId) {
        this.personRecordId = personRecordId;
    }

    public String getAlternateNames() {
        return alternateNames;
    }

    public void setAlternateNames(String alternateNames) {
        this.alternateNames = alternateNames;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this Person.
     */
    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Must read in the same order writeToParcel writes. A single mismatch shifts every later
     * string and misreads the notes array.
     */
    public Person(Parcel p) {
        entryDate = p.readString();
        sourceDate = p.readString();
        fullName = p.readString();
        description = p.readString();
        authorName = p.readString();
        sex = p.readString();
        expiryDate = p.readString();
        familyName = p.readString();
        personRecordId = p.readString();
        alternateNames = p.readString();
        age = p.readString();
        dateOfBirth = p.readString();
        homeNeighborhood = p.readString();
        homeCountry = p.readString();
        homePostalCode = p.readString();
        homeState = p.readString();
        homeCity = p.readString();
        homeStreet = p.readString();
        photoUrl = p.readString();
        // The class loader lets the Parcel find Note's CREATOR. The elements come back typed only
        // as Parcelable.
        Parcelable[] ps = p.readParcelableArray(Note.class.getClassLoader());
        // copyOf into Note[] casts each element. A null array leaves notes null. Otherwise
        // Arrays.asList gives a list backed by that array: set works, but add and remove throw
        // UnsupportedOperationException.
        notes = ps == null ? null : Arrays.asList(Arrays.copyOf(ps, ps.length, Note[].class));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(entryDate);
        dest.writeString(sourceDate);
        dest.writeString(fullName);
        dest.writeString(description);
        dest.writeString(authorName);
        dest.writeString(sex);
        dest.writeString(expiryDate);
        dest.writeString(familyName);
        dest.writeString(personRecordId);
        dest.writeString(alternateNames);
        dest.writeString(age);
        dest.writeString(dateOfBirth);
        dest.writeString(homeNeighborhood);
        dest.writeString(homeCountry);
        dest.writeString(homePostalCode);
        dest.writeString(homeState);
        dest.writeString(homeCity);
        dest.writeString(homeStreet);
        dest.writeString(photoUrl);
        // A null list is written as a null array, so the reader gets null back and not an empty
        // list. Each Note writes itself through its own writeToParcel, with flags passed on.
        dest.writeParcelableArray(notes == null ? null : notes.toArray(new Note[notes.size()]), flags);
    }

    /**
     * Parcel uses this to rebuild Persons, including the elements of the array that Pfif writes.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Person createFromParcel(Parcel p) {
            return new Person(p);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    /**
     * dateOfBirth and the home address fields are carried through writeToParcel and the Parcel
     * constructor, but have no logic beyond get and set.
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getHomeCountry() {
        return homeCountry;
    }

    public void setHomeCountry(String homeCountry) {
        this.homeCountry = homeCountry;
    }

    public String getHomeNeighborhood() {
        return homeNeighborhood;
    }

    public void setHomeNeighborhood(String homeNeighborhood) {
        this.homeNeighborhood = homeNeighborhood;
    }

    public String getHomePostalCode() {
        return homePostalCode;
    }

    public void setHomePostalCode(String homePostalCode) {
        this.homePostalCode = homePostalCode;
    }

    public String getHomeState() {
        return homeState;
    }

    public void setHomeState(String homeState) {
        this.homeState = homeState;
    }

    public String getHomeCity() {
        return homeCity;
    }

    public void setHomeCity(String homeCity) {
        this.homeCity = homeCity;
    }

    public String getHomeStreet() {
        return homeStreet;
    }

    public void setHomeStreet(String homeStreet) {
        this.homeStreet = homeStreet;
    }
}
