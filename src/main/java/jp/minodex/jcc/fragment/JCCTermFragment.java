/*
 * Shows an HTML string passed in its arguments in a newly built WebView, under a navigation bar
 * whose right button removes this fragment. JCCSelectFragment uses it for its terms page. onCreate
 * reads the "html" and "navigation_title_text" arguments, onCreateView builds the navigation from
 * the title, and every onResume replaces the WebView and loads the HTML. The WebViewClient's
 * callbacks start and stop a loading indicator.
 */
package jp.minodex.jcc.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import icepick.Icepick;

import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.R;

public class JCCTermFragment extends JCCBaseFragment
{
    public static JCCTermFragment newInstance()
    {
        return new JCCTermFragment();
    }


    /**
     * Set only from the "html" argument in onCreate, and loaded as the page body by setupWebView.
     */
    private String html;


    //+++++++++++++++++++++++ Life Cycle
    //+++++++++++++++++++++++ Life Cycle
    //+++++++++++++++++++++++ Life Cycle


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Icepick.restoreInstanceState(this, savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments, both the HTML and the title keep their prior values, which are null
        // unless restored.
        if (arguments == null) return;

        html = arguments.getString("html");
        navigationTitleText = arguments.getString("navigation_title_text");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.browser_fragment, null);
        // Has to follow the inflate because setupNavigation looks up views in view. It uses the
        // title that onCreate read from the arguments.
        setupNavigation();

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // The WebView is rebuilt and the HTML reloaded on every resume.
        setupWebView();
    }


    //+++++++++++++++++++++++ Implement
    //+++++++++++++++++++++++ Implement
    //+++++++++++++++++++++++ Implement


    protected void setupNavigation()
    {
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);

        //タイトル
        ((TextView) navigation.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title)).setText(navigationTitleText);

        //閉じるボタン
        View rightButton = navigation.findViewById(R.id.right_button);
        TextView title = ((TextView) rightButton.findViewById(androidx.media.R.id.title));
        title.setText(getString(R.string.jcc_term_navigation_right_label));
        title.setTextColor(getResources().getColor(R.color.blue));
        rightButton.setOnClickListener(v -> {
            // getFragmentManager is the manager that added this fragment, which is
            // JCCSelectFragment's child manager when opened from there. Removing the fragment
            // closes the page.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
        });
    }


    /**
     * Kept between resumes so that the next setupWebView can detach and destroy the previous
     * instance.
     */
    protected WebView webView;


    protected void setupWebView()
    {
        // Looked up once and captured by the client's callbacks.
        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                activityIndicatorView.start();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (activityIndicatorView != null)
                {
                    activityIndicatorView.stop();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                if (activityIndicatorView != null)
                {
                    activityIndicatorView.stop();
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
            {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage("SSL証明書が正しくないページです。開いてもよろしいですか？");
                builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        handler.cancel();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // 戻るボタンはキャンセル扱い
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            handler.cancel();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            // Returning false lets the WebView load the navigated URL itself instead of handing it
            // to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return false;
            }
        };

        // Detaches and destroys the previous WebView before creating a new one. Without this, each
        // resume would add another WebView to web_layout.
        if (webView != null)
        {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.destroy();
        }

        webView = new WebView(getActivity());
        // Together with the wide viewport below, this zooms the page out to fit its width to the
        // view.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(true);
        // Transparent, so the layout's own background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(client);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.web_layout);
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Loads the string as UTF-8 text/html rather than fetching a URL.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }
}
