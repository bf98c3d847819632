/*
 * Runs a top screen in three layouts chosen by layoutMode: home (small map, two rotating feeds,
 * safety buttons), full map (filters, tiles, hazards, location information sheet) and camera AR
 * with a compass. setupLayout is the one switch point; it calls setupNavigation and
 * setupMapSubview, and onMapReady calls it once the map exists. Responses arrive through
 * setPlaces, setElevation, setLabel and setFeed, which cache their raw JSON so it can be replayed;
 * offline, places come from the database that savePlaces fills. In AR, sensor updates start a
 * self-repeating render loop, and indicator views built on a worker are installed only while that
 * worker is still arWorker.
 */
package jp.minodex.guide.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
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
import com.tbruyelle.rxpermissions3.Permission;
import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.FeedResponse;
import jp.minodex.core.json.commons.LabelResponse;
import jp.minodex.core.json.google.component.Elevation;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.json.minodex.Additional;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.json.minodex.Section;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.Filter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.core.view.ViewAnimation;
import jp.minodex.core.view.ViewHeightAnimation;
import jp.minodex.guide.R;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;
import jp.minodex.guide.net.controller.HomeController;
import jp.minodex.guide.view.ArDirectionIndicatorView;
import jp.minodex.guide.view.ArIndicatorView;
import jp.minodex.guide.view.ArMeasureView;
import jp.minodex.guide.view.ArPlaceIndicatorView;
import jp.minodex.jcc.application.JCCUtils;
import jp.ixsavel.jcsmart.MainActivity;
import jp.ogwork.camerafragment.camera.CameraFragment;
import jp.ogwork.camerafragment.camera.CameraSurfaceView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Receives map gestures as CoreMapView.OnMapEventListener (onPan, onZoom, onClick, onLongPress),
 * orientation updates through onUpdate, and map readiness through onMapReady. onZoom, onLongPress
 * and onMapLoaded are implemented but do nothing.
 */
