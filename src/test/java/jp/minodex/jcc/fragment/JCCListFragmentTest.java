/*
 * Walks the disaster tab, at index 1, from its groups to a group's tab categories and then to that
 * category's topics. It checks the "new" badge by topic age and that Back returns to the same
 * categories fragment. The second test opens a group in the くらし tab, at index 2, whose reply is an
 * empty list, and checks that the screen stays in place with no rows. The badge helper reads
 * visibility from views built by the adapter.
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
import static jp.minodex.jcc.JCCTestSupport.waitForJccRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Collections;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCCListFragmentTest {

    /**
     * Asks the adapter for a fresh row view with no convertView, so the badge can be read for any
     * row even if the ListView has not laid it out, and returns that badge's visibility constant.
     */
    private static int badge(Fragment list, int row) {
        ListView listView = list.getView().findViewById(R.id.listView);
        return listView.getAdapter().getView(row, null, listView).findViewById(R.id.nouveau_mark).getVisibility();
    }

    /** Groups, then a group's tab categories (by weight), then its topics with the "new" badge; Back returns. */
    @Test
    public void groupsThenTabCategoriesThenTopicsWithNewBadge() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        Fragment container = showTab(activity, 1);
        JCCListFragment groups = waitForJccRows(container, JCCListFragment.class, Arrays.asList("防災のお知らせ", "避難所・備蓄"));

        tapJccRow(groups, 1);
        JCCListFragment categories = waitForJccRows(container, JCCListFragment.class, Arrays.asList("避難所", "備蓄品"));
        // hasTab is expected to be set on this second level, the one built from a group's tab
        // categories.
        assertTrue(categories.hasTab);

        tapJccRow(categories, 0);
        JCCListFragment topics = waitForJccRows(container, JCCListFragment.class, Arrays.asList("御成小学校の避難所運営", "腰越地域の避難所一覧"));
        assertEquals(View.VISIBLE, badge(topics, 0));   // 5 hours old
        // With topics 5 and 50 hours old, the badge cutoff lies somewhere between them; the test
        // pins it down no further.
        assertEquals(View.GONE, badge(topics, 1));      // 50 hours old

        activity.onBackPressed();
        // The check uses identity, so Back must resume the existing categories fragment instead of
        // rebuilding it.
        waitFor("the categories again", () -> top(container) == categories && categories.isResumed());
    }

    /** A group with no topics (くらし's イベント情報): the empty list ("[]", read as null) shows no rows instead of failing the screen. */
    @Test
    public void emptyListShowsNoRows() throws Exception {
        storeStation("jp.example.kamakura");
        MainActivity activity = launch();
        tabTitles(activity);
        Fragment container = showTab(activity, 2);
        // The group is found by its text, not by its index, so the test does not depend on where
        // イベント情報 sits among the tab's groups.
        waitFor("the groups", () -> top(container) instanceof JCCListFragment && jccRowTexts(top(container)).contains("イベント情報"));
        Fragment groups = top(container);
        tapJccRow(groups, jccRowTexts(groups).indexOf("イベント情報"));
        // Waiting for a new top fragment with a non-null response makes sure the empty reply has
        // arrived before anything is checked.
        waitFor("the empty response", () -> top(container) != groups && ((JCCListFragment) top(container)).response != null);
        JCCListFragment empty = (JCCListFragment) top(container);
        // Idling the main looper runs any work posted after the response, so a crash or a pop of
        // this screen would show up before the identity check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(empty, top(container));
        // An empty list must give zero rows, not an error row or a placeholder.
        assertEquals(Collections.emptyList(), jccRowTexts(empty));
    }
}
