/*
 * Shows places around a list item, a bundled place or the map centre on a CoreMapView, and layers
 * controls over it: tile mode, marker filters, hazard overlays and a per-location information
 * sheet. Lifecycle callbacks are forwarded to the map view. onMapReady stores the GoogleMap, and
 * onResume either centres on the bundled place or asks the PlaceMapController to fetch. The public
 * setters setPlaces, addYellowPlaces, addAEDPlaces, setElevation and setLabel take response JSON
 * and share the cached strings and has-flags, so a later call can re-render markers with data an
 * earlier one stored. Action sheets are inflated on demand, attached to the activity's content
 * frame and tracked in one actionSheet field until hideActionSheet removes them; the information
 * sheet runs its requests on background threads and posts its view changes through the handler.
 */
package jp.minodex.guide.fragment;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.LabelResponse;
import jp.minodex.core.json.google.component.Elevation;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.json.minodex.Section;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.Filter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.R;
import jp.minodex.guide.list.item.GeographyItem;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;
import jp.minodex.guide.net.controller.PlaceMapController;
import jp.ixsavel.jcsmart.MainActivity;

import org.json.JSONObject;

/**
 * CoreMapView reports clicks, long presses, zooms and pans through OnMapEventListener, but only
 * onPan does any work here. getMapAsync delivers the GoogleMap through OnMapReadyCallback, and
 * onMapLoaded only logs.
 */
