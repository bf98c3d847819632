/*
 * Builds and drives the settings screen: onResume rebuilds every row of the inflated layout
 * through setupLayout. Tapping a row either adds a picker or confirmation overlay straight into
 * the activity's content frame, or opens another screen through MainActivity or the parent
 * container. Picker and toggle changes are written to UserDefaults, and the layout is then rebuilt
 * so each row's text follows the stored values. The overlay fields actionSheet and alert point at
 * whatever is currently attached; hideActionSheet and hideAlert detach them, and onPause calls
 * both. Resetting the launcher icon runs as a chain: a confirm dialog, then restoreComponent, a
 * result dialog, and finally restart, which disables the recorded components and relaunches the
 * app.
 */
package jp.minodex.guide.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.map.TileImageStorage;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.application.JCCUtils;
import jp.minodex.jcc.fragment.JCCBaseFragment;
import jp.minodex.jcc.net.JCCPageFetcher;
import jp.minodex.jcc.net.JCCResponse;
import jp.ixsavel.jcsmart.MainActivity;

/**
 * Uses the fields view and navigationTitleText inherited from JCCBaseFragment; view is assigned in
 * onCreateView and searched by every setup method, so setupLayout must not run before it.
 */
public class PreferenceFragment extends JCCBaseFragment {
  /**
   * Label for the back button, from the "navigation_back_text" argument; null when no arguments
   * were given.
   */
  private String navigationBackText;
  /**
   * Picker overlay currently attached to the activity content frame, or null after
   * hideActionSheet; the radius and limit sheets both use this one field.
   */
  private View actionSheet;
  /**
   * Confirmation overlay used by the cache, location and icon dialogs; hideAlert detaches it and
   * resets it to null, and opening another dialog overwrites the reference.
   */
  private View alert;

  /**
   * Picker labels loaded in onCreateView; each chosen label is also parsed as an integer, so every
   * entry must be a plain number.
   */
  private String[] radiuses;
  private String[] limits;

  /**
   * Index last chosen in each picker, written when that picker stops scrolling.
   */
  private int radiusIndex = 0;
  private int limitIndex = 0;

  /**
   * Copies of the JCCUtils flags taken in onCreateView; the tablet title-tap path can set both to
   * false, and that lasts until the view is created again.
   */
  private Boolean isHiddenServiceList = false;
  private Boolean isHiddenDefaultIcon = false;
  /**
   * Set by onAreaSettingChecked during onResume; it stays false until then, so the area row starts
   * hidden.
   */
  private Boolean hasAreaSetting = false;

  // taps on the title; four taps reveal hidden preferences on tablets
  private int tapCounter = 0;

  /**
   * Component class names to disable in restart; showWillRestoreComponentDialog creates the list
   * and restoreComponent fills it, so restoreComponent needs that dialog to have run first.
   */
  private List<String> componentNameStringsDisabledOnRestart;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without arguments the field stays null, and setupNavigation falls back to the default back
    // label.
    if (getArguments() != null) {
      navigationBackText = getArguments().getString("navigation_back_text");
    }

    radiuses = getResources().getStringArray(R.array.radius);
    limits = getResources().getStringArray(R.array.limit);

    // Inflated with no parent, so its layout params come from the XML alone; the result goes in
    // the inherited view field that all setup methods search.
    view = inflater.inflate(R.layout.preference_fragment, null);
    isHiddenServiceList = JCCUtils.isHiddenServiceList();
    isHiddenDefaultIcon = JCCUtils.isHiddenDefaultIcon();

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Of this listener's callbacks, only onAreaSettingChecked has a body: it stores the
    // area-setting flag, and the others ignore their results.
    JCCPageFetcher fetcher = new JCCPageFetcher(this, new JCCPageFetcher.FetchListener() {
      @Override
      public void onSucceeded(JCCResponse response) {

      }

      @Override
      public void onFailed(Exception error) {

      }

      @Override
      public void onAuthenticated() {

      }

      @Override
      public void onAuthNeeded() {

      }

      @Override
      public void onLinkChecked(Boolean isValid) {

      }

      @Override
      public void onAreaSettingChecked(Boolean hasAreaSetting) {
        PreferenceFragment.this.hasAreaSetting = hasAreaSetting;
      }
    });
    // The lambda ignores its argument and only rebuilds; the area row reads hasAreaSetting, so the
    // rebuild shows the check's result only once onAreaSettingChecked has stored it.
    fetcher.checkHasAreaSetting(hasArea -> PreferenceFragment.this.setupLayout());

