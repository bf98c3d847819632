/*
 * Fetches one map tile image over HTTPS from the host that AppConfig supplies, and
 * HazardImageProvider wraps the result as a Tile. Each call first checks connectivity. It returns
 * null when there is no active network, on any exception, or when the request fails, and the
 * provider turns that null into NO_TILE.
 */
package jp.minodex.core.map;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.HttpClient;

public class HazardImageDownloader {
    private Context mContext;
    private String mDataID;
    private String mExtension;

    HazardImageDownloader(Context context, String dataID, String extension) {
        mContext = context;
        mDataID = dataID;
        mExtension = extension;
    }

    public byte[] execute(int x, int y, int z) {
        ConnectivityManager cm = (ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) return null;
        if (!info.isConnectedOrConnecting()) return null;

        // Path order is data ID, zoom, x, y; e.g. dataID "d" with z=5, x=6, y=10 and extension
        // "png" gives /maps/d/5/6/10.png.
        String url = "https://" + AppConfig.getInstance().getHostname() + "/maps/" + mDataID + "/" + z + "/" + x + "/" + y + "." + mExtension;
        Log.e(AppUtil.getTag(), url);
        try {
            return HttpClient.getByteArray(url, 0, true);
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
        }
        return null;
    }
}
