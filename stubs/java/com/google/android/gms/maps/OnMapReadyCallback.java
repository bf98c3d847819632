// Stand-in for Google Play services' OnMapReadyCallback: MapView.getMapAsync calls it with the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