    // Builds the screen at once without waiting for the area check, using whatever hasAreaSetting
    // holds now (false on the first resume).
    setupLayout();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Overlays are added to the activity's content frame, not to this fragment's view, so they are
    // removed here or they would stay on screen after leaving.
    hideActionSheet();
    hideAlert();
  }

  // setup layouts
  private void setupLayout() {
    // Each call rewrites texts, visibilities and listeners on the same views, which is why the
    // pickers, cache removal and the area check can all call it again.
    setupNavigation();
    setupPreference();
  }

  private void setupNavigation() {
    LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);

    // center title
    View centerTitleView = navigation.findViewById(R.id.navigation_title);
    navigationTitleText = getString(R.string.preference_initial_title_label);
    TextView centerTitle = centerTitleView.findViewById(R.id.title);

    centerTitle.setText(navigationTitleText);
    // The fourth tap resets the count to 0 and clears both hidden flags, then reruns only
    // setupPreference, since the title needs no change; each setupNavigation call installs a fresh
    // listener but keeps the counter.
    if (AppConfig.TABLET && JCCUtils.hasTablet()) {
      centerTitle.setOnClickListener(view -> {
        tapCounter += 1;
        if (tapCounter >= 4) {
          tapCounter = 0;
          isHiddenServiceList = false;
          isHiddenDefaultIcon = false;
          setupPreference();
        }
      });
    }

    // left button
    View leftButtonView = navigation.findViewById(R.id.left_button);
    ImageView leftImage = leftButtonView.findViewById(R.id.image);
    leftImage.setImageResource(R.drawable.navigation_back_indicator);
    TextView leftTitle = leftButtonView.findViewById(R.id.title);
    // Labels of 6 characters or more fall back to the default; for example "Back" (4 characters)
    // is used as given, while a 10-character title is not.
    if (navigationBackText != null && navigationBackText.length() < 6) {
      leftTitle.setText(navigationBackText);
    } else {
      leftTitle.setText(getString(R.string.navigation_back_button_label));
    }
    leftButtonView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppConfig.getInstance().getMainActivity().onBackPressed();
      }
    });
    // Hidden after all its setup, and every rebuild hides it again.
    leftButtonView.setVisibility(android.view.View.GONE);
  }

  private void setupPreference() {
    // station select
    LinearLayout stationView = view.findViewById(R.id.pref_station);
    LinearLayout stationContentView = stationView.findViewById(R.id.content_view);

    TextView stationHeaderView = stationView.findViewById(R.id.header);
    stationHeaderView.setVisibility(View.GONE);

    TextView stationValueView = stationView.findViewById(R.id.value);
    stationValueView.setText(getString(R.string.jcc_select_title));

    TextView stationFooterView = stationView.findViewById(R.id.footer);
    stationFooterView.setText(getString(R.string.jcc_select_footer));

    stationFooterView.setVisibility(View.GONE);
    // The station row shows unless the service list is hidden; its footer is hidden in both cases.
    stationView.setVisibility(isHiddenServiceList ? View.GONE : View.VISIBLE);

    // Assumes the host activity is MainActivity; the cast throws ClassCastException otherwise.
    stationContentView.setOnClickListener(v -> {
      ((MainActivity) getActivity()).presentJCCSelect();
    });

    // area select
    LinearLayout areaView = view.findViewById(R.id.pref_area);
    LinearLayout areaContentView = areaView.findViewById(R.id.content_view);

    TextView areaHeaderView = areaView.findViewById(R.id.header);
    areaHeaderView.setVisibility(View.GONE);

    TextView areaValueView = areaView.findViewById(R.id.value);
    areaValueView.setText(getString(R.string.jcc_area_title));

    TextView areaFooterView = areaView.findViewById(R.id.footer);
    areaFooterView.setText(getString(R.string.jcc_area_footer));

    // Driven only by the area check's result, not by the hidden-rows flags.
    areaView.setVisibility(hasAreaSetting ? View.VISIBLE : View.GONE);

    areaContentView.setOnClickListener(v -> {
      ((MainActivity) getActivity()).presentJCCArea();
    });

    // icon select
    LinearLayout iconView = view.findViewById(R.id.pref_icon);
    LinearLayout iconContentView = iconView.findViewById(R.id.content_view);

    TextView iconHeaderView = iconView.findViewById(R.id.header);
    iconHeaderView.setVisibility(View.GONE);

    TextView iconValueView = iconView.findViewById(R.id.value);
    iconValueView.setText(getString(R.string.jcc_icon_title));

    TextView iconFooterView = iconView.findViewById(R.id.footer);
    iconFooterView.setText(getString(R.string.jcc_icon_footer));

    // The icon row appears only when a non-null, non-empty component name is stored and the
    // default icon is not hidden; for example a null name gives GONE.
    String componentName = JCCUserDefaults.getInstance().getJCCComponentName();
    iconView.setVisibility((componentName == null || componentName.length() <= 0 || isHiddenDefaultIcon) == false ? View.VISIBLE : View.GONE);

    // Starts the reset chain: confirm, restore, result, restart.
    iconContentView.setOnClickListener(v -> {
      showWillRestoreComponentDialog();
    });

    // radius
    LinearLayout radiusView = (LinearLayout) view.findViewById(R.id.pref_radius);
    LinearLayout radiusContentView = radiusView.findViewById(R.id.content_view);

    TextView radiusHeaderView = radiusView.findViewById(R.id.header);
    radiusHeaderView.setText(getString(R.string.preference_header_radius));

    TextView radiusValueView = radiusView.findViewById(R.id.value);
    // Shows the stored radius rather than a picker label; the text changes only when setupLayout
    // reruns after a selection.
    radiusValueView.setText(String.format(getString(R.string.preference_value_radius), UserDefaults.getInstance().getRadius()));

    TextView radiusFooterView = radiusView.findViewById(R.id.footer);
    radiusFooterView.setText(getString(R.string.preference_footer_radius));

    ImageView radiusIndicator = radiusView.findViewById(R.id.accessory_disclosure_indicator);
    radiusIndicator.setVisibility(View.GONE);

    radiusContentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.presentRadiusActionSheet();
      }
    });

    // limit
    LinearLayout limitView = (LinearLayout) view.findViewById(R.id.pref_limit);
    LinearLayout limitContentView = limitView.findViewById(R.id.content_view);

    TextView limitHeaderView = limitView.findViewById(R.id.header);
    limitHeaderView.setText(getString(R.string.preference_header_limit));

    TextView limitValueView = limitView.findViewById(R.id.value);
    limitValueView.setText(String.format(getString(R.string.preference_value_limit), UserDefaults.getInstance().getLimit()));

    TextView limitFooterView = limitView.findViewById(R.id.footer);
    limitFooterView.setText(getString(R.string.preference_footer_limit));

    ImageView limitIndicator = limitView.findViewById(R.id.accessory_disclosure_indicator);
    limitIndicator.setVisibility(View.GONE);

    limitContentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.presentLimitActionSheet();
      }
    });

    // use significant location monitoring
    LinearLayout significantLocationView = view.findViewById(R.id.pref_use_significant_location_change_monitoring);
    LinearLayout contentView = significantLocationView.findViewById(R.id.content_view);
    contentView.setBackgroundColor(getResources().getColor(R.color.white));

    TextView significantLocationHeaderView = significantLocationView.findViewById(R.id.header);
    significantLocationHeaderView.setVisibility(View.GONE);

    TextView significantLocationValueView = significantLocationView.findViewById(R.id.value);
    significantLocationValueView.setText(getString(R.string.preference_value_use_significant_location_change_monitoring));

    TextView significantLocationFooterView = significantLocationView.findViewById(R.id.footer);
    significantLocationFooterView.setText(getString(R.string.preference_footer_use_significant_location_change_monitoring));

    ImageView significantLocationIndicator = significantLocationView.findViewById(R.id.accessory_disclosure_indicator);
    significantLocationIndicator.setVisibility(View.GONE);

    ToggleButton significantToggle = significantLocationView.findViewById(R.id.toggle);
    significantToggle.setVisibility(View.VISIBLE);
    // Turning the toggle on saves at once; turning it off saves nothing yet and asks for
    // confirmation, so the stored value stays true until the alert's confirm button writes false.
    significantToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(isChecked);
        } else {
          // confirm to stop
          PreferenceFragment.this.presentSignificantLocationAlert();
        }
      }
    });
    // Set after the listener is attached, so any state change here fires it: restoring a stored
    // true writes true back, and a change to false opens the confirmation alert.
    significantToggle.setChecked(UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring());

    // safety
    LinearLayout safetyView = (LinearLayout) view.findViewById(R.id.pref_safety);
    LinearLayout safetyContentView = safetyView.findViewById(R.id.content_view);

    TextView safetyHeaderView = safetyView.findViewById(R.id.header);
    safetyHeaderView.setVisibility(View.GONE);

    TextView safetyValueView = safetyView.findViewById(R.id.value);
    safetyValueView.setText(getString(R.string.preference_value_safety));

    TextView safetyFooterView = safetyView.findViewById(R.id.footer);
    safetyFooterView.setVisibility(View.GONE);

    safetyContentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.presentSafetyEnroll();
      }
    });

    LinearLayout.LayoutParams safetyLayoutParams = (LinearLayout.LayoutParams) safetyView.getLayoutParams();
    // Adds a 4 dp bottom gap below the safety row, converted to pixels for this screen's density;
    // the params object is edited in place.
    safetyLayoutParams.setMargins(0, 0, 0, AppUtil.getPixelByDp(getResources(), 4));

    // home
    LinearLayout homeView = view.findViewById(R.id.pref_home);
    LinearLayout homeContentView = homeView.findViewById(R.id.content_view);
    TextView homeHeaderView = homeView.findViewById(R.id.header);
    homeHeaderView.setVisibility(View.GONE);

    TextView homeValueView = homeView.findViewById(R.id.value);
    homeValueView.setText(getString(R.string.preference_value_home));

    TextView homeFooterView = homeView.findViewById(R.id.footer);
    homeFooterView.setVisibility(View.GONE);

    homeContentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.presentHome();
      }
    });

    // remove cache size
    LinearLayout cacheSizeView = (LinearLayout) view.findViewById(R.id.pref_cache_size);
    // The cache size is read on every rebuild, so after removal the header shows the new size.
    String sizeString = TileImageStorage.getCacheSizeString(getActivity());
    Object[] args = {sizeString};
    LinearLayout cacheSizeContentView = cacheSizeView.findViewById(R.id.content_view);

    TextView cacheSizeHeaderView = cacheSizeView.findViewById(R.id.header);
    cacheSizeHeaderView.setMaxLines(2);
    cacheSizeHeaderView.setText(String.format(getString(R.string.preference_header_cache_size_template), args));

    TextView cacheSizeValueView = cacheSizeView.findViewById(R.id.value);
    cacheSizeValueView.setText(getString(R.string.preference_value_cache_size));

    TextView cacheSizeFooterView = cacheSizeView.findViewById(R.id.footer);
    cacheSizeFooterView.setText(getString(R.string.preference_footer_cache_size));

    ImageView cacheSizeIndicator = cacheSizeView.findViewById(R.id.accessory_disclosure_indicator);
    cacheSizeIndicator.setVisibility(View.GONE);

    cacheSizeContentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.presentRemoveCacheAlert();
      }
    });

    // about the app
    LinearLayout aboutAppView = (LinearLayout) view.findViewById(R.id.pref_about_app);
    LinearLayout aboutAppContentView = aboutAppView.findViewById(R.id.content_view);

    TextView aboutAppHeaderView = aboutAppView.findViewById(R.id.header);
    aboutAppHeaderView.setVisibility(View.GONE);

    TextView aboutAppValueView = aboutAppView.findViewById(R.id.value);
    aboutAppValueView.setText(getString(R.string.preference_value_about_app));

    TextView aboutAppFooterView = aboutAppView.findViewById(R.id.footer);
    aboutAppFooterView.setVisibility(View.GONE);

    aboutAppContentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.presentAboutApp();
      }
    });

    LinearLayout.LayoutParams aboutAppLayoutParams = (LinearLayout.LayoutParams) aboutAppView.getLayoutParams();
    // Same 4 dp bottom gap as the safety row, here below the about-app row.
    aboutAppLayoutParams.setMargins(0, 0, 0, AppUtil.getPixelByDp(getResources(), 4));

    // about the place
    LinearLayout aboutPlaceView = (LinearLayout) view.findViewById(R.id.pref_about_place);
    LinearLayout aboutPlaceContentView = aboutPlaceView.findViewById(R.id.content_view);

    TextView aboutPlaceHeaderView = aboutPlaceView.findViewById(R.id.header);
    aboutPlaceHeaderView.setVisibility(View.GONE);

    TextView aboutPlaceValueView = aboutPlaceView.findViewById(R.id.value);
    aboutPlaceValueView.setText(getString(R.string.preference_value_about_place));

    TextView aboutPlaceFooterView = aboutPlaceView.findViewById(R.id.footer);
    aboutPlaceFooterView.setVisibility(View.GONE);

    aboutPlaceContentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.presentAboutPlace();
      }
    });
  }

  /**
   * popup picker
   */
  private void presentRadiusActionSheet() {
    // Inflated without a parent and added straight to the activity's content FrameLayout, so it
    // covers the whole screen; tapping its backdrop or the close button detaches it.
    actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
    actionSheet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.hideActionSheet();
      }
    });

    TextView title = (TextView) actionSheet.findViewById(R.id.title);
    title.setText(R.string.preference_header_radius);

    ImageButton closeButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.hideActionSheet();
      }
    });

    NumberPicker picker = (NumberPicker) actionSheet.findViewById(R.id.picker);
    // Indices 0..length-1 map one to one onto radiuses, whose strings replace the numbers shown;
    // for example three entries give values 0, 1 and 2.
    picker.setMaxValue(radiuses.length - 1);
    picker.setMinValue(0);
    picker.setDisplayedValues(radiuses);
    picker.setFocusable(true);
    picker.setFocusableInTouchMode(true);
    picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
      @Override
      public void onScrollStateChange(NumberPicker picker, int scrollState) {
        switch(scrollState) {
          // The value is saved only when scrolling settles, so values passed over during a fling
          // are not stored.
          case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
            radiusIndex = picker.getValue();
            // Each radius entry is whole kilometres; Integer.valueOf throws NumberFormatException otherwise.
            UserDefaults.getInstance().setRadius(Integer.valueOf(radiuses[radiusIndex]));
            // Rebuilds the rows so the radius text shows the saved value while the sheet stays
            // open.
            PreferenceFragment.this.setupLayout();
            break;
          default:
            break;
        }
      }
    });

    FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
    contentView.addView(actionSheet);
  }

  private void presentLimitActionSheet() {
    actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
    actionSheet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.hideActionSheet();
      }
    });

    TextView title = (TextView) actionSheet.findViewById(R.id.title);
    title.setText(R.string.preference_header_limit);

    ImageButton closeButton = (ImageButton) actionSheet.findViewById(R.id.close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.hideActionSheet();
      }
    });

    NumberPicker picker = (NumberPicker) actionSheet.findViewById(R.id.picker);
    picker.setMaxValue(limits.length - 1);
    picker.setMinValue(0);
    picker.setDisplayedValues(limits);
    picker.setFocusable(true);
    picker.setFocusableInTouchMode(true);
    picker.setOnScrollListener((picker1, scrollState) -> {
      switch(scrollState) {
        case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
          limitIndex = picker1.getValue();
          // Parsed the same way as the radius entries, so a non-numeric limit label throws here.
          UserDefaults.getInstance().setLimit(Integer.valueOf(limits[limitIndex]));
          PreferenceFragment.this.setupLayout();
          break;
        default:
          break;
      }
    });

    FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
    contentView.addView(actionSheet);
  }

  private void hideActionSheet() {
    FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
    // Called from the sheet's backdrop, its close button and onPause.
    contentView.removeView(actionSheet);

    // release retain memory
    actionSheet = null;
  }

  private void presentSafetyEnroll() {
    // Navigation goes through the MainActivity held by AppConfig rather than through getActivity.
    AppConfig.getInstance().getMainActivity().presentSafetyEdit();
  }

  private void presentHome() {
    AppConfig.getInstance().getMainActivity().presentPreferenceHome(null);
  }

  private void presentAboutApp() {
    Bundle args = new Bundle();
    // Pushed onto the parent container with an empty argument bundle; the parent fragment must be
    // a BaseContainerFragment or the cast throws.
    PreferenceAboutAppFragment containedFragmentController = new PreferenceAboutAppFragment();
    containedFragmentController.setArguments(args);
    ((BaseContainerFragment) getParentFragment()).pushFragment(containedFragmentController,true);
  }

  private void presentAboutPlace() {
    String urlString = URLStringFactory.URLStringForAboutPlace();
    // Without a URL the tap does nothing.
    if (urlString == null) return;

    Bundle args = new Bundle();
    // The URL and title are passed to BrowserFragment as arguments under these keys.
    args.putString("url_string", urlString);
    args.putString("navigation_title_text", getString(R.string.preference_value_about_place));

    BrowserFragment containedFragmentController = new BrowserFragment();
    containedFragmentController.setArguments(args);
    ((BaseContainerFragment) getParentFragment()).pushFragment(containedFragmentController, true);
  }

  private void presentRemoveCacheAlert() {
    alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.preference_remove_cache_alert, null);
    Button changeButton = (Button) alert.findViewById(R.id.change_button);
    changeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The overlay is removed before the cache is cleared; setupLayout then re-reads the size
        // for the header.
        PreferenceFragment.this.hideAlert();
        TileImageStorage.removeCache(getActivity());
        PreferenceFragment.this.setupLayout();
      }
    });

    Button cancelButton = (Button) alert.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.hideAlert();
      }
    });

    FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
    contentView.addView(alert);
  }

  private void presentSignificantLocationAlert() {
    alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.preference_significant_location_alert, null);

    Button changeButton = (Button) alert.findViewById(R.id.change_button);
    changeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.hideAlert();
        // Saved before anything is stopped; the service is stopped only if MainActivity exists and
        // reports it running, and the location manager is then stopped, prepared against the
        // activity and started again, in that order.
        UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(false);
        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isSignificantLocationChangeServiceRunning()) {
          AppConfig.getInstance().getMainActivity().stopService();
          CoreLocationManager.getInstance().stop();
          CoreLocationManager.getInstance().prepare(AppConfig.getInstance().getMainActivity());
          CoreLocationManager.getInstance().start();
        }
      }
    });

    Button cancelButton = (Button) alert.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PreferenceFragment.this.hideAlert();
        // Cancel undoes the toggle: it stores true and re-checks the toggle in the current view,
        // which fires its listener with true and writes true again.
        UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(true);
        LinearLayout significantLocationView = PreferenceFragment.this.view.findViewById(R.id.pref_use_significant_location_change_monitoring);
        ToggleButton toggle = significantLocationView.findViewById(R.id.toggle);
        toggle.setChecked(true);
      }
    });

    FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
    contentView.addView(alert);
  }

  public void hideAlert() {
    // Returns early when nothing is shown, so onPause and the dialog chains can call it at any
    // time.
    if (alert == null) return;

    FrameLayout contentView = (FrameLayout) getActivity().findViewById(android.R.id.content);
    contentView.removeView(alert);
    alert = null;
  }

  // reset icon to default
  private void showWillRestoreComponentDialog() {
    // A new list each time the dialog opens, so names recorded by an earlier unfinished reset are
    // dropped.
    componentNameStringsDisabledOnRestart = new ArrayList<>();
    alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.jcc_generic_alert, null);
    ((TextView) alert.findViewById(R.id.title)).setText(getString(R.string.alert_title_for_app_icon));
    ((TextView) alert.findViewById(R.id.message)).setText(getString(R.string.alert_message_for_app_icon_back));
    ((Button) alert.findViewById(R.id.negative)).setText(getString(R.string.alert_title_for_app_icon_negative));
    ((Button) alert.findViewById(R.id.negative)).setOnClickListener(view -> {
      hideAlert();
    });
    ((Button) alert.findViewById(R.id.positive)).setText(getString(R.string.alert_title_for_app_icon_positive));
    ((Button) alert.findViewById(R.id.positive)).setOnClickListener(view -> {
      // Order matters because all dialogs share alert: hideAlert must detach this dialog before
      // showDidRestoreComponentDialog assigns the next one, or the new dialog would be removed
      // instead.
      restoreComponent();
      hideAlert();
      showDidRestoreComponentDialog();
    });
    ((FrameLayout) getActivity().findViewById(android.R.id.content)).addView(alert);
  }

  private void showDidRestoreComponentDialog() {
    String componentName = JCCUserDefaults.getInstance().getJCCComponentName();
    String appResourceDirName = JCCUtils.getAppResourceDirName();
    // The fallback applies when either value is null, for example after restoreComponent has
    // cleared the stored name. "jp.ixsavel.demo0" becomes "jp_ixsavel_demo0", so the lookup is
    // "ic_launcher_jp_ixsavel_demo0".
    String resourceName = componentName != null && appResourceDirName != null ? appResourceDirName : "jp.ixsavel.demo0";
    resourceName = resourceName.replace('.', '_');
    // getIdentifier returns 0 when no mipmap has this name.
    int resourceId = getResources().getIdentifier("ic_launcher_" + resourceName, "mipmap", getActivity().getPackageName());

    alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.jcc_generic_alert, null);
    ((TextView) alert.findViewById(R.id.title)).setText(getString(R.string.alert_title_for_app_icon));
    ((TextView) alert.findViewById(R.id.message)).setText(getString(R.string.alert_message_for_app_icon_changed));
    ((ImageView) alert.findViewById(R.id.image)).setImageResource(resourceId);
    ((Button) alert.findViewById(R.id.negative)).setVisibility(View.GONE);
    ((Button) alert.findViewById(R.id.positive)).setText(getString(R.string.alert_title_for_app_icon_changed_ok));
    ((Button) alert.findViewById(R.id.positive)).setOnClickListener(view -> {
      // The result dialog has only a positive button, so closing it always leads to restart.
      hideAlert();
      restart();
    });
    ((FrameLayout) getActivity().findViewById(android.R.id.content)).addView(alert);
  }

  private void restoreComponent() {
    String appResourceDirName = JCCUtils.getAppResourceDirName();
    // Does nothing without a context or a resource directory name; the stored name is then not
    // cleared, and restart still relaunches that stored component.
    if (getContext() != null && appResourceDirName != null) {
      PackageManager packageManager = getContext().getPackageManager();
      String packageName = getContext().getPackageName();
      String componentNameString = JCCUserDefaults.getInstance().getJCCComponentName();
      if (componentNameString != null && componentNameString.length() > 0) {
        // The current alias is only recorded here; disabling it waits until restart, while the
        // default entry is enabled at once.
        componentNameStringsDisabledOnRestart.add(componentNameString);
      }
      String defaultComponentName = packageName + ".MainActivity_default";
      ComponentName componentName = new ComponentName(packageName, defaultComponentName);
      // COMPONENT_ENABLED_STATE_DEFAULT returns the default entry to its manifest setting, and
      // DONT_KILL_APP keeps the process alive so the result dialog can still show.
      packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
      JCCUserDefaults.getInstance().setJCCComponentName(null);
    }
  }

  private void restart() {
    // Disables each recorded alias, then empties the list so a second restart does not repeat
    // them.
    if (componentNameStringsDisabledOnRestart != null) {
      PackageManager packageManager = getContext().getPackageManager();
      String packageName = getContext().getPackageName();
      for (String componentNameString : componentNameStringsDisabledOnRestart) {
        ComponentName componentName = new ComponentName(packageName, componentNameString);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      }
      componentNameStringsDisabledOnRestart.clear();
    }

    // Read after restoreComponent, so it is null whenever that method cleared it, and null selects
    // MainActivity below.
    String componentName = JCCUserDefaults.getInstance().getJCCComponentName();

    // Below Android 10 (Q) the relaunch is scheduled with AlarmManager and the activity is
    // finished; from Q on, MainActivity.restartApp handles it with the same component name, which
    // may be null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      Context context =  getActivity().getApplicationContext();
      Intent mStartActivity = new Intent(Intent.ACTION_MAIN);
      mStartActivity.setPackage(context.getPackageName());
      if (componentName == null) {
        componentName = MainActivity.class.getName();
      }
      mStartActivity.setClassName(context.getPackageName(), componentName);
      mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      int mPendingIntentId = 0;
      // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending relaunch for this
      // intent; the alarm fires once, 1000 ms after the current wall-clock time, and wakes the
      // device if needed.
      PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
      AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, mPendingIntent);
      getActivity().finish();
    } else {
      ((MainActivity) getActivity()).restartApp(componentName);
    }
  }
}
