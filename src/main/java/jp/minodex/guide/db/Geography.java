package jp.minodex.guide.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Cache of list responses, one row per request URL (GeographyAdapter, CommonsOtherLocalAdapter).
 */
@Table(name = "Geography")
public class Geography extends Model {

    @Column(name = "URL")
    public String URL;

    @Column(name = "result")
    public String result;

    public Geography() {
        super();
    }
}
