/*
 * Lets the user pick a station from a list downloaded over HTTP, saves the choice, and then offers
 * to switch which launcher component of the app is enabled, with its matching icon, before
 * restarting the app. On its first resume the screen calls fetch, which downloads on a background
 * thread and posts back through the handler to build the list and, if the stored terms flag is
 * still false, open the terms page. Later resumes rebuild the list from the cached response.
 * saveStation leads to a chain of overlay dialogs that share the alert field and the
 * componentNameStringsDisabledOnRestart list. restart consumes that list, disables the components
 * in it and relaunches the app.
 */
package jp.minodex.jcc.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCSelectAdapter;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.application.JCCUtils;
import jp.minodex.jcc.net.JCCURLStringFactory;
import jp.ixsavel.jcsmart.MainActivity;
import jp.ixsavel.jcsmart.service.SignificantLocationChangeService;

import org.json.JSONObject;

public class JCCSelectFragment extends JCCBaseFragment
{
    private static final String TAG = JCCSelectFragment.class.getSimpleName();

    public static JCCSelectFragment newInstance()
    {
        return new JCCSelectFragment();
    }


    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it. fetch
     * and saveStation use it to move their results onto that thread before touching views.
     */
    Handler handler = new Handler();
    JCCSelectAdapter adapter;
    /**
     * Raw station-list response. It stays null until a fetch succeeds and is written from the
     * fetch thread. onResume, setupList and presentJCCTerm all branch on it being null.
     */
    String response;

    /**
     * Set by saveStation and cleared only in restart. This makes taps on a station ignored from
     * the start of a save until the app is relaunched.
     */
    boolean isSaving = false;

    //+++++++++++++++++++++++ Life Cycle
    //+++++++++++++++++++++++ Life Cycle
    //+++++++++++++++++++++++ Life Cycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);

        Bundle bundle = getArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The result is kept in the inherited view field. setupNavigation, setupList and both
        // indicator methods look up their child views there.
        view = inflater.inflate(R.layout.jcc_select_fragment, null);

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        setupNavigation();
        // Only a resume with no cached response fetches. Later resumes just rebind the list from
        // the cached response, so fetch's automatic terms check does not run again from here.
        if (response == null)
        {
            fetch();
        }
        else
        {
            setupList();
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }


    //+++++++++++++++++++++++ Implement
    //+++++++++++++++++++++++ Implement
    //+++++++++++++++++++++++ Implement


    public void setupNavigation()
    {
        // getString and the resource lookups below need the fragment to be attached.
        if (isAdded() == false) return;

        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);

