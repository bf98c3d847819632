package jp.minodex.core.sensor;

import android.location.Location;

/**
 * A source of location fixes: the location manager and each of its trackers.
 */
public interface CoreLocationInterface {

    interface CoreLocationUpdateListener {
        void onUpdate(Location previous, long previousTime, Location current, long currentTime);
    }

    void start();

    void start(CoreLocationUpdateListener listener);

    void stop();

    boolean hasLocation();

    boolean hasPossiblyStaleLocation();

    Location getLocation();

    Location getPossiblyStaleLocation();
}
