/*
 * Fetches an article by POSTing a parameter string to a URL the caller supplies, on its own
 * background thread. The reply is parsed with Gson into JCCJSONArticle and delivered inside a
 * JCCResponse. Indicator display and all listener callbacks are posted through the inherited
 * handler, and hiding the indicator always follows the callback. The one-argument fetch is
 * refused, so callers must pass the URL and parameter explicitly.
 */
package jp.minodex.jcc.net;

import android.util.Log;

import com.google.gson.Gson;


import jp.minodex.core.application.AppUtil;
import jp.minodex.jcc.fragment.JCCArticleFragment;
import jp.minodex.jcc.json.article.JCCJSONArticle;

public class JCCArticleFetcher extends JCCFetcher {

    /**
     * Declaring a field with the same name hides the base class's fragment, so every method in
     * this class uses this typed JCCArticleFragment reference. It is assigned the same object that
     * the constructor passes to super.
     */
    public JCCArticleFragment fragment;

    public JCCArticleFetcher(JCCArticleFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    /**
     * Unsupported here: the failure is reported synchronously on the calling thread, and nothing
     * happens if the listener is null.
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
        // Bails out before any network work, because the indicator calls below need a fragment.
        if (this.fragment == null) {
            this.failure(listener, new Exception("Fragment isn't set."));
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.presentIndicator();
            }
        });
        // The worker thread does the blocking POST. Any exception from the request, the rewrite or
        // parsing is caught and turned into a failure callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String responseText = JCCHttpClient.post(URLString, parameter);
                    // Empty JSON arrays are turned into null before parsing
                    String jsonString = emptyArraysToNull(responseText);
                    Log.e(AppUtil.getTag(), jsonString);
                    JCCJSONArticle article = new Gson().fromJson(jsonString, JCCJSONArticle.class);
                    JCCResponse response = new JCCResponse<>(article);
                    success(listener, response);
                } catch (Exception e) {
                    failure(listener, e);
                }
            }
        }).start();
    }

    /**
     * Runs the listener and hides the indicator on the handler's thread. The fragment null check
     * covers the early exit, where no fragment exists.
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
     * Only reached once fetch has verified the fragment, so the indicator is hidden here without a
     * null check.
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
