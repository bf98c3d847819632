package jp.minodex.core.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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
import jp.minodex.core.application.AppUtil;

import org.json.JSONObject;

public class HttpClient {

    // One cookie store for the process, so requests made with no activity keep the cookies too
    private static final CookieManager cookieManager = new CookieManager();

    public static CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * When ssl is false the plain overload does the whole request. Otherwise the same GET flow
     * runs over HttpsURLConnection, and exceptions are rethrown without being logged here.
     */
    public static byte[] getByteArray(String urlString, int timeoutInterval, Boolean ssl) throws Exception {

        if (!ssl) {
            return getByteArray(urlString, timeoutInterval);
        }

        byte[] returnValue = null;
        int len = 0;

        HttpsURLConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;

        // The body is copied 1 KB at a time with no size limit, so the whole response is held in
        // memory.
        byte[] buf = new byte[1024];

        try {
            URL url = new URL(urlString);
            // The cast requires an https URL; calling with ssl true and an http URL throws
            // ClassCastException here.
            connection = (HttpsURLConnection)url.openConnection();
            if (AppConfig.DEBUG) {
                connection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });

                final X509TrustManager trustManager = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };

                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            CookieManager cm = getCookieManager();

            // Every stored cookie is sent, with no filtering by domain or path, joined with ';'
            // from each cookie's toString; for example, simple cookies a=1 and b=2 go out as
            // "a=1;b=2".
            if (cm.getCookieStore().getCookies().size() > 0) {
                String cookie = TextUtils.join(";",  cm.getCookieStore().getCookies());
                Log.e(AppUtil.getTag(), "Current cookie attached.");
                connection.setRequestProperty("Cookie", cookie);
            }

            connection.setRequestMethod("GET");
            // Only a connect timeout is set, so reading the body can wait indefinitely, and a
            // value of 0 also means the connect waits indefinitely.
            connection.setConnectTimeout(timeoutInterval);
            connection.connect();

            // Only the first cookie that HttpCookie.parse yields from each Set-Cookie value is
            // kept. It is added under a null URI, so it is not tied to this host. A value that
            // parse rejects throws IllegalArgumentException and fails the whole request.
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            List<String> cookieList = headerFields.get("Set-Cookie");
            if(cookieList != null)
            {
                for (String cookieTemp : cookieList)
                {
                    Log.e(AppUtil.getTag(),  "Next cookie stored.");
                    cm.getCookieStore().add(null, HttpCookie.parse(cookieTemp).get(0));
                }
            }

