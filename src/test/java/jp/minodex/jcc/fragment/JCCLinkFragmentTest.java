/*
 * Exercises the link tab, at index 5, of a stored station. The first test waits for its three rows
 * and opens a web link. It then checks that JCCBrowserFragment is pushed in the same tab container
 * and tests its floating buttons, the hiding on scroll, the external-app action and the back
 * button. The second test checks that an app link starts an outside activity directly. Each test
 * launches on its own from a stored station, so neither depends on the other's state.
 */
package jp.minodex.jcc.fragment;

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

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;
import jp.minodex.jcc.view.ObservableWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JCCLinkFragmentTest {

    /** The link tab lists the links; a web link opens the browser with back, reload and forward. */
    @Test
    public void linksOpenTheBrowserWithItsButtons() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        // The title at index 5 is checked first, so that showTab below opens the link tab and not
        // whichever tab happens to sit there.
        assertEquals("リンク", tabTitles(activity).get(5));
        Fragment container = showTab(activity, 5);
        JCCLinkFragment links = waitForJccRows(container, JCCLinkFragment.class, Arrays.asList("鎌倉市ホームページ", "神奈川県 雨量水位情報", "鎌倉市ごみ分別アプリ"));
        assertEquals(3, ((ListView) links.getView().findViewById(R.id.listView)).getCount());  // the list was told

        tapJccRow(links, 0);
        // Tapping a row pushes the browser asynchronously, and waiting for isResumed makes sure
        // its view exists before getView is read.
        waitFor("the browser", () -> top(container) instanceof JCCBrowserFragment && top(container).isResumed());
        View browser = top(container).getView();
        // The web view is reached as the first child of web_layout, not by an id of its own.
        ObservableWebView webView = (ObservableWebView) ((android.view.ViewGroup) browser.findViewById(R.id.web_layout)).getChildAt(0);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://www.city.kamakura.kanagawa.jp/", web.getLastLoadedUrl());
        // Robolectric does not run page-load callbacks by itself, so they are fired here so that
        // the fragment reacts to a finished load, after which the floating buttons are expected to
        // be visible.
        web.performSuccessfulPageLoadClientCallbacks();
        View buttons = browser.findViewById(R.id.floating_buttons);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        buttons.findViewById(R.id.reload).performClick();
        // A count of exactly 1 shows that the reload button reloads the web view once.
        assertEquals(1, web.getReloadInvocations());

        // scrolling down hides the buttons, up shows them
        webView.scrollTo(0, 300);
        assertEquals(View.GONE, buttons.getVisibility());
        // Going from 300 to 100 is an upward move even though the page is still scrolled, so
        // visibility follows the direction of the scroll and not a return to the top.
        webView.scrollTo(0, 100);
        assertEquals(View.VISIBLE, buttons.getVisibility());

        // the action button opens the address in another app; the back button returns to the links
        browser.findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        // The action hands the browser's current address to another activity, so the started
        // intent's data must equal the loaded page's address.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.city.kamakura.kanagawa.jp/", opened.getDataString());
        browser.findViewById(R.id.navigation).findViewById(R.id.left_button).performClick();
        // Back pops the browser, so the very same links fragment instance, not a new one, must be
        // on top and resumed again.
        waitFor("the links again", () -> top(container) == links && links.isResumed());
    }

    /** An app link starts the app's address. */
    @Test
    public void appLinkStartsTheApp() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        // The result is not checked here; the call is kept before showTab, as in the first test.
        tabTitles(activity);
        Fragment container = showTab(activity, 5);
        JCCLinkFragment links = waitForJccRows(container, JCCLinkFragment.class, Arrays.asList("鎌倉市ホームページ", "神奈川県 雨量水位情報", "鎌倉市ごみ分別アプリ"));
        // Row 2 is the app link, which starts an activity straight away instead of pushing a
        // browser the way row 0 does.
        tapJccRow(links, 2);
        assertEquals("kamakura-gomi://open", shadowOf(activity).getNextStartedActivity().getDataString());
        // After the app link is tapped, the activity's willStartOtherActivity flag must be set.
        assertTrue(activity.willStartOtherActivity);
    }
}
