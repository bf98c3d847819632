/*
 * Android reports each activity's lifecycle here. Only MainActivity instances move the foreground
 * flag. Activities of any type are added to MainApplication's list when created and taken off when
 * destroyed, so the list holds the activities between those two events.
 */
package jp.minodex.core.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import jp.ixsavel.jcsmart.MainActivity;

/**
 * Tells whether MainActivity is in the foreground (true from its onResume to its onPause), and
 * keeps MainApplication's list of living activities.
 */
public class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {

    /**
     * False until MainActivity first resumes; a paused MainActivity counts as background even
     * before it stops.
     */
    private boolean foreground;

    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof MainActivity) foreground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof MainActivity) foreground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Needs MainApplication.getInstance() to return its instance before any activity is
        // created.
        MainApplication.getInstance().getActivities().add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        MainApplication.getInstance().getActivities().remove(activity);
    }
}
