/*
 * Shows a page in an embedded WebView with an optional title bar and floating back, reload and
 * forward buttons. onCreate inflates the layout, reads the URL and display flags from the
 * arguments, wires the title bar, and builds the web view, so everything exists before
 * onCreateView returns it. The web client sends mailto and tel links to other apps and PDF links
 * to the PDF viewer. It also drives the loading indicator and enables the floating buttons by
 * history state. Scrolling down hides those buttons and scrolling up shows them again. restart
 * replaces the web view with a fresh one loading the same URL.
 */
package jp.minodex.jcc.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.javascript.JavaScript;
import jp.minodex.core.pdfjs.CorePDFjs;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.R;
import jp.minodex.jcc.view.ObservableWebView;
import jp.ixsavel.jcsmart.MainActivity;

public class JCCWebTabFragment extends JCCBaseFragment {

    private static final String TAG = JCCWebTabFragment.class.getSimpleName();
    /**
     * Loaded at setup, reloaded by the refresh button, and opened externally by the action button.
     */
    public String URLString;
    public Boolean canDisplayNavigation;
    /**
     * Recomputed on each navigation; false for file URLs so their loads show no indicator.
     */
    public Boolean canDisplayProgress;
    protected Boolean canDisplayNavigator = true;

    protected ObservableWebView webView;
    protected LinearLayout navigator;

