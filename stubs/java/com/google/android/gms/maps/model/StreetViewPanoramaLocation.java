// Stand-in for Google Play services' StreetViewPanoramaLocation: the panorama found at a position.
// No Street View imagery can be had here, so none is ever made (StreetViewPanorama.getLocation()
// answers null, as for a place without Street View).
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {

    private StreetViewPanoramaLocation() {
    }
}
