package jp.minodex.guide.fragment;

import static jp.minodex.guide.GuideTests.find;
import static jp.minodex.guide.GuideTests.rows;
import static jp.minodex.guide.GuideTests.tap;
import static jp.minodex.guide.GuideTests.top;
import static jp.minodex.guide.GuideTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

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
public class ListScreenRulesTest {

    private static int lists(android.view.View root) {
        return ((ViewGroup) root.findViewById(R.id.list_layout)).getChildCount();
    }

    /** Each resume builds the list again in place of the old one, never beside it. */
    @Test
    public void listScreensKeepOneListAcrossResumes() throws Exception {
        JCCTestSupport.storeStation("jp.example.kamakura");
        MainActivity activity = GuideTests.start();
        GuideContainerFragment area = (GuideContainerFragment) GuideTests.tapTab(activity, activity.getString(R.string.regional_info_initial_title_label));
        activity.presentJCCGGShelterDisaster();
        CommonsFragment commons = (CommonsFragment) top((GuideContainerFragment) activity.getModal(), R.id.container_framelayout);
        RegionalInfoFragment links = (RegionalInfoFragment) top(area, R.id.container_framelayout);
        waitUntil(() -> rows(commons.view) > 0 && rows(links.view) > 0);

        GuideTests.controller.pause().resume();
        waitUntil(() -> rows(commons.view) > 0 && rows(links.view) > 0);
        assertEquals(1, lists(commons.view));
        assertEquals(1, lists(links.view));
    }

    /** A no-data row leads nowhere; the history row of a category opens that category's notices. */
    @Test
    public void commonsRowKinds() {
        MainActivity activity = GuideTests.start();
        activity.presentJCCGGShelterDisaster();
        GuideContainerFragment container = (GuideContainerFragment) activity.getModal();
        CommonsFragment commons = (CommonsFragment) top(container, R.id.container_framelayout);
        waitUntil(() -> rows(commons.view) > 0);

        tap(commons.view, find(commons.view, activity.getString(R.string.commons_no_data_title)));
        assertSame(commons, top(container, R.id.container_framelayout));
        tap(commons.view, find(commons.view, "【鎌倉市】避難所開設") + 1);
        CommonsMoreFragment more = (CommonsMoreFragment) top(container, R.id.container_framelayout);
        waitUntil(() -> rows(more.view) > 0);
        assertEquals(0, find(more.view, "【鎌倉市】避難所開設"));
    }
}
