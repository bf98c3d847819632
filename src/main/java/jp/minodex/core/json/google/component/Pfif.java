/*
 * Wraps a namespace string and a list of Person records so the whole set can pass through an
 * Android Parcel. writeToParcel writes xmlns and then the persons as a Parcelable array, with each
 * Person writing its own strings and notes. The Parcel constructor reads them back in that order
 * through Person's CREATOR.
 */
package jp.minodex.core.json.google.component;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class Pfif implements Parcelable {
    private String xmlns;
    private List<Person> persons;

    public Pfif() {
    }

    public String getXmlns() {
        return xmlns;
    }

    public void setXmlns(String xmlns) {
        this.xmlns = xmlns;
    }

    public List<Person> getPersons() {
        return persons;
    }

    public void setPersons(List<Person> persons) {
        this.persons = persons;
    }

    /**
     * Reads xmlns first and then the array, matching the order in writeToParcel.
     */
    public Pfif(Parcel p) {
        xmlns = p.readString();
        Parcelable[] ps = p.readParcelableArray(Person.class.getClassLoader());
        // A null array stays null. Otherwise the Parcelables are cast into a Person[] and wrapped
        // in a fixed-size list, so add and remove on it throw UnsupportedOperationException.
        persons = ps == null ? null : Arrays.asList(Arrays.copyOf(ps, ps.length, Person[].class));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(xmlns);
        // Converts the list to an array for writing. A null list is written as null so it
        // round-trips as null.
        dest.writeParcelableArray(persons == null ? null : persons.toArray(new Person[persons.size()]), flags);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Pfif createFromParcel(Parcel p) {
            return new Pfif(p);
        }

        @Override
        public Pfif[] newArray(int size) {
            return new Pfif[size];
        }
    };
}