        //タイトル
        navigationTitleText = getString(R.string.jcc_select_title);
        ((TextView) navigation.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title)).setText(navigationTitleText);

        //閉じるボタン
        View leftButton = navigation.findViewById(R.id.left_button);
        ((TextView) leftButton.findViewById(androidx.media.R.id.title)).setText(getString(R.string.jcc_select_navigation_left_label));
        leftButton.setOnClickListener(v -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
            return;
        });
        // With no station stored yet, the close button is disabled and made invisible. The
        // first-run user cannot leave through it before choosing a station.
        if (JCCUserDefaults.getInstance().getJCCStation() == null)
        {
            leftButton.setEnabled(false);
            leftButton.setVisibility(View.INVISIBLE);
        }

        View rightButton = navigation.findViewById(R.id.right_button);
        ((TextView) rightButton.findViewById(androidx.media.R.id.title)).setText(getString(R.string.jcc_select_navigation_right_label));
        // Reopens the terms page on demand. The tap does nothing while response is still null.
        rightButton.setOnClickListener(v -> {
            presentJCCTerm();
        });
    }


    private void setupList()
    {
        if (isAdded() == false) return;
        // Nothing to show until fetch has stored a response.
        if (response == null) return;

        // The adapter is created once and reused across resumes. setResponse feeds it the current
        // response each time.
        if (adapter == null)
        {
            adapter = new JCCSelectAdapter(this);
        }
        adapter.setResponse(response);

        ColorDrawable div = new ColorDrawable(getResources().getColor(R.color.light_gray));
        AmazingListView list = (AmazingListView) view.findViewById(R.id.listView);
        list.setDivider(div);
        list.setDividerHeight(1);
        // Inflated against the list but not attached, so that the list can show it as its pinned
        // section header.
        list.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, list, false));
        list.setItemsCanFocus(false);
        list.setAdapter(adapter);
    }


    /**
     * Shows the indicator and downloads on a new thread. response is assigned before the post, so
     * the posted setupList sees it. On any exception only the indicator is hidden: response stays
     * null, and the next onResume tries again.
     */
    private void fetch()
    {
        presentIndicator();
        new Thread(() ->
        {
            try
            {
                String url = JCCURLStringFactory.URLForStations();

                Log.e(AppUtil.getTag(), url);
                response = HttpClient.getString(url);

                handler.post(() -> {
                    hideIndicator();

                    setupList();

                    Log.e(AppUtil.getTag(), "fetch: " + (JCCUserDefaults.getInstance().getJCCTerm() ? "true" : "false"));

                    // Opens the terms page automatically only while the stored flag is false.
                    // presentJCCTerm sets the flag to true, so this happens once unless the flag
                    // is reset elsewhere.
                    if (JCCUserDefaults.getInstance().getJCCTerm() == false)
                    {
                        presentJCCTerm();
                    }
                });
            }
            catch (Exception e)
            {
                Log.e(AppUtil.getTag(), "fetch: ", e);
                handler.post(() -> hideIndicator());
            }
        }).start();
    }


    @Override
    public void presentIndicator()
    {
        // view is null before onCreateView has run. In that case the indicator is skipped and a
        // log line is written instead.
        if (view == null)
        {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }

        ActivityIndicatorView indicator = (ActivityIndicatorView)view.findViewById(R.id.activity_indicator_view);
        if (indicator != null)
        {
            indicator.start();
        }
    }


    @Override
    public void hideIndicator()
    {
        if (view == null)
        {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }

        ActivityIndicatorView indicator = (ActivityIndicatorView)view.findViewById(R.id.activity_indicator_view);
        if (indicator != null)
        {
            indicator.stop();
        }
    }


    private void presentJCCTerm()
    {
        // The terms HTML is taken out of the station-list response, so nothing can be shown before
        // a fetch has succeeded.
        if (response == null) return;

        try
        {
            Bundle bundle = new Bundle();
            bundle.putString("html", JCCUtils.getTermHTML(response));
            bundle.putString("navigation_title_text", getString(R.string.jcc_term_title));

            JCCTermFragment fragment = new JCCTermFragment();
            fragment.setArguments(bundle);

            // Uses this fragment's child manager, so the terms page replaces whatever is in
            // jcc_container inside this screen. Because it is added to the back stack, back
            // removes it. commitAllowingStateLoss lets the commit go through even when it arrives
            // from a posted callback after state has been saved.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.jcc_container, fragment);
            transaction.commitAllowingStateLoss();

            // Runs only after a successful commit. If building the arguments or the transaction
            // throws, the flag stays false and the page is offered again on the next fetch.
            JCCUserDefaults.getInstance().setJCCTerm(true);
        }
        catch (Exception e)
        {
            Log.e(AppUtil.getTag(), "presentJCCTerm: ", e);
        }
    }


    /**
     * Ignores calls while a save is under way. Once JCCUtils.updateStation calls back, the rest
     * runs on the handler's thread. It hides the indicator, stores the station's JSON text,
     * enrolls the device token with the current location and opens the component prompt. isSaving
     * is left true here and is cleared only by restart.
     */
    public void saveStation(JSONObject station)
    {
        if (isSaving) return;

        isSaving = true;
        presentIndicator();
        JCCUtils.updateStation(getActivity(), station, () -> {
            handler.post(() -> {
                hideIndicator();

                JCCUserDefaults.getInstance().setJCCStation(station.toString());
                SignificantLocationChangeService.enrollDeviceToken(CoreLocationManager.getInstance().getLocation());

                showWillChangeComponentDialog();
            });
        });
    }


    //++++++++++++++ alert dialog
    //++++++++++++++ alert dialog
    //++++++++++++++ alert dialog


    private LinearLayout alert;
    /**
     * Class names of components to disable when restart runs. changeComponent and restoreComponent
     * add to it, showWillChangeComponentDialog replaces it with an empty list, and restart clears
     * it after use.
     */
    private List<String> componentNameStringsDisabledOnRestart;


    /**
     * Removes the overlay from the activity's content frame. Setting alert to null makes a second
     * call a no-op.
     */
    public void hideAlert()
    {
        if (alert == null) return;

        FrameLayout decorView = (FrameLayout) getActivity().findViewById(android.R.id.content);
        decorView.removeView(((LinearLayout) alert));
        alert = null;
    }


    /**
     * The first prompt after a save. Each alert is a layout added directly on top of the
     * activity's content FrameLayout, not a Dialog. The negative button restarts at once when no
     * alternate component is stored; otherwise it offers to go back to the default. The positive
     * button enables the station's component and then confirms. Starting a new list here means
     * each save queues its own disables.
     */
    private void showWillChangeComponentDialog()
    {
        Log.e(TAG, "showWillChangeComponentDialog: " + MainActivity.class.getName());
        componentNameStringsDisabledOnRestart = new ArrayList<>();

        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.jcc_generic_alert, null);

        ((TextView) alert.findViewById(androidx.media.R.id.title)).setText(getString(R.string.alert_title_for_app_icon));
        ((TextView) alert.findViewById(R.id.message)).setText(getString(R.string.alert_message_for_app_icon));

        ((Button) alert.findViewById(R.id.negative)).setText(getString(R.string.alert_title_for_app_icon_negative));
        ((Button) alert.findViewById(R.id.negative)).setOnClickListener(v -> {
            hideAlert();
            if (JCCUserDefaults.getInstance().getJCCComponentName() == null)
            {
                restart();
            }
            else
            {
                showWillRestoreComponentDialog();
            }
        });

        ((Button) alert.findViewById(R.id.positive)).setText(getString(R.string.alert_title_for_app_icon_positive));
        ((Button) alert.findViewById(R.id.positive)).setOnClickListener(v -> {
            // changeComponent must run before the confirmation, because it stores the new
            // component name that showDidChangeComponentDialog reads to choose the icon.
            changeComponent();
            hideAlert();
            showDidChangeComponentDialog();
        });

        FrameLayout decorView = (FrameLayout) getActivity().findViewById(android.R.id.content);
        decorView.addView(alert);
    }


    private void showDidChangeComponentDialog()
    {
        String currentComponentName = JCCUserDefaults.getInstance().getJCCComponentName();
        String appName = JCCUtils.getAppResourceDirName();
        // A stored component name and a known resource directory name select that name; otherwise
        // a fixed fallback name is used. Dots become underscores, so an appName of "a.b" looks up
        // mipmap ic_launcher_a_b. getIdentifier returns 0 when no such mipmap exists.
        String component = currentComponentName == null || appName == null ? "jp.ixsavel.demo0" : appName;
        component = component.replace('.', '_');
        int id = getResources().getIdentifier("ic_launcher_" + component, "mipmap", getActivity().getPackageName());

        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.jcc_generic_alert, null);

        ((TextView) alert.findViewById(androidx.media.R.id.title)).setText(getString(R.string.alert_title_for_app_icon));
        ((TextView) alert.findViewById(R.id.message)).setText(getString(R.string.alert_message_for_app_icon_changed));

        ((ImageView) alert.findViewById(R.id.image)).setImageResource(id);

        ((Button) alert.findViewById(R.id.negative)).setVisibility(View.GONE);

        ((Button) alert.findViewById(R.id.positive)).setText(getString(R.string.alert_title_for_app_icon_changed_ok));
        ((Button) alert.findViewById(R.id.positive)).setOnClickListener(v -> {
            // OK is the only choice. It closes the overlay and applies the queued disables through
            // restart.
            hideAlert();
            restart();
        });

        FrameLayout decorView = (FrameLayout) getActivity().findViewById(android.R.id.content);
        decorView.addView(alert);
    }


    /**
     * Shown from the change prompt's negative button when an alternate component is already
     * stored. It offers a single button that switches back to the default component.
     */
    private void showWillRestoreComponentDialog()
    {
        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.jcc_generic_alert, null);

        ((TextView) alert.findViewById(androidx.media.R.id.title)).setText(getString(R.string.alert_title_for_app_icon));
        ((TextView) alert.findViewById(R.id.message)).setText(getString(R.string.alert_message_for_app_icon_back));

        ((Button) alert.findViewById(R.id.negative)).setVisibility(View.GONE);

        ((Button) alert.findViewById(R.id.positive)).setText(getString(R.string.alert_title_for_app_icon_back_ok));
        ((Button) alert.findViewById(R.id.positive)).setOnClickListener(v -> {
            // restoreComponent clears the stored name first, so the confirmation that follows
            // finds no name and shows the fallback icon.
            restoreComponent();
            hideAlert();
            showDidRestoreComponentDialog();
        });

        FrameLayout decorView = (FrameLayout) getActivity().findViewById(android.R.id.content);
        decorView.addView(alert);
    }


    private void showDidRestoreComponentDialog()
    {
        // Reuses the change confirmation. Because the stored name is null by now, that dialog
        // picks the fallback icon.
        showDidChangeComponentDialog();
    }


    //change activity

    private void changeComponent()
    {
        // Returns without changes when there is no context or no resource directory name. The new
        // component, for example p.MainActivity_x_y for package p and appName "x.y", is enabled at
        // once. Components to switch off are only queued for restart.
        String appName = JCCUtils.getAppResourceDirName();
        if (getContext() == null || appName == null) return;

        PackageManager packageManager = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        String defaultComponentNameString = packageName + ".MainActivity_default";
        ComponentName defaultComponentName = new ComponentName(packageName, defaultComponentNameString);
        int state = packageManager.getComponentEnabledSetting(defaultComponentName);
        // An enabled or default state means the default component is currently on, so it is queued
        // to be switched off.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
        {
            componentNameStringsDisabledOnRestart.add(defaultComponentNameString);
        }

        String currentComponentName = JCCUserDefaults.getInstance().getJCCComponentName();
        String componentNameString = packageName + ".MainActivity_" + appName.replace('.', '_');
        // The previously stored component is queued only if it is non-empty and differs from the
        // new one. Otherwise restart would disable the component just enabled.
        if (currentComponentName != null && currentComponentName.length() > 0 && currentComponentName.equals(componentNameString) == false)
        {
            componentNameStringsDisabledOnRestart.add(currentComponentName);
        }

        ComponentName componentName = new ComponentName(packageName, componentNameString);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        JCCUserDefaults.getInstance().setJCCComponentName(componentNameString);
    }


    /**
     * The reverse of changeComponent. It queues the stored component for disabling, puts the
     * default component back to its manifest-declared state and clears the stored name.
     */
    private void restoreComponent()
    {
        String appName = JCCUtils.getAppResourceDirName();
        if (getContext() == null || appName == null) return;

        PackageManager packageManager = getContext().getPackageManager();
        String packageName = getContext().getPackageName();

        String currentComponentNameString = JCCUserDefaults.getInstance().getJCCComponentName();
        if (currentComponentNameString != null && currentComponentNameString.length() > 0)
        {
            componentNameStringsDisabledOnRestart.add(currentComponentNameString);
        }

        String defaultComponentNameString = packageName + ".MainActivity_default";
        ComponentName componentName = new ComponentName(packageName, defaultComponentNameString);
        // COMPONENT_ENABLED_STATE_DEFAULT drops any runtime override, so the default component
        // takes the enabled state declared in the manifest.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

        JCCUserDefaults.getInstance().setJCCComponentName(null);
    }


    /**
     * Clears isSaving, then disables every queued component with DONT_KILL_APP and empties the
     * list. It then relaunches on the stored component; a null stored name means the default.
     */
    private void restart()
    {
        isSaving = false;
        // The list is null only if showWillChangeComponentDialog has never run.
        if (componentNameStringsDisabledOnRestart != null)
        {
            PackageManager packageManager = getContext().getPackageManager();
            String packageName = getContext().getPackageName();
            for (String componentNameString : componentNameStringsDisabledOnRestart)
            {
                ComponentName componentName = new ComponentName(packageName, componentNameString);
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            componentNameStringsDisabledOnRestart.clear();
        }

        String componentName = JCCUserDefaults.getInstance().getJCCComponentName();
        // On Android 10 and later the relaunch is handed to MainActivity.restartApp. Older
        // versions schedule an explicit launch and finish the current activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            ((MainActivity) getActivity()).restartApp(componentName);
        }
        else // for 28
        {
            Context context = getActivity().getApplicationContext();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setPackage(context.getPackageName());
            // With no stored component, the launch targets MainActivity's own class name.
            if (componentName == null) componentName = MainActivity.class.getName();
            intent.setClassName(context.getPackageName(), componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Uses request code 0. FLAG_CANCEL_CURRENT cancels any existing matching pending
            // intent before creating this one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Wall-clock alarm set 1000 ms, that is one second, from now. RTC_WAKEUP fires it even
            // if the device is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, pendingIntent);

            getActivity().finish();
        }
    }
}
