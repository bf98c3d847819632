/*
 * Shows the details of one place, passed in as a MarkerExtra argument: a navigation bar, a Street
 * View panorama header, action buttons and a self-sizing list filled by PlaceAdapter. onCreate
 * reads the arguments and builds the PanoramaView, onCreateView inflates the layout and wires the
 * bar and header, and onResume rebuilds the list each time. The fragment's lifecycle callbacks are
 * forwarded to the panorama while its field is non-null, and the field is cleared once the
 * panorama reports no imagery. Alerts are overlay layouts added to the activity's content frame
 * and tracked in one field so hideAlert can remove them. New screens are pushed through the parent
 * BaseContainerFragment.
 */
package jp.minodex.guide.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.model.LatLng;
import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.core.Observable;

import java.util.Arrays;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.core.view.PanoramaView;
import jp.minodex.core.view.PlaceScrollView;
import jp.minodex.guide.R;
import jp.minodex.guide.list.adapter.PlaceAdapter;
import jp.ixsavel.jcsmart.MainActivity;

public class PlaceFragment extends CoreFragment
{
  /**
   * Marks the list view inside list_layout so setupList can find and replace the one it added on
   * an earlier resume.
   */
  private static final String LIST_VIEW_TAG = "LIST_VIEW_TAG";

