/*
 * Fetches calendar data by POSTing a parameter string to a caller-supplied URL on a background
 * thread. The reply is rewritten so that empty arrays become null, then handed to the
 * JCCJSONCalendar constructor rather than to Gson, and wrapped in a JCCResponse. The indicator and
 * the listener callbacks are all posted through the inherited handler, with hideIndicator running
 * after each callback.
 */
package jp.minodex.jcc.net;


import jp.minodex.jcc.fragment.JCCCalendarFragment;
import jp.minodex.jcc.json.calendar.JCCJSONCalendar;

public class JCCCalendarFetcher extends JCCFetcher {

    /**
     * Hides the base class's fragment field with a JCCCalendarFragment reference, which is the one
     * the lambdas below capture.
     */
    private JCCCalendarFragment fragment;

    public JCCCalendarFetcher(JCCCalendarFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    /**
     * Refused outright, synchronously; a null listener turns this into a no-op.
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
        // No request is started without a fragment, because the indicator calls below depend on
        // it.
        if (this.fragment == null) {
            this.failure(listener, new Exception("Fragment isn't set."));
            return;
        }
        this.handler.post(() -> {
            fragment.presentIndicator();
        });
        // Parsing errors thrown by the JCCJSONCalendar constructor are caught along with network
        // errors and reported through failure.
        new Thread(() -> {
            try {
                String responseText = JCCHttpClient.post(URLString, parameter);
                // Empty JSON arrays are turned into null before parsing
                String jsonString = emptyArraysToNull(responseText);
                JCCJSONCalendar calendar = new JCCJSONCalendar(jsonString);
                JCCResponse response = new JCCResponse<>(calendar);
                success(listener, response);
            } catch (Exception e) {
                failure(listener, e);
            }
        }).start();

    }

    /**
     * The null check lets the early exit in fetch reuse this method when no fragment was set.
     */
    private void failure(final JCCFetcherInterface.JCCFetcherInterfaceListener listener, final Exception e) {
        this.handler.post(() -> {
            if (listener != null) {
                listener.onFailed(e);
            }
            if (fragment != null) {
                fragment.hideIndicator();
            }
        });
    }

    /**
     * Called only after fetch has checked the fragment, so hideIndicator is not guarded here.
     */
    private void success(final JCCFetcherInterface.JCCFetcherInterfaceListener listener, final JCCResponse response) {
        this.handler.post(() -> {
            if (listener != null) {
                listener.onSucceeded(response);
            }
            fragment.hideIndicator();
        });
    }

}
