/*
 * Loads the list of link entries on a worker thread and reports it to a listener on the thread
 * that created the fetcher. fetch shows the fragment's indicator, downloads the link URL with a
 * GET through HttpClient and parses the body with Gson into an array of link components. It then
 * posts either onSucceeded or onFailed back through the Handler, hiding the indicator after the
 * callback.
 */
package jp.minodex.jcc.net;

import android.os.Handler;

import com.google.gson.Gson;

import jp.minodex.core.net.HttpClient;
import jp.minodex.jcc.fragment.JCCBaseFragment;
import jp.minodex.jcc.json.link.component.JCCJSONLinkComponent;

/**
 * JCCLinkFetcher
 * JCC用リンク取得クラス
 */
public class JCCLinkFetcher {
    /**
     * Created with the constructing thread's Looper, so the fetcher must be built on a thread that
     * has one; every listener and indicator call runs there.
     */
    private Handler handler = new Handler();
    private JCCLinkFetcher.FetchListener listener = null;
    private JCCBaseFragment fragment = null;

    public interface FetchListener {
        void onSucceeded(JCCJSONLinkComponent[] linkObjects);
        void onFailed(Exception e);
    }

    public JCCLinkFetcher(JCCBaseFragment baseFragment, JCCLinkFetcher.FetchListener listener) {
        fragment = baseFragment;
        this.listener = listener;
    }

    // リンク情報を取得
    public void fetch() {
        final String URLString = JCCURLStringFactory.JCCLink();

        // Without a fragment the failure is reported at once, on the caller's thread, and no
        // request is made.
        if (fragment == null) {
            if (listener != null) {
                listener.onFailed(new Exception("Fragment isn't set."));
            }
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.presentIndicator();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HttpClient.getString(URLString);

                    // Gson maps a JSON array straight into the array; an empty body gives null,
                    // which is passed to onSucceeded unchanged.
                    final JCCJSONLinkComponent[] components = new Gson().fromJson(response, JCCJSONLinkComponent[].class);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSucceeded(components);
                            }
                            fragment.hideIndicator();
                        }
                    });

                } catch (final Exception e) {
                    // Any network or parse error ends here; e is final so the posted Runnable can
                    // capture it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFailed(e);
                            }
                            fragment.hideIndicator();
                        }
                    });
                }
            }
        }).start();
    }
}
