/*
 * Restarts the app in two steps. createIntent records the caller's process ID in an extra and
 * targets this activity in a new task. onCreate finishes the registered main activity's task and
 * kills the process with that ID. After 1500 ms it launches the component named by the
 * "component_name_string" extra, or MainActivity when that extra is absent, then finishes its own
 * task and kills the process it runs in.
 */
package jp.ixsavel.jcsmart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;

/**
 * The Task to restart the application.
 *
 */
public class RestartActivity extends Activity {

    /**
     * Extra key for the PID of the main process
     */
    public final static String EXTRA_MAIN_PID = "jp.ixsavel.jcsmart.MainActivity.main_pid";

    /**
     * Static Intent with MainPID.
     *
     * @return restart intent
     */
    public static Intent createIntent(Context context) {
        Log.e(AppUtil.getTag(), "RESTART: " + context.getPackageName());
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), RestartActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The ID stored here is the one onCreate later passes to Process.killProcess.
        intent.putExtra(EXTRA_MAIN_PID, android.os.Process.myPid());
        return intent;
    }

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        final Intent intent = getIntent();
        // -1 is the fallback when the intent carries no process ID extra.
        int pid = intent.getIntExtra(EXTRA_MAIN_PID, -1);

        // kill the main process.
        Log.e(AppUtil.getTag(), "RESTART: Kill the main process." + pid);

        // The null check covers the case where AppConfig has no main activity registered; only
        // then is the kill done without finishing a task first.
        if (AppConfig.getInstance().getMainActivity() != null)
            AppConfig.getInstance().getMainActivity().finishAndRemoveTask();
        Process.killProcess(pid);

        // wait for closing the main process.
        handler.postDelayed(() -> {
            Context context = getApplicationContext();
            Intent startIntent = new Intent(Intent.ACTION_MAIN);
            startIntent.setPackage(context.getPackageName());
            // This optional extra lets a caller restart into another activity of this package.
            String componentName = intent.getStringExtra("component_name_string");
            if (componentName == null) {
                componentName = MainActivity.class.getName();
            }
            startIntent.setClassName(context.getPackageName(), componentName);
            // NEW_TASK is needed because the start goes through the application context, not an
            // activity.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            Log.e(AppUtil.getTag(), "RESTART: Fire an Intent to restart the app. " + componentName);
            context.startActivity(startIntent);
            Log.e(AppUtil.getTag(), "RESTART: Kill this process.");
            // This process is killed only after startActivity has returned, so the launch request
            // has already been handed off.
            finishAndRemoveTask();
            Process.killProcess(Process.myPid());
        }, 1500);

    }
}
