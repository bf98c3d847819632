/*
 * Keeps every value of a place as text, coordinates and altitude included, so each caller parses
 * what it needs; CoreMapView, for one, turns latitude and longitude into a LatLng and
 * annotationImage into a pin and a filter match. The place travels between screens as a
 * Parcelable, writing nineteen strings and then the additional list in one fixed order that the
 * private Parcel constructor reads back.
 */
package jp.minodex.core.json.minodex;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One place of the server's place response. Every value is held as a string, as the server and
 * the offline template (place_template.txt) write them; additional may be null.
 */
public class Place implements Parcelable {
    private String id;
    private String latitude;
    private String longitude;
    private String altitude;
    private String title;
    private String zipCode;
    private String address;
    private String tel;
    private String satelliteTel;
    private String fax;
    private String facility;
    private String facilityType;
    private String href;
    /**
     * storm_level and strom_level are two separate fields, each with its own getter and its own
     * slot in the parcel.
     */
    private String storm_level;
    private String strom_level;
    private String tsunami_level;
    private String annotationId;
    /**
     * Matched against filter keys and turned into a pin drawable name in CoreMapView, for example
     * ShelterPinAed to map_shelter_pin_aed.
     */
    private String annotationImage;
    private String equipment;

    /**
     * May be null; writeTypedList writes a null list as a marker that createTypedArrayList reads
     * back as null, so null survives the round trip.
     */
    private List<Additional> additional;

    public String getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAltitude() {
        return altitude;
    }

    public String getTitle() {
        return title;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getAddress() {
        return address;
    }

    public String getTel() {
        return tel;
    }

    public String getSatelliteTel() {
        return satelliteTel;
    }

    public String getFax() {
        return fax;
    }

    public String getFacility() {
        return facility;
    }

    public String getFacilityType() {
        return facilityType;
    }

    public String getHref() {
        return href;
    }

    public String getStorm_level() {
        return storm_level;
    }

    public String getStrom_level() {
        return strom_level;
    }

    public String getTsunami_level() {
        return tsunami_level;
    }

    public String getAnnotationId() {
        return annotationId;
    }

    public String getAnnotationImage() {
        return annotationImage;
    }

    public String getEquipment() {
        return equipment;
    }

    public List<Additional> getAdditional() {
        return additional;
    }

    /**
     * Leaves every field null, so every getter, getAdditional included, returns null until the
     * fields are filled.
     */
    public Place() {
    }

    /**
     * The raw Creator type still hands out Place objects, since createFromParcel and newArray are
     * declared with Place.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads the strings and then the additional list in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(altitude);
        dest.writeString(title);
        dest.writeString(zipCode);
        dest.writeString(address);
        dest.writeString(tel);
        dest.writeString(satelliteTel);
        dest.writeString(fax);
        dest.writeString(facility);
        dest.writeString(facilityType);
        dest.writeString(href);
        dest.writeString(storm_level);
        dest.writeString(strom_level);
        dest.writeString(tsunami_level);
        dest.writeString(annotationId);
        dest.writeString(annotationImage);
        dest.writeString(equipment);
        dest.writeTypedList(additional);
    }

    /**
     * A new field must be read here at the same position it is written in writeToParcel; one
     * missing or misplaced read shifts every later string into the wrong field.
     */
    private Place(Parcel in) {
        id = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        altitude = in.readString();
        title = in.readString();
        zipCode = in.readString();
        address = in.readString();
        tel = in.readString();
        satelliteTel = in.readString();
        fax = in.readString();
        facility = in.readString();
        facilityType = in.readString();
        href = in.readString();
        storm_level = in.readString();
        strom_level = in.readString();
        tsunami_level = in.readString();
        annotationId = in.readString();
        annotationImage = in.readString();
        equipment = in.readString();
        // Built with Additional.CREATOR, the creator that Additional exposes for its Parcel form.
        additional = in.createTypedArrayList(Additional.CREATOR);
    }
}
