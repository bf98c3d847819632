/*
 * Location tracker with the same query methods as the platform-provider tracker, registered for
 * Google API client callbacks. start and stop do nothing, and locationClient is never assigned, so
 * onConnected returns early. lastLocation is only ever null, so both has-methods report false and
 * both getters return null. CoreLocationManager therefore never takes a fix from it.
 */
package jp.minodex.core.sensor;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class CoreLocationGooleAPITracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private Context context;
    private GoogleApiClient locationClient;
    private Location lastLocation;
    private long lastTime;
    private CoreLocationInterface.CoreLocationUpdateListener listener;
    private boolean isRunning;

    public CoreLocationGooleAPITracker(Context context) {
        this.context = context;
    }

    /**
     * Stores the listener, which nothing in this class calls.
     */
    public void start(CoreLocationInterface.CoreLocationUpdateListener listener) {
        this.listener = listener;
        start();
    }

    public boolean hasLocation() {
        return (lastLocation != null);
    }

    public boolean hasPossiblyStaleLocation() {
        return (lastLocation != null);
    }

    public Location getLocation() {
        return (lastLocation == null) ? null : lastLocation;
    }

    public Location getPossiblyStaleLocation() {
        return (lastLocation == null) ? null : lastLocation;
    }

    public void start() {
    }

    public void stop() {
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (locationClient == null) {
            return;
        }
        lastLocation = null;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

}
