/*
 * Makes two asynchronous OkHttp calls, each on a fresh client with a 15-second read timeout and
 * 20-second write and connect timeouts. Results go to listener callbacks on OkHttp's callback
 * thread. getToken returns the token cached in MainApplication unless forced; otherwise it posts
 * to the token endpoint and passes on the response body. translateArray wraps each input string as
 * a JSON object under "Text", posts the array to the URL built for the target language, and
 * flattens the reply with getTranslations.
 */
package jp.minodex.core.application;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.minodex.core.net.URLStringFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Translation {

    public interface TranslationTokenListener {
        void onSucceeded(String token);

        void onFailed(Exception e);
    }

    /**
     * When forceGetToken is false and a cached token exists, onSucceeded is called at once on the
     * caller's thread, with no request made.
     */
    public static void getToken(final TranslationTokenListener listener, boolean forceGetToken) {

        if (!forceGetToken && MainApplication.getInstance().getMsTextTranslationToken() != null) {
            listener.onSucceeded(MainApplication.getInstance().getMsTextTranslationToken());
            return;
        }

        RequestBody requestBody = new FormBody.Builder()
                .add("", "")
                .build();

        Request request = new Request.Builder()
                .url("https://api.cognitive.microsoft.com/sts/v1.0/issueToken")
                .addHeader("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY")
                .post(requestBody)
                .build();

        OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before the status check, and on a failing status it is
                // discarded; a 401, for example, yields "Token request failed: 401".
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    listener.onFailed(new IOException("Token request failed: " + response.code()));
                    return;
                }
                // The raw body is the token; this method does not store it in MainApplication, so
                // a later unforced call finds only a token set elsewhere.
                listener.onSucceeded(body);
            }
        });
    }

    public interface TranslationTranslateArrayListener {
        void onSucceeded(List<String> strArray);

        void onFailed(Exception e);
    }

    public static void translateArray(final TranslationTranslateArrayListener listener,
                                      List<String> strArray, String from, final String to, boolean add) {

        // A null list fails at once on the caller's thread, while an empty list is sent as "[]".
        if (strArray == null) {
            listener.onFailed(new Exception("String array is null."));
            return;
        }

        try {
            // create request
            JSONArray array = new JSONArray();
            // For example, ["Hello", "Bye"] becomes [{"Text":"Hello"},{"Text":"Bye"}].
            for (String str : strArray) {
                JSONObject object = new JSONObject();
                object.put("Text", str);
                array.put(object);
            }

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                    array.toString());

            Request request = new Request.Builder()
                    .url(URLStringFactory.URLStringForMicrosoftTextTranslateWithTo(to))
                    .addHeader("X-Minodex-Translate-Authentication", "YOUR_TRANSLATE_AUTHENTICATION")
                    .post(requestBody)
                    .build();

            Log.e(AppUtil.getTag(), "" + request.toString());

            // execute request
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .readTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                    .connectTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    listener.onFailed(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // Every status code goes on to getTranslations; a body that does not parse as
                    // a JSON array throws and reaches onFailed instead.
                    String responseStr = response.body().string();

                    Log.e(AppUtil.getTag(), "" + responseStr);

                    try {
                        listener.onSucceeded(getTranslations(responseStr));
                    } catch (Exception e) {
                        listener.onFailed(e);
                    }
                }
            });
        } catch (Exception e) {
            // This catches errors from building the JSON or the request before anything is sent.
            listener.onFailed(e);
        }
    }

    /**
     * Flattens every "text" value in every "translations" array, in order. For example,
     * [{"translations":[{"text":"Hola"}]},{"translations":[{"text":"Adiós"}]}] gives ["Hola",
     * "Adiós"]. Entries that are skipped make the list shorter, so its positions need not match
     * the input.
     */
    private static List<String> getTranslations(String str) throws Exception {
        JSONArray array = new JSONArray(str);
        List<String> translations = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects, and objects without a "translations" array, are
            // skipped.
            if (array.get(i) instanceof JSONObject) {
                JSONObject object = array.getJSONObject(i);
                if (object.has("translations") && object.get("translations") instanceof JSONArray) {
                    JSONArray translationsArray = object.getJSONArray("translations");
                    for (int j = 0; j < translationsArray.length(); j++) {
                        // An element of "translations" that is not an object throws here, which
                        // fails the whole parse.
                        JSONObject translationObject = translationsArray.getJSONObject(j);
                        if (translationObject.has("text") && translationObject.get("text") instanceof String) {
                            translations.add(translationObject.getString("text"));
                        }
                    }
                }
            }
        }

        return translations;
    }

    private static String generateSchema(String inputText) {
        // The input is inserted as is through %s, so XML special characters in it are not escaped;
        // a newline follows the closing tag.
        return String.format("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">%s</string>\n", inputText);
    }
}
