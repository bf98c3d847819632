/*
 * Enrolls the device token together with a current location through
 * SignificantLocationChangeService when its broadcast arrives. Without a stored token, it fetches
 * one from Firebase and tries each candidate in AppConfig.HOSTNAMES on a background thread until
 * one answers. It then re-enters onReceive through the handler. With a token, it starts
 * CoreLocationManager. The first location update enrolls that location and stops the manager. A
 * one-minute timeout enrolls the best location known at the start if no update came, and stops the
 * manager if it is still running. The flags didEnrollByUpdatedLocation and isDetectingHostname are
 * shared between these callbacks and the probing thread.
 */
package jp.ixsavel.jcsmart.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.log.LogFileWriter;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationInterface;
import jp.minodex.core.sensor.CoreLocationManager;

/**
 * Receiver that enrolls the device token with the current location
 */
public class SignificantLocationChangeReceiver extends BroadcastReceiver {

    /**
     * The handler is bound to the looper of the thread that constructs the receiver. The timeout
     * and the re-entry into onReceive from the probing thread both run there.
     */
    private Handler handler = new Handler();

    /**
     * This is the fallback enrolled on timeout. It stays null if CoreLocationManager had no
     * location when the broadcast arrived.
     */
    private Location timeoutLocation;

    private LocationUpdateListener locationUpdateListener = new LocationUpdateListener();

    /**
     * 1000 * 60 = 60000 ms, so the fallback waits one minute.
     */
    private int timeoutDelay = 1000 * 60;

    /**
     * The listener sets this and the timeout reads it, so a location is never enrolled twice in
     * one run.
     */
    private boolean didEnrollByUpdatedLocation;

    /**
     * Prevents a second probing chain from starting while one is in progress.
     */
    private boolean isDetectingHostname;

    public SignificantLocationChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        LogFileWriter.getInstance().putString(AppUtil.getTag(), "has received SignificantLocationChangeService.ACTION");

        AppConfig.getInstance().setBroadcastRecieverContext(context);

