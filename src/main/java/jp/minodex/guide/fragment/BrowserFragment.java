/*
 * Shows one web page in a fragment under a navigation bar. onCreateView reads the arguments and
 * fills the bar, then onResume builds the WebView on the first resume after each view creation.
 * setupWebView adds the WebView to the layout and loads the URL. Its WebViewClient starts the
 * activity indicator when a page starts and stops it when the page finishes or fails.
 * canDisplayProgress is shared between shouldOverrideUrlLoading, which sets it, and onPageStarted,
 * which reads it.
 */
package jp.minodex.guide.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.R;
import jp.minodex.jcc.view.ObservableWebView;

/**
 * Shows the URL passed in the arguments (url_string, navigation_title_text, navigation_back_text;
 * each may be missing) in a WebView under a navigation bar whose back button goes through the
 * main activity's back handling. mailto: and tel: links open in another app.
 */
public class BrowserFragment extends CoreFragment
{
  /**
   * Null until onResume builds it; onCreateView resets it so that each new view gets a fresh
   * WebView added to its own layout.
   */
  protected ObservableWebView webView;
  /**
   * From "url_string"; when it is null, setupWebView leaves the WebView blank.
   */
  protected String URLString;
  protected String navigationBackText;
  /**
   * Set true on each view creation and changed only by intercepted links, so it decides whether
   * the next page start shows the indicator.
   */
  private Boolean canDisplayProgress;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // view is the inherited field that setupNavigation and setupWebView search for their child
    // views.
    view = inflater.inflate(R.layout.browser_fragment, null);
    // A new view needs a new WebView; onResume makes it.
    webView = null;

    // With no arguments, only the title is set: URLString and navigationBackText keep their
    // current values (null on a new fragment), so nothing loads and the default back label shows.
    if(getArguments() == null)
    {
      navigationTitleText = "";
    } else
    {
      URLString = getArguments().getString("url_string");
      navigationTitleText = getArguments().getString("navigation_title_text");
      navigationBackText = getArguments().getString("navigation_back_text");
    }

    canDisplayProgress = true;

    setupNavigation();

    return view;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Later resumes keep the existing WebView and its current page instead of reloading the URL.
    if(webView == null)
    {
      setupWebView();
    }
  }

  protected void setupNavigation()
  {
    LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.navigation);

    TextView textView = (TextView) navigationLayout.findViewById(R.id.navigation_title).findViewById(R.id.title);
    textView.setText(navigationTitleText);

    View navigationView = navigationLayout.findViewById(R.id.left_button);

    ImageView imageView = (ImageView) navigationView.findViewById(R.id.image);
    imageView.setImageResource(R.drawable.navigation_back_indicator);

    TextView navigationBackLabelView = (TextView) navigationView.findViewById(R.id.title);
    // A back text of 0 to 5 characters is shown as is; null or 6 or more falls back to the string
    // resource. For example "Home" (4) shows, "Settings" (8) falls back, and "" gives an empty
    // label.
    if(navigationBackText == null || !(navigationBackText.length() < 6))
    {
      navigationBackLabelView.setText(getString(R.string.navigation_back_button_label));
    } else
    {
      navigationBackLabelView.setText(navigationBackText);
    }

    navigationView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View arg0)
      {
        AppConfig.getInstance().getMainActivity().onBackPressed();
      }
    });

    // This screen has no right-hand action, so the button takes no space.
    navigationLayout.findViewById(R.id.right_button).setVisibility(View.GONE);
  }

  protected void setupWebView()
  {
    // May be null; each callback checks before using it.
    final ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);

    WebViewClient webViewClient = new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // Checked for every intercepted URL before the scheme test, so a "file" link turns the
        // indicator off for its load and any other link turns it back on.
        canDisplayProgress = !url.startsWith("file");

        if(url.startsWith("mailto:") || url.startsWith("tel:"))
        {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          if(AppConfig.getInstance().getMainActivity() != null)
          {
            // Set before the launch and left set even when the try below finds no app.
            AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
          }
          try
          {
            startActivity(intent);
          } catch(ActivityNotFoundException e)
          {
            // No app can handle the link; stay on the current page.
          }
          // true keeps the WebView on the current page whether or not an app opened the link.
          return true;
        }

        // false lets the WebView load the URL itself.
        return false;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        if(canDisplayProgress && activityIndicatorView != null)
        {
          activityIndicatorView.start();
        }
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        // Stopping on both finish and error keeps a failed load from leaving the indicator
        // running.
        if(activityIndicatorView != null)
        {
          activityIndicatorView.stop();
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
        if(activityIndicatorView != null)
        {
          activityIndicatorView.stop();
        }
      }
    };

    webView = new ObservableWebView(getActivity());
    // Overview mode with a wide viewport scales the page to fit the screen width.
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    webView.getSettings().setBuiltInZoomControls(true);
    // Transparent, so the layout behind shows through until the page paints.
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setWebViewClient(webViewClient);

    LinearLayout layout = (LinearLayout) view.findViewById(R.id.web_layout);
    // The WebView fills web_layout in both directions.
    layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    if(URLString != null)
    {
      webView.loadUrl(URLString);
    }
  }
}
