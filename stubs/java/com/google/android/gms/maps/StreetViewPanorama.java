// Stand-in for Google Play services' StreetViewPanorama. No Street View imagery can be had here, so
// every position is one without a panorama: getLocation() answers null, as Street View does there.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanorama {

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
    }

    public StreetViewPanoramaLocation getLocation() {
        return null;
    }
}
