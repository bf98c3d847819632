/*
 * Opens the collection calendar from tab 2 of a stored station, finds the first day whose subject
 * mentions 粗大ごみ収集, and checks the detail text it opens. It then starts a translation and leaves
 * with Back before the reply arrives. Finally it checks that the calendar is still on top once the
 * reply has had time to be handled.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCCCalendarFragmentTest {

    /** The calendar group lists its days; a day with an event opens its detail. */
    @Test
    public void calendarDaysThenTheDetailOfAnEvent() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        Fragment container = showTab(activity, 2);
        waitFor("the groups", () -> top(container) instanceof JCCListFragment && jccRowTexts(top(container)).indexOf("ごみ収集カレンダー") >= 0);
        tapJccRow(top(container), jccRowTexts(top(container)).indexOf("ごみ収集カレンダー"));
        // The response becomes non-null once the calendar's data has loaded, so its rows exist.
        waitFor("the days", () -> top(container) instanceof JCCCalendarFragment && ((JCCCalendarFragment) top(container)).response != null);
        JCCCalendarFragment calendar = (JCCCalendarFragment) top(container);
        assertEquals("ごみ収集カレンダー", calendar.title);

        ListView list = calendar.getView().findViewById(R.id.listView);
        int row = -1;
        // The search stops at the first matching row. row stays -1 if no subject matches, which
        // fails the assertion below.
        for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++) {
            TextView subject = list.getAdapter().getView(i, null, list).findViewById(R.id.subject);
            if (subject.getText().toString().contains("粗大ごみ収集")) row = i;
        }
        assertTrue(row >= 0);
        tapJccRow(calendar, row);
        waitFor("the detail", () -> top(container) instanceof JCCCalendarDetailFragment && top(container).isResumed());
        TextView detail = top(container).getView().findViewById(R.id.detail);
        assertEquals("粗大ごみは事前申込制です。", detail.getText().toString());

        // translated and left with Back before the reply: the reply finds the detail gone
        View navigation = top(container).getView().findViewById(R.id.navigation);
        // Counting the earlier translate requests lets the wait below detect the new one by an
        // increase, not by any request at all.
        long translations = LocalServer.requests().stream().filter(r -> r.contains("/translate/")).count();
        // Both buttons are tapped without idling, so Back is handled while the translate request
        // is still out.
        navigation.findViewById(R.id.right_button).performClick();
        navigation.findViewById(R.id.left_button).performClick();
        waitFor("the translation", () -> LocalServer.requests().stream().filter(r -> r.contains("/translate/")).count() > translations);
        // A further second of looper time gives the reply a chance to arrive and be handled after
        // the detail has closed.
        long end = System.currentTimeMillis() + 1000;
        waitFor("the reply", () -> System.currentTimeMillis() > end);
        // Identity with the original calendar shows the reply neither reopened the detail nor
        // replaced the screen.
        assertTrue(top(container) == calendar);
    }
}
