// Stand-in for Google Play services' CameraUpdate: a camera move (made by CameraUpdateFactory) that
// GoogleMap.moveCamera / animateCamera apply to the current camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
