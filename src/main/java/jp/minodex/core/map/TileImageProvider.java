package jp.minodex.core.map;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * TileProvider implement of TileImage.
 */
public class TileImageProvider implements TileProvider {

    private static final int DEFAULT_WIDTH = 256;
    private static final int DEFAULT_HEIGHT = 256;
    private static final String DEFAULT_TYPE = "map";
    private static final String DEFAULT_DATA_ID = "std";
    private static final String DEFAULT_EXTENSION = "png";

    private Context mContext;
    private int mWidth;
    private int mHeight;
    private String mType;
    private String mDataID;
    private String mExtension;
    private TileImageStorage mStorage;
    private TileImageDownloader mDownloader;
    private boolean isVisible;

    /**
     * @param context android context
     *
     * NOTE: Parameters are fixed as following.
     * - type is "map".
     * - dataID is "std".
     * - extension is "png"
     */
    public TileImageProvider(Context context){
        mContext = context;
        mWidth = DEFAULT_WIDTH;
        mHeight = DEFAULT_HEIGHT;
        mType = DEFAULT_TYPE;
        mDataID = DEFAULT_DATA_ID;
        mExtension = DEFAULT_EXTENSION;

        // Create storage and downloader
        mStorage = new TileImageStorage(mContext, mType, mDataID);
        // The downloader writes into this same storage instance, so tiles it fetches are found by
        // later getTile calls.
        mDownloader = new TileImageDownloader(mContext, mStorage, mDataID, mExtension);

        // always visible
        isVisible = true;
    }

    /**
     * @param context android context
     * @param width tile width
     * @param height tile height
     * @param type tile type
     * @param dataID tile data ID ("ort" uses jpg, others png)
     */
    public TileImageProvider(Context context, int width, int height, String type, String dataID){
        mContext = context;
        mWidth = width;
        mHeight = height;
        mType = type;
        mDataID = dataID;
        mExtension = DEFAULT_EXTENSION;

        // overwrite extension
        if (mDataID.equals("ort")) {
            mExtension = "jpg";
        }

        // Create storage and downloader
        mStorage = new TileImageStorage(mContext, mType, mDataID);
        mDownloader = new TileImageDownloader(mContext, mStorage, mDataID, mExtension);

        // always visible
        isVisible = true;
    }

    /**
     * A stored tile is always preferred, and only a missing file triggers a download. An existing
     * file that reads as null or empty yields NO_TILE and is not fetched again.
     */
    @Override
    public Tile getTile(int x, int y, int z) {
        Tile tile = null;
        byte[] bytes = null;

        // Try to load from storage
        if (mStorage.isFileExists((x), (y), (z))) {
            bytes = mStorage.load((x), (y), (z));
            if (bytes == null || bytes.length <= 0) {
                return NO_TILE;
            }

            if (isVisible) {
                tile = new Tile(mWidth, mHeight, bytes);
            } else {
                tile = NO_TILE;
            }
        }
        else { // Try downloading image from web.
            byte[] raw = mDownloader.execute((x), (y), (z));
            if (raw == null || raw.length <= 0) return NO_TILE;

            if (isVisible) {
                tile = new Tile(mWidth, mHeight, raw);
            } else {
                tile = NO_TILE;
            }
        }

        return tile;
    }

    public TileImageDownloader getDownloader() {
        return mDownloader;
    }

    public String getType() {
        return mType;
    }

    /**
     * A hidden provider still loads and downloads tiles but hands NO_TILE to the map.
     */
    public void setVisible(boolean visible) {
        isVisible = visible;
    }
}