public class PlaceMapFragment extends CoreFragment implements CoreMapView.OnMapEventListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

	/**
	 * Created anew with this fragment in each onCreateView. It serves the initial item fetch in
	 * onResume, the search-again button and, through getPlaceFetcher, the yellow and AED fetches.
	 */
	private PlaceMapController controller;
	/**
	 * Set from the "place" argument, or later from the single place of a one-result response in
	 * setPlaces. While it is non-null, onResume centres on it and skips the item fetch.
	 */
	private Place place;
	/**
	 * Captured in onPause from the map's current selection, then re-presented as a callout by the
	 * delayed task in setupLayout once the view is rebuilt.
	 */
	private Place selectedPlace;
	/**
	 * Last place JSON, including any yellow or AED sections merged into it. Null means there is no
	 * base response: the fetch helpers then call fetch(location, true), and addYellowPlaces or
	 * addAEDPlaces take the incoming response as the new base.
	 */
	private String placeResponseString;
	private String elevationResponseString;
	private LabelResponse labelResponse;
	private String labelResponseString;
	/**
	 * Records which parser setElevation used on elevationResponseString: true for the Google
	 * elevation format, false for the GSI format.
	 */
	private boolean elevationIsGoogle;
	private TextView elevationView;
	/**
	 * The three has-flags are set by their setters, cleared by the search-again button, and
	 * exposed through the accessor pairs further down.
	 */
	private boolean hasPlaces;
	private boolean hasElevation;
	private boolean hasLabel;
	/**
	 * Guards setPlaces against fetching the same extra layer twice. Both flags are cleared on pan
	 * and on search-again so the next setPlaces fetches again around the new centre.
	 */
	private boolean hasYellowPlaces;
	private boolean hasAEDPlaces;
	private GeographyItem item;
	private String navigationBackText;
	private CoreMapView mapView;
	/**
	 * Handed to addMarkers with every marker redraw. The search-again button sets it to -1, and
	 * setElevation then skips its re-render until a new value has been parsed.
	 */
	private double elevation;
	/**
	 * Used both for the delayed callout restore in setupLayout and for posting view updates from
	 * the information sheet's worker threads.
	 */
	private Handler handler = new Handler();
	/**
	 * The one overlay currently attached to the activity's content frame, or null when none is.
	 * Every present method assigns it; hideActionSheet detaches and clears it.
	 */
	private LinearLayout actionSheet;
	/**
	 * Filters are addressed by position: setPlaces reads indices 7 and 8, so the list needs at
	 * least nine entries, and the filter sheet reads indices 0 to 7. filterBackup starts as a
	 * second, separate default list.
	 */
	private List<Filter> filters = AppConfig.getInstance().defaultFilters();
	private List<Filter> filterBackup = AppConfig.getInstance().defaultFilters();
	private ImageButton mapAEDButton = null;
	private ImageButton hazardButton = null;
	private ImageButton hazardLegendButton = null;
	private GeoJsonLayer hazardLayer = null;
	/**
	 * Hidden in setupMapSubview and again by hideZoomMessageForHazard whenever the hazard zoom
	 * check runs.
	 */
	private LinearLayout zoomMessageForHazard = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view kept from an earlier onCreateView may still be attached to its old parent, so it
		// is detached first. A fresh view is then inflated on every call and replaces it.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();

			if (parent != null) {
				parent.removeView(view);
			}
		}

		try {
			view = inflater.inflate(R.layout.place_map_fragment, null);
			controller = new PlaceMapController(this);

			if (view != null) {
				// The maps library is initialised before the map view is created, so camera
				// updates built later through CameraUpdateFactory can work.
				MapsInitializer.initialize(this.getActivity());
				mapView = (CoreMapView) view.findViewById(R.id.map);
				// The map view gets the saved state and this fragment before getMapAsync.
				// getMapAsync answers later through onMapReady, which is where the GoogleMap
				// becomes available.
				mapView.onCreate(savedInstanceState);
				mapView.setFragment(this);
				mapView.getMapAsync(this);

				// The arguments must be read before setupLayout, because the navigation title and
				// back label depend on item, place and navigation_back_text.
				if (getArguments() != null) {
					item = getArguments().getParcelable("item");
					place = getArguments().getParcelable("place");
					navigationBackText = getArguments().getString("navigation_back_text");
				}

				setupLayout();
			}
		} catch (Exception e) {
			// Any failure while building the view, including a missing layout id, is printed and
			// makes the fragment return no view at all.
			e.printStackTrace();
			return null;
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mapView != null) {
			if (place != null) {
				// Latitude and longitude go through Double.valueOf, so a value that is not numeric
				// throws NumberFormatException here, and nothing in onResume catches it.
				LatLng center = new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
				mapView.initializeMap(center);
			}
			else {
				mapView.initializeMap();
			}

			mapView.onResume();
		}

		// The fetch runs on every resume for an item without a place, so coming back to this
		// screen requests the item's places again.
		if (item != null && place == null) {
			controller.fetch(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mapView != null) {
			// Cleared first, so a pause with nothing selected leaves no stale place for the
			// delayed restore in setupLayout.
			selectedPlace = null;

			if (mapView.getSelectedPlace() != null) {
				selectedPlace = mapView.getSelectedPlace();
			}

			if (mapView.getMap() != null) {
				// setMyLocationEnabled throws SecurityException when no location permission is
				// held, so it is only turned off when fine or coarse permission is granted.
				if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					mapView.getMap().setMyLocationEnabled(false);
				}
			}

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
		// The map must be stored before setupBundledPlace runs, because that method adds its
		// marker through the map view.
		mapView.setMap(googleMap);
		// A one-shot listener: on the first camera change it removes itself, so later camera moves
		// call nothing from here.
		mapView.getMap().setOnCameraChangeListener(cameraPosition -> mapView.getMap().setOnCameraChangeListener(null));
		setupBundledPlace();
	}

	@Override
	public void onMapLoaded() {
		Log.e("MapView", "onMapLoaded: ");
	}

	@Override
	public void onClick() {

	}

	@Override
	public void onLongPress() {

	}

	@Override
	public void onZoom() {

	}

	@Override
	public void onPan() {
		// Panning drops the cached response and the yellow and AED flags, so the next setPlaces
		// fetches those layers again around the new centre. The hazard overlay is then re-checked
		// against the current zoom.
		hasYellowPlaces = false;
		hasAEDPlaces = false;
		placeResponseString = null;
		presentHazardZoomMessageIfNeeded();
	}

	private void setupLayout() {
		setupNavigation();
		setupMapSubview();

		// After 310 ms the place remembered by onPause is reselected and its callout reopened. For
		// example, if place X was selected when the user left, its callout shows again after
		// returning.
		this.handler.postDelayed(() -> {
			Log.e(AppUtil.getTag(), "selectedPlace is ".concat(selectedPlace == null ? "null." : "not null."));
			if (selectedPlace != null) {
				mapView.setSelectedPlace(selectedPlace);
				mapView.presentSelectedCallout();
			}
		}, 310);
	}

	private void setupNavigation() {
		// navigation
		LinearLayout navigation = (LinearLayout) this.view.findViewById(R.id.navigation);

		// navigation title
		View navigationTitle = navigation.findViewById(R.id.navigation_title);

		// Later assignments win: the item title overrides the place title, which overrides the
		// default label. With both an item and a place, the item title is shown.
		navigationTitleText = getString(R.string.place_initial_title_label);

		if (place != null) {
			navigationTitleText = place.getTitle();
		}

		if (item != null) {
			navigationTitleText = item.getTitle();
		}

		TextView titleTextView = (TextView) navigationTitle.findViewById(R.id.title);
		titleTextView.setText(navigationTitleText);

		// navigation back button
		View navigationBackButton = navigation.findViewById(R.id.left_button);
		ImageView navigationBackButtonImageView = (ImageView) navigationBackButton.findViewById(R.id.image);
		navigationBackButtonImageView.setImageResource(R.drawable.navigation_back_indicator);
		TextView navigationBackButtonTitle = (TextView) navigationBackButton.findViewById(R.id.title);
		// A back text of fewer than six characters is shown as given. For example, "Back" (4
		// characters) appears unchanged, but "Settings" (8) is replaced by the default back label.
		if (navigationBackText != null && navigationBackText.length() < 6) {
			navigationBackButtonTitle.setText(navigationBackText);
		}
		else {
			navigationBackButtonTitle.setText(getString(R.string.navigation_back_button_label));
		}
		navigationBackButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());

		// navigation again search button
		View navigationAgainButton = navigation.findViewById(R.id.right_button);
		// Search-again clears every has-flag and sets elevation to -1 before fetching around the
		// map centre, so all responses for the new location are treated as fresh.
		navigationAgainButton.setOnClickListener(v -> {
			// 検索ボタン
			LatLng center = mapView.getCenterLatLng();
			Location location = new Location("map_center_location");
			location.setLatitude(center.latitude);
			location.setLongitude(center.longitude);

			hasPlaces = false;
			hasElevation = false;
			hasLabel = false;
			hasYellowPlaces = false;
			hasAEDPlaces = false;
			elevation = -1;

			controller.fetch(location);
		});
		TextView navigationAgainButtonTitle = (TextView) navigationAgainButton.findViewById(R.id.title);
		navigationAgainButtonTitle.setText(getString(R.string.navigation_search_again_button_label));
	}

	private void setupMapSubview() {
		mapView.setListener(this);

		// elevation
		elevationView = (TextView) this.view.findViewById(R.id.elevation_view);

		// home container
		View homeContainer = this.view.findViewById(R.id.home_container);

		// map container
		View mapContainer = this.view.findViewById(R.id.map_container);

		// ar container
		View arContainer = this.view.findViewById(R.id.ar_container);

		// Only the map container stays visible in this fragment; the home and AR containers from
		// the shared layout are hidden.
		homeContainer.setVisibility(View.GONE);
		mapContainer.setVisibility(View.VISIBLE);
		arContainer.setVisibility(View.GONE);

		// map button tile
		ImageButton mapButtonTile = (ImageButton) mapContainer.findViewById(R.id.map_button_tile);
		mapButtonTile.setOnClickListener(v -> PlaceMapFragment.this.presentMapTileActionSheet());

		// map button filter
		ImageButton mapButtonFilter = (ImageButton) mapContainer.findViewById(R.id.map_button_filter);
		mapButtonFilter.setOnClickListener(v -> PlaceMapFragment.this.presentMapFilterActionSheet());

		// map button hazard
		hazardButton = (ImageButton) mapContainer.findViewById(R.id.map_button_hazard);
		hazardButton.setOnClickListener(v -> PlaceMapFragment.this.presentHazardActionSheet());

		// map button hazard legend
		hazardLegendButton = (ImageButton) mapContainer.findViewById(R.id.map_button_legend);
		hazardLegendButton.setOnClickListener(v -> PlaceMapFragment.this.presentHazardLegendActionSheet());
		// The legend button stays hidden until a hazard mode is picked in the hazard sheet, which
		// shows it again.
		hazardLegendButton.setVisibility(View.GONE);

		// map zoom message for hazard
		zoomMessageForHazard = (LinearLayout) mapContainer.findViewById(R.id.map_zoom_message_for_hazard);
		zoomMessageForHazard.setVisibility(View.GONE);

		// map button information
		ImageButton mapButtonInformation = (ImageButton) mapContainer.findViewById(R.id.map_button_information);
		mapButtonInformation.setImageResource(R.drawable.map_button_information_for_map_location);
		// The information sheet always describes the current map centre, not the selected marker
		// or the device location.
		mapButtonInformation.setOnClickListener(v -> {
			// 情報ボタン
			LatLng center = mapView.getCenterLatLng();
			Location location = new Location("map_center_location");
			location.setLatitude(center.latitude);
			location.setLongitude(center.longitude);

			PlaceMapFragment.this.presentInformation(location);
		});

		// label response があるのに未反映の時は label 表示
		if (labelResponseString != null) {
			setLabel(labelResponseString);
		}

		// map button AR
		ImageButton mapButtonAR = (ImageButton) mapContainer.findViewById(R.id.map_button_ar);
		// The AR button is always hidden in this fragment.
		mapButtonAR.setVisibility(View.GONE);

		mapView.setOnMarkerClickEnabled(true);
		mapView.setGestureEnabled(true);
	}

	public CoreMapView getMapView() {
		return this.mapView;
	}

	public void setupBundledPlace() {
		// The bundled place is added only while the map has no markers, where null also counts as
		// empty. This stops repeated calls, from onMapReady and from a one-result setPlaces, from
		// stacking duplicate markers.
		if (place != null && (mapView.getMarkers() == null || mapView.getMarkers().size() == 0)) {
			// Clearing the cached response makes later yellow and AED fetches treat their result
			// as the new base instead of merging into it.
			placeResponseString = null;
			mapView.setOnMarkerClickEnabled(true);
			mapView.setGestureEnabled(true);
			mapView.addMarker(place);
		}
	}

	public void setPlaces(String placeResponseString) {
		// The flag and the string are stored even when the map view is null. That way setElevation
		// can replay them later.
		hasPlaces = true;
		this.placeResponseString = placeResponseString;

		if (mapView != null) {
			// Extra layers are resolved one at a time before anything is drawn. With filters 7 and
			// 8 both on, the first call fetches yellow places; addYellowPlaces merges them and
			// calls back in, then AED places are fetched the same way, and only the third pass
			// draws markers.
			if (filters.get(7).isOn() && !hasYellowPlaces) {
				fetchYellowPlaces();
			}
			else if (filters.get(8).isOn() && !hasAEDPlaces) {
				fetchAEDPlaces();
			}
			else {
				// Gson returns null for a null string, so a call with no cached response falls
				// through both branches and draws nothing.
				PlaceResponse placeResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
				// With more than one place, the map is re-initialised and every marker is drawn
				// through the current filters, together with the elevation and the map centre.
				if (placeResponse != null && placeResponse.getPlaces().size() > 1) {
					mapView.initializeMap();
					LatLng location = mapView.getCenterLatLng();
					mapView.addMarkers(placeResponse, filters, elevation, location);
					mapView.setOnMarkerClickEnabled(true);
					mapView.setGestureEnabled(true);
				}
				else if (placeResponse != null && placeResponse.getPlaces().size() > 0) {
					place = placeResponse.getPlaces().get(0);
					setupBundledPlace();
					hideIndicator();
				}
			}
		}
	}

	public void addYellowPlaces(String placeResponseString) {
		// The indicator is hidden before the merge because this is the last response of the yellow
		// step.
		hideIndicator();
		hasYellowPlaces = true;
		// With no base response yet, the yellow response becomes the base itself.
		if (this.placeResponseString == null) {
			setPlaces(placeResponseString);
		}
		else {
			// Sections are appended without de-duplication. For example, a cached response with
			// sections [A, B] plus a yellow response with [C] becomes [A, B, C], which is
			// serialised again and cached by setPlaces.
			PlaceResponse cachedResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
			PlaceResponse yellowPlaceResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);
			Collection<Section> cachedSections = cachedResponse.getSections();
			Collection<Section> newSections = yellowPlaceResponse.getSections();
			cachedSections.addAll(newSections);
			cachedResponse.setSections(cachedSections);
			setPlaces(new Gson().toJson(cachedResponse));
		}
	}

	public void addAEDPlaces(String placeResponseString) {
		// Follows the same merge rule as addYellowPlaces, but leaves the indicator alone.
		hasAEDPlaces = true;
		if (this.placeResponseString == null) {
			setPlaces(placeResponseString);
		}
		else {
			PlaceResponse cachedResponse = new Gson().fromJson(this.placeResponseString, PlaceResponse.class);
			PlaceResponse aedPlaceResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);
			Collection<Section> cachedSections = cachedResponse.getSections();
			Collection<Section> newSections = aedPlaceResponse.getSections();
			cachedSections.addAll(newSections);
			cachedResponse.setSections(cachedSections);
			setPlaces(new Gson().toJson(cachedResponse));
		}
	}

	public void setElevation(String elevationResponseString, boolean isGoogle) {
		// The data is recorded before the view check, so a response that arrives without an
		// elevation view is kept but not rendered.
		hasElevation = true;
		this.elevationResponseString = elevationResponseString;
		this.elevationIsGoogle = isGoogle;

		if (elevationView != null) {
			if (isGoogle) {
				ElevationResponse elevationResponse = new Gson().fromJson(this.elevationResponseString, ElevationResponse.class);

				// An empty Google result hides the label and returns before the marker replay at
				// the end.
				if (elevationResponse.getResults().size() <= 0) {
					elevationView.setVisibility(View.GONE);
					return;
				}

				// Only the first result is used.
				Elevation elevation = (Elevation) elevationResponse.getResults().toArray()[0];
				// Locale.US keeps the decimal separator a dot whatever the device locale is.
				elevationView.setText(String.format(Locale.US, getString(R.string.map_elevation_map_location_template), Double.valueOf(elevation.getElevation())));
				this.elevation = Double.valueOf(elevation.getElevation());
				elevationView.setVisibility(View.VISIBLE);
				// Google values are styled red and GSI values blue, so the colour shows which
				// source answered.
				elevationView.setTextColor(getResources().getColor(R.color.red, null));
				elevationView.setBackground(getResources().getDrawable(R.drawable.tip_label_red_view, null));
			}
			else {
				try {
					GSIElevationResponse gsiElevationResponse = new Gson().fromJson(this.elevationResponseString, GSIElevationResponse.class);
					elevationView.setText(String.format(getString(R.string.map_elevation_map_location_template), Double.valueOf(gsiElevationResponse.getElevation())));
					this.elevation = Double.valueOf(gsiElevationResponse.getElevation());
					elevationView.setVisibility(View.VISIBLE);
					elevationView.setTextColor(getResources().getColor(R.color.blue, null));
					elevationView.setBackground(getResources().getDrawable(R.drawable.tip_label_view, null));
				}
				catch (NumberFormatException e) {
					Log.e(AppUtil.getTag(), "setElevation: ", e);
				}
			}

			// Redraws the markers with the new elevation, but only when places have already
			// arrived and an elevation has been parsed since the last search-again.
			if (this.elevation != -1 && this.hasPlaces && placeResponseString != null) {
				setPlaces(placeResponseString);
			}
		}
	}

	public void setLabel(String labelResponseString) {
		hasLabel = true;
		this.labelResponseString = labelResponseString;
		// The parsed response is kept on the fragment, and the raw string is kept for
		// setupMapSubview to replay.
		this.labelResponse = new Gson().fromJson(this.labelResponseString, LabelResponse.class);

		// map container
		View mapContainer = view.findViewById(R.id.map_container);

		// map button weather
		ImageButton mapButtonWeather = (ImageButton) mapContainer.findViewById(R.id.map_button_weather);

		// map button l alert
		ImageButton mapButtonLAlert = (ImageButton) mapContainer.findViewById(R.id.map_button_l_alert);

		// Only the first commons entry is used. Its feed level picks the drawable by name; for
		// example, level "300" looks up map_button_l_alert_300. Tapping it pushes a
		// CommonsDetailFragment, which needs the parent fragment to be a BaseContainerFragment.
		if (labelResponse.getCommons().size() > 0) {
			Commons mapLAlertCommons = (Commons) labelResponse.getCommons().toArray()[0];
			mapButtonLAlert.setImageResource(getResources().getIdentifier(String.format("map_button_l_alert_%s", mapLAlertCommons.getFeed_level()), "drawable", this.getActivity().getPackageName()));
			mapButtonLAlert.setOnClickListener(v -> {
				Bundle bundle = new Bundle();
				bundle.putString("prefecture", null);
				bundle.putString("city", null);
				bundle.putString("category", mapLAlertCommons.getCommons_category());
				bundle.putParcelable("commons", mapLAlertCommons);
				bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));

				CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
				commonsDetailFragment.setArguments(bundle);
				((BaseContainerFragment) getParentFragment()).pushFragment(commonsDetailFragment, true);
			});
		}

		// The first JMX entry drives the weather button in the same way, with a
		// map_button_weather_ drawable name built from its feed level.
		if (labelResponse.getJmx().size() > 0) {
			Commons jmx = (Commons) labelResponse.getJmx().toArray()[0];
			mapButtonWeather.setImageResource(getResources().getIdentifier(String.format("map_button_weather_%s", jmx.getFeed_level()), "drawable", this.getActivity().getPackageName()));
			mapButtonWeather.setOnClickListener(v -> {
				Bundle bundle = new Bundle();
				bundle.putString("prefecture", null);
				bundle.putString("city", null);
				bundle.putString("category", jmx.getCommons_category());
				bundle.putParcelable("commons", jmx);
				bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));

				CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
				commonsDetailFragment.setArguments(bundle);
				((BaseContainerFragment) getParentFragment()).pushFragment(commonsDetailFragment, true);
			});
		}
	}

	/**
	 * The flag accessors below let outside code read and override whether each response has been
	 * received.
	 */
	public boolean hasPlaces() {
		return hasPlaces;
	}

	public void setHasPlaces(boolean hasPlaces) {
		this.hasPlaces = hasPlaces;
	}

	public boolean hasElevation() {
		return hasElevation;
	}

	public void setHasElevation(boolean hasElevation) {
		this.hasElevation = hasElevation;
	}

	public boolean hasLabel() {
		return hasLabel;
	}

	public void setHasLabel(boolean hasLabel) {
		this.hasLabel = hasLabel;
	}

	private void presentMapTileActionSheet() {
		// root
		actionSheet = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.map_tile, null);
		actionSheet.setOnClickListener(v -> PlaceMapFragment.this.hideActionSheet());

		// close button
		ImageButton closeButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
		closeButton.setOnClickListener(v -> hideActionSheet());

		// dev
		LinearLayout devGroup = (LinearLayout) actionSheet.findViewById(R.id.dev);
		ImageButton devButton = (ImageButton) devGroup.findViewById(R.id.button);

		// Each tile button shows its on drawable only when it matches the map's current tile mode.
		// For example, in the GSI pale mode only the pale button is on. Tapping any button
		// switches the mode and closes the sheet.
		devButton.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_DEV) ? getResources().getDrawable(R.drawable.map_tile_dev_on) : getResources().getDrawable(R.drawable.map_tile_dev_off));
		devButton.setOnClickListener(v -> {
			mapView.setTileMode(AppConfig.MAP_TILE_MODE_DEV);
			hideActionSheet();
		});

		TextView devTitle = (TextView) devGroup.findViewById(R.id.title);
		devTitle.setText(getString(R.string.map_tile_title_dev));

		// std
		LinearLayout stdGroup = (LinearLayout) actionSheet.findViewById(R.id.std);
		ImageButton stdButton = (ImageButton) stdGroup.findViewById(R.id.button);

		stdButton.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_STD) ? getResources().getDrawable(R.drawable.map_tile_gsi_std_on) : getResources().getDrawable(R.drawable.map_tile_gsi_std_off));
		stdButton.setOnClickListener(v -> {
			mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_STD);
			hideActionSheet();
		});

		TextView stdTitle = (TextView) stdGroup.findViewById(R.id.title);
		stdTitle.setText(getString(R.string.map_tile_title_gsi_std));

		// pale
		LinearLayout paleGroup = (LinearLayout) actionSheet.findViewById(R.id.pale);
		ImageButton paleButton = (ImageButton) paleGroup.findViewById(R.id.button);

		paleButton.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_PALE) ? getResources().getDrawable(R.drawable.map_tile_gsi_pale_on) : getResources().getDrawable(R.drawable.map_tile_gsi_pale_off));
		paleButton.setOnClickListener(v -> {
			mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_PALE);
			hideActionSheet();
		});

		TextView paleTitle = (TextView) paleGroup.findViewById(R.id.title);
		paleTitle.setText(getString(R.string.map_tile_title_gsi_pale));

		// ort
		LinearLayout ortGroup = (LinearLayout) actionSheet.findViewById(R.id.ort);
		ImageButton ortButton = (ImageButton) ortGroup.findViewById(R.id.button);

		ortButton.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_ORT) ? getResources().getDrawable(R.drawable.map_tile_gsi_ort_on) : getResources().getDrawable(R.drawable.map_tile_gsi_ort_off));
		ortButton.setOnClickListener(v -> {
			mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_ORT);
			hideActionSheet();
		});

		TextView ortTitle = (TextView) ortGroup.findViewById(R.id.title);
		ortTitle.setText(getString(R.string.map_tile_title_gsi_ort));

		// relief
		LinearLayout reliefGroup = (LinearLayout) actionSheet.findViewById(R.id.relief);
		ImageButton reliefButton = (ImageButton) reliefGroup.findViewById(R.id.button);

		reliefButton.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_RELIEF) ? getResources().getDrawable(R.drawable.map_tile_gsi_relief_on) : getResources().getDrawable(R.drawable.map_tile_gsi_relief_off));
		reliefButton.setOnClickListener(v -> {
			mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_RELIEF);
			hideActionSheet();
		});

		TextView reliefTitle = (TextView) reliefGroup.findViewById(R.id.title);
		reliefTitle.setText(getString(R.string.map_tile_title_gsi_relief));

		// The sheet is added to the activity's content frame, so it covers the whole screen and
		// not just this fragment.
		FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
		contentView.addView(actionSheet);
	}

	private void presentMapFilterActionSheet() {
		actionSheet = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.map_filter, null);
		actionSheet.setOnClickListener(v -> PlaceMapFragment.this.hideActionSheet());

		// close button
		ImageButton closeButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
		closeButton.setOnClickListener(v -> PlaceMapFragment.this.hideActionSheet());

		// Each row shows two consecutive filters, starting at indices 0, 2, 4 and 6. Together the
		// four rows cover filters 0 to 7.
		int firstRowID = R.id.first_row;
		int firstRowIndex = 0;
		setupMapFilterActionSheetRow(firstRowID, firstRowIndex);

		int secondRowID = R.id.second_row;
		int secondRowIndex = 2;
		setupMapFilterActionSheetRow(secondRowID, secondRowIndex);

		int thirdRowID = R.id.third_row;
		int thirdRowIndex = 4;
		setupMapFilterActionSheetRow(thirdRowID, thirdRowIndex);

		int forthRowID = R.id.forth_row;
		int forthRowIndex = 6;
		setupMapFilterActionSheetRow(forthRowID, forthRowIndex);

		FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
		contentView.addView(actionSheet);
	}

	private void presentHazardLegendActionSheet() {
		// Any sheet already attached is removed first, so only one overlay is ever tracked in
		// actionSheet.
		if (this.actionSheet != null) {
			this.hideActionSheet();
		}

		// With no hazard mode there is nothing to explain, so no sheet opens.
		if (mapView.getHazardMode() == null) {
			return;
		}

		// 富士山
		if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO)) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.presentVolcanoLegend("VolcanoLegendMtFuji.plist");

			return;
		}

		actionSheet = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.map_hazard_legend, null);
		actionSheet.setOnClickListener(v -> PlaceMapFragment.this.hideActionSheet());

		// close button
		ImageButton closeButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
		closeButton.setOnClickListener(v -> PlaceMapFragment.this.hideActionSheet());

		ImageView hazardLegendImageView = (ImageView) actionSheet.findViewById(R.id.image_view);

		// The landslide legend is the default. The inundation L2 mode swaps in its own image, and
		// the active fault mode hides the image in favour of a web page.
		hazardLegendImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_landslide_warning));

		if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_INUNDATION_L2)) {
			hazardLegendImageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_inundation));
		}

		if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)) {
			hazardLegendImageView.setVisibility(View.GONE);

			WebView hazardLegendWebView = (WebView) actionSheet.findViewById(R.id.web_view);
			// The asset path goes through AppUtil.i18nAssetURL, which can give a localised page
			// for the current activity.
			String hazardLegendWebViewURL = "file:///android_asset/hazard_legend_active_fault.html";

			hazardLegendWebView.getSettings().setLoadWithOverviewMode(true);
			hazardLegendWebView.getSettings().setUseWideViewPort(true);
			hazardLegendWebView.getSettings().setJavaScriptEnabled(true);
			hazardLegendWebView.getSettings().setDomStorageEnabled(true);
			hazardLegendWebView.getSettings().setDatabaseEnabled(true);
			hazardLegendWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			hazardLegendWebView.getSettings().setBuiltInZoomControls(true);

			// A fully transparent background lets the sheet show through behind the page.
			hazardLegendWebView.setBackgroundColor(0x00000000);

			hazardLegendWebView.setVisibility(View.VISIBLE);
			hazardLegendWebView.loadUrl(AppUtil.i18nAssetURL(hazardLegendWebViewURL, getActivity()));
		}

		FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
		contentView.addView(actionSheet);
	}

	private void presentHazardActionSheet() {
		if (this.actionSheet != null) {
			this.hideActionSheet();
		}

		actionSheet = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.map_hazard, null);
		actionSheet.setOnClickListener(v -> PlaceMapFragment.this.hideActionSheet());

		// close button
		Button closeButton = (Button) actionSheet.findViewById(R.id.close_button);
		closeButton.setOnClickListener(v -> PlaceMapFragment.this.hideActionSheet());

		int hazardLandslideWarningButtonViewID = R.id.landslide_warning;
		// All six hazard buttons share the same zoom bounds, 6 to 16. Choosing or clearing any
		// mode pulls the camera into that range.
		float hazardLandslideWarningButtonViewMinimumZoom = 6.0f;
		float hazardLandslideWarningButtonViewMaximumZoom = 16.0f;
		String hazardLandslideWarningButtonViewHazardMode = AppConfig.MAP_HAZARD_MODE_LANDSLIDE_WARNING;
		int hazardLandslideWarningButtonViewImageOnResourceID = R.drawable.map_hazard_landslide_warning_on;
		int hazardLandslideWarningButtonViewImageOffResourceID = R.drawable.map_hazard_landslide_warning_off;
		int hazardLandslideWarningButtonViewTitleStringID = R.string.map_hazard_landslide_warning_title;
		setupHazardActionSheetButton(hazardLandslideWarningButtonViewID, hazardLandslideWarningButtonViewMinimumZoom, hazardLandslideWarningButtonViewMaximumZoom, hazardLandslideWarningButtonViewHazardMode, hazardLandslideWarningButtonViewImageOnResourceID, hazardLandslideWarningButtonViewImageOffResourceID, hazardLandslideWarningButtonViewTitleStringID);

		int hazardInundationL2ButtonViewID = R.id.inundation_l2;
		float hazardInundationL2ButtonViewMinimumZoom = 6.0f;
		float hazardInundationL2ButtonViewMaximumZoom = 16.0f;
		String hazardInundationL2ButtonViewHazardMode = AppConfig.MAP_HAZARD_MODE_INUNDATION_L2;
		int hazardInundationL2ButtonViewImageOnResourceID = R.drawable.map_hazard_inundation_on;
		int hazardInundationL2ButtonViewImageOffResourceID = R.drawable.map_hazard_inundation_off;
		int hazardInundationL2ButtonViewTitleStringID = R.string.map_hazard_inundation_l2_title;
		setupHazardActionSheetButton(hazardInundationL2ButtonViewID, hazardInundationL2ButtonViewMinimumZoom, hazardInundationL2ButtonViewMaximumZoom, hazardInundationL2ButtonViewHazardMode, hazardInundationL2ButtonViewImageOnResourceID, hazardInundationL2ButtonViewImageOffResourceID, hazardInundationL2ButtonViewTitleStringID);

		int hazardTsunamiInundationButtonViewID = R.id.tsunami_inundation;
		float hazardTsunamiInundationButtonViewMinimumZoom = 6.0f;
		float hazardTsunamiInundationButtonViewMaximumZoom = 16.0f;
		String hazardTsunamiInundationButtonViewHazardMode = AppConfig.MAP_HAZARD_MODE_TSUNAMI_INUNDATION;
		int hazardTsunamiInundationButtonViewImageOnResourceID = R.drawable.map_hazard_tsunami_inundation_on;
		int hazardTsunamiInundationButtonViewImageOffResourceID = R.drawable.map_hazard_tsunami_inundation_off;
		int hazardTsunamiInundationButtonViewTitleStringID = R.string.map_hazard_tsunami_inundation_title;
		setupHazardActionSheetButton(hazardTsunamiInundationButtonViewID, hazardTsunamiInundationButtonViewMinimumZoom, hazardTsunamiInundationButtonViewMaximumZoom, hazardTsunamiInundationButtonViewHazardMode, hazardTsunamiInundationButtonViewImageOnResourceID, hazardTsunamiInundationButtonViewImageOffResourceID, hazardTsunamiInundationButtonViewTitleStringID);

		int hazardStormSurgeButtonViewID = R.id.storm_surge;
		float hazardStormSurgeButtonViewMinimumZoom = 6.0f;
		float hazardStormSurgeButtonViewMaximumZoom = 16.0f;
		String hazardStormSurgeButtonViewHazardMode = AppConfig.MAP_HAZARD_MODE_STORM_SURGE;
		// Storm surge reuses the tsunami inundation drawables for its on and off states.
		int hazardStormSurgeButtonViewImageOnResourceID = R.drawable.map_hazard_tsunami_inundation_on;
		int hazardStormSurgeButtonViewImageOffResourceID = R.drawable.map_hazard_tsunami_inundation_off;
		int hazardStormSurgeButtonViewTitleStringID = R.string.map_hazard_storm_surge_title;
		setupHazardActionSheetButton(hazardStormSurgeButtonViewID, hazardStormSurgeButtonViewMinimumZoom, hazardStormSurgeButtonViewMaximumZoom, hazardStormSurgeButtonViewHazardMode, hazardStormSurgeButtonViewImageOnResourceID, hazardStormSurgeButtonViewImageOffResourceID, hazardStormSurgeButtonViewTitleStringID);

		int hazardFaultButtonViewID = R.id.fault;
		float hazardFaultButtonViewMinimumZoom = 6.0f;
		float hazardFaultButtonViewMaximumZoom = 16.0f;
		String hazardFaultButtonViewHazardMode = AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT;
		int hazardFaultButtonViewImageOnResourceID = R.drawable.map_hazard_active_fault_on;
		int hazardFaultButtonViewImageOffResourceID = R.drawable.map_hazard_active_fault_off;
		int hazardFaultButtonViewTitleStringID = R.string.map_hazard_active_fault_title;
		setupHazardActionSheetButton(hazardFaultButtonViewID, hazardFaultButtonViewMinimumZoom, hazardFaultButtonViewMaximumZoom, hazardFaultButtonViewHazardMode, hazardFaultButtonViewImageOnResourceID, hazardFaultButtonViewImageOffResourceID, hazardFaultButtonViewTitleStringID);

		int hazardVolcanoButtonViewID = R.id.volcano;
		float hazardVolcanoButtonViewMinimumZoom = 6.0f;
		float hazardVolcanoButtonViewMaximumZoom = 16.0f;
		String hazardVolcanoButtonViewHazardMode = AppConfig.MAP_HAZARD_MODE_VOLCANO;
		int hazardVolcanoButtonViewImageOnResourceID = R.drawable.map_hazard_volcano_on;
		int hazardVolcanoButtonViewImageOffResourceID = R.drawable.map_hazard_volcano_off;
		int hazardVolcanoButtonViewTitleStringID = R.string.map_hazard_volcano_title;
		setupHazardActionSheetButton(hazardVolcanoButtonViewID, hazardVolcanoButtonViewMinimumZoom, hazardVolcanoButtonViewMaximumZoom, hazardVolcanoButtonViewHazardMode, hazardVolcanoButtonViewImageOnResourceID, hazardVolcanoButtonViewImageOffResourceID, hazardVolcanoButtonViewTitleStringID);

		// The description button never shows a selected state, so only the off drawable is passed,
		// even though the local variable is named for the on image.
		int hazardDescriptionButtonViewID = R.id.hazard_desc;
		int hazardDescriptionButtonViewImageOnResourceID = R.drawable.map_hazard_description_off;
		int hazardDescriptionButtonViewTitleStringID = R.string.map_hazard_desc_title;
		setupHazardActionSheetDescriptionButton(hazardDescriptionButtonViewID, hazardDescriptionButtonViewImageOnResourceID, hazardDescriptionButtonViewTitleStringID);

		FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
		contentView.addView(actionSheet);
	}

	private void setupHazardActionSheetButton(int hazardButtonViewID, float hazardButtonViewMinimumZoom, float hazardButtonViewMaximumZoom, String hazardButtonViewHazardMode, int hazardButtonViewImageOnResourceID, int hazardButtonViewImageOffResourceID, int hazardButtonViewTitleStringID) {
		RelativeLayout hazardButtonView = (RelativeLayout) actionSheet.findViewById(hazardButtonViewID);
		ImageView hazardButtonViewImageView = (ImageView) hazardButtonView.findViewById(R.id.button);
		// The button is drawn on only when the map's current hazard mode equals this button's
		// mode; a null mode leaves every button off.
		hazardButtonViewImageView.setBackgroundDrawable(mapView.getHazardMode() != null && mapView.getHazardMode().equals(hazardButtonViewHazardMode) ? getResources().getDrawable(hazardButtonViewImageOnResourceID) : getResources().getDrawable(hazardButtonViewImageOffResourceID));

		hazardButtonView.setOnClickListener(v -> {
			// Tapping the active mode clears it to null and leaves the legend button hidden.
			// Tapping any other mode selects it and shows the legend button.
			String mode = hazardButtonViewHazardMode;

			hazardLegendButton.setVisibility(View.GONE);

			if (mapView.getHazardMode() != null && mapView.getHazardMode().equals(mode)) {
				mode = null;
			}
			else {
				hazardLegendButton.setVisibility(View.VISIBLE);
			}

			// The camera is clamped into the button's zoom range. For example, at zoom 4 it moves
			// to 6 and at zoom 18 it moves to 16, keeping target, tilt and bearing.
			float zoom = mapView.getMap().getCameraPosition().zoom;
			float tilt = mapView.getMap().getCameraPosition().tilt;
			float bearing = mapView.getMap().getCameraPosition().bearing;
			LatLng target = mapView.getMap().getCameraPosition().target;

			if (zoom < hazardButtonViewMinimumZoom) {
				CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(target, hazardButtonViewMinimumZoom, tilt, bearing));
				mapView.getMap().moveCamera(cameraUpdate);
			}

			if (zoom > hazardButtonViewMaximumZoom) {
				CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(target, hazardButtonViewMaximumZoom, tilt, bearing));
				mapView.getMap().moveCamera(cameraUpdate);
			}

			// The mode is set after the camera move, and the sheet closes afterwards.
			mapView.setHazardMode(mode);
			this.hideActionSheet();
		});

		TextView hazardButtonViewTitleView = (TextView) hazardButtonView.findViewById(R.id.title);
		hazardButtonViewTitleView.setText(getString(hazardButtonViewTitleStringID));
	}

	private void setupHazardActionSheetDescriptionButton(int hazardButtonViewID, int hazardButtonViewImageOffResourceID, int hazardButtonViewTitleStringID) {
		RelativeLayout hazardButtonView = (RelativeLayout) actionSheet.findViewById(hazardButtonViewID);
		ImageView hazardButtonViewImageView = (ImageView) hazardButtonView.findViewById(R.id.button);
		hazardButtonViewImageView.setBackgroundDrawable(getResources().getDrawable(hazardButtonViewImageOffResourceID));

		hazardButtonView.setOnClickListener(v -> {
			// Opens the hazard explanation through the main activity instead of a sheet; the
			// action sheet stays open.
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.presentHazardLegendBrowser();
		});

		TextView hazardButtonViewTitleView = (TextView) hazardButtonView.findViewById(R.id.title);
		hazardButtonViewTitleView.setText(getString(hazardButtonViewTitleStringID));
	}

	private void setupMapFilterActionSheetRow(int firstRowID, int firstRowIndex) {
		// Rows are only built inside an attached filter sheet.
		if (actionSheet == null) {
			return;
		}

		LinearLayout firstRowLinearLayout = (LinearLayout) actionSheet.findViewById(firstRowID);
		Filter firstRowFilter = filters.get(firstRowIndex);
		// If the first filter in a row has id 6 or 9, the whole row is skipped and keeps its
		// layout defaults.
		if (firstRowFilter.getId() == 6 || firstRowFilter.getId() == 9) {
			return;
		}
		else {
			// Drawable names are built from the filter image plus its state. For example, an image
			// "foo" that is on resolves "drawable/foo_on".
			String firstButtonImageViewImageString = "drawable/" + filters.get(firstRowIndex).getImage() + (filters.get(firstRowIndex).isOn() ? "_on" : "_off");
			int firstButtonImageViewImageID = getResources().getIdentifier(firstButtonImageViewImageString, null, getActivity().getPackageName());
			LinearLayout firstButtonLinearLayout = (LinearLayout) firstRowLinearLayout.findViewById(R.id.first_button);
			firstButtonLinearLayout.setOnClickListener(v -> {
				// The tap flips the filter, refreshes its icon and then either fetches an extra
				// layer or redraws from the cached response.
				filters.get(firstRowIndex).setOn(!filters.get(firstRowIndex).isOn());
				String newFirstButtonImageViewImageString = "drawable/" + filters.get(firstRowIndex).getImage() + (filters.get(firstRowIndex).isOn() ? "_on" : "_off");
				int newFirstButtonImageViewImageID = getResources().getIdentifier(newFirstButtonImageViewImageString, null, getActivity().getPackageName());
				ImageView firstButtonImageView = (ImageView) v.findViewById(R.id.image);
				firstButtonImageView.setImageResource(newFirstButtonImageViewImageID);

				// Turning index 8 on starts the AED fetch. Any other change clears the markers and
				// redraws them through the updated filters.
				if (firstRowIndex == 8 && filters.get(firstRowIndex).isOn()) {
					fetchAEDPlaces();
				}
				else {
					mapView.clearMarkers();
					setPlaces(placeResponseString);
				}
			});
			ImageView firstButtonImageView = (ImageView) firstButtonLinearLayout.findViewById(R.id.image);
			firstButtonImageView.setImageResource(firstButtonImageViewImageID);
			TextView firstButtonTextView = (TextView) firstButtonLinearLayout.findViewById(R.id.title);
			firstButtonTextView.setText(filters.get(firstRowIndex).getTitle());

			// second filter
			int secondRowIndex = (firstRowIndex + 1);
			// A row whose second index falls past the end of the list hides its second button.
			// With eight filters, the row at 6 still has index 7.
			if (secondRowIndex > (filters.size() - 1)) {
				LinearLayout secondButtonLinearLayout = (LinearLayout) firstRowLinearLayout.findViewById(R.id.second_button);
				secondButtonLinearLayout.setVisibility(View.GONE);
			}
			else {
				Filter secondRowFilter = filters.get(secondRowIndex);
				// A second filter with id 6 or 9 leaves the second button as the layout defines
				// it, with no icon, title or handler.
				if (secondRowFilter.getId() == 6 || secondRowFilter.getId() == 9) {
					return;
				}
				else {
					String secondButtonImageViewImageString = "drawable/" + filters.get(secondRowIndex).getImage() + (filters.get(secondRowIndex).isOn() ? "_on" : "_off");
					int secondButtonImageViewImageID = getResources().getIdentifier(secondButtonImageViewImageString, null, getActivity().getPackageName());
					LinearLayout secondButtonLinearLayout = (LinearLayout) firstRowLinearLayout.findViewById(R.id.second_button);
					secondButtonLinearLayout.setOnClickListener(v -> {
						filters.get(secondRowIndex).setOn(!filters.get(secondRowIndex).isOn());
						String newSecondButtonImageViewImageString = "drawable/" + filters.get(secondRowIndex).getImage() + (filters.get(secondRowIndex).isOn() ? "_on" : "_off");
						int newSecondButtonImageViewImageID = getResources().getIdentifier(newSecondButtonImageViewImageString, null, getActivity().getPackageName());
						ImageView secondButtonImageView = (ImageView) v.findViewById(R.id.image);
						secondButtonImageView.setImageResource(newSecondButtonImageViewImageID);

						// Turning index 7 on fetches yellow places, and turning index 8 on fetches
						// AED places. Turning either off, or changing any other filter, redraws
						// from the cache.
						if (secondRowIndex == 7 && filters.get(secondRowIndex).isOn()) {
							fetchYellowPlaces();
						}
						else if (secondRowIndex == 8 && filters.get(secondRowIndex).isOn()) {
							fetchAEDPlaces();
						}
						else {
							mapView.clearMarkers();
							setPlaces(placeResponseString);
						}
					});
					ImageView secondButtonImageView = (ImageView) secondButtonLinearLayout.findViewById(R.id.image);
					secondButtonImageView.setImageResource(secondButtonImageViewImageID);
					TextView secondButtonTextView = (TextView) secondButtonLinearLayout.findViewById(R.id.title);
					secondButtonTextView.setText(filters.get(secondRowIndex).getTitle());
				}
			}
		}
	}

	private void hideActionSheet() {
		// Nothing is attached, so there is nothing to remove.
		if (actionSheet == null) {
			return;
		}

		FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
		contentView.removeView(actionSheet);
		// Cleared so the hazard presenters know no sheet is attached any more.
		actionSheet = null;
	}

	private void fetchYellowPlaces() {
		// Both fetch helpers need a controller and a known map centre; without either, they do
		// nothing.
		if (controller != null && mapView.getCenterLatLng() != null) {
			// The boolean argument is true only when there is no base response yet, the same case
			// in which addYellowPlaces adopts the incoming response as the base.
			if (placeResponseString == null) {
				Location location = new Location("map_center_location");
				location.setLatitude(mapView.getCenterLatLng().latitude);
				location.setLongitude(mapView.getCenterLatLng().longitude);
				controller.getPlaceFetcher().fetch(location, true);
			}
			else {
				Location location = new Location("map_center_location");
				location.setLatitude(mapView.getCenterLatLng().latitude);
				location.setLongitude(mapView.getCenterLatLng().longitude);
				controller.getPlaceFetcher().fetch(location, false);
			}
		}
	}

	private void fetchAEDPlaces() {
		if (controller != null && mapView.getCenterLatLng() != null) {
			if (placeResponseString == null) {
				Location location = new Location("map_center_location");
				location.setLatitude(mapView.getCenterLatLng().latitude);
				location.setLongitude(mapView.getCenterLatLng().longitude);
				controller.getPlaceFetcher().fetch(location, true);
			}
			else {
				Location location = new Location("map_center_location");
				location.setLatitude(mapView.getCenterLatLng().latitude);
				location.setLongitude(mapView.getCenterLatLng().longitude);
				// The AED request with a base response passes "9", the same number toggleAED uses
				// as the id of the only filter it leaves on.
				controller.getPlaceFetcher().fetch(location, false, "9");
			}
		}
	}

	private void toggleAED() {
		// Saves the current filters, turns on only the filter with id 9 and fetches AED places
		// again from scratch.
		hasYellowPlaces = false;
		hasAEDPlaces = false;

		backupFilters();
		for (Filter filter : filters) {
			filter.setOn(filter.getId() == 9);
		}
		fetchAEDPlaces();
	}

	private void restoreFilters() {
		// Rebuilds filters as a copy of the backup, then drops the backup, so a second restore
		// does nothing.
		if (filterBackup == null) {
			return;
		}

		filters = new ArrayList<Filter>(filterBackup.size());
		for (Filter filter : filterBackup) {
			Filter newFilter = new Filter();
			newFilter.setId(filter.getId());
			newFilter.setTitle(filter.getTitle());
			newFilter.setImage(filter.getImage());
			newFilter.setKey(filter.getKey());
			newFilter.setOn(filter.isOn());
			filters.add(newFilter);
		}

		filterBackup = null;
	}

	private void backupFilters() {
		// Each filter is copied field by field, so toggling the live filters later does not change
		// the backup.
		filterBackup = new ArrayList<Filter>(filters.size());
		for (Filter filter : filters) {
			Filter newFilter = new Filter();
			newFilter.setId(filter.getId());
			newFilter.setTitle(filter.getTitle());
			newFilter.setImage(filter.getImage());
			newFilter.setKey(filter.getKey());
			newFilter.setOn(filter.isOn());
			filterBackup.add(newFilter);
		}
	}

	private boolean isAEDOnly() {
		// True when no filter other than id 9 is on, which includes an empty list and a list with
		// every filter off.
		for (Filter filter : filters) {
			if (filter.isOn() && filter.getId() != 9) {
				return false;
			}
		}

		return true;
	}

	private void presentInformation(Location location) {
		// root
		actionSheet = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.map_information, null);
		actionSheet.setOnClickListener(v -> PlaceMapFragment.this.hideActionSheet());

		// close button
		ImageButton imageButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
		imageButton.setOnClickListener(v -> PlaceMapFragment.this.hideActionSheet());

		// title text view
		TextView titleTextView = (TextView) actionSheet.findViewById(R.id.title);
		titleTextView.setText(getString(R.string.map_information_title_map_location));

		// indicator
		ActivityIndicatorView indicatorView = (ActivityIndicatorView) actionSheet.findViewById(R.id.activity_indicator_view);
		// Every row is looked up before the worker starts and stays in its layout state until its
		// own data arrives and a posted update shows it.
		LinearLayout locationNameLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.location_name_row);
		LinearLayout elevationLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.elevation_row);
		LinearLayout commonsSectionTitleLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.commons_section_title);
		LinearLayout jmxLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.jmx_row);
		LinearLayout lAlertLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.l_alert_row);
		LinearLayout hazardLandslideWarningSectionTitleLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_section_title);
		LinearLayout hazardLandslideWarningSteepTerrainLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_steep_terrain_row);
		LinearLayout hazardLandslideWarningSedimentLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_sediment_row);
		LinearLayout hazardLandslideWarningLandslideLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_landslide_row);
		LinearLayout hazardInundationSectionTitleLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_section_title);
		LinearLayout hazardInundationLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_row);
		LinearLayout hazardInundationL2SectionTitleLinearLayout = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_l2_section_title);
		LinearLayout hazardInundationL2LinearLayout = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_l2_row);
		TextView placeSummaryTextView = (TextView) actionSheet.findViewById(R.id.place_summary_view);

		indicatorView.start();

		Thread thread = new Thread(new Runnable() {

			// This timeout is applied only to the elevation requests.
			private final int TIMEOUT_MILISEC = 5000;

			// Chooses the elevation source: GSI first, then Google once GSI has failed.
			private boolean isGoogle = false;
			// These flags are volatile because the worker thread and the separate commons thread
			// each clear one while hideIndicator reads all four.
			private volatile boolean isFetchingPlace = false;
			private volatile boolean isFetchingElevation = false;
			private volatile boolean isFetchingCommons = false;
			private volatile boolean isFetchingHazard = false;

			@Override
			public void run() {
				// All four flags are raised before any request starts, so a fast request finishing
				// first cannot stop the spinner early.
				isFetchingPlace = true;
				isFetchingElevation = true;
				isFetchingCommons = true;
				isFetchingHazard = true;

				// The four steps run one after another on this thread. Reverse geocoding answers
				// through a callback that starts the commons request on yet another thread.
				fetchPlace();
				fetchElevation();
				fetchReverseGeoCording();
				fetchHazard();
			}

			// Logs the error and calls hideIndicator. Every caller clears its own flag before
			// calling, otherwise the spinner could never stop.
			private void fetchFailure(Exception e) {
				hideIndicator();

				LogData log = new LogData();
				log.prettyFunction = AppUtil.getTag();

				if (e != null) {
					log.message = "Error occured. See exception message in \"response\". ";
					log.response = e.getMessage();
				}
				else {
					log.message = "Unknown error occured.";
					log.response = "No exception message.";
				}

				Logger.getInstance().send(PlaceMapFragment.this.getActivity(), log);
			}

			public void fetchPlace() {
				try {
					// The search radius comes from the user's stored setting, the same value the
					// place summary text reports.
					String urlString = URLStringFactory.URLStringForPlaces(location, UserDefaults.getInstance().getRadius(), "6", true);

					if (urlString == null) {
						isFetchingPlace = false;
						fetchFailure(new Exception("URLString is null."));

						return;
					}

					Log.e(AppUtil.getTag(), urlString);
					String responseString = HttpClient.getString(urlString);
					// A parse error in fetchPlaceSuccess is caught below and reported like a
					// failed request.
					fetchPlaceSuccess(responseString);
				}
				catch (Exception e) {
					isFetchingPlace = false;
					fetchFailure(e);
				}
			}

			private void fetchElevation() {
				fetchElevation(location);
			}

			private void fetchElevation(Location location) {
				// The URL depends on isGoogle, so a retry after the fallback asks the other
				// service.
				String urlString = URLStringFactory.URLStringForElevation(location, isGoogle, PlaceMapFragment.this.getActivity());

				if (urlString == null) {
					isFetchingElevation = false;
					fetchFailure(new Exception("URLString is null."));

					return;
				}

				Log.e(AppUtil.getTag(), urlString);
				String responseString;

				try {
					responseString = HttpClient.getString(urlString, TIMEOUT_MILISEC);

					// parsing the value validates the response
					if (isGoogle) {
						ElevationResponse elevationResponse = new Gson().fromJson(responseString, ElevationResponse.class);

						if (elevationResponse.getResults().size() <= 0) {
							isFetchingElevation = false;
							fetchFailure(new Exception("Invalid elevation response."));

							return;
						}

						Elevation elevation = (Elevation) elevationResponse.getResults().toArray()[0];
						double dummy = Double.valueOf(elevation.getElevation());
					}
					else {
						GSIElevationResponse gSIElevationResponse = new Gson().fromJson(responseString, GSIElevationResponse.class);
						double dummy = Double.valueOf(gSIElevationResponse.getElevation());
					}
				}
				catch (Exception e) {
					// A failure on GSI switches to Google and retries once; a failure on Google is
					// reported. For example, a GSI timeout followed by a Google error gives one
					// fallback and then one fetchFailure.
					if (isGoogle) {
						isFetchingElevation = false;
						fetchFailure(e);
					}
					else {
						isGoogle = true;
						fetchElevation();
					}

					return;
				}

				// Called outside the try, so only the request and its validation decide whether
				// the fallback is used.
				fetchElevationSuccess(responseString);
			}

			private void fetchReverseGeoCording() {
				ReverseGeocoder reverseGeocoder = ReverseGeocoder.getInstance();
				// An empty sublocality is passed on success, which is not null, so the location
				// row uses its with-sublocality template.
				reverseGeocoder.doReverseGeocode(location, false, new ReverseGeocoder.ReverseGeocoderCallback() {

					@Override
					public void reverseGeocodingSuccess(String prefecture, String city) {
						activateVisiblityForLocationNameRow(prefecture, city, "");

						// The commons request blocks, so it runs on its own thread whatever thread
						// the geocoder answers on.
						new Thread(() -> fetchCommons(prefecture, city)).start();
					}

					@Override
					public void reverseGeocodingFailure(Exception e) {
						isFetchingCommons = false;
						fetchFailure(e);
					}
				});
			}

			private void fetchCommons(String prefecture, String city) {
				String commonsResponseString;

				try {
					String urlString = URLStringFactory.URLStringForCommonsMap(prefecture, city);

					if (urlString == null) {
						isFetchingCommons = false;
						fetchFailure(new Exception("URLString is null."));

						return;
					}

					Log.e(AppUtil.getTag(), urlString);
					commonsResponseString = HttpClient.getString(urlString);
					Log.e(AppUtil.getTag(), commonsResponseString);
					fetchCommonsSuccess(commonsResponseString);
				}
				catch (Exception e) {
					e.printStackTrace();
					isFetchingCommons = false;
					fetchFailure(e);
				}
			}

			private void fetchHazard() {
				try {
					// Hazard data is fetched for the map centre and parsed as GeoJSON.
					Object object = GeoJSON.parse(HttpClient.getString(URLStringFactory.URLForHazard(new LatLng(location.getLatitude(), location.getLongitude()))));

					// Only a FeatureCollection is accepted; any other GeoJSON type counts as a
					// failure.
					if (object instanceof FeatureCollection) {
						fetchHazardSuccess(((GeoJSONObject) object).toJSON());
					}
					else {
						Exception e = new Exception("URLString is null.");

						isFetchingHazard = false;
						fetchFailure(e);
					}
				}
				catch (Exception e) {
					// Exceptions thrown inside fetchHazardSuccess also end up here, for example an
					// A33_002 value that Integer.valueOf cannot parse.
					isFetchingHazard = false;
					fetchFailure(e);
				}
			}

			private void fetchPlaceSuccess(String responseString) {
				// Each success handler clears its flag before rendering, so its own hideIndicator
				// call can stop the spinner when it is the last one to finish.
				isFetchingPlace = false;
				PlaceResponse placeResponse = new Gson().fromJson(responseString, PlaceResponse.class);
				activateVisiblityForPlaceSummaryTextView(placeResponse.getPlaces().size());
			}

			private void fetchElevationSuccess(String responseString) {
				isFetchingElevation = false;

				// Parses with the same source that validated the response, so a response that
				// passed validation parses again here.
				if (isGoogle) {
					ElevationResponse elevationResponse = new Gson().fromJson(responseString, ElevationResponse.class);

					if (elevationResponse.getResults().size() <= 0) {
						return;
					}

					Elevation elevation = (Elevation) elevationResponse.getResults().toArray()[0];
					activateVisiblityForElevationRow(Double.valueOf(elevation.getElevation()));
				}
				else {
					GSIElevationResponse gSIElevationResponse = new Gson().fromJson(responseString, GSIElevationResponse.class);
					activateVisiblityForElevationRow(Double.valueOf(gSIElevationResponse.getElevation()));
				}
			}

			private void fetchCommonsSuccess(String responseString) {
				Log.e(AppUtil.getTag(), responseString);
				isFetchingCommons = false;
				hideIndicator();
				LabelResponse labelResponse = new Gson().fromJson(responseString, LabelResponse.class);

				// Only the first commons entry and the first JMX entry are shown, each as its own
				// row.
				if (labelResponse.getCommons().size() > 0) {
					Commons lAlert = (Commons) labelResponse.getCommons().toArray()[0];
					activateVisiblityForLAlertRow(lAlert);
				}

				if (labelResponse.getJmx().size() > 0) {
					Commons jmx = (Commons) labelResponse.getJmx().toArray()[0];
					activateVisiblityForJmxRow(jmx);
				}
			}

			private void fetchHazardSuccess(JSONObject responseString) {
				isFetchingHazard = false;
				// The layer is built without a map; it is used here only to read the features out
				// of the JSON.
				GeoJsonLayer dataLayer = new GeoJsonLayer(null, responseString);

				if (dataLayer.getFeatures() == null) {
					hideIndicator();
				}

				// The four lookups run in a fixed order (steep terrain, sediment, landslide,
				// inundation L2), and that order decides the row order and which row gets the
				// hazard key label.
				List<GeoJsonFeature> features = Lists.newArrayList(dataLayer.getFeatures());
				List<PlaceMapFragment.HazardInformation> informations = new ArrayList<PlaceMapFragment.HazardInformation>();
				// Landslide Warning
				int landslideWarningSteepTerrainFeatureIndex = getHazardMaxRankIndexForSteepTerrain(features);
				if (landslideWarningSteepTerrainFeatureIndex != -1) {
					GeoJsonFeature feature = features.get(landslideWarningSteepTerrainFeatureIndex);
					informations.add(new PlaceMapFragment.HazardInformation(feature));
				}
				int landslideWarningSedimentFeatureIndex = getHazardMaxRankIndexForSediment(features);
				if (landslideWarningSedimentFeatureIndex != -1) {
					GeoJsonFeature feature = features.get(landslideWarningSedimentFeatureIndex);
					informations.add(new PlaceMapFragment.HazardInformation(feature));
				}
				int landslideWarningLandslideFeatureIndex = getHazardMaxRankIndexForLandslide(features);
				if (landslideWarningLandslideFeatureIndex != -1) {
					GeoJsonFeature feature = features.get(landslideWarningLandslideFeatureIndex);
					informations.add(new PlaceMapFragment.HazardInformation(feature));
				}
				// Inundation L2
				int inundationL2FeatureIndex = getHazardIndexForInundationL2(features);
				if (inundationL2FeatureIndex != -1) {
					GeoJsonFeature feature = features.get(inundationL2FeatureIndex);
					informations.add(new PlaceMapFragment.HazardInformation(feature));
				}
				activateVisiblityForHazardRow(informations);
			}

			private void activateVisiblityForPlaceSummaryTextView(int count) {
				hideIndicator();

				// Every view change is posted through the handler and dropped when the fragment is
				// no longer added, so late responses do not touch detached views.
				handler.post(() -> {
					if (PlaceMapFragment.this.isAdded()) {
						// The summary reports the stored radius and the number of places found.
						placeSummaryTextView.setText(String.format(getString(R.string.map_information_place_summary_template), UserDefaults.getInstance().getRadius(), count));
						placeSummaryTextView.setVisibility(View.VISIBLE);
					}
				});
			}

			private void activateVisiblityForLocationNameRow(final String prefecture, final String city, final String sublocality) {
				hideIndicator();

				handler.post(() -> {
					if (!PlaceMapFragment.this.isAdded()) {
						return;
					}
					TextView locationNameRowTitleTextView = (TextView) locationNameLinearLayout.findViewById(R.id.key);
					locationNameRowTitleTextView.setText(getString(R.string.map_information_key_location_name));
					TextView valueTextView = (TextView) locationNameLinearLayout.findViewById(R.id.value);
					// The plain template is set first and is overwritten whenever a sublocality is
					// given.
					valueTextView.setText(String.format(getString(R.string.map_information_value_location_name_template), prefecture, city));

					if (sublocality != null) {
						valueTextView.setText(String.format(getString(R.string.map_information_value_location_name_with_sublocality_template), prefecture, city, sublocality));
					}

					locationNameLinearLayout.findViewById(R.id.annotation_color).setVisibility(View.GONE);
					ImageView imageView = (ImageView) locationNameLinearLayout.findViewById(R.id.accessory_disclosure_indicator);
					imageView.setVisibility(View.GONE);
					locationNameLinearLayout.setVisibility(View.VISIBLE);
				});
			}

			private void activateVisiblityForElevationRow(final double elevation) {
				hideIndicator();

				handler.post(() -> {
					if (!PlaceMapFragment.this.isAdded()) {
						return;
					}
					TextView elevationRowTitleTextView = (TextView) elevationLinearLayout.findViewById(R.id.key);
					elevationRowTitleTextView.setText(getString(R.string.map_information_key_elevation));
					TextView elevationValueTextView = (TextView) elevationLinearLayout.findViewById(R.id.value);
					elevationValueTextView.setText(String.format(getString(R.string.map_information_value_elevation_template), elevation));
					elevationLinearLayout.findViewById(R.id.annotation_color).setVisibility(View.GONE);
					ImageView imageView = (ImageView) elevationLinearLayout.findViewById(R.id.accessory_disclosure_indicator);
					imageView.setVisibility(View.GONE);
					elevationLinearLayout.setVisibility(View.VISIBLE);
				});
			}

			private void activateVisiblityForJmxRow(final Commons jmx) {
				hideIndicator();

				handler.post(() -> {
					if (!PlaceMapFragment.this.isAdded()) {
						return;
					}
					// Only JMX levels 200, 400 and 500 produce a row. For example, level "400"
					// resolves the colour map_information_jmx_400 and the string
					// map_information_value_jmx_400.
					if (jmx.getFeed_level().equals("200") || jmx.getFeed_level().equals("400") || jmx.getFeed_level().equals("500")) {
						int colorResourseID = getResources().getIdentifier(String.format("map_information_jmx_%s", jmx.getFeed_level()), "color", getActivity().getPackageName());
						int valueStringResourseID = getResources().getIdentifier(String.format("map_information_value_jmx_%s", jmx.getFeed_level()), "string", getActivity().getPackageName());

						TextView jmxRowTitleTextView = (TextView) jmxLinearLayout.findViewById(R.id.key);
						jmxRowTitleTextView.setText(getString(R.string.map_information_key_jmx));
						Log.e(AppUtil.getTag(), "Level ".concat(jmx.getFeed_level()));
						TextView jmxTextView = (TextView) jmxLinearLayout.findViewById(R.id.value);
						jmxTextView.setText(getString(valueStringResourseID));
						jmxLinearLayout.findViewById(R.id.annotation_color).setBackgroundColor(getResources().getColor(colorResourseID));
						// Tapping the row closes the sheet and pushes a CommonsDetailFragment for
						// this entry onto the parent container.
						jmxLinearLayout.setOnClickListener(v -> {
							PlaceMapFragment.this.hideActionSheet();
							Bundle bundle = new Bundle();
							bundle.putString("prefecture", null);
							bundle.putString("city", null);
							bundle.putString("category", jmx.getCommons_category());
							bundle.putParcelable("commons", jmx);
							bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));

							CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
							commonsDetailFragment.setArguments(bundle);
							((BaseContainerFragment) PlaceMapFragment.this.getParentFragment()).pushFragment(commonsDetailFragment, true);
						});
						jmxLinearLayout.setVisibility(View.VISIBLE);

						TextView commonsSectionTitleTextView = (TextView) commonsSectionTitleLinearLayout.findViewById(R.id.title);
						commonsSectionTitleTextView.setText(getString(R.string.commons_initial_title_label));
						commonsSectionTitleLinearLayout.setVisibility(View.VISIBLE);
					}
				});
			}

			private void activateVisiblityForLAlertRow(final Commons lAlert) {
				hideIndicator();

				handler.post(() -> {
					if (!PlaceMapFragment.this.isAdded()) {
						return;
					}
					// L-alert rows are shown for levels 200 to 600 in steps of 100; a null entry
					// or a null level shows nothing.
					if (lAlert != null && lAlert.getFeed_level() != null && (lAlert.getFeed_level().equals("200") || lAlert.getFeed_level().equals("300") || lAlert.getFeed_level().equals("400") || lAlert.getFeed_level().equals("500") || lAlert.getFeed_level().equals("600"))) {
						int colorResourseID = getResources().getIdentifier(String.format("map_information_l_alert_%s", lAlert.getFeed_level()), "color", getActivity().getPackageName());
						// The text comes from a value_location_analysis_commons_evacuation_order_
						// string with the same level suffix as the colour.
						int valueStringResourseID = getResources().getIdentifier(String.format("value_location_analysis_commons_evacuation_order_%s", lAlert.getFeed_level()), "string", getActivity().getPackageName());

						TextView lAlertRowTitleTextView = (TextView) lAlertLinearLayout.findViewById(R.id.key);
						lAlertRowTitleTextView.setText(getString(R.string.map_information_key_l_alert));
						TextView lAlertTextView = (TextView) lAlertLinearLayout.findViewById(R.id.value);
						lAlertTextView.setText(getString(valueStringResourseID));
						lAlertLinearLayout.findViewById(R.id.annotation_color).setBackgroundColor(getResources().getColor(colorResourseID));
						lAlertLinearLayout.setOnClickListener(v -> {
							PlaceMapFragment.this.hideActionSheet();
							Bundle bundle = new Bundle();
							bundle.putString("prefecture", null);
							bundle.putString("city", null);
							bundle.putString("category", lAlert.getCommons_category());
							bundle.putParcelable("commons", lAlert);
							bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));

							CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
							commonsDetailFragment.setArguments(bundle);
							((BaseContainerFragment) PlaceMapFragment.this.getParentFragment()).pushFragment(commonsDetailFragment, true);
						});
						lAlertLinearLayout.setVisibility(View.VISIBLE);

						TextView commonsSectionTitleTextView = (TextView) commonsSectionTitleLinearLayout.findViewById(R.id.title);
						commonsSectionTitleTextView.setText(getString(R.string.commons_initial_title_label));
						commonsSectionTitleLinearLayout.setVisibility(View.VISIBLE);
					}
				});
			}

			private void activateVisiblityForHazardRow(List<PlaceMapFragment.HazardInformation> informations) {
				hideIndicator();

				handler.post(() -> {
					if (!PlaceMapFragment.this.isAdded()) {
						return;
					}
					// only the first row of a section shows the hazard key label
					boolean hasHazardKey = false;
					for (PlaceMapFragment.HazardInformation information : informations) {
						// Landslide Warning Steep Terrain Row
						if (information.getType().equals("landslide_warning_steep_terrain")) {
							configureHazardRow(hazardLandslideWarningSteepTerrainLinearLayout, information, hasHazardKey);
							TextView hazardLandslideWarningSectionTitleTextView = (TextView) hazardLandslideWarningSectionTitleLinearLayout.findViewById(R.id.title);
							hazardLandslideWarningSectionTitleTextView.setText(getString(R.string.map_hazard_landslide_warning_title));
							hazardLandslideWarningSectionTitleLinearLayout.setVisibility(View.VISIBLE);

							hasHazardKey = true;
						}

						// Landslide Warning Sediment Row
						if (information.getType().equals("landslide_warning_sediment")) {
							configureHazardRow(hazardLandslideWarningSedimentLinearLayout, information, hasHazardKey);
							TextView hazardLandslideWarningSectionTitleTextView = (TextView) hazardLandslideWarningSectionTitleLinearLayout.findViewById(R.id.title);
							hazardLandslideWarningSectionTitleTextView.setText(getString(R.string.map_hazard_landslide_warning_title));
							hazardLandslideWarningSectionTitleLinearLayout.setVisibility(View.VISIBLE);

							hasHazardKey = true;
						}

						// Landslide Warning Landslide Row
						if (information.getType().equals("landslide_warning_landslide")) {
							configureHazardRow(hazardLandslideWarningLandslideLinearLayout, information, hasHazardKey);
							TextView hazardLandslideWarningSectionTitleTextView = (TextView) hazardLandslideWarningSectionTitleLinearLayout.findViewById(R.id.title);
							hazardLandslideWarningSectionTitleTextView.setText(getString(R.string.map_hazard_landslide_warning_title));
							hazardLandslideWarningSectionTitleLinearLayout.setVisibility(View.VISIBLE);

							hasHazardKey = true;
						}

						// Inundation Row
						if (information.getType().equals("inundation")) {
							configureHazardRow(hazardInundationLinearLayout, information, hasHazardKey);
							TextView hazardInundationSectionTitleTextView = (TextView) hazardInundationSectionTitleLinearLayout.findViewById(R.id.title);
							hazardInundationSectionTitleTextView.setText(getString(R.string.map_hazard_inundation_title));
							hazardInundationSectionTitleLinearLayout.setVisibility(View.VISIBLE);

							hasHazardKey = true;
						}

						// Inundation L2 Row
						if (information.getType().equals("inundation_l2")) {
							// Passing false forces the key label on this row whatever rows came
							// before it.
							configureHazardRow(hazardInundationL2LinearLayout, information, false);
							TextView hazardInundationL2SectionTitleTextView = (TextView) hazardInundationL2SectionTitleLinearLayout.findViewById(R.id.title);
							hazardInundationL2SectionTitleTextView.setText(getString(R.string.title_location_analysis_section_hazard_inundation_l2));
							hazardInundationL2SectionTitleLinearLayout.setVisibility(View.VISIBLE);

							hasHazardKey = false;
						}
					}
				});
			}

			// Fills in the title and colour of one hazard row and writes the key label only when
			// no earlier row carries it. The colour is an Integer that is unboxed here.
			private void configureHazardRow(LinearLayout row, PlaceMapFragment.HazardInformation information, boolean hasHazardKey) {
				TextView hazardRowTextView = (TextView) row.findViewById(R.id.value);
				hazardRowTextView.setText(information.getTitle());
				row.findViewById(R.id.annotation_color).setBackgroundColor(information.getColor());

				if (!hasHazardKey) {
					TextView hazardRowTitleTextView = (TextView) row.findViewById(R.id.key);
					hazardRowTitleTextView.setText(getString(R.string.map_information_key_hazard));
				}
				ImageView imageView = (ImageView) row.findViewById(R.id.accessory_disclosure_indicator);
				imageView.setVisibility(View.GONE);

				row.setVisibility(View.VISIBLE);
			}

			private void hideIndicator() {
				// The spinner stops only when all four requests are done. It may be stopped more
				// than once, because every handler calls this check.
				if (!isFetchingPlace && !isFetchingElevation && !isFetchingCommons && !isFetchingHazard) {
					handler.post(() -> indicatorView.stop());
				}
			}
		});
		thread.start();

		FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
		contentView.addView(actionSheet);
	}

	private void presentHazardZoomMessageIfNeeded() {
		// The check applies only while a non-volcano hazard mode is active and the map has a
		// projection and a camera position.
		if (mapView.getHazardMode() != null && mapView.getMap() != null && mapView.getMap().getProjection() != null && mapView.getMap().getCameraPosition() != null && !mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO)) {
			// By default, overlays are shown between zoom 14 and 22; the active fault mode narrows
			// this to 8 to 13. For example, at zoom 10 an inundation overlay is removed, while an
			// active fault overlay is added.
			float minimumZoom = 14.0f;
			float maximumZoom = 22.0f;

			if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)) {
				minimumZoom = 8.0f;
				maximumZoom = 13.0f;
			}

			float zoom = mapView.getMap().getCameraPosition().zoom;

			// Inside the range, the message is hidden and the overlay added when needed. Outside
			// it, the overlay is removed and the message keeps whatever visibility it had.
			if (minimumZoom <= zoom && zoom <= maximumZoom) {
				hideZoomMessageForHazard();
				mapView.addHazardOverlayIfNeeded();

				return;
			}

			mapView.removeHazardOverlay();
		}
		else {
			// With no hazard mode, or with the volcano mode, the zoom message is simply hidden.
			hideZoomMessageForHazard();
		}
	}

	private void hideZoomMessageForHazard() {
		// The field stays null until setupMapSubview has run, so the message helpers do nothing
		// before then.
		if (zoomMessageForHazard == null) {
			return;
		}

		zoomMessageForHazard.setVisibility(View.GONE);
	}

	private void showZoomUpMessageForHazard() {
		if (zoomMessageForHazard == null) {
			return;
		}

		// Both message helpers share one text view and differ only in the string they show.
		TextView textView = (TextView) zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
		textView.setText(getString(R.string.map_zoom_up_message_for_hazard));
		zoomMessageForHazard.setVisibility(View.VISIBLE);
	}

	private void showZoomDownMessageForHazard() {
		if (zoomMessageForHazard == null) {
			return;
		}

		TextView textView = (TextView) zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
		textView.setText(getString(R.string.map_zoom_down_message_for_hazard));
		zoomMessageForHazard.setVisibility(View.VISIBLE);
	}

	/**
	 * Picks a fill colour from the first property family that matches. An A31_001 code that is not
	 * listed falls through to the later checks.
	 */
	private int getHazardFeatureColor(GeoJsonFeature feature) {
		if (feature.hasProperty("A31_001")) {
			String level = feature.getProperty("A31_001");

			switch (level) {
				case "11":
					return 0x80ffff00;

				case "12":
					return 0x807fff7f;

				case "13":
					return 0x807fffff;

				case "14":
					return 0x8000ffff;

				case "15":
					return 0x807f007f;

				case "21":
					return 0x80ffff00;

				case "22":
					return 0x807fff7f;

				case "23":
					return 0x807fffff;

				case "24":
					return 0x8000ffff;

				case "25":
					return 0x807f7fff;

				case "26":
					return 0x80ff7fff;

				case "27":
					return 0x807f007f;
			}
		}

		// An A33 feature without A33_002 gets 0. Otherwise its two codes are joined; for example
		// A33_001 "3" and A33_002 "2" make rank "32".
		if (feature.hasProperty("A33_001")) {
			if (!feature.hasProperty("A33_002")) {
				return 0;
			}

			String rank = String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"));
			switch (rank) {
				case "11":
					return 0x80ffed4c;

				case "12":
					return 0x80fb684c;

				case "13":
					return 0x80ffed4c;

				case "14":
					return 0x80fb684c;

				case "21":
					return 0x80edd86f;

				case "22":
					return 0x80c04c63;

				case "31":
					return 0x80ffb74c;

				case "32":
					return 0x80ca4c95;

				case "33":
					return 0x80ffb74c;

				case "34":
					return 0x80ca4c95;

				case "35":
					return 0x80ffb74c;

				case "36":
					return 0x80ca4c95;
			}
		}

		// An inundation L2 feature is coloured by its "level" property; unknown levels fall
		// through.
		if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
			if (feature.hasProperty("level")) {
				String level = feature.getProperty("level");
				switch (level) {
					case "32":
						return 0x80f7f5a9;

					case "34":
						return 0x80ffd8c0;

					case "35":
						return 0x80ffb7b7;

					case "36":
						return 0x80ff9191;

					case "37":
						return 0x80f285c9;

					case "38":
						return 0x80dc7adc;
				}
			}
		}

		// Any feature left unmatched gets this default colour.
		return 0x80000000;
	}

	/**
	 * Follows the same property order as getHazardFeatureColor but returns strings, and null where
	 * that method would return 0 or its default. Some codes share a string: 13 and 14 reuse 11 and
	 * 12, and 33 and 35 reuse 31 while 34 and 36 reuse 32.
	 */
	private String getHazardFeatureTitle(final GeoJsonFeature feature) {
		if (feature.hasProperty("A31_001")) {
			String level = feature.getProperty("A31_001");

			switch (level) {
				case "11":
					return getString(R.string.message_hazard_inundation_11);

				case "12":
					return getString(R.string.message_hazard_inundation_12);

				case "13":
					return getString(R.string.message_hazard_inundation_13);

				case "14":
					return getString(R.string.message_hazard_inundation_14);

				case "15":
					return getString(R.string.message_hazard_inundation_15);

				case "21":
					return getString(R.string.message_hazard_inundation_21);

				case "22":
					return getString(R.string.message_hazard_inundation_22);

				case "23":
					return getString(R.string.message_hazard_inundation_23);

				case "24":
					return getString(R.string.message_hazard_inundation_24);

				case "25":
					return getString(R.string.message_hazard_inundation_25);

				case "26":
					return getString(R.string.message_hazard_inundation_26);

				case "27":
					return getString(R.string.message_hazard_inundation_27);
			}
		}

		if (feature.hasProperty("A33_001")) {
			if (!feature.hasProperty("A33_002")) {
				return null;
			}

			String rank = String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"));
			switch (rank) {
				case "11":
					return getString(R.string.message_hazard_landslide_warning_11);

				case "12":
					return getString(R.string.message_hazard_landslide_warning_12);

				case "13":
					return getString(R.string.message_hazard_landslide_warning_11);

				case "14":
					return getString(R.string.message_hazard_landslide_warning_12);

				case "21":
					return getString(R.string.message_hazard_landslide_warning_21);

				case "22":
					return getString(R.string.message_hazard_landslide_warning_22);

				case "31":
					return getString(R.string.message_hazard_landslide_warning_31);

				case "32":
					return getString(R.string.message_hazard_landslide_warning_32);

				case "33":
					return getString(R.string.message_hazard_landslide_warning_31);

				case "34":
					return getString(R.string.message_hazard_landslide_warning_32);

				case "35":
					return getString(R.string.message_hazard_landslide_warning_31);

				case "36":
					return getString(R.string.message_hazard_landslide_warning_32);
			}
		}

		if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
			if (feature.hasProperty("level")) {
				String level = feature.getProperty("level");
				switch (level) {
					case "32":
						return getString(R.string.description_for_location_info_of_summary_inundation_l2_32);

					case "34":
						return getString(R.string.description_for_location_info_of_summary_inundation_l2_34);

					case "35":
						return getString(R.string.description_for_location_info_of_summary_inundation_l2_35);

					case "36":
						return getString(R.string.description_for_location_info_of_summary_inundation_l2_36);

					case "37":
						return getString(R.string.description_for_location_info_of_summary_inundation_l2_37);

					case "38":
						return getString(R.string.description_for_location_info_of_summary_inundation_l2_38);
				}
			}
		}

		return null;
	}

	/**
	 * The first matching property decides the type. An A33_001 feature is typed by its code: 1
	 * steep terrain, 2 sediment, 3 landslide. Returns null when nothing matches.
	 */
	private String getHazardFeatureType(GeoJsonFeature feature) {
		// A feature that carries both A31_001 and A33_001 counts as inundation, and any A33_001
		// code other than "1" or "2", such as "5", counts as landslide.
		if (feature.hasProperty("A31_001")) {
			return "inundation";
		}

		if (feature.hasProperty("A33_001")) {
			return feature.getProperty("A33_001").equals("1") ? "landslide_warning_steep_terrain" : feature.getProperty("A33_001").equals("2") ? "landslide_warning_sediment" : "landslide_warning_landslide";
		}

		if (feature.hasProperty("A40_003")) {
			return "tsunami";
		}

		if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
			return "inundation_l2";
		}

		return null;
	}

	/**
	 * Looks for A33_001 code 1 through the shared ranking search.
	 */
	private int getHazardMaxRankIndexForSteepTerrain(List<GeoJsonFeature> features) {
		return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 1);
	}

	/**
	 * Looks for A33_001 code 2 through the shared ranking search.
	 */
	private int getHazardMaxRankIndexForSediment(List<GeoJsonFeature> features) {
		return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 2);
	}

	/**
	 * Returns the first feature with A33_001 "3" and type landslide_warning, without ranking; the
	 * result is -1 when there is none.
	 */
	private int getHazardMaxRankIndexForLandslide(List<GeoJsonFeature> features) {
		for (int i = 0, count = features.size(); i < count; i++) {
			GeoJsonFeature feature = features.get(i);
			if (!feature.hasProperty("A33_001")) {
				continue;
			}
			if (!feature.getProperty("A33_001").equals("3")) {
				continue;
			}
			if (!feature.hasProperty("type")) {
				continue;
			}
			if (feature.getProperty("type").equals("landslide_warning")) {
				if (Integer.valueOf(feature.getProperty("A33_001")) == 3) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Keeps the inundation feature with the highest A31_001 code; on a tie, the later one wins.
	 * Codes 15 and 27 return at once. For example, codes 12, 14, 14 pick the third feature.
	 */
	private int getHazardMaxRankIndexForInundation(List<GeoJsonFeature> features) {
		int landslideWarningIndex = -1;
		for (int i = 0, count = features.size(), rank = 0; i < count; i++) {
			GeoJsonFeature feature = features.get(i);
			if (!feature.hasProperty("A31_001")) {
				continue;
			}
			if (!feature.hasProperty("type")) {
				continue;
			}
			if (!feature.getProperty("type").equals("inundation")) {
				continue;
			}

			int number = Integer.valueOf(feature.getProperty("A31_001"));
			if (number == 15 || number == 27) {
				return i;
			}

			if (rank <= number) {
				landslideWarningIndex = i;
				rank = number;
			}
		}

		return landslideWarningIndex;
	}

	/**
	 * Keeps the matching feature with the highest A33_002 and returns at once on 2. For example,
	 * values 1 then 1 pick the second feature, while 1 then 2 returns the second feature at once.
	 */
	private int getHazardMaxRankIndexForLandslideWarningWithValidateNumber(List<GeoJsonFeature> features, int validateNumber) {
		int landslideWarningIndex = -1;
		for (int i = 0, count = features.size(), rank = 0; i < count; i++) {
			GeoJsonFeature feature = features.get(i);
			if (!feature.hasProperty("A33_001")) {
				continue;
			}
			if (!feature.getProperty("A33_001").equals(String.valueOf(validateNumber))) {
				continue;
			}
			if (!feature.hasProperty("A33_002")) {
				continue;
			}
			if (!feature.hasProperty("type")) {
				continue;
			}
			if (!feature.getProperty("type").equals("landslide_warning")) {
				continue;
			}

			// Integer.valueOf throws on a value that is not numeric; in the information sheet that
			// is caught by fetchHazard and reported as a failure.
			int number = Integer.valueOf(feature.getProperty("A33_002"));
			if (number == 2) {
				return i;
			}

			if (rank <= number) {
				landslideWarningIndex = i;
				rank = number;
			}
		}

		return landslideWarningIndex;
	}

	private int getHazardIndexForInundationL2(List<GeoJsonFeature> features) {
		return getHazardIndex(features, "v2_inundation_l2");
	}

	/**
	 * Returns the index of the first feature whose type matches exactly, or -1 when no feature
	 * matches.
	 */
	private int getHazardIndex(List<GeoJsonFeature> features, String hazardFeatureType) {
		for (int i = 0, count = features.size(); i < count; i++) {
			GeoJsonFeature feature = features.get(i);
			if (!feature.hasProperty("type")) {
				continue;
			}
			if (!feature.getProperty("type").equals(hazardFeatureType)) {
				continue;
			}

			return i;
		}

		return -1;
	}

	/**
	 * A snapshot of one hazard feature's row colour, title and type, used to fill one row of the
	 * information sheet.
	 */
	private class HazardInformation {
		private Integer color;
		private String title;
		private String type;

		/**
		 * All three values are computed once, here, through the outer lookups. The title and the
		 * type can be null for features those lookups do not recognise.
		 */
		public HazardInformation(GeoJsonFeature feature) {
			this.setColor(getHazardFeatureColor(feature));
			this.setTitle(getHazardFeatureTitle(feature));
			this.setType(getHazardFeatureType(feature));
		}

		public Integer getColor() {
			return color;
		}

		public void setColor(Integer color) {
			this.color = color;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
