/*
 * Holds a marker's position, title, snippet, attached Place, callout flag and type string, and
 * lets the set travel through a Parcel. writeToParcel and the Parcel constructor are a pair that
 * must handle the same fields in the same order. CREATOR hands that constructor to the Android
 * framework when it rebuilds instances. The four-argument constructor sets the callout on and the
 * type to the normal string; setType can switch it to one of the two AR type strings.
 */
package jp.minodex.core.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.json.minodex.Place;

/**
 * マーカーに表示するコンテンツと地理情報を保持するクラス
 */
public class MarkerExtra implements Parcelable {
    public static String MARKER_EXTRA_TYPE_NORMAL = "normal";
    public static String MARKER_EXTRA_TYPE_AR_HOME = "ar_home";
    public static String MARKER_EXTRA_TYPE_AR_INDICATOR = "ar_indicator";

    private LatLng latLng;
    private String title;
    private String snippet;
    private Place place;
    private Boolean hasCallout;
    private String type;

    /**
     * The framework looks up this static field by name to unparcel MarkerExtra objects, so it must
     * stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public MarkerExtra createFromParcel(Parcel source) {
            return new MarkerExtra(source);
        }

        @Override
        public MarkerExtra[] newArray(int size) {
            return new MarkerExtra[size];
        }
    };

    public MarkerExtra() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: title, snippet, latitude,
     * longitude, place, callout byte, type; any mismatch shifts every later value.
     */
    public MarkerExtra(Parcel source) {
        this.title = source.readString();
        this.snippet = source.readString();
        double latitude = source.readDouble();
        double longitude = source.readDouble();
        this.latLng = new LatLng(latitude, longitude);
        this.place = source.readParcelable(Place.class.getClassLoader());
        // The Boolean travels as one byte, 1 or 0, and any non-zero byte reads back as true.
        this.hasCallout = (source.readByte() != 0);
        this.type = source.readString();
    }

    public MarkerExtra(LatLng latLng, String title, String snippet, Place place) {
        this.latLng = latLng;
        this.title = title;
        this.snippet = snippet;
        this.place = place;
        this.hasCallout = true;
        this.type = MarkerExtra.MARKER_EXTRA_TYPE_NORMAL;
    }

    public LatLng getLatLng() {
        return latLng;
    }
    public String getTitle() {
        return title;
    }
    public String getSnippet() {
        return snippet;
    }
    public Place getPlace() {
        return place;
    }
    public void setHasCallout(Boolean hasCallout) {
        this.hasCallout = hasCallout;
    }
    public Boolean hasCallout() {
        return hasCallout;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(snippet);
        dest.writeDouble(latLng.latitude);
        dest.writeDouble(latLng.longitude);
        dest.writeParcelable(place, flags);
        dest.writeByte((byte)(hasCallout ? 1 : 0));
        dest.writeString(type);
    }
}
