/*
 * Turns a push-notification broadcast into an intent for MainActivity. It reads the title, body
 * and id extras and the optional sid, tid, eid and aid extras, using keys from string resources.
 * The type extra is logged but not copied. If MainApplication reports the main activity in the
 * foreground and AppConfig holds it, the activity only disposes the notification. Otherwise
 * MainActivity is started with the rebuilt intent. It also stores the received intent in
 * MainApplication. When the id is missing or empty, it sets the flag that allows the JCC tab index
 * to change.
 */
package jp.ixsavel.jcsmart.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.MainApplication;
import jp.ixsavel.jcsmart.MainActivity;
import jp.ixsavel.jcsmart.R;

public class FCMBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = FCMBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive: " + intent.toString());

        String type = intent.getStringExtra(context.getString(R.string.gcm_key_for_type));
        String title = intent.getStringExtra(context.getString(R.string.gcm_key_for_title));
        String body = intent.getStringExtra(context.getString(R.string.gcm_key_for_body));
        String id = intent.getStringExtra(context.getString(R.string.gcm_key_for_id));
        String sid = intent.getStringExtra(context.getString(R.string.gcm_key_for_sid));
        String tid = intent.getStringExtra(context.getString(R.string.gcm_key_for_tid));
        String eid = intent.getStringExtra(context.getString(R.string.gcm_key_for_eid));
        String aid = intent.getStringExtra(context.getString(R.string.gcm_key_for__aid));

        Log.e(TAG, "onReceive: " + type);
        Log.e(TAG, "onReceive: " + title);
        Log.e(TAG, "onReceive: " + body);
        Log.e(TAG, "onReceive: " + id);
        Log.e(TAG, "onReceive: " + sid);
        Log.e(TAG, "onReceive: " + tid);
        Log.e(TAG, "onReceive: " + eid);
        Log.e(TAG, "onReceive: " + aid);

        Intent jcGCMIntent = new Intent(context, MainActivity.class);
        // The type is the fixed gcm_value_for_type resource, not the incoming type value.
        jcGCMIntent.putExtra(context.getString(R.string.gcm_key_for_type), context.getString(R.string.gcm_value_for_type));
        jcGCMIntent.putExtra(context.getString(R.string.gcm_key_for_title), title);
        jcGCMIntent.putExtra(context.getString(R.string.gcm_key_for_body), body);
        jcGCMIntent.putExtra(context.getString(R.string.gcm_key_for_id), id);
        // Optional fields are copied only when present, so the receiving activity sees the key as
        // absent rather than holding a null value.
        if (sid != null)
            jcGCMIntent.putExtra(context.getString(R.string.gcm_key_for_sid), sid);
        if (tid != null)
            jcGCMIntent.putExtra(context.getString(R.string.gcm_key_for_tid), tid);
        if (eid != null)
            jcGCMIntent.putExtra(context.getString(R.string.gcm_key_for_eid), eid);
        if (aid != null)
            jcGCMIntent.putExtra(context.getString(R.string.gcm_key_for__aid), aid);

        // A null id and an empty id ("") are treated alike, and either one sets the tab-index
        // flag. An id such as "7" leaves the flag untouched.
        if (id == null || id.length() <= 0) {
            MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(true);
        }

        MainApplication.getInstance().setJccGCMIntent(intent);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of its task instead
        // of stacking a new one. NEW_TASK is required when starting from a receiver's context.
        jcGCMIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        jcGCMIntent.addCategory(Intent.CATEGORY_DEFAULT);

        MainActivity activity = AppConfig.getInstance().getMainActivity();
        // Both checks are needed: the foreground flag alone does not guarantee that AppConfig
        // still holds the activity to call.
        if (MainApplication.getInstance().isMainActivityForeground() && activity != null) {
            activity.disposeNotification();
        } else {
            // MainActivity is launched only when the activity is not both held and in the
            // foreground.
            context.startActivity(jcGCMIntent);
        }
    }
}