    public static JCCWebTabFragment newInstance() {
        return new JCCWebTabFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflated here, not in onCreateView, because setupNavigation and setupWebView below look
        // up children of this view; onCreateView returns the same instance.
        this.view = View.inflate(this.getContext(), R.layout.browser_fragment, null);

        // Both flags default to true when there are no arguments.
        this.canDisplayNavigation = true;
        if (this.getArguments() != null) {
            this.URLString = this.getArguments().getString("url_string");
            this.navigationTitleText = this.getArguments().getString("navigation_title_text");
            this.canDisplayNavigation = this.getArguments().getBoolean("can_display_navigation", true);
            this.canDisplayNavigator = this.getArguments().getBoolean("can_display_navigator", true);
        }
        this.canDisplayProgress = true;

        // Must come after the arguments are read: the title text and URLString are used at once,
        // and setupWebView starts loading.
        this.setupNavigation();
        this.setupWebView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return this.view;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (this.webView != null) {
            // Runs on each resume; restart does the same for a new web view.
            JavaScript.getInstance().start(this.webView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e(AppUtil.getTag(), "onPause: ");
        if (this.webView == null) {
            return;
        }
        // Fires a blur event on the page's window when the fragment pauses; the result is ignored.
        String javascript = "(function() { window.dispatchEvent(new Event('blur')); })();";
        this.webView.evaluateJavascript(javascript, s -> {

        });
    }

    protected void setupNavigation() {
        LinearLayout navigation = this.view.findViewById(R.id.navigation);
        // When hidden, neither button is wired.
        if (!this.canDisplayNavigation) {
            navigation.setVisibility(View.GONE);
            return;
        }

        // Navigation title.
        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        TextView navigationTitleTextView = navigationTitle.findViewById(R.id.title);
        navigationTitleTextView.setText(this.navigationTitleText);

        // Left button.
        View leftButton = navigation.findViewById(R.id.left_button);
        ImageView leftButtonImageView = leftButton.findViewById(R.id.image);
        leftButtonImageView.setImageResource(R.drawable.jcc_web_tab_refresh);
        // Refresh loads the original URLString again, not the page currently shown.
        leftButton.setOnClickListener(view -> JCCWebTabFragment.this.webView.loadUrl(JCCWebTabFragment.this.URLString));

        // Right button.
        LinearLayout rightButton = navigation.findViewById(R.id.right_button);
        // The action icon is added as a new child of the right button at runtime.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.jcc_browser_action);
        ImageView imageView = new ImageView(this.getActivity());
        imageView.setImageBitmap(bitmap);
        rightButton.addView(imageView);
        // Despite its name, this is the left button's title, hidden so only the refresh icon
        // shows.
        TextView leftButtonTextView = leftButton.findViewById(R.id.title);
        leftButtonTextView.setVisibility(View.GONE);
        rightButton.setOnClickListener(view -> {
            if (this.URLString == null) {
                return;
            }
            Uri uriUrl = Uri.parse(this.URLString);
            Intent launch = new Intent(Intent.ACTION_VIEW, uriUrl);
            if (AppConfig.getInstance().getMainActivity() != null) {
                // The main activity is flagged before another activity is started; the same is
                // done for mailto and tel links.
                AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
            }
            JCCWebTabFragment.this.startActivity(launch);
        });
    }

    protected void setupWebView() {

        final ActivityIndicatorView activity_indicator_view = this.view.findViewById(R.id.activity_indicator_view);
        final WebViewClient web_client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Runs before each in-page navigation, so the flag applies to the load that
                // follows.
                JCCWebTabFragment.this.canDisplayProgress = !url.startsWith("file");
                // Handed to whatever app handles the scheme. If none exists, the exception is
                // ignored. Returning true keeps the WebView from loading the link.
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (AppConfig.getInstance().getMainActivity() != null) {
                        AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
                    }
                    try {
                        JCCWebTabFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app can handle the link; stay on the current page.
                    }
                    return true;
                }
                else if (url.endsWith("pdf")) {
                    // PDF
                    Log.e(TAG, "shouldOverrideUrlLoading: " + url);
                    JCCWebTabFragment.this.presentIndicator();
                    CorePDFjs.presentPDF(JCCWebTabFragment.this.getContext(), url, (pdfUrl, pdfTitle) -> {
                        JCCWebTabFragment.this.hideIndicator();
                        if (pdfUrl != null) {
                            ((MainActivity)JCCWebTabFragment.this.getActivity()).presentJCCPDFBrowser(pdfUrl, pdfTitle);
                        }
                    });
                    return true;
                }
                // False lets the WebView load the URL itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (JCCWebTabFragment.this.canDisplayProgress && activity_indicator_view != null) {
                    activity_indicator_view.start();
                }
                // All three buttons are disabled while a page loads and re-enabled in
                // onPageFinished or onReceivedError.
                if (JCCWebTabFragment.this.canDisplayNavigator && JCCWebTabFragment.this.navigator != null) {
                    JCCWebTabFragment.this.navigator.setVisibility(View.VISIBLE);
                    ((ImageButton)JCCWebTabFragment.this.navigator.findViewById(R.id.go_back)).setEnabled(false);
                    ((ImageButton)JCCWebTabFragment.this.navigator.findViewById(R.id.reload)).setEnabled(false);
                    ((ImageButton)JCCWebTabFragment.this.navigator.findViewById(R.id.go_forward)).setEnabled(false);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (activity_indicator_view != null) {
                    activity_indicator_view.stop();
                }
                // Back and forward follow the WebView history; reload is always enabled once
                // loading ends.
                if (JCCWebTabFragment.this.canDisplayNavigator && JCCWebTabFragment.this.navigator != null) {
                    Log.e("TEST", view.canGoBack() ? "Can go back" : "Can't go back");
                    JCCWebTabFragment.this.navigator.setVisibility(View.VISIBLE);
                    ((ImageButton)JCCWebTabFragment.this.navigator.findViewById(R.id.go_back)).setEnabled(view.canGoBack());
                    ((ImageButton)JCCWebTabFragment.this.navigator.findViewById(R.id.reload)).setEnabled(true);
                    ((ImageButton)JCCWebTabFragment.this.navigator.findViewById(R.id.go_forward)).setEnabled(view.canGoForward());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Same end-of-load handling as onPageFinished, so the buttons stay usable after a
                // failed load.
                if (activity_indicator_view != null) {
                    activity_indicator_view.stop();
                }
                if (JCCWebTabFragment.this.canDisplayNavigator && JCCWebTabFragment.this.navigator != null) {
                    JCCWebTabFragment.this.navigator.setVisibility(View.VISIBLE);
                    ((ImageButton)JCCWebTabFragment.this.navigator.findViewById(R.id.go_back)).setEnabled(view.canGoBack());
                    ((ImageButton)JCCWebTabFragment.this.navigator.findViewById(R.id.reload)).setEnabled(true);
                    ((ImageButton)JCCWebTabFragment.this.navigator.findViewById(R.id.go_forward)).setEnabled(view.canGoForward());
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            // Asks the user; the positive button proceeds. The negative button, the back key or
            // cancelling the dialog cancels the load.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AlertDialog.Builder message = new AlertDialog.Builder(JCCWebTabFragment.this.getActivity());
                message.setMessage("SSL証明書が正しくないページです。開いてもよろしいですか？");
                message.setPositiveButton("はい", (dialog, which) -> handler.proceed());
                message.setNegativeButton("いいえ", (dialog, which) -> handler.cancel());
                message.setOnKeyListener((dialog, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel();
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                });
                message.setOnCancelListener(dialog -> handler.cancel());
                AlertDialog alertMessage = message.create();
                alertMessage.show();
            }
        };

        this.webView = new ObservableWebView(this.getActivity());
        // Pages fit the screen width and can be pinch-zoomed without on-screen zoom buttons;
        // JavaScript, DOM storage and database storage are on.
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(false);
        // Transparent so the layout behind shows while a page is blank.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setWebViewClient(web_client);
        this.webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int x, int y, int oldX, int oldY) {
                // E.g. y 300 with oldY 250 hides the buttons; a purely horizontal scroll (y equal)
                // shows them.
                boolean scrolledDown = y>oldY;
                JCCWebTabFragment.this.updateNavigator(scrolledDown);
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webview, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // File picking is delegated to the host activity, which must be a MainActivity;
                // true means the callback will be answered there.
                MainActivity activity = (MainActivity) JCCWebTabFragment.this.requireActivity();
                activity.presentFileChooser(filePathCallback, fileChooserParams);
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e(TAG, "onConsoleMessage: " + consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                // True marks the message as handled after logging it.
                return true;
            }
        });