  /**
   * Used to post the permission callback 500 ms later in requestPermissions.
   */
  private Handler handler = new Handler();
  private String navigationBackText;
  private Place place;
  private LatLng latLng;
  private MarkerExtra markerExtra;
  /**
   * Null when no marker_extra argument was given, or after the panorama reported it is
   * unavailable; every lifecycle forward checks it first.
   */
  private PanoramaView panoramaView;
  /**
   * The overlay last added by one of the present*Alert methods, or null once hideAlert has removed
   * it.
   */
  private LinearLayout alert;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Without arguments or a marker_extra, place, latLng and panoramaView all stay null; the title
    // then falls back to a default label and the header shows the not-available text.
    if (null != this.getArguments()) {
      markerExtra = this.getArguments().getParcelable("marker_extra");
      if (null != markerExtra) {
        place = markerExtra.getPlace();
        latLng = markerExtra.getLatLng();

        navigationBackText = this.getArguments().getString("navigation_back_text");

        StreetViewPanoramaOptions streetViewPanoramaOptions = new StreetViewPanoramaOptions();
        // Centres the panorama on the marker's position.
        streetViewPanoramaOptions.position(latLng);

        panoramaView = new PanoramaView(this.getActivity(), streetViewPanoramaOptions);
        // Passes the same saved state on, as the other lifecycle callbacks below do.
        panoramaView.onCreate(savedInstanceState);
      }
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Stored in the inherited view field, which setupNavigation, setupHeaderFunction and setupList
    // all read, so it must be set before they run.
    this.view = inflater.inflate(R.layout.place_fragment, null);

    this.setupNavigation();
    this.setupHeaderFunction();

    return this.view;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Runs on every resume, so the adapter and list are recreated each time the fragment returns
    // to the foreground.
    this.setupList();

    if (null != panoramaView) {
      panoramaView.onResume();
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Removes any open overlay so it does not stay on the activity's content frame after the
    // fragment is paused.
    this.hideAlert();

    if (null != panoramaView) {
      panoramaView.onPause();
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    if (null != panoramaView) {
      panoramaView.onDestroy();
    }
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();

    if (null != panoramaView) {
      panoramaView.onLowMemory();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (null != panoramaView) {
      panoramaView.onSaveInstanceState(outState);
    }
  }

  private void setupNavigation()
  {
    View title;
    View leftButton;
    View rightButton;
    TextView titleText;
    TextView leftButtonTitle;
    TextView rightButtonTitle;
    LinearLayout navigation;

    navigation = (LinearLayout) view.findViewById(R.id.navigation);

    title = navigation.findViewById(R.id.navigation_title);
    // Starts from a fixed label and is replaced by the place's title when a place was given.
    navigationTitleText = this.getString(R.string.place_initial_title_label);
    if (null != place) {
      navigationTitleText = place.getTitle();
    }
    titleText = (TextView) title.findViewById(R.id.title);
    titleText.setText(navigationTitleText);

    leftButton = navigation.findViewById(R.id.left_button);
    ((ImageView) leftButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
    leftButtonTitle = (TextView) leftButton.findViewById(R.id.title);
    // Shows the caller's back text only if it is shorter than 6 characters. A 5-character text is
    // shown; a 6-character or null text falls back to the default back label.
    if (null != navigationBackText && navigationBackText.length() < 6) {
      leftButtonTitle.setText(this.navigationBackText);
    } else {
      leftButtonTitle.setText(R.string.navigation_back_button_label);
    }
    // Back goes through the main activity's back handling rather than popping the container
    // directly.
    leftButton.setOnClickListener(view1 -> {
      AppConfig.getInstance().getMainActivity().onBackPressed();
    });

    rightButton = navigation.findViewById(R.id.right_button);
    rightButtonTitle = (TextView) rightButton.findViewById(R.id.title);
    rightButtonTitle.setText(R.string.navigation_bar_right_button_title_for_navicon);
    rightButton.setOnClickListener(view1 -> {
      this.presentNaviConAlert();
    });
  }

  private void setupHeaderFunction()
  {
    if (null == view) {
      return;
    }

    PlaceScrollView placeScrollView = (PlaceScrollView) view.findViewById(R.id.place_scroll_view);
    LinearLayout streetView = (LinearLayout) view.findViewById(R.id.place_google_street_view);
    // With no panorama, the container wraps its content and only the not-available text is shown.
    if (null == panoramaView) {
      streetView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      ((TextView) view.findViewById(R.id.place_google_street_view_not_available)).setVisibility(View.VISIBLE);
    } else {
      // The PanoramaView is created once in onCreate and outlives view recreation, so it must
      // leave its old parent first; addView throws IllegalStateException for a child that already
      // has a parent.
      if (null != panoramaView.getParent()) {
        ((ViewGroup) panoramaView.getParent()).removeView(panoramaView);
      }

      // When the panorama reports no imagery, it is torn down: the scroll view's height is reset,
      // then it is removed, paused and destroyed. The field is nulled so later lifecycle forwards
      // skip it, and the container switches to the not-available text.
      panoramaView.setCallback((isAvailable) -> {
        if (isAvailable == false) {
          placeScrollView.setPanoramaViewHeight(null);
          streetView.removeView(panoramaView);
          panoramaView.onPause();
          panoramaView.onDestroy();
          panoramaView = null;

          streetView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          ((TextView) view.findViewById(R.id.place_google_street_view_not_available)).setVisibility(View.VISIBLE);
        }
      });

      Point displaySize = AppUtil.displaySize(this.getActivity());
      // The panorama gets one third of the display height; a 1920 px tall display gives 640 px.
      // The scroll view gets the same value.
      int displaySizeHeight = (int)(displaySize.y / 3);
      placeScrollView.setPanoramaViewHeight(displaySizeHeight);

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, displaySizeHeight);
      streetView.addView(panoramaView, layoutParams);
      // Called only after the panorama has been attached to its container.
      panoramaView.ready();
    }

    ImageButton placeRouteGuidanceButton = (ImageButton) view.findViewById(R.id.place_route_guidance_button);
    placeRouteGuidanceButton.setOnClickListener(view1 -> {
      AppUtil.gaiSend(this.getActivity(), "避難所：ルート案内");
      this.presentRouteGuidanceAlert();
    });
    // Enabled only when the main activity exists and reports a network connection. The state is
    // set once here, when the view is created.
    AppUtil.setImageButtonEnabled(this.getActivity(), null != AppConfig.getInstance().getMainActivity() && AppConfig.getInstance().getMainActivity().isNetworkConnected(), placeRouteGuidanceButton, R.drawable.place_route_guidance_button_normal);

    ImageButton safetyEnrollButton = (ImageButton) view.findViewById(R.id.safety_enroll_button);
    // Opens the main activity's safety enroll screen with the place-location section name and this
    // place.
    safetyEnrollButton.setOnClickListener(view1 -> {
      AppUtil.gaiSend(this.getActivity(), "避難所：安否登録");
      ((MainActivity)this.getActivity()).presentSafetyEnroll(true, this.getString(R.string.safety_enroll_section_name_place_location), place);
    });
    AppUtil.setImageButtonEnabled(this.getActivity(), null != AppConfig.getInstance().getMainActivity() && AppConfig.getInstance().getMainActivity().isNetworkConnected(), safetyEnrollButton, R.drawable.safety_enroll_button_normal);

    ImageButton placeRouteGuidanceButtonForAed = (ImageButton) view.findViewById(R.id.place_route_guidance_button_for_aed);
    // Skips the confirmation alert and pushes RouteFragment directly, with the same arguments the
    // route alert uses.
    placeRouteGuidanceButtonForAed.setOnClickListener(view1 -> {
      AppUtil.gaiSend(this.getActivity(), "避難所：ルート案内");
      Bundle bundle = new Bundle();
      bundle.putParcelable("marker_extra", markerExtra);
      bundle.putString("navigation_back_text", this.getString(R.string.navigation_back_button_label));

      RouteFragment fragment = new RouteFragment();
      fragment.setArguments(bundle);
      ((BaseContainerFragment)this.getParentFragment()).pushFragment(fragment, true);
    });
    // For a place whose annotation image is "ShelterPinAed", only the AED route button stays
    // visible. Otherwise, including when place or its image is null, the route and safety buttons
    // show and the AED button is hidden.
    if (null != this.place && null != this.place.getAnnotationImage() && this.place.getAnnotationImage().equals("ShelterPinAed")) {
      placeRouteGuidanceButton.setVisibility(View.GONE);
      safetyEnrollButton.setVisibility(View.GONE);
    } else {
      placeRouteGuidanceButtonForAed.setVisibility(View.GONE);
    }
  }

  private void setupList()
  {
    PlaceAdapter placeAdapter = new PlaceAdapter(this);

    // The light gray colour serves as the divider drawable, drawn 1 px high below.
    ColorDrawable sectionColor = new ColorDrawable(this.getResources().getColor(R.color.light_gray));

    LinearLayout listLayout = view.findViewById(R.id.list_layout);

    // ListView初期化
    MesuredListView listView = (MesuredListView) listLayout.findViewWithTag(LIST_VIEW_TAG);
    // Removes the list added on a previous resume so the layout never holds two.
    if (null != listView) {
      listLayout.removeView(listView);
    }
    listView = new MesuredListView(this.getActivity());

    listView.setDivider(sectionColor);
    listView.setTag(LIST_VIEW_TAG);
    listView.setDividerHeight(1);
    // Inflated with listView as parent for its layout params only; it is not attached to it.
    listView.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
    listView.setItemsCanFocus(true);

    listView.setAdapter(placeAdapter);
    // Added with WRAP_CONTENT height so the parent does not pass an EXACTLY height spec, and
    // MesuredListView sizes itself to its rows.
    listLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  // List view that sizes itself to the total height of its items (up to MAX_SIZE items)
  private class MesuredListView extends AmazingListView
  {
    private static final int MAX_SIZE = 99;

    public MesuredListView(Context context) {
      super(context);
    }

    public MesuredListView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    /**
     * When the height is not fixed, every row (up to MAX_SIZE) is built and measured, and the
     * list's height becomes their sum plus dividers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);
      int totalHeight;

      // An EXACTLY spec keeps the height that super.onMeasure already computed.
      if (heightMode != MeasureSpec.EXACTLY) {
        ListAdapter listAdapter = this.getAdapter();
        if (null != listAdapter && false == listAdapter.isEmpty()) {
          totalHeight = 0;
          int count = listAdapter.getCount();

          int i;
          // Only the first 99 rows are counted; any rows beyond them add no height.
          for (i = 0; i < count && i < MAX_SIZE; i++) {
            // No convertView is passed, so each measurement inflates a fresh row view.
            View listItem = listAdapter.getView(i, null, this);
            if (listItem instanceof ViewGroup) {
              // ViewGroup rows get WRAP_CONTENT params so the measurement reflects their content
              // size.
              listItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            // Each row is measured with the list's own specs; under an UNSPECIFIED height it takes
            // its natural height.
            listItem.measure(widthMeasureSpec, heightMeasureSpec);
            totalHeight += listItem.getMeasuredHeight();
          }

          // i ends at the number of rows measured, and one divider is added per row. Three 50 px
          // rows with 1 px dividers give 153.
          totalHeight += this.getDividerHeight() * i;
        } else {
          // A null or empty adapter gives a height of zero.
          totalHeight = 0;
        }

        // Under AT_MOST the sum is clamped to the offered size: 153 with 120 allowed gives 120.
        // UNSPECIFIED keeps the full sum.
        if (heightMode == MeasureSpec.AT_MOST) {
          if (totalHeight > heightSize) {
            totalHeight = heightSize;
          }
        }
      } else {
        totalHeight = this.getMeasuredHeight();
      }

      // Keeps the width that super.onMeasure computed.
      this.setMeasuredDimension(this.getMeasuredWidth(), totalHeight);
    }
  }

  public Place getPlace()
  {
    return place;
  }

  public LatLng getLatLng()
  {
    return latLng;
  }

  public MarkerExtra getMarkerExtra()
  {
    return markerExtra;
  }

  /**
   * Confirming sends the marker's title and position through AppConfig.presentNavicon. Both
   * buttons remove the overlay first.
   */
  public void presentNaviConAlert()
  {
    LinearLayout layout = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.place_navicon_alert, null);
    Button naviConButton = (Button) layout.findViewById(R.id.navicon_button);
    naviConButton.setOnClickListener(view -> {
      this.hideAlert();
      AppUtil.gaiSend(this.getActivity(), "避難所：NaviConに送信");
      AppConfig.getInstance().presentNavicon(markerExtra.getTitle(), markerExtra.getLatLng());
    });
    Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(v -> this.hideAlert());

    // The overlay is added to the activity's content frame, above the fragment's own views.
    FrameLayout frame = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
    frame.addView(layout);

    alert = layout;
  }

  /**
   * Confirming pushes RouteFragment with the marker and the default back label.
   */
  public void presentRouteGuidanceAlert()
  {
    LinearLayout layout = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.place_route_guidance_alert, null);
    Button routeButton = (Button) layout.findViewById(R.id.route_button);
    routeButton.setOnClickListener(view -> {
      this.hideAlert();

      Bundle bundle = new Bundle();
      bundle.putParcelable("marker_extra", markerExtra);
      bundle.putString("navigation_back_text", this.getString(R.string.navigation_back_button_label));

      RouteFragment fragment = new RouteFragment();
      fragment.setArguments(bundle);
      ((BaseContainerFragment)this.getParentFragment()).pushFragment(fragment, true);
    });
    Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(v -> this.hideAlert());

    FrameLayout frame = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
    frame.addView(layout);

    alert = layout;
  }

  public void presentPhoneAlert()
  {
    LinearLayout layout = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.place_phone_alert, null);
    TextView body = (TextView) layout.findViewById(R.id.phone_alert_body);
    // The place's tel is formatted into the body template; the same number is dialled below.
    body.setText(String.format(this.getString(R.string.place_phone_alert_body_template), this.getPlace().getTel()));
    Button phoneButton = (Button) layout.findViewById(R.id.phone_button);
    phoneButton.setOnClickListener(view -> {
      try
      {
        this.hideAlert();

        // ACTION_DIAL opens a dialer with the number filled in and does not place the call itself.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + this.getPlace().getTel()));
        if (null != AppConfig.getInstance().getMainActivity()) {
          // Sets the main activity's flag just before leaving the app for the dialer.
          AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
        }
        this.startActivity(callIntent);
      } catch (ActivityNotFoundException ex) {
        Log.e(AppUtil.getTag(), "Call failed.", ex);
      }
    });

    Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(v -> this.hideAlert());

    FrameLayout frame = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
    frame.addView(layout);

    alert = layout;
  }

  public void hideAlert()
  {
    // Does nothing when no overlay is shown, so onPause can call it every time.
    if (null == alert) {
      return;
    }

    FrameLayout frame = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
    frame.removeView(alert);

    alert = null;
  }

  /**
   * Opens the place's href in BrowserFragment, labelling its back button with this fragment's
   * title.
   */
  public void presentWeb()
  {
    Bundle bundle = new Bundle();
    bundle.putString("url_string", place.getHref());
    bundle.putString("navigation_back_text", this.getNavigationTitleText());

    BrowserFragment fragment = new BrowserFragment();
    fragment.setArguments(bundle);
    ((BaseContainerFragment)this.getParentFragment()).pushFragment(fragment, true);
  }

  public void presentPlaceMap()
  {
    BaseContainerFragment baseContainerFragment;
    baseContainerFragment = (BaseContainerFragment)this.getParentFragment();
    // Pops this fragment first, so the map replaces the details screen instead of stacking on top
    // of it.
    baseContainerFragment.popFragment();

    Bundle bundle = new Bundle();
    bundle.putParcelable("place", place);
    bundle.putString("navigation_back_text", this.getString(R.string.navigation_back_button_label));

    PlaceMapFragment fragment = new PlaceMapFragment();
    fragment.setArguments(bundle);
    ((BaseContainerFragment)this.getParentFragment()).pushFragment(fragment, true);
  }

  /**
   * Runs the runnable only after both permissions are granted.
   */
  public void validatePermissions(Runnable runnable)
  {
    this.requestPermissions(runnable);
  }

  private void requestPermissions(Runnable runnable)
  {
    // When detached, it returns without running the runnable.
    if (null == this.getActivity()) {
      return;
    }

    String[] permissions = new String[] {
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE,
    };

    // Collects the permissions not yet granted. blockingGet returns at once here because the
    // source is an in-memory list.
    List<String> notGetPermissions = Observable.fromIterable(Arrays.asList(permissions))
    .filter(permission -> {
      return ((MainActivity) this.getActivity()).checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    })
    .toList()
    .blockingGet();

    // When all are already granted, the runnable is posted 500 ms later with no prompt.
    if (notGetPermissions.size() <= 0) {
      // Already Granted.
      handler.postDelayed(runnable, 500);
      return;
    }

    RxPermissions rxPermissions = new RxPermissions(this);
    // The full array is requested. requestEachCombined emits one combined result, granted only if
    // every permission was granted; otherwise the explanation alert is shown and the runnable
    // never runs.
    rxPermissions.requestEachCombined(permissions).subscribe(permission -> {
      if (permission.granted) {
        handler.postDelayed(runnable, 500);
      } else {
        this.presentPermissionAlert();
      }
    });
  }

  private void presentPermissionAlert()
  {
    // The generic alert is used with only its positive button, which just dismisses it.
    LinearLayout layout = (LinearLayout) this.getActivity().getLayoutInflater().inflate(R.layout.jcc_generic_alert, null);
    TextView title = (TextView) layout.findViewById(R.id.title);
    title.setText(this.getString(R.string.alert_title_for_runtime_permission));
    TextView message = (TextView) layout.findViewById(R.id.message);
    message.setText(this.getString(R.string.alert_message_for_runtime_permission));
    Button negativeButton = (Button) layout.findViewById(R.id.negative);
    negativeButton.setVisibility(View.GONE);

    Button positiveButton = (Button) layout.findViewById(R.id.positive);
    positiveButton.setText(this.getString(R.string.alert_title_for_runtime_permission_ok));
    positiveButton.setOnClickListener(view -> {
      this.hideAlert();
    });

      FrameLayout frame = (FrameLayout) this.getActivity().findViewById(android.R.id.content);
    frame.addView(layout);

    alert = layout;
  }

}
