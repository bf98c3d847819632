/*
 * Lets the user choose a home location on a map, taken from the lat_lng argument, a long press or
 * the enroll-current-location button. The right navigation button saves the point to UserDefaults
 * as home latitude and longitude, removes the fragment and notifies the close listener. The field
 * latLng is the selection shared by the map callbacks, the buttons and the save handler.
 * isArgLatLngPlotted limits camera jumps to the first placement. The map view needs every
 * lifecycle call forwarded and getMapAsync on each resume. After a pin animation finishes,
 * setupNavigation runs again so the save button becomes active once a point exists.
 */
package jp.minodex.guide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.R;

public class PreferenceHomeFragment extends BaseContainerFragment implements OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback {
    private View view;
    private String navigationTitleText;
    /**
     * Null if onCreateView threw before assigning it, which is why each lifecycle method checks
     * it.
     */
    private CoreMapView mapView;
    /**
     * Selected home point; null until chosen, which keeps the save button gray and without a
     * handler.
     */
    private LatLng latLng;
    /**
     * Set by the first setupBundledPlace, so later selections move the pin without moving the
     * camera.
     */
    private boolean isArgLatLngPlotted = false;
    /**
     * Notified after the removal transaction, on both save and cancel.
     */
    private OnCloseListener closeListener;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            view = inflater.inflate(R.layout.preference_home_fragment, null);
            if(view != null) {
                // The Maps library is initialized before the map view is used.
                MapsInitializer.initialize(getActivity());
                mapView = (CoreMapView) view.findViewById(R.id.map);
                // CoreMapView must receive onCreate with the saved state; the other lifecycle
                // calls are forwarded below.
                mapView.onCreate(savedInstanceState);
                mapView.setFragment(this);
                if (getArguments() != null) {
                    // Read before setupNavigation so a passed point enables the save button at
                    // once.
                    latLng = getArguments().getParcelable("lat_lng");
                }

                setupNavigation();
                setupMapSubview();
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
            // Requested on every resume, so onMapReady and its listener setup run again after each
            // return to this screen.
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
    public void onMapReady(GoogleMap googleMap) {
        // The map is handed to CoreMapView before initialization; the getMap() calls below depend
        // on it.
        mapView.setMap(googleMap);
        mapView.initializeMap();
        mapView.getMap().getUiSettings().setAllGesturesEnabled(true);
        // First placement waits for the first camera change instead of running here.
        mapView.getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                setupBundledPlace();

                mapView.getMap().setOnCameraChangeListener(null); // 初回のみ
            }
        });

        mapView.getMap().setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // The parameter shadows the field, hence the qualified assignment; since
                // isArgLatLngPlotted is already true by now, only the pin moves.
                PreferenceHomeFragment.this.latLng = latLng;
                setupBundledPlace();
            }
        });
    }

    /**
     * Runs at creation and after each pin animation, reading latLng each time: with a point the
     * right button turns blue and clickable, without one it stays light gray with no handler.
     */
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);
        View titleView = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.preference_home_initial_title_label);
        ((TextView)titleView.findViewById(R.id.title)).setText(navigationTitleText);

        View leftButton = navigation.findViewById(R.id.left_button);
        ((TextView)leftButton.findViewById(R.id.title)).setText(getString(R.string.preference_home_navigation_left_label));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        View rightButton = navigation.findViewById(R.id.right_button);
        TextView rightButtonTitle = (TextView)rightButton.findViewById(R.id.title);
        rightButtonTitle.setText(getString(R.string.preference_home_navigation_right_label));

        if (latLng != null) {
            rightButtonTitle.setTextColor(getResources().getColor(R.color.blue));

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (latLng != null) {
                        // Latitude and longitude are saved as two separate values.
                        UserDefaults.getInstance().setHomeLatitude(latLng.latitude);
                        UserDefaults.getInstance().setHomeLongitude(latLng.longitude);
                    }

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.remove(PreferenceHomeFragment.this);
                    // commitAllowingStateLoss lets the removal run even after the activity has
                    // saved its state, though the removal may then be lost on restore.
                    fragmentTransaction.commitAllowingStateLoss();

                    if (closeListener != null) {
                        closeListener.onClose();
                    }
                }
            });
        } else {
            rightButtonTitle.setTextColor(getResources().getColor(R.color.light_gray));
        }
    }

    /**
     * Removes the screen without saving, then notifies the listener.
     */
    public void cancel() {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(PreferenceHomeFragment.this);
        fragmentTransaction.commitAllowingStateLoss();

        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    private void setupMapSubview() {
        // 今の座標を自宅に設定
        ImageButton enrollCurrentLocationButton = (ImageButton)view.findViewById(R.id.enroll_current_location_button);
        enrollCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the location manager's current fix as the selection and places the pin
                // through setupBundledPlace.
                latLng = new LatLng(
                        CoreLocationManager.getInstance().getLocation().getLatitude(),
                        CoreLocationManager.getInstance().getLocation().getLongitude()
                );
                setupBundledPlace();
            }
        });

        // 現在地に移動・ズーム
        ImageButton currentLocationButton = (ImageButton)view.findViewById(R.id.current_location_button);
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local point shadows the field: this button only moves the camera to zoom 17
                // and leaves the selection unchanged.
                LatLng latLng = new LatLng(
                        CoreLocationManager.getInstance().getLocation().getLatitude(),
                        CoreLocationManager.getInstance().getLocation().getLongitude()
                );

                mapView.getMap().moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                latLng,
                                17
                        )
                );
            }
        });

    }

    /**
     * With no point, centers the current location at zoom 17 and draws no pin. With a point,
     * centers it once at zoom 17, then clears markers and animates a red pin there. Example:
     * opened with lat_lng, the first camera change centers and pins it; a later long press only
     * moves the pin.
     */
    public void setupBundledPlace() {
        if (latLng == null) {
            // [ 設定されてない ] : 現在地を中心にズーム
            LatLng zoomLatLng = new LatLng(
                    CoreLocationManager.getInstance().getLocation().getLatitude(),
                    CoreLocationManager.getInstance().getLocation().getLongitude()
            );
            mapView.getMap().moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            zoomLatLng,
                            17
                    )
            );

            // Marked even without a point, so the first later selection does not move the camera
            // either.
            isArgLatLngPlotted = true;
            return;
        } else {
            // [ 設定済み ]
            if (!isArgLatLngPlotted) {
                // 指定された場所を中心にズーム
                LatLng zoomLatLng = latLng;
                mapView.getMap().moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                zoomLatLng,
                                17
                        )
                );

                isArgLatLngPlotted = true;
            }

            // When the pin animation ends, the navigation is rebuilt so the save button reflects
            // the new point.
            CoreMapView.OnMarkerAnimationListener markerAnimationListener = new CoreMapView.OnMarkerAnimationListener() {
                @Override
                public void onDone() {
                    if (isArgLatLngPlotted) {
                        setupNavigation();
                    }
                }
            };
            mapView.setMarkerAnimationListener(markerAnimationListener);

            // Clearing first keeps a single home pin on the map.
            mapView.clearMarkers();

            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.map_shelter_pin_red);

            mapView.setGestureEnabled(true);
            mapView.animateMarker(
                    latLng,
                    bitmapDescriptor
            );
        }
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isConnected) {
    }

    /**
     * Implemented by the host; it is called after the fragment's removal is committed.
     */
    public interface OnCloseListener {
        public void onClose();
    }

    /**
     * Holds one listener; a later call replaces it, and null turns notification off.
     */
    public void setCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }
}
