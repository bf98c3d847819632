// Stand-in for Google Play services' TileProvider: the map asks it, on a background thread, for the
// tile at x, y, zoom z; NO_TILE means "nothing to draw here".
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int z);
}
