// Stand-in for Google Play services' OnStreetViewPanoramaReadyCallback:
// StreetViewPanoramaView.getStreetViewPanoramaAsync calls it with the panorama.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {

    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
