package jp.minodex.core.map;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * TileProvider implementation for hazard map images.
 */
public class HazardImageProvider implements TileProvider {

    /**
     * Every tile is declared 256x256 and the downloaded bytes are passed to Tile as they are.
     */
    private static final int DEFAULT_WIDTH = 256;
    private static final int DEFAULT_HEIGHT = 256;

    private Context mContext;
    private int mWidth;
    private int mHeight;
    private String mDataID;
    private String mExtension;
    private HazardImageDownloader mDownloader;
    private boolean isVisible;

    /**
     * @param context android context
     * @param dataID data ID of the hazard map
     * @param extension image file extension
     */
    public HazardImageProvider(Context context, String dataID, String extension){
        mContext = context;
        mWidth = DEFAULT_WIDTH;
        mHeight = DEFAULT_HEIGHT;
        mDataID = dataID;
        mExtension = extension;

        // Create downloader
        mDownloader = new HazardImageDownloader(mContext, mDataID, mExtension);

        // always visible
        isVisible = true;
    }

    /**
     * The returned tile comes straight from the network each time, and nothing is cached here.
     */
    @Override
    public Tile getTile(int x, int y, int z) {
        Tile tile = null;

        // Try downloading image from web.
        byte[] raw = mDownloader.execute(x, y, z);
        // A failed or empty download returns NO_TILE rather than null, so the map treats that spot
        // as having no tile.
        if (raw == null || raw.length <= 0) return NO_TILE;

        if (isVisible) {
            tile = new Tile(mWidth, mHeight, raw);
        } else {
            tile = NO_TILE;
        }

        return tile;
    }
}
