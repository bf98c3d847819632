/*
 * Abstract base for one network load tied to a fragment: subclasses supply the indicator, fetch
 * and success steps, while the shared failure path hides the indicator through the handler and
 * sends a log record. The record carries the exception's message, or fixed fallback text when no
 * exception is given.
 */
package jp.minodex.core.net;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import jp.minodex.core.application.AppUtil;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;

public abstract class Fetcher {
    public Handler handler;
    public Fragment fragment;

    public Fetcher(Fragment fragment) {
        // The handler is bound to the looper of the constructing thread, so the object must be
        // built on a thread with a looper, normally the main thread, which is where hideIndicator
        // later runs.
        this.handler = new Handler();
        this.fragment = fragment;
    }

    public abstract void presentIndicator();
    public abstract void fetch();
    public abstract void fetchSuccess(String value);
    public abstract void hideIndicator();

    public void fetchFailure(final Exception e) {
        handler.post(new Runnable() {
            public void run() {
                hideIndicator();
            }
        });
        LogData logData = new LogData();
        logData.prettyFunction = AppUtil.getTag();
        if (e != null) {
            logData.message = "Error occured. See exception message in \"response\". ";
            logData.response = e.getMessage();
        } else {
            logData.message = "Unknown error occured.";
            logData.response = "No exception message.";
        }
        Logger.getInstance().send(this.fragment.getActivity(), logData);
    }

}
