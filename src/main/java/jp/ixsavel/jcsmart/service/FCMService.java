/*
 * Handles Firebase tokens and data messages. onNewToken saves the token and enrolls it with
 * SignificantLocationChangeService only when CoreLocationManager already has a location.
 * onMessageReceived posts a system notification through generateLocalNotification, which gets its
 * tap action from getNotificationPendingIntent and getNotificationIntent. On a tablet, when the
 * first tracked activity is a foreground MainActivity, it also asks that activity to refresh JCC.
 * The data keys come from the same string resources that FCMBroadcastReceiver reads, and that
 * receiver handles notification taps below Android 12.
 */
package jp.ixsavel.jcsmart.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.gcm.GCMDialogActivity;
import jp.minodex.java.util.AutoIncrementID;
import jp.minodex.jcc.application.JCCUtils;
import jp.ixsavel.jcsmart.MainActivity;
import jp.ixsavel.jcsmart.R;

/**
 * FCM Service
 *
 */
public class FCMService extends FirebaseMessagingService {

    private static final String TAG = FCMService.class.getSimpleName();

    public FCMService() {
    }

    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "onNewToken: " + token);

        // The token is stored before the location check, so it is kept even when enrollment is
        // skipped.
        UserDefaults.getInstance().setDeviceToken(token);

        // 位置情報がある場合のみデバイストークンを登録する
        if (CoreLocationManager.getInstance().getLocation() != null)
            SignificantLocationChangeService.enrollDeviceToken(CoreLocationManager.getInstance().getLocation());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        // The base context resolves the resource keys and builds the intents below.
        Context context = getBaseContext();

        Log.e(TAG, "onMessageReceived: " + data.toString());

        // システムの通知領域に表示する
        generateLocalNotification(context, data);

        // タブレットでメイン画面が前面にある場合は JCC を更新する
        if (AppConfig.TABLET && JCCUtils.hasTablet() &&
                MainApplication.getInstance().isAppForeground() &&
                MainApplication.getInstance().getActivities().size() > 0 &&
                MainApplication.getInstance().getActivities().get(0) instanceof MainActivity) {
            // The cast relies on the instanceof check on the same first list entry in the
            // condition above.
            MainActivity activity = (MainActivity) MainApplication.getInstance().getActivities().get(0);
            // The refresh happens only when both aid and eid are present. Posting through
            // MainApplication's handler runs it on that handler's thread instead of the Firebase
            // callback thread.
            if (data.get(context.getString(R.string.gcm_key_for__aid)) != null &&
                    data.get(context.getString(R.string.gcm_key_for_eid)) != null) {
                MainApplication.getHandler().post(activity::refreshJCCByPushNotification);
            }
        }
    }

    /**
     * FCM の通知メッセージをダイアログで表示するための処理
     */
    public void generateLocalDialog(Context context, Map<String, String> data) {
        // add local notification
        if (data != null) {
            String title = data.get(context.getString(R.string.gcm_key_for_title));
            String body = data.get(context.getString(R.string.gcm_key_for_body));
            String id = data.get(context.getString(R.string.gcm_key_for_id));
            String sid = data.get(context.getString(R.string.gcm_key_for_sid));
            String tid = data.get(context.getString(R.string.gcm_key_for_tid));
            String eid = data.get(context.getString(R.string.gcm_key_for_eid));
            String aid = data.get(context.getString(R.string.gcm_key_for__aid));
            String detail = data.get("detail");

            if (title != null && body != null) {
                Intent acceptIntent = new Intent(getBaseContext(), GCMDialogActivity.class);
                acceptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                acceptIntent.putExtra(context.getString(R.string.gcm_key_for_title), title);
                acceptIntent.putExtra(context.getString(R.string.gcm_key_for_body), body);
                acceptIntent.putExtra(context.getString(R.string.gcm_key_for_id), id);

                if (sid != null)
                    acceptIntent.putExtra(context.getString(R.string.gcm_key_for_sid), sid);
                if (tid != null)
                    acceptIntent.putExtra(context.getString(R.string.gcm_key_for_tid), tid);
                if (eid != null)
                    acceptIntent.putExtra(context.getString(R.string.gcm_key_for_eid), eid);
                if (aid != null)
                    acceptIntent.putExtra(context.getString(R.string.gcm_key_for__aid), aid);
                if (detail != null)
                    acceptIntent.putExtra("detail", detail);

                if (id == null || id.length() <= 0) {
                    MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(true);
                }

                MainApplication.getInstance().setJccGCMIntent(acceptIntent);
                getBaseContext().startActivity(acceptIntent);
            }
        }
    }

    /**
     * FCM の通知メッセージをシステム通知領域に表示する処理
     */
    public void generateLocalNotification(Context context, Map<String, String> data) {
        // add local notification
        if (data != null) {
            // Only title and body decide whether a notification is shown; the other fields are
            // read later by getNotificationIntent.
            String title = data.get(context.getString(R.string.gcm_key_for_title));
            String body = data.get(context.getString(R.string.gcm_key_for_body));

            // Because this check requires both fields, getNotificationIntent never reaches its
            // null return from this path.
            if (title != null && body != null) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    String appName = AppUtil.getChannelName(this);
                    // The channel is rebuilt on every message. Calling createNotificationChannel
                    // with an existing ID updates its name but does not change the importance the
                    // user already has.
                    NotificationChannel notificationChannel = new NotificationChannel("jp.ixsavel.jcsmart.notification", appName, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.WHITE);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    // A fresh ID per message keeps notifications from replacing one another and
                    // gives each PendingIntent its own request code.
                    int notificationId = AutoIncrementID.getID();
                    PendingIntent pendingIntent = getNotificationPendingIntent(context, data, notificationId);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "jp.ixsavel.jcsmart.notification");
                    builder.setTicker(context.getString(R.string.app_name));
                    builder.setContentTitle(appName);
                    // The app name is the title, and the message title and body are joined by a
                    // newline in both the collapsed text and the expanded big-text style.
                    builder.setContentText(title + "\n" + body);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setContentIntent(pendingIntent);
                    builder.setSmallIcon(R.drawable.notification_small_icon);
                    builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(appName).bigText(title + "\n" + body));
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

                    Notification notification = builder.build();
                    // Assigning flags directly leaves FLAG_AUTO_CANCEL as the only flag, so
                    // tapping the notification dismisses it.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                    // The channel is created before notify because on Android 8 and later a
                    // notification is not shown unless its channel exists.
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.notify(notificationId, notification);
                }
            }
        }
    }

    /**
     * 通知参照用インテントを生成し、通知とPublishするための PendingIntent を生成する。
     */
    private PendingIntent getNotificationPendingIntent(Context context, Map<String, String> data, int notificationId) {
        // This broadcast intent targeting FCMBroadcastReceiver is replaced below when the device
        // runs Android 12 or later.
        Intent intent = getNotificationIntent(context, data, FCMBroadcastReceiver.class);

        // From Android 12 on, the tap opens MainActivity directly, because activity starts from a
        // broadcast receiver reached through a notification are blocked. The intent is also stored
        // in MainApplication when the notification is built, not when it is tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = getNotificationIntent(context, data, MainActivity.class);
            MainApplication.getInstance().setJccGCMIntent(intent);
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent. Android 12
            // requires a mutability flag, which FLAG_IMMUTABLE supplies.
            return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            // Below Android 12, the tap is sent as a broadcast, and FCMBroadcastReceiver decides
            // whether to start MainActivity.
            return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    /***
     * 通知を参照するためのインテントを生成する。
     * タイトルか本文が無い場合は null を返す。
     */
    private Intent getNotificationIntent(Context context, Map<String, String> data, Class<?> cls) {
        String title = data.get(context.getString(R.string.gcm_key_for_title));
        String body = data.get(context.getString(R.string.gcm_key_for_body));
        String id = data.get(context.getString(R.string.gcm_key_for_id));
        String sid = data.get(context.getString(R.string.gcm_key_for_sid));
        String tid = data.get(context.getString(R.string.gcm_key_for_tid));
        String eid = data.get(context.getString(R.string.gcm_key_for_eid));
        String aid = data.get(context.getString(R.string.gcm_key_for__aid));
        String detail = data.get("detail");

        // A message without a title or body yields null, so callers must have checked those fields
        // first.
        if (title == null || body == null)
            return null;

        Intent intent = new Intent(context, cls);
        // A millisecond timestamp as the action makes intents from different messages unequal
        // under Intent.filterEquals. Without it, FLAG_UPDATE_CURRENT could overwrite the extras of
        // an earlier notification's PendingIntent.
        intent.setAction("" + System.currentTimeMillis());
        // The type is the fixed gcm_value_for_type resource; the message's own type key is never
        // read here.
        intent.putExtra(context.getString(R.string.gcm_key_for_type), context.getString(R.string.gcm_value_for_type));
        intent.putExtra(context.getString(R.string.gcm_key_for_title), title);
        intent.putExtra(context.getString(R.string.gcm_key_for_body), body);
        intent.putExtra(context.getString(R.string.gcm_key_for_id), id);

        if (sid != null)
            intent.putExtra(context.getString(R.string.gcm_key_for_sid), sid);
        if (tid != null)
            intent.putExtra(context.getString(R.string.gcm_key_for_tid), tid);
        if (eid != null)
            intent.putExtra(context.getString(R.string.gcm_key_for_eid), eid);
        if (aid != null)
            intent.putExtra(context.getString(R.string.gcm_key_for__aid), aid);
        if (detail != null)
            intent.putExtra("detail", detail);

        // A non-empty id returns the intent untouched. A missing or empty id also sets the
        // tab-index flag, which happens when the notification is built, not when it is tapped.
        if (id != null && id.length() > 0)
            return intent;

        MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(true);
        return intent;
    }
}
