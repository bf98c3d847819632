/*
 * On boot completion, this receiver saves its context in AppConfig and probes the hostname
 * candidates in AppConfig.HOSTNAMES in list order. Each probe runs on a new background thread and
 * accepts the first host that answers an HTTPS request with a status below 400. A failed probe (an
 * exception or a status of 400 or more) clears isDetectingHostname and calls setupHostname again
 * with the next index. Once the index runs past the end of the list, the first candidate is set
 * anyway. After a hostname is set, if the user has location change monitoring on,
 * SignificantLocationChangeService is started and bound, and serviceConnection calls schedule()
 * once the service connects.
 */
package jp.minodex.core.application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Timer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.minodex.core.net.URLStringFactory;
import jp.ixsavel.jcsmart.service.SignificantLocationChangeService;

/**
 * BroadcastReceiver to get intent action when device's booting has been completed
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action string is compared by calling equals on it, so the intent must carry an
        // action; any other action is ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.e(AppUtil.getTag(), "System has booted!");
            this.context = context;
            // The context is kept in a field because the probe thread and the service binding code
            // read it later, after onReceive has returned.
            AppConfig.getInstance().setBroadcastRecieverContext(this.context);
            // Probing always starts at index 0, the first candidate.
            setupHostname(0);
        }
    }

    // タイマー
    private Timer timer;

    /**
     * 1000 * 60 * 1 = 60,000 milliseconds, one minute.
     */
    private static long timerInterval = 1000 * 60 * 1;

    /**
     * Set when the service connects and cleared again on disconnect.
     */
    private SignificantLocationChangeService significantLocationChangeService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The IBinder is cast to the service's binder class to reach the service object
            // itself, and scheduling starts as soon as the connection is made.
            significantLocationChangeService = ((SignificantLocationChangeService.SignificantLocationChangeServiceBinder) service).getService();
            significantLocationChangeService.schedule();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // If MainActivity is registered in AppConfig, it restarts the monitoring service;
            // otherwise nothing restarts it from here.
            significantLocationChangeService = null;

            // 位置情報取得サービスを手動で終了してしまった場合は再度、位置情報監視サービスをスタートする
            if (AppConfig.getInstance().getMainActivity() != null) {
                AppConfig.getInstance().getMainActivity().startSignificantLocationChangeService();
            }
        }
    };


    /**
     * This guard is set before each probe and cleared on each success and failure path, before any
     * recursive call, so the next call is not rejected.
     */
    private boolean isDetectingHostname = false;

    private void setupHostname(final int position) {
        // A call made while a probe is still running returns at once.
        if (isDetectingHostname) {
            return;
        }
        isDetectingHostname = true;

        // With three candidates, indexes 0, 1 and 2 are probed and index 3 lands here, falling
        // back to HOSTNAMES.get(0). The guard stays true after this branch, so later calls on this
        // receiver return early.
        if (position >= AppConfig.HOSTNAMES.size()) {
            Log.e(AppUtil.getTag(), "No candidate !");
            Log.e(AppUtil.getTag(), "Force set " + AppConfig.HOSTNAMES.get(0) + "!");
            AppConfig.getInstance().setHostname(AppConfig.HOSTNAMES.get(0));

            if (UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) {
                // サービスをバインドする
                Context appContext = context.getApplicationContext();
                Intent bindIntent = new Intent(appContext, SignificantLocationChangeService.class);
                appContext.startForegroundService(bindIntent);
                // Bind, unbind, then bind again, all on the same connection object, which leaves
                // one binding held through serviceConnection.
                appContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                appContext.unbindService(serviceConnection);
                appContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            return;
        }

        // The candidate is captured as final so the background thread can use it.
        final String hostname = AppConfig.HOSTNAMES.get(position);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Port 443 is appended to whatever string URLStringFactory returns for this
                    // host.
                    String strURL = URLStringFactory.URLStringForHostnameDetecting(hostname) + ":443";
                    Log.e(AppUtil.getTag(), strURL);
                    URL url = new URL(strURL);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    // When AppConfig.DEBUG is true, the connection gets a verifier that accepts
                    // any host name and an SSL context whose trust manager accepts any certificate
                    // chain.
                    if (AppConfig.DEBUG) {
                        connection.setHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                return true;
                            }
                        });
                        TrustManager[] certs = new TrustManager[]{
                                new X509TrustManager() {
                                    @Override
                                    public void checkClientTrusted(
                                            X509Certificate[] x509Certificates, String s)
                                            throws CertificateException {
                                    }

                                    @Override
                                    public void checkServerTrusted(
                                            X509Certificate[] x509Certificates, String s)
                                            throws CertificateException {
                                    }

                                    @Override
                                    public X509Certificate[] getAcceptedIssuers() {
                                        return new X509Certificate[0];
                                    }
                                }
                        };
                        SSLContext ctx = SSLContext.getInstance("SSL");
                        ctx.init(null, certs, new SecureRandom());
                        connection.setSSLSocketFactory(ctx.getSocketFactory());
                    }

                    // Both timeouts are 5 seconds; a timeout throws and is handled by the catch
                    // below, which moves on to the next candidate.
                    connection.setReadTimeout(5000);
                    connection.setConnectTimeout(5000);
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    // A 404 or 500 moves on to the next candidate, while a 200 or 302 accepts this
                    // host.
                    if (responseCode >= 400) {
                        Log.e(AppUtil.getTag(), "Response code is >= 400. Retry !");
                        connection.disconnect();
                        isDetectingHostname = false;
                        // Each retry starts its own new thread from this one, so the probes run
                        // one after another, never in parallel.
                        setupHostname(position + 1);
                    } else {
                        connection.disconnect();
                        isDetectingHostname = false;
                        // The responding host becomes the app-wide hostname.
                        AppConfig.getInstance().setHostname(hostname);

                        if (UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) {
                            // サービスをバインドする
                            Intent bindIntent = new Intent(context, SignificantLocationChangeService.class);
                            context.getApplicationContext().startService(bindIntent);
                            context.getApplicationContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                            context.getApplicationContext().unbindService(serviceConnection);
                            context.getApplicationContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                } catch (Exception e) {
                    // Any exception here, such as a malformed URL, a refused connection or a
                    // timeout, counts as a failed candidate.
                    Log.e(AppUtil.getTag(), "Exception occured. Retry !");
                    isDetectingHostname = false;
                    setupHostname(position + 1);
                }
            }
        }).start();
    }

}
