/*
 * Turns a location into a prefecture and a city by fetching a URL from URLStringFactory and
 * parsing the reply with Gson, then calls back on the main thread. Callbacks queue in a shared
 * list. Each lookup takes a snapshot of that list and clears it, so a callback queued later waits
 * for a later lookup. A success that is allowed to overwrite the threshold stores the location and
 * names as a cache, which clearCachedResult erases. Each network lookup runs on its own new
 * thread.
 */
package jp.minodex.core.net;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.minodex.ReverseGeocodeResponse;
import jp.minodex.core.sensor.CoreLocationManager;

public class ReverseGeocoder {
    /**
     * The instance is created when the class loads, and its handler uses the main looper, so
     * delivery always happens on the main thread whichever thread calls getInstance.
     */
    private static ReverseGeocoder ourInstance = new ReverseGeocoder();

    public interface ReverseGeocoderCallback {
        void reverseGeocodingSuccess(String prefecture, String city);
        void reverseGeocodingFailure(Exception e);
    }

    public static ReverseGeocoder getInstance() {
        return ourInstance;
    }

    /**
     * Callbacks waiting for the next lookup: the public doReverseGeocode methods append to it, and
     * the private ones snapshot and clear it.
     */
    private List<ReverseGeocoderCallback> callbacks;
    /**
     * Location of the last success stored with overwrite enabled; it is null before that and after
     * clearCachedResult.
     */
    private Location thresholdLocation;
    private String cachedPrefecture;
    private String cachedCity;
    private Handler handler;

    public ReverseGeocoder() {
        callbacks = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void clearCachedResult() {
        thresholdLocation = null;
        cachedPrefecture = null;
        cachedCity = null;
    }

    /**
     * Looks up the location currently held by CoreLocationManager; on success the cache is always
     * overwritten.
     */
    public void doReverseGeocode(ReverseGeocoderCallback callback) {
        this.callbacks.add(callback);
        doReverseGeocode();
    }

    /**
     * Looks up the given location. With willOverwriteThreshold false the cache is left untouched,
     * so a one-off lookup of another place does not replace the stored result.
     */
    public void doReverseGeocode(Location location, boolean willOverwriteThreshold, ReverseGeocoderCallback callback) {
        this.callbacks.add(callback);
        doReverseGeocode(location, willOverwriteThreshold);
    }

    public boolean canReverseGeocoding(Location location) {
        // A new lookup is always allowed.
        return true;
    }

    /**
     * Refuses when CoreLocationManager has no location, allows when no threshold is stored yet,
     * and otherwise defers to the public check.
     */
    private boolean canReverseGeocoding() {
        if (!CoreLocationManager.getInstance().hasLocation()) {
            Log.e(AppUtil.getTag(), "No current location(default using). Return false.");
            return false;
        }
        if (thresholdLocation == null ) {
            Log.e(AppUtil.getTag(), "No threshold location. Return true.");
            return true;
        }
        return canReverseGeocoding(CoreLocationManager.getInstance().getLocation());
    }

    private synchronized void doReverseGeocode(final Location location, final boolean willOverwriteThreshold) {

        if (this.callbacks.size() < 1) {
            // Invalid state.
            Log.e(AppUtil.getTag(), "No callback.");
            return;
        }
        // This lookup answers the callbacks waiting now; later ones wait for their own lookup.
        final List<ReverseGeocoderCallback> callbacks = new ArrayList<>(this.callbacks);
        this.callbacks.clear();

        if (!canReverseGeocoding(location)) {
            if (cachedPrefecture != null  && cachedCity != null) {
                didSuccess(callbacks, location, cachedPrefecture, cachedCity, willOverwriteThreshold);
                return;
            }
        }

        // A null URL is reported as a failure to the snapshot, and no request is made.
        final String URLString = URLStringFactory.URLStringForReverseGeocoding(location);
        if (URLString == null) {
            didFail(callbacks, new Exception("URLString is null."));
            return;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getString picks HTTPS from the URL scheme and sets no connect timeout, so
                    // this worker thread may block for a long time.
                    String response = HttpClient.getString(URLString);
                    Gson gson = new Gson();
                    // Gson returns null for an empty response, which is reported as a failure
                    // rather than passed on as a success with null names.
                    final ReverseGeocodeResponse value = gson.fromJson(response, ReverseGeocodeResponse.class);
                    if (value == null) {
                        didFail(callbacks, new Exception("Invalid reverse geocode response."));
                        return;
                    }
                    didSuccess(callbacks, location, value.getPrefecture(), value.getCity(), willOverwriteThreshold);
                } catch (Exception e) {
                    e.printStackTrace();
                    didFail(callbacks, e);
                }
            }})).start();
    }

    private synchronized void doReverseGeocode() {

        if (this.callbacks.size() < 1) {
            // Invalid state.
            Log.e(AppUtil.getTag(), "No callback.");
            return;
        }

        final Location location = CoreLocationManager.getInstance().getLocation();

        // When the lookup is refused but a complete cached pair exists, the waiting callbacks get
        // the cached names; a refused lookup with no cache still goes on to the network.
        if (!canReverseGeocoding()) {
            if (cachedPrefecture != null  && cachedCity != null) {
                // The list is copied first because didSuccess clears whatever list it is given,
                // later on the main thread. Passing the live list would wipe out callbacks queued
                // in the meantime.
                didSuccess(new ArrayList<>(callbacks), location, cachedPrefecture, cachedCity, true);
                callbacks.clear();
                return;
            }
        }

        doReverseGeocode(location, true);
    }

    /**
     * The cache is updated under the lock, and delivery is posted to the main thread. Each
     * callback in the snapshot is called once, and then the snapshot is cleared. The cache is
     * written even when a name is null, but the cached path only uses it when both names are set.
     */
    private synchronized void didSuccess(final List<ReverseGeocoderCallback> callbacks, final Location location, final String prefecture, final String city, final boolean wilOverwriteThreshold) {
        if (wilOverwriteThreshold) {
            thresholdLocation = location;
            cachedPrefecture = prefecture;
            cachedCity = city;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                for (ReverseGeocoderCallback callback : callbacks) {
                    callback.reverseGeocodingSuccess(prefecture, city);
                }
                callbacks.clear();
            }
        });
    }

    /**
     * Touches only the snapshot it is given and no shared fields, so it needs no lock; an empty
     * snapshot leaves no one to notify.
     */
    private void didFail(final List<ReverseGeocoderCallback> callbacks, final Exception e) {
        if (callbacks.size() < 1) {
            // Invalid state.
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                for (ReverseGeocoderCallback callback : callbacks) {
                    callback.reverseGeocodingFailure(e);
                }
                callbacks.clear();
            }
        });
    }


}
