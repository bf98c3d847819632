/*
 * Shows geography results as sections of rows. Each response is a JSON object whose "sections"
 * array holds titled groups of "results" entries, and each entry becomes a GeographyItem. Pages
 * are fetched on worker threads and folded into the shared jsonObject through mergeResponse. After
 * that, the list is rebuilt on the main thread. search replaces the shown results with a keyword
 * query for the fragment's current item. A tapped row opens either a nested GeographyFragment or a
 * PlaceMapFragment, depending on responseType and the item's type. The hosting fragment must be a
 * GeographyFragment.
 */
package jp.minodex.guide.list.adapter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.R;
import jp.minodex.guide.db.Geography;
import jp.minodex.guide.fragment.GeographyFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;
import jp.minodex.guide.list.item.GeographyItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeographyAdapter extends CoreAdapter {

    public GeographyAdapter(final GeographyFragment fragment, String baseURLString)
    {
        super(fragment);
        this.baseURLString = baseURLString;
        // Requests the first page as soon as the adapter is created.
        this.fetch(1);
    }

    private String baseURLString;

    // ==================================================================== //
    //                                                                 Fetch //
    // ==================================================================== //

    private JSONObject loadFromDB() throws JSONException {

        // Looks up the single cached row for this base URL. It returns null when there is none and
        // otherwise parses the stored text back into a JSONObject.
        List<Geography> lists = new Select().from(Geography.class).where(
                "URL = ?", this.baseURLString).limit(1).execute();

        if (lists.size() == 0)
            return null;

        Geography entity = lists.get(0);
        return new JSONObject(entity.result);
    }

    private void saveToDB() throws JSONException {
        // Responses whose responseType is "shelterList" are never written to the cache. This
        // requires jsonObject to be set and to contain "responseType".
        if (this.jsonObject.getString("responseType").equals("shelterList"))
            return;

        List<Geography> lists = new Select().from(Geography.class).where(
                "URL = ?", this.baseURLString).limit(1).execute();

        Geography entity;

        if (lists.size() == 0) {
            entity = new Geography();
        } else {
            entity = lists.get(0);
        }

        entity.URL = this.baseURLString;
        // Stores the whole object held in jsonObject under the base URL, which is one row per URL.
        entity.result = this.jsonObject.toString();
        entity.save();
    }

    private void increaseInternalPageOfJSONPage() throws JSONException {

        this.resetPage();

        // Rebuilds the paging counter from the "page" field. For example, a "page" of 2 results in
        // two nextPage calls after the reset.
        int number = this.jsonObject.getInt("page");
        for (int i = 0; i < number; i++) {
            this.nextPage();
        }
    }

    private void fetch(int page) {

        ((GeographyFragment) this.fragment).presentIndicator();

        new Thread(new Runnable() {
            public void run() {
                try {

                    // Unlike CommonsOtherLocalAdapter, the page number is put into the URL. The
                    // counter is then reset for page 1 or advanced for any later page.
                    String URLString = URLStringFactory.URLStringForPage(
                            baseURLString, page);

                    if (page == 1)
                        resetPage();
                    else nextPage();

                    Log.e(AppUtil.getTag(), URLString);

                    // Any exception, from building the URL through the request and parsing, is
                    // passed to fetchFailure.
                    String responseString = HttpClient.getString(URLString);

                    fetchSuccess(responseString);

                } catch (Exception e) {
                    fetchFailure(e);
                }
            }
        }).start();
    }

    public void search(String keyword) {
        // The search runs only when the fragment has an item with a nonzero id. Otherwise the call
        // returns without doing anything.
        if (((GeographyFragment) this.fragment).getItem() == null || ((GeographyFragment) this.fragment).getItem().getId() == 0 ) {
            return;
        }

        // The URL combines the keyword with the current item's id and shelter sub-type id.
        final String URLString = URLStringFactory.URLStringForGeography(keyword, ((GeographyFragment) this.fragment).getItem().getId(), ((GeographyFragment) this.fragment).getItem().getShelterSubTypeId());

        new Thread(new Runnable() {
            public void run() {
                try {
                    final String responseString = HttpClient.getString(URLString);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the previous results before fetchSuccess stores the search
                            // response in jsonObject.
                            jsonObject = null;

                            fetchSuccess(responseString);
                        }
                    });

                } catch (Exception e) {
                    fetchFailure(e);
                }
            }
        }).start();
    }

    private void fetchSuccess(String responseString) {
        try {
            // mergeResponse produces the new jsonObject from the response, and the UI refresh is
            // then posted to the handler.
            this.jsonObject = this.mergeResponse(responseString);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((GeographyFragment) fragment).hideIndicator();
                    // Checks whether to show the search bar before rebuilding the rows, so both
                    // use the responseType of the same response.
                    presentSearchBarIfNeeded();
                    generateDataSource();
                    notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            fetchFailure(e);
        }
    }

    // ==================================================================== //
    //                                                              Override //
    // ==================================================================== //

    private void generateDataSource() {

        try {

            // Each entry in "sections" becomes one (title, items) pair in dataSource, in response
            // order. A JSONException stops the rebuild partway, so only the sections before it are
            // kept.
            this.dataSource.clear();
            // Create Data Source
            JSONArray sections = this.jsonObject.getJSONArray("sections");

            for (int i = 0; i < sections.length(); i++){

                //セクションを取得
                JSONObject section = (JSONObject) sections.get(i);
                //セクションタイトルを取得
                String sectionTitle = section.getString("title");
                //リザルト(URL)を取得
                JSONArray resultURLs = section.getJSONArray("results");
                List items = new ArrayList<>();

                for (int j = 0; j < resultURLs.length(); j++) {

                    JSONObject resultURL = (JSONObject) resultURLs.get(j);
                    GeographyItem item = new GeographyItem();
                    // Each key is optional, and a missing one leaves that field of the
                    // GeographyItem at its default.
                    if(resultURL.has("id")) {
                        item.setId(resultURL.getInt("id"));
                    }
                    if(resultURL.has("title")) {
                        item.setTitle(resultURL.getString("title"));
                    }
                    if(resultURL.has("href")) {
                        item.setHref(resultURL.getString("href"));
                    }
                    if(resultURL.has("type")) {
                        item.setType(resultURL.getString("type"));
                    }
                    if(resultURL.has("shelter_sub_type_id")) {
                        item.setShelterSubTypeId(resultURL.getInt("shelter_sub_type_id"));
                    }
                    if(resultURL.has("providingStatus")) {
                        item.setProvidingStatus(resultURL.getString("providingStatus"));
                    }
                    items.add(item);
                }
                Pair sectionPair = new Pair<>(sectionTitle, items);
                this.dataSource.add(sectionPair);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void presentSearchBarIfNeeded() {
        try {
            // Only shelter list responses show the search bar. A missing responseType or null
            // jsonObject throws and is ignored, so the bar is not shown.
            if (this.jsonObject.getString("responseType").equals("shelterList"))
                ((GeographyFragment) this.fragment).presentSearchBar();
        } catch (Exception e) {

        }
    }

    //
    // CoreAdapter Infinite Scroll
    //
    @Override
    protected void onNextPageRequested(int page) {
        // The paging mechanism calls this with the next page number, and fetch puts that number
        // into the request URL.
        fetch(page);
    }

    //
    // SectionedTableView Row
    //
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }

        GeographyItem item = (GeographyItem) this.getItem(position);

        TextView title_view = (TextView) convertView.findViewById(R.id.title);
        if (item != null){
            // The title is the only text shown, and the description view is always hidden.
            title_view.setText(item.getTitle());
        }

        TextView description_view = (TextView) convertView.findViewById(R.id.description);
        description_view.setVisibility(View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAtPosition((Integer) v.getTag());
            }
        });

        // The position is stored on the view, so the shared click listener knows which row was
        // tapped.
        convertView.setTag(new Integer(position));

        return convertView;
    }

    //
    // Row Selection
    //
    private void selectedAtPosition(int position){

        // The whole item is passed to the next screen, which can use its id and type.
        GeographyItem item = (GeographyItem) this.getItem(position);

        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);

        bundle.putString("navigation_back_text",
                ((GeographyFragment) this.fragment).getNavigationTitleText());

        try {
            // A row opens a nested GeographyFragment only when the response is not a shelter list
            // and the item's type is not "governmentOfficeDetail". A null type counts as not
            // matching. For example, any row in a shelter list, or any government office detail
            // row, opens the map instead.
            if (!this.jsonObject.getString("responseType").equals("shelterList")
                    && (item.getType() == null || !item.getType().equals("governmentOfficeDetail"))) {

                GeographyFragment fragment = new GeographyFragment();
                fragment.setArguments(bundle);
                ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);

            } else {

                PlaceMapFragment fragment = new PlaceMapFragment();
                fragment.setArguments(bundle);
                ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);

            }
        } catch (Exception e) {

        }
    }
}
