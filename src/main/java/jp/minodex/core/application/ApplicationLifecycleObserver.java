/*
 * Watches the app-wide lifecycle and forwards foreground and background moves to IntentRepository
 * and JavaScript. The first ON_START only arms a flag; each later ON_START also asks the main
 * activity, if one is registered, to refresh its JCC content. ON_STOP also clears the
 * push-notification state kept in MainApplication. A flag set on resume and cleared on pause
 * reports whether the app is currently active.
 */
package jp.minodex.core.application;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import jp.minodex.core.data.IntentRepository;
import jp.minodex.core.javascript.JavaScript;

public class ApplicationLifecycleObserver implements LifecycleObserver {

    private static String TAG = "ApplicationLifecycleObserver";
    private Context context;
    private boolean didMoveForeground;
    /**
     * Stays false until the first ON_START ends, so the launch start does not trigger a refresh.
     */
    private boolean canRefreshJCCContent;

    public ApplicationLifecycleObserver(Context context) {
        this.context = context;
        didMoveForeground = false;
        canRefreshJCCContent = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Log.e(TAG, "onMoveToForeground: ");
        IntentRepository.applicationWillEnterForeground(context);
        JavaScript.applicationWillEnterForeground(context);
        if (canRefreshJCCContent && AppConfig.getInstance().getMainActivity() != null)
            AppConfig.getInstance().getMainActivity().refreshJCC();
        // Set after the check, so only starts after the first one refresh JCC.
        canRefreshJCCContent = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onMoveToActive() {
        Log.e(TAG, "onMoveToActive: ");
        didMoveForeground = true;
    }

    @OnLifecycleEvent( Lifecycle.Event.ON_PAUSE)
    public void onMoveToRisignActive() {
        Log.e(TAG, "onMoveToRisignActive: ");
        didMoveForeground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        Log.e(TAG, "onMoveToBackground: ");
        IntentRepository.applicationDidEnterBackground(context);
        JavaScript.applicationDidEnterBackground(context);
        MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(false);
        // Drops the stored push intent, so willDoAutoTransition returns false until a new one is
        // stored.
        MainApplication.getInstance().setJccGCMIntent(null);

    }

    /**
     * True between ON_RESUME and ON_PAUSE; false before the first resume.
     */
    public boolean isDidMoveForeground() {
        return didMoveForeground;
    }
}
