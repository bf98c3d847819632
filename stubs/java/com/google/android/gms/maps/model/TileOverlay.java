// Stand-in for Google Play services' TileOverlay: a tile layer that GoogleMap.addTileOverlay put on the
// map; the map asks its TileProvider for tiles until remove().
package com.google.android.gms.maps.model;

import java.util.Map;

public final class TileOverlay {

    private final Map<TileOverlay, ?> map;
    private final float zIndex;

    /** Made by GoogleMap.addTileOverlay, which passes its overlays (each with its provider). */
    public TileOverlay(TileOverlayOptions options, Map<TileOverlay, ?> map) {
        this.map = map;
        this.zIndex = options.zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        map.remove(this);
    }
}
