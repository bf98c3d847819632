/*
 * Wraps one platform location provider, chosen in the constructor, and reports each fix to a
 * single listener. start requests updates with a 100 ms and 0.1 m threshold once a context and
 * fine-location permission are available, and for the GPS provider it also registers a GNSS status
 * callback. stop undoes both and drops the listener. onLocationChanged hands the listener the
 * previous and new fixes with their arrival times and then stores the new one for the has and get
 * methods. The possibly-stale variants fall back to the system's cached fix for the provider.
 */
package jp.minodex.core.sensor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;

public class CoreLocationTracker implements LocationListener, GpsStatus.Listener, CoreLocationInterface {
    public enum ProviderType {NETWORK, PASSIVE, GPS}

    private Location lastLocation;
    private long lastTime;
    private LocationManager locationManager;
    private String provider;
    private CoreLocationUpdateListener listener;
    private boolean isRunning;
    private GnssStatus.Callback gnssStatusCallback;
    private static final long MIN_UPDATE_TIME = 100; // MS
    private static final float MIN_UPDATE_DISTANCE = 0.1f; // notify if this far from prior point

    public CoreLocationTracker(Context context, ProviderType type) {
        this.locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        if (type == ProviderType.NETWORK) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (type == ProviderType.PASSIVE) {
            provider = LocationManager.PASSIVE_PROVIDER;
        } else {
            provider = LocationManager.GPS_PROVIDER;
        }
    }

    public void start() {
        if (isRunning) {
            return;
        }
        // The permission check uses the main activity as context, else the application; without
        // either, or without ACCESS_FINE_LOCATION, start returns before isRunning is set, so a
        // later start tries again.
        Context c = AppConfig.getInstance().getMainActivity();
        if (c == null) {
            c = MainApplication.getContext();
        }
        if (c == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "Location manager request location update !");
        isRunning = true;
        if (provider == "gps") {
            gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    super.onStarted();
                }
            };
            locationManager.registerGnssStatusCallback(gnssStatusCallback);
        }
        // This overload delivers callbacks on the calling thread's Looper, so start must run on a
        // Looper thread such as the main thread.
        locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);

        // Cleared after registering, so hasLocation stays false until this session's first fix and
        // a fix from an earlier run is never reported.
        lastLocation = null;
        lastTime = 0;
    }

    public void start(CoreLocationInterface.CoreLocationUpdateListener listener) {
        this.listener = listener;
        start();
    }

    public void stop() {
        if (!isRunning) {
            return;
        }
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "Location manager remove location update !");
        if (provider == "gps") {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        }
        locationManager.removeUpdates(this);
        isRunning = false;
        // Because the listener is cleared, a restart has to pass it again through start(listener).
        listener = null;
    }

    public boolean hasLocation() {
        return (lastLocation != null);
    }

    public boolean hasPossiblyStaleLocation() {
        if (lastLocation != null) {
            return true;
        }
        // Falls back to the provider's cached system fix, which may be old.
        return (locationManager.getLastKnownLocation(provider) != null);
    }

    public Location getLocation() {
        return (lastLocation == null) ? null : lastLocation;
    }

    public Location getPossiblyStaleLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        return locationManager.getLastKnownLocation(provider);
    }

    @Override
    public void onLocationChanged(Location current) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")",
                "{ " + current.getLatitude() + ", " + current.getLongitude() + " }");
        long now = System.currentTimeMillis();
        if (listener != null) {
            // The listener sees the old lastLocation before it is overwritten; on the first fix of
            // a session, previous is null and previousTime is 0.
            listener.onUpdate(lastLocation, lastTime, current, now);
        }
        lastLocation = current;
        lastTime = now;
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "{ " + provider + " }");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "{ " + provider + " }");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e(AppUtil.getTag() + "(" + this.provider + ")", "{ " + provider + ", " + status + " }");
    }

    @Override
    public void onGpsStatusChanged(int event) {
    }
}
