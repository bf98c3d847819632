package jp.ixsavel.jcsmart;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.guide.fragment.PreferenceHomeFragment;
import jp.minodex.java.util.Util;
import jp.ixsavel.jcsmart.service.SignificantLocationChangeService;

/**
 * The one activity: a tab bar whose tabs each hold a container fragment, and modal screens
 * presented over the tabs (tag "modal").
 */
public class MainActivity extends AppCompatActivity {

    public interface OnModalCloseListener {
        void onModalClose();
    }

    /** Cookies shared by HttpClient and JCCHttpClient. */
    public CookieManager cookieManager;

    /** Set before starting another app's activity, so coming back is not taken as a new start. */
    public boolean willStartOtherActivity = false;

    public boolean canFetchCommonsIndex = true;

    public boolean isShowingRuntimePermissionAlert = false;

    private boolean networkConnected = true;

    private ConnectivityManager.NetworkCallback networkCallback;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private LinearLayout tabBar;

    private FrameLayout tabContent;

    private final List<BaseContainerFragment> tabContainers = new ArrayList<>();

    private final List<View> tabContentViews = new ArrayList<>();

    private int currentTabIndex = -1;

    private final Map<Fragment, OnModalCloseListener> modalCloseListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.getInstance().setMainActivity(this);
        cookieManager = HttpClient.getCookieManager();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabBar = findViewById(R.id.tab_bar);
        tabContent = findViewById(R.id.tab_content);

