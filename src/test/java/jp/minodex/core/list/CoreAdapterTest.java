/*
 * Exercises CoreAdapter's paging and section merging through a small subclass fed three JSON pages
 * that together hold five results, at a limit of two per page. Each load merges the new page into
 * the adapter's JSON, rebuilds the title-and-items sections and notifies the list. Showing the
 * last row asks once for the next page. The loading footer on AmazingListView disappears once the
 * pages cover all the results.
 */
package jp.minodex.core.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.guide.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreAdapterTest {

    /** Keeps the merged response's sections as its data source and pages on, as the list adapters do. */
    static class PagedAdapter extends CoreAdapter {
        /**
         * Pages the adapter asked for, in order, so the test can see repeats and the stop after
         * the last page.
         */
        final List<Integer> requestedPages = new ArrayList<>();

        PagedAdapter() {
            super(null);
        }

        void load(String response) throws Exception {
            // mergeResponse folds the new page into the earlier JSON, and the sections are rebuilt
            // from that merged result rather than from the raw page.
            jsonObject = mergeResponse(response);
            // Cleared first, because otherwise the rebuilt sections would be appended after the
            // old ones and every row would appear twice.
            dataSource.clear();
            JSONArray sections = jsonObject.getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                List<String> items = new ArrayList<>();
                JSONArray results = sections.getJSONObject(i).getJSONArray("results");
                for (int j = 0; j < results.length(); j++) items.add(results.getString(j));
                dataSource.add(new Pair<>(sections.getJSONObject(i).getString("title"), items));
            }
            notifyDataSetChanged();
            // Idling the main looper runs what notifyDataSetChanged posted, so the footer counts
            // are current when they are asserted.
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        protected void onNextPageRequested(int page) {
            requestedPages.add(page);
            // Records the page before handing on to nextPage.
            nextPage();
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            // Each row is a bare TextView tagged with the section id.
            TextView row = new TextView(parent.getContext());
            row.setId(R.id.section);
            return row;
        }
    }

    private static String page(int page, String sections) {
        // With nbResults 5 and limit 2 there are three pages: 2 + 2 + 1.
        return "{\"responseType\":\"shelterList\",\"nbResults\":5,\"limit\":2,\"page\":" + page + ",\"sections\":" + sections + "}";
    }

    @Test
    public void pagesAreRequestedUntilTheLastOneAndSectionsMergeByTitle() throws Exception {
        PagedAdapter adapter = new PagedAdapter();
        AmazingListView listView = new AmazingListView(RuntimeEnvironment.getApplication());
        listView.setLoadingView(new View(RuntimeEnvironment.getApplication()));
        listView.setAdapter(adapter);

        adapter.load(page(1, "[{\"title\":\"A\",\"results\":[\"a1\",\"a2\"]}]"));
        // After page 1 of 3 the footer stays, which marks that more remains to load.
        assertEquals(1, listView.getFooterViewsCount());
        adapter.getView(1, null, listView);
        // Row 1 is the last of two rows, and asking for it twice still yields one request for page
        // 2.
        adapter.getView(1, null, listView);
        assertEquals("the last row asks once for the next page", List.of(2), adapter.requestedPages);

        // Page 2 adds section B, more results for A and a section titled "null", which the merge
        // leaves out.
        adapter.load(page(2, "[{\"title\":\"B\",\"results\":[\"b1\"]},{\"title\":\"A\",\"results\":[\"a3\"]},{\"title\":\"null\",\"results\":[\"x\"]}]"));
        JSONObject merged = adapter.jsonObject;
        // A keeps its place and gains a3, and B follows as a new section.
        assertEquals("[{\"title\":\"A\",\"results\":[\"a1\",\"a2\",\"a3\"]},{\"title\":\"B\",\"results\":[\"b1\"]}]",
                merged.getJSONArray("sections").toString());
        assertEquals(2, merged.getInt("page"));
        assertEquals(1, listView.getFooterViewsCount());
        // There are four items, A (a1, a2, a3) and then B (b1), so position 3 is b1, the first row
        // of section 1.
        assertEquals(4, adapter.getCount());
        assertEquals("b1", adapter.getItem(3));
        assertEquals(1, adapter.getSectionForPosition(3));
        assertEquals(3, adapter.getPositionForSection(1));
        // Position 2 is A's last row, so its pinned header is pushed up by B's header, while
        // position 3 starts B and shows B's header.
        assertEquals(AmazingAdapter.PINNED_HEADER_PUSHED_UP, adapter.getPinnedHeaderState(2));
        assertEquals(AmazingAdapter.PINNED_HEADER_VISIBLE, adapter.getPinnedHeaderState(3));
        adapter.getView(3, null, listView);
        assertEquals(List.of(2, 3), adapter.requestedPages);

        adapter.load(page(3, "[{\"title\":\"B\",\"results\":[\"b2\"]}]"));
        assertEquals("page 3 of limit 2 covers all 5 results", 0, listView.getFooterViewsCount());
        // The last row of the final page requests nothing more.
        adapter.getView(adapter.getCount() - 1, null, listView);
        assertEquals(List.of(2, 3), adapter.requestedPages);
    }
}
