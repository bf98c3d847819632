/*
 * Runs a service that keeps itself in the foreground behind a location-typed notification and can
 * schedule a repeating wakeup alarm to SignificantLocationChangeReceiver. It also hosts static
 * helpers that delete a backed-up device token and enroll the current token with the
 * reverse-geocoded prefecture and city. onCreate loads configuration when no hostname is set, and
 * onStartCommand promotes the service to the foreground. schedule and cancel share the sender
 * field, and onDestroy cancels the alarm and asks the main activity to start the service again.
 * enrollDeviceToken sets the AppConfig enrolling flag before any network work and clears it on
 * each exit path shown here.
 */
package jp.ixsavel.jcsmart.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.BootCompletedReceiver;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.log.LogFileWriter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.jcc.net.JCCURLStringFactory;
import jp.ixsavel.jcsmart.R;

import org.json.JSONObject;

public class SignificantLocationChangeService extends Service {

    public static final String ACTION = "SignificantLocationChangeServiceTest5";
    /**
     * Holds the alarm's broadcast PendingIntent; it stays null until schedule runs, so cancel does
     * nothing before that.
     */
    private PendingIntent sender;
    /**
     * Repeation interval in millis.
     */
    private int delay = 20 * 60 * 1000;

    /**
     * This receiver is never registered; onCreate only calls its onReceive directly to load
     * configuration.
     */
    private BootCompletedReceiver bootCompletedReceiver = new BootCompletedReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder whose getService returns this same instance, so bound
        // clients can call schedule and cancel directly.
        return new SignificantLocationChangeServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent resultIntent = new Intent(this, SignificantLocationChangeService.class);
        // Tapping the notification sends an explicit intent back to this service, which runs
        // onStartCommand again.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);  // Creates an explicit intent;

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_small_icon);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(pendingIntent);
        builder.setTicker( getString(R.string.app_name) );
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.service_significant_location_change_notification_body));
        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setLargeIcon(icon);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setOngoing(true);
        // Foreground promotion happens in startMyOwnForeground, which builds its own notification
        // on a dedicated channel.
        startMyOwnForeground();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void startMyOwnForeground(){
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = AppUtil.getChannelName(this);
        String NOTIFICATION_CHANNEL_ID = "jp.ixsavel.jcsmart.service";
        // The channel ID is fixed, so creating the channel on every start reuses the same channel
        // instead of adding new ones.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.WHITE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setContentTitle(channelName)
                .setContentText(getString(R.string.service_significant_location_change_notification_body))
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // From Q on, the service is promoted only when fine, coarse and background permissions
        // are all granted, plus foreground-service-location from Android 14. Otherwise this is
        // only logged and startForeground is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                            &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                            ContextCompat.checkSelfPermission(this,
                                    android.Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            ) {
                Log.e(AppUtil.getTag(), "startMyOwnForeground: Start foreground service.");
                // Notification ID 1 and the location service type match the permissions checked
                // above.
                startForeground(
                        1,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
            }
            else {
                // In this branch no foreground notification is posted; the failure is only logged.
                Log.e(AppUtil.getTag(), "startMyOwnForeground: Can't start foreground service.");
            }

        }
        else{
            // Before Q, startForeground takes no service type and no permission check is made.
            startForeground(1, notification);
        }
    }

    public class SignificantLocationChangeServiceBinder extends Binder {
        public SignificantLocationChangeService getService() {
            return SignificantLocationChangeService.this;
        }
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call the empty onRebind when a client binds again after
        // all clients unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A null hostname is taken to mean configuration has not been loaded yet, so a synthetic
        // BOOT_COMPLETED intent is handed to the receiver synchronously with this service as the
        // context.
        if (AppConfig.getInstance().getHostname() == null) {
            // Fill configurations
            Intent intent = new Intent();
            intent.setAction("android.intent.action.BOOT_COMPLETED");
            bootCompletedReceiver.onReceive(this, intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restart the service after it has been destroyed.
        cancel();
        // The restart request goes through the main activity held by AppConfig; when none is held,
        // this method does nothing more after cancelling the alarm.
        LogFileWriter.getInstance().putString(AppUtil.getTag(), "will restart SignificantLocationChangeService");
        if (AppConfig.getInstance().getMainActivity() != null) {
            AppConfig.getInstance().getMainActivity().startSignificantLocationChangeService();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    public void cancel() {

        // If schedule has never run, there is no alarm to cancel.
        if(sender == null) {
            return;
        }

        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(sender);
    }

    public void schedule() {

        // Clears any alarm left by an earlier schedule call before a new one is set.
        cancel();

        LogFileWriter.getInstance().putString(AppUtil.getTag(), "schedule SignificantLocationChangeReceiver");

        sender = PendingIntent.getBroadcast(this, 0, new Intent(getApplicationContext(), SignificantLocationChangeReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
        // delay is 20 * 60 * 1000 = 1,200,000 ms and is used both as the first offset and as the
        // period. For example, with elapsedRealtime at 5,000,000 the first fire is at 6,200,000
        // and later fires come every 20 minutes, waking the device if needed.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, delay, sender);
    }

    public static void deleteDeviceToken(){
        // Only the backup token is deleted here, never the current token.
        String deviceToken = UserDefaults.getInstance().getDeviceTokenBackup();

        // バックアップがなければ何もしない。
        if(deviceToken == null){
            return;
        }

        // The URL is built on the calling thread, so it is fixed before the request thread starts.
        final String URLString = URLStringFactory.URLStringForDeletingDeviceToken();
        Log.e(AppUtil.getTag(), "Request to delete device token: " + URLString + ": " + deviceToken);

        // The POST runs on a new thread, so this method returns before the server answers.
        new Thread(() -> {
            try {
                // The body is a single form field of the form device_token=<token>.
                String parameter = String.format("device_token=%s",deviceToken);
                JSONObject jsonObject =HttpClient.postParameter( URLString,parameter);
                Log.e(AppUtil.getTag(), "Response: " + jsonObject.toString());
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "deleteDeviceToken: ", e);
            }
            finally {
                // 結果にかかわらずバックアップを消去する。
                Log.e(AppUtil.getTag(), "Deleted device token backup: " + URLString + ": " + deviceToken);
                // The backup is cleared even when the request fails, so a failed deletion is not
                // retried and later calls stop at the null check.
                UserDefaults.getInstance().setDeviceTokenBackup(null);
            }
        }).start();
    }

    /**
     * 逆ジオコーディングした都道府県・市区町村と位置で、デバイストークンをエンロールする。
     * @param location
     */
    public static void enrollDeviceToken(Location location){

        // Deletion of the backup starts first and runs on its own thread, whatever the state of
        // the enrolling flag.
        deleteDeviceToken();

        // The flag stays set while an enrollment is in progress, so a second call made during that
        // time only logs and returns.
        if(AppConfig.getInstance().isEnrollingDeviceToken() == true){
            // エンロールをすでに始めていたら、終了する。
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "Now trying to enroll device token from other thread.");
            return;
        }
        // From here on, every return path and callback must reset the flag, or every later
        // enrollment is skipped.
        AppConfig.getInstance().setEnrollingDeviceToken(true);

        LogFileWriter.getInstance().putString( AppUtil.getTag(), "has called with following Location.");
        LogFileWriter.getInstance().putLocation(AppUtil.getTag(), location);
        if(UserDefaults.getInstance().getDeviceToken() != null){
            LogFileWriter.getInstance().putString( AppUtil.getTag(), "Device token is not null.");
        }
        // Without a device token there is nothing to enroll, so the flag is reset before
        // returning.
        if(UserDefaults.getInstance().getDeviceToken() == null ){
            LogFileWriter.getInstance().putString( AppUtil.getTag(), "Device token is null.");
            AppConfig.getInstance().setEnrollingDeviceToken(false);
            // トークン取得ができていなければ何もしない。
            return;
        }

        // The callback runs later, so the flag stays set until one of its branches clears it.
        ReverseGeocoder.getInstance().doReverseGeocode( location, true, new ReverseGeocoder.ReverseGeocoderCallback() {
            @Override
            public void reverseGeocodingSuccess(String prefecture, String city) {

                LogFileWriter.getInstance().putString(AppUtil.getTag(), "prefecture("+ prefecture +"), city ("+city+"), location is below");
                LogFileWriter.getInstance().putLocation(AppUtil.getTag(), location);

                LatLng latLng = new LatLng( location.getLatitude(), location.getLongitude() );
                // The device token is read again when the callback runs, together with the
                // coordinates, prefecture and city.
                final String URLString = JCCURLStringFactory.JCCURLStringForEnrollingDeviceToken( UserDefaults.getInstance().getDeviceToken(), latLng, prefecture, city );
                // When no URL can be built, the flag is reset so a later call can try again.
                if(URLString == null){
                    LogFileWriter.getInstance().putString( AppUtil.getTag(), "URLString is null." );
                    AppConfig.getInstance().setEnrollingDeviceToken(false);
                    return;
                }

                // The network request runs on a new thread, off the thread that delivered the
                // geocoding result.
                new Thread( new Runnable() {

                    @Override
                    public void run() {
                        try {
                            LogFileWriter.getInstance().putString(AppUtil.getTag(), "Try enrolling -> " + URLString );
                            // The response body is ignored; only whether the call throws decides
                            // which log path runs.
                            HttpClient.getString( URLString );
                            LogFileWriter.getInstance().putString(AppUtil.getTag(), "Done enrolling");
                            AppConfig.getInstance().setEnrollingDeviceToken(false);
                        } catch (Exception e) {
                            LogFileWriter.getInstance().putString(AppUtil.getTag(), "Error occured on enrolling -> " + e.getMessage() + URLString);
                            LogFileWriter.getInstance().putString(AppUtil.getTag(), "On following location");
                            LogFileWriter.getInstance().putLocation(AppUtil.getTag(), location);
                            // The flag is reset on failure as well, so the next location update
                            // can try enrolling again.
                            AppConfig.getInstance().setEnrollingDeviceToken(false);
                        }
                    }
                } ).start();
            }

            @Override
            public void reverseGeocodingFailure(Exception e) {
                LogFileWriter.getInstance().putString( AppUtil.getTag(), "Error occured on reverse geocoding -> " + e.getMessage() );
                LogFileWriter.getInstance().putLocation(AppUtil.getTag(), location);
                e.printStackTrace();
                // A failed reverse geocode also resets the flag, and no enrollment request is
                // sent.
                AppConfig.getInstance().setEnrollingDeviceToken(false);
            }
        } );
    }
}
