package jp.minodex.guide.fragment;

import static jp.minodex.guide.GuideTests.find;
import static jp.minodex.guide.GuideTests.rows;
import static jp.minodex.guide.GuideTests.tap;
import static jp.minodex.guide.GuideTests.top;
import static jp.minodex.guide.GuideTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.GuideTests;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;
import jp.minodex.jcc.JCCTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {

    /** Job 4: the accounts of the asset; the first opens in the browser, the others in the Twitter browser. */
    @Test
    public void accountsOpenInTheirBrowsers() throws Exception {
        JCCTestSupport.storeStation("jp.example.kamakura");
        MainActivity activity = GuideTests.start();
        GuideContainerFragment container = (GuideContainerFragment) GuideTests.tapTab(activity, activity.getString(R.string.twitter_initial_title_label));
        TwitterFragment twitter = (TwitterFragment) top(container, R.id.container_framelayout);

        waitUntil(() -> rows(twitter.view) == 4);
        tap(twitter.view, find(twitter.view, "気象庁防災情報"));
        BrowserFragment first = (BrowserFragment) top(container, R.id.container_framelayout);
        assertFalse(first instanceof TwitterBrowserFragment);
        assertEquals("https://twitter.com/JMA_bousai", first.getArguments().getString("url_string"));

        activity.onBackPressed();
        tap(twitter.view, find(twitter.view, "内閣府防災"));
        assertTrue(top(container, R.id.container_framelayout) instanceof TwitterBrowserFragment);
    }
}
