// Stand-in for Google Play services' LocationSource: a source of the device's location that the map
// activates while its my-location layer is on (GoogleMap.setLocationSource, setMyLocationEnabled).
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
