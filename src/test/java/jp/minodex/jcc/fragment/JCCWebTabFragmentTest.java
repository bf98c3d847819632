/*
 * Opens the first tab, a web tab, and checks its loaded address and its JavaScript bridge, and
 * that a mailto link is handed to another activity. It then covers PDFs: one that cannot be
 * downloaded stops the indicator and opens nothing. One that can be downloaded opens
 * JCCPDFBrowserFragment on a copied viewer.html. After the page callbacks are fired by hand, the
 * downloaded file is passed to the viewer as a base64 data URI.
 */
package jp.minodex.jcc.fragment;

import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.showTab;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tabTitles;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.javascript.JavaScript;
import jp.minodex.guide.R;
import jp.minodex.jcc.view.ObservableWebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JCCWebTabFragmentTest {

    /** A web tab loads its address with the app's JavaScript bridge; mail links leave the page; a PDF link opens pdf.js. */
    @Test
    public void webTabLoadsItsPageWithTheBridge() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        assertEquals("市ホームページ", tabTitles(activity).get(0));
        Fragment tab = showTab(activity, 0);
        JCCWebTabFragment webTab = (JCCWebTabFragment) tab;
        ObservableWebView webView = (ObservableWebView) ((ViewGroup) webTab.getView().findViewById(R.id.web_layout)).getChildAt(0);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://www.city.kamakura.kanagawa.jp/", web.getLastLoadedUrl());
        // The bridge is registered under the name "android" and must be the app's JavaScript
        // class.
        assertTrue(web.getJavascriptInterface("android") instanceof JavaScript);

        // A true result means the client handled the URL itself instead of letting the web view
        // load it, and the mail address then goes to another activity.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:bousai@city.kamakura.example"));
        assertEquals("mailto:bousai@city.kamakura.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // a PDF is downloaded and shown in the copied pdf.js viewer, which then loads it as a data URI
        // (Robolectric lists asset folders with their files' relative paths, not their subfolders, so
        // the folders that a device's listing would make are made here)
        new File(activity.getFilesDir(), "pdfjs/build").mkdirs();
        new File(activity.getFilesDir(), "pdfjs/web").mkdirs();
        // a PDF that can't be downloaded stops the indicator and opens nothing
        View indicator = webTab.getView().findViewById(R.id.activity_indicator_view);
        // The offline host still returns true, and the indicator stays visible until the failed
        // download is reported.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://offline.example/files/hazard_map.pdf"));
        assertEquals(View.VISIBLE, indicator.getVisibility());
        waitFor("the indicator to stop", () -> indicator.getVisibility() == View.GONE);
        // A failed download must leave no modal open.
        assertNull(activity.getModal());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://cms.kamakura.example/files/hazard_map.pdf"));
        waitFor("the PDF browser", () -> activity.getModal() instanceof JCCPDFBrowserFragment);
        WebView pdfView = activity.getModal().getView().findViewById(R.id.webview);
        File viewer = new File(activity.getFilesDir(), "pdfjs/web/viewer.html");
        assertTrue(viewer.isFile());
        // The viewer is loaded from the copied file by its absolute path under the app's files
        // directory.
        assertEquals("file:///" + viewer.getAbsolutePath(), shadowOf(pdfView).getLastLoadedUrl());
        WebViewClient client = shadowOf(pdfView).getWebViewClient();
        // Robolectric does not call client callbacks for loadUrl, so start and finish are fired
        // here; the data URI is evaluated only after finish.
        client.onPageStarted(pdfView, shadowOf(pdfView).getLastLoadedUrl(), null);
        client.onPageFinished(pdfView, shadowOf(pdfView).getLastLoadedUrl());
        // The test re-encodes the downloaded pdf/tmp.pdf with NO_PADDING and NO_WRAP, which must
        // match the fragment's flags, or the expected string would differ.
        String pdf = Base64.encodeToString(Files.readAllBytes(new File(activity.getFilesDir(), "pdf/tmp.pdf").toPath()), Base64.NO_PADDING | Base64.NO_WRAP);
        // An empty download would encode to an empty string and fail this prefix check.
        assertTrue(pdf.startsWith("JVBERi0"));
        // The whole evaluated script is compared, so any change to its wrapper text or the flags
        // above breaks this check.
        assertEquals("javascript:(function() { window.PDFViewerApplication.loadDataURI('data:application/pdf;base64," + pdf + "'); })()",
                shadowOf(pdfView).getLastEvaluatedJavascript());
    }
}
