package jp.minodex.guide.fragment;

import static jp.minodex.guide.GuideTests.find;
import static jp.minodex.guide.GuideTests.row;
import static jp.minodex.guide.GuideTests.tap;
import static jp.minodex.guide.GuideTests.title;
import static jp.minodex.guide.GuideTests.top;
import static jp.minodex.guide.GuideTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.GuideTests;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;

@RunWith(RobolectricTestRunner.class)
public class CommonsFragmentTest {

    /** Job 1: disaster info of the current city, its segments, the other-local drill-down and a translated detail. */
    @Test
    public void disasterInfoOfTheCurrentCity() {
        MainActivity activity = GuideTests.start();
        activity.presentJCCGGShelterDisaster();
        GuideContainerFragment container = (GuideContainerFragment) activity.getModal();
        CommonsFragment commons = (CommonsFragment) top(container, R.id.container_framelayout);

        // L-alert segment: the about row, then a section per category; an empty one shows no data
        waitUntil(() -> find(commons.view, "【鎌倉市】高齢者等避難") >= 0);
        assertEquals(activity.getString(R.string.commons_about_l_alert), ((TextView) row(commons.view, 0).findViewById(R.id.title)).getText().toString());
        assertTrue(find(commons.view, activity.getString(R.string.commons_no_data_title)) >= 0);
        assertEquals(-1, find(commons.view, "【藤沢市】避難指示"));

        // JMX segment → other areas → prefecture → city → that city's warnings
        ((RadioButton) commons.view.findViewById(R.id.button_jmx)).setChecked(true);
        assertTrue(find(commons.view, "【気象警報】大雨警報（土砂災害）") >= 0);
        tap(commons.view, find(commons.view, activity.getString(R.string.commons_other)));
        CommonsOtherLocalFragment prefectures = (CommonsOtherLocalFragment) top(container, R.id.container_framelayout);
        waitUntil(() -> find(prefectures.view, "神奈川県") >= 0);
        tap(prefectures.view, find(prefectures.view, "神奈川県"));
        CommonsOtherLocalFragment cities = (CommonsOtherLocalFragment) top(container, R.id.container_framelayout);
        waitUntil(() -> find(cities.view, "藤沢市") >= 0);
        tap(cities.view, find(cities.view, "藤沢市"));
        CommonsMoreFragment more = (CommonsMoreFragment) top(container, R.id.container_framelayout);
        waitUntil(() -> find(more.view, "【気象注意報】大雨注意報") >= 0);

        // back to the list, a notice opens its detail, which the translate button translates
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(top(container, R.id.container_framelayout) == commons);
        ((RadioButton) commons.view.findViewById(R.id.button_l_alert)).setChecked(true);
        tap(commons.view, find(commons.view, "【鎌倉市】高齢者等避難"));
        CommonsDetailFragment detail = (CommonsDetailFragment) top(container, R.id.container_framelayout);
        assertEquals("【鎌倉市】高齢者等避難", title(detail.view));
        waitUntil(() -> find(detail.view, "鎌倉市 防災安全部") == 0);
        detail.view.findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        waitUntil(() -> find(detail.view, "[en] 鎌倉市 防災安全部") == 0);
    }

    /** A pushed disaster record (its id in the push) opens the disaster info screen with that record's detail. */
    @Test
    public void pushedRecordOpensItsDetail() {
        MainActivity activity = GuideTests.start();
        GuideTests.controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra(activity.getString(R.string.gcm_key_for_type), activity.getString(R.string.gcm_value_for_type))
                .putExtra(activity.getString(R.string.gcm_key_for_id), "501"));
        GuideContainerFragment container = (GuideContainerFragment) activity.getModal();
        waitUntil(() -> top(container, R.id.container_framelayout) instanceof CommonsDetailFragment);
        CommonsDetailFragment detail = (CommonsDetailFragment) top(container, R.id.container_framelayout);
        assertEquals("【鎌倉市】高齢者等避難", title(detail.view));
        waitUntil(() -> find(detail.view, "鎌倉市 防災安全部") == 0);
    }
}
