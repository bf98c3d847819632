// Stand-in for Google Play services' MapsInitializer: the map fragments call initialize before they
// use the map. The stand-in map needs no set-up, so there is nothing to do.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
