/*
 * Extends the guide browser fragment with a top navigation bar and a floating back, reload and
 * forward bar for its WebView. setupNavigation wires the bar's back button, which first walks the
 * WebView history and otherwise closes a fragment shown under the "modal" tag or pops the parent
 * container. It also wires an action button that hands the starting URL to an external viewer.
 * setupWebView lets the superclass build the WebView, wraps the client it installed so each
 * callback still reaches it before the floating buttons are updated, then calls setupNavigator.
 * The navigator field and the canDisplayNavigator flag are shared by these steps and by the scroll
 * callback that hides or shows the floating bar.
 */
package jp.minodex.jcc.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.BrowserFragment;

public class JCCBrowserFragment extends BrowserFragment {

    /**
     * Container of the floating go_back, reload and go_forward buttons. It is null until
     * setupNavigator looks it up, which is why the WebView callbacks and updateNavigator check it
     * before use.
     */
    protected  LinearLayout  navigator;
    /**
     * When false, setupNavigator hides the floating bar and sets no listeners, and the client
     * callbacks and the scroll handler leave the bar untouched. It is read by unboxing, so it has
     * to stay non-null.
     */
    protected  Boolean      canDisplayNavigator = true;

    /* (非 Javadoc)
     * @see jp.minodex.guide.fragment.BrowserFragment#setupNavigation()
     */
    @Override
    protected void setupNavigation() {

        // The top navigation bar. It is not the navigator field, which holds the floating buttons
        // set in setupNavigator.
        final LinearLayout  navigationBar = (LinearLayout) view.findViewById(R.id.navigation);
        // The title TextView is found inside the navigation_title item by the shared title id that
        // each bar item uses.
        final TextView      navigatorTitle  = (TextView)    navigationBar.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title);
        final View          navBackButton   = navigationBar.findViewById(R.id.left_button);
        navigatorTitle.setText(navigationTitleText);

        // A back text equal to the title_for_close string puts the button in close mode. The text
        // is shown as it is, and no back arrow is set.
        if (getString(R.string.title_for_close).equals(this.navigationBackText)) {
            final TextView navigatorBackTitle = (TextView) navBackButton.findViewById(androidx.media.R.id.title);
            navigatorBackTitle.setText(navigationBackText);
        } else {

            final ImageView     navigatorBackIcon  = (ImageView) navBackButton.findViewById(R.id.image);
            navigatorBackIcon.setImageResource(R.drawable.navigation_back_indicator);
            final TextView      navigatorBackTitle = (TextView) navBackButton.findViewById(androidx.media.R.id.title);
            // A missing or long back text falls back to the default label. For example, "Settings"
            // (8 characters) gives the default label, while "Home" (4) is shown as it is.
            if (navigationBackText == null || navigationBackText.length() >= 6) {
                navigatorBackTitle.setText(getString(R.string.navigation_back_button_label));
            } else {
                navigatorBackTitle.setText(navigationBackText);
            }
        }

        navBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close mode removes the fragment outright, without stepping back through page
                // history, but only when a fragment tagged "modal" exists. Otherwise the tap takes
                // the history path below.
                if (JCCBrowserFragment.this.getString(R.string.title_for_close).equals(JCCBrowserFragment.this.navigationBackText)
                        && JCCBrowserFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("modal")
                                != null) {

                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // has saved its state, at the cost of this change not being kept if that state
                    // is restored.
                    FragmentTransaction transaction = JCCBrowserFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.remove(JCCBrowserFragment.this);
                    transaction.commitAllowingStateLoss();

                } else {

                    Log.e(AppUtil.getTag(), "URLString:" + JCCBrowserFragment.this.URLString);


                    if (JCCBrowserFragment.this.webView != null) {
                        Log.e(AppUtil.getTag(), "WebView#getOriginalUrl():" + JCCBrowserFragment.this.webView.getOriginalUrl());
                        Log.e(AppUtil.getTag(), "WebView#getUrl():" + JCCBrowserFragment.this.webView.getUrl());
                        // Goes back only while the WebView has history and is not on the page the
                        // fragment was opened with. With URLString "a" and getOriginalUrl() also
                        // "a", the tap closes or pops instead, even if history exists. With
                        // URLString null, any history is walked first.
                        if ( ((URLString != null && !URLString.equals(JCCBrowserFragment.this.webView.getOriginalUrl())) || URLString == null) && webView.canGoBack() == true) {

                            JCCBrowserFragment.this.webView.goBack();
                         } else {

                            // It is modal
                            if (JCCBrowserFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("modal") != null) {

                                // Removing this fragment is how a modal browser is closed. A
                                // non-modal one asks its parent, cast to JCCLinkContainer, to pop
                                // it instead.
                                FragmentTransaction transaction = JCCBrowserFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.remove(JCCBrowserFragment.this);
                                transaction.commitAllowingStateLoss();

                            } else {

                                // Back to parent fragment
                                ((JCCLinkContainer) JCCBrowserFragment.this.getParentFragment()).popFragment();

                            }

                        }
                    } else {

                        // It is modal
                        if (JCCBrowserFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("modal") != null) {

                            // Without a WebView there is no history to walk, so the tap closes the
                            // modal or pops the parent straight away.
                            FragmentTransaction transaction = JCCBrowserFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.remove(JCCBrowserFragment.this);
                            transaction.commitAllowingStateLoss();

                        } else {

                            // Back to parent fragment
                            ((JCCLinkContainer) JCCBrowserFragment.this.getParentFragment()).popFragment();

                        }

                    }
                }
            }
        });

        // Add action button
        LinearLayout    rightButton = (LinearLayout) navigationBar.findViewById(R.id.right_button);
        // The action button shows a decoded icon image in place of its title text, which is
        // hidden.
        Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.jcc_browser_action);
        ImageView myImage = new ImageView(getActivity());
        myImage.setImageBitmap(myBitmap);
        rightButton.addView(myImage);
        rightButton.findViewById(androidx.media.R.id.title).setVisibility(View.GONE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // There is nothing to open until URLString is set, so the tap is ignored.
                if (JCCBrowserFragment.this.URLString == null) {
                    return;
                }
                // Opens the fragment's starting URL, not the page the WebView currently shows, in
                // whatever app handles ACTION_VIEW for that URI.
                final Uri       uri       = Uri.parse(JCCBrowserFragment.this.URLString);
                final Intent    intent    = new Intent(Intent.ACTION_VIEW , uri);
                // The main activity's willStartOtherActivity flag is set before leaving the app,
                // but only when AppConfig holds a main activity.
                if (AppConfig.getInstance().getMainActivity() != null) {
                    AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
                }
                startActivity(intent);

            }
        });

    }

    /* (非 Javadoc)
     * @see jp.minodex.guide.fragment.BrowserFragment#setupWebView()
     */
    @Override
    protected void setupWebView() {

        // The superclass must run first. It creates webView and installs the client that is read
        // next as origin.
        super.setupWebView();

        /* Bind interface methods */
        final WebViewClient origin = webView.getWebViewClient();
        // Each override calls origin before anything else, so the superclass keeps its loading
        // behaviour. Callbacks not overridden here get the plain WebViewClient defaults rather
        // than origin's.
        final WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // No check for original client
                return origin.shouldOverrideUrlLoading(view ,  url);
            }

            // While a page loads, all three floating buttons are disabled, so a history move or
            // reload can't be started mid-load.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // No check for original client
                origin.onPageStarted(view, url , favicon);

                // Check flag
                if (canDisplayNavigator && navigator != null) {

                    // Display navigator whole time
                    navigator.setVisibility(View.VISIBLE);
                    ((ImageButton) navigator.findViewById(R.id.go_back)).setEnabled(false);
                    ((ImageButton) navigator.findViewById(R.id.reload)).setEnabled(false);
                    ((ImageButton) navigator.findViewById(R.id.go_forward)).setEnabled(false);

                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // No check for original client
                origin.onPageFinished(view , url);

                // Check flag
                if (canDisplayNavigator && navigator != null) {

                    /* Update icon enabled */
                    Log.e("TEST" , view.canGoBack() ? "Can go back" : "Can't go back");
                    // Once loaded, back and forward follow the WebView history, and reload is
                    // enabled. On the first page, for example, back stays disabled.
                    navigator.setVisibility(View.VISIBLE);
                    ((ImageButton) navigator.findViewById(R.id.go_back)).setEnabled(view.canGoBack());
                    ((ImageButton) navigator.findViewById(R.id.reload)).setEnabled(true);
                    ((ImageButton) navigator.findViewById(R.id.go_forward)).setEnabled(view.canGoForward());

                }

            }

            // A load error re-enables the buttons the same way a finished page does, so the user
            // can reload or leave the failed page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // No check for original client
                origin.onReceivedError(view , errorCode , description , failingUrl);

                // Check flag
                if (canDisplayNavigator && navigator != null) {

                    // Display navigator whole time
                    navigator.setVisibility(View.VISIBLE);
                    ((ImageButton) navigator.findViewById(R.id.go_back)).setEnabled(view.canGoBack());
                    ((ImageButton) navigator.findViewById(R.id.reload)).setEnabled(true);
                    ((ImageButton) navigator.findViewById(R.id.go_forward)).setEnabled(view.canGoForward());

                }

            }

            @Override
            public void  doUpdateVisitedHistory(WebView view, java.lang.String url, boolean isReload) {

                // No check for original client
                origin.doUpdateVisitedHistory(view , url , isReload);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // No check for original client
                origin.onReceivedSslError(view , handler , error);

            }
        };

        // The wrapper replaces the superclass client. The next line hides the floating bar on
        // downward scrolls (new y greater than old) and shows it on upward or level ones.
        webView.setWebViewClient(client);
        // Handle navigator
        webView.setOnScrollChangedCallback((x_axis, y_axis, x_old, y_old) -> updateNavigator(y_axis > y_old));

        /* Setup navigator */
        setupNavigator();

    }

    /**
     * Setup navigator
     */
    private void setupNavigator() {

        /* Get navigator object */
        navigator = (LinearLayout) view.findViewById(R.id.floating_buttons);

        /* Check flag */
        if (canDisplayNavigator == false) {

            // Hiden navigator
            navigator.setVisibility(View.GONE);
            // Returns before the listeners are set, so a hidden bar has no tap actions.
            return ;

        }

        // Display
        navigator.setVisibility(View.VISIBLE);

        /* Always set tap actions */
        ((ImageButton) navigator.findViewById(R.id.go_back)).setOnClickListener(new View.OnClickListener() {
            // These handlers act on webView directly. The enabled state set by the client
            // callbacks is what keeps back and forward from firing without history.
            @Override
            public void onClick(View view) {

                // Move to back page
                webView.goBack();

            }
        });
        ((ImageButton) navigator.findViewById(R.id.reload)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reload
                webView.reload();

            }
        });
        ((ImageButton) navigator.findViewById(R.id.go_forward)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Move to forward page
                webView.goForward();
            }
        });

    }

    /**
     * Update navigator display
     * @param hide true to hide the navigator
     */
    private void updateNavigator(boolean hide) {

        /* Check flag */
        if (canDisplayNavigator == false) {
            // Both checks keep scroll events from touching the bar while it is turned off or not
            // yet looked up.
            return ;
        } else if (navigator == null) {
            return ;
        }

        /* Do update status */
        if (hide == true) {
            navigator.setVisibility(View.GONE);
        } else {
            navigator.setVisibility(View.VISIBLE);
        }

    }

}
