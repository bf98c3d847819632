/*
 * Downloads map tiles from a public xyz tile server and caches them through TileImageStorage.
 * execute fetches one tile synchronously, saves the body through the storage, and returns the
 * bytes read back from there. It then starts a thread that queues the next-zoom tiles covering the
 * same area with Android's DownloadManager, skipping tiles already on disk. The private helpers
 * convert between tile indices and longitude/latitude in the Web Mercator xyz scheme, so a tile's
 * edges at zoom Z give its child indices at Z+1.
 */
package jp.minodex.core.map;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * タイルをダウンロードするためのコンポーネント。
 * ダウンロード時にタイル画像を保存する。
 */
public class TileImageDownloader {
    private Context mContext;
    private TileImageStorage mStorage;
    private DownloadManager mDownloadManager;
    private String mDataID;
    private String mExtension;

    TileImageDownloader(Context context, TileImageStorage storage, String dataID, String extension) {
        mContext = context;
        mStorage = storage;
        mDataID = dataID;
        mExtension = extension;
        // Fetched once here and reused for every request queued by the prefetch.
        mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns null when offline, on a status other than 200, when saving fails, or on an
     * IOException; the next-zoom prefetch starts only after a successful save.
     */
    public byte[] execute(final int X, final int Y, final int Z) {
        ConnectivityManager cm = (ConnectivityManager)mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) return null;
        if (!info.isConnectedOrConnecting()) return null;

        byte[] bytes = null;
        // Path order is Z, X, Y; e.g. dataID "std", Z=4, X=3, Y=5, extension "png" gives
        // /xyz/std/4/3/5.png.
        String url = "http://cyberjapandata.gsi.go.jp/xyz/" + mDataID + "/" + Z + "/" + X + "/" + Y + "." + mExtension;
        HttpGet get = new HttpGet(url);
        // A new client is created for each call, and the finally block shuts its connection
        // manager down on every exit path, including the early returns.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            String response = client.execute(get, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse httpResponse) {
                    // Any non-200 status yields "NG", so nothing is saved for that response.
                    if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return "NG";
                    try {
                        byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
                        // "OK" is returned only when the storage reports a successful save; an
                        // exception while reading the body or saving also falls through to "NG".
                        if (mStorage.save(bytes, X, Y, Z)) {
                            return "OK";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "NG";
                }
            });
            if (response.equals("OK")) {
                // The result is what storage reads back, not the downloaded array, so a failed
                // load makes execute return null even after a successful download.
                bytes = mStorage.load(X, Y, Z);
                // Runs on its own thread, so execute returns without waiting for the requests to
                // be queued.
                storeNextZoomLevelTile(X, Y, Z); // 取得済みのレベルの次のレベルをダウンロード
            } else {
                return null;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.w("TileImageDownloader", "Error occured on requesting image. URL:" + url);
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }

