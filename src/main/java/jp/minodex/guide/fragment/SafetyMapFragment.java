/*
 * Shows one person's last known location on a Google map and pops up a callout for that person's
 * marker. The person comes in as a fragment argument, and the CoreMapView gets each lifecycle
 * event passed on to it. Once the map is ready, the first camera change adds the marker and
 * polylines. Showing a callout takes three steps in order. First the camera animates to the
 * marker. The next camera change builds the callout off screen so it can be measured. A layout
 * pass then places it above the marker, and any later camera change calls clearCallout.
 */
package jp.minodex.guide.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.guide.R;

public class SafetyMapFragment extends BaseContainerFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    /* Layout. */
    private View view;
    /**
     * Stays null if inflation returns null or an exception is thrown before it is set, which is
     * why every lifecycle method checks it first.
     */
    private CoreMapView mapView;
    /* Variable. */
    private Person person;
    /* Handler. */
    private Handler handler = new Handler();
    /* Title. */
    private String navigationTitleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflated with no parent, so the root's layout params come from the inflated XML
            // alone.
            view = inflater.inflate(R.layout.safety_map_fragment, null);
            if (view != null) {
                // The Maps SDK is initialized before the map view is looked up or set up.
                MapsInitializer.initialize(getActivity());
                mapView = (CoreMapView) view.findViewById(R.id.map);
                // The saved state is passed to the MapView, and onResume, onPause, onDestroy and
                // onLowMemory pass their events on the same way, so the map view follows this
                // fragment's lifecycle.
                mapView.onCreate(savedInstanceState);
                mapView.setFragment(this);
                /* Getting bundle. */
                if (getArguments() != null) {
                    person = getArguments().getParcelable("person");
                }
                /* Navigation. */
                setupNavigation();
            }
            return view;
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Exception occured.", e);
            // On any exception the fragment returns no view, and mapView may be left null.
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
            // This runs on every resume, so onMapReady can run more than once. The marker-count
            // check in setupBundledPlace stops markers from being added twice.
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isInternetAvailable) {
    }

    /* Callback from mapView, onMapReady. */
    @Override
    public void onMapReady(GoogleMap map) {
        mapView.setMap(map);
        mapView.initializeMap();
        // A one-shot listener: the first camera change after the map is set up places the person's
        // marker, and then the listener removes itself.
        mapView.getMap().setOnCameraChangeListener(cameraPosition -> {
            setupBundledPlace();
            mapView.getMap().setOnCameraChangeListener(null);
        });
    }

    /* Setup navigation. */
    private void setupNavigation() {
        /* Getting navigation. */
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);
        /* Setting title. */
        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.title_safty_map_last_known_location);
        TextView titleLabel = (TextView) navigationTitle.findViewById(R.id.title);
        titleLabel.setText(navigationTitleText);
        /* Left button. */
        View leftButton = navigation.findViewById(R.id.left_button);
        ImageView leftBackIndicatorImageView = (ImageView) leftButton.findViewById(R.id.image);
        leftBackIndicatorImageView.setImageResource(R.drawable.navigation_back_indicator);
        TextView titleTextView = (TextView) leftButton.findViewById(R.id.title);
        titleTextView.setText(getString(R.string.safety_read_initial_title_label));
        // The parent fragment must be a BaseContainerFragment, or this cast fails when the button
        // is tapped.
        leftButton.setOnClickListener(view1 -> ((BaseContainerFragment) getParentFragment()).popFragment());
        /* Right button. */
        View rigthButton = navigation.findViewById(R.id.right_button);
        TextView rightButtonLabel = (TextView) rigthButton.findViewById(R.id.title);
        rightButtonLabel.setText(getString(R.string.safety_search_navigation_right_label));
        rigthButton.setOnClickListener(view12 -> AppConfig.getInstance().getMainActivity().onBackPressed());
    }

    @Override
    public void onMapLoaded() {

    }

    /* Set up bundled place. */
    public void setupBundledPlace() {
        // With no person argument, the map stays empty and has no marker click handling.
        if (person == null) {
            return;
        }
        // Markers already exist, so the place was set up earlier, for example before a resume.
        // Adding them again would duplicate them.
        if (mapView.getMarkers() != null && mapView.getMarkers().size() > 0) {
            return;
        }
        // May return null, in which case no callout is opened automatically.
        Marker marker = mapView.addMarkers(person);
        mapView.drawPolylines(person);
        if (marker != null) {
            // The automatic callout waits 500 ms after the marker is added.
            handler.postDelayed(() -> presentCallout(marker), 500);
        }
        mapView.setGestureEnabled(true);
        if (mapView.getMap() != null) {
            mapView.getMap().setOnMarkerClickListener(marker1 -> {
                presentCallout(marker1);
                // Returning true consumes the click, so the map's default info window and camera
                // move do not happen and only this callout is shown.
                return true;
            });
        }
    }

    /* Present callout. */
    private void presentCallout(Marker marker) {
        if (mapView.getMap() == null) {
            Log.e(AppUtil.getTag(), "Google map is null.");
            return;
        }
        clearCallout();
        // Finds the marker's extra data by matching the marker. If no entry matches, or the match
        // has no callout, nothing happens.
        for (Pair<Marker, MarkerExtra> markersAndMarkerExtras : mapView.getMarkers()) {
            if (marker.equals(markersAndMarkerExtras.first)) {
                if (markersAndMarkerExtras.second.hasCallout()) {
                    final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(marker.getPosition());
                    mapView.getMap().animateCamera(cameraUpdate, 310, null);
                    // The callout is built only after the 310 ms camera animation causes a camera
                    // change. popupCallout then replaces this listener.
                    mapView.getMap().setOnCameraChangeListener(cameraPosition -> popupCallout(markersAndMarkerExtras));
                    return;
                }
            }
        }
    }

    private void popupCallout(Pair<Marker, MarkerExtra> markersAndMarkerExtras) {
        final LinearLayout callout = (LinearLayout) AppConfig.getInstance().getMainActivity().getLayoutInflater().inflate(R.layout.safety_map_callout, null);
        ((TextView) callout.findViewById(R.id.title)).setText(markersAndMarkerExtras.second.getTitle());
        ((TextView) callout.findViewById(R.id.description)).setText(markersAndMarkerExtras.second.getSnippet());
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The callout is already inflated at this point, but it is thrown away if the fragment has
        // no view.
        if (getView() == null) {
            return;
        }
        final FrameLayout sublayout = (FrameLayout) getView().findViewById(R.id.map_layout);
        /* Added off screen first, so that it can be measured. */
        params.topMargin = -9999;
        // leftMargin is recomputed after measuring, but rightMargin stays at 8.
        params.leftMargin = 8;
        params.rightMargin = 8;
        callout.setLayoutParams(params);
        sublayout.addView(callout);
        LatLng mapCenterPosition = markersAndMarkerExtras.first.getPosition();
        // The marker's screen point is taken from the projection as it is now, after the camera
        // move that triggered this call.
        final Point calloutLocationOnScreen = mapView.getMap().getProjection().toScreenLocation(mapCenterPosition);
        callout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int w = callout.getMeasuredWidth();
                int h = callout.getMeasuredHeight();
                // The listener removes itself, so positioning happens only on the first layout
                // pass.
                callout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                /* Centered above the marker. */
                params.leftMargin = calloutLocationOnScreen.x - w / 2;
                float density = getResources().getDisplayMetrics().density;
                int y = (int) (38.0F * density);
                // The callout's bottom sits 38 dp above the marker's point. Example: point (540,
                // 900), w 400, h 120, density 3. The offset is 114, so leftMargin = 540 - 200 =
                // 340 and topMargin = 900 - 120 - 114 = 666.
                params.topMargin = calloutLocationOnScreen.y - h - y;
                callout.setLayoutParams(params);
                mapView.setCallout(callout);
                sublayout.removeView(callout);
                // The callout is removed and then added back through mapView.getCallout(), with
                // the final margins applied.
                sublayout.addView(mapView.getCallout());
                mapView.getCallout().setVisibility(View.VISIBLE);
            }
        });
        // Any camera change after the callout pops up calls clearCallout.
        mapView.getMap().setOnCameraChangeListener(cameraPosition -> clearCallout());
    }

    private void clearCallout() {
    }
}
