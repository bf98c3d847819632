/*
 * Maps the Places table through ActiveAndroid: each public field is a column of the same name, and
 * every one is a String, so coordinates and levels must be parsed by whoever reads them.
 */
package jp.minodex.guide.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Offline copy of a place from the last place responses (PlaceFetcher, HomeFragment), restored
 * when the app is offline. Values are kept as the response gives them.
 */
@Table(name = "Places")
public class Place extends Model {

    /**
     * An ordinary column; the row's own key is the id that Model manages.
     */
    @Column(name = "identifier")
    public String identifier;

    @Column(name = "latitude")
    public String latitude;

    @Column(name = "longitude")
    public String longitude;

    @Column(name = "altitude")
    public String altitude;

    @Column(name = "title")
    public String title;

    @Column(name = "zipCode")
    public String zipCode;

    @Column(name = "address")
    public String address;

    @Column(name = "tel")
    public String tel;

    @Column(name = "facility")
    public String facility;

    @Column(name = "facilityType")
    public String facilityType;

    @Column(name = "href")
    public String href;

    @Column(name = "storm_level")
    public String storm_level;

    @Column(name = "strom_level")
    public String strom_level;

    @Column(name = "tsunami_level")
    public String tsunami_level;

    @Column(name = "annotationId")
    public String annotationId;

    /**
     * Filter.facilityType looks up the filter whose key equals this value.
     */
    @Column(name = "annotationImage")
    public String annotationImage;

    @Column(name = "equipment")
    public String equipment;

    /**
     * ActiveAndroid builds rows from query results through this no-arg constructor.
     */
    public Place() {
        super();
    }
}