        if (AppConfig.getInstance().getHostname() == null) {
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));
        }
        try {
            UserDefaults.getInstance().migrate();
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "migrate: ", e);
        }
        CoreLocationManager.getInstance().prepare(this);
        CoreMotionManager.getInstance().prepare(this);

        registerNetworkCallback();

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                OnModalCloseListener listener = modalCloseListeners.remove(f);
                if (listener != null) listener.onModalClose();
            }
        }, false);

        keepPushExtras(getIntent());
        requestRuntimePermissions();
        startSignificantLocationChangeService();
    }

    @Override
    protected void onDestroy() {
        if (significantLocationChangeService != null) unbindService(significantLocationChangeServiceConnection);
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        if (AppConfig.getInstance().getMainActivity() == this) {
            AppConfig.getInstance().setMainActivity(null);
        }
        super.onDestroy();
    }

    // --------------------------------------------------------------------------------
    // Network
    // --------------------------------------------------------------------------------

    public boolean isNetworkConnected() {
        return networkConnected;
    }

    private void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        networkConnected = info != null && info.isConnected();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                handler.post(() -> setNetworkConnected(true));
            }

            @Override
            public void onLost(@NonNull Network network) {
                handler.post(() -> setNetworkConnected(false));
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    private void setNetworkConnected(boolean connected) {
        if (networkConnected == connected) return;
        networkConnected = connected;
        for (BaseContainerFragment container : tabContainers) {
            if (container.isAdded()) {
                container.sendNetworkConnectivityChangedFlagToFirstFragment(connected);
            }
        }
    }

    // --------------------------------------------------------------------------------
    // Tabs
    // --------------------------------------------------------------------------------

    /** Adds a tab whose content is the given container; the first tab added is shown. */
    public void addTab(String title, BaseContainerFragment container) {
        final int index = tabContainers.size();
        FrameLayout content = new FrameLayout(this);
        content.setId(View.generateViewId());
        content.setVisibility(View.GONE);
        tabContent.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tabContentViews.add(content);
        tabContainers.add(container);

        TextView button = (TextView) getLayoutInflater().inflate(R.layout.tab_bar_button, tabBar, false);
        button.setText(title);
        button.setOnClickListener(v -> selectTab(index));
        tabBar.addView(button);

        getSupportFragmentManager().beginTransaction()
                .add(content.getId(), container, "tab" + index)
                .commitNowAllowingStateLoss();
        if (currentTabIndex < 0) selectTab(index);
    }

    public void selectTab(int index) {
        currentTabIndex = index;
        for (int i = 0; i < tabContentViews.size(); i++) {
            tabContentViews.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
            tabBar.getChildAt(i).setSelected(i == index);
        }
    }

    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    public BaseContainerFragment getCurrentTabContainer() {
        return currentTabIndex < 0 ? null : tabContainers.get(currentTabIndex);
    }

    public List<BaseContainerFragment> getTabContainers() {
        return tabContainers;
    }

    public void presentTab() {
        tabBar.setVisibility(View.VISIBLE);
    }

    public void hideTab() {
        tabBar.setVisibility(View.GONE);
    }

    // --------------------------------------------------------------------------------
    // Modal
    // --------------------------------------------------------------------------------

    /** Shows a screen over the tabs, tagged "modal"; listener (may be null) is called when it goes. */
    public void presentModal(Fragment fragment, OnModalCloseListener listener) {
        if (listener != null) modalCloseListeners.put(fragment, listener);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.modal_container, fragment, "modal")
                .commitNowAllowingStateLoss();
    }

    public Fragment getModal() {
        return getSupportFragmentManager().findFragmentByTag("modal");
    }

    public void dismissModal(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
    }

    /**
     * Back: pops the open modal's container, else removes the modal, else pops the current tab's
     * container, else leaves the app.
     */
    @Override
    public void onBackPressed() {
        Fragment modal = getModal();
        if (modal != null) {
            if (!(modal instanceof BaseContainerFragment) || !((BaseContainerFragment) modal).popFragment()) {
                dismissModal(modal);
            }
            return;
        }
        BaseContainerFragment container = getCurrentTabContainer();
        if (container != null && container.popFragment()) {
            return;
        }
        super.onBackPressed();
    }

    /** Reloads the JCC page (filled by the JCC screens). */
    public void refreshJCC() {
    }

    // --------------------------------------------------------------------------------
    // Guide maps (issue 7)
    // --------------------------------------------------------------------------------

    /**
     * The home location screen as a modal, opened on the stored home when there is one. listener
     * (may be null) is told once when it closes, saved, cancelled or backed out of.
     */
    public void presentPreferenceHome(final OnModalCloseListener listener) {
        Bundle args = new Bundle();
        double latitude = UserDefaults.getInstance().getHomeLatitude();
        double longitude = UserDefaults.getInstance().getHomeLongitude();
        if (latitude != -1 && longitude != -1) {
            args.putParcelable("lat_lng", new LatLng(latitude, longitude));
        }
        PreferenceHomeFragment fragment = new PreferenceHomeFragment();
        fragment.setArguments(args);
        final boolean[] closed = {false};
        OnModalCloseListener once = () -> {
            if (closed[0]) return;
            closed[0] = true;
            if (listener != null) listener.onModalClose();
        };
        fragment.setCloseListener(once::onModalClose);
        presentModal(fragment, once);
    }

    /** What the hazard maps show, as a web modal over the bundled page. */
    public void presentHazardLegendBrowser() {
        presentModalWeb(AppUtil.i18nAssetURL("file:///android_asset/hazard_legend.html", this), getString(R.string.map_hazard_desc_title));
    }

    /** Restarts the app through RestartActivity, started from the given launcher component. */
    public void restartApp(String componentName) {
        Intent intent = RestartActivity.createIntent(this);
        intent.putExtra("component_name_string", componentName);
        startActivity(intent);
    }

    // --------------------------------------------------------------------------------
    // Background (issue 9): significant-location service, push extras, runtime permissions
    // --------------------------------------------------------------------------------

    private SignificantLocationChangeService significantLocationChangeService;

    private final ServiceConnection significantLocationChangeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            significantLocationChangeService = ((SignificantLocationChangeService.SignificantLocationChangeServiceBinder) service).getService();
            significantLocationChangeService.schedule();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            significantLocationChangeService = null;
        }
    };

    /** Starts and binds the service (which then schedules its alarm) while the setting is on. */
    public void startSignificantLocationChangeService() {
        if (!UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) return;
        Intent intent = new Intent(getApplicationContext(), SignificantLocationChangeService.class);
        startService(intent);
        bindService(intent, significantLocationChangeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isSignificantLocationChangeServiceRunning() {
        return significantLocationChangeService != null;
    }

    /** Cancels the alarm, unbinds and stops the significant-location service. */
    public void stopService() {
        if (significantLocationChangeService != null) {
            significantLocationChangeService.cancel();
            unbindService(significantLocationChangeServiceConnection);
            significantLocationChangeService = null;
        }
        stopService(new Intent(getApplicationContext(), SignificantLocationChangeService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        keepPushExtras(intent);
    }

    /** Keeps a push intent's extras for JCCPageFragment's auto transition once the page is built. */
    private void keepPushExtras(Intent intent) {
        if (intent != null && getString(R.string.gcm_value_for_type).equals(intent.getStringExtra(getString(R.string.gcm_key_for_type)))) {
            MainApplication.getInstance().setJccGCMIntent(intent);
        }
    }

    private final List<String> grantedRuntimePermissions = new ArrayList<>();

    private final List<String> deniedRuntimePermissions = new ArrayList<>();

    private final Util.PermissionResultListener runtimePermissionResultListener = new Util.PermissionResultListener() {
        @Override
        public List<String> getDeniedPermisssions() {
            return deniedRuntimePermissions;
        }

        @Override
        public List<String> getGrantedPermisssions() {
            return grantedRuntimePermissions;
        }

        @Override
        public void onGranted(String permission) {
            grantedRuntimePermissions.add(permission);
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // background location is asked on its own, after the foreground one
                isShowingRuntimePermissionAlert = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
                Util.requestPermission(MainActivity.this, backgroundLocationPermissionLauncher, Manifest.permission.ACCESS_BACKGROUND_LOCATION, this);
            } else if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                // the service can now run in the foreground
                startSignificantLocationChangeService();
            }
        }

        @Override
        public void onDenied(String permission) {
            deniedRuntimePermissions.add(permission);
        }
    };

    private final ActivityResultLauncher<String[]> runtimePermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                isShowingRuntimePermissionAlert = false;
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    if (entry.getValue()) runtimePermissionResultListener.onGranted(entry.getKey());
                    else runtimePermissionResultListener.onDenied(entry.getKey());
                }
            });

    private final ActivityResultLauncher<String> backgroundLocationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                isShowingRuntimePermissionAlert = false;
                if (granted) runtimePermissionResultListener.onGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                else runtimePermissionResultListener.onDenied(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            });

    /** Asks for location (and, from Android 13, notifications); isShowingRuntimePermissionAlert while asking. */
    private void requestRuntimePermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        if (Build.VERSION.SDK_INT >= 33) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) isShowingRuntimePermissionAlert = true;
        }
        Util.requestPermissions(this, runtimePermissionsLauncher, permissions, runtimePermissionResultListener);
    }
}
