/*
 * Shows a map route to a marker and lets the user step through it, first as a summary with a
 * driving/walking choice, then as turn-by-turn guidance. onCreateView reads the arguments,
 * inflates the layout, creates the RouteController, takes the starting travel mode from
 * UserDefaults and prepares the map view. onResume asks for the map asynchronously, and onMapReady
 * then starts a route fetch. setDirections parses route JSON and draws it. The start button
 * switches layoutMode to GUIDANCE, and the previous/next buttons move travelCurrentIndex through
 * steps, with doTravel redrawing each step. doTravel needs steps to be loaded and
 * stepCountTextView to be assigned, and only the guidance branch of setupNavigation assigns that
 * text view.
 */
package jp.minodex.guide.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.google.component.Location;
import jp.minodex.core.json.google.component.Step;
import jp.minodex.core.json.google.response.DirectionsResponse;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.core.view.CoreSegmentedControl;
import jp.minodex.guide.R;
import jp.minodex.guide.net.controller.RouteController;

/**
 * ルート案内Fragment
 *
 */
public class RouteFragment extends Fragment
        implements CoreMapView.OnMapEventListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Set to SUMMARY in onAttach and to GUIDANCE by the start button. It decides which navigation
     * controls setupNavigation shows and whether setDirections restores the guidance display.
     */
    private LayoutMode layoutMode;

    /**
     * Root of the inflated layout, kept across onCreateView calls so that an earlier root can be
     * detached from its parent before a new one is inflated.
     */
    private View view;

    /**
     * マップ表示View
     */
    private CoreMapView mapView;

    // 以下ルート案内中のとき使用
    /** 進行方向エリア */
    private TextView guidanceTextView;

    /** 何ステップ目 */
    private TextView stepCountTextView;

    /** 何ステップ目 */
    private int travelCurrentIndex;

    /** ステップ一覧 */
    private List<Step> steps;

    /**
     * End of the whole route. It is the current point of the last step, and the next point when
     * the route has only one step.
     */
    private Location endLocation;

    /**
     * マーカー情報
     */
    private MarkerExtra markerExtra;

    /**
     * Back button label from the arguments, used only when it is shorter than six characters.
     */
    private String navigationBackText;

    /** 移動手段 **/
    private String travelMode;

    /** 経路リスト */
    private DirectionsResponse directionsResponse;

    /**
     * Created in onCreateView with this fragment. fetch is called from onMapReady and from both
     * travel mode buttons.
     */
    private RouteController controller;

    private Handler handler = new Handler();

    @Override
    public void onAttach(Activity activity) {
        // Every attach resets the mode, so a re-attached fragment opens on the summary screen.
        super.onAttach(activity);
        // 初期状態
        this.layoutMode = LayoutMode.SUMMARY;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Arguments are optional. Without them the marker and back label keep their current
        // values, and the back button falls back to the default label.
        if (this.getArguments() != null) {
            this.markerExtra = (MarkerExtra) this.getArguments().getParcelable("marker_extra");
            this.navigationBackText = this.getArguments().getString("navigation_back_text");
        }

        // When the view is recreated, the previous map view is destroyed and the old root is
        // removed from its parent before the new layout is inflated.
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
        if (this.view != null) {
            ViewGroup parent = (ViewGroup) this.view.getParent();
            if (parent != null)
                parent.removeView(this.view);
        }

        try {
            // Inflated with no parent, so the layout is not attached here and the returned view is
            // attached by the fragment framework.
            this.view = inflater.inflate(R.layout.route_fragment, null);

            // コントローラの生成
            this.controller = new RouteController(this);

            // Initial travel mode. Only the exact value "walking" checks the walking button, and
            // any other value checks driving.
            this.travelMode = UserDefaults.getInstance().getTravelMode();

            if (this.view != null) {
                // マップ設定
                MapsInitializer.initialize(this.getActivity());
                mapView = (CoreMapView) this.view.findViewById(R.id.map);
                mapView.onCreate(savedInstanceState);
                mapView.initializeMap();
                mapView.setListener(this);
                mapView.setFragment(this);

                this.guidanceTextView = (TextView) this.view.findViewById(R.id.route_guidance_text);
            }

            // Builds the navigation bar for the current layoutMode. Any exception in this block is
            // logged and null is returned, so the fragment gets no view.
            this.setupLayout();
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "Failed to create view.", e);
            return null;
        }

        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mapView != null) {
            this.mapView.onResume();
            // Requesting the map on every resume means onMapReady, and so a route fetch, runs
            // again after each resume and not only after creation.
            this.mapView.getMapAsync(this); // 再開のタイミングで呼ばれる
            this.mapView.initializeMap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }
    }

    /**
     * UI構成のセットアップ
     */
    private void setupLayout() {
        // Called on creation and again from the start button. It reconfigures the same inflated
        // views and replaces their listeners rather than inflating new ones.
        setupNavigation();
        this.setupMapSubview();
    }

    /**
     * MapViewのサブビューのセットアップ
     */
    private void setupMapSubview() {
    }

    /**
     * ナビゲーションのセットアップ
     */
    private void setupNavigation() {
        LinearLayout navigationLayout = (LinearLayout) this.view.findViewById(R.id.navigation);

        // 左ボタン
        View leftButton = navigationLayout.findViewById(R.id.left_button);
        ImageView imageView = (ImageView) leftButton.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.navigation_back_indicator);
        TextView textView = (TextView) leftButton.findViewById(R.id.title);
        // A null label, or one of six characters or more, falls back to the default string. For
        // example "Back" (4 characters) is shown, while "Previous" (8) is replaced.
        if (this.navigationBackText != null && this.navigationBackText.length() < 6) {
            textView.setText(this.navigationBackText);
        }
        else {
            textView.setText(this.getString(R.string.navigation_back_button_label));
        }
        // Back goes through the main activity's onBackPressed, obtained from AppConfig, rather
        // than through this fragment.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 親画面に戻るようならactivityのonBackPressed()呼出
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });

        // In SUMMARY the title area shows the segmented control and the right side shows the start
        // button. In GUIDANCE the title text becomes the step counter and the right side shows
        // previous/next buttons.
        if (this.layoutMode == LayoutMode.SUMMARY) {
            // タイトル

            View titleLayout = navigationLayout.findViewById(R.id.navigation_title);

            final CoreSegmentedControl segmentedControl = (CoreSegmentedControl) titleLayout.findViewById(R.id.segmented);
            segmentedControl.setVisibility(View.VISIBLE);

            final RadioButton drivingButton = (RadioButton) segmentedControl.findViewById(R.id.button_driving);
            final RadioButton walkingButton = (RadioButton) segmentedControl.findViewById(R.id.button_walking);
            drivingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The other button is cleared by hand and the control's background redrawn
                    // before the route is fetched again for the new mode. The same steps run for
                    // walking below.
                    walkingButton.setChecked(false);
                    segmentedControl.updateBackground();
                    // 経路再取得
                    RouteFragment.this.travelMode = "driving";
                    RouteFragment.this.controller.fetch();
                }
            });
            walkingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drivingButton.setChecked(false);
                    segmentedControl.updateBackground();
                    // 経路再取得
                    RouteFragment.this.travelMode = "walking";
                    RouteFragment.this.controller.fetch();
                }
            });

            // segmentedControl
            if (this.travelMode.equals("walking")) {
                walkingButton.setChecked(true);
            }
            else {
                drivingButton.setChecked(true);
            }

            TextView textView1 = (TextView) titleLayout.findViewById(R.id.title);
            textView1.setVisibility(View.GONE);

            // 右ボタン
            View rightButton = navigationLayout.findViewById(R.id.right_button);
            LinearLayout segmentedLayout = (LinearLayout) rightButton.findViewById(R.id.segmented);
            segmentedLayout.setVisibility(View.GONE);

            Button button = (Button) rightButton.findViewById(R.id.button_start);
            button.setVisibility(View.VISIBLE);
            // Order matters: setupLayout runs first so the guidance branch assigns
            // stepCountTextView, and only then can setupGuidanceMarker call doTravel, which writes
            // to it.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // 案内画面へ遷移
                    RouteFragment.this.layoutMode = LayoutMode.GUIDANCE;

                    RouteFragment.this.setupLayout();
                    RouteFragment.this.setupGuidanceMarker();
                }
            });
        } else {
            // タイトル
            View titleLayout = navigationLayout.findViewById(R.id.navigation_title);
            CoreSegmentedControl segmentedControl = (CoreSegmentedControl) titleLayout.findViewById(R.id.segmented);
            segmentedControl.setVisibility(View.GONE);

            TextView titleTextView = (TextView) titleLayout.findViewById(R.id.title);
            titleTextView.setVisibility(View.VISIBLE);

            // The title text view is reused as the step counter that doTravel fills in, for
            // example "3/5".
            this.stepCountTextView = titleTextView;


            // 右ボタン
            View rightButton = navigationLayout.findViewById(R.id.right_button);
            LinearLayout segmentedLayout = (LinearLayout) rightButton.findViewById(R.id.segmented);

            segmentedLayout.setVisibility(View.VISIBLE);

            Button previousButton = (Button)segmentedLayout.findViewById(R.id.button_previous);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Ignored until a route has been loaded. The index stops at 0, so pressing on
                    // the first step just redraws step 1.
                    if (RouteFragment.this.steps == null) {
                        return;
                    }
                    RouteFragment.this.travelCurrentIndex--;
                    if (RouteFragment.this.travelCurrentIndex < 0) {
                        RouteFragment.this.travelCurrentIndex = 0;
                    }
                    RouteFragment.this.doTravel();
                }
            });

            Button nextButton = (Button)segmentedLayout.findViewById(R.id.button_next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (RouteFragment.this.steps == null) {
                        return;
                    }
                    // The index stops at the last step. With 5 steps, pressing next at index 4
                    // keeps it at 4 and redraws that step.
                    RouteFragment.this.travelCurrentIndex++;
                    if (RouteFragment.this.travelCurrentIndex > RouteFragment.this.steps.size() - 1) {
                        RouteFragment.this.travelCurrentIndex = RouteFragment.this.steps.size() - 1;
                    }
                    RouteFragment.this.doTravel();
                }
            });

            Button button = (Button)rightButton.findViewById(R.id.button_start);
            button.setVisibility(View.GONE);
        }
    }

    /**
     * ガイダンス用マーカーセットアップ
     */
    private void setupGuidanceMarker() {

        // Before setDirections has stored a response, pressing start only switches the layout.
        // Guidance is drawn later, when setDirections finds GUIDANCE mode with steps.
        if (this.directionsResponse == null) {
            return;
        }

        CoreMapView mapView = this.getMapView();
        mapView.addRouteGuidance(this.directionsResponse);

        // 最初からIndexスタート
        this.travelCurrentIndex = 0;
        // Entering guidance from the summary screen always starts at the first step.
        doTravel();
    }

    /**
     * CoreMapViewを取得
     * @return CoreMapView
     */
    public CoreMapView getMapView() {
        return this.mapView;
    }

    /**
     * Markerプロパティを取得
     * @return Marker
     */
    public MarkerExtra getMarkerExtra() {
        return this.markerExtra;
    }

    /**
     * 移動手段を取得
     * @return 移動手段
     */
    public String getTravelMode() {
        return this.travelMode;
    }

    /**
     * Json文字列から経路を設定する
     * @param json json
     */
    public void setDirections(String json) {

        // Clears and resets the map before drawing, so a new route replaces the old one. It relies
        // on onCreateView having set mapView and guidanceTextView.
        this.mapView.initializeMap();

        Gson gson = new Gson();

        this.directionsResponse = gson.fromJson(json, DirectionsResponse.class);
        this.mapView.drawPolylines(this.directionsResponse);
        this.mapView.addMarkers(this.directionsResponse, this.markerExtra);

        this.mapView.setGestureEnabled(true);

        // In summary mode the guidance text shows the route summary. In guidance mode doTravel
        // overwrites it below.
        this.guidanceTextView.setText(this.directionsResponse.getSummary());

        this.steps = this.directionsResponse.getSteps();
        this.endLocation = this.directionsResponse.getEndLocation();

        // 案内中なら案内表示を復元する
        if (this.layoutMode == LayoutMode.GUIDANCE && this.steps != null && !this.steps.isEmpty()) {
            // guidance points from before the refetch are still on the map; draw them once
            this.mapView.clearMarkers();
            this.mapView.addMarkers(this.directionsResponse, this.markerExtra);
            this.mapView.addRouteGuidance(this.directionsResponse);
            // A refetched route can have fewer steps than the kept index allows. For example,
            // index 7 with a new 5-step route becomes 4.
            if (this.travelCurrentIndex > this.steps.size() - 1) {
                this.travelCurrentIndex = this.steps.size() - 1;
            }
            doTravel();
        }

    }

    /**
     * 経路をステップ順に移動
     */
    private void doTravel() {

        // Builds a previous/current/next point triple around the current step, updates the counter
        // and instruction text, and animates the map along those points. It requires steps to be
        // non-empty and stepCountTextView to be set.
        String instructions;

        // ステップ移動用座標
        List<LatLng> latLngs = new ArrayList<>();

        Location nextLocation;
        Location previousLocation;
        Location currentLocation;

        LatLng currentLatLng;
        LatLng nextLatLng;
        LatLng previousLatLng;

        // The first step has no point before it, so the point mirrored from the next step's start
        // stands in for it. This keeps the list at three points. With a single step, the end
        // location stands in for the next point.
        if (this.travelCurrentIndex == 0) {
            // 現在地
            currentLocation = this.steps.get(this.travelCurrentIndex).getStart_location();
            // 次の地点
            nextLocation = this.steps.size() > 1 ? this.steps.get(this.travelCurrentIndex + 1).getStart_location() : this.endLocation;
            currentLatLng = new LatLng(Double.valueOf(currentLocation.getLat()), Double.valueOf(currentLocation.getLng()));
            nextLatLng = new LatLng(Double.valueOf(nextLocation.getLat()), Double.valueOf(nextLocation.getLng()));
            // 直前の地点がないため次の地点の反対側を使う
            previousLatLng = CoreLocationManager.getOppositeLatLng(currentLatLng, nextLatLng);

            // The first step shows the whole route summary instead of that step's own
            // instructions.
            instructions = this.directionsResponse.getSummary();
        }
        else if (this.travelCurrentIndex == this.steps.size() - 1) {
            // 現在値
            currentLocation = this.endLocation;
            // 直前の地点
            previousLocation = this.steps.get(this.travelCurrentIndex - 1).getStart_location();
            // On the last step the current point is the route end rather than the step start, and
            // the next point is mirrored from the previous step's start to keep three points. A
            // one-step route never reaches this branch because index 0 is handled first, so index
            // minus one is valid here.
            currentLatLng = new LatLng(Double.valueOf(currentLocation.getLat()), Double.valueOf(currentLocation.getLng()));
            previousLatLng = new LatLng(Double.valueOf(previousLocation.getLat()), Double.valueOf(previousLocation.getLng()));
            nextLatLng = CoreLocationManager.getOppositeLatLng(currentLatLng, previousLatLng);

            // The last step shows the arrival message instead of instructions.
            instructions = this.getString(R.string.map_route_guidance_arrived);
        }
        else {
            // 直前の地点
            previousLocation = this.steps.get(this.travelCurrentIndex - 1).getStart_location();
            // 現在地
            Step step = this.steps.get(this.travelCurrentIndex);
            // In a middle step all three points are real step starts: the previous step, this step
            // and the next step.
            currentLocation = step.getStart_location();
            // 次の地点
            nextLocation = this.steps.get(this.travelCurrentIndex + 1).getStart_location();
            currentLatLng = new LatLng(Double.valueOf(currentLocation.getLat()), Double.valueOf(currentLocation.getLng()));
            nextLatLng = new LatLng(Double.valueOf(nextLocation.getLat()), Double.valueOf(nextLocation.getLng()));
            previousLatLng = new LatLng(Double.valueOf(previousLocation.getLat()), Double.valueOf(previousLocation.getLng()));

            instructions = step.getHtml_instructions();
        }

        // The points go to animateRouteGuidanceTo in the order previous, current, next. The
        // counter above is 1-based, so index 2 of 5 steps shows "3/5".
        latLngs.add(previousLatLng);
        latLngs.add(currentLatLng);
        latLngs.add(nextLatLng);

        // テキスト反映
        this.stepCountTextView.setText(String.format("%d/%d", this.travelCurrentIndex + 1, this.steps.size()));
        // Instructions may hold HTML, so each tag is stripped with a lazy match. For example "Turn
        // <b>left</b>" becomes "Turn left".
        this.guidanceTextView.setText(instructions.replaceAll("<[^>]+?>", ""));

        this.mapView.animateRouteGuidanceTo(latLngs);
    }

    /**
     * Map click, zoom, long press and pan events take no action on this screen.
     */
    @Override
    public void onClick() {

    }

    @Override
    public void onZoom() {

    }

    @Override
    public void onLongPress() {

    }

    @Override
    public void onPan() {

    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is handed to the view and redrawn before fetching, so the route is drawn on a
        // ready map. Because onResume requests the map each time, the route is fetched again after
        // each resume.
        this.mapView.setMap(map);
        // 再度マップを描き直す.
        this.mapView.initializeMap();

        // 経路取得を開始する
        this.controller.fetch();
    }

    @Override
    public void onMapLoaded() {

    }

    /**
     * インジケータの表示を開始する。
     * UIスレッドで呼び出すこと。
     */
    public void presentIndicator() {
        // Does nothing but log if the view has not been inflated, and skips silently when the
        // layout has no indicator view. hideIndicator follows the same rules.
        if (this.view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        final ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) this.view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {
            activityIndicatorView.start();
        }
    }

    /**
     * インジケータの表示を停止する。
     * UIスレッドで呼び出すこと。
     */
    public void hideIndicator() {
        if (this.view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        final ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) this.view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {
            activityIndicatorView.stop();
        }
    }

    /**
     * UI構成状態
     */
    private enum LayoutMode {
        /**
         * The initial screen, with route choice and start button.
         */
        SUMMARY,    // サマリ（最初の画面）
        /**
         * Step-by-step guidance, with counter and previous/next buttons.
         */
        GUIDANCE    // 案内中
    }
}
