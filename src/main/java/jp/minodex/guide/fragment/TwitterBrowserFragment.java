/*
 * Shows a web page in a WebView inside the browser_fragment layout, under a navigation bar whose
 * back button calls the main activity's onBackPressed. onCreateView reads the URL, title and back
 * label from the fragment arguments and fills the navigation bar. onResume then builds the WebView
 * once per inflated view and loads the URL. The WebViewClient hands mailto: and tel: links to
 * other apps, and drives the activity indicator from the page callbacks. It also records the first
 * URL it reaches in firstLoadedURLString, using fields it shares with the setup methods.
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
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.R;

public class TwitterBrowserFragment extends BrowserFragment
{
  /**
   * Null until setupWebView builds it; a non-null value means the current view already holds its
   * WebView.
   */
  protected WebView webView;
  /**
   * Initial page from the "url_string" argument; doUpdateVisitedHistory also compares against it.
   */
  private String URLString;
  /**
   * Written by shouldOverrideUrlLoading and read by onPageStarted, so the last overridden URL
   * decides whether the next page start shows the indicator.
   */
  private Boolean canDisplayProgress;
  /**
   * Set at most once, by whichever of onPageFinished or doUpdateVisitedHistory runs first with it
   * still null; nothing here resets it.
   */
  private String firstLoadedURLString;
  private String navigationBackText;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    view = inflater.inflate(R.layout.browser_fragment, null);
    // Cleared so that a freshly inflated view gets its own WebView on the next onResume, instead
    // of the guard in setupWebView skipping it.
    webView = null;

    // Without arguments the title is empty, and URLString keeps whatever it already held.
    if(getArguments() == null)
    {
      navigationTitleText = "";

    } else
    {
      URLString = getArguments().getString("url_string");
      navigationTitleText = getArguments().getString("navigation_title_text");
      navigationBackText = getArguments().getString("navigation_back_text");
    }

    // Reset to true so the indicator can show for the first load, which is not passed through
    // shouldOverrideUrlLoading.
    canDisplayProgress = true;

    setupNavigation();

    return view;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    setupWebView();
  }

  /*
   * (non-Javadoc)
   * @see BrowserFragment#setupNavigation()
   */
  @Override
  protected void setupNavigation()
  {
    LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.navigation);

    TextView textView = (TextView) navigationLayout.findViewById(R.id.navigation_title).findViewById(R.id.title);
    textView.setText(navigationTitleText);

    View navigationView = navigationLayout.findViewById(R.id.left_button);

    ImageView imageView = (ImageView) navigationView.findViewById(R.id.image);
    imageView.setImageResource(R.drawable.navigation_back_indicator);

    TextView navigationBackLabelView = (TextView) navigationView.findViewById(R.id.title);

    // The supplied label is used only if it is non-null and shorter than 6 characters; "Back" (4)
    // is shown, while "Twitter" (7) falls back to the default string.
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

    navigationLayout.findViewById(R.id.right_button).setVisibility(View.GONE);
  }

  /*
   * (non-Javadoc)
   * @see BrowserFragment#setupWebView()
   */
  @Override
  protected void setupWebView()
  {
    // BrowserFragment.onResume calls this too; one WebView per inflated view
    if(webView != null)
    {
      return;
    }

    // May be null if the layout lacks it, which is why each callback checks it before use.
    final ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);

    WebViewClient webViewClient = new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        canDisplayProgress = url.startsWith("file") ? false : true;

        // These schemes go to an external app through ACTION_VIEW; returning true stops the
        // WebView from trying to load them itself.
        if(url.startsWith("mailto:") || url.startsWith("tel:"))
        {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

          if(AppConfig.getInstance().getMainActivity() != null)
          {
            AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
          }

          try
          {
            startActivity(intent);
          } catch(ActivityNotFoundException e)
          {
            // No app can handle the link; stay on the current page.
          }

          return true;
        }

        // Returning false lets the WebView load every other URL in place.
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
        // Remember the first URL that finished loading
        if(firstLoadedURLString == null)
        {
          firstLoadedURLString = url;
        }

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
          // Stopping on error as well as on finish keeps a failed load from leaving the indicator
          // running.
          activityIndicatorView.stop();
        }
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
      {
        // Remember the first URL reached from the initial one
        if(!url.equals(URLString) && !isReload && firstLoadedURLString == null)
        {
          firstLoadedURLString = url;
        }

        super.doUpdateVisitedHistory(view, url, isReload);
      }
    };

    webView = new WebView(getActivity());
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setWebViewClient(webViewClient);

    LinearLayout layout = (LinearLayout) view.findViewById(R.id.web_layout);

    // Full width, with the height following the page content.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    layout.addView(webView, params);

    webView.loadUrl(URLString);
  }
}
