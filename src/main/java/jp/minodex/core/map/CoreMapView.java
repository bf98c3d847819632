/*
 * Every marker it adds is kept in markers beside a MarkerExtra whose type lets each redraw remove
 * only its own kind: place redraws drop markers of the normal type, while the AR methods move or
 * remove only their own arrow. Calls made before setMap mostly only store their setting, and
 * initializeMap then applies the gesture setting, the first camera move and both overlays. Touches
 * are watched in dispatchTouchEvent before the map handles them, and marker taps go through
 * markerClicked. The callout is a separate view added to the FrameLayout that holds this map,
 * placed from the marker's screen point and removed on taps, pans and marker clears.
 */
package jp.minodex.core.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.json.google.component.Step;
import jp.minodex.core.json.google.response.DirectionsResponse;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.PlaceFragment;

/**
 * The map of the guide screens: a MapView that keeps its markers with their MarkerExtra, draws
 * places, routes and AR arrows, overlays GSI or hazard tiles and shows a callout for the tapped
 * marker. The owning fragment passes its lifecycle calls on and hands over the GoogleMap in
 * onMapReady (setMap).
 */
public class CoreMapView extends MapView {

    /**
     * Map gestures reported to the owning fragment.
     */
    public interface OnMapEventListener {
        /**
         * Reported on a single tap, after any open callout has been removed.
         */
        void onClick();
        /**
         * Reported when the gesture detector sees a long press; the callout stays open.
         */
        void onLongPress();
        /**
         * Zoom and pan are each reported once per gesture, at finger lift or cancel; any moment
         * with two fingers makes it a zoom, and then no pan is reported.
         */
        void onZoom();
        void onPan();
    }

    public interface OnMarkerAnimationListener {
        /**
         * Called once, from the last of the drop frames posted by animateMarker.
         */
        void onDone();
    }

    /**
     * Zoom of the first camera move and of the move to a person's location.
     */
    private static final float DEFAULT_ZOOM = 15.0f;
    /**
     * Elevation value that addMarkers takes as unknown, like -1; with either, snippets show no
     * altitude difference.
     */
    private static final double UNKNOWN_ELEVATION = -999999.0;

    /**
     * Null until setMap; most methods here return early or only store their setting while it is
     * null.
     */
    private GoogleMap map;
    /**
     * Read only in presentPlace, to reach the container that shows the place screen and to fetch a
     * label string.
     */
    private Fragment fragment;
    private OnMapEventListener listener;
    private OnMarkerAnimationListener markerAnimationListener;
    /**
     * Bound to the looper of the thread that built this view; it runs the drop-animation frames.
     */
    private Handler handler = new Handler();

    /**
     * Every marker this view adds, paired with its extra; taps are matched against it, and clears
     * either empty it or replace it with a filtered copy.
     */
    private List<Pair<Marker, MarkerExtra>> markers = new ArrayList<Pair<Marker, MarkerExtra>>();
    private List<Polyline> polylines = new ArrayList<Polyline>();
    /**
     * Set by marker taps and setSelectedPlace; presentSelectedCallout finds its marker again by
     * identity or by title and coordinates.
     */
    private Place selectedPlace;
    /**
     * The callout currently attached to the parent layout, or null.
     */
    private View callout;

    /**
     * When false, marker taps are still consumed, so the map does no default reaction and no
     * callout opens.
     */
    private boolean isMarkerClickEnabled = true;
    private boolean isGestureEnabled = true;
    /** Camera target the map opens on; null opens on the user location. */
    private LatLng initialCenter;
    /**
     * True once the camera made its first move for the current map; setMap and a new initial
     * center set it back to false.
     */
    private boolean isCameraInitialized;

    /**
     * The starting mode has no GSI data ID, so the map shows its own tiles until another mode is
     * set.
     */
    private Integer tileMode = AppConfig.MAP_TILE_MODE_DEV;
    /**
     * Non-null while a tile overlay is on the map; applyTileMode adds one only while this is null,
     * and hazardOverlay works the same way.
     */
    private TileOverlay tileOverlay;
    private String hazardMode;
    private TileOverlay hazardOverlay;

    public CoreMapView(Context context) {
        super(context);
    }

