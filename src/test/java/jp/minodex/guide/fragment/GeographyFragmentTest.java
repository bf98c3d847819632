package jp.minodex.guide.fragment;

import static jp.minodex.guide.GuideTests.find;
import static jp.minodex.guide.GuideTests.rows;
import static jp.minodex.guide.GuideTests.tap;
import static jp.minodex.guide.GuideTests.title;
import static jp.minodex.guide.GuideTests.top;
import static jp.minodex.guide.GuideTests.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.ixsavel.jcsmart.MainActivity;
import jp.minodex.guide.GuideTests;
import jp.minodex.guide.R;
import jp.minodex.guide.container.GuideContainerFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class GeographyFragmentTest {

    /** Job 2: region → city → facility type → shelter list, a keyword search in it, a shelter → its map. */
    @Test
    public void shelterListDrillDownSearchAndMap() {
        MainActivity activity = GuideTests.start();
        activity.presentJCCGGShelterList();
        GuideContainerFragment container = (GuideContainerFragment) activity.getModal();

        GeographyFragment regions = (GeographyFragment) top(container, R.id.container_framelayout);
        assertEquals(View.GONE, regions.view.findViewById(R.id.search_bar).getVisibility());
        waitUntil(() -> find(regions.view, "神奈川県") >= 0);
        tap(regions.view, find(regions.view, "神奈川県"));
        GeographyFragment cities = (GeographyFragment) top(container, R.id.container_framelayout);
        assertEquals("神奈川県", title(cities.view));
        waitUntil(() -> find(cities.view, "鎌倉市") >= 0);
        tap(cities.view, find(cities.view, "鎌倉市"));
        GeographyFragment types = (GeographyFragment) top(container, R.id.container_framelayout);
        waitUntil(() -> find(types.view, "指定避難所") >= 0);
        tap(types.view, find(types.view, "指定避難所"));

        GeographyFragment shelters = (GeographyFragment) top(container, R.id.container_framelayout);
        waitUntil(() -> rows(shelters.view) == 3);
        assertEquals(View.VISIBLE, shelters.view.findViewById(R.id.search_bar).getVisibility());
        EditText keyword = shelters.view.findViewById(R.id.search_edit_text);
        keyword.setText("第一");
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> rows(shelters.view) == 1);
        assertTrue(find(shelters.view, "鎌倉市立第一小学校") == 0);

        tap(shelters.view, 0);
        assertTrue(top(container, R.id.container_framelayout) instanceof PlaceMapFragment);
    }
}
