/*
 * Checks that the Twitter tab lists four accounts from the stored station's asset. The account
 * labelled 気象庁防災情報 opens in a plain BrowserFragment with its page as url_string, while 内閣府防災 opens
 * in a TwitterBrowserFragment. After a pause and resume, the Twitter browser's web_layout must
 * still hold a single child. Going back then shows a TwitterFragment with its four rows again.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.guideRowCount;
import static jp.minodex.jcc.JCCTestSupport.guideRowOf;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.tapGuideRow;
import static jp.minodex.jcc.JCCTestSupport.tapTab;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;
import jp.minodex.jcc.JCCTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {

    /** The accounts of the asset; the first opens in the browser, the others in the Twitter browser. */
    @Test
    public void accountsOpenInTheirBrowsers() throws Exception {
        JCCTestSupport.storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        mapAtCityHall();
        GuideContainerFragment container = (GuideContainerFragment) tapTab(activity, activity.getString(R.string.twitter_initial_title_label));
        TwitterFragment twitter = (TwitterFragment) top(container);

        // The rows load asynchronously, so all four are awaited before any row is looked up by its
        // label.
        waitFor("the four accounts", () -> guideRowCount(twitter.view) == 4);
        tapGuideRow(twitter.view, guideRowOf(twitter.view, "気象庁防災情報"));
        BrowserFragment first = (BrowserFragment) top(container);
        // The first account must use the plain browser, not the Twitter browser.
        assertFalse(first instanceof TwitterBrowserFragment);
        assertEquals("https://twitter.com/JMA_bousai", first.getArguments().getString("url_string"));

        // Back pops the browser, so the list is on top again before its next row is tapped.
        activity.onBackPressed();
        tapGuideRow(twitter.view, guideRowOf(twitter.view, "内閣府防災"));
        assertTrue(top(container) instanceof TwitterBrowserFragment);
        // back from another app, the account's page is still shown once
        JCCTestSupport.controller.pause().resume();
        // Exactly one child shows the page was not added a second time when the activity resumed.
        assertEquals(1, ((ViewGroup) top(container).getView().findViewById(R.id.web_layout)).getChildCount());

        // back on the list, its rows are shown again
        activity.onBackPressed();
        // The wait reads whatever TwitterFragment is on top instead of reusing twitter, so it
        // passes whether or not the same instance comes back.
        waitFor("the four accounts again", () -> top(container) instanceof TwitterFragment && guideRowCount(((TwitterFragment) top(container)).view) == 4);
    }
}
