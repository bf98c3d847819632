/*
 * This Application subclass keeps a static reference to itself, set in the constructor, so that
 * the static getInstance and getContext work anywhere once the process has built it. onCreate
 * registers a process lifecycle observer and activity lifecycle callbacks, and these back
 * isAppForeground and isMainActivityForeground. It also holds state shared across the app: the
 * translation token that Translation.getToken reads, the activity list, a lazily created
 * FirebaseAnalytics instance, and the push notification flag and intent.
 */
package jp.minodex.core.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.activeandroid.app.Application;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application {

    private static final String TAG = MainApplication.class.getSimpleName();

    private static MainApplication instance;

    public MainApplication() {
        // The instance is set in the constructor, before attachBaseContext and onCreate run.
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /** ライフサイクル (アプリ起動/終了) 検出用変数 */
    private ApplicationLifecycleObserver lifecycleObserver;

    /** ライフサイクル (MainActivity起動/終了) 検出用変数 */
    private ActivityLifecycleObserver activityLifecycleObserver;

    /** 各Activityを保持する変数 */
    private List<Activity> activities;

    /** GeneralTracker */
    public static int GENERAL_TRACKER = 0;

    /** PROPERTY_ID */
    private static final String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";

    /** FirebaseAnalytics */
    private FirebaseAnalytics firebaseAnalytics;

    private boolean canChangeJCCTabIndexOnPushNotification = false;

    private Intent jccGCMIntent = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // The list exists only from onCreate on; until then getActivities returns null.
        this.activities = new ArrayList<Activity>();

        // アプリ起動時と終了時に呼ばれる処理
        this.lifecycleObserver = new ApplicationLifecycleObserver(getApplicationContext());
        // The observer is added to the process-wide lifecycle, so it sees the whole app move to
        // and from the foreground, not single activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);

        // MainActivityの起動/終了を検出する
        activityLifecycleObserver = new ActivityLifecycleObserver();
        // These callbacks track activity lifecycle events for isMainActivityForeground.
        this.registerActivityLifecycleCallbacks(activityLifecycleObserver);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "onTerminate: ");
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
    }

    /**
     * Null until a setter call; Translation.getToken returns this value without a request whenever
     * it is non-null and the call is not forced.
     */
    private String msTextTranslationToken;

    public String getMsTextTranslationToken() {
        return msTextTranslationToken;
    }

    public void setMsTextTranslationToken(String msTextTranslationToken) {
        this.msTextTranslationToken = msTextTranslationToken;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(this);
    }

    /**
     * new Handler() with no argument binds to the Looper of the thread that initializes this
     * class.
     */
    private static Handler handler = new Handler();

    public static Context getContext() {
        // This relies on instance being set, so it only works after the application object has
        // been constructed.
        return MainApplication.getInstance().getApplicationContext();
    }

    public static Handler getHandler(){
        return handler;
    }

    public boolean isMainActivityForeground() {
        return this.activityLifecycleObserver.isForeground();
    }

    public boolean isAppForeground() {
        return this.lifecycleObserver.isDidMoveForeground();
    }

    public List<Activity> getActivities() {
        return activities;

    }

    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    public FirebaseAnalytics getTracker(){
        // The FirebaseAnalytics instance is created on first use and reused after that.
        if(firebaseAnalytics == null){
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        return firebaseAnalytics;
    }

    public boolean canChangeJCCTabIndexOnPushNotification() {
        return canChangeJCCTabIndexOnPushNotification;
    }

    public void setCanChangeJCCTabIndexOnPushNotification(boolean canChangeJCCTabIndexOnPushNotification) {
        this.canChangeJCCTabIndexOnPushNotification = canChangeJCCTabIndexOnPushNotification;
    }

    public Intent getJccGCMIntent() {
        return jccGCMIntent;
    }

    public void setJccGCMIntent(Intent jccGCMIntent) {
        this.jccGCMIntent = jccGCMIntent;
    }
}