        LinearLayout webLayout = this.view.findViewById(R.id.web_layout);
        webLayout.addView(this.webView, new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));

        // Must precede loadUrl so navigator is set when onPageStarted first fires.
        this.setupNavigator();
        this.webView.loadUrl(this.URLString);
    }

    private void setupNavigator() {
        // Assigned even when hidden, so the page callbacks and updateNavigator see a non-null
        // container but still check canDisplayNavigator.
        this.navigator = this.view.findViewById(R.id.floating_buttons);
        if (!this.canDisplayNavigator) {
            this.navigator.setVisibility(View.GONE);
            return;
        }
        this.navigator.setVisibility(View.VISIBLE);
        ImageButton go_back = this.navigator.findViewById(R.id.go_back);
        go_back.setOnClickListener(v -> this.webView.goBack());
        ImageButton reload = this.navigator.findViewById(R.id.reload);
        reload.setOnClickListener(view -> this.webView.reload());
        ImageButton go_forward = this.navigator.findViewById(R.id.go_forward);
        go_forward.setOnClickListener(view -> this.webView.goForward());
    }

    private void updateNavigator(boolean scrolledDown) {
        // Scroll events do nothing when the buttons are disabled or not yet found.
        if (!this.canDisplayNavigator || this.navigator == null) {
            return;
        }
        if (scrolledDown) {
            this.navigator.setVisibility(View.GONE);
        }
        else {
            this.navigator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches and destroys the current web view. setupWebView then builds a new one, adds it to
     * the same layout, rewires the floating buttons and loads URLString again.
     */
    public void restart() {
        LinearLayout webLayout = this.view.findViewById(R.id.web_layout);
        webLayout.removeView(this.webView);
        if (this.webView != null) {
            this.webView.destroy();
        }

        this.setupWebView();
        if (this.webView != null) {
            JavaScript.getInstance().start(this.webView);
        }
    }
}
