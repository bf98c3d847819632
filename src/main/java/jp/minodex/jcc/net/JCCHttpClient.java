/*
 * Sends a request body by HTTP POST and returns the whole response, sharing one cookie store with
 * the rest of the app. Every call reads cookies from the CookieManager held by the main activity
 * found through AppConfig and sends them as one Cookie header. After the request it adds the first
 * cookie of each Set-Cookie response header back to that store, so later calls carry what earlier
 * ones received. The four-argument fetchByteArray takes an HTTPS path when isDebug is true and
 * otherwise hands off to the three-argument one. The post overloads fill in the default timeout or
 * the plain path and turn the bytes into a String.
 */
package jp.minodex.jcc.net;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.minodex.core.application.AppConfig;

/**
 * JCCHttpClient
 * JCC用HTTP取得クラス
 */
public class JCCHttpClient {
    // Connect and read timeout of the posts that give none; 0 would wait forever.
    private static final int TIMEOUT_MILISEC = 20 * 1000;

    /**
     * isDebug is unboxed by the negation, so it must not be null. On the true path the connection
     * is cast to HttpsURLConnection, so URLString must be an https URL or the cast throws
     * ClassCastException.
     */
    public static byte[] fetchByteArray(String URLString, String parameter, int timeout, Boolean isDebug) throws Exception {
        // フラグがfalseならHttpURLConnectionで取得する
        if (!isDebug) {
            return fetchByteArray(URLString, parameter, timeout);
        }

        HttpsURLConnection httpsConnection = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            final byte[] buff = new byte[1024];
            URL url = new URL(URLString);
            httpsConnection = (HttpsURLConnection) url.openConnection();

            if(AppConfig.DEBUG){
                // サーバー証明書の検証を無視する（デバッグ環境でのみ）
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });

                // 検証の前に証明書をチェックするクライアントTrustManager（証明書のチェックは行わない）
                final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                            throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                            throws CertificateException {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};

                // SSLContextの作成
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());

                // HTTPS用のSocketFactoryをセット
                httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            // The store belongs to the main activity, so AppConfig must already hold that activity
            // when this runs. Its cookies are joined with ";" using each cookie's string form, and
            // with an empty store no Cookie header is set at all.
            CookieManager mCookieManager = AppConfig.getInstance().getMainActivity().cookieManager;

            if (mCookieManager.getCookieStore().getCookies().size() > 0) {
                String cookieText = TextUtils.join(";", mCookieManager.getCookieStore().getCookies());
                httpsConnection.setRequestProperty("Cookie", cookieText);
            }

            // Method, output and timeouts must all be set before connect(); the body is written
            // only after it, and closing the writer flushes it before any response is read.
            httpsConnection.setRequestMethod("POST");
            httpsConnection.setDoOutput(true);
            httpsConnection.setConnectTimeout(timeout);
            httpsConnection.setReadTimeout(timeout);
            httpsConnection.connect();

            PrintWriter printWriter = new PrintWriter(httpsConnection.getOutputStream());
            printWriter.print(parameter);
            printWriter.close();

            // getHeaderFields makes the connection read the response head. Cookies are stored
            // here, before getInputStream, which throws for an error status, so Set-Cookie headers
            // of such a response are still kept.
            Map<String, List<String>> headers = httpsConnection.getHeaderFields();

            List<String> list = headers.get("Set-Cookie");

            if (list != null) {
                for (String cookie : list) {
                    // Only the first cookie parsed from each header line is added, and it is added
                    // with a null URI rather than the request's URI.
                    mCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }

            in = httpsConnection.getInputStream();
            out = new ByteArrayOutputStream();

            int length;
            // Copies the body in reads of at most 1024 bytes until read returns -1 at end of
            // stream; a 2500-byte body, for example, needs at least three reads, such as 1024,
            // 1024 and 452 bytes.
            while ((length = in.read(buff)) != -1) {
                out.write(buff, 0, length);
            }

            return out.toByteArray();

        } catch (Exception e) {
            throw e;
        } finally {
            // Runs after both success and failure: the connection is released first, then
            // whichever streams were opened are closed.
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Same flow as the isDebug overload but on a plain HttpURLConnection, so both http and https
     * URLs are accepted.
     */
    public static byte[] fetchByteArray(String URLString, String parameter, int timeout) throws Exception {
        HttpURLConnection httpConnection = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            final byte[] buff = new byte[1024];
            URL url = new URL(URLString);
            httpConnection = (HttpURLConnection) url.openConnection();

            CookieManager mCookieManager = AppConfig.getInstance().getMainActivity().cookieManager;

            if (mCookieManager.getCookieStore().getCookies().size() > 0) {
                String cookieText = TextUtils.join(";", mCookieManager.getCookieStore().getCookies());
                httpConnection.setRequestProperty("Cookie", cookieText);
            }

            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setConnectTimeout(timeout);
            httpConnection.setReadTimeout(timeout);
            httpConnection.connect();

            PrintWriter printWriter = new PrintWriter(httpConnection.getOutputStream());
            printWriter.print(parameter);
            printWriter.close();

            Map<String, List<String>> headers = httpConnection.getHeaderFields();

            List<String> list = headers.get("Set-Cookie");

            if (list != null) {
                for (String cookie : list) {
                    mCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }

            in = httpConnection.getInputStream();
            out = new ByteArrayOutputStream();

            int length;
            while ((length = in.read(buff)) != -1) {
                out.write(buff, 0, length);
            }

            return out.toByteArray();

        } catch (Exception e) {
            throw e;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Never returns null: an empty or null byte array becomes an empty String, and any other bytes
     * are decoded with the platform default charset.
     */
    public static String post(String URLString, String parameter, int timeout, Boolean isDebug) throws Exception {
        byte[] data = fetchByteArray(URLString, parameter, timeout, isDebug);

        if (data != null && data.length > 0) {
            return new String(data);
        } else {
            return new String();
        }
    }

    /**
     * Fills in the 20-second default timeout.
     */
    public static String post(String URLString, String parameter, Boolean isDebug) throws Exception {
        return post(URLString, parameter, TIMEOUT_MILISEC, isDebug);
    }

    /**
     * Always takes the plain HttpURLConnection path with the default timeout.
     */
    public static String post(String URLString, String parameter) throws Exception {
        return post(URLString, parameter, TIMEOUT_MILISEC, false);
    }
}
