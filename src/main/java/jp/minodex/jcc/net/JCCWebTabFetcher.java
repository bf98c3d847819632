/*
 * Downloads the web tab components on a background thread, parses them with Gson and posts the
 * result to FetchListener through a Handler made at construction. The indicator is shown before
 * the download starts and hidden after either callback. The Handler ties callbacks to the
 * constructing thread's Looper.
 */
package jp.minodex.jcc.net;

import android.os.Handler;

import com.google.gson.Gson;

import jp.minodex.core.net.HttpClient;
import jp.minodex.jcc.fragment.JCCBaseFragment;
import jp.minodex.jcc.json.web_tab.component.JCCJSONWebTabComponent;

public class JCCWebTabFetcher {
    public interface FetchListener {
        void onSucceeded(JCCJSONWebTabComponent[] components);

        void onFailed(Exception ex);
    }

    private JCCBaseFragment fragment;
    private FetchListener listener;
    private Handler handler;

    public JCCWebTabFetcher(JCCBaseFragment fragment, FetchListener listener) {
        super();
        this.handler = new Handler();
        this.fragment = fragment;
        this.listener = listener;
    }

    public void fetch() {
        // Null when no hostname is configured.
        final String url = JCCURLStringFactory.JCCWebTab();
        // Without a fragment, the failure is reported at once on the caller's thread.
        if (fragment == null) {
            if (listener != null) {
                listener.onFailed(new Exception("Fragment isn't set."));
            }
            return;
        }

        handler.post(fragment::presentIndicator);
        new Thread(() -> {
            try {
                String jsonstring = HttpClient.getString(url);
                // Gson returns null for an empty body, so onSucceeded may receive null.
                JCCJSONWebTabComponent[] components = new Gson().fromJson(jsonstring, JCCJSONWebTabComponent[].class);
                handler.post(() -> {
                    if (listener != null) {
                        listener.onSucceeded(components);
                    }
                    // Hiding comes after the listener in both branches, so the listener runs while
                    // the indicator is still visible.
                    fragment.hideIndicator();
                });
            } catch (Exception exception) {
                handler.post(() -> {
                    if (listener != null) {
                        listener.onFailed(exception);
                    }
                    fragment.hideIndicator();
                });
            }
        }).start();
    }
}
