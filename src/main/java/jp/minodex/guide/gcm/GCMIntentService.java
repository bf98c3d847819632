/*
 * Turns the extras of an incoming push intent into either a full-screen dialog or a status-bar
 * notification. onHandleIntent does nothing, so the work happens only when other code calls one of
 * the two public methods with a context and the received intent. Both read the same title, body
 * and id keys, act only when title and body are present, copy the optional ids that are non-null,
 * store the built intent in MainApplication and set the tab-change flag when id is empty. The
 * notification path also steps a counter in AppConfig shared across calls so that up to five
 * notifications show side by side.
 */
package jp.minodex.guide.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.guide.R;
import jp.ixsavel.jcsmart.MainActivity;

public class GCMIntentService extends IntentService
{
	private static final String TAG = "GCMIntentService";


	@Override
	protected void onHandleIntent(Intent intent)
	{
	}

	public GCMIntentService()
	{
		// The name given to IntentService labels its worker thread.
		super(TAG);
	}

	/**
	 * ポップアップ表示
	 * @param context
	 * @param intent
     */
	public void generateLocalDialog(Context context, Intent intent)
	{
		Bundle b = intent.getExtras();
		if(b != null)
		{
			String title 	= b.getString(context.getString(R.string.gcm_key_for_title));
			String body 	= b.getString(context.getString(R.string.gcm_key_for_body));
			String id 		= b.getString(context.getString(R.string.gcm_key_for_id));
			String sid 		= b.getString(context.getString(R.string.gcm_key_for_sid));
			String tid 		= b.getString(context.getString(R.string.gcm_key_for_tid));
			String eid 		= b.getString(context.getString(R.string.gcm_key_for_eid));
			String aid 		= b.getString(context.getString(R.string.gcm_key_for__aid));
			// A message missing either title or body produces no dialog and leaves the
			// MainApplication state untouched.
			if(title != null && body != null)
			{
				Intent alertIntent = new Intent(getBaseContext(), GCMDialogActivity.class);
				// NEW_TASK is required because the activity is started from a service context
				// rather than from an activity.
				alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				alertIntent.putExtra(context.getString(R.string.gcm_key_for_title), title);
				alertIntent.putExtra(context.getString(R.string.gcm_key_for_body), body);
				alertIntent.putExtra(context.getString(R.string.gcm_key_for_id), id);
				if(sid != null)
					alertIntent.putExtra(context.getString(R.string.gcm_key_for_sid), sid);
				if(tid != null)
					alertIntent.putExtra(context.getString(R.string.gcm_key_for_tid), tid);
				if(eid != null)
					alertIntent.putExtra(context.getString(R.string.gcm_key_for_eid), eid);
				if(aid != null)
					alertIntent.putExtra(context.getString(R.string.gcm_key_for__aid), aid);
				// The flag is only ever set to true here: a null or empty id, such as "", enables
				// tab changing, while a non-empty id leaves the earlier value.
				if(!(id != null && id.length() > 0))
					MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(true);
				// This stored intent is what the dialog's cancel button resets to null.
				MainApplication.getInstance().setJccGCMIntent(alertIntent);
				getBaseContext().startActivity(alertIntent);
			}
		}
	}

	/**
	 * OSのステータスバーに通知を行う
	 * @param context
	 * @param intent
     */
	public void generateLocalNotification(Context context, Intent intent)
	{
		Bundle b = intent.getExtras();
		if(b != null)
		{
			String title 	= b.getString(context.getString(R.string.gcm_key_for_title));
			String body 	= b.getString(context.getString(R.string.gcm_key_for_body));
			String id 		= b.getString(context.getString(R.string.gcm_key_for_id));
			String sid 		= b.getString(context.getString(R.string.gcm_key_for_sid));
			String tid 		= b.getString(context.getString(R.string.gcm_key_for_tid));
			String eid 		= b.getString(context.getString(R.string.gcm_key_for_eid));
			String aid 		= b.getString(context.getString(R.string.gcm_key_for__aid));
			// Nothing is posted and the counter does not advance when title or body is missing.
			if(title != null && body != null)
			{
				// 一度に複数の通知を表示するとき、通知IDを異なるものにしないと重複してしまうので、
				// 通知IDを1から5まで順番に割り当てる
				if(AppConfig.getInstance().notificationIdentifier >= 5)
					AppConfig.getInstance().notificationIdentifier = 0;
				// The counter runs 1, 2, 3, 4, 5, 1: at 5 it is reset to 0 and then incremented,
				// so the sixth notification reuses ID 1 and replaces the first.
				AppConfig.getInstance().notificationIdentifier++;
				Intent launchIntent = new Intent(context, MainActivity.class);
				// The type extra marks the launch intent as coming from a push, matching what the
				// dialog path sends to MainActivity.
				launchIntent.putExtra(context.getString(R.string.gcm_key_for_type), context.getString(R.string.gcm_value_for_type));
				launchIntent.putExtra(context.getString(R.string.gcm_key_for_title),title);
				launchIntent.putExtra(context.getString(R.string.gcm_key_for_body),body);
				launchIntent.putExtra(context.getString(R.string.gcm_key_for_id),id);
				if(sid != null)
					launchIntent.putExtra(context.getString(R.string.gcm_key_for_sid), sid);
				if(tid != null)
					launchIntent.putExtra(context.getString(R.string.gcm_key_for_tid), tid);
				if(eid != null)
					launchIntent.putExtra(context.getString(R.string.gcm_key_for_eid), eid);
				if(aid != null)
					launchIntent.putExtra(context.getString(R.string.gcm_key_for__aid), aid);
                if(!(id != null && id.length() > 0))
                    MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(true);
                MainApplication.getInstance().setJccGCMIntent(launchIntent);
				// Passes the notification ID along so the launched screen knows which notification
				// opened it.
				launchIntent.putExtra(context.getString(R.string.gcm_key_for_notification_id),AppConfig.getInstance().notificationIdentifier);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Appending the id to the data URI makes intents for different messages unequal
				// when PendingIntents are matched, so they do not share extras.
				launchIntent.setData(Uri.parse(context.getString(R.string.gcm_intent_dummy_uri)+ id));
                Log.e(AppUtil.getTag(), "NID: " + AppConfig.getInstance().notificationIdentifier + " AID:" + id);
                // The counter doubles as the request code, and FLAG_UPDATE_CURRENT replaces the
                // extras of an existing PendingIntent that matches on this code and intent.
                PendingIntent pIntent = PendingIntent.getActivity(context, AppConfig.getInstance().notificationIdentifier, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setTicker(context.getString(R.string.app_name));
				builder.setContentTitle(context.getString(R.string.app_name));
				builder.setContentText(title + " " + body);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentIntent(pIntent);
				builder.setSmallIcon(R.drawable.notification_small_icon);
				builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
				Notification n = builder.build();
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
				// Assigning rather than OR-ing replaces any flags the builder set; auto-cancel
				// removes the notification when it is tapped.
				n.flags = Notification.FLAG_AUTO_CANCEL;
				n.defaults |= Notification.DEFAULT_SOUND;
				n.defaults |= Notification.DEFAULT_VIBRATE;
				// Posting under the counter value replaces whatever notification already shows
				// under that same ID.
				notificationManager.notify(AppConfig.getInstance().notificationIdentifier, n);
			}
		}
	}
}
