/*
 * Downloads a JSON array of Twitter components on a background thread and reports the result
 * through FetchListener on the Handler's thread. fetch shows the fragment's indicator, fetches
 * with HttpClient.getString, parses with Gson, then posts either onSuccess or onFailed, each
 * followed by hideIndicator. The no-argument Handler binds to the constructing thread's Looper, so
 * the fetcher must be built on a thread that has one. Each fetch call starts a new thread.
 */
package jp.minodex.jcc.net;

import android.os.Handler;

import com.google.gson.Gson;

import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.net.HttpClient;
import jp.minodex.jcc.json.twitter.component.JCCJSONTwitterComponent;

public class JCCTwitterFetcher
{
    private CoreFragment fragment;
    private FetchListener listener;
    private Handler handler;

    public JCCTwitterFetcher(CoreFragment fragment, FetchListener listener)
    {
        super();
        this.handler = new Handler();
        this.fragment = fragment;
        this.listener = listener;
    }

    public void fetch()
    {
        final String URLString = JCCURLStringFactory.JCCTwitter();

        // Without a fragment, failure is reported right away on the caller's thread and no
        // indicator is shown.
        if(fragment == null){
            if(listener != null){
                listener.onFailed(new Exception("Fragment isn't set."));
            }
            return;
        }

        // Posted rather than called directly, so the indicator is shown on the Handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.presentIndicator();
            }
        });

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final String JSONString;
                    JSONString = HttpClient.getString(URLString);
                    final JCCJSONTwitterComponent[] components;
                    Gson gson = new Gson();
                    components = gson.fromJson(JSONString, JCCJSONTwitterComponent[].class);
                    Boolean result = (components != null && components.length > 0);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(listener != null){
                                // Gson yields null for an empty body, so components may be null or
                                // empty here.
                                listener.onSuccess(components);
                            }
                            // The indicator is hidden after the listener in both branches, pairing
                            // each presentIndicator with one hide.
                            fragment.hideIndicator();
                        }
                    });

                }
                catch (final Exception e)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(listener != null){
                                listener.onFailed(e);
                            }
                            fragment.hideIndicator();
                        }
                    });
                }
            }
        });
        //Thread開始
        thread.start();
    }

    /**
     * Both callbacks run on the Handler's thread.
     */
    public interface FetchListener{
        void onSuccess(JCCJSONTwitterComponent[] components);
        void onFailed(Exception ex);
    }
}
