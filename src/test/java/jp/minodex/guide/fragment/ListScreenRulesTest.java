/*
 * Robolectric tests, in the ja locale, of rules the list screens keep. After a pause and resume,
 * the disaster info list in the modal container and the regional info list in its tab must each
 * still hold a single list view. The disaster info rows behave by kind: the no-data row pushes
 * nothing, and a category's history row opens that category's notices. lists counts the children
 * of list_layout, so a count above one means a new list was added beside the old one.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.controller;
import static jp.minodex.jcc.JCCTestSupport.guideRowCount;
import static jp.minodex.jcc.JCCTestSupport.guideRowOf;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.tapGuideRow;
import static jp.minodex.jcc.JCCTestSupport.tapShelterButton;
import static jp.minodex.jcc.JCCTestSupport.tapTab;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;
import jp.minodex.jcc.JCCTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class ListScreenRulesTest {

    private static int lists(android.view.View root) {
        return ((ViewGroup) root.findViewById(R.id.list_layout)).getChildCount();
    }

    /** Each resume builds the list again in place of the old one, never beside it. */
    @Test
    public void listScreensKeepOneListAcrossResumes() throws Exception {
        JCCTestSupport.storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        mapAtCityHall();
        // tapTab returns the regional info tab's container, whose top is RegionalInfoFragment,
        // while disaster info opens in the separate modal container.
        GuideContainerFragment area = (GuideContainerFragment) tapTab(activity, activity.getString(R.string.regional_info_initial_title_label));
        tapShelterButton(activity, "button_disaster_info");
        CommonsFragment commons = (CommonsFragment) top(activity.getModal());
        RegionalInfoFragment links = (RegionalInfoFragment) top(area);
        waitFor("both lists", () -> guideRowCount(commons.view) > 0 && guideRowCount(links.view) > 0);

        // The activity controller's pause followed by resume makes both screens build their lists
        // again.
        controller.pause().resume();
        waitFor("both lists after resuming", () -> guideRowCount(commons.view) > 0 && guideRowCount(links.view) > 0);
        // Each list_layout must hold exactly one child after the rebuild.
        assertEquals(1, lists(commons.view));
        assertEquals(1, lists(links.view));
    }

    /** A no-data row leads nowhere; the history row of a category opens that category's notices. */
    @Test
    public void commonsRowKinds() throws Exception {
        JCCTestSupport.storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        mapAtCityHall();
        tapShelterButton(activity, "button_disaster_info");
        GuideContainerFragment container = (GuideContainerFragment) activity.getModal();
        CommonsFragment commons = (CommonsFragment) top(container);
        waitFor("the disaster info rows", () -> guideRowCount(commons.view) > 0);

        // Tapping the no-data row must push nothing, so the same commons instance stays on top.
        tapGuideRow(commons.view, guideRowOf(commons.view, activity.getString(R.string.commons_no_data_title)));
        assertSame(commons, top(container));
        // Adding 1 picks the row just after the named notice, its category's history row, and its
        // tap opens a CommonsMoreFragment whose first row must be that notice.
        tapGuideRow(commons.view, guideRowOf(commons.view, "【鎌倉市】避難所開設") + 1);
        CommonsMoreFragment more = (CommonsMoreFragment) top(container);
        waitFor("the category notices", () -> guideRowCount(more.view) > 0);
        assertEquals(0, guideRowOf(more.view, "【鎌倉市】避難所開設"));
    }
}
