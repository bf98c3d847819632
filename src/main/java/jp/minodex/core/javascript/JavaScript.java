/*
 * Exposes this object to WebView pages under the name "android" and answers their data requests by
 * calling back into the page with a JSON result. A page passes appData a JSON request that names a
 * callback and a type. appData builds a Response from user settings or an error, formats a
 * javascript: call and posts it to the handler for the WebView to evaluate. Requests are answered
 * only between start and stop.
 */
package jp.minodex.core.javascript;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.jcc.application.JCCUserDefaults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript
 */
public
class JavaScript {

    private class Response {
        /**
         * value is the JSON passed as the callback's second argument, and error is already
         * JavaScript source, either undefined or a single-quoted string.
         */
        JSONObject value;
        String error;
    }

    // ----------------------------------------------------------------------
    // Instance 共通変数
    // ----------------------------------------------------------------------
    private final Context context;
    private WebView webView;
    private Handler handler;

    // ----------------------------------------------------------------------
    // Static 共通変数
    // ----------------------------------------------------------------------
    private static JavaScript instance;
    private static String TAG = "JavaScript";

    // ----------------------------------------------------------------------
    // Static Lifecycle
    // ----------------------------------------------------------------------
    public static
    JavaScript getInstance() {
        return instance;
    }

    public static
    void applicationWillEnterForeground(Context context) {

        JavaScript instance = new JavaScript(context);
        JavaScript.instance = instance;
    }

    public static
    void applicationDidEnterBackground(Context context) {

    }

    // ----------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------
    private
    JavaScript(Context context) {

        this.context = context;
        // Handler() binds to the looper of the calling thread, so applicationWillEnterForeground
        // must run on the WebView's UI thread for the posted calls to reach it.
        this.handler = new Handler();
    }

    // ----------------------------------------------------------------------
    // Public method
    // ----------------------------------------------------------------------
    public
    void start(WebView webView) {

        this.webView = webView;
        webView.addJavascriptInterface(this, "android");
    }

    public
    void stop() {

        if (this.webView == null) {

            return;
        }
        this.webView.removeJavascriptInterface("android");
        this.webView = null;
    }

    // --------------------------------------------------------------------------------
    // JavaScript interface
    // --------------------------------------------------------------------------------

    @JavascriptInterface
    public void appData(String string) {

        // JavascriptInterface methods run on a WebView background thread, so this method touches
        // the WebView only through handler.post.
        if (webView == null) {

            return;
        }
        Log.e(TAG, "appData: " + string);

        JSONObject request;
        try {

            request = new JSONObject(string);
        } catch (JSONException e) {

            Log.e(TAG, "appData: ", e);
            return;
        }

        JSONWrapper json = new JSONWrapper(request);
        Log.e(TAG, "appData: " + json.toString());

        String id = json.getStr("id", null);
        String resolver = json.getStr("resolver", null);
        if (resolver == null) {

            resolver = "resolverForApp";
        }
        // The resolver is spliced into the script as code, so only a dotted identifier path gets
        // through; for example "app.onData" is accepted and "f();x" is rejected.
        if (!resolver.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*")) {

            Log.e(TAG, "appData: invalid resolver.");
            return;
        }
        // A missing id becomes the string "null", so the callback receives the quoted text "null"
        // rather than JavaScript null.
        String quotedId = JSONObject.quote(String.valueOf(id));
        String target = json.getStr("type", null);
        if (target == null) {

            target = "areaAndCommunityArea";
        }

        Response response = null;
        String js = null;
        try {

            if (target.equals("areaAndCommunityArea")) {

                response = getResponseOfJCCAreaAndCommunityArea();
            }

            //Fall back
            if (response == null) {

                // Any type other than areaAndCommunityArea ends up here; for example type "x" gets
                // an error field of "Error 404." and the quoted message as the third argument.
                response = getResponseOfError("Error 404.", "Invalid request.");
            }

            // For a successful request with id "7" and no resolver, this gives
            // javascript:resolverForApp("7", {...}, undefined);.
            js = String.format(Locale.US, "javascript:%s(%s, %s, %s);", resolver, quotedId, response.value.toString(), response.error);

        } catch (JSONException e) {

            Log.e(TAG, "appData: ", e);
            // This fallback writes the base values and the error as single-quoted JavaScript
            // object text, without the JSON builder that just failed.
            js = String.format(Locale.US, "javascript:%s(%s, %s, %s);", resolver, quotedId, String.format(Locale.US, "{ %s, 'error': 'Internal app error.' }", getBaseResponseValues()), "'JSONException occured.'");
        }

        Log.e(TAG, "appData: " + js);
        String finalJs = js;
        handler.post(() -> {

            // webView is read again inside the post because stop may have cleared it before this
            // runs.
            WebView view = webView;
            if (view == null) {

                return;
            }
            view.evaluateJavascript(finalJs, s -> {

                Log.e(TAG, "appData: " + s);
            });
        });
    }

    @JavascriptInterface
    public void appLog(String string) {

        Log.e(TAG, "appLog: " + string);
    }

    // --------------------------------------------------------------------------------
    // Private method
    // --------------------------------------------------------------------------------

    private Response getResponseOfJCCAreaAndCommunityArea() throws JSONException {

        //JSONを作る
        JSONObject value = getBaseResponse();

        //ユーザーエリアのリスト
        JSONArray areaList = new JSONArray();
        for (String a : JCCUserDefaults.getInstance().getJCCUserAreas()) {

            areaList.put(a);
        }
        value.put("USER_AREA", areaList);

        //ユーザーコミュニティエリアのリスト
        JSONObject communityArea = new JSONObject();
        int sl = AppConfig.JCC_KEY_FOR_AREA_SETTINGS.length;
        for (int i = 0; i < sl; i++) {

            String key = AppConfig.JCC_KEY_FOR_AREA_SETTINGS[i];
            Integer areaCode = JCCUserDefaults.getInstance().getJCCUserCommunityArea(key);
            // The value -9999 is sent as JSON null, and any other code is sent as a decimal
            // string; each key is upper-cased and put after the USER_COMMUNITY_AREA_ prefix.
            if (areaCode.intValue() == -9999) {

                communityArea.put("USER_COMMUNITY_AREA_" + key.toUpperCase(), JSONObject.NULL);
            } else {

                communityArea.put("USER_COMMUNITY_AREA_" + key.toUpperCase(), String.valueOf(areaCode));
            }
        }
        Log.e(TAG, "getResponseOfJCCAreaAndCommunityArea: " + communityArea.toString());
        value.put("USER_COMMUNITY_AREA", communityArea);

        Response response = new Response();
        response.value = value;
        response.error = "undefined";
        return response;
    }

    private Response getResponseOfError(String errorTitle, String errorMessage) throws JSONException {

        //JSONを作る
        JSONObject value = getBaseResponse();
        value.put("error", errorTitle);

        Response response = new Response();
        response.value = value;
        // The message is wrapped in single quotes as a JavaScript literal, so it must not contain
        // a single quote itself.
        response.error = String.format(Locale.US, "'%s'", errorMessage);
        return response;
    }

    private JSONObject getBaseResponse() throws JSONException {

        //JSONを作る
        String duetString = String.format(Locale.US, "{ %s }", getBaseResponseValues());
        // org.json accepts the single-quoted keys, and the service value goes in unquoted, so the
        // station text must itself parse as a JSON value.
        return new JSONObject(duetString);
    }

    private String getBaseResponseValues() {

        return String.format(Locale.US, "'version':'%s', 'platform':'android', 'service':%s", "2.0.32", JCCUserDefaults.getInstance().getJCCStation());
    }
}
