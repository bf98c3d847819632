/*
 * Checks how TileImageStorage keys a tile by map, style, zoom, x and y. With no external storage
 * the tile is one flat file name in internal storage, and with storage mounted it sits under
 * nested folders; removeCache empties either. TileImageProvider is then asked for one tile from
 * the local server. It caches that tile and then queues downloads for the four tiles covering the
 * same area one zoom level deeper.
 */
package jp.minodex.core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import com.google.android.gms.maps.model.TileProvider;

import java.util.Set;
import java.util.TreeSet;

import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TileImageTest {

    @BeforeClass
    public static void server() {
        LocalServer.start();
    }

    @Test
    public void tilesAreCachedByPathAndTheFourNextZoomTilesArePrefetched() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // internal storage: a bare file name under the app's files directory
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TileImageStorage internal = new TileImageStorage(context, "map", "std");
        // Internal names join map, style, zoom, x and y with '#' in that order: here zoom 10, x
        // 909 and y 403.
        assertEquals("map#std#10#909#403", internal.getFilePath(909, 403, 10));
        assertTrue(internal.save(new byte[] {1, 2}, 909, 403, 10));
        assertTrue(internal.isFileExists(909, 403, 10));
        // The cache size counts bytes, so it is 2 for the two-byte tile just saved.
        assertEquals(2, TileImageStorage.getCacheSize(context));
        TileImageStorage.removeCache(context);
        assertFalse(internal.isFileExists(909, 403, 10));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, the same tile maps to the folders map/std/10/909/403 under files.
        TileImageStorage storage = new TileImageStorage(context, "map", "std");
        assertTrue(storage.getFilePath(909, 403, 10).endsWith("/files/map/std/10/909/403"));
        // The provider is expected to return real tile data, and the same path then exists in
        // storage.
        assertNotSame(TileProvider.NO_TILE, new TileImageProvider(context).getTile(909, 403, 10));
        assertTrue(storage.isFileExists(909, 403, 10));
        assertTrue(TileImageStorage.getCacheSize(context) > 0);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Prefetch requests arrive asynchronously, so the loop polls for up to 10 s until four are
        // queued.
        for (long end = System.currentTimeMillis() + 10000; downloads.getRequestCount() < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Set<String> paths = new TreeSet<>();
        // Ids are read from 0 up to the request count, and missing ids are skipped.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            if (downloads.getRequest(id) != null) paths.add(shadowOf(downloads.getRequest(id)).getUri().getPath());
        }
        // Zoom 11 doubles each coordinate: x 909 gives 1818 and 1819, and y 403 gives 806 and 807,
        // the four child tiles.
        assertEquals(new TreeSet<>(Set.of("/xyz/std/11/1818/806.png", "/xyz/std/11/1818/807.png",
                "/xyz/std/11/1819/806.png", "/xyz/std/11/1819/807.png")), paths);

        TileImageStorage.removeCache(context);
        assertFalse(storage.isFileExists(909, 403, 10));
    }
}