public class HomeFragment extends Fragment implements CoreMapView.OnMapEventListener, CoreMotionInterface.CoreMotionUpdateListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Log tag used by savePlaces; the other log calls use AppUtil.getTag() instead.
     */
    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Screen layouts handled by setupLayout. NONE is entered only while the home preference modal
     * is open from AR. In that state setupLayout removes the camera fragment and detaches the map
     * view, and the next AR layout attaches the map view again.
     */
    public enum LayoutMode {
        HOME,
        MAP,
        AR,
        NONE
    }

    /**
     * Chooses where place searches are centred: CURRENT uses the device location and MAP uses the
     * map center. setPlaces and fetchYellowPlaces both read it.
     */
    private enum SearchMode {
        CURRENT, // 現在地検索
        MAP,     // 地図中心位置検索
    }

    /**
     * Selects which container getActivityIndicatorView searches for its spinner.
     */
    private enum IndicatorType {
        REGIONAL_INFO,     // 地域情報アクティビティインジケータ
        DISASTER_INFO,     // 防災情報アクティビティインジケータ
        MAP,               // 地図アクティビティインジケータ
    }

    /**
     * Fragment-manager tag given to the camera fragment in addCameraFragment.
     */
    protected static final String TAG_CAMERA_FRAGMENT = "camera";

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. Worker
     * threads and timer tasks below post their UI work through it and rely on that thread being
     * the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Rebuilt in every onCreateView. setupLayout, onMapReady, the AR refresh button and the
     * search-again sheet call fetch on it, and the Yellow and AED fetches use its place fetcher.
     */
    public HomeController controller;

    /**
     * Root view inflated in onCreateView; every findViewById in the fragment searches under it.
     */
    private View view;

    // アクションシート、アラート、ヘルプ
    private LinearLayout actionSheet;
    /**
     * Only one alert is held at a time. The present methods overwrite the field, and hideAlert
     * removes the view from the content frame and clears the field.
     */
    private LinearLayout alert;
    /**
     * Help overlay; non-null only while presentHelp has it on screen.
     */
    private FrameLayout help;

    // 地図表示用ビュー
    private CoreMapView mapView;

    // AR表示用ビュー
    private FrameLayout arViewContainer;

    // 地域情報表示用
    private View informationViewContainer;

    // Android端末のDisplayクラス
    private Display display;

    // レイアウトパラメータ
    public LayoutMode layoutMode;
    /**
     * Becomes true only when the delayed part of the MAP setup in setupMapSubview completes. onPan
     * checks it before hiding the label buttons and switching the information icon.
     */
    private boolean didLayoutMapDetail;
    private int containerHeight = 0;

    // フラグメントの状態
    private boolean didTranslateFeed;

    // 位置や時間、標高データなど
    private Location lastMapCenterLocation;
    /**
     * Uses two sentinels. -1 marks a reset before a fresh fetch, and setPlaces swaps in -999999
     * before drawing markers whenever hasElevation is false.
     */
    private double elevation;
    /**
     * Remembers which parser the cached elevationResponseString needs when setupLayout replays it.
     */
    private boolean elevationIsGoogle;
    /**
     * Arrival flags for the three map data sources. The set methods turn them on, and every
     * refetch path turns them off first.
     */
    private boolean hasPlaces;
    private boolean hasElevation;
    private boolean hasLabel;
    /**
     * Once true, the MAP information button reports on the map center instead of on the device
     * location.
     */
    private boolean isMapPanned;
    /**
     * Heading shown at the top of the information sheet; it switches between the current-location
     * and map-location strings.
     */
    private String locationInformationTitle;
    /**
     * Last places JSON shown on the map: a network response, a merged Yellow or AED response, or
     * text built from the database. It is null until the first of these arrives. setPlaces, the
     * filter sheet and createPlaceIndicatorViews all read it.
     */
    private String placeResponseString;
    /**
     * Raw elevation and label responses, kept so the offline and MAP layouts can replay them
     * through setElevation and setLabel.
     */
    private String elevationResponseString;
    private String labelResponseString;
    /**
     * Feed shown on screen. setFeed replaces an empty first or second list with the no-data
     * entries, so standbyContent always finds at least one item in a list that is present.
     */
    private FeedResponse feedResponse;
    /**
     * A second parse of the same raw feed without the no-data substitution. It is the source for
     * the translation requests.
     */
    private FeedResponse feedResponseTranslated;
    /**
     * Translated feed text for the first list, with the second list below. For item n,
     * standbyContent reads the title at index 2n and the body at 2n+1. Both stay null until
     * translation succeeds, and setFeed clears them.
     */
    private List<String> stringsForTranslatedFeedFirst;
    private List<String> stringsForTranslatedFeedSecond;
    /**
     * Place selected on the map. onPause saves it, and the MAP layout selects it again with its
     * callout.
     */
    private Place selectedPlace;
    /**
     * Set once the extra Yellow places, and below them the AED places, have been merged in. While
     * the matching filter is on and the flag is false, setPlaces fetches them before drawing.
     * Panning and searching again clear both flags.
     */
    private boolean hasYellowPlaces;
    private boolean hasAEDPlaces;

    /**
     * Starts at -1, with the second index below, so the first standbyContent call advances both
     * feeds to item 0.
     */
    private int feedFirstIndex = -1;
    private int feedSecondIndex = -1;

    /**
     * One timer shared by both feed cells; it delays the fade-out of whichever cell scheduled it
     * last.
     */
    private Timer feedTimer;
    /**
     * Milliseconds a feed item stays fully shown before it fades out.
     */
    private static long FEED_DURATION = 6000;

    private TextView placeSummaryView;
    /**
     * Format for the elevation label. The mode and panning switch it between current-location and
     * map-location wording.
     */
    private String elevationStringFormat;
    private TextView elevationView;
    private LinearLayout feedFirstView;
    private LinearLayout feedSecondView;

    // 地図検索のモード
    private SearchMode searchMode = SearchMode.CURRENT;

    // フィルタ
    List<Filter> filters = AppConfig.getInstance().defaultFilters();

    // 方位アニメーション指示子
    private ImageView needleView;

    // 方位指示子
    private ArMeasureView majorView;
    /**
     * Both indicator lists are synchronized lists. createDirectionIndicatorViews and
     * createPlaceIndicatorViews fill new lists on a worker thread, which the main thread then
     * installs and reads.
     * Iteration must hold the list's lock, as Collections.synchronizedList requires.
     */
    private List<ArDirectionIndicatorView> directionIndicatorViews = Collections.synchronizedList(new ArrayList<ArDirectionIndicatorView>());

    // Places画像
    private List<ArPlaceIndicatorView> placeIndicatorViews = Collections.synchronizedList(new ArrayList<ArPlaceIndicatorView>());

    // AR画像の設定値
    private double arHomeDistance = -1; // 便宜上 -1 (default: -1)
    /**
     * The AR distance and bearing fields use -1 to mean not computed or no target. The home pair
     * is computed once and kept until it is reset. The place pair is recomputed whenever the
     * selected place changes.
     */
    private double arHomeDirection = -1; // 便宜上 -1 (default: -1)
    private double arPlaceDistance = -1; // 便宜上 -1 (default: -1)
    private double arPlaceDirection = -1; // 便宜上 -1 (default: -1)
    /**
     * Place for which the place bearing was last computed; calculateValuesForRendering skips
     * recomputing while the selected place equals it.
     */
    private Place arOldPlace;

    // AR画像のレンダリングを一定間隔で行います。
    private Handler renderingHandler = new Handler();
    /**
     * Runs one frame and schedules itself again 210 ms later. A single run therefore starts a loop
     * that lasts until renderingHandler.removeCallbacks(renderer) in onPause or stopAr.
     */
    private Runnable renderer = new Runnable() {
        @Override
        public void run() {
            render();
            renderingHandler.postDelayed(this, 210);
        }
    };
    /**
     * Set after onUpdate first runs the renderer, so later sensor updates only refresh the heading
     * and start no further loops. stopAr clears it.
     */
    private boolean isArRendering;

    /**
     * Counts the delayed retries of fetchAEDPlaces made while the map center is not yet usable.
     */
    private int trialCountForAED = 0;

    /**
     * Copy of the filter states that toggleAED saves before it switches off every filter except
     * AED.
     */
    List<Filter> filterBackup;

    /**
     * Each attach starts in the HOME layout.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        layoutMode = LayoutMode.HOME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates a fresh layout on every call. Any previous root is first detached from its old
     * parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (this.view != null) {
            ViewGroup parent = (ViewGroup) this.view.getParent();
            if (parent != null) {
                parent.removeView(this.view);
            }
        }

        try {

            // Inflated without a parent view group, so the XML root's layout parameters are not
            // resolved against a container.
            this.view = inflater.inflate(R.layout.home_fragment, null);
            controller = new HomeController(this);

            // The display is kept for the AR indicator math, which scales by its width.
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();

            if (view != null) {
                informationViewContainer = view.findViewById(R.id.information_view_container);
                arViewContainer = (FrameLayout) view.findViewById(R.id.ar_view_container);
                // Initialises the Maps SDK before the map view is looked up and created.
                MapsInitializer.initialize(getActivity());
                mapView = (CoreMapView) view.findViewById(R.id.map);
                mapView.setListener(this);
                mapView.setFragment(this);
                // The map view needs the fragment lifecycle forwarded to it; onResume, onPause,
                // onDestroy and onLowMemory forward the matching calls.
                mapView.onCreate(savedInstanceState);
            }

        } catch (Exception ex) {

            // Any failure while building the view logs the message and returns null, which leaves
            // the fragment without a view.
            Log.e(AppUtil.getTag(), ex.getMessage());
            return null;
        }

        return this.view;
    }

    /**
     * On each resume the map view resumes and requests the map again. The resulting onMapReady
     * lays out the screen and, when online, starts a fetch.
     */
    @Override
    public void onResume() {

        super.onResume();
        AppUtil.gaiSend(getActivity(), "トップ画面");
        if (mapView != null) {
            mapView.onResume();
            mapView.getMapAsync(this);
            mapView.initializeMap();
        }
    }

    /**
     * Saves map state, stops the feed and AR rendering, and removes any overlay, so nothing stays
     * on the activity content frame while the fragment is paused.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Keeps the map center as lastMapCenterLocation.
        if (mapView.getCenterLatLng() != null) {
            Location location = new Location("map_center_location");
            location.setLatitude(mapView.getCenterLatLng().latitude);
            location.setLongitude(mapView.getCenterLatLng().longitude);
            lastMapCenterLocation = location;
        }

        // Stops the feed timer so no fade-out task fires while paused.
        stopFeed();

        if (mapView != null) {

            // Cleared first, so a missing selection on the map also clears the saved one.
            selectedPlace = null;
            if (mapView.getSelectedPlace() != null) {
                selectedPlace = mapView.getSelectedPlace();
            }

            if (mapView.getMap() != null) {
                // 位置情報の権限がある場合のみ現在地表示を無効にします。
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // setMyLocationEnabled requires a location permission at runtime, hence the
                    // permission check just above.
                    mapView.getMap().setMyLocationEnabled(false);
                }
            }

            mapView.onPause();
        }

        // Ends the render loop whatever the mode.
        if (renderer != null) {
            renderingHandler.removeCallbacks(renderer);
        }

        // In AR the camera fragment, sensors and indicator views are torn down as well.
        if (layoutMode == LayoutMode.AR) {
            stopAr();
        }

        hideAlert();
        hideActionSheet();
        hideHelp();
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

    /**
     * Applies layoutMode to the whole screen; callers set layoutMode first and then call this.
     * Each branch sets container visibility and the map's layout weight, then calls
     * setupNavigation and setupMapSubview, which read the same mode.
     */
    public void setupLayout() {

        // Any open marker callout is closed on every mode switch.
        if (mapView != null) {
            mapView.clearCallout();
        }

        // 現在地
        if (layoutMode == LayoutMode.HOME) {

            // The home layout keeps no selected place.
            selectedPlace = null;

            arViewContainer.setVisibility(View.GONE);

            informationViewContainer.setVisibility(View.VISIBLE);
            mapView.setListener(this);

            // The summary and elevation views are cached here; setPlaces and setElevation write to
            // them later.
            placeSummaryView = (TextView) view.findViewById(R.id.place_summary_view);
            elevationView = (TextView) view.findViewById(R.id.elevation_view);

            searchMode = SearchMode.CURRENT;

            didLayoutMapDetail = false;

            // The label buttons start hidden on the home map; setupLabels shows them later in MAP
            // mode.
            View mapContainer = view.findViewById(R.id.map_container);
            ImageButton mapButtonWeather = (ImageButton) mapContainer.findViewById(R.id.map_button_weather);
            ImageButton mapButtonLAlert = (ImageButton) mapContainer.findViewById(R.id.map_button_l_alert);
            ImageView mapCenter = (ImageView) view.findViewById(R.id.map_center);
            if (mapButtonWeather != null) {
                mapButtonWeather.setVisibility(View.GONE);
            }
            if (mapButtonLAlert != null) {
                mapButtonLAlert.setVisibility(View.GONE);
            }
            if (mapCenter != null) {
                mapCenter.setVisibility(View.VISIBLE);
            }

            // The safety search button opens the action sheet with its two lookup choices.
            ImageButton safetySearchButton = (ImageButton) view.findViewById(R.id.safety_search_button);
            safetySearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    presentSafetySearchActionSheet();
                }
            });
            // Enabled only when the main activity exists and reports a network connection.
            AppUtil.setImageButtonEnabled(getActivity(), (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected()), safetySearchButton, R.drawable.safety_confirm_button_normal);

            // Safety enroll button. Its enabled test below is written as (no activity or offline
            // or no location) == false. That reduces to: activity present, online and a location
            // known. setPlaces applies the same rule again.
            ImageButton safetyEnrollButton = (ImageButton) view.findViewById(R.id.safety_enroll_button);
            safetyEnrollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((MainActivity) getActivity()).presentSafetyEnroll(true, getString(R.string.safety_enroll_section_name_current_location), null);
                }
            });
            // 安否登録
            AppUtil.setImageButtonEnabled(getActivity(), (AppConfig.getInstance().getMainActivity() == null || !AppConfig.getInstance().getMainActivity().isNetworkConnected() || !CoreLocationManager.getInstance().hasLocation()) == false, safetyEnrollButton, R.drawable.safety_enroll_button_normal);

            ((MainActivity) getActivity()).presentTab();

            // The map takes a layout weight of 0.5125 on a tablet build running on a tablet, and
            // 0.6 otherwise, sharing the LinearLayout with the information container.
            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            float multiplier = AppConfig.TABLET && JCCUtils.hasTablet() ? 0.5125f : 0.6f;
            mapLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, multiplier));
            // Navigation and the map subview are set after the containers, so they see this mode.
            setupNavigation();
            setupMapSubview();

            // Places, Elevation, Label
            if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
                // Online, the controller fetches fresh data, which arrives through the set
                // methods.
                controller.fetch();
            } else {
                // Offline, the cached responses are replayed. With no cached places, the places
                // text is first built from the database.
                if (placeResponseString == null) {
                    generatePlaceResponseStringForCurrentLocationFromDB();
                }
                // placeResponseString may still be null here when the database path had no usable
                // location. setPlaces then gets a null parse and returns before drawing.
                setPlaces(placeResponseString);
                if (elevationResponseString != null) {
                    setElevation(elevationResponseString, elevationIsGoogle);
                }
                if (labelResponseString != null) {
                    setLabel(labelResponseString);
                }

                // The feed shows the bundled no-data asset while offline.
                try {
                    setFeed(AppUtil.loadTextAsset("feed_no_data.json", getActivity()));
                } catch (Exception ex) {
                    Log.e(AppUtil.getTag(), "Exception occured.", ex);
                }
            }
        } else if (layoutMode == LayoutMode.MAP) {
            // MAP hides the AR and information containers and the tab bar, and gives the map the
            // full weight of 1.0.
            arViewContainer.setVisibility(View.GONE);

            informationViewContainer.setVisibility(View.GONE);
            ((MainActivity) getActivity()).hideTab();
            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            mapLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            // Places, Elevation, Label
            if (placeResponseString == null) {
                // The full map draws from cached or database data. In MAP mode a new network fetch
                // only starts from the search-again sheet.
                generatePlaceResponseStringForCurrentLocationFromDB();
            }
            setPlaces(placeResponseString);
            if (elevationResponseString != null) {
                setElevation(elevationResponseString, elevationIsGoogle);
            }
            if (labelResponseString != null) {
                setLabel(labelResponseString);
            }

            setupNavigation();
            setupMapSubview();

            // After 310 ms, the place saved in onPause is selected again and its callout shown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(AppUtil.getTag(), "selectedPlace is " + (selectedPlace == null ? "null." : "not null."));
                    if (selectedPlace != null) {
                        mapView.setSelectedPlace(selectedPlace);
                        mapView.presentSelectedCallout();
                    }
                }
            }, 310);

        } else if (layoutMode == LayoutMode.AR) {
            // AR keeps the map at weight 0.6 and hides the center cross.
            informationViewContainer.setVisibility(View.GONE);
            didLayoutMapDetail = false;
            ImageView mapCenter = (ImageView) view.findViewById(R.id.map_center);
            if (mapCenter != null) {
                mapCenter.setVisibility(View.GONE);
            }

            FrameLayout mapLayout = (FrameLayout) view.findViewById(R.id.map_layout);
            mapLayout.setVisibility(View.VISIBLE);
            mapLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f));
            // If NONE detached the map view, it goes back in at index 0 of the map layout.
            if (isMapRemoved) {
                mapLayout.addView(mapView, 0);
                isMapRemoved = false;
            }
            setupNavigation();
            setupMapSubview();
        } else if (layoutMode == LayoutMode.NONE) {
            // NONE is used while the home preference modal covers AR. The camera is released and
            // the map view is detached until AR is rebuilt.
            removeCameraFragment();
            ((FrameLayout) view.findViewById(R.id.map_layout)).removeView(mapView);
            isMapRemoved = true;
        }
    }

    /**
     * Set when NONE removes the map view from its layout, and cleared when AR puts it back.
     */
    private boolean isMapRemoved;

    /**
     * Rebinds the title and both navigation buttons for the current mode. NONE leaves them as they
     * were.
     */
    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);
        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        View leftButton = navigation.findViewById(R.id.left_button);
        View rightButton = navigation.findViewById(R.id.right_button);
        if (layoutMode == LayoutMode.HOME) {
            ((TextView) navigationTitle.findViewById(R.id.title)).setText(getString(R.string.jcc_home_navigation_title));
            ((ImageView) leftButton.findViewById(R.id.image)).setImageResource(R.drawable.help_button);
            ((TextView) leftButton.findViewById(R.id.title)).setText(null);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presentHelp();
                }
            });
            ((TextView) rightButton.findViewById(R.id.title)).setText(getString(R.string.title_for_close));
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close in HOME goes back through the main activity's back handling.
                    AppConfig.getInstance().getMainActivity().onBackPressed();
                }
            });

        } else if (layoutMode == LayoutMode.MAP) {
            ((TextView) navigationTitle.findViewById(R.id.title)).setText(getString(R.string.map_initial_title_label));
            ((ImageView) leftButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
            ((TextView) leftButton.findViewById(R.id.title)).setText(getString(R.string.navigation_back_button_label));
            // Back returns to the home layout through backFromMapOrAR.
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 拡大地図画面からトップ画面に戻ります。
                    backFromMapOrAR();
                }
            });
            // The right button opens the search-again sheet.
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presentMapSearchAgainActionSheet();
                }
            });
            ((TextView) rightButton.findViewById(R.id.title)).setText(getString(R.string.navigation_search_again_button_label));

        } else if (layoutMode == LayoutMode.AR) {
            ((TextView) navigationTitle.findViewById(R.id.title)).setText(getString(R.string.map_initial_title_label));
            ((ImageView) leftButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
            ((TextView) leftButton.findViewById(R.id.title)).setText(getString(R.string.navigation_back_button_label));
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // AR画面からトップ画面に戻ります。
                    backFromMapOrAR();
                }
            });
            // AR refresh resets the flags and the elevation, so the incoming responses are treated
            // as new, then the controller fetches again.
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // AR画面で Places, Elevation, Label を再取得します。
                    hasPlaces = false;
                    hasElevation = false;
                    hasLabel = false;
                    elevation = -1.0f;

                    controller.fetch();
                }
            });
            ((TextView) rightButton.findViewById(R.id.title)).setText(getString(R.string.navigation_refresh_button_label));
        }
    }

    /**
     * Sets which of the home, map and AR subcontainers is visible and binds the map and AR
     * buttons. setLabel also calls it, so each branch must cope with running more than once.
     */
    private void setupMapSubview() {

        View homeContainer = view.findViewById(R.id.home_container);
        View mapContainer = view.findViewById(R.id.map_container);
        View arContainer = view.findViewById(R.id.ar_container);

        if (layoutMode == LayoutMode.HOME) {
            // Home always uses the current-location elevation wording.
            elevationStringFormat = getString(R.string.map_elevation_current_location_template);
            // Hazard overlays are turned off on the home map.
            mapView.setHazardMode(null);
            if (hazardLayer != null) {
                hazardLayer.removeLayerFromMap();
            }

            ImageView mapCenter = (ImageView) view.findViewById(R.id.map_center);

            ImageButton mapButtonInformation = (ImageButton) mapContainer.findViewById(R.id.map_button_information);
            mapButtonInformation.setImageResource(R.drawable.map_button_information_for_map_location);
            if (mapCenter != null) {
                mapCenter.setVisibility(View.GONE);
            }

            // Hides the hazard zoom message, which only exists after MAP setup.
            hideZoomMessageForHazard();

            homeContainer.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.GONE);
            arContainer.setVisibility(View.GONE);

            // Reinitialises the map for the home view.
            mapView.initializeMap();

        } else if (layoutMode == LayoutMode.MAP) {
            homeContainer.setVisibility(View.GONE);
            mapContainer.setVisibility(View.VISIBLE);
            arContainer.setVisibility(View.GONE);

            // Marker taps and gestures stay off until the delayed block below turns them back on
            // one second later.
            mapView.setOnMarkerClickEnabled(false);
            mapView.setGestureEnabled(false);

            ImageButton mapButtonTile = (ImageButton) mapContainer.findViewById(R.id.map_button_tile);
            mapButtonTile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    presentMapTileActionSheet();
                }
            });
            ImageButton mapButtonFilter = (ImageButton) mapContainer.findViewById(R.id.map_button_filter);
            mapButtonFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    presentMapFilterActionSheet();
                }
            });
            // The hazard buttons are kept in fields because the hazard sheet shows or hides the
            // legend button.
            hazardButton = (ImageButton) mapContainer.findViewById(R.id.map_button_hazard);
            hazardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    presentHazardActionSheet();
                }
            });
            hazardLegendButton = (ImageButton) mapContainer.findViewById(R.id.map_button_legend);
            hazardLegendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presentHazardLegendActionSheet();
                }
            });
            // The legend button appears only after a hazard mode is chosen.
            hazardLegendButton.setVisibility(View.GONE);

            zoomMessageForHazard = (LinearLayout) mapContainer.findViewById(R.id.map_zoom_message_for_hazard);
            zoomMessageForHazard.setVisibility(View.GONE);

            ImageButton mapButtonAr = (ImageButton) mapContainer.findViewById(R.id.map_button_ar);
            mapButtonAr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtil.gaiSend(getActivity(), "拡大地図：ARカメラ");
                    // AR starts only once the camera permission is held and the motion manager can
                    // enable its sensor; otherwise the unavailable alert is shown.
                    validatePermissions(new Runnable() {
                        @Override
                        public void run() {
                            if (!CoreMotionManager.getInstance().enableSensor()) {
                                presentArUnavailableAlert();
                                return;
                            }
                            layoutMode = LayoutMode.AR;
                            setupLayout();
                        }
                    });
                }
            });

            // Entering MAP resets to current-location wording and treats the map as unpanned until
            // onPan.
            locationInformationTitle = getString(R.string.map_information_title_current_location);
            isMapPanned = false;

            ImageButton mapButtonInformation = (ImageButton) mapContainer.findViewById(R.id.map_button_information);
            mapButtonInformation.setImageResource(R.drawable.map_button_information_for_current_location);
            // After a map-center search, the icon keeps the map-location variant.
            if (searchMode == SearchMode.MAP) {
                mapButtonInformation.setImageResource(R.drawable.map_button_information_for_map_location);
            }
            mapButtonInformation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Uses the device location unless the map was panned, in which case a Location
                    // is built from the map center.
                    Location location = CoreLocationManager.getInstance().getLocation();
                    if (isMapPanned) {
                        LatLng centerCoordinate = mapView.getCenterLatLng();
                        Location mapLocation = new Location("map_center_location");
                        mapLocation.setLatitude(centerCoordinate.latitude);
                        mapLocation.setLongitude(centerCoordinate.longitude);
                        location = mapLocation;
                    }

                    presentInformation(location);
                }
            });

            // Runs one second later. It re-enables marker taps and gestures, turns on the
            // my-location layer, shows the labels, marks the detail layout done and registers the
            // gesture listener again.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mapView.setOnMarkerClickEnabled(true);
                    mapView.setGestureEnabled(true);
                    if (mapView.getMap() != null) {
                        // Without either location permission the block returns here, so
                        // setupLabels is not called and didLayoutMapDetail stays false.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mapView.getMap().setMyLocationEnabled(true);
                    }

                    setupLabels();

                    didLayoutMapDetail = true;
                    // setListener to Gesture Events
                    mapView.setListener(HomeFragment.this);
                }
            }, 1000);

        } else if (layoutMode == LayoutMode.AR) {

            // AR shows only its own container. The camera fragment is added once the AR container
            // has been measured.
            homeContainer.setVisibility(View.GONE);
            mapContainer.setVisibility(View.GONE);
            arContainer.setVisibility(View.VISIBLE);

            // Home button: AR is torn down, the NONE layout releases the camera and map view, and
            // the preference modal opens. When the modal closes, AR is rebuilt with the home
            // distance and bearing cleared, so they are computed again against the home that is
            // now set.
            ImageButton mapButtonHome = (ImageButton) arContainer.findViewById(R.id.map_button_home);
            mapButtonHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    stopAr();
                    layoutMode = LayoutMode.NONE;
                    setupLayout();
                    AppConfig.getInstance().getMainActivity().presentPreferenceHome(new MainActivity.OnModalCloseListener() {
                        @Override
                        public void onModalClose() {
                            stopAr();
                            arHomeDistance = -1; // 便宜上 -1 (default: -1)
                            arHomeDirection = -1; // 便宜上 -1 (default: -1)
                            layoutMode = LayoutMode.AR;
                            setupLayout();
                        }
                    });
                }
            });

            // The map button tears AR down and switches straight to MAP.
            ImageButton mapButtonMap = (ImageButton) arContainer.findViewById(R.id.map_button_map);
            mapButtonMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    stopAr();
                    layoutMode = LayoutMode.MAP;
                    setupLayout();
                }
            });

            // Waits for a layout pass so the container has a real width and height for the camera
            // preview. The listener removes itself first, so it runs once per AR setup.
            arViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    arViewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    addCameraFragment(arViewContainer.getWidth(), arViewContainer.getHeight(), R.id.ar_camera_container);
                    startAr();
                }
            });
            arViewContainer.setVisibility(View.VISIBLE);

            // The same delayed re-enabling as in MAP, without the labels or the detail flag.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapView.setOnMarkerClickEnabled(true);
                    mapView.setGestureEnabled(true);
                    if (mapView.getMap() != null && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        mapView.getMap().setMyLocationEnabled(true);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Upserts the places of placeResponseString into the local database inside one transaction. A
     * place row is matched by latitude, longitude and title. A match is overwritten; otherwise a
     * new row is created.
     */
    private void savePlaces() {

        if (placeResponseString != null) {
            // Parsed again here because callers only hold the JSON text.
            PlaceResponse placeResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);
            List<Place> places = placeResponse.getPlaces();
            // One transaction covers all places. It is marked successful only if the loop
            // finishes, and endTransaction in finally always closes it.
            ActiveAndroid.beginTransaction();
            try {
                for (Place place : places) {
                    // A failure on one place is logged and the loop moves on, so one bad record
                    // does not roll back the others.
                    try {
                        List<jp.minodex.guide.db.Place> placeList = new Select().from(jp.minodex.guide.db.Place.class).where("latitude = ? and longitude = ? and title = ?", place.getLatitude(), place.getLongitude(), place.getTitle()).limit(1).execute();
                        // The first matching row is updated, or a new row is made. Every field,
                        // the identifier included, is rewritten from the response.
                        jp.minodex.guide.db.Place placeObject = (placeList.size() == 0) ? new jp.minodex.guide.db.Place() : placeList.get(0);
                        placeObject.identifier = place.getId();
                        placeObject.latitude = place.getLatitude();
                        placeObject.longitude = place.getLongitude();
                        placeObject.altitude = place.getAltitude();
                        placeObject.title = place.getTitle();
                        placeObject.zipCode = place.getZipCode();
                        placeObject.address = place.getAddress();
                        placeObject.tel = place.getTel();
                        placeObject.facility = place.getFacility();
                        placeObject.facilityType = place.getFacilityType();
                        placeObject.href = place.getHref();
                        placeObject.storm_level = place.getStorm_level();
                        placeObject.strom_level = place.getStrom_level();
                        placeObject.tsunami_level = place.getTsunami_level();
                        placeObject.annotationId = place.getAnnotationId();
                        placeObject.annotationImage = place.getAnnotationImage();
                        placeObject.equipment = place.getEquipment();
                        placeObject.save();
                        // Additional items are saved after their place, so they can link to its
                        // row.
                        if (place.getAdditional().size() > 0) {
                            for (Additional item : place.getAdditional()) {
                                // Additional rows are matched by title and description only. An
                                // existing row with the same pair is reused, and its place link
                                // moves to this place.
                                List<jp.minodex.guide.db.Additional> itemList = new Select().from(jp.minodex.guide.db.Additional.class).where("title = ? and description = ?", item.getTitle(), item.getDescription()).limit(1).execute();
                                jp.minodex.guide.db.Additional itemObject = (itemList.size() == 0) ? new jp.minodex.guide.db.Additional() : itemList.get(0);
                                itemObject.title = item.getTitle();
                                itemObject.description = item.getDescription();
                                itemObject.place = placeObject;
                                itemObject.save();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "savePlaces: ", e);
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    // 現在地周辺の地点をDBから読み込み、レスポンス文字列を生成します。
    private void generatePlaceResponseStringForCurrentLocationFromDB() {
        // The user radius is multiplied by 1000 to give metres for the bounding-box helpers.
        // Example: a radius of 2 gives 2000.
        final int METER = 1000;
        int radius = UserDefaults.getInstance().getRadius() * METER;
        // The four bounds form a box around the current location that reaches radius metres each
        // way.
        double latitudeFrom = CoreLocationManager.getInstance().latitudeFromRadiusInMeter(radius);
        double latitudeTo = CoreLocationManager.getInstance().latitudeToRadiusInMeter(radius);
        double longitudeFrom = CoreLocationManager.getInstance().longitudeFromRadiusInMeter(radius);
        double longitudeTo = CoreLocationManager.getInstance().longitudeToRadiusInMeter(radius);
        // A bound at or below zero ends the method and leaves placeResponseString as it was,
        // possibly null.
        if (latitudeFrom <= 0 || latitudeTo <= 0 || longitudeFrom <= 0 || longitudeTo <= 0) {
            return;
        }
        String placeResponseFormat;
        String placeFormat;
        String additionalFormat;
        // Three text templates are filled with String.format: a response wrapper, one place and
        // one additional item. If any of them fails to load, placeResponseString stays unchanged.
        try {
            placeResponseFormat = AppUtil.loadTextAsset("place_response_template.txt", getActivity());
            placeFormat = AppUtil.loadTextAsset("place_template.txt", getActivity());
            additionalFormat = AppUtil.loadTextAsset("additional_template.txt", getActivity());
        } catch (Exception ex) {
            Log.e(AppUtil.getTag(), "Exception occured on loading template.");
            return;
        }
        int limit = UserDefaults.getInstance().getLimit();
        // Selects up to the user's limit of cached places inside the box.
        List<jp.minodex.guide.db.Place> placeList = new Select().from(jp.minodex.guide.db.Place.class).where("latitude >= ? and latitude <= ? and longitude >= ? and longitude <= ?", latitudeFrom, latitudeTo, longitudeFrom, longitudeTo).limit(limit).execute();
        String placesString = "";
        if (placeList.size() > 0) {
            String[] placeStrings = new String[placeList.size()];
            int index = 0;
            for (jp.minodex.guide.db.Place place : placeList) {
                // Additional rows are linked to their place through the place column.
                List<jp.minodex.guide.db.Additional> additionalList = new Select().from(jp.minodex.guide.db.Additional.class).where("place = ?", place).execute();
                String additionalsString = "";
                if (additionalList.size() > 0) {
                    String[] additionalStrings = new String[additionalList.size()];
                    int index2 = 0;
                    for (jp.minodex.guide.db.Additional additional : additionalList) {
                        // Gson writes each value as a quoted JSON string, escaping quotes and
                        // control characters. Example: a title of He said "go" becomes "He said
                        // \"go\"".
                        additionalStrings[index2] = String.format(additionalFormat, new Object[] {
                                new Gson().toJson(String.valueOf(additional.title)),
                                new Gson().toJson(String.valueOf(additional.description))
                        });
                        index2++;
                    }
                    // Items are joined with commas to form a JSON array body. Example: two items
                    // give a,b.
                    additionalsString = StringUtils.join(additionalStrings, ',');
                }
                // Every field, numbers included, becomes a quoted string or the literal null, so
                // the place template receives text such as "35.6" for a latitude.
                String id = toJsonValue(place.identifier);
                String latitude = toJsonValue(place.latitude);
                String longitude = toJsonValue(place.longitude);
                String altitude = toJsonValue(place.altitude);
                String title = toJsonValue(place.title);
                String zipCode = toJsonValue(place.zipCode);
                String address = toJsonValue(place.address);
                String tel = toJsonValue(place.tel);
                String facility = toJsonValue(place.facility);
                String facilityType = toJsonValue(place.facilityType);
                String stormLevel = toJsonValue(place.storm_level);
                String stromLevel = toJsonValue(place.strom_level);
                String tsunamiLevel = toJsonValue(place.tsunami_level);
                String annotationId = toJsonValue(place.annotationId);
                String annotationImage = toJsonValue(place.annotationImage);
                String equipment = toJsonValue(place.equipment);
                // Seventeen values fill the template in a fixed order, with the joined additional
                // list last.
                placeStrings[index] = String.format(placeFormat, new Object[] {
                        id,
                        latitude,
                        longitude,
                        altitude,
                        title,
                        zipCode,
                        address,
                        tel,
                        facility,
                        facilityType,
                        stormLevel,
                        stromLevel,
                        tsunamiLevel,
                        annotationId,
                        annotationImage,
                        equipment,
                        additionalsString,
                });
                index++;
            }
            // Example: three places give p1,p2,p3, which becomes the body of the places array.
            placesString = StringUtils.join(placeStrings, ',');
        }
        // The wrapper takes eight values: the second is the joined places and the other seven are
        // the literal null.
        placeResponseString = String.format(placeResponseFormat, new Object[] {
                "null",
                placesString,
                "null",
                "null",
                "null",
                "null",
                "null",
                "null",
        });
    }

    // Writes a value as a quoted JSON string, or null when the value is missing.
    private static String toJsonValue(Object value) {
        // Example: a Double of 35.6 becomes "35.6" with quotes, and a missing field becomes the
        // bare word null.
        return (value == null) ? "null" : new Gson().toJson(String.valueOf(value));
    }

    public CoreMapView getMapView() {

        return mapView;
    }

    // 地点を処理します。
    public void setPlaces(String response) {

        // Places are marked as arrived and the JSON is cached before anything else, so even an
        // early return below leaves the cache updated.
        hasPlaces = true;
        placeResponseString = response;

        // Every call writes the places to the database, including replays of the cached string.
        savePlaces();

        if (mapView != null) {

            // Gson returns null for null input, so a missing response ends here.
            PlaceResponse placeResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);
            if (placeResponse == null) {
                return;
            }

            // With the filter at position 7 on and its extra places not yet merged, a fetch starts
            // and nothing is drawn now. addYellowPlaces sets the flag and calls back here with the
            // merged JSON. If fetchYellowPlaces returns early, this call draws no markers.
            if (filters.get(7).isOn() && !hasYellowPlaces) {
                fetchYellowPlaces();
                return;
            }
            // Same pattern for the filter at position 8 and the AED places, through addAEDPlaces.
            if (filters.get(8).isOn() && !hasAEDPlaces) {
                fetchAEDPlaces();
                return;
            }

            // 安否登録
            ImageButton safetyEnrollButton = (ImageButton)view.findViewById(R.id.safety_enroll_button);
            // Rebinds safety enroll and applies the same enabled rule as the home layout: activity
            // present, online and a location known.
            safetyEnrollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((MainActivity)getActivity()).presentSafetyEnroll(true, getString(R.string.safety_enroll_section_name_current_location), null);
                }
            });
            AppUtil.setImageButtonEnabled(getActivity(), (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected() && CoreLocationManager.getInstance().hasLocation()) == true, safetyEnrollButton, R.drawable.safety_enroll_button_normal);

            // The map is reset before the markers are added.
            mapView.initializeMap();

            // Falls back to the location manager when the map has no user position yet. Both can
            // be missing, which leaves the coordinate null.
            LatLng existingLocationCoordinate = mapView.getUserLatLng();
            if (existingLocationCoordinate == null) {
                if (CoreLocationManager.getInstance().hasLocation()) {
                    existingLocationCoordinate = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
                }
            }

            LatLng locationCoordinate = existingLocationCoordinate;
            // A map-center search measures from the map center instead.
            if (searchMode == SearchMode.MAP) {
                locationCoordinate = mapView.getCenterLatLng();
            }

            // -999999 tells addMarkers that no elevation is known.
            if (!hasElevation) {
                elevation = -999999.0f;
            }

            mapView.addMarkers(placeResponse, filters, elevation, locationCoordinate);

            // The home map stays non-interactive; other modes get marker taps and gestures.
            if (layoutMode != LayoutMode.HOME) {
                mapView.setOnMarkerClickEnabled(true);
                mapView.setGestureEnabled(true);
            }

            if (placeSummaryView != null) {
                // Example: a radius of 3 and 12 places fill the template with 3 and 12.
                placeSummaryView.setText(String.format(getString(R.string.map_place_summary_template), UserDefaults.getInstance().getRadius(), placeResponse.getPlaces().size()));
                placeSummaryView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Yellowの場所を追加します。
    public void addYellowPlaces(String response) {

        // Set first, so the setPlaces call below does not start another Yellow fetch.
        hasYellowPlaces = true;

        // With nothing cached, the Yellow response becomes the whole response.
        if (placeResponseString == null) {

            setPlaces(response);
            return;
        }

        PlaceResponse placeResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);
        PlaceResponse yellowPlaceResponse = new Gson().fromJson(response, PlaceResponse.class);

        // Sections of the cached response come first, then the Yellow sections. Nothing is
        // de-duplicated, so merging the same response twice repeats its sections.
        Collection<Section> placeSections = placeResponse.getSections();
        Collection<Section> yellowPlaceSections = yellowPlaceResponse.getSections();
        List<Section> sections = new ArrayList<Section>();
        sections.addAll(placeSections);
        sections.addAll(yellowPlaceSections);

        placeResponse.setSections(sections);

        // Re-serialised and passed through setPlaces, which caches, saves and redraws.
        setPlaces(new Gson().toJson(placeResponse));
    }

    // AEDの場所を追加します。
    public void addAEDPlaces(String response) {
        // Same merge as addYellowPlaces, for the AED response.
        hasAEDPlaces = true;
        if (placeResponseString == null) {
            setPlaces(response);
            return;
        }

        PlaceResponse placeResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);
        PlaceResponse aedPlaceResponse = new Gson().fromJson(response, PlaceResponse.class);

        Collection<Section> placeSections = placeResponse.getSections();
        Collection<Section> aedPlaceSections = aedPlaceResponse.getSections();
        List<Section> sections = new ArrayList<Section>();
        sections.addAll(placeSections);
        sections.addAll(aedPlaceSections);

        placeResponse.setSections(sections);

        setPlaces(new Gson().toJson(placeResponse));
    }

    // Yellowの場所を取得します。
    private void fetchYellowPlaces() {

        // Needs the controller and a map center. Without them nothing is fetched and
        // hasYellowPlaces stays false.
        if (controller == null || mapView.getCenterLatLng() == null) {
            return;
        }

        // Starts from the map center, and switches to the device location in a current-location
        // search when one is known.
        Location yellowPlaceLocation = new Location("map_center_location");
        yellowPlaceLocation.setLatitude(mapView.getCenterLatLng().latitude);
        yellowPlaceLocation.setLongitude(mapView.getCenterLatLng().longitude);

        if (searchMode == SearchMode.CURRENT && CoreLocationManager.getInstance().hasLocation()) {
            yellowPlaceLocation = CoreLocationManager.getInstance().getLocation();
        }

        // With nothing cached yet, the fetcher is asked for all places.
        if (placeResponseString == null) {
            // すべてのプレイスを取得します。
            controller.getPlaceFetcher().fetch(yellowPlaceLocation, true);
            // Otherwise the next call passes the extra argument "6" to the fetcher.
            return;
        }

        // Yellowのプレイスのみを取得します。
        controller.getPlaceFetcher().fetch(yellowPlaceLocation, false, "6");
    }

    // AEDの場所を取得します。地図中心が未確定の場合は数回まで再試行します。
    private void fetchAEDPlaces() {
        // Same preconditions as fetchYellowPlaces.
        if (controller == null || mapView.getCenterLatLng() == null) {
            return;
        }
        Location location = new Location("map_center_location");
        location.setLatitude(mapView.getCenterLatLng().latitude);
        location.setLongitude(mapView.getCenterLatLng().longitude);
        // A latitude or longitude at or below zero is treated as a map center that is not ready
        // yet.
        if (location.getLatitude() <= 0 || location.getLongitude() <= 0) {
            // Retries every 310 ms while the counter is below five. After that the counter is
            // reset and this attempt is dropped.
            if (trialCountForAED < 5) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is raised only after the retried call has already made its
                        // own check.
                        fetchAEDPlaces();
                        trialCountForAED++;
                    }
                }, 310);
            } else {
                trialCountForAED = 0;
            }
            return;
        }
        // As with the Yellow fetch: all places when nothing is cached, otherwise the "9" subset.
        if (placeResponseString == null) {
            controller.getPlaceFetcher().fetch(location, true);
            return;
        }
        controller.getPlaceFetcher().fetch(location, false, "9");
    }

    // Google APIまたはGSI APIのレスポンスから標高を設定します。
    public void setElevation(String response, boolean isGoogle) {

        // Caches the raw response and which API produced it, so it can be replayed.
        hasElevation = true;
        elevationResponseString = response;
        elevationIsGoogle = isGoogle;

        elevationView = (TextView) view.findViewById(R.id.elevation_view);
        // A Google response takes its first result; a GSI response carries a single elevation
        // value.
        if (elevationIsGoogle) {

            ElevationResponse elevationResponse = new Gson().fromJson(elevationResponseString, ElevationResponse.class);
            // An empty or unparsable Google response hides the label and returns, which skips the
            // marker redraw below.
            if (elevationResponse == null || elevationResponse.getResults() == null || elevationResponse.getResults().size() <= 0) {

                elevationView.setVisibility(View.GONE);
                return;
            }

            try {

                // A value that does not parse as a number throws; the exception is only logged and
                // the label keeps its previous state.
                elevation = Double.valueOf(((Elevation) elevationResponse.getResults().toArray()[0]).getElevation());
                elevationView.setText(String.format(elevationStringFormat, Double.valueOf(elevation)));
                elevationView.setVisibility(View.VISIBLE);
                // Google values are shown in red here and GSI values in blue below.
                elevationView.setTextColor(getResources().getColor(R.color.red, null));
                elevationView.setBackground(getResources().getDrawable(R.drawable.tip_label_red_view, null));
            } catch (Exception ex) {

                Log.e(AppUtil.getTag(), "Exception occured.", ex);
            }
        } else {

            try {

                GSIElevationResponse gsiElevationResponse = new Gson().fromJson(elevationResponseString, GSIElevationResponse.class);
                elevation = Double.valueOf(gsiElevationResponse.getElevation());
                elevationView.setText(String.format(elevationStringFormat, Double.valueOf(elevation)));
                elevationView.setVisibility(View.VISIBLE);
                elevationView.setTextColor(getResources().getColor(R.color.blue, null));
                elevationView.setBackground(getResources().getDrawable(R.drawable.tip_label_view, null));
            } catch (Exception ex) {

                Log.e(AppUtil.getTag(), "Exception occured.", ex);
            }
        }

        // Unless elevation is still the -1 reset value, markers are redrawn from the cached places
        // so that addMarkers receives the new elevation.
        if (elevation != -1.0f) {
            if (hasPlaces && placeResponseString != null) {

                setPlaces(placeResponseString);
            }
        }
    }

    // ラベルを設定します。
    public void setLabel(String response) {

        hasLabel = true;
        labelResponseString = response;
        // A null response gives a null labelResponse, and setupLabels then hides both label
        // buttons.
        labelResponse = new Gson().fromJson(labelResponseString, LabelResponse.class);
        // Labels apply through setupMapSubview. In MAP mode that re-runs the whole branch,
        // including the delayed setupLabels. In HOME mode it re-initializes the map. AR mode
        // shows no labels, so its branch is not re-run.
        if (layoutMode != LayoutMode.AR) {
            setupMapSubview();
        }
    }

    /**
     * Parsed label data read by setupLabels.
     */
    private LabelResponse labelResponse;

    /**
     * Shows the L alert and weather buttons from the first entry of each list in labelResponse.
     * Icons are looked up by name from the feed level, and getIdentifier returns 0 when no
     * drawable matches.
     */
    private void setupLabels() {

        View mapContainer = view.findViewById(R.id.map_container);
        ImageButton mapButtonWeather = (ImageButton) mapContainer.findViewById(R.id.map_button_weather);
        ImageButton mapButtonLAlert = (ImageButton) mapContainer.findViewById(R.id.map_button_l_alert);

        if (labelResponse == null) {
            mapButtonLAlert.setVisibility(View.GONE);
            mapButtonWeather.setVisibility(View.GONE);
            return;
        }

        // Only the first commons entry is used. Example: feed level 300 selects the drawable
        // map_button_l_alert_300.
        if (labelResponse.getCommons().size() > 0) {

            Commons commons = (Commons) labelResponse.getCommons().toArray()[0];
            mapButtonLAlert.setImageResource(getResources().getIdentifier("map_button_l_alert_" + commons.getFeed_level(), "drawable", getActivity().getPackageName()));
            // A tap opens that entry's detail inside the parent container fragment, with no
            // prefecture or city.
            mapButtonLAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Bundle args = new Bundle();
                    args.putString("prefecture", null);
                    args.putString("city", null);
                    args.putString("category", commons.getCommons_category());
                    args.putParcelable("commons", commons);
                    args.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                    CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                    commonsDetailFragment.setArguments(args);
                    ((BaseContainerFragment)getParentFragment()).pushFragment(commonsDetailFragment, true);
                }
            });
            mapButtonLAlert.setVisibility(View.VISIBLE);
        }
        // The first jmx entry drives the weather button the same way. An empty list leaves the
        // button as it was set before.
        if (labelResponse.getJmx().size() > 0) {

            final Commons commons = (Commons)labelResponse.getJmx().toArray()[0];
            mapButtonWeather.setImageResource(getResources().getIdentifier("map_button_weather_" + commons.getFeed_level(), "drawable", getActivity().getPackageName()));
            mapButtonWeather.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle args = new Bundle();
                    args.putString("prefecture", null);
                    args.putString("city", null);
                    args.putString("category", commons.getCommons_category());
                    args.putParcelable("commons", commons);
                    args.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                    CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                    commonsDetailFragment.setArguments(args);
                    ((BaseContainerFragment)getParentFragment()).pushFragment(commonsDetailFragment, true);
                }
            });
            mapButtonWeather.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accessors for the arrival flags. The set methods for responses turn the flags on, and these
     * setters let other code reset them.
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

    /**
     * Logs the mode, but only MAP mode reacts. A pan there switches the screen to map-location
     * wording, marks the map as panned, forgets the merged Yellow and AED places and rechecks the
     * hazard zoom range.
     */
    @Override
    public void onPan() {
        if (layoutMode == HomeFragment.LayoutMode.HOME) {
            Log.e(AppUtil.getTag(), "HOME");
        }

        if (layoutMode == HomeFragment.LayoutMode.MAP) {
            Log.e(AppUtil.getTag(), "MAP");
        }

        if (layoutMode == HomeFragment.LayoutMode.AR) {
            Log.e(AppUtil.getTag(), "AR");
        }

        if (didLayoutMapDetail) {
            Log.e(AppUtil.getTag(), "didLayoutMapDetail is true.");
        }

        if (layoutMode == LayoutMode.MAP) {

            // The label buttons are hidden, the center cross shown and the icon switched only
            // after the delayed MAP setup has finished.
            if (didLayoutMapDetail) {

                View mapContainer = this.view.findViewById(R.id.map_container);
                ImageButton mapButtonWeather = (ImageButton) mapContainer.findViewById(R.id.map_button_weather);
                ImageButton mapButtonLAlert = (ImageButton) mapContainer.findViewById(R.id.map_button_l_alert);
                ImageView mapCenter = (ImageView) this.view.findViewById(R.id.map_center);
                if (mapButtonWeather != null) {
                    mapButtonWeather.setVisibility(View.GONE);
                }
                if (mapButtonLAlert != null) {
                    mapButtonLAlert.setVisibility(View.GONE);
                }
                if (mapCenter != null) {
                    mapCenter.setVisibility(View.VISIBLE);
                }

                ImageButton mapButtonInformation = (ImageButton) mapContainer.findViewById(R.id.map_button_information);
                mapButtonInformation.setImageResource(R.drawable.map_button_information_for_map_location);
            }

            locationInformationTitle = getString(R.string.map_information_title_map_location);
            elevationStringFormat = getString(R.string.map_elevation_map_location_template);
            // From here on the information button uses the map center.
            isMapPanned = true;

            // Yellow、AEDの取得状態をリセットします。
            hasYellowPlaces = false;
            // Clearing both flags lets the next setPlaces fetch them again for the new area while
            // their filters are on.
            hasAEDPlaces = false;

            // ハザード表示のズーム処理を行います。
            presentHazardZoomMessageIfNeeded();
        }
    }

    @Override
    public void onZoom() {
    }

    /**
     * A tap on the home map opens the full map.
     */
    @Override
    public void onClick() {
        if (layoutMode == HomeFragment.LayoutMode.HOME) {
            // MAPモードに切り替えます。
            AppUtil.gaiSend(getActivity(), "トップ：マップ拡大");
            layoutMode = LayoutMode.MAP;
            setupLayout();
        }
    }

    @Override
    public void onLongPress() {
    }

    /**
     * Runs after getMapAsync from onResume. The map is stored in the view and reset, then
     * setupLayout builds the current mode.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mapView.setMap(map);
        mapView.initializeMap();

        // Online, HOME and AR reset the arrival flags and elevation and fetch anew; MAP keeps its
        // cached data.
        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            setupLayout();
            if (layoutMode == LayoutMode.HOME || layoutMode == LayoutMode.AR) {
                // setupLayout()の後に実行してください。
                hasPlaces = false;
                hasElevation = false;
                hasLabel = false;
                elevation = -1.0f;
                controller.fetch();
            }

        } else {
            if (mapView != null) {
                // Offline, the tile mode is set to the GSI standard map before layout.
                mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_STD);
            }
            setupLayout();
        }
    }

    @Override
    public void onMapLoaded() {
    }

    private void presentContainer(Animation.AnimationListener animationListener) {
        ViewHeightAnimation viewHeightAnimation = new ViewHeightAnimation(informationViewContainer, 0, containerHeight);
        viewHeightAnimation.setDuration(100);
        viewHeightAnimation.setAnimationListener(animationListener);
        view.startAnimation(viewHeightAnimation);
    }

    private void hideContainer(Animation.AnimationListener animationListener) {
        containerHeight = informationViewContainer.getLayoutParams().height;
        ViewHeightAnimation viewHeightAnimation = new ViewHeightAnimation(informationViewContainer, containerHeight, 0);
        viewHeightAnimation.setDuration(100);
        viewHeightAnimation.setAnimationListener(animationListener);
        view.startAnimation(viewHeightAnimation);
    }

    /**
     * Returns the spinner inside the container for the given type, or null when the root or the
     * container is missing.
     */
    private ActivityIndicatorView getActivityIndicatorView(IndicatorType indicatorType) {

        if (view == null) {

            Log.e(AppUtil.getTag(), "View is null.");
            return null;
        }

        FrameLayout layout = null;
        if (indicatorType == IndicatorType.REGIONAL_INFO) {
            layout = (FrameLayout) view.findViewById(R.id.regional_info_view);
        }
        if (indicatorType == IndicatorType.DISASTER_INFO) {
            layout = (FrameLayout) view.findViewById(R.id.disaster_info_view);
        }
        if (indicatorType == IndicatorType.MAP) {
            layout = (FrameLayout) view.findViewById(R.id.map_layout);
        }

        if (layout == null) {

            Log.e(AppUtil.getTag(), "Layout object for indicator view is null.");
            return null;
        }

        return (ActivityIndicatorView) layout.findViewById(R.id.activity_indicator_view);
    }

    /**
     * The spinner methods below do nothing when getActivityIndicatorView finds no spinner.
     */
    public void presentMapIndicator() {

        ActivityIndicatorView activityIndicatorView = getActivityIndicatorView(IndicatorType.MAP);
        if (activityIndicatorView != null) {
            activityIndicatorView.start();
        }
    }

    public void hideMapIndicator() {

        ActivityIndicatorView activityIndicatorView = getActivityIndicatorView(IndicatorType.MAP);
        if (activityIndicatorView != null) {
            activityIndicatorView.stop();
        }
    }

    /**
     * Both feed spinners start and stop together.
     */
    public void presentFeedIndicator() {
        presentRegionalInfoIndicator();
        presentDisasterInfoIndicator();
    }

    public void hideFeedIndicator() {
        hideRegionalInfoIndicator();
        hideDisasterInfoIndicator();
    }

    private void presentRegionalInfoIndicator() {

        ActivityIndicatorView activityIndicatorView = getActivityIndicatorView(IndicatorType.REGIONAL_INFO);
        if (activityIndicatorView != null) {
            activityIndicatorView.start();
        }
    }

    private void hideRegionalInfoIndicator() {

        ActivityIndicatorView activityIndicatorView = getActivityIndicatorView(IndicatorType.REGIONAL_INFO);
        if (activityIndicatorView != null) {
            activityIndicatorView.stop();
        }
    }

    private void presentDisasterInfoIndicator() {

        ActivityIndicatorView activityIndicatorView = getActivityIndicatorView(IndicatorType.DISASTER_INFO);
        if (activityIndicatorView != null) {
            activityIndicatorView.start();
        }
    }

    private void hideDisasterInfoIndicator() {

        ActivityIndicatorView activityIndicatorView = getActivityIndicatorView(IndicatorType.DISASTER_INFO);
        if (activityIndicatorView != null) {
            activityIndicatorView.stop();
        }
    }

    /**
     * Installs a new feed response and restarts both feed cells from their first item. Translation
     * state is cleared because any cached translation belongs to the previous feed.
     */
    public void setFeed(String response) {

        try {

            didTranslateFeed = false;
            stringsForTranslatedFeedFirst = null;
            stringsForTranslatedFeedSecond = null;

            // The bundled no-data feed supplies the placeholder entries.
            String noData = AppUtil.loadTextAsset("feed_no_data.json", AppConfig.getInstance().getMainActivity());
            FeedResponse noDataResponse = new Gson().fromJson(noData, FeedResponse.class);
            feedResponse = new Gson().fromJson(response, FeedResponse.class);
            // Parsed a second time so the translation source keeps the raw lists.
            feedResponseTranslated = new Gson().fromJson(response, FeedResponse.class);

            // A list that is present but empty is replaced, here for the first list and below for
            // the second; a null list is left as it is.
            if (feedResponse.getFirst() != null && feedResponse.getFirst().isEmpty()) {
                feedResponse.setFirst(noDataResponse.getFirst());
            }

            if (feedResponse.getSecond() != null && feedResponse.getSecond().isEmpty()) {
                feedResponse.setSecond(noDataResponse.getSecond());
            }

            // 翻訳ボタンをバインドします。
            setupTranslationButton();

            startFeed();

        } catch (Exception ex) {

            // Any failure is logged and ends the call without starting the feed.
            Log.e(AppUtil.getTag(), "Exception occured.", ex);
            return;
        }
    }

    /**
     * Cancels the shared feed timer, and purge drops its cancelled tasks. The field itself is
     * kept, and a fade-out animation already running still calls standbyContent when it ends.
     */
    private void stopFeed() {

        if (feedTimer != null) {
            feedTimer.purge();
            feedTimer.cancel();
        }
    }

    /**
     * Looks up the two content cells and resets both indices, so the next standbyContent shows
     * item 0 in each.
     */
    private void startFeed() {

        // Without a root view there is nothing to show.
        if (view == null) {
            return;
        }

        FrameLayout regionalInfoFrameLayout = (FrameLayout) view.findViewById(R.id.regional_info_view);
        feedFirstView = (LinearLayout) regionalInfoFrameLayout.findViewById(R.id.content_view);

        FrameLayout disasterInfoFrameLayout = (FrameLayout) view.findViewById(R.id.disaster_info_view);
        feedSecondView = (LinearLayout) disasterInfoFrameLayout.findViewById(R.id.content_view);

        feedFirstIndex = -1;
        feedSecondIndex = -1;

        standbyContent();
    }

    /**
     * Advances the first feed, then the second.
     */
    private void standbyContent() {
        standbyContent(true, feedFirstIndex, feedFirstView);
        standbyContent(false, feedSecondIndex, feedSecondView);
    }

    /**
     * Shows the next item of one feed in its cell, binds the tap and fades the cell in. When the
     * fade-in ends, a timer fades the cell out after FEED_DURATION, and the end of the fade-out
     * calls standbyContent() to advance both feeds. Both cells share feedTimer, so each fade-in
     * end cancels the other cell's pending timer and only the later one fires.
     */
    private void standbyContent(final boolean isFirst, int index, final View cell) {

        // Any pending timer is cancelled first.
        if (feedTimer != null) {
            feedTimer.purge();
            feedTimer.cancel();
        }

        // Unchecked cast: the response lists are used as List<Commons>.
        List<Commons> commons = (List<Commons>) feedResponse.getFirst();
        List<String> stringsForTranslatedFeed = stringsForTranslatedFeedFirst;
        if (!isFirst) {
            commons = (List<Commons>) feedResponse.getSecond();
            stringsForTranslatedFeed = stringsForTranslatedFeedSecond;
        }

        // ニュースフィードの次のインデックスを決定し、Commonsのインスタンスを取得します。
        int nextIndex = index + 1;
        // Wraps past the last item. Example: with 3 items, index 2 gives 3, which is past 2, so it
        // becomes 0. The starting index -1 gives 0.
        if (nextIndex > commons.size() - 1) {
            nextIndex = 0;
        }

        // get below needs a non-empty list; setFeed replaces empty lists with the no-data entries
        // to keep it so.
        Commons commonsInstance = null;
        if (isFirst) {
            feedFirstIndex = nextIndex;
            commonsInstance = commons.get(nextIndex);
        } else {
            feedSecondIndex = nextIndex;
            commonsInstance = commons.get(nextIndex);
        }
        final Commons finalCommons = commonsInstance;

        TextView titleView = (TextView) cell.findViewById(R.id.text);
        TextView descriptionView = (TextView) cell.findViewById(R.id.detail);
        ImageView accessoryView = (ImageView) cell.findViewById(R.id.accessory_disclosure_indicator);
        // The level icon stays hidden unless a category icon or an attachment icon applies.
        final ImageView levelView = (ImageView) cell.findViewById(R.id.feed_level);
        levelView.setVisibility(View.GONE);

        // The no-data entry shows fixed text and returns before the tap binding and the animation,
        // so that cell stays still.
        if (finalCommons.getCommons_category() != null && finalCommons.getCommons_category().equals("NoData")) {

            titleView.setText(getString(R.string.commons_no_data_title));
            descriptionView.setText(getString(R.string.commons_no_data_body));
            accessoryView.setVisibility(View.INVISIBLE);
            return;
        }

        // When translated, the title and body come from the translated list at 2n and 2n+1;
        // example: item 1 reads indices 2 and 3. Otherwise the original title and body are used,
        // with empty text for null.
        titleView.setText(didTranslateFeed ? stringsForTranslatedFeed.get(nextIndex * 2) : (finalCommons.getPn_title() != null) ? finalCommons.getPn_title() : "");
        descriptionView.setText(didTranslateFeed ? stringsForTranslatedFeed.get(nextIndex * 2 + 1) : (finalCommons.getPn_body() != null) ? finalCommons.getPn_body() : "");

        if (finalCommons.getCommons_category() != null && finalCommons.getFeed_level() != null) {

            // Starts negative, so the check below shows an icon only when getIdentifier found one.
            int resourceId = -999999;
            // The icon name is built from the category and the feed level. Example:
            // EvacuationOrder at level 400 looks up feed_commons_l_alert_400.
            if (finalCommons.getCommons_category().equals("EvacuationOrder")) {
                resourceId = getResources().getIdentifier("feed_commons_l_alert_" + finalCommons.getFeed_level(), "drawable", getActivity().getPackageName());
            }
            if (finalCommons.getCommons_category().equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
                resourceId = getResources().getIdentifier("feed_commons_jmx_" + finalCommons.getFeed_level(), "drawable", getActivity().getPackageName());
            }

            if (resourceId > 0) {
                levelView.setVisibility(View.VISIBLE);
                levelView.setImageResource(resourceId);
            }
        }

        // Attachments replace any level icon with the attachment icon.
        if (finalCommons.getAttachments() != null && finalCommons.getAttachments().size() > 0) {
            levelView.setVisibility(View.VISIBLE);
            levelView.setImageResource(R.drawable.commons_attachment);
        }

        // A tap opens the item's detail with the app name as the back text.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isFirst) {
                    AppUtil.gaiSend(getActivity(), "トップ：防災情報（上）");
                } else {
                    AppUtil.gaiSend(getActivity(), "トップ：防災情報（下）");
                }

                // CommonsDetailFragment
                Bundle args = new Bundle();
                args.putParcelable("commons", finalCommons);
                args.putString("navigation_back_text", getString(R.string.app_name));
                CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                commonsDetailFragment.setArguments(args);
                ((BaseContainerFragment)getParentFragment()).pushFragment(commonsDetailFragment, true);
            }
        });

        // A single-item feed is shown without animation or timer, so it never rotates.
        if (commons.size() == 1) {
            return;
        }

        // The fade-in's end schedules the timed fade-out.
        ViewAnimation.transitionCrossDissolveIn(getActivity(), cell, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (feedTimer != null) {
                    feedTimer.cancel();
                }
                feedTimer = new Timer();
                // The TimerTask runs on the timer thread and hands the fade-out over to the
                // main-thread handler.
                feedTimer.schedule(new TimerTask() {
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been detached while the timer waited.
                                if (getActivity() == null) {
                                    return;
                                }
                                ViewAnimation.transitionCrossDissolveOut(getActivity(), cell, new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        standbyContent();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            }
                        });
                    }
                }, FEED_DURATION);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Sheet for repeating the search from the device location or from the map center. Both choices
     * clear every arrival flag and the detail flag, then fetch for the chosen point.
     */
    private void presentMapSearchAgainActionSheet() {

        // A visible alert is closed first.
        if (alert != null) hideAlert();
        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_search_again_action_sheet, null);
        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });
        Button searchAgainCurrentLocationButton = (Button) actionSheet.findViewById(R.id.search_again_current_location_button);
        searchAgainCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 現在地から再検索
                AppUtil.gaiSend(getActivity(), "拡大地図：現在地から再検索");

                hideActionSheet();
                // Current-location search: the information icon and title switch to
                // current-location wording, and isMapPanned is set to true here as well.
                searchMode = SearchMode.CURRENT;
                hasPlaces = false;
                hasElevation = false;
                hasLabel = false;
                hasYellowPlaces = false;
                hasAEDPlaces = false;

                didLayoutMapDetail = false;
                controller.fetch(CoreLocationManager.getInstance().getLocation());

                ImageButton mapButtonInformation = (ImageButton) HomeFragment.this.view.findViewById(R.id.map_container).findViewById(R.id.map_button_information);
                mapButtonInformation.setImageResource(R.drawable.map_button_information_for_current_location);

                locationInformationTitle = getString(R.string.map_information_title_current_location);
                isMapPanned = true;
                elevationStringFormat = getString(R.string.map_elevation_current_location_template);
            }
        });
        Button searchAgainMapLocationButton = (Button) actionSheet.findViewById(R.id.search_again_map_location_button);
        searchAgainMapLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 地図中心から再検索
                AppUtil.gaiSend(getActivity(), "拡大地図：地図中心から再検索");

                hideActionSheet();

                LatLng centerCoordinate = mapView.getCenterLatLng();
                Location centerLocation = new Location("map_center_location");
                centerLocation.setLatitude(centerCoordinate.latitude);
                centerLocation.setLongitude(centerCoordinate.longitude);

                // Map-center search: later setPlaces calls measure from the map center, and the
                // fetch uses a Location built from that center.
                searchMode = SearchMode.MAP;
                hasPlaces = false;
                hasElevation = false;
                hasLabel = false;
                hasYellowPlaces = false;
                hasAEDPlaces = false;

                didLayoutMapDetail = false;
                controller.fetch(centerLocation);

                ImageButton mapButtonInformation = (ImageButton) HomeFragment.this.view.findViewById(R.id.map_container).findViewById(R.id.map_button_information);
                mapButtonInformation.setImageResource(R.drawable.map_button_information_for_map_location);
                locationInformationTitle = getString(R.string.map_information_title_map_location);
                isMapPanned = true;
                elevationStringFormat = getString(R.string.map_elevation_map_location_template);
            }
        });
        Button cancelButton = (Button)actionSheet.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideActionSheet();
            }
        });
        // Sheets are laid over the whole activity by adding them to its content frame.
        FrameLayout frameLayout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * Offers two safety lookups: the main activity's safety search, or a modal web page at
     * URLStringFactory.URLStringForWeb171().
     */
    private void presentSafetySearchActionSheet() {

        if (alert != null) {
            hideAlert();
        }
        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.home_safety_search_action_sheet, null);
        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });
        Button cancelButton = (Button) actionSheet.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideActionSheet();
            }
        });
        Button googlePersonFinderButton = (Button) actionSheet.findViewById(R.id.google_person_finder_button);
        googlePersonFinderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtil.gaiSend(getActivity(), "安否確認");

                hideActionSheet();
                ((MainActivity)getActivity()).presentSafetySearch();
            }
        });
        Button web171Button = (Button) actionSheet.findViewById(R.id.web171_button);
        web171Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtil.gaiSend(getActivity(), "安否確認：災害用伝言板");

                hideActionSheet();
                ((MainActivity)getActivity()).presentModalWeb(URLStringFactory.URLStringForWeb171(), getString(R.string.home_safety_search_web171_initial_title));

            }
        });
        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * Shows the legend for the active hazard mode. There is nothing without a mode, a separate
     * volcano legend from the main activity, a web page for active faults, and an image otherwise.
     */
    private void presentHazardLegendActionSheet() {

        if (alert != null) {
            hideAlert();
        }
        if (actionSheet != null) {
            hideActionSheet();
        }

        // Any open alert or sheet has already been closed above, even when no legend follows.
        if (mapView.getHazardMode() == null) {
            return;
        }

        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO)) {
            ((MainActivity)getActivity()).presentVolcanoLegend("VolcanoLegendMtFuji.plist");
            return;
        }

        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_hazard_legend, null);
        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });
        ImageButton imageButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });

        // The landslide image is the default, and inundation level 2 swaps in its own image.
        ImageView imageView = (ImageView) actionSheet.findViewById(R.id.image_view);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_landslide_warning));
        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_INUNDATION_L2)) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_inundation));
        }
        // Active faults use a WebView over a localised HTML asset instead of the image.
        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)) {
            imageView.setVisibility(View.GONE);

            WebView webView = (WebView)actionSheet.findViewById(R.id.web_view);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            // JavaScript, DOM storage and database storage are enabled for that page.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

            webView.getSettings().setBuiltInZoomControls(true);

            // A transparent background lets the sheet show through the page.
            webView.setBackgroundColor(0x00000000);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(AppUtil.i18nAssetURL("file:///android_asset/hazard_legend_active_fault.html", getActivity()));
        }

        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * Offers six hazard modes, each limited to zoom 6 to 16, plus a description entry.
     */
    private void presentHazardActionSheet() {

        if (alert != null) {
            hideAlert();
        }
        if (actionSheet != null) {
            hideActionSheet();
        }

        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_hazard, null);
        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });
        Button button = (Button)actionSheet.findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });

        // Arguments are: row id, minimum and maximum zoom, mode key, on and off images, and title.
        setupHazardActionSheetButton(R.id.landslide_warning,        6, 16, AppConfig.MAP_HAZARD_MODE_LANDSLIDE_WARNING,  R.drawable.map_hazard_landslide_warning_on,    R.drawable.map_hazard_landslide_warning_off,    R.string.map_hazard_landslide_warning_title);
        setupHazardActionSheetButton(R.id.inundation_l2,            6, 16, AppConfig.MAP_HAZARD_MODE_INUNDATION_L2,      R.drawable.map_hazard_inundation_on,            R.drawable.map_hazard_inundation_off,           R.string.map_hazard_inundation_l2_title);
        setupHazardActionSheetButton(R.id.tsunami_inundation,       6, 16, AppConfig.MAP_HAZARD_MODE_TSUNAMI_INUNDATION, R.drawable.map_hazard_tsunami_inundation_on,    R.drawable.map_hazard_tsunami_inundation_off,   R.string.map_hazard_tsunami_inundation_title);
        setupHazardActionSheetButton(R.id.storm_surge,              6, 16, AppConfig.MAP_HAZARD_MODE_STORM_SURGE,        R.drawable.map_hazard_tsunami_inundation_on,    R.drawable.map_hazard_tsunami_inundation_off,   R.string.map_hazard_storm_surge_title);
        setupHazardActionSheetButton(R.id.fault,                    6, 16, AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT,       R.drawable.map_hazard_active_fault_on,          R.drawable.map_hazard_active_fault_off,         R.string.map_hazard_active_fault_title);
        setupHazardActionSheetButton(R.id.volcano,                  6, 16, AppConfig.MAP_HAZARD_MODE_VOLCANO,            R.drawable.map_hazard_volcano_on,               R.drawable.map_hazard_volcano_off,              R.string.map_hazard_volcano_title);
        setupHazardActionSheetDescriptionButton(R.id.hazard_desc, R.drawable.map_hazard_description_off, R.string.map_hazard_desc_title);

        FrameLayout frameLayout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * Binds one hazard row and shows the on image when the map's hazard mode equals this mode. A
     * tap toggles the mode and keeps the camera zoom inside [zoomMin, zoomMax].
     */
    private void setupHazardActionSheetButton(int buttonId, final float zoomMin, final float zoomMax, final String hazardMode, int onImage, int offImage, int titleId) {

        RelativeLayout buttonLayout = (RelativeLayout)actionSheet.findViewById(buttonId);
        ImageView imageView = (ImageView)buttonLayout.findViewById(R.id.button);
        imageView.setBackgroundDrawable(mapView.getHazardMode() != null && mapView.getHazardMode().equals(hazardMode) ? getResources().getDrawable(onImage) : getResources().getDrawable(offImage));
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 表示モードを切り替えます。選択中のモードを再度選択した場合は解除します。
                String mode = hazardMode;
                // The legend button hides first and reappears only when a mode is being turned on.
                hazardLegendButton.setVisibility(View.GONE);

                // Choosing the active mode again turns hazards off.
                if (mapView.getHazardMode() != null && mapView.getHazardMode().equals(mode)) {
                    mode = null;
                } else {
                    hazardLegendButton.setVisibility(View.VISIBLE);
                }

                float zoom = mapView.getMap().getCameraPosition().zoom;
                float tilt = mapView.getMap().getCameraPosition().tilt;
                float bearing = mapView.getMap().getCameraPosition().bearing;
                LatLng coordinate = mapView.getMap().getCameraPosition().target;

                // Example: zoom 4 with the range 6 to 16 moves the camera to 6, keeping target,
                // tilt and bearing, and zoom 18 moves it to 16. The clamping also runs when a mode
                // is turned off.
                if (zoom < zoomMin) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(coordinate, zoomMin, tilt, bearing));
                    mapView.getMap().moveCamera(cameraUpdate);
                }

                if (zoom > zoomMax) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(coordinate, zoomMax, tilt, bearing));
                    mapView.getMap().moveCamera(cameraUpdate);
                }

                // The mode is applied after the camera move.
                mapView.setHazardMode(mode);
                hideActionSheet();
            }
        });
        TextView titleTextView = (TextView)buttonLayout.findViewById(R.id.title);
        titleTextView.setText(getString(titleId));
    }

    /**
     * Binds the description row; a tap opens the hazard legend browser through the main activity.
     */
    private void setupHazardActionSheetDescriptionButton(int buttonId, int onImage, int titleId) {

        RelativeLayout buttonLayout = (RelativeLayout)actionSheet.findViewById(buttonId);
        ImageView imageView = (ImageView)buttonLayout.findViewById(R.id.button);
        imageView.setBackgroundDrawable(getResources().getDrawable(onImage));
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).presentHazardLegendBrowser();
            }
        });
        TextView titleTextView = (TextView)buttonLayout.findViewById(R.id.title);
        titleTextView.setText(getString(titleId));
    }

    /**
     * Lists five map tile modes. Each button shows its on image when it matches the current tile
     * mode, and a tap sets that mode and closes the sheet.
     */
    private void presentMapTileActionSheet() {

        if (alert != null) {
            hideAlert();
        }

        if (actionSheet != null) {
            hideActionSheet();
        }

        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_tile, null);
        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });
        ImageButton imageButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });

        // Each row below repeats one pattern: find the row, set the button background from the
        // current mode, bind the tap, set the title.
        LinearLayout horizontal = (LinearLayout)actionSheet.findViewById(R.id.dev);
        ImageButton button = (ImageButton)horizontal.findViewById(R.id.button);
        button.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_DEV) ? getResources().getDrawable(R.drawable.map_tile_dev_on) : getResources().getDrawable(R.drawable.map_tile_dev_off));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtil.gaiSend(getActivity(), "マップ：標準マップ");

                mapView.setTileMode(AppConfig.MAP_TILE_MODE_DEV);
                hideActionSheet();
            }
        });
        TextView textView = (TextView)horizontal.findViewById(R.id.title);
        textView.setText(getString(R.string.map_tile_title_dev));

        horizontal = (LinearLayout)actionSheet.findViewById(R.id.std);
        button = (ImageButton)horizontal.findViewById(R.id.button);
        button.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_STD) ? getResources().getDrawable(R.drawable.map_tile_gsi_std_on) : getResources().getDrawable(R.drawable.map_tile_gsi_std_off));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtil.gaiSend(getActivity(), "マップ：国土地理院　標準地図");

                mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_STD);
                hideActionSheet();
            }
        });
        textView = (TextView)horizontal.findViewById(R.id.title);
        textView.setText(getString(R.string.map_tile_title_gsi_std));

        horizontal = (LinearLayout)actionSheet.findViewById(R.id.pale);
        button = (ImageButton)horizontal.findViewById(R.id.button);
        button.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_PALE) ? getResources().getDrawable(R.drawable.map_tile_gsi_pale_on) : getResources().getDrawable(R.drawable.map_tile_gsi_pale_off));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtil.gaiSend(getActivity(), "マップ：国土地理院　淡色地図");

                mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_PALE);
                hideActionSheet();
            }
        });
        textView = (TextView)horizontal.findViewById(R.id.title);
        textView.setText(getString(R.string.map_tile_title_gsi_pale));

        horizontal = (LinearLayout)actionSheet.findViewById(R.id.ort);
        button = (ImageButton)horizontal.findViewById(R.id.button);
        button.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_ORT) ? getResources().getDrawable(R.drawable.map_tile_gsi_ort_on) : getResources().getDrawable(R.drawable.map_tile_gsi_ort_off));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtil.gaiSend(getActivity(), "マップ：国土地理院　オルソ地図");

                mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_ORT);
                hideActionSheet();
            }
        });
        textView = (TextView)horizontal.findViewById(R.id.title);
        textView.setText(getString(R.string.map_tile_title_gsi_ort));

        horizontal = (LinearLayout)actionSheet.findViewById(R.id.relief);
        button = (ImageButton)horizontal.findViewById(R.id.button);
        button.setBackgroundDrawable(mapView.getTileMode().equals(AppConfig.MAP_TILE_MODE_GSI_RELIEF) ? getResources().getDrawable(R.drawable.map_tile_gsi_relief_on) : getResources().getDrawable(R.drawable.map_tile_gsi_relief_off));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtil.gaiSend(getActivity(), "マップ：国土地理院　色別標高図");

                mapView.setTileMode(AppConfig.MAP_TILE_MODE_GSI_RELIEF);
                hideActionSheet();
            }
        });
        textView = (TextView)horizontal.findViewById(R.id.title);
        textView.setText(getString(R.string.map_tile_title_gsi_relief));

        FrameLayout frameLayout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * Shows the marker filter sheet with four rows, each covering two consecutive filter
     * positions.
     */
    private void presentMapFilterActionSheet() {

        AppUtil.gaiSend(getActivity(), "拡大地図：フィルタ");

        if (alert != null) {
            hideAlert();
        }

        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.map_filter, null);
        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });
        ImageButton imageButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });
        // Rows start at positions 0, 2, 4 and 6. Example: the fourth row binds positions 6 and 7.
        setupMapFilterActionSheetRow(R.id.first_row, 0);
        setupMapFilterActionSheetRow(R.id.second_row, 2);
        setupMapFilterActionSheetRow(R.id.third_row, 4);
        setupMapFilterActionSheetRow(R.id.forth_row, 6);

        FrameLayout frameLayout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * Binds the two buttons of one row to the filter positions startIndex and startIndex + 1. A
     * filter with id 6 or 9 is not bound. At the first position it leaves the whole row unbound;
     * at the second it leaves only the second button unbound.
     */
    private void setupMapFilterActionSheetRow(int rowId, final int startIndex) {

        if (actionSheet == null) {
            return;
        }

        LinearLayout row = (LinearLayout)actionSheet.findViewById(rowId);

        if (filters.get(startIndex).getId() == 6 || filters.get(startIndex).getId() == 9) {
           return;
        }

        // The drawable name is the filter image plus _on or _off. Example: an image named img that
        // is turned on looks up drawable/img_on.
        int resourceId = getResources().getIdentifier("drawable/" + filters.get(startIndex).getImage() + (filters.get(startIndex).isOn() ? "_on" : "_off"), null, getActivity().getPackageName());
        LinearLayout first = (LinearLayout)row.findViewById(R.id.first_button);
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the filter in place. The same Filter objects are read by setPlaces and
                // by the AR place filter.
                filters.get(startIndex).setOn(!filters.get(startIndex).isOn());
                int resourceId = getResources().getIdentifier("drawable/" + filters.get(startIndex).getImage() + (filters.get(startIndex).isOn() ? "_on" : "_off"), null, getActivity().getPackageName());
                ImageView imageView = (ImageView)view.findViewById(R.id.image);
                imageView.setImageResource(resourceId);
                if (startIndex == 8 && filters.get(startIndex).isOn()) {
                    fetchAEDPlaces();
                } else {
                    // Other toggles redraw all markers from the cached response with the new
                    // filter states.
                    mapView.clearMarkers();
                    setPlaces(placeResponseString);
                }
            }
        });
        ImageView imageView = (ImageView)first.findViewById(R.id.image);
        imageView.setImageResource(resourceId);
        TextView textView = (TextView)first.findViewById(R.id.title);
        textView.setText(filters.get(startIndex).getTitle());

        // With no filter at startIndex + 1, the second button is hidden.
        if (startIndex + 1 > filters.size() - 1) {
            LinearLayout last = (LinearLayout)row.findViewById(R.id.second_button);
            last.setVisibility(View.GONE);
            return;
        }

        if (filters.get(startIndex + 1).getId() == 6 || filters.get(startIndex + 1).getId() == 9) {
            return;
        }

        resourceId = getResources().getIdentifier("drawable/" + filters.get(startIndex + 1).getImage() + (filters.get(startIndex + 1).isOn() ? "_on" : "_off"), null, getActivity().getPackageName());
        LinearLayout second = (LinearLayout)row.findViewById(R.id.second_button);
        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filters.get(startIndex + 1).setOn(!filters.get(startIndex + 1).isOn());
                int resourceId = getResources().getIdentifier("drawable/" + filters.get(startIndex + 1).getImage() + (filters.get(startIndex + 1).isOn() ? "_on" : "_off"), null, getActivity().getPackageName());
                ImageView imageView = (ImageView)view.findViewById(R.id.image);
                imageView.setImageResource(resourceId);
                // Turning position 7 on fetches the Yellow places instead of redrawing now.
                if (startIndex + 1 == 7 && filters.get(startIndex + 1).isOn()) {
                    // Yellow を選択した場合は、Yellowの場所を取得します。
                    fetchYellowPlaces();
                } else {
                    mapView.clearMarkers();
                    setPlaces(placeResponseString);
                }
            }
        });
        imageView = (ImageView)second.findViewById(R.id.image);
        imageView.setImageResource(resourceId);
        textView = (TextView)second.findViewById(R.id.title);
        textView.setText(filters.get(startIndex + 1).getTitle());
    }

    /**
     * Removes the current sheet, if there is one, from the content frame and forgets it.
     */
    private void hideActionSheet() {

        if (actionSheet == null) {
            return;
        }

        FrameLayout frameLayout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        frameLayout.removeView(actionSheet);
        actionSheet = null;
    }

    /**
     * Alert shown when the motion sensors cannot be enabled for AR.
     */
    private void presentArUnavailableAlert() {

        this.alert = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.home_ar_unavailable_alert, null);
        Button okButton = (Button)alert.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAlert();
            }
        });
        FrameLayout frameLayout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        frameLayout.addView(this.alert);
    }

    private void hideAlert() {

        if (alert == null) {
            return;
        }

        FrameLayout frameLayout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        frameLayout.removeView(alert);
        alert = null;
    }

    private CameraFragment cameraFragment;

    /**
     * Adds a camera preview fragment to container, sized for a width by height area, with
     * cameraFacing 0 in its arguments.
     */
    public void addCameraFragment(final int width, final int height, int container) {

        cameraFragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putInt("cameraFacing", 0);
        cameraFragment.setArguments(args);
        // Preview size choice is left to the camera fragment, with the container size as the
        // target.
        cameraFragment.setOnPreviewSizeChangeListener(new CameraSurfaceView.OnPreviewSizeChangeListener() {
            @Override
            public Camera.Size onPreviewSizeChange(List<Camera.Size> previewSizes) {
                // プレビューのサイズを選択します。
                return cameraFragment.choosePreviewSize(previewSizes, 0, 0, width, height);
            }

            // Scales the preview to the container height, treating the preview width as the side
            // along that height. Example: a container of 1080 by 1920 and a preview of 1920 by
            // 1080 give ratio 1.0 and bounds of 1080 by 1920. If the scaled width falls short, the
            // width becomes the container width and the height becomes ratio times preview width,
            // which is the container height again. Example: container 1200 by 1920 and preview
            // 1280 by 720 give ratio 1.5 and width 1080, so the bounds become 1200 by 1920.
            @Override
            public void onPreviewSizeChanged(Camera.Size previewSize) {
                // プレビューのサイズの変更時にレイアウトサイズを変更します。
                float ratio = (float)height / previewSize.width;
                int fittedHeight = height;
                int fittedWidth = (int)(ratio * previewSize.height);
                if (fittedWidth < width) {
                    fittedHeight = (int)(ratio * previewSize.width);
                    fittedWidth = width;
                }
                cameraFragment.setLayoutBounds(fittedWidth, fittedHeight);
            }
        });

        // 画像のサイズを選択します。
        cameraFragment.setOnPictureSizeChangeListener(pictureSizes -> cameraFragment.choosePictureSize(pictureSizes, 0, 0, width, height));

        // Committed allowing state loss, so an add after the activity has saved its state does not
        // throw.
        getActivity().getSupportFragmentManager().beginTransaction().add(container, cameraFragment, TAG_CAMERA_FRAGMENT).commitAllowingStateLoss();
    }

    /**
     * Removes the camera fragment if one was ever added; the field keeps its reference.
     */
    private void removeCameraFragment() {
        if (cameraFragment == null) {
            return;
        }
        getActivity().getSupportFragmentManager().beginTransaction().remove(cameraFragment).commitAllowingStateLoss();
    }

    /**
     * Current heading in whole degrees. onUpdate writes it and every render step reads it.
     */
    private long heading;

    /**
     * Worker thread of the current AR session, or null while AR is stopped. Only the main thread
     * reads and writes it.
     */
    private Thread arWorker;

    /**
     * Starts AR. Feed rotation stops, the motion manager reports to onUpdate (which starts the
     * render loop), the compass views are looked up, and a new worker builds the indicator views.
     */
    private void startAr() {
        // フィードを停止して、ARを有効にします。
        stopFeed();

        CoreMotionManager.getInstance().start(this);

        createCompass();

        // The worker is stored before it starts, so its posted results can compare themselves with
        // arWorker.
        arWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                createDirectionIndicatorViews();
                createPlaceIndicatorViews();
            }
        });
        arWorker.start();
    }

    /**
     * Tears AR down: the render loop, camera fragment, measure, needle and indicator views, the
     * map's AR markers and the motion updates. Clearing arWorker makes any result the old worker
     * still posts drop itself.
     */
    private void stopAr() {

        if (renderer != null) {
            renderingHandler.removeCallbacks(renderer);
        }
        // Lets the next onUpdate start a new render loop.
        isArRendering = false;
        arWorker = null;

        removeCameraFragment();

        FrameLayout frameLayout = (FrameLayout)arViewContainer.findViewById(R.id.ar_subview_container);
        if (majorView != null) {
            frameLayout.removeView(majorView);
            majorView = null;
        }

        if (needleView != null) {
            frameLayout.removeView(needleView);
            needleView = null;
        }

        if (compass != null) {
            compass.setVisibility(View.GONE);
        }

        mapView.clearArHomeArrow();
        mapView.clearArIndicator();

        // Iteration holds the list lock, and then a fresh empty list replaces the list.
        synchronized (directionIndicatorViews) {
            for (ArDirectionIndicatorView directionIndicatorView : directionIndicatorViews) {
                frameLayout.removeView(directionIndicatorView);
            }
            directionIndicatorViews = Collections.synchronizedList(new ArrayList<ArDirectionIndicatorView>());
        }

        synchronized (placeIndicatorViews) {
            for (ArPlaceIndicatorView placeIndicatorView : placeIndicatorViews) {
                frameLayout.removeView(placeIndicatorView);
            }
            placeIndicatorViews = Collections.synchronizedList(new ArrayList<ArPlaceIndicatorView>());
        }

        // Motion updates stop last, after the views they drive are gone.
        CoreMotionManager.getInstance().stop();
    }

    // コンパスのビュー
    private FrameLayout compass;

    // コンパスのビューのホームとプレイスのインジケータビュー
    private FrameLayout compassHomeView;
    private FrameLayout compassPlaceView;

    // コンパスの方向を指すビュー
    private ImageView compassDirectionView;

    // コンパスの方向のヘディング
    private long compassDirectionHeading;

    // コンパスのホームとプレイスのインジケータのヘディング
    private long compassHomeIndicatorHeading;
    private long compassPlaceIndicatorHeading;

    // メインスレッドでコンパスのビューを取得します。
    private void createCompass() {

        // Only the main thread looks up the compass views.
        if (!isMainThread()) {
            return;
        }

        compass = (FrameLayout) arViewContainer.findViewById(R.id.ar_compass_container);
        compassHomeView = (FrameLayout) compass.findViewById(R.id.ar_compass_home_indicator_container);
        compassPlaceView = (FrameLayout) compass.findViewById(R.id.ar_compass_place_indicator_container);
        compassDirectionView = (ImageView) compass.findViewById(R.id.ar_compass_direction);
    }

    /**
     * Worker-thread step. It builds the four compass-point indicators into a new list and posts
     * them to the main thread, where they are installed only if this worker is still the current
     * AR session.
     */
    private void createDirectionIndicatorViews() {

        // Returns at once on the main thread; startAr calls it from its worker.
        if (isMainThread()) {
            return;
        }
        // Captured so the posted task can compare it with arWorker.
        final Thread worker = Thread.currentThread();
        final List<ArDirectionIndicatorView> directionIndicatorViews = Collections.synchronizedList(new ArrayList<ArDirectionIndicatorView>());
        ArDirectionIndicatorView northIndicatorView = new ArDirectionIndicatorView(getActivity());
        northIndicatorView.setType(ArDirectionIndicatorView.Type.NORTH);
        northIndicatorView.createContent();
        directionIndicatorViews.add(northIndicatorView);

        ArDirectionIndicatorView eastIndicatorView = new ArDirectionIndicatorView(getActivity());
        eastIndicatorView.setType(ArDirectionIndicatorView.Type.EAST);
        eastIndicatorView.createContent();
        directionIndicatorViews.add(eastIndicatorView);

        ArDirectionIndicatorView southIndicatorView = new ArDirectionIndicatorView(getActivity());
        southIndicatorView.setType(ArDirectionIndicatorView.Type.SOUTH);
        southIndicatorView.createContent();
        directionIndicatorViews.add(southIndicatorView);

        ArDirectionIndicatorView westIndicatorView = new ArDirectionIndicatorView(getActivity());
        westIndicatorView.setType(ArDirectionIndicatorView.Type.WEST);
        westIndicatorView.createContent();
        directionIndicatorViews.add(westIndicatorView);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Views built for an AR session that has ended are dropped.
                if (worker != arWorker) {
                    return;
                }
                // The new list replaces the field before the views are added.
                HomeFragment.this.directionIndicatorViews = directionIndicatorViews;
                addDirectionIndicatorViews();
            }
        });
    }

    /**
     * Worker-thread step. It builds a place indicator, with distance and bearing from the current
     * location, for each place whose filter is on, then posts the list to the main thread under
     * the same session check.
     */
    private void createPlaceIndicatorViews() {

        if (isMainThread()) {
            return;
        }
        final Thread worker = Thread.currentThread();
        final List<ArPlaceIndicatorView> placeIndicatorViews = Collections.synchronizedList(new ArrayList<ArPlaceIndicatorView>());

        // May rebuild the places from the database when nothing is cached.
        if (placeResponseString == null) {
            generatePlaceResponseStringForCurrentLocationFromDB();
        }

        PlaceResponse placeResponse = new Gson().fromJson(placeResponseString, PlaceResponse.class);
        // Without parsed places or a current location nothing is posted, and the place list stays
        // as it was.
        if (placeResponse == null || CoreLocationManager.getInstance().getLocation() == null) {
            return;
        }
        List<Place> places = placeResponse.getPlaces();
        for (Place place : places) {

            boolean didOn = false;
            // The first filter whose key equals the place's annotation image decides; a place with
            // no matching filter is skipped.
            for (Filter filter : filters) {
                if (place.getAnnotationImage().equals(filter.getKey())) {
                    didOn = filter.isOn();
                    break;
                }
            }

            if (!didOn) {
                continue;
            }

            // Distance and bearing run from the device location to the place, whose latitude and
            // longitude strings are parsed with Double.valueOf.
            double distance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()), 1);
            double direction = CoreLocationManager.direction(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
            ArPlaceIndicatorView arPlaceIndicatorView = new ArPlaceIndicatorView(getActivity());
            arPlaceIndicatorView.setDistance(distance);
            arPlaceIndicatorView.setDirection(direction);
            arPlaceIndicatorView.setPlace(place);
            arPlaceIndicatorView.createContent();
            placeIndicatorViews.add(arPlaceIndicatorView);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Views built for an AR session that has ended are dropped.
                if (worker != arWorker) {
                    return;
                }
                HomeFragment.this.placeIndicatorViews = placeIndicatorViews;
                addPlaceIndicatorViews();
            }
        });
    }

    /**
     * Adds the measure view, the four direction indicators and the needle to the AR subview
     * container; must run on the main thread.
     */
    private void addDirectionIndicatorViews() {

        if (!isMainThread()) {
            return;
        }

        // 生成
        majorView = new ArMeasureView(getActivity());
        FrameLayout frameLayout = (FrameLayout) arViewContainer.findViewById(R.id.ar_subview_container);
        frameLayout.removeView(majorView);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The measure view goes in at index 0, behind the others.
        frameLayout.addView(majorView, 0, param);

        synchronized (directionIndicatorViews) {
            for (ArDirectionIndicatorView directionIndicatorView : directionIndicatorViews) {
                frameLayout.removeView(directionIndicatorView);
                // Each direction indicator is inserted at index 1, just above the measure view.
                frameLayout.addView(directionIndicatorView, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        FrameLayout.LayoutParams needleViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        needleViewLayoutParams.gravity = (Gravity.CENTER_HORIZONTAL);
        // The needle is appended last, so it draws on top.
        needleView = new ImageView(getActivity());
        needleView.setImageDrawable(getResources().getDrawable(R.drawable.ar_needle));
        needleView.setLayoutParams(needleViewLayoutParams);
        frameLayout.removeView(needleView);
        frameLayout.addView(needleView);

    }

    /**
     * Adds every place indicator at index 0, below the direction views; each later one goes
     * beneath the earlier ones.
     */
    private void addPlaceIndicatorViews() {

        if (!isMainThread()) {
            return;
        }

        // 生成
        synchronized (placeIndicatorViews) {
            for (final ArPlaceIndicatorView placeIndicatorView : placeIndicatorViews) {
                FrameLayout frameLayout = (FrameLayout) arViewContainer.findViewById(R.id.ar_subview_container);
                frameLayout.removeView(placeIndicatorView);
                frameLayout.addView(placeIndicatorView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * One frame of the AR loop, run every 210 ms on the main thread.
     */
    private void render() {

        if (!isMainThread()) {
            return;
        }

        // Starts a background recalculation; this frame draws with the values already held.
        calculateValuesForRendering();

        // Shows the compass while isRising reports true, and the camera overlays otherwise.
        if (CoreMotionManager.getInstance().isRising()) {
            renderCompass();
        } else {
            renderCamera();
        }

        renderHomeArrowOnMap();
        renderIndicatorOnMap();
        renderInformation();
    }

    /**
     * Recomputes the home and selected-place distance and bearing on a new thread each frame. The
     * results go into fields that the main thread reads, and snap rotations for the compass
     * indicators are posted to renderingHandler.
     */
    private void calculateValuesForRendering() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Home coordinates of -1 mean no home is set, and then both home values go back to
                // -1.
                if (UserDefaults.getInstance().getHomeLatitude() != -1 && UserDefaults.getInstance().getHomeLongitude() != -1 && CoreLocationManager.getInstance().getLocation() != null) {

                    // Computed only while it is -1, so the home distance is kept across frames
                    // until something resets it to -1.
                    if (arHomeDistance == -1) {
                        arHomeDistance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), UserDefaults.getInstance().getHomeLatitude(), UserDefaults.getInstance().getHomeLongitude(), 1);
                    }

                    if (arHomeDirection == -1) {
                        arHomeDirection = CoreLocationManager.direction(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), UserDefaults.getInstance().getHomeLatitude(), UserDefaults.getInstance().getHomeLongitude());
                        // The compass home indicator is snapped to the new bearing by a
                        // zero-length rotation; compassHomeIndicatorHeading then records that
                        // angle as the start of the next animation.
                        compassHomeIndicatorHeading = 0;
                        renderingHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Rotation relative to the heading. Example: heading 30 and
                                // bearing 120 give -(30 - 120) = 90.
                                float rotation = (float) -(heading - arHomeDirection);

                                RotateAnimation rotate = new RotateAnimation(
                                        0f, rotation,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f
                                );

                                rotate.setDuration(0);
                                rotate.setRepeatCount(0);
                                rotate.setFillAfter(true);
                                compassHomeView.startAnimation(rotate);
                                compassHomeIndicatorHeading = (long) rotation;
                            }
                        });
                    }
                } else {
                    arHomeDistance = -1; // 便宜上 -1 (default: -1)
                    arHomeDirection = -1; // 便宜上 -1 (default: -1)
                }

                // Place values are recomputed only when the selected place differs from
                // arOldPlace.
                if (mapView.getSelectedPlace() != null && CoreLocationManager.getInstance().getLocation() != null) {

                    Place place = mapView.getSelectedPlace();
                    // Same place: nothing more to do, and this is the last step of the thread.
                    if (arOldPlace != null && arOldPlace.equals(place)) {
                        return;
                    }

                    arPlaceDistance = CoreLocationManager.distance(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()), 1);
                    arPlaceDirection = CoreLocationManager.direction(CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude(), Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
                    arOldPlace = place;

                    compassPlaceIndicatorHeading = 0;
                    renderingHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            float rotation = (float) -(heading - arPlaceDirection);

                            RotateAnimation rotate = new RotateAnimation(
                                    0f, rotation,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f
                            );

                            rotate.setDuration(0);
                            rotate.setRepeatCount(0);
                            rotate.setFillAfter(true);
                            compassPlaceView.startAnimation(rotate);
                            compassPlaceIndicatorHeading = (long) rotation;
                        }
                    });
                } else {
                    // No selection or no location clears the place values to -1.
                    arOldPlace = null;
                    arPlaceDistance = -1; // 便宜上 -1 (default: -1)
                    arPlaceDirection = -1; // 便宜上 -1 (default: -1)
                }
            }
        }).start();
    }

    /**
     * Formats a distance in metres as a number and a unit. Below 1000 it uses no decimals and the
     * metre unit; from 1000 it divides by 1000 and keeps one decimal with the kilometre unit.
     * Examples: 850 gives 850 and m, 2340 gives 2.3 and km, and exactly 1000 gives 1.0.
     */
    private Pair<String, String> generateDistanceStringPair(double distance) {

        String unit = getString(R.string.ar_compass_distance_unit_m);
        String format = "%.0f";

        if (distance >= 1000) {
            unit = getString(R.string.ar_compass_distance_unit_km);
            distance = distance / 1000;
            format = "%.1f";
        }

        Pair<String, String> distancePair = new Pair<String, String>(String.format(format, distance), unit);
        return distancePair;
    }

    /**
     * Draws the home direction arrow at the user position when home is more than 10 m away and its
     * bearing is known, and clears it otherwise. A distance of -1 also falls under the 10 m test.
     */
    private void renderHomeArrowOnMap() {

        if (arHomeDistance <= 10 || arHomeDirection == -1) {
            mapView.clearArHomeArrow();
            return;
        }

        if (mapView.getUserLatLng() == null) {
            return;
        }
        LatLng coordinate = mapView.getUserLatLng();
        mapView.addArHomeArrow(coordinate, arHomeDirection);
    }

    /**
     * Draws the heading indicator at the user position, or nothing when the map has no user
     * position.
     */
    private void renderIndicatorOnMap() {

        if (mapView.getUserLatLng() == null) {
            return;
        }
        LatLng coordinate = mapView.getUserLatLng();
        mapView.addArIndicator(coordinate, heading);
    }

    /**
     * Builds the AR title and description on a new thread and sets them on the main thread. A
     * selected place overrides home, and home overrides the default text.
     */
    private void renderInformation() {

        // getString below needs the fragment to be attached.
        if (!isAdded()) {
            return;
        }
        final TextView title = (TextView) arViewContainer.findViewById(R.id.ar_information_title);
        final TextView description = (TextView) arViewContainer.findViewById(R.id.ar_information_description);
        new Thread(new Runnable() {
            @Override
            public void run() {

                String titleString = getString(R.string.ar_information_default_description);
                String descriptionString = "";

                // Home example: 1500 m gives the pair 1.5 and the kilometre unit, filled into the
                // distance template.
                if (arHomeDistance >= 0) {

                    Pair<String, String> pair = generateDistanceStringPair(arHomeDistance);
                    titleString = getString(R.string.ar_information_home);
                    descriptionString = String.format(getString(R.string.ar_information_place_distance_template), pair.first, pair.second);
                }

                if (arPlaceDistance >= 0) {

                    Pair<String, String> pair = generateDistanceStringPair(arPlaceDistance);
                    Place place = mapView.getSelectedPlace();
                    if (place != null) {
                        titleString = place.getTitle();
                        String distanceString = String.format(getString(R.string.ar_information_place_distance_template), pair.first, pair.second);
                        String join = "";
                        // With an altitude, the description puts the elevation text before the
                        // distance, separated by a space.
                        if (place.getAltitude() != null) {
                            join = String.format(getString(R.string.ar_information_place_elevation_template), place.getAltitude());
                        }
                        descriptionString = String.format("%s", distanceString);
                        if (join.length() > 0) {
                            descriptionString = String.format("%s %s", join, distanceString);
                        }
                    }
                }

                final String finalTitle = titleString;
                final String finalDescription = descriptionString;
                renderingHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Checked again because the fragment may detach while the worker runs.
                        if (!isAdded()) {
                            return;
                        }
                        title.setText(finalTitle);
                        // With a description the title is one centred line; with none, the default
                        // title may use two left-aligned lines.
                        if (finalDescription.length() > 0) {
                            title.setMaxLines(1);
                            title.setGravity(Gravity.CENTER);
                            description.setVisibility(View.VISIBLE);
                            description.setText(finalDescription);
                        } else {
                            if (isAdded() && finalTitle.equals(getString(R.string.ar_information_default_description))) {
                                title.setMaxLines(2);
                                title.setGravity(Gravity.LEFT);
                            }
                            description.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Compass mode: shows the compass, rotates its dial and indicators, and fills in the distance
     * text.
     */
    private void renderCompass() {

        compass.setVisibility(View.VISIBLE);

        renderCompassDirectionView();
        renderCompassIndicatorViews();

        TextView distanceTextViewTitle = (TextView) compass.findViewById(R.id.ar_compass_distance_text_title);
        TextView distanceTextViewDescription = (TextView) compass.findViewById(R.id.ar_compass_distance_text_description);
        TextView distanceTextViewUnit = (TextView) compass.findViewById(R.id.ar_compass_distance_text_unit);
        renderCompassDistance(distanceTextViewTitle, distanceTextViewDescription, distanceTextViewUnit);

    }

    /**
     * Animates the dial from the last angle to -heading over 210 ms, the same length as one frame,
     * then records the new angle as the next start. Example: heading 90 rotates the dial to -90.
     */
    private void renderCompassDirectionView() {

        // The previous animation is cleared so the new one starts from the recorded angle.
        compassDirectionView.clearAnimation();

        RotateAnimation rotate = new RotateAnimation(
                (float) compassDirectionHeading, (float) -heading,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        rotate.setDuration(210);
        rotate.setFillAfter(true);
        compassDirectionView.startAnimation(rotate);
        compassDirectionHeading = -heading;

        Log.e(AppUtil.getTag(), "" + compassDirectionHeading);
    }

    /**
     * Hides both compass indicators, then shows and rotates each one whose bearing is known (not
     * negative). The rotation uses the same formula as calculateValuesForRendering and starts from
     * the last recorded angle.
     */
    private void renderCompassIndicatorViews() {

        compassHomeView.clearAnimation();
        compassPlaceView.clearAnimation();

        // The container and each of its children are hidden; the children are shown again only
        // with a valid bearing.
        compassHomeView.setVisibility(View.GONE);
        for (int i = 0; i < compassHomeView.getChildCount(); i++) {
            compassHomeView.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        if (arHomeDirection >= 0) {

            float rotation = (float) -(heading - arHomeDirection);

            RotateAnimation rotate = new RotateAnimation(
                    (float) compassHomeIndicatorHeading, rotation,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );

            rotate.setDuration(210);
            rotate.setFillAfter(true);
            compassHomeIndicatorHeading = (long) rotation;

            compassHomeView.setVisibility(View.VISIBLE);
            for (int i = 0; i < compassHomeView.getChildCount(); i++) {
                compassHomeView.getChildAt(i).setVisibility(View.VISIBLE);
            }

            compassHomeView.startAnimation(rotate);
        }

        compassPlaceView.setVisibility(View.GONE);
        for (int i = 0; i < compassPlaceView.getChildCount(); i++) {
            compassPlaceView.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        if (arPlaceDirection >= 0) {

            float rotation = (float) -(heading - arPlaceDirection);

            RotateAnimation rotate = new RotateAnimation(
                    (float) compassPlaceIndicatorHeading, rotation,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );

            rotate.setDuration(210);
            rotate.setFillAfter(true);
            compassPlaceIndicatorHeading = (long) rotation;

            compassPlaceView.setVisibility(View.VISIBLE);
            for (int i = 0; i < compassPlaceView.getChildCount(); i++) {
                compassPlaceView.getChildAt(i).setVisibility(View.VISIBLE);
            }

            compassPlaceView.startAnimation(rotate);
        }

    }

    /**
     * Builds the compass distance text on a new thread and applies it on the main thread. The
     * place distance wins over the home distance, and with neither, all three strings are empty.
     */
    private void renderCompassDistance(final TextView title, final TextView description, final TextView unit) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String titleString = "";
                String descriptionString = "";
                String unitString = "";

                if (arHomeDistance >= 0) {

                    Pair<String, String> pair = generateDistanceStringPair(arHomeDistance);
                    titleString = getString(R.string.ar_compass_distance_title);
                    descriptionString = pair.first;
                    unitString = pair.second;
                }

                if (arPlaceDistance >= 0) {

                    Pair<String, String> pair = generateDistanceStringPair(arPlaceDistance);
                    titleString = getString(R.string.ar_compass_distance_title);
                    descriptionString = pair.first;
                    unitString = pair.second;
                }

                final String finalTitle = titleString;
                final String finalDescription = descriptionString;
                final String finalUnit = unitString;
                renderingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        title.setText(finalTitle);
                        description.setText(finalDescription);
                        unit.setText(finalUnit);
                    }
                });
            }
        }).start();
    }

    /**
     * Camera mode. Indicator lists are built on the AR worker and installed and read only on the main
     * thread.
     */
    private void renderCamera() {

        compass.setVisibility(View.GONE);

        // The measure view is shifted for the heading across the display width.
        if (majorView != null) majorView.setPositionX(heading, display);

        // The list lock is held while iterating, as the synchronised lists require.
        synchronized (directionIndicatorViews) {
            for (ArDirectionIndicatorView directionIndicatorView : directionIndicatorViews) {
                renderIndicatorView(directionIndicatorView, heading);
            }
        }

        synchronized (placeIndicatorViews) {
            for (ArPlaceIndicatorView placeIndicatorView : placeIndicatorViews) {
                renderIndicatorView(placeIndicatorView, heading);
            }
        }
    }

    /**
     * Places one indicator horizontally from the difference between the heading and its bearing,
     * with wrapping across north. It only runs on the main thread.
     */
    private void renderIndicatorView(ArIndicatorView arIndicatorView, long heading) {

        if (!isMainThread()) {
            return;
        }

        float direction = (float) arIndicatorView.getDirection();
        long adjustedHeading = heading;

        // 北をまたぐ場合はヘディングを360度補正します。
        if (0L <= heading && heading <= 18.9f && 341.1f <= direction) {
            // Heading just east of north and target just west of it: the heading is shifted up by
            // 360. Example: heading 5 and direction 350 give 365, a difference of 15 degrees. 18.9
            // is half of the 37.8 degrees that span one display width.
            adjustedHeading = heading + 360L;
        }
        // The opposite wrap. Example: heading 355 and direction 10 give -5, a difference of -15.
        if (341.1f <= heading && direction <= 18.9f) {
            adjustedHeading = heading - 360L;
        }

        // ここから画像表示移動処理
        double positionX = (adjustedHeading - direction) * display.getWidth() / 37.8 * -1.0 - arIndicatorView.getContentWidth() / 2.0 + arIndicatorView.getWidth() / 2.0;
        // ここまで画像表示移動処理

        if (arIndicatorView instanceof ArPlaceIndicatorView && ((ArPlaceIndicatorView) arIndicatorView).getPlace().getTitle().equals("旧元町小学校")) {
            Log.e(AppUtil.getTag(), "{ " + positionX + ", " + adjustedHeading + ", " + heading + ", " + display.getWidth() + ", " + arIndicatorView.getWidth() + ", " + arIndicatorView.getContentWidth() + "}");
        }

        // In the formula for positionX, 37.8 degrees of bearing difference equals one display
        // width. The result is negated, so a target clockwise of the heading moves right. It is
        // then shifted by half the content width and half the view width. Worked example with
        // width 1080, adjustedHeading 370 and direction 350: (370 - 350) * 1080 / 37.8 = 571.4,
        // negated to -571.4, before the two half-width shifts.
        arIndicatorView.setPositionX((float) positionX);
    }

    /**
     * Updates the heading from the sensor in AR mode and starts the render loop on the first
     * update.
     */
    @Override
    public void onUpdate(float[] values, float[] eulerAngles) {

        if (layoutMode == LayoutMode.AR) {

            if (CoreMotionManager.getInstance().hasOrientationSensor()) {
                // With an orientation sensor, the first Euler angle is used as it is; otherwise
                // values[0] is converted from radians. Example: 1.5708 rad becomes 90.
                heading = Math.round(eulerAngles[0]);
            } else {
                heading = Math.round(Math.toDegrees(values[0]));
            }

            if (isArRendering) {
                return;
            }
            // Renders at once and schedules the loop; the flag stops later updates from starting
            // another.
            renderer.run();
            isArRendering = true;
        }
    }

    /**
     * Compares the current thread with the activity's main looper thread. When the activity or its
     * looper is missing it answers true, so main-thread-only code proceeds and worker-only code
     * returns.
     */
    private boolean isMainThread() {

        if (Thread.currentThread() == null) {
            return true;
        }
        if (getActivity() == null) {
            return true;
        }
        if (getActivity().getMainLooper() == null) {
            return true;
        }
        if (getActivity().getMainLooper().getThread() == null) {
            return true;
        }

        return Thread.currentThread().equals(getActivity().getMainLooper().getThread());
    }

    // AEDのみを表示するようにフィルタします。
    public void toggleAED() {

        hasYellowPlaces = false;
        hasAEDPlaces = false;

        backupFilters();
        for (Filter filter : filters) {
            filter.setOn(false);
        }
        for (Filter filter : filters) {
            if (filter.getId() == 9) {
                // AED以外を表示しないようにします。
                filter.setOn(true);
            }
        }
        fetchAEDPlaces();
    }

    // フィルタの選択を復元します。
    private void restoreFilters() {

        if (filterBackup == null) {
            return;
        }
        filters = new ArrayList<Filter>(filterBackup.size());
        for (Filter filterIterator: filterBackup) {
            Filter filterInstance = new Filter();
            filterInstance.setId(filterIterator.getId());
            filterInstance.setTitle(filterIterator.getTitle());
            filterInstance.setImage(filterIterator.getImage());
            filterInstance.setKey(filterIterator.getKey());
            filterInstance.setOn(filterIterator.isOn());
            filters.add(filterInstance);
        }

        filterBackup = null;
    }

    // 現在のフィルタの選択を保存します。
    private void backupFilters() {

        // Copies each filter into a new Filter, so later toggles do not change the backup.
        filterBackup = new ArrayList<Filter>(filters.size());
        for (Filter filterIterator: filters) {
            Filter filterInstance = new Filter();
            filterInstance.setId(filterIterator.getId());
            filterInstance.setTitle(filterIterator.getTitle());
            filterInstance.setImage(filterIterator.getImage());
            filterInstance.setKey(filterIterator.getKey());
            filterInstance.setOn(filterIterator.isOn());
            filterBackup.add(filterInstance);
        }
    }

    // 現在のフィルタリングモードがAEDのみであるかを判定します。
    private boolean isAEDOnly() {

        for (Filter filter: filters) {
            if (filter.isOn() && filter.getId() != 9) {
                return false;
            }
        }

        return true;
    }

    private void presentPreference() {
        AppUtil.gaiSend(getActivity(), "トップ：各種設定");
        Bundle args = new Bundle();
        args.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
        PreferenceFragment preferenceFragment = new PreferenceFragment();
        preferenceFragment.setArguments(args);
        ((BaseContainerFragment)getParentFragment()).pushFragment(preferenceFragment, true);
    }

    /**
     * Shows the help overlay: a gallery fed by HelpAdapter and a close button, added to the
     * activity content frame.
     */
    private void presentHelp() {

        AppUtil.gaiSend(getActivity(), "トップ：ヘルプ画面");

        help = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.home_help, null);
        Gallery gallery = (Gallery) help.findViewById(R.id.gallery);
        ImageButton closeButton = (ImageButton) help.findViewById(R.id.close_button);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideHelp();
            }
        });

        // No gap between the gallery pages.
        gallery.setSpacing(0);
        gallery.setAdapter(new HelpAdapter(getActivity()));
        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.addView(help);
    }

    /**
     * Removes the help overlay if it is shown.
     */
    private void hideHelp() {

        if (help == null) {
            return;
        }

        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.removeView(help);
        help = null;
    }

    /**
     * Shows the information sheet for location and loads its rows in the background. One worker
     * fetches places, elevation, reverse geocoding and hazards in turn, and the geocoding callback
     * starts one more thread for the alert labels. Each row is filled by a task posted to the main
     * thread, and the spinner stops only when all four fetch flags are clear.
     */
    private void presentInformation(Location location) {

        if (alert != null) hideAlert();

        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_information, null);
        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });
        ImageButton closeButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });
        // The title comes from locationInformationTitle, which is set by the mode, by panning and
        // by the search choices.
        TextView titleTextView = (TextView) actionSheet.findViewById(R.id.title);
        titleTextView.setText(locationInformationTitle);

        final ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) actionSheet.findViewById(R.id.activity_indicator_view);
        final LinearLayout locationNameRow = (LinearLayout) actionSheet.findViewById(R.id.location_name_row);
        final LinearLayout elevationRow = (LinearLayout) actionSheet.findViewById(R.id.elevation_row);
        final LinearLayout commonsSectionTitle = (LinearLayout) actionSheet.findViewById(R.id.commons_section_title);

        final LinearLayout jmxRow = (LinearLayout) actionSheet.findViewById(R.id.jmx_row);
        final LinearLayout lAlertRow = (LinearLayout) actionSheet.findViewById(R.id.l_alert_row);
        final LinearLayout hazardLandslideWarningSectionTitle = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_section_title);
        final LinearLayout hazardLandslideWarningSteepTerrainRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_steep_terrain_row);
        final LinearLayout hazardLandslideWarningSedimentRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_sediment_row);
        final LinearLayout hazardLandslideWarningLandslideRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_landslide_warning_landslide_row);
        final LinearLayout hazardInundationSectionTitle = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_section_title);
        final LinearLayout hazardInundationRow = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_row);
        final LinearLayout hazardInundationL2SectionTitle = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_l2_section_title);
        final LinearLayout hazardInundationL2Row = (LinearLayout) actionSheet.findViewById(R.id.hazard_inundation_l2_row);
        final TextView placeSummaryTextView = (TextView) actionSheet.findViewById(R.id.place_summary_view);

        activityIndicatorView.start();

        Thread thread = new Thread(new Runnable() {

            // Timeout in milliseconds, used only for the elevation requests.
            private final int TIMEOUT_MILISEC = 5000;
            // Elevation is tried with GSI first; a failure switches to Google for one retry.
            private boolean isGoogle = false;

            // Volatile because the worker, the geocoder callback and the commons thread all write
            // these flags, and hideIndicator reads them.
            private volatile boolean isFetchingPlace = false;
            private volatile boolean isFetchingElevation = false;
            private volatile boolean isFetchingCommons = false;
            private volatile boolean isFetchingHazard = false;

            @Override
            public void run() {

                // All four are set before any request, so the spinner cannot stop while a later
                // request has not started yet.
                isFetchingPlace = true;
                isFetchingElevation = true;
                isFetchingCommons = true;
                isFetchingHazard = true;

                fetchPlace();
                fetchElevation();
                fetchReverseGeoCording();
                fetchHazard();
            }

            // Reports a failed request: it tries to stop the spinner and sends a log record with
            // the exception message. Each caller clears its own flag first.
            private void fetchFailure(Exception ex) {
                hideIndicator();
                LogData logData = new LogData();
                logData.prettyFunction = AppUtil.getTag();
                if (ex != null) {
                    logData.message = "Error occured. See exception message in \"response\". ";
                    logData.response = ex.getMessage();
                } else {
                    logData.message = "Unknown error occured.";
                    logData.response = "No exception message.";
                }
                Logger.getInstance().send(getActivity(), logData);
            }

            public void fetchPlace() {

                String urlString = null;
                String responseString = null;
                try {

                    // Places within the user radius, requested with the extra arguments "6" and
                    // true; only their count is shown.
                    urlString = URLStringFactory.URLStringForPlaces(location, UserDefaults.getInstance().getRadius(), "6", true);
                    if (urlString == null) {
                        isFetchingPlace = false;
                        fetchFailure(new Exception("URLString is null."));
                        return;
                    }
                    Log.e(AppUtil.getTag(), urlString);

                    responseString = HttpClient.getString(urlString);
                } catch (Exception e) {
                    isFetchingPlace = false;
                    fetchFailure(e);
                    return;
                }
                fetchPlaceSuccess(responseString);
            }

            private void fetchElevation() {

                fetchElevation(location);
            }

            // GSI APIで取得に失敗した場合はGoogle APIで再試行します。
            private void fetchElevation(Location location) {

                // isGoogle picks the API. A null URL fails without a retry.
                String urlString = URLStringFactory.URLStringForElevation(location, isGoogle, getActivity());
                if (urlString == null) {
                    isFetchingElevation = false;
                    fetchFailure(new Exception("URLString is null."));
                    return;
                }
                Log.e(AppUtil.getTag(), urlString);

                String responseString = null;
                try {
                    responseString = HttpClient.getString(urlString, TIMEOUT_MILISEC);
                    if (isGoogle) {
                        ElevationResponse elevationResponse = new Gson().fromJson(responseString, ElevationResponse.class);
                        if (elevationResponse.getResults().size() <= 0) {
                            isFetchingElevation = false;
                            fetchFailure(new Exception("Invalid elevation response."));
                            return;
                        }
                        // The parsed value is thrown away. Parsing only checks the response, so a
                        // non-numeric value throws and leads to the retry below.
                        Double.valueOf(((Elevation)elevationResponse.getResults().toArray()[0]).getElevation());
                    } else {
                        GSIElevationResponse gsiElevationResponse = new Gson().fromJson(responseString, GSIElevationResponse.class);
                        Double.valueOf(gsiElevationResponse.getElevation());
                    }
                } catch (Exception e) {
                    // A Google failure is final. A GSI failure sets isGoogle and calls
                    // fetchElevation() again with the same location. Example: a GSI response
                    // without a numeric elevation leads to one Google request.
                    if (isGoogle) {
                        isFetchingElevation = false;
                        fetchFailure(e);
                    } else {
                        isGoogle = true;
                        fetchElevation();
                    }
                    return;
                }

                fetchElevationSuccess(responseString);
            }

            private void fetchReverseGeoCording() {

                // Reverse geocoding. Its success callback fills the location name row and then
                // loads the commons on a new thread.
                ReverseGeocoder.getInstance().doReverseGeocode(location, false, new ReverseGeocoder.ReverseGeocoderCallback() {
                    @Override
                    public void reverseGeocodingSuccess(final String prefecture, final String city) {

                        // An empty sublocality is passed. It is not null, so the row uses the
                        // sublocality template with an empty third value.
                        activateVisiblityForLocationNameRow(prefecture, city, "");

                        // Fetch commons.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                fetchCommons(prefecture, city);
                            }
                        }).start();
                    }

                    @Override
                    public void reverseGeocodingFailure(Exception exception) {

                        // Without a place name the commons request never runs, so its flag is
                        // cleared here.
                        isFetchingCommons = false;
                        fetchFailure(exception);
                    }
                });
            }

            private void fetchCommons(String prefecture, String city) {

                String urlString = null;
                String responseString = null;
                try {

                    // Alert labels for the geocoded prefecture and city.
                    urlString = URLStringFactory.URLStringForCommonsMap(prefecture, city);
                    if (urlString == null) {
                        isFetchingCommons = false;
                        fetchFailure(new Exception("URLString is null."));
                        return;
                    }
                    Log.e(AppUtil.getTag(), urlString);

                    responseString = HttpClient.getString(urlString);
                    Log.e(AppUtil.getTag(), responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                    isFetchingCommons = false;
                    fetchFailure(e);
                    return;
                }

                fetchCommonsSuccess(responseString);
            }

            // Fetches the hazard features around the location as GeoJSON; anything other than a
            // FeatureCollection counts as a failure.
            private void fetchHazard() {

                try {

                    final LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
                    String urlString = URLStringFactory.URLForHazard(coordinate);
                    Log.e(AppUtil.getTag(), "fetchHazard: " + urlString);

                    GeoJSONObject geoJSONObject = GeoJSON.parse(HttpClient.getString(urlString));
                    if (!(geoJSONObject instanceof FeatureCollection)) {
                        isFetchingHazard = false;
                        fetchFailure(new Exception("URLString is null."));
                        return;
                    }

                    // Converted back to JSON for GeoJsonLayer. An exception inside
                    // fetchHazardSuccess is caught by the catch below and reported as a failure.
                    fetchHazardSuccess(geoJSONObject.toJSON());

                } catch (Exception e) {
                    isFetchingHazard = false;
                    fetchFailure(e);
                    return;
                }
            }

            private void fetchPlaceSuccess(String response) {

                // Each success clears its flag before touching the UI, so its hideIndicator call
                // already sees the flag cleared.
                isFetchingPlace = false;
                PlaceResponse placeResponse = new Gson().fromJson(response, PlaceResponse.class);
                activateVisiblityForPlaceSummaryTextView(placeResponse.getPlaces().size());
            }

            private void fetchElevationSuccess(String response) {

                isFetchingElevation = false;
                if (isGoogle) {
                    ElevationResponse elevationResponse = new Gson().fromJson(response, ElevationResponse.class);
                    if (elevationResponse.getResults().size() <= 0) {
                        return;
                    }
                    activateVisiblityForElevationRow(Double.valueOf(((Elevation)elevationResponse.getResults().toArray()[0]).getElevation()));
                } else {
                    GSIElevationResponse gsiElevationResponse = new Gson().fromJson(response, GSIElevationResponse.class);
                    activateVisiblityForElevationRow(Double.valueOf(gsiElevationResponse.getElevation()));
                }
            }

            private void fetchCommonsSuccess(String response) {

                Log.e(AppUtil.getTag(), response);

                isFetchingCommons = false;
                // Stopped before parsing, because the commons flag is already clear.
                hideIndicator();
                LabelResponse labelResponse = new Gson().fromJson(response, LabelResponse.class);
                // Only the first entry of each list is shown.
                if (labelResponse.getCommons().size() > 0) {
                    activateVisiblityForLAlertRow(((Commons)labelResponse.getCommons().toArray()[0]));
                }
                if (labelResponse.getJmx().size() > 0) {
                    activateVisiblityForJmxRow(((Commons)labelResponse.getJmx().toArray()[0]));
                }
            }

            private void fetchHazardSuccess(JSONObject response) {

                isFetchingHazard = false;

                // The layer is built without a map, only to parse the features.
                GeoJsonLayer geoJsonLayer = new GeoJsonLayer(null, response);
                if (geoJsonLayer.getFeatures() == null) {
                    hideIndicator();
                }

                List<GeoJsonFeature> features = Lists.newArrayList(geoJsonLayer.getFeatures());
                List<HazardInformation> hazards = new ArrayList<HazardInformation>();

                // Up to four features are picked: the top steep terrain, sediment and landslide
                // warnings, then the first inundation level 2 feature, added in that order.
                int hazardIndexForSteepTerrain = getHazardMaxRankIndexForSteepTerrain(features);
                if (hazardIndexForSteepTerrain != -1) {
                    hazards.add(new HazardInformation(features.get(hazardIndexForSteepTerrain)));
                }

                int hazardIndexForSediment = getHazardMaxRankIndexForSediment(features);
                if (hazardIndexForSediment != -1) {
                    hazards.add(new HazardInformation(features.get(hazardIndexForSediment)));
                }

                int hazardIndexForLandslide = getHazardMaxRankIndexForLandslide(features);
                if (hazardIndexForLandslide != -1) {
                    hazards.add(new HazardInformation(features.get(hazardIndexForLandslide)));
                }

                int hazardIndexForInundationL2 = getHazardIndexForInundationL2(features);
                if (hazardIndexForInundationL2 != -1) {
                    hazards.add(new HazardInformation(features.get(hazardIndexForInundationL2)));
                }

                activateVisiblityForHazardRow(hazards);
            }

            // Each activate method calls hideIndicator and then posts its UI change to the main
            // thread, skipping the change when the fragment is detached.
            private void activateVisiblityForPlaceSummaryTextView(final int count) {

                hideIndicator();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        // Example: a radius of 2 and 7 places fill the template with 2 and 7.
                        placeSummaryTextView.setText(String.format(getString(R.string.map_information_place_summary_template), UserDefaults.getInstance().getRadius(), count));
                        placeSummaryTextView.setVisibility(View.VISIBLE);
                    }
                });
            }

            private void activateVisiblityForLocationNameRow(final String prefecture, final String city, final String sublocality) {

                hideIndicator();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }

                        TextView key = (TextView) locationNameRow.findViewById(R.id.key);
                        key.setText(getString(R.string.map_information_key_location_name));

                        TextView value = (TextView) locationNameRow.findViewById(R.id.value);
                        // Prefecture and city fill the base template; a non-null sublocality
                        // switches to the longer template.
                        value.setText(String.format(getString(R.string.map_information_value_location_name_template), prefecture, city));

                        if (sublocality != null) {
                            value.setText(String.format(getString(R.string.map_information_value_location_name_with_sublocality_template), prefecture, city, sublocality));
                        }

                        locationNameRow.findViewById(R.id.annotation_color).setVisibility(View.GONE);
                        ((ImageView) locationNameRow.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);

                        locationNameRow.setVisibility(View.VISIBLE);
                    }
                });
            }

            private void activateVisiblityForElevationRow(final double elevation) {

                hideIndicator();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }

                        TextView key = (TextView) elevationRow.findViewById(R.id.key);
                        key.setText(getString(R.string.map_information_key_elevation));
                        TextView value = (TextView) elevationRow.findViewById(R.id.value);
                        // The elevation is formatted with the sheet's elevation template.
                        value.setText(String.format(getString(R.string.map_information_value_elevation_template), elevation));

                        elevationRow.findViewById(R.id.annotation_color).setVisibility(View.GONE);
                        ((ImageView) elevationRow.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);

                        elevationRow.setVisibility(View.VISIBLE);
                    }
                });
            }

            // Shows the weather alert row for levels 200, 400 and 500 only; other levels leave it
            // hidden.
            private void activateVisiblityForJmxRow(final Commons jmxCommons) {

                hideIndicator();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        // レベル 200, 400, 500 のみ表示します。
                        if (jmxCommons.getFeed_level().equals("200") || jmxCommons.getFeed_level().equals("400") || jmxCommons.getFeed_level().equals("500")) {

                            // Color and text are looked up by name. Example: level 400 reads the
                            // color map_information_jmx_400 and the string
                            // map_information_value_jmx_400.
                            int colorResId = getResources().getIdentifier("map_information_jmx_" + jmxCommons.getFeed_level(), "color", getActivity().getPackageName());
                            int valueStringResId = getResources().getIdentifier("map_information_value_jmx_" + jmxCommons.getFeed_level(), "string", getActivity().getPackageName());

                            TextView key = (TextView) jmxRow.findViewById(R.id.key);
                            key.setText(getString(R.string.map_information_key_jmx));
                            Log.e(AppUtil.getTag(), "Level " + jmxCommons.getFeed_level());
                            TextView value = (TextView) jmxRow.findViewById(R.id.value);
                            value.setText(getString(valueStringResId));

                            jmxRow.findViewById(R.id.annotation_color).setBackgroundColor(getResources().getColor(colorResId));

                            // A tap closes the sheet and opens the detail in the parent container.
                            jmxRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    hideActionSheet();
                                    // CommonsDetailFragment
                                    Bundle args = new Bundle();
                                    args.putString("prefecture", null);
                                    args.putString("city", null);
                                    args.putString("category", jmxCommons.getCommons_category());
                                    args.putParcelable("commons", jmxCommons);
                                    args.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                                    CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                                    commonsDetailFragment.setArguments(args);
                                    ((BaseContainerFragment)getParentFragment()).pushFragment(commonsDetailFragment, true);
                                }
                            });

                            jmxRow.setVisibility(View.VISIBLE);

                            TextView commonsTitleView = (TextView) commonsSectionTitle.findViewById(R.id.title);
                            commonsTitleView.setText(getString(R.string.commons_initial_title_label));
                            // The shared section title appears along with the first visible alert
                            // row.
                            commonsSectionTitle.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // Same pattern as the weather row, for the L alert entry at levels 200 to 600 in steps
            // of 100.
            private void activateVisiblityForLAlertRow(final Commons lAlertCommons) {

                hideIndicator();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        // レベル 200 - 600 のみ表示します。
                        if (lAlertCommons != null && lAlertCommons.getFeed_level() != null && (lAlertCommons.getFeed_level().equals("200") || lAlertCommons.getFeed_level().equals("300") || lAlertCommons.getFeed_level().equals("400") || lAlertCommons.getFeed_level().equals("500") || lAlertCommons.getFeed_level().equals("600"))) {

                            int colorResId = getResources().getIdentifier("map_information_l_alert_" + lAlertCommons.getFeed_level(), "color", getActivity().getPackageName());
                            // Example: level 300 reads the string
                            // value_location_analysis_commons_evacuation_order_300.
                            int valueStringResId = getResources().getIdentifier("value_location_analysis_commons_evacuation_order_" + lAlertCommons.getFeed_level(), "string", getActivity().getPackageName());

                            TextView key = (TextView) lAlertRow.findViewById(R.id.key);
                            key.setText(getString(R.string.map_information_key_l_alert));
                            TextView value = (TextView) lAlertRow.findViewById(R.id.value);
                            value.setText(getString(valueStringResId));

                            lAlertRow.findViewById(R.id.annotation_color).setBackgroundColor(getResources().getColor(colorResId));

                            lAlertRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    hideActionSheet();
                                    // CommonsDetailFragment
                                    Bundle args = new Bundle();
                                    args.putString("prefecture", null);
                                    args.putString("city", null);
                                    args.putString("category", lAlertCommons.getCommons_category());
                                    args.putParcelable("commons", lAlertCommons);
                                    args.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                                    CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                                    commonsDetailFragment.setArguments(args);
                                    ((BaseContainerFragment)getParentFragment()).pushFragment(commonsDetailFragment, true);
                                }
                            });

                            lAlertRow.setVisibility(View.VISIBLE);

                            TextView titleView = (TextView) commonsSectionTitle.findViewById(R.id.title);
                            titleView.setText(getString(R.string.commons_initial_title_label));
                            commonsSectionTitle.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // Fills the hazard rows by type. didSetHazardKey lets only the first landslide or
            // inundation row carry the hazard key label; the inundation level 2 row always gets
            // the key and resets the flag.
            private void activateVisiblityForHazardRow(final List<HazardInformation> hazards) {

                hideIndicator();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }

                        boolean didSetHazardKey = false;

                        for (HazardInformation hazard : hazards) {

                            // The type strings come from getHazardFeatureType.
                            if (hazard.getType().equals("landslide_warning_steep_terrain")) {
                                configureHazardRow(hazardLandslideWarningSteepTerrainRow, hazard, didSetHazardKey);

                                TextView titleView = (TextView) hazardLandslideWarningSectionTitle.findViewById(R.id.title);
                                titleView.setText(getString(R.string.map_hazard_landslide_warning_title));
                                hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                didSetHazardKey = true;
                            }

                            if (hazard.getType().equals("landslide_warning_sediment")) {
                                configureHazardRow(hazardLandslideWarningSedimentRow, hazard, didSetHazardKey);

                                TextView titleView = (TextView) hazardLandslideWarningSectionTitle.findViewById(R.id.title);
                                titleView.setText(getString(R.string.map_hazard_landslide_warning_title));
                                hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                didSetHazardKey = true;
                            }

                            if (hazard.getType().equals("landslide_warning_landslide")) {
                                configureHazardRow(hazardLandslideWarningLandslideRow, hazard, didSetHazardKey);

                                TextView titleView = (TextView) hazardLandslideWarningSectionTitle.findViewById(R.id.title);
                                titleView.setText(getString(R.string.map_hazard_landslide_warning_title));
                                hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                didSetHazardKey = true;
                            }

                            if (hazard.getType().equals("inundation")) {
                                configureHazardRow(hazardInundationRow, hazard, didSetHazardKey);

                                TextView titleView = (TextView) hazardInundationSectionTitle.findViewById(R.id.title);
                                titleView.setText(getString(R.string.map_hazard_inundation_title));
                                hazardInundationSectionTitle.setVisibility(View.VISIBLE);
                                didSetHazardKey = true;
                            }

                            if (hazard.getType().equals("inundation_l2")) {
                                // Passes false, so this row always shows the key.
                                configureHazardRow(hazardInundationL2Row, hazard, false);

                                TextView titleView = (TextView) hazardInundationL2SectionTitle.findViewById(R.id.title);
                                titleView.setText(getString(R.string.title_location_analysis_section_hazard_inundation_l2));
                                hazardInundationL2SectionTitle.setVisibility(View.VISIBLE);
                                didSetHazardKey = false;
                            }
                        }
                    }
                });
            }

            // Shows a hazard row with its title and color, adding the key label only when no
            // earlier row has it.
            private void configureHazardRow(LinearLayout hazardRow, HazardInformation hazard, boolean didSetHazardKey) {

                ((TextView) hazardRow.findViewById(R.id.value)).setText(hazard.getTitle());
                hazardRow.findViewById(R.id.annotation_color).setBackgroundColor(hazard.getColor());
                if (!didSetHazardKey) {
                    ((TextView)hazardRow.findViewById(R.id.key)).setText(getString(R.string.map_information_key_hazard));
                }
                ((ImageView) hazardRow.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
                hazardRow.setVisibility(View.VISIBLE);
            }

            // すべての取得が終了した場合のみインジケータを停止します。
            private void hideIndicator() {

                // Any fetch still running keeps the spinner going.
                if (isFetchingPlace || isFetchingElevation || isFetchingCommons || isFetchingHazard) {
                    return;
                }

                // The spinner is stopped on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        activityIndicatorView.stop();
                    }
                });
            }
        });
        // The worker starts before the sheet is added, but its UI changes are posted to the main
        // thread, which runs them after this method returns with the sheet on screen.
        thread.start();

        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * Keeps the hazard overlay in step with the zoom. No hazard mode, no map, or volcano mode
     * hides the zoom message. Zoom 6 to 16 hides the message and adds the overlay, and any other
     * zoom removes the overlay.
     */
    private void presentHazardZoomMessageIfNeeded() {

        if (mapView.getHazardMode() == null || mapView.getMap() == null || mapView.getMap().getProjection() == null || mapView.getMap().getCameraPosition() == null || mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO)) {
            hideZoomMessageForHazard();
            return;
        }

        float zoom = mapView.getMap().getCameraPosition().zoom;
        // Example: zoom 5.5 is outside and removes the overlay, while 6.0 and 16.0 are both
        // inside.
        if (6 <= zoom && zoom <= 16) {
            hideZoomMessageForHazard();
            mapView.addHazardOverlayIfNeeded();
            return;
        }

        mapView.removeHazardOverlay();
    }

    /**
     * Does nothing until MAP setup has found the message view.
     */
    private void hideZoomMessageForHazard() {

        if (zoomMessageForHazard == null) {
            return;
        }

        zoomMessageForHazard.setVisibility(View.GONE);
    }

    private void showZoomUpMessageForHazard() {

        if (zoomMessageForHazard == null) {
            return;
        }

        TextView textView = (TextView)zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
        textView.setText(getString(R.string.map_zoom_up_message_for_hazard));
        zoomMessageForHazard.setVisibility(View.VISIBLE);
    }

    private void showZoomDownMessageForHazard() {

        if (zoomMessageForHazard == null) {
            return;
        }

        TextView textView = (TextView)zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
        textView.setText(getString(R.string.map_zoom_down_message_for_hazard));
        zoomMessageForHazard.setVisibility(View.VISIBLE);
    }

    /**
     * Display data for one hazard feature: color, title and type, computed once from its
     * properties.
     */
    private class HazardInformation {

        private Integer color;
        private String title;
        private String type;

        public HazardInformation(GeoJsonFeature hazard) {

            setColor(getHazardFeatureColor(hazard));
            setTitle(getHazardFeatureTitle(hazard));
            setType(getHazardFeatureType(hazard));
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

    // ハザード情報の種類とランクから表示色(ARGB)を決定します。
    private int getHazardFeatureColor(GeoJsonFeature hazard) {

        // The color is chosen first from an A31_001 code, then from the A33_001 and A33_002 codes
        // joined, then from the level of a v2_inundation_l2 feature. An unmatched A31 code falls
        // through to the later checks.
        if (hazard.hasProperty("A31_001")) {

            switch (hazard.getProperty("A31_001")) {
                case "11":
                    return -2130706688;
                case "12":
                    return -2139095169;
                case "13":
                    return -2139095041;
                case "14":
                    return -2147418113;
                case "15":
                    return -2139160449;
                case "21":
                    return -2130706688;
                case "22":
                    return -2139095169;
                case "23":
                    return -2139095041;
                case "24":
                    return -2147418113;
                case "25":
                    return -2139127809;
                case "26":
                    return -2130739201;
                case "27":
                    return -2139160449;
            }
        }

        if (hazard.hasProperty("A33_001")) {

            if (!hazard.hasProperty("A33_002")) {
                // An A33 feature without A33_002 returns 0.
                return 0;
            }

            // Example: A33_001 "3" and A33_002 "2" give the key "32".
            switch (String.format("%s%s", hazard.getProperty("A33_001"), hazard.getProperty("A33_002"))) {
                case "11":
                    return -2130711220;
                case "12":
                    return -2131007412;
                case "13":
                    return -2130711220;
                case "14":
                    return -2131007412;
                case "21":
                    return -2131896209;
                case "22":
                    return -2134881181;
                case "31":
                    return -2130725044;
                case "32":
                    return -2134225771;
                case "33":
                    return -2130725044;
                case "34":
                    return -2134225771;
                case "35":
                    return -2130725044;
                case "36":
                    return -2134225771;
            }
        }

        if (hazard.hasProperty("type") && hazard.getProperty("type").equals("v2_inundation_l2")) {

            if (!hazard.hasProperty("level")) {
                return Integer.MIN_VALUE;
            }

            switch (hazard.getProperty("level")) {
                case "32":
                    return -2131233367;
                case "34":
                    return -2130716480;
                case "35":
                    return -2130724937;
                case "36":
                    return -2130734703;
                case "37":
                    return -2131589687;
                case "38":
                    return -2133034276;
                default:
                    return Integer.MIN_VALUE;
            }
        }

        // No match gives Integer.MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    /**
     * Titles use the same keys as getHazardFeatureColor; no match returns null.
     */
    private String getHazardFeatureTitle(GeoJsonFeature hazard) {

        if (hazard.hasProperty("A31_001")) {

            switch (hazard.getProperty("A31_001")) {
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

        if (hazard.hasProperty("A33_001")) {

            if (!hazard.hasProperty("A33_002")) {
                return null;
            }

            switch (String.format("%s%s", hazard.getProperty("A33_001"), hazard.getProperty("A33_002"))) {
                case "11":
                    return getString(R.string.message_hazard_landslide_warning_11);
                case "12":
                    return getString(R.string.message_hazard_landslide_warning_12);
                // Codes 13 and 14 reuse the 11 and 12 messages, and 33 to 36 reuse 31 and 32.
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

        if (hazard.hasProperty("type") && hazard.getProperty("type").equals("v2_inundation_l2")) {

            if (!hazard.hasProperty("level")) {
                return null;
            }

            switch (hazard.getProperty("level")) {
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

        return null;
    }

    private String getHazardFeatureType(GeoJsonFeature hazard) {

        // The checks run in order, so a feature with both A31_001 and A33_001 is typed
        // "inundation". An A33 feature is typed by its A33_001 code: 1 steep terrain, 2 sediment,
        // 3 landslide.
        if (hazard.hasProperty("A31_001")) {
            return "inundation";
        }

        if (hazard.hasProperty("A33_001")) {
            return hazard.getProperty("A33_001").equals("1") ? "landslide_warning_steep_terrain" : hazard.getProperty("A33_001").equals("2") ? "landslide_warning_sediment" : "landslide_warning_landslide";
        }

        // A40_003 features are typed as tsunami.
        if (hazard.hasProperty("A40_003")) {
            return "tsunami";
        }

        // v2_inundation_l2 features are typed inundation_l2; anything else gets null.
        if (hazard.hasProperty("type") && hazard.getProperty("type").equals("v2_inundation_l2")) {
            return "inundation_l2";
        }

        return null;
    }

    // A33_001 が 1 の土砂災害警戒区域から最大ランクのインデックスを取得します。
    private int getHazardMaxRankIndexForSteepTerrain(List<GeoJsonFeature> features) {
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 1);
    }

    // A33_001 が 2 の土砂災害警戒区域から最大ランクのインデックスを取得します。
    private int getHazardMaxRankIndexForSediment(List<GeoJsonFeature> features) {
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 2);
    }


    /**
     * Returns the index of the first landslide-warning feature whose A33_001 equals 3, or -1;
     * ranks are not compared.
     */
    private int getHazardMaxRankIndexForLandslide(List<GeoJsonFeature> features) {

        int index = 0;
        for (GeoJsonFeature hazard : features) {
            if (hazard.hasProperty("A33_001") && hazard.getProperty("A33_001").equals("3") && hazard.hasProperty("type") && hazard.getProperty("type").equals("landslide_warning") && Integer.valueOf(hazard.getProperty("A33_001")) == 3) {
                return index;
            }
            index++;
        }

        return -1;
    }

    // 浸水想定区域から最大ランクのインデックスを取得します。最大ランクの場合は処理を終了します。
    private int getHazardMaxRankIndexForInundation(List<GeoJsonFeature> features) {

        int hazardIndex = -1;
        int maxRankValue = 0;
        int index = 0;
        for (GeoJsonFeature hazard : features) {
            if (hazard.hasProperty("A31_001") && hazard.hasProperty("type") && hazard.getProperty("type").equals("inundation")) {
                int currentRankValue = Integer.valueOf(hazard.getProperty("A31_001"));
                // 処理終了
                if (currentRankValue == 15 || currentRankValue == 27) {
                    return index;
                }
                if (maxRankValue <= currentRankValue) {
                    hazardIndex = index;
                    maxRankValue = currentRankValue;
                }
            }
            index++;
        }

        return hazardIndex;
    }

    // 指定した種別の土砂災害警戒区域から A33_002 が最大のインデックスを取得します。
    private int getHazardMaxRankIndexForLandslideWarningWithValidateNumber(List<GeoJsonFeature> features, int identifier) {

        int hazardIndex = -1;
        int maxRankValue = 0;
        int index = 0;
        for (GeoJsonFeature hazard : features) {
            // Matches landslide-warning features with the given A33_001 code that carry an A33_002
            // rank.
            if (hazard.hasProperty("A33_001") && hazard.getProperty("A33_001").equals(String.valueOf(identifier)) && hazard.hasProperty("A33_002") && hazard.hasProperty("type") && hazard.getProperty("type").equals("landslide_warning")) {
                // A non-numeric rank throws NumberFormatException. In this file that happens
                // inside the try of fetchHazard, which reports it as a failure.
                int currentRankValue = Integer.valueOf(hazard.getProperty("A33_002"));
                // 処理終了
                if (currentRankValue == 2) {
                    // Rank 2 returns at once.
                    return index;
                }
                // Ties keep the later feature. Example: ranks 1 then 1 return the second index,
                // and ranks 1 then 2 return the second index at once.
                if (maxRankValue <= currentRankValue) {
                    hazardIndex = index;
                    maxRankValue = currentRankValue;
                }
            }
            index++;
        }

        // -1 when no feature matches.
        return hazardIndex;
    }

    private int getHazardIndexForInundationL2(List<GeoJsonFeature> features) {
        // The first feature typed v2_inundation_l2, or -1.
        return getHazardIndex(features, "v2_inundation_l2");
    }

    private int getHazardIndex(List<GeoJsonFeature> features, String type) {

        int index = 0;
        for (GeoJsonFeature hazard : features) {
            if (hazard.hasProperty("type") && hazard.getProperty("type").equals(type)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    private ImageButton mapAEDButton = null;
    /**
     * Set during MAP setup; the hazard sheet shows or hides the legend button.
     */
    private ImageButton hazardButton = null;
    private ImageButton hazardLegendButton = null;
    private GeoJsonLayer hazardLayer = null;
    /**
     * Null until MAP setup; the hide method checks for that.
     */
    private LinearLayout zoomMessageForHazard = null;

    /**
     * Supplies the help pages to the gallery; each position maps to one drawable in images.
     */
    private class HelpAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        private final Integer[] images = new Integer[] {
                R.drawable.help_page1
        };

        public HelpAdapter(Context context) {

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * One page, from the single drawable in images.
         */
        public int getCount() {

            if (images != null) {
                return images.length;
            } else {
                return 0;
            }
        }

        public Object getItem(int position) {

            return position;
        }

        public long getItemId(int position) {

            return position;
        }

        /**
         * Reuses convertView when one is given; the bitmap is decoded again on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.home_help_image, parent, false);
            }
            ImageView imageView = (ImageView)view;

            Bitmap bMap = BitmapFactory.decodeResource(getResources(), images[position]);
            // Clears the old drawable before the new bitmap is set.
            imageView.setImageDrawable(null);
            imageView.setImageBitmap(null);
            imageView.setImageBitmap(bMap);

            return view;
        }
    }

    // 翻訳ボタンを設定します。
    public void setupTranslationButton() {

        // Translation is offered only when the app language is not Japanese. The label shows
        // whether the next tap translates or reverts.
        Button button = (Button)view.findViewById(R.id.translate_button);

        if (AppUtil.isJapanese()) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setText(getString(R.string.jcc_translate_do_button));
        if (didTranslateFeed) {
            button.setText(getString(R.string.jcc_translate_undo_button));
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doTranslation();
            }
        });
    }

    /**
     * Toggles the feed between the original and the translated text. Reverting, or reusing cached
     * translations, reloads at once. Otherwise the first list is translated, then the second, and
     * the feed reloads on the main thread once both have arrived.
     */
    private void doTranslation() {

        // reloadFeedData stops the spinners again on every path.
        presentFeedIndicator();

        if (didTranslateFeed) {

            didTranslateFeed = false;
            reloadFeedData();
            return;
        }

        // Both lists are cached from an earlier tap, so the translated text is shown without a new
        // request.
        if (stringsForTranslatedFeedFirst != null && stringsForTranslatedFeedSecond != null) {

            didTranslateFeed = true;
            reloadFeedData();
            return;
        }

        Translation.TranslationTranslateArrayListener firstFeedListener = new Translation.TranslationTranslateArrayListener() {

            @Override
            public void onSucceeded(List<String> strings) {

                Log.e(AppUtil.getTag(), strings.toString());
                // Kept even if the second request fails. A later tap then translates both lists
                // again, because the second list is still null.
                stringsForTranslatedFeedFirst = strings;

                Translation.TranslationTranslateArrayListener secondFeedListener = new Translation.TranslationTranslateArrayListener() {

                    @Override
                    public void onSucceeded(List<String> strings) {

                        Log.e(AppUtil.getTag(), strings.toString());

                        stringsForTranslatedFeedSecond = strings;
                        didTranslateFeed = true;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                reloadFeedData();
                            }
                        });
                    }

                    @Override
                    public void onFailed(Exception exception) {

                        // A failure shows a toast and reloads the untranslated feed.
                        Log.e(AppUtil.getTag(), "onFailed: ", exception);

                        didTranslateFeed = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.jcc_translation_failure), Toast.LENGTH_LONG).show();
                                reloadFeedData();
                            }
                        });
                    }
                };
                // The source language is Japanese ("ja"), and the target comes from
                // AppUtil.getMSTextTranslateLanguage().
                Translation.translateArray(secondFeedListener, feedResponseTranslated.getSortedFeedTranslateSources("second"), "ja", AppUtil.getMSTextTranslateLanguage(), false);
            }

            @Override
            public void onFailed(Exception exception) {

                Log.e(AppUtil.getTag(), "onFailed: ", exception);

                didTranslateFeed = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.jcc_translation_failure), Toast.LENGTH_LONG).show();
                        reloadFeedData();
                    }
                });
            }
        };
        Translation.translateArray(firstFeedListener, feedResponseTranslated.getSortedFeedTranslateSources("first"), "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }

    /**
     * Restarts both feeds at item 0 with the current translation state, relabels the button and
     * stops the spinners.
     */
    private void reloadFeedData() {
        startFeed();
        setupTranslationButton();
        hideFeedIndicator();
    }

    /**
     * Runs onSuccess once the camera permission is held.
     */
    private void validatePermissions(final Runnable onSuccess) {

        requestPermissions(onSuccess);
    }

    /**
     * Checks which of the listed permissions are missing. If none are, onSuccess runs after 1500
     * ms. Otherwise RxPermissions asks for them, then either schedules onSuccess the same way or
     * shows the permission alert.
     */
    private void requestPermissions(final Runnable onSuccess) {

        if (getActivity() == null) {
            return;
        }

        // カメラの権限が許可されていれば、そのまま処理を続けます。
        final String[] permissions = {
                Manifest.permission.CAMERA,
        };
        // Runs synchronously: blockingGet collects the permissions not yet granted into a list.
        List<String> permissionList = Observable.fromIterable(Arrays.asList(permissions))
                .filter(permission -> ((MainActivity) getActivity()).checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                .toList().blockingGet();
        boolean containsDenied = (permissionList.size() > 0);

        if (!containsDenied) {
            handler.postDelayed(onSuccess, 1500);
            return;
        }

        // RxPermissionsで権限をリクエストします。
        final RxPermissions rxPermissions = new RxPermissions(this);
        // requestEachCombined emits one combined result for all the requested permissions.
        rxPermissions
                .requestEachCombined(permissions)
                .subscribe((Permission permission) -> {
                    if (permission.granted) {
                        //権限が許可された場合の処理
                        handler.postDelayed(onSuccess, 1500);
                        return;
                    }

                    //権限が許可されなかった場合など、拒否された場合の処理
                    presentPermissionAlert();
                });
    }

    /**
     * Alert explaining that a permission was denied. Only the positive button is shown, and it
     * closes the alert.
     */
    private void presentPermissionAlert() {
        //権限がFalseの時の確認用ダイアログ
        alert = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.jcc_generic_alert, null);
        TextView title = (TextView)alert.findViewById(R.id.title);
        title.setText(getString(R.string.alert_title_for_runtime_permission));
        TextView message = (TextView)alert.findViewById(R.id.message);
        message.setText(getString(R.string.alert_message_for_runtime_permission));
        Button negativeButton = (Button)alert.findViewById(R.id.negative);
        negativeButton.setVisibility(View.GONE);
        Button positiveButton = (Button)alert.findViewById(R.id.positive);
        positiveButton.setText(getString(R.string.alert_title_for_runtime_permission_ok));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAlert();
            }
        });

        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        frameLayout.addView(alert);
    }

    /**
     * Returns to the home layout from MAP or AR. AR is torn down even when coming from MAP, the
     * filters return to their defaults, and the tile mode goes back to DEV.
     */
    public void backFromMapOrAR() {

        stopAr();

        // フィルタを初期値に戻します。
        filters = AppConfig.getInstance().defaultFilters();

        // 地図の初期化
        mapView.setTileMode(AppConfig.MAP_TILE_MODE_DEV);

        layoutMode = LayoutMode.HOME;
        setupLayout();
    }
}
