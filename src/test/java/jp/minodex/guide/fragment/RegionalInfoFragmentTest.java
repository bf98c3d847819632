package jp.minodex.guide.fragment;

import static jp.minodex.guide.GuideTests.find;
import static jp.minodex.guide.GuideTests.rows;
import static jp.minodex.guide.GuideTests.tap;
import static jp.minodex.guide.GuideTests.title;
import static jp.minodex.guide.GuideTests.top;
import static jp.minodex.guide.GuideTests.waitUntil;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.GuideTests;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;
import jp.minodex.jcc.JCCTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class RegionalInfoFragmentTest {

    /** Job 3: the area links of the current prefecture and city; a link opens in the browser. */
    @Test
    public void areaLinksOfTheCurrentCity() throws Exception {
        JCCTestSupport.storeStation("jp.example.kamakura");
        MainActivity activity = GuideTests.start();
        GuideContainerFragment container = (GuideContainerFragment) GuideTests.tapTab(activity, activity.getString(R.string.regional_info_initial_title_label));
        RegionalInfoFragment area = (RegionalInfoFragment) top(container, R.id.container_framelayout);

        waitUntil(() -> rows(area.view) == 2);
        assertEquals(0, find(area.view, "神奈川県のホームページ"));
        assertEquals(1, find(area.view, "鎌倉市のホームページ"));
        tap(area.view, 1);
        BrowserFragment browser = (BrowserFragment) top(container, R.id.container_framelayout);
        assertEquals("鎌倉市のホームページ", title(browser.view));
        assertEquals("https://www.city.kamakura.kanagawa.jp/sougoubousai/musen.html", browser.getArguments().getString("url_string"));
    }
}
