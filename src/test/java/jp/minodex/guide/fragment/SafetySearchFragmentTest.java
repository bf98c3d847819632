package jp.minodex.guide.fragment;

import static jp.minodex.guide.GuideTests.find;
import static jp.minodex.guide.GuideTests.tap;
import static jp.minodex.guide.GuideTests.title;
import static jp.minodex.guide.GuideTests.top;
import static jp.minodex.guide.GuideTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.GuideTests;
import jp.minodex.guide.R;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class SafetySearchFragmentTest {

    /** Job 5: an empty name is refused; a name → results → the person → the last known place on the map. */
    @Test
    public void searchByNameReadsThePersonAndItsPlace() {
        MainActivity activity = GuideTests.start();
        activity.presentSafetySearch();
        SafetySearchFragment search = (SafetySearchFragment) activity.getModal();
        View form = search.getView();
        assertEquals(View.GONE, form.findViewById(R.id.search_by_group_code_button).getVisibility());

        LocalServer.clearRequests();
        form.findViewById(R.id.search_by_keyword_button).performClick();
        assertTrue(LocalServer.requests().isEmpty());

        ((EditText) form.findViewById(R.id.keyword).findViewById(R.id.edit)).setText("鎌倉");
        form.findViewById(R.id.search_by_keyword_button).performClick();
        waitUntil(() -> top(search, R.id.fragment_container) instanceof SafetyResultFragment);
        SafetyResultFragment result = (SafetyResultFragment) top(search, R.id.fragment_container);
        assertEquals(0, find(result.getView(), "鎌倉 太郎（カマクラ タロウ）"));

        tap(result.getView(), 0);
        SafetyReadFragment read = (SafetyReadFragment) top(result, R.id.fragment_container);
        assertEquals("鎌倉 太郎", title(read.getView()));
        tap(read.getView(), find(read.getView(), activity.getString(R.string.safety_read_caption_last_known_location)));
        assertTrue(top(read, R.id.fragment_container) instanceof SafetyMapFragment);

        // the read screen's back button takes it out of the result screen that holds it
        read.getView().findViewById(R.id.navigation).findViewById(R.id.left_button).performClick();
        waitUntil(() -> !read.isAdded());
    }
}
