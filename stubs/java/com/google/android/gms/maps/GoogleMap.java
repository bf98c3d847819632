// Stand-in for Google Play services' GoogleMap: a map that draws nothing but keeps what the code puts
// on it (markers, polylines, tile overlays, camera position, listeners) so that screens and tests can
// read it back. Camera moves reach the camera-change listener on the main looper, and after each one
// every tile overlay's TileProvider is asked, on a background thread, for the tile under the camera.
// Taps, long presses and drags on the MapView come here (see MapView).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** true when the click is handled; otherwise the map centres on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService tileThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GoogleMap tiles");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Map<TileOverlay, TileProvider> tileOverlays = new LinkedHashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean cameraChangePosted;
    private Runnable animation;
    private CancelableCallback animationCallback;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.put(overlay, options.getTileProvider());
        requestTile(options.getTileProvider());
        return overlay;
    }

    /** Removes every marker, polyline and tile overlay. */
    public void clear() {
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
    }

    /** Stand-in only: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: the polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Stand-in only: the tile overlays on the map, oldest first. */
    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays.keySet());
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        camera = update.move.apply(camera);
        cameraChanged();
    }

    /** The camera reaches its new position after durationMs; a later move cancels it. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelAnimation();
        CameraPosition target = update.move.apply(camera);
        animationCallback = callback;
        animation = () -> {
            animation = null;
            animationCallback = null;
            camera = target;
            cameraChanged();
            if (callback != null) callback.onFinish();
        };
        mainHandler.postDelayed(animation, durationMs);
    }

    private void cancelAnimation() {
        if (animation == null) return;
        mainHandler.removeCallbacks(animation);
        CancelableCallback callback = animationCallback;
        animation = null;
        animationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private void cameraChanged() {
        if (cameraChangePosted) return;
        cameraChangePosted = true;
        mainHandler.post(() -> {
            cameraChangePosted = false;
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            for (TileProvider provider : tileOverlays.values()) requestTile(provider);
        });
    }

    /** Asks the provider, on the tile thread, for the tile under the camera's target. */
    private void requestTile(TileProvider provider) {
        if (provider == null || tileThread.isShutdown()) return;
        int z = Math.max(0, (int) Math.floor(camera.zoom));
        int n = 1 << z;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        int x = (int) Math.floor((camera.target.longitude + 180) / 360 * n);
        int y = (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * n);
        int tileX = Math.min(n - 1, Math.max(0, x));
        int tileY = Math.min(n - 1, Math.max(0, y));
        tileThread.execute(() -> provider.getTile(tileX, tileY, z));
    }

    /** Like a map, refuses without a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) activate(locationSource);
            else locationSource.deactivate();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The source is active while the my-location layer is on. */
    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) locationSource.deactivate();
        locationSource = source;
        if (myLocationEnabled && source != null) activate(source);
    }

    private static void activate(LocationSource source) {
        // the stand-in draws no location dot, so the locations are not kept
        source.activate(location -> { });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getResources().getDisplayMetrics().density, view.getWidth(), view.getHeight());
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    /** The first delivery of the map: its first camera is reported, then that it has loaded. */
    void loaded() {
        cameraChanged();
        mainHandler.post(() -> {
            if (mapLoadedCallback != null) mapLoadedCallback.onMapLoaded();
        });
    }

    /** A tap on the view: the marker whose pin covers the point (a pin stands above its point), else the map. */
    void tap(Point point) {
        Projection projection = getProjection();
        float density = view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.getPosition() == null) continue;
            Point pin = projection.toScreenLocation(marker.getPosition());
            int dx = point.x - pin.x;
            int dy = point.y - pin.y;
            if (Math.abs(dx) <= 24 * density && dy >= -48 * density && dy <= 8 * density) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 250, null);
                }
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(point));
    }

    void longPress(Point point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(point));
    }

    /** A drag on the view moves the camera with the finger, unless gestures are off. */
    void drag(float dx, float dy) {
        if (!uiSettings.gesturesEnabled) return;
        Point center = new Point(Math.round(view.getWidth() / 2f + dx), Math.round(view.getHeight() / 2f + dy));
        moveCamera(CameraUpdateFactory.newLatLng(getProjection().fromScreenLocation(center)));
    }

    void destroy() {
        cancelAnimation();
        mainHandler.removeCallbacksAndMessages(null);
        tileThread.shutdownNow();
    }
}
