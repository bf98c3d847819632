/*
 * Fetches area settings by POSTing a parameter string to a URL the caller supplies. The request
 * runs on a new background thread, and the reply is parsed with Gson into JCCJSONAreaSetting and
 * wrapped in a JCCResponse. Everything that touches the UI is posted through the inherited
 * handler: the fragment's indicator is shown before the request, and the outcome posts the
 * listener callback followed by hiding the indicator. Only the three-argument fetch does real
 * work; the one-argument form reports failure at once.
 */
package jp.minodex.jcc.net;

import android.util.Log;

import com.google.gson.Gson;


import jp.minodex.core.application.AppUtil;
import jp.minodex.jcc.fragment.JCCBaseFragment;
import jp.minodex.jcc.json.area_setting.JCCJSONAreaSetting;

public class JCCAreaSettingFetcher extends JCCFetcher {

    public JCCAreaSettingFetcher(JCCBaseFragment fragment) {
        super(fragment);
    }

    /**
     * Rejects the call synchronously on the caller's thread rather than through the handler. With
     * a null listener this does nothing at all.
     */
    @Override
    public void fetch(final JCCFetcherInterface.JCCFetcherInterfaceListener listener) {
        if (listener != null) {
            listener.onFailed(new Exception("Can't use this method. Use fetch(final String URLString, final String parameter, final JCCFetcherInterfaceListener listener) instead."));
        }
        return;
    }

    @Override
    public void fetch(final String URLString, final String parameter, final JCCFetcherInterface.JCCFetcherInterfaceListener listener) {
        // With no fragment there is nothing to show or hide the indicator on, so no request is
        // made and the error goes straight to failure.
        if (this.fragment == null) {
            this.failure(listener, new Exception("Fragment isn't set."));
            return;
        }
        // Posted rather than called directly, so the indicator appears through the handler even
        // though fetch itself may be called from any thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.presentIndicator();
            }
        });
        // Any exception from the POST, the array rewrite or Gson parsing is caught here and routed
        // to failure, so errors never escape the worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String responseText = JCCHttpClient.post(URLString, parameter);
                    // Empty JSON arrays are turned into null before parsing
                    String jsonString = emptyArraysToNull(responseText);
                    Log.e(AppUtil.getTag(), jsonString);
                    JCCJSONAreaSetting setting = new Gson().fromJson(jsonString, JCCJSONAreaSetting.class);
                    JCCResponse response = new JCCResponse<>(setting);
                    success(listener, response);
                } catch (Exception e) {
                    failure(listener, e);
                }
            }
        }).start();
    }

    /**
     * Hands the error to the listener through the handler, off the worker thread. The fragment
     * null check lets this also serve the early exit in fetch, where no indicator was ever shown.
     */
    private void failure(final JCCFetcherInterface.JCCFetcherInterfaceListener listener, final Exception e) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(e);
                }
                if (fragment != null) {
                    fragment.hideIndicator();
                }
            }
        });
    }

    /**
     * Only reached after fetch has confirmed the fragment is set, which is why hideIndicator is
     * called without a null check here.
     */
    private void success(final JCCFetcherInterface.JCCFetcherInterfaceListener listener, final JCCResponse response) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSucceeded(response);
                }
                fragment.hideIndicator();
            }
        });
    }
}
