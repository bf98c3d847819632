/*
 * Checks, under the Japanese locale, that the regional-info tab lists exactly two area links for
 * the stored Kamakura station, with the prefecture first and the city second. It also checks that
 * tapping the city row pushes a browser screen onto the same guide container, titled with the
 * row's label and given the city's page as its url_string argument.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.guideRowCount;
import static jp.minodex.jcc.JCCTestSupport.guideRowOf;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.navigationTitle;
import static jp.minodex.jcc.JCCTestSupport.tapGuideRow;
import static jp.minodex.jcc.JCCTestSupport.tapTab;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;
import jp.minodex.jcc.JCCTestSupport;

/**
 * The ja qualifier is needed because the row labels and the browser title asserted below are
 * Japanese strings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class RegionalInfoFragmentTest {

    /** The area links of the current prefecture and city; a link opens in the browser. */
    @Test
    public void areaLinksOfTheCurrentCity() throws Exception {
        JCCTestSupport.storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        mapAtCityHall();
        GuideContainerFragment container = (GuideContainerFragment) tapTab(activity, activity.getString(R.string.regional_info_initial_title_label));
        RegionalInfoFragment area = (RegionalInfoFragment) top(container);

        // The rows appear asynchronously, so the count is awaited before any row index is
        // asserted.
        waitFor("the two area links", () -> guideRowCount(area.view) == 2);
        assertEquals(0, guideRowOf(area.view, "神奈川県のホームページ"));
        assertEquals(1, guideRowOf(area.view, "鎌倉市のホームページ"));
        tapGuideRow(area.view, 1);
        // After the tap, top(container) returns the pushed browser rather than the regional
        // screen, so this cast depends on the tap having navigated.
        BrowserFragment browser = (BrowserFragment) top(container);
        assertEquals("鎌倉市のホームページ", navigationTitle(browser.view));
        assertEquals("https://www.city.kamakura.kanagawa.jp/sougoubousai/musen.html", browser.getArguments().getString("url_string"));
    }
}