        // Defaults to the first candidate so a hostname is set before any probing.
        if (AppConfig.getInstance().getHostname() == null)
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));

        // Without a token, the fetch and hostname probing end by calling onReceive again. That
        // call takes the else branch, because the token is stored by then.
        if (UserDefaults.getInstance().getDeviceToken() == null) {
            fetchDeviceToken(context, intent);
        } else {
            // Reset on each broadcast so an enrollment from an earlier run cannot suppress this
            // run's timeout fallback.
            didEnrollByUpdatedLocation = false;
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "start CoreLocationManager");
            CoreLocationManager.getInstance().prepare(context);
            CoreLocationManager.getInstance().start(locationUpdateListener);
            if (CoreLocationManager.getInstance().hasPossiblyStaleLocation()) {
                LogFileWriter.getInstance().putString(AppUtil.getTag(), "CoreLocationManager has possibly stale location");
                LogFileWriter.getInstance().putLocation(AppUtil.getTag(), CoreLocationManager.getInstance().getPossiblyStaleLocation());
                timeoutLocation = CoreLocationManager.getInstance().getPossiblyStaleLocation();
            }
            // This check comes second on purpose: a normal location overrides a possibly stale
            // one, so timeoutLocation stays stale only when no normal location exists.
            if (CoreLocationManager.getInstance().hasLocation()) {
                LogFileWriter.getInstance().putString(AppUtil.getTag(), "CoreLocationManager has normal location");
                LogFileWriter.getInstance().putLocation(AppUtil.getTag(), CoreLocationManager.getInstance().getLocation());
                timeoutLocation = CoreLocationManager.getInstance().getLocation();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fallback is enrolled only if no update was enrolled and a location was
                    // known at the start.
                    if (!didEnrollByUpdatedLocation && timeoutLocation != null) {
                        LogFileWriter.getInstance().putString(AppUtil.getTag(), "will enroll timeoutLocation as current location");
                        SignificantLocationChangeService.enrollDeviceToken(timeoutLocation);
                    }
                    // isRunning is false when the update listener has already stopped the manager.
                    if (!CoreLocationManager.getInstance().isRunning) {
                        LogFileWriter.getInstance().putString(AppUtil.getTag(), "CoreLocationManager is already stopped(maybe updated location...see above line)");
                    } else {
                        LogFileWriter.getInstance().putString(AppUtil.getTag(), "stop CoreLocationManager because time out occured");
                        CoreLocationManager.getInstance().stop();
                    }
                }
            }, timeoutDelay);
        }
    }

    /**
     * ドメインが使用できるかチェックするためのメソッド
     * 接続に失敗した場合は次のホストネームのチェックを行う
     */
    private void setupHostname(int index, final Context context, final Intent intent) {

        // The guard is cleared before every recursive retry, so it blocks only calls made from
        // outside while a probe is in flight.
        if (isDetectingHostname)
            return;

        isDetectingHostname = true;

        // チェックが終わっている場合は index 0 のホストネームを設定
        if (index >= AppConfig.HOSTNAMES.size()) {
            // This branch is reached once every candidate has failed; with three hostnames, index
            // 3 lands here. It falls back to the first hostname and reruns onReceive through the
            // handler.
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "No hostname candidate !");
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "Set forcely 0 index hostname. -> " + AppConfig.HOSTNAMES.get(0));
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SignificantLocationChangeReceiver.this.onReceive(context, intent);
                }
            });
            return;
        }

        // The hostname is read on the calling thread; only the network request runs on the new
        // thread.
        final String hostname = AppConfig.HOSTNAMES.get(index);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The probe URL for the candidate is given an explicit port 443.
                    String urlString = URLStringFactory.URLStringForHostnameDetecting(hostname) + ":443";
                    Log.e(AppUtil.getTag(), urlString);
                    URL url = new URL(urlString);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                    // SSL certificate error 対応
                    if (AppConfig.DEBUG) {
                        // ホスト名の検証を無効にする
                        HostnameVerifier hnv = new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                return true;
                            }
                        };
                        urlConnection.setHostnameVerifier(hnv);

                        // 自己署名証明書からの接続を許可する
                        TrustManager[] tms = new TrustManager[]{
                                new X509TrustManager() {
                                    @Override
                                    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                                    }

                                    @Override
                                    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                                    }

                                    @Override
                                    public X509Certificate[] getAcceptedIssuers() {
                                        return new X509Certificate[0];
                                    }
                                }
                        };

                        SSLContext sslcontext = SSLContext.getInstance("SSL");
                        sslcontext.init(null, tms, new SecureRandom());
                        urlConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
                    }

                    // Each candidate gets up to 5000 ms to connect and 5000 ms to read before an
                    // exception moves on to the next one.
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.connect();

                    // Any status below 400, such as 200 or a 3xx redirect, counts as reachable. A
                    // 4xx or 5xx status, or any exception, tries the next index.
                    if (urlConnection.getResponseCode() < 400) {
                        urlConnection.disconnect();

                        // The flag is cleared before the hostname is set and onReceive is
                        // reposted.
                        isDetectingHostname = false;

                        // Hostname 設定
                        AppConfig.getInstance().setHostname(hostname);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SignificantLocationChangeReceiver.this.onReceive(context, intent);
                            }
                        });
                    } else {
                        LogFileWriter.getInstance().putString(AppUtil.getTag(), "Response code is >= 400. Retry !");
                        urlConnection.disconnect();
                        isDetectingHostname = false;
                        // The flag must be false before recursing, or the guard at the top would
                        // return at once. Each retry starts its own thread for the next candidate.
                        setupHostname(index + 1, context, intent);
                    }
                } catch (Exception exception) {
                    LogFileWriter.getInstance().putString(AppUtil.getTag(), "Exception occured. " + exception.getMessage() + " Retry !");
                    isDetectingHostname = false;
                    setupHostname(index + 1, context, intent);
                }
            }
        }).start();
    }

    private void fetchDeviceToken(final Context context, final Intent intent) {
        // Probing starts only after the new token is saved, so the re-entered onReceive finds a
        // token.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            UserDefaults.getInstance().setDeviceToken(token);
            setupHostname(0, context, intent);
        });
    }

    /**
     * Receives location updates from CoreLocationManager for the enrollment started in onReceive.
     */
    private class LocationUpdateListener implements CoreLocationInterface.CoreLocationUpdateListener {

        @Override
        public void onUpdate(Location previousLocation, long previousDate, Location newLocation, long newDate) {
            LogFileWriter.getInstance().putLocation(AppUtil.getTag(), newLocation);
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "stop CoreLocationManager because update location");
            // The first update enrolls right away. Stopping the manager afterwards ends further
            // updates, and the timeout then sees isRunning as false.
            SignificantLocationChangeService.enrollDeviceToken(newLocation);
            didEnrollByUpdatedLocation = true;
            CoreLocationManager.getInstance().stop();
        }
    }
}