            // For error status codes of 400 and above, getInputStream throws, so those responses
            // surface as exceptions rather than as a body.
            inputStream = connection.getInputStream();
            outputStream = new ByteArrayOutputStream();
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }

            returnValue = outputStream.toByteArray();
            return returnValue;
        } catch (Exception e) {
            throw e;
        } finally {
            // Errors during cleanup are only logged, so they never replace the returned bytes or
            // the exception already on its way to the caller.
            try {
                if (connection != null) {
                    connection.disconnect();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (Exception e2) {
                Log.e(AppUtil.getTag(), e2.toString());
            }
        }
    }

    /**
     * Same GET and cookie flow as the ssl overload, but without the custom SSL setup, and it logs
     * the exception before rethrowing. Cookies received here are sent by the other overload, and
     * the reverse.
     */
    public static byte[] getByteArray(String urlString, int timeoutInterval) throws Exception {
        byte[] returnValue = null;
        int len = 0;

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;

        byte[] buf = new byte[1024];

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();

            CookieManager cm = getCookieManager();

            if (cm.getCookieStore().getCookies().size() > 0) {
                String cookie = TextUtils.join(";",  cm.getCookieStore().getCookies());
                Log.e(AppUtil.getTag(), "Current cookie attached.");
                connection.setRequestProperty("Cookie", cookie);
            }

            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutInterval);
            connection.connect();

            Map<String, List<String>> headerFields = connection.getHeaderFields();
            List<String> cookieList = headerFields.get("Set-Cookie");
            if(cookieList != null)
            {
                for (String cookieTemp : cookieList)
                {
                    Log.e(AppUtil.getTag(),  "Next cookie stored.");
                    cm.getCookieStore().add(null, HttpCookie.parse(cookieTemp).get(0));
                }
            }

            inputStream = connection.getInputStream();
            outputStream = new ByteArrayOutputStream();
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }

            returnValue = outputStream.toByteArray();
            return returnValue;
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), e.toString());
            throw e;
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (Exception e2) {
                Log.e(AppUtil.getTag(), e2.toString());
            }
        }
    }

    /**
     * The body is decoded with the platform default charset; an empty body gives an empty string,
     * never null.
     */
    public static String getString(String urlString, int timeoutInterval, Boolean ssl) throws Exception {
        String returnValue = null;

        try {
            byte[] byteArray = getByteArray(urlString, timeoutInterval, ssl);
            if (byteArray != null && byteArray.length > 0) {
                returnValue = new String(byteArray);
            } else {
                returnValue = new String();
            }
        } catch (Exception e) {
            throw e;
        }

        return  returnValue;
    }

    public static String getString(String urlString, int timeoutInterval)  throws Exception {

        return getString(urlString, timeoutInterval, urlString.startsWith("https://"));
    }

    public static String getString(String urlString)  throws Exception {

        // A timeout of 0 means the connect has no time limit at all.
        return getString(urlString, 0);
    }

    public static Bitmap getImage(String urlString, int timeoutInterval, Boolean ssl) throws Exception {
        Bitmap returnValue = null;

        try {
            byte[] byteArray = getByteArray(urlString, timeoutInterval, ssl);
            if (byteArray == null) {
                return null;
            }
            // decodeByteArray returns null when the bytes are not a decodable image, for example
            // an empty body, so callers get a null Bitmap rather than an exception.
            returnValue = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        } catch (Exception e) {
            throw e;
        }

        return returnValue;
    }

    public static Bitmap getImage(String urlString) throws Exception {
        return getImage(urlString, 0, urlString.startsWith("https://"));
    }

    /**
     * Sends parameter as the raw request body and parses the whole reply as one JSON object. The
     * URL must be https because of the cast below. No cookies from the shared store are sent or
     * stored. The body is written in the platform default charset and read back as UTF-8, and a
     * reply that is not a JSON object makes JSONObject throw JSONException.
     */
    public static JSONObject postParameter(String urlString, String parameter) throws Exception {
        Log.e(AppUtil.getTag(), "postJson: " + parameter);

        JSONObject json = null;

        URL url = new URL(urlString);
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        connection.setRequestMethod("POST");
        connection.setInstanceFollowRedirects(true);
        connection.setDoOutput(true);
        connection.setDoInput(true);

        connection.setConnectTimeout(0); // 0 means "infinite".

        OutputStreamWriter writer = null;
        BufferedReader bufferReader = null;
        try {
            // getOutputStream already opens the connection, so the later connect() adds nothing.
            // Closing the writer here ends the request body before the reply is read, and the
            // second close in finally then has no effect.
            writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(parameter);
            writer.flush();
            writer.close();

            connection.connect();
            InputStream is = connection.getInputStream();
            bufferReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String str;
            while ((str = bufferReader.readLine()) != null) {
                // readLine strips line breaks, so each line gets '\n' back; the resulting trailing
                // newline is ignored by the JSON parser.
                sb.append(str).append('\n');
            }
            json = new JSONObject(sb.toString());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }

                if (bufferReader != null) {
                    bufferReader.close();
                }
            } catch (Exception e2) {
                Log.e(AppUtil.getTag(), e2.toString());
            }

            // The disconnect runs even when writing, reading or parsing throws; with no catch
            // block, that exception still reaches the caller.
            connection.disconnect();
        }

        return  json;
    }


}
