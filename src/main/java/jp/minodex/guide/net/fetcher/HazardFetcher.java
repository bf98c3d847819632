/*
 * Downloads a GeoJSON document from a URL given at construction and reports it to a listener.
 * fetch() requests it on a new thread, and fetchSuccess parses it there with the geojson library.
 * Only a FeatureCollection is delivered, converted back to a JSONObject, through onSucceeded.
 * Anything else, including a missing URL or any exception, ends in onFailed. Listener calls are
 * posted to the handler, and the indicator hooks do nothing.
 */
package jp.minodex.guide.net.fetcher;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;

import org.json.JSONObject;

public class HazardFetcher extends Fetcher {
    // @variables
    // private
    private String URLString = null;
    private HazardFetcherListener listener;

    // @methods
    // constructor
    public HazardFetcher(Fragment fragment) {
        // call super constructor
        super(fragment);
    }

    public HazardFetcher(Fragment fragment, String URLString, HazardFetcherListener listener) {
        // call super constructor
        super(fragment);

        // variables
        this.URLString = URLString;
        this.listener = listener;
    }

    @Override
    public void fetch() {
        // Catches exceptions from logging or from starting the thread, which the worker's own try
        // cannot see.
        try {
            // get URLString
            if(this.URLString == null) {
                Exception e = new Exception("URLString is null.");
                this.fetchFailure(e);
                if(this.listener != null) {
                    this.handler.post(() -> { this.listener.onFailed(e); });
                }
                return;
            }

            Log.e(AppUtil.getTag(), this.URLString);

            // fetch request
            new Thread(() -> {
                try {
                    String resultString = HttpClient.getString(this.URLString);
                    this.fetchSuccess(resultString);
                } catch (Exception e) {
                    this.fetchFailure(e);
                    if(this.listener != null) {
                        this.handler.post(() -> { this.listener.onFailed(e); });
                    }
                }
            }).start();
        } catch (Exception e) {
            this.fetchFailure(e);
            if(this.listener != null) {
                this.handler.post(() -> { this.listener.onFailed(e); });
            }
        }
    }

    @Override
    public void fetchSuccess(String resultString) {
        // Runs on the worker thread, so parsing happens off the handler's thread. Errors here
        // reach only the listener; fetchFailure is not called on this path.
        try {
            // parse json
            GeoJSONObject geoJSONObject = GeoJSON.parse(resultString);
            // Valid GeoJSON of another type, such as a single Feature, is treated as a failure.
            if(!(geoJSONObject instanceof FeatureCollection)) {
                if(this.listener != null) {
                    Exception e = new Exception("URLString is null.");
                    this.handler.post(() -> { this.listener.onFailed(e); });
                }
                return;
            } else {
                JSONObject response = geoJSONObject.toJSON();
                if(this.listener != null) {
                    this.handler.post(() -> { this.listener.onSucceeded(response); });
                }
            }
        } catch (Exception e) {
            if (this.listener != null) {
                this.handler.post(() -> { this.listener.onFailed(e); });
            }
        }
    }

    @Override
    public void presentIndicator() {

    }

    @Override
    public void hideIndicator() {

    }

    /**
     * Both callbacks are delivered through handler.post, so implementations receive them on the
     * handler's thread.
     */
    public interface HazardFetcherListener {
        void onSucceeded(JSONObject response);
        void onFailed(Exception e);
    }
}
