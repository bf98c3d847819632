/*
 * Robolectric tests of the disaster info screens opened from the shelter tab's disaster info
 * button. They cover the current city's notices in two segments, the drill-down through another
 * prefecture to a city's warnings, a notice's detail and its translate button, and a detail opened
 * by a push intent. After each tap or back press the test reads whichever fragment is on top of
 * the modal GuideContainerFragment, so the checks depend on the order in which screens are pushed
 * and popped.
 */
package jp.minodex.guide.fragment;

import static jp.minodex.jcc.JCCTestSupport.controller;
import static jp.minodex.jcc.JCCTestSupport.guideRow;
import static jp.minodex.jcc.JCCTestSupport.guideRowOf;
import static jp.minodex.jcc.JCCTestSupport.launch;
import static jp.minodex.jcc.JCCTestSupport.mapAtCityHall;
import static jp.minodex.jcc.JCCTestSupport.navigationTitle;
import static jp.minodex.jcc.JCCTestSupport.storeStation;
import static jp.minodex.jcc.JCCTestSupport.tapGuideRow;
import static jp.minodex.jcc.JCCTestSupport.tapShelterButton;
import static jp.minodex.jcc.JCCTestSupport.top;
import static jp.minodex.jcc.JCCTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;

@RunWith(RobolectricTestRunner.class)
public class CommonsFragmentTest {

    /** Disaster info of the current city, its segments, the other-local drill-down and a translated detail. */
    @Test
    public void disasterInfoOfTheCurrentCity() throws Exception {
        // The station is stored before launch, and every later string the test compares names that
        // station's city.
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        mapAtCityHall();
        tapShelterButton(activity, "button_disaster_info");
        // The modal is cast to the container once, and each later screen is read from its top,
        // which changes with every tap and back press.
        GuideContainerFragment container = (GuideContainerFragment) activity.getModal();
        CommonsFragment commons = (CommonsFragment) top(container);

        // L-alert segment: the about row, then a section per category; an empty one shows no data
        waitFor("the L-alert rows", () -> guideRowOf(commons.view, "【鎌倉市】高齢者等避難") >= 0);
        // Row 0 must be the about row, so the category sections begin at row 1.
        assertEquals(activity.getString(R.string.commons_about_l_alert), ((TextView) guideRow(commons.view, 0).findViewById(R.id.title)).getText().toString());
        // At least one category must come back empty, so at least one no-data row is expected
        // among the sections.
        assertTrue(guideRowOf(commons.view, activity.getString(R.string.commons_no_data_title)) >= 0);
        // A result of -1 means no row has that title, so another city's notice must not appear in
        // the current city's L-alert list.
        assertEquals(-1, guideRowOf(commons.view, "【藤沢市】避難指示"));

        // JMX segment → other areas → prefecture → city → that city's warnings
        ((RadioButton) commons.view.findViewById(R.id.button_jmx)).setChecked(true);
        assertTrue(guideRowOf(commons.view, "【気象警報】大雨警報（土砂災害）") >= 0);
        // The row captioned commons_other pushes the first CommonsOtherLocalFragment, which lists
        // prefectures.
        tapGuideRow(commons.view, guideRowOf(commons.view, activity.getString(R.string.commons_other)));
        CommonsOtherLocalFragment prefectures = (CommonsOtherLocalFragment) top(container);
        waitFor("the prefectures", () -> guideRowOf(prefectures.view, "神奈川県") >= 0);
        tapGuideRow(prefectures.view, guideRowOf(prefectures.view, "神奈川県"));
        // Tapping a prefecture pushes a second CommonsOtherLocalFragment of the same class, this
        // one listing that prefecture's cities.
        CommonsOtherLocalFragment cities = (CommonsOtherLocalFragment) top(container);
        waitFor("the cities", () -> guideRowOf(cities.view, "藤沢市") >= 0);
        tapGuideRow(cities.view, guideRowOf(cities.view, "藤沢市"));
        CommonsMoreFragment more = (CommonsMoreFragment) top(container);
        waitFor("that city's warnings", () -> guideRowOf(more.view, "【気象注意報】大雨注意報") >= 0);

        // back to the list, a notice opens its detail, which the translate button translates
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(top(container) == commons);
        ((RadioButton) commons.view.findViewById(R.id.button_l_alert)).setChecked(true);
        tapGuideRow(commons.view, guideRowOf(commons.view, "【鎌倉市】高齢者等避難"));
        CommonsDetailFragment detail = (CommonsDetailFragment) top(container);
        assertEquals("【鎌倉市】高齢者等避難", navigationTitle(detail.view));
        // The check for == 0 requires the issuer row to be the detail's first row, not merely
        // present.
        waitFor("the detail rows", () -> guideRowOf(detail.view, "鎌倉市 防災安全部") == 0);
        // The navigation bar's right button is the translate button, and the translated issuer row
        // must keep position 0 with an [en] prefix.
        detail.view.findViewById(R.id.navigation).findViewById(R.id.right_button).performClick();
        waitFor("the translated detail", () -> guideRowOf(detail.view, "[en] 鎌倉市 防災安全部") == 0);
    }

    /** A pushed disaster record (its id in the push) opens the disaster info screen with that record's detail. */
    @Test
    public void pushedRecordOpensItsDetail() {
        MainActivity activity = launch();
        mapAtCityHall();
        // The push reaches the running activity as a new intent, with the type extra taken from
        // gcm_value_for_type and the id extra naming record 501.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra(activity.getString(R.string.gcm_key_for_type), activity.getString(R.string.gcm_value_for_type))
                .putExtra(activity.getString(R.string.gcm_key_for_id), "501"));
        GuideContainerFragment container = (GuideContainerFragment) activity.getModal();
        // The detail is pushed after the intent is handled, so the test waits for it to reach the
        // top before casting.
        waitFor("the pushed record's detail", () -> top(container) instanceof CommonsDetailFragment);
        CommonsDetailFragment detail = (CommonsDetailFragment) top(container);
        assertEquals("【鎌倉市】高齢者等避難", navigationTitle(detail.view));
        waitFor("the detail rows", () -> guideRowOf(detail.view, "鎌倉市 防災安全部") == 0);
    }
}
