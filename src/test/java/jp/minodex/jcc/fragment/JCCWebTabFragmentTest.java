package jp.minodex.jcc.fragment;

import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.showTab;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tabTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.javascript.JavaScript;
import jp.minodex.guide.R;
import jp.minodex.jcc.view.ObservableWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JCCWebTabFragmentTest {

    /** Job 6: a web tab loads its address with the app's JavaScript bridge; mail links leave the page. */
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
        assertTrue(web.getJavascriptInterface("android") instanceof JavaScript);

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:bousai@city.kamakura.example"));
        assertEquals("mailto:bousai@city.kamakura.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
