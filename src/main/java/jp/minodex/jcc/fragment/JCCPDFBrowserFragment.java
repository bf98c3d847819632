/*
 * Opens a web page in a WebView with a small toolbar and can run a JavaScript snippet on it. The
 * URL and optional script come from the fragment arguments "href" and "script". onCreateView
 * configures the WebView, starts the load and wires the toolbar views. ViewClient then drives the
 * UI from page events: the progress bar is visible while a page loads, and each finish rebuilds
 * the title, back, forward and close buttons from the WebView's history and runs the script. close
 * removes the fragment from its manager.
 */
package jp.minodex.jcc.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.guide.R;

public class JCCPDFBrowserFragment extends CoreFragment {
    private static final String TAG = "JCCPDFBrowserFragment";

    /**
     * Null when no "script" argument was given; reset in every onCreateView so a value never
     * outlives the arguments.
     */
    private String script;
    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton closeButton;
    private TextView urlTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        script = null;
        // Fallback page when there are no arguments or no "href" entry.
        String href = "http://www.google.com";
        if (getArguments() != null) {
            href = getArguments().getString("href", "http://www.google.com");
            script = getArguments().getString("script", null);
        }
        View view = inflater.inflate(R.layout.jcc_pdf_browser_fragment, container, false);
        webView = view.findViewById(R.id.webview);
        webView.setWebViewClient(new ViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Yes grants access and No or cancelling denies it. The last invoke argument,
                // false, means the answer isn't retained, so the page asks again next time.
                new AlertDialog.Builder(getActivity())
                        .setMessage(origin + " が位置情報の利用を求めています。許可しますか？")
                        .setPositiveButton("はい", (dialog, which) -> callback.invoke(origin, true, false))
                        .setNegativeButton("いいえ", (dialog, which) -> callback.invoke(origin, false, false))
                        .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                        .show();
            }

            @Override
            public void onProgressChanged(WebView webview, int progress) {
                // Only the bar's value is set here; ViewClient shows and hides it on page start
                // and finish.
                progressBar.setProgress(progress);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants a fixed 5 MiB (5 × 1024 × 1024 = 5,242,880 bytes) whatever size was
                // requested.
                quotaUpdater.updateQuota(5 * 1024 * 1024L);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e(
                        TAG + " WebView console log",
                        consoleMessage.message() + " -- From line "
                                + consoleMessage.lineNumber() + " of "
                                + consoleMessage.sourceId()
                );

                // Returning true marks the message as handled after logging it with its line and
                // source.
                return true;
            }
        });
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setBuiltInZoomControls(true);  // ピンチインアウト許可
        webView.getSettings().setUseWideViewPort(true);      // viewportタグ指定でwebviewの解像度変更
        webView.getSettings().setLoadWithOverviewMode(true); // 画面いっぱいの描画
        webView.getSettings().setDisplayZoomControls(false); // ズームUI非表示

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        // The cache, including disk files (true), is cleared on every view creation, so each
        // opening loads the page fresh.
        webView.clearCache(true);

        webView.loadUrl(href);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        backButton = (ImageButton) view.findViewById(R.id.back_button);
        // All three toolbar buttons start disabled and are enabled by onPageFinished once the
        // first page has loaded.
        backButton.setEnabled(false);
        forwardButton = (ImageButton) view.findViewById(R.id.forward_button);
        forwardButton.setEnabled(false);
        closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setEnabled(false);
        urlTitle = (TextView) view.findViewById(R.id.url_title);
        urlTitle.setText(webView.getTitle());

        return view;
    }

    public class ViewClient extends WebViewClient {
        /**
         * Set when a page starts and cleared after the script runs, so the script runs at most
         * once per page load even if onPageFinished is reported more than once for it.
         */
        private boolean execScript;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            execScript = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

            urlTitle.setText(view.getTitle());

            // Each finish first resets the button to its off state with no listener, then enables
            // it only if history allows, so a listener from an earlier page doesn't survive when
            // the view can't go back.
            backButton.setEnabled(false);
            backButton.setImageResource(R.drawable.leftbutton_off);
            backButton.setOnClickListener(null);
            if (view.canGoBack()) {
                backButton.setEnabled(true);
                backButton.setImageResource(R.drawable.leftbutton_on);
                backButton.setOnClickListener((View v) -> {
                    view.goBack();
                });
            }

            forwardButton.setEnabled(false);
            forwardButton.setImageResource(R.drawable.rightbutton_off);
            forwardButton.setOnClickListener(null);
            if (view.canGoForward()) {
                forwardButton.setEnabled(true);
                forwardButton.setImageResource(R.drawable.rightbutton_on);
                forwardButton.setOnClickListener((View v) -> {
                    view.goForward();
                });
            }

            closeButton.setEnabled(true);
            closeButton.setImageResource(R.drawable.webview_close_on);
            closeButton.setOnClickListener((View v) -> {
                close();
            });

            if (script != null && execScript) {
                Log.e(TAG, "onPageFinished: !!! Run script !!!");
                Log.e(TAG, "onPageFinished: " + script);
                // The callback receives the script's result as a JSON-encoded string and only logs
                // it.
                view.evaluateJavascript(script, value -> {
                    Log.e(TAG, "onReceiveValue: " + value);
                });
                execScript = false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Leaves the choice to the user: Yes calls proceed, while No, Back or cancelling the
            // dialog calls cancel, and each path makes one of these calls.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("SSL証明書が正しくないページです。開いてもよろしいですか？");
            builder.setPositiveButton("はい", (dialog, which) -> {
                handler.proceed();
            });
            builder.setNegativeButton("いいえ", (dialog, which) -> {
                handler.cancel();
            });
            builder.setOnKeyListener((dialog, keyCode, event) -> {
                // Handled on key up only and returns true, so the dialog's own back handling,
                // which would cancel it and call handler.cancel a second time, is skipped.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handler.cancel();
                    dialog.dismiss();
                    return true;
                }
                return false;
            });
            builder.setOnCancelListener(dialog -> handler.cancel());
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    }

    public void close() {
        // commit schedules the removal, so the fragment stays until the manager runs the
        // transaction.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