        return bytes;
    }

    /**
     * 指定された位置のタイルの一つ上のズームレベルをダウンロードする
     */
    private void storeNextZoomLevelTile(final int X, final int Y, final int Z) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                enqueueStoreNextZoomLevelTile(X, Y, Z);
            }
        })).start();
    }

    /**
     * {@link #storeNextZoomLevelTile} 内部用
     */
    private void enqueueStoreNextZoomLevelTile(final int X, final int Y, final int Z) {
        // Children are queued only up to zoom 19; a tile at Z=18 still queues its zoom-19
        // children.
        if ((Z + 1) > 19) return;
        // Worked example X=3, Y=5, Z=4: the left edge at -112.5 gives nX1=6 and the right edge at
        // -90 gives nX2=8; the Y edges give 10 and 12 in the same way.
        int nX1 = x(longitude(X, Y, Z, false), Z + 1);
        int nY1 = y(latitude(X, Y, Z, false), Z + 1);
        int nX2 = x(longitude(X, Y, Z, true),  Z + 1);
        int nY2 = y(latitude(X, Y, Z, true),  Z + 1);
        int maxX = Math.max(nX1, nX2);
        int minX = Math.min(nX1, nX2);
        int maxY = Math.max(nY1, nY2);
        int minY = Math.min(nY1, nY2);
        // The upper bound is exclusive because the far edge is the first index of the neighbouring
        // tile; the example covers X 6..7 and Y 10..11, four tiles.
        for (int nX = 0; nX < maxX - minX; nX += 1) {
            for (int nY = 0; nY < maxY - minY; nY += 1) {
                if (!mStorage.isFileExists(minX + nX, minY + nY, Z + 1)) {
                    Uri.Builder b = new Uri.Builder();
                    b.scheme("http");
                    b.authority("cyberjapandata.gsi.go.jp");
                    b.path("/xyz/" + mDataID + "/" + (Z + 1) + "/" + (minX + nX) + "/" + (minY + nY) + "." + mExtension);
                    Uri destUri = b.build();

                    Log.w("TileImageDownloader", destUri.toString());

                    // Creates the directory so DownloadManager can write into it, and uses the
                    // storage's own path so isFileExists and load later find the file.
                    File dir = new File(mStorage.getDirectoryName(minX + nX, minY + nY, Z + 1));
                    dir.mkdirs();
                    File file = new File(mStorage.getFilePath(minX + nX, minY + nY, Z + 1));

                    DownloadManager.Request request = new DownloadManager.Request(destUri);
                    request.setDestinationUri(Uri.fromFile(file));
                    request.setTitle("TileImage");
                    // Allows Wi-Fi or mobile data, and hides the download from the notification
                    // area and the downloads list.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    request.setMimeType("image/" + mExtension);
                    request.setShowRunningNotification(false);
                    request.setVisibleInDownloadsUi(false);

                    mDownloadManager.enqueue(request);
                }
            }
        }
    }

    /**
     * 指定された緯度からタイルのＹ値を取得する
     * @param latitude 緯度
     * @param zoom ズームレベル
     * @return Y値
     */
    private int y(double latitude, int zoom) {
        // This returns the floor of the scaled row value; e.g. 3.4 and 4.0 give 3 and 4. A tile edge
        // computed back from its latitude can fall a few 1e-9 short of its whole number, hence 1e-6.
        double n = Math.PI * latitude / 180;
        // Latitude 0 at zoom 1: n=0, tan 0 + 1/cos 0 = 1, log 1 = 0, (1-0)/2 = 0.5, times 2 gives
        // row 1.
        return (int)(((1 - Math.log( Math.tan(n) + 1 / Math.cos(n) ) / Math.PI ) / 2) * (1 << zoom) + 1e-6);
    }

    /**
     * 指定されたズームレベルにおけるタイルの緯度を取得する
     * @param inc trueの場合は次のタイルの境界を使う
     * @return 緯度
     */
    private double latitude(int X, int Y, int Z, boolean inc) {
        // Inverse of y(): atan of (e^n - e^-n)/2 is atan(sinh n), giving the top edge of row Y, or
        // the bottom edge when inc is true; e.g. Y=1, Z=1 gives n=0 and latitude 0.
        double n = Math.PI - 2 * Math.PI * (inc ? Y + 1 : Y) / Math.pow(2, Z);
        return 180 / Math.PI * Math.atan(0.5 * (Math.exp(n) - Math.exp(-n)));
    }

    /**
     * 指定されたズームレベルにおけるタイルの経度を取得する
     * @param inc trueの場合は次のタイルの境界を使う
     * @return 経度
     */
    private double longitude(int X, int Y, int Z, boolean inc) {
        // Each of the 2^Z columns spans 360/2^Z degrees; e.g. X=3, Z=4 gives 22.5*3-180 = -112.5,
        // and with inc it gives -90.
        double n = (360 / Math.pow(2, Z)) * (inc ? X + 1 : X);
        return n - 180;
    }

    /**
     * 指定された経度からタイルのＸ値を取得する
     * @param longitude 経度
     * @param zoom ズームレベル
     * @return Ｘ値
     */
    private int x(double longitude, int zoom) {
        // This returns the floor as y() does; e.g. longitude 0 at zoom 1 scales to exactly 1.0, so
        // it returns 1.
        return (int)(((longitude + 180.0) / 360.0) * (1 << zoom));
    }
}
