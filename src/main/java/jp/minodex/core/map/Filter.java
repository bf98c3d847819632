package jp.minodex.core.map;

import java.util.List;

import jp.minodex.core.application.AppConfig;

/**
 * One place category of the map: shown while on. image is the base name of its drawables ("_on" /
 * "_off" added), key the annotationImage of the places it covers.
 */
public class Filter {

    private int id;
    private String title;
    private String image;
    private String key;
    private boolean on;

    public Filter() {
    }

    public Filter(int id, String title, String image, String key, boolean on) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.key = key;
        this.on = on;
    }

    /** The category title of the filter whose key is the given annotation image, or null. */
    public static String facilityType(String annotationImage) {
        List<Filter> filters = AppConfig.getInstance().defaultFilters();
        for (Filter filter : filters) {
            if (filter.getKey().equals(annotationImage)) {
                return filter.getTitle();
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
