/*
 * Extends WebView only to pass each scroll-position change to one optional callback, set with
 * setOnScrollChangedCallback.
 */
package jp.minodex.jcc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scrolling to a callback.
 */
public class ObservableWebView extends WebView {

    public interface OnScrollChangedCallback {
        void onScroll(int x, int y, int oldX, int oldY);
    }

    private OnScrollChangedCallback onScrollChangedCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        this.onScrollChangedCallback = callback;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // Super runs first, so the WebView's scroll state is current when the callback runs; with
        // no callback set, nothing is reported.
        super.onScrollChanged(x, y, oldX, oldY);
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScroll(x, y, oldX, oldY);
        }
    }
}
