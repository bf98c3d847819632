/*
 * Walks the JCC pages of a stored station down to an article in two ways. In list mode, the
 * article's rows are its text parts followed by one row per image. Each image is saved under the
 * MD5 of its URL in the app's files, and the pinned header's colour depends on the first visible
 * position. In web-view mode, the list is hidden, the article is loaded into a web view as Base64
 * data, and links in it are routed to the JCC browser modal. Each step waits on the main looper
 * because the pages fetch their data on other threads.
 */
package jp.minodex.jcc.fragment;

import static jp.minodex.jcc.JCCTestSupport.jccRowTexts;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.showTab;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tabTitles;
import static jp.minodex.jcc.JCCTestSupport.tapJccRow;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static jp.minodex.jcc.JCCTestSupport.waitForJccRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.core.application.AppUtil;
import jp.minodex.guide.R;
import jp.minodex.jcc.json.article.JCCJSONArticle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCCArticleFragmentTest {

    /** A topic opens its article, whose rows are its text parts and then its images, downloaded from the CMS. */
    @Test
    public void topicOpensItsArticleRows() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        // waitForJccRows requires exactly these two group rows in this order on tab 1.
        Fragment container = showTab(activity, 1);
        JCCListFragment groups = waitForJccRows(container, JCCListFragment.class, Arrays.asList("防災のお知らせ", "避難所・備蓄"));
        tapJccRow(groups, 0);
        // Checking the top screen against groups ensures the resumed list is the topics screen and
        // not the group list still showing.
        waitFor("the topics", () -> top(container) instanceof JCCListFragment && top(container) != groups
                && top(container).isResumed() && jccRowTexts(top(container)).contains("大雨に関する注意喚起"));
        // The row position is looked up by text, so the test does not depend on the topic's place
        // in the list.
        tapJccRow(top(container), jccRowTexts(top(container)).indexOf("大雨に関する注意喚起"));
        // A non-null response means the article's fetch has finished and its rows can be read.
        waitFor("the article", () -> top(container) instanceof JCCArticleFragment && ((JCCArticleFragment) top(container)).response != null);
        JCCArticleFragment article = (JCCArticleFragment) top(container);
        List<String> rows = jccRowTexts(article);
        assertTrue(rows.toString(), rows.contains("市内では今夜から明日にかけて大雨が予想されています。"));

        String image = ((JCCJSONArticle) article.response.get()).getExtColFileURLs().get(0);
        assertEquals("http://cms.kamakura.example/files/topics/1001_1.png", image);
        ListView list = article.getView().findViewById(R.id.listView);
        // Image rows come last, so the first image row is the row count minus the number of image
        // URLs. For example, 5 rows with 2 images puts the first image at position 3.
        int imageRow = list.getAdapter().getCount() - ((JCCJSONArticle) article.response.get()).getExtColFileURLs().size();
        // The file check below runs only after this row's disclosure indicator has turned visible.
        waitFor("the image", () -> list.getAdapter().getView(imageRow, null, list).findViewById(R.id.accessory_disclosure_indicator).getVisibility() == View.VISIBLE);
        assertTrue(new File(activity.getFilesDir(), "images/" + AppUtil.MD5(image)).isFile());

        // the pinned title hides below the first row and shows again back at the top, as the list scrolls
        TextView header = (TextView) LayoutInflater.from(activity).inflate(R.layout.table_section_view_orange, list, false);
        // At position 1, past the first row, the title colour is 0 (fully transparent). At
        // position 0 it is black again.
        article.adapter.configurePinnedHeader(header, 1, 255);
        assertEquals(0, header.getCurrentTextColor());
        article.adapter.configurePinnedHeader(header, 0, 255);
        assertEquals(activity.getColor(R.color.black), header.getCurrentTextColor());
    }

    /**
     * An icon in web-view mode (くらし) shows its articles as one page in the web view instead of the
     * rows; a link tapped in the page opens in the JCC web modal.
     */
    @Test
    public void webViewModeShowsTheArticleAsAPage() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        // Tab 2 holds the くらし icon, whose articles render as one web page.
        Fragment container = showTab(activity, 2);
        waitFor("the groups", () -> top(container) instanceof JCCListFragment && jccRowTexts(top(container)).contains("市からのお知らせ"));
        tapJccRow(top(container), jccRowTexts(top(container)).indexOf("市からのお知らせ"));
        waitFor("the topics", () -> top(container) instanceof JCCListFragment && top(container).isResumed()
                && jccRowTexts(top(container)).contains("粗大ごみの申し込み方法"));
        tapJccRow(top(container), jccRowTexts(top(container)).indexOf("粗大ごみの申し込み方法"));
        waitFor("the article", () -> top(container) instanceof JCCArticleFragment && ((JCCArticleFragment) top(container)).response != null);
        JCCArticleFragment article = (JCCArticleFragment) top(container);
        WebView webView = article.getView().findViewById(R.id.web_view);
        assertEquals(View.GONE, article.getView().findViewById(R.id.listView).getVisibility());
        // The web view is given Base64-encoded data, so it is decoded as UTF-8 before searching
        // for the article text.
        String page = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("粗大ごみは事前申込制です。"));

        String link = "https://www.city.kamakura.kanagawa.jp/gomi/sodaigomi.html";
        assertTrue(page, page.contains("href=\"" + link + "\""));
        // The client returns true for the link, meaning it handles the URL itself instead of
        // letting the web view navigate. The URL then reaches the browser modal as its
        // "url_string" argument.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertTrue(activity.getModal() instanceof JCCBrowserFragment);
        assertEquals(link, activity.getModal().getArguments().getString("url_string"));
    }
}