    public CoreMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnMapEventListener listener) {
        this.listener = listener;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Takes the map handed to onMapReady: marker taps open callouts, and the map is initialized.
     */
    public void setMap(GoogleMap map) {
        this.map = map;
        // Overlays of a previous map are forgotten rather than removed; initializeMap adds them to
        // the new map and makes the first camera move again.
        this.isCameraInitialized = false;
        this.tileOverlay = null;
        this.hazardOverlay = null;
        if (map != null) {
            // Marker taps go to markerClicked, which consumes every one of them.
            map.setOnMarkerClickListener(this::markerClicked);
        }
        initializeMap();
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Opens the map on the given point the first time the map is there.
     */
    public void initializeMap(LatLng center) {
        // Only a new, non-null center re-arms the first camera move; calling twice with the same
        // point moves the camera once, and null keeps the earlier center.
        if (center != null && !center.equals(initialCenter)) {
            initialCenter = center;
            isCameraInitialized = false;
        }
        initializeMap();
    }

    /**
     * Puts the tile and hazard overlays back and, once per map, moves the camera to the starting
     * point (the given center, else the user location). Markers stay; callers that redraw clear
     * them. Does nothing before the map is set.
     */
    public void initializeMap() {
        if (map == null) {
            return;
        }

        // Applies the gesture setting that setGestureEnabled may have stored before the map
        // existed.
        map.getUiSettings().setAllGesturesEnabled(isGestureEnabled);

        if (!isCameraInitialized) {
            // With neither a center nor a known location the flag stays false, so a later call
            // tries again.
            LatLng center = initialCenter != null ? initialCenter : getUserLatLng();
            if (center != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, DEFAULT_ZOOM));
                isCameraInitialized = true;
            }
        }

        // Each overlay is added only if missing, so repeated calls never stack overlays.
        applyTileMode();
        addHazardOverlayIfNeeded();
    }

    /**
     * The user's gestures on the map, told to the listener once each: a tap, a long press, and at
     * the end of a drag a pan, or a zoom when two fingers were used. The map gets every event too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isGestureEnabled) {
            // The detector only watches; the event still reaches the map through the super call
            // below.
            gestureDetector.onTouchEvent(event);
            if (event.getPointerCount() > 1) {
                isZooming = true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                if (listener != null && isZooming) {
                    listener.onZoom();
                } else if (listener != null && isPanning) {
                    listener.onPan();
                }
                // Cleared on each lift or cancel, so the next gesture starts fresh; with gestures
                // disabled nothing is reported at all.
                isZooming = false;
                isPanning = false;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Gesture flags set by onScroll and by multi-touch, read and cleared at lift in
     * dispatchTouchEvent.
     */
    private boolean isPanning;
    private boolean isZooming;

    /**
     * Built in a field initializer, after the MapView constructor has set the context that
     * getContext returns.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            clearCallout();
            if (listener != null) {
                listener.onClick();
            }
            // The true result goes to the detector only; the event itself goes on to the map
            // regardless.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (listener != null) {
                listener.onLongPress();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            clearCallout();
            isPanning = true;
            return true;
        }
    });

    private boolean markerClicked(Marker marker) {
        if (!isMarkerClickEnabled) {
            return true;
        }
        for (Pair<Marker, MarkerExtra> pair : markers) {
            // Markers are found by equality in markers; one without a callout, such as the route
            // start, guidance points or arrows, opens nothing.
            if (marker.equals(pair.first) && pair.second.hasCallout()) {
                selectedPlace = pair.second.getPlace();
                presentCallout(pair);
                return true;
            }
        }
        // Markers not found are consumed as well, so the map never shows its default info window.
        return true;
    }

    public LatLng getCenterLatLng() {
        // Null before setMap.
        if (map == null || map.getCameraPosition() == null) {
            return null;
        }
        return map.getCameraPosition().target;
    }

    /**
     * The user location, or null while none is known.
     */
    public LatLng getUserLatLng() {
        // getLocation is read only after hasLocation reports a fix.
        if (!CoreLocationManager.getInstance().hasLocation()) {
            return null;
        }
        Location location = CoreLocationManager.getInstance().getLocation();
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }

    public void setSelectedPlace(Place selectedPlace) {
        this.selectedPlace = selectedPlace;
    }

    public View getCallout() {
        return callout;
    }

    public void setCallout(View callout) {
        this.callout = callout;
    }

    public void setOnMarkerClickEnabled(boolean enabled) {
        this.isMarkerClickEnabled = enabled;
    }

    public void setGestureEnabled(boolean enabled) {
        // Stored even without a map; initializeMap applies it later.
        this.isGestureEnabled = enabled;
        if (map != null) {
            map.getUiSettings().setAllGesturesEnabled(enabled);
        }
    }

    // ---------------------------------------------------------------- tiles and hazards

    public Integer getTileMode() {
        return tileMode;
    }

    public void setTileMode(Integer tileMode) {
        // The old tile overlay is removed before applyTileMode adds the one for the new mode; for
        // example, MAP_TILE_MODE_GSI_PALE adds tiles with data ID "pale", and the starting mode
        // adds none.
        this.tileMode = tileMode;
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
        applyTileMode();
    }

    /** GSI data ID of a tile mode, null for the map's own tiles. */
    private static String tileDataID(Integer tileMode) {
        // Null, the starting mode and any unknown value all give null.
        if (tileMode == null) return null;
        switch (tileMode) {
            case AppConfig.MAP_TILE_MODE_GSI_STD: return "std";
            case AppConfig.MAP_TILE_MODE_GSI_PALE: return "pale";
            case AppConfig.MAP_TILE_MODE_GSI_ORT: return "ort";
            case AppConfig.MAP_TILE_MODE_GSI_RELIEF: return "relief";
            default: return null;
        }
    }

    private void applyTileMode() {
        String dataID = tileDataID(tileMode);
        // Nothing is added before the map, while an overlay exists, or for a mode without a data
        // ID.
        if (map == null || tileOverlay != null || dataID == null) {
            return;
        }
        // Tiles are 256 by 256 pixels; z-index 0 keeps them under the hazard layer at 1.
        TileImageProvider provider = new TileImageProvider(getContext(), 256, 256, "map", dataID);
        tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider).zIndex(0));
    }

    public String getHazardMode() {
        return hazardMode;
    }

    /**
     * Shows the hazard layer of the mode, or none with null.
     */
    public void setHazardMode(String hazardMode) {
        this.hazardMode = hazardMode;
        // The old layer goes first, so switching modes or passing null never leaves two hazard
        // layers.
        removeHazardOverlay();
        addHazardOverlayIfNeeded();
    }

    public void addHazardOverlayIfNeeded() {
        if (map == null || hazardMode == null || hazardOverlay != null) {
            return;
        }
        // The hazard mode string is handed to the provider together with the png format.
        HazardImageProvider provider = new HazardImageProvider(getContext(), hazardMode, "png");
        hazardOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider).zIndex(1));
    }

    public void removeHazardOverlay() {
        if (hazardOverlay != null) {
            hazardOverlay.remove();
            hazardOverlay = null;
        }
    }

    // ---------------------------------------------------------------- markers

    public List<Pair<Marker, MarkerExtra>> getMarkers() {
        // Returns the live list; clearPlaceMarkers and the arrow clears replace it with a new
        // list, so a reference kept by a caller stops tracking the map.
        return markers;
    }

    /**
     * Removes markers of every type, arrows and route points included, and keeps the same list
     * object.
     */
    public void clearMarkers() {
        clearCallout();
        for (Pair<Marker, MarkerExtra> pair : markers) {
            pair.first.remove();
        }
        markers.clear();
    }

    private Marker addMarker(MarkerExtra extra, BitmapDescriptor icon) {
        // Extras without coordinates give no marker and null.
        if (map == null || extra.getLatLng() == null) {
            return null;
        }
        MarkerOptions options = new MarkerOptions().position(extra.getLatLng()).title(extra.getTitle()).snippet(extra.getSnippet());
        if (icon != null) {
            options.icon(icon);
        }
        Marker marker = map.addMarker(options);
        // Only markers recorded here can be tapped for a callout or removed by the clears.
        markers.add(new Pair<Marker, MarkerExtra>(marker, extra));
        return marker;
    }

    /** The pin drawable of an annotation image, "ShelterPinAed" giving map_shelter_pin_aed. */
    private BitmapDescriptor pinIcon(String annotationImage) {
        int resourceId = 0;
        if (annotationImage != null && annotationImage.length() > 0) {
            // Puts an underscore before each capital that follows a lowercase letter or digit,
            // then lowercases: "ShelterPinAed" gives "Shelter_Pin_Aed", then "shelter_pin_aed",
            // looked up as map_shelter_pin_aed.
            String name = annotationImage.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.US);
            resourceId = getResources().getIdentifier("map_" + name, "drawable", getContext().getPackageName());
        }
        // A null or empty name, or a name with no such drawable (getIdentifier gives 0), falls
        // back to the red pin.
        return BitmapDescriptorFactory.fromResource(resourceId != 0 ? resourceId : R.drawable.map_shelter_pin_red);
    }

    private static LatLng latLng(Place place) {
        // Null or unparsable coordinates throw and give null, which callers take as no marker.
        try {
            return new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Redraws the places whose filter is on; the snippet tells the distance from location and the
     * altitude against the given elevation (-999999 or -1: unknown).
     */
    public void addMarkers(PlaceResponse placeResponse, List<Filter> filters, double elevation, LatLng location) {
        // Place markers go first, so a null response leaves the map without places while markers
        // of other types stay.
        clearPlaceMarkers();
        if (placeResponse == null || placeResponse.getPlaces() == null) {
            return;
        }
        for (Place place : placeResponse.getPlaces()) {
            boolean isOn = false;
            // The first filter whose key equals the place's annotationImage decides; a place
            // matching no filter key stays hidden, as does one with unreadable coordinates.
            for (Filter filter : filters) {
                if (filter.getKey().equals(place.getAnnotationImage())) {
                    isOn = filter.isOn();
                    break;
                }
            }
            LatLng latLng = latLng(place);
            if (!isOn || latLng == null) {
                continue;
            }
            addMarker(new MarkerExtra(latLng, place.getTitle(), snippet(place, latLng, elevation, location), place), pinIcon(place.getAnnotationImage()));
        }
    }

    private String snippet(Place place, LatLng latLng, double elevation, LatLng location) {
        List<String> parts = new ArrayList<String>();
        if (location != null) {
            // The distance part appears only when a location is given.
            double distance = CoreLocationManager.distance(location.latitude, location.longitude, latLng.latitude, latLng.longitude, 1);
            parts.add(String.format(getContext().getString(R.string.map_callout_distance_template), distance));
        }
        if (place.getAltitude() != null && place.getAltitude().length() > 0) {
            String altitude = String.format(getContext().getString(R.string.map_callout_altitude_template), place.getAltitude());
            try {
                // Example: altitude "12.5" with elevation 4.0 adds a difference of 8.5; with an
                // unknown elevation only the altitude is shown.
                if (elevation != UNKNOWN_ELEVATION && elevation != -1.0) {
                    altitude += String.format(getContext().getString(R.string.map_callout_altitude_difference_template), Double.valueOf(place.getAltitude()) - elevation);
                }
            } catch (NumberFormatException e) {
                // an altitude that is no number is shown as it is
            }
            parts.add(altitude);
        }
        // With neither part, the snippet is the address; a null address hides the description line
        // of the callout.
        return parts.isEmpty() ? place.getAddress() : android.text.TextUtils.join(" ", parts);
    }

    private void clearPlaceMarkers() {
        clearCallout();
        // Collects the markers to keep into a new list instead of removing while iterating.
        List<Pair<Marker, MarkerExtra>> kept = new ArrayList<Pair<Marker, MarkerExtra>>();
        for (Pair<Marker, MarkerExtra> pair : markers) {
            if (MarkerExtra.MARKER_EXTRA_TYPE_NORMAL.equals(pair.second.getType())) {
                pair.first.remove();
            } else {
                kept.add(pair);
            }
        }
        markers = kept;
    }

    /**
     * The one place of a place map, with its callout.
     */
    public Marker addMarker(Place place) {
        // Adds to the current markers without clearing them; the snippet is the address, not a
        // distance.
        LatLng latLng = latLng(place);
        if (latLng == null) {
            return null;
        }
        return addMarker(new MarkerExtra(latLng, place.getTitle(), place.getAddress(), place), pinIcon(place.getAnnotationImage()));
    }

    /**
     * The start of the route and its destination, the marker the route was asked for.
     */
    public void addMarkers(DirectionsResponse directionsResponse, MarkerExtra markerExtra) {
        clearPlaceMarkers();
        Pair<LatLng, LatLng> terminalPoints = directionsResponse == null ? null : directionsResponse.getTerminalPoints();
        if (terminalPoints != null) {
            // The second of the terminal points is used for the start pin and, below, as the
            // camera target.
            MarkerExtra start = new MarkerExtra(terminalPoints.second, getContext().getString(R.string.map_route_start_title), null, null);
            // No callout, so a tap on the start pin opens nothing.
            start.setHasCallout(false);
            addMarker(start, BitmapDescriptorFactory.fromResource(R.drawable.map_route_start_pin));
        }
        if (markerExtra != null) {
            addMarker(markerExtra, pinIcon(markerExtra.getPlace() == null ? null : markerExtra.getPlace().getAnnotationImage()));
        }
        if (map != null && terminalPoints != null) {
            // Moves without changing the zoom.
            map.moveCamera(CameraUpdateFactory.newLatLng(terminalPoints.second));
        }
    }

    /**
     * The person's last known location, or null when the notes tell none.
     */
    public Marker addMarkers(Person person) {
        LatLng latLng = person == null ? null : person.getLastKnownLocation();
        if (latLng == null) {
            return null;
        }
        // Red pin titled with the person's full name and with their message as the snippet; the
        // map then zooms to DEFAULT_ZOOM on it.
        Marker marker = addMarker(new MarkerExtra(latLng, person.getFullName(), person.getMessage(), null), BitmapDescriptorFactory.fromResource(R.drawable.map_shelter_pin_red));
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
        }
        return marker;
    }

    // ---------------------------------------------------------------- polylines and route guidance

    private void clearPolylines() {
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        polylines.clear();
    }

    private void addPolyline(List<LatLng> points, int color) {
        // A line needs at least two points; with fewer nothing is drawn.
        if (map == null || points == null || points.size() < 2) {
            return;
        }
        // Width 8 in screen pixels.
        polylines.add(map.addPolyline(new PolylineOptions().addAll(points).color(color).width(8)));
    }

    public void drawPolylines(DirectionsResponse directionsResponse) {
        clearPolylines();
        if (directionsResponse != null) {
            addPolyline(directionsResponse.getPolylinePoints(), getResources().getColor(R.color.map_route_line));
        }
    }

    /**
     * The places the person's notes were written at, oldest first.
     */
    public void drawPolylines(Person person) {
        clearPolylines();
        if (person == null || person.getNotes() == null) {
            return;
        }
        List<LatLng> points = new ArrayList<LatLng>();
        for (jp.minodex.core.json.google.component.Note note : person.getNotes()) {
            // Each note location is a "lat,lng" string: "35.68,139.69" adds one point, while a
            // null, a value that splits into other than two parts, or an unparsable number is
            // skipped.
            String[] latlng = note.getLastKnownLocation() == null ? new String[0] : note.getLastKnownLocation().split(",");
            if (latlng.length == 2) {
                try {
                    points.add(new LatLng(Double.valueOf(latlng[0]), Double.valueOf(latlng[1])));
                } catch (NumberFormatException e) {
                    // a note without a readable location is left out
                }
            }
        }
        // With fewer than two readable points nothing is drawn, though the earlier lines are
        // already gone.
        addPolyline(points, getResources().getColor(R.color.map_route_line));
    }

    /**
     * A point at the start of each step of the route.
     */
    public void addRouteGuidance(DirectionsResponse directionsResponse) {
        if (directionsResponse == null || directionsResponse.getSteps() == null) {
            return;
        }
        for (Step step : directionsResponse.getSteps()) {
            // A missing start location or unparsable coordinates throw, and only that step is
            // skipped.
            try {
                LatLng latLng = new LatLng(Double.valueOf(step.getStart_location().getLat()), Double.valueOf(step.getStart_location().getLng()));
                // Everything between angle brackets is removed, so the title keeps only the
                // instruction's text.
                MarkerExtra extra = new MarkerExtra(latLng, step.getHtml_instructions() == null ? null : step.getHtml_instructions().replaceAll("<[^>]+?>", ""), null, null);
                extra.setHasCallout(false);
                extra.setType(MARKER_EXTRA_TYPE_ROUTE_GUIDANCE);
                addMarker(extra, BitmapDescriptorFactory.fromResource(R.drawable.map_route_guidance_point));
            } catch (Exception e) {
                // a step without a start location gets no point
            }
        }
    }

    /**
     * Route points carry this type; clearMarkers() with no argument removes them, and
     * clearPlaceMarkers removes only markers of the normal type.
     */
    private static final String MARKER_EXTRA_TYPE_ROUTE_GUIDANCE = "route_guidance";

    /**
     * latLngs holds the previous, current and next point: the camera moves to the current point,
     * turned to face the next one.
     */
    public void animateRouteGuidanceTo(List<LatLng> latLngs) {
        // Only the current and next points are read; fewer than three points do nothing.
        if (map == null || latLngs == null || latLngs.size() < 3) {
            return;
        }
        LatLng current = latLngs.get(1);
        LatLng next = latLngs.get(2);
        // Bearing from the current to the next point, so the camera looks along the route.
        float bearing = (float) CoreLocationManager.direction(current.latitude, current.longitude, next.latitude, next.longitude);
        // Zoom 17, no tilt, animated over 310 ms with no callback.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(current, 17, 0, bearing)), 310, null);
    }

    // ---------------------------------------------------------------- AR arrows

    private void clearMarkers(String type) {
        List<Pair<Marker, MarkerExtra>> kept = new ArrayList<Pair<Marker, MarkerExtra>>();
        for (Pair<Marker, MarkerExtra> pair : markers) {
            if (type.equals(pair.second.getType())) {
                pair.first.remove();
            } else {
                kept.add(pair);
            }
        }
        markers = kept;
    }

    private Pair<Marker, MarkerExtra> findMarker(String type) {
        for (Pair<Marker, MarkerExtra> pair : markers) {
            if (type.equals(pair.second.getType())) {
                return pair;
            }
        }
        return null;
    }

    /** Shows (or moves and turns) an arrow of the given type at latLng pointing to direction degrees. */
    private void addArrow(String type, int drawable, LatLng latLng, double direction) {
        Matrix matrix = new Matrix();
        // The icon bitmap itself is rotated, clockwise by direction degrees, and rebuilt on each
        // call.
        matrix.postRotate((float) direction);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawable);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        // At most one arrow per type: an existing one is moved and given the new icon, so repeated
        // updates don't add markers.
        Pair<Marker, MarkerExtra> pair = findMarker(type);
        if (pair != null) {
            pair.first.setPosition(latLng);
            pair.first.setIcon(icon);
            return;
        }
        // Adding a new arrow needs the map; moving an existing one does not.
        if (map == null) {
            return;
        }
        MarkerExtra extra = new MarkerExtra(latLng, null, null, null);
        extra.setHasCallout(false);
        extra.setType(type);
        markers.add(new Pair<Marker, MarkerExtra>(map.addMarker(new MarkerOptions().position(latLng).icon(icon)), extra));
    }

    public void addArHomeArrow(LatLng latLng, double direction) {
        addArrow(MarkerExtra.MARKER_EXTRA_TYPE_AR_HOME, R.drawable.ar_home_arrow, latLng, direction);
    }

    public void clearArHomeArrow() {
        clearMarkers(MarkerExtra.MARKER_EXTRA_TYPE_AR_HOME);
    }

    public void addArIndicator(LatLng latLng, long heading) {
        // The long heading is widened to double degrees for the rotation.
        addArrow(MarkerExtra.MARKER_EXTRA_TYPE_AR_INDICATOR, R.drawable.ar_indicator, latLng, heading);
    }

    public void clearArIndicator() {
        clearMarkers(MarkerExtra.MARKER_EXTRA_TYPE_AR_INDICATOR);
    }

    // ---------------------------------------------------------------- marker animation

    public void setMarkerAnimationListener(OnMarkerAnimationListener markerAnimationListener) {
        this.markerAnimationListener = markerAnimationListener;
    }

    /**
     * Drops a pin on latLng from a little above it, then tells the animation listener.
     */
    public void animateMarker(final LatLng latLng, BitmapDescriptor bitmapDescriptor) {
        if (map == null) {
            return;
        }
        // Starts 0.001 degrees of latitude above latLng and falls in 10 steps 30 ms apart: frame 5
        // sits 0.0005 above, frame 10 on latLng.
        final double height = 0.001;
        final int frames = 10;
        MarkerExtra extra = new MarkerExtra(latLng, null, null, null);
        extra.setHasCallout(false);
        final Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(latLng.latitude + height, latLng.longitude)).icon(bitmapDescriptor));
        // The pin stays in markers after landing, without a callout.
        markers.add(new Pair<Marker, MarkerExtra>(marker, extra));
        for (int i = 1; i <= frames; i++) {
            final int frame = i;
            handler.postDelayed(() -> {
                marker.setPosition(new LatLng(latLng.latitude + height * (frames - frame) / frames, latLng.longitude));
                // The listener is read when the last frame runs, not when it was posted.
                if (frame == frames && markerAnimationListener != null) {
                    markerAnimationListener.onDone();
                }
            }, 30L * i);
        }
    }

    // ---------------------------------------------------------------- callout

    public void clearCallout() {
        // With no callout, or one already detached, only the field is cleared.
        if (callout != null && callout.getParent() != null) {
            ((ViewGroup) callout.getParent()).removeView(callout);
        }
        callout = null;
    }

    /**
     * Shows the callout of the selected place's marker.
     */
    public void presentSelectedCallout() {
        if (selectedPlace == null) {
            return;
        }
        for (Pair<Marker, MarkerExtra> pair : markers) {
            Place place = pair.second.getPlace();
            // The first marker with a callout whose place matches wins.
            if (place != null && pair.second.hasCallout() && isSamePlace(place, selectedPlace)) {
                presentCallout(pair);
                return;
            }
        }
    }

    private static boolean isSamePlace(Place a, Place b) {
        // Compares the strings as they are, so "35.0" and "35.00" differ; a null title, latitude
        // or longitude on the first place matches only the same object.
        return a == b || (a.getTitle() != null && a.getTitle().equals(b.getTitle())
                && a.getLatitude() != null && a.getLatitude().equals(b.getLatitude())
                && a.getLongitude() != null && a.getLongitude().equals(b.getLongitude()));
    }

    /**
     * The callout sits above the marker in the layout holding the map; a tap on it opens the
     * place.
     */
    private void presentCallout(final Pair<Marker, MarkerExtra> pair) {
        clearCallout();
        // A callout can only be placed when this view sits directly in a FrameLayout.
        if (map == null || !(getParent() instanceof FrameLayout)) {
            return;
        }
        LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.map_callout, null);
        ((TextView) view.findViewById(R.id.title)).setText(pair.second.getTitle());
        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(pair.second.getSnippet());
        description.setVisibility(pair.second.getSnippet() == null ? View.GONE : View.VISIBLE);
        // A tap on the callout opens the place screen for this marker.
        view.setOnClickListener(v -> presentPlace(pair.second));

        // The marker's screen point is taken once; the callout does not follow later camera moves,
        // and a pan or tap removes it.
        Point point = map.getProjection().toScreenLocation(pair.first.getPosition());
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        float density = getResources().getDisplayMetrics().density;
        params.leftMargin = Math.max(0, point.x - view.getMeasuredWidth() / 2);
        // Centred above the marker and lifted 38 dp; example: point (300, 400), a 200 by 100
        // callout and density 2 give left 200 and top 224, and both are clamped to 0 near the
        // edges.
        params.topMargin = Math.max(0, point.y - view.getMeasuredHeight() - (int) (38.0F * density));
        ((FrameLayout) getParent()).addView(view, params);
        callout = view;
    }

    private void presentPlace(MarkerExtra markerExtra) {
        clearCallout();
        // Without a BaseContainerFragment parent, the tap only closes the callout.
        if (fragment == null || !(fragment.getParentFragment() instanceof BaseContainerFragment)) {
            return;
        }
        Bundle bundle = new Bundle();
        // The whole MarkerExtra goes to PlaceFragment under marker_extra.
        bundle.putParcelable("marker_extra", markerExtra);
        // Label for the back button of the pushed screen.
        bundle.putString("navigation_back_text", fragment.getString(R.string.navigation_back_button_label));
        PlaceFragment placeFragment = new PlaceFragment();
        placeFragment.setArguments(bundle);
        ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(placeFragment, true);
    }
}
