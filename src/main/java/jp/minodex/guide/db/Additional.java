package jp.minodex.guide.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Offline copy of an additional row (title, description) of a place.
 */
@Table(name = "Additionals")
public class Additional extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "description")
    public String description;

    @Column(name = "place")
    public Place place;

    public Additional() {
        super();
    }
}
