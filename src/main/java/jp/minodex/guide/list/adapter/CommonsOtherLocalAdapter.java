/*
 * Lists Local records fetched from baseURLString. The raw response is cached in the Geography
 * table under that URL, so reopening the first page reads the database instead of the network.
 * fetch, fetchSuccess and generateDataSource share the locals array and dataSource. UI updates
 * after a network load are posted to the handler. Tapping a row works in one of two modes. If this
 * adapter was built with a local and a prefecture, it opens CommonsMoreFragment for the chosen
 * city. Otherwise it pushes another CommonsOtherLocalFragment for the chosen prefecture.
 */
package jp.minodex.guide.list.adapter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Local;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.R;
import jp.minodex.guide.db.Geography;
import jp.minodex.guide.fragment.CommonsMoreFragment;
import jp.minodex.guide.fragment.CommonsOtherLocalFragment;
import jp.minodex.guide.list.item.CommonsOtherLocalItem;

import org.json.JSONException;

public class CommonsOtherLocalAdapter extends CoreAdapter {

    /**
     * Leaves baseURLString, local and prefecture null and starts no fetch.
     */
    public CommonsOtherLocalAdapter(Fragment fragment) {
        super(fragment);
    }

    /**
     * local and prefecture may be null. Whether both are present decides which screen
     * selectedAtPosition opens.
     */
    public CommonsOtherLocalAdapter(
            CommonsOtherLocalFragment fragment, String baseURLString, Local local, String prefecture)
    {
        super(fragment);
        this.baseURLString = baseURLString;

        this.local = local;
        this.prefecture = prefecture;

        // Starting at page 1 lets fetch try the database cache before the network.
        this.fetch(1);
    }

    private String baseURLString;

    private Local local;
    private String prefecture;

    // ==================================================================== //
    //                                                                 Fetch //
    // ==================================================================== //

    private String loadFromDB() throws JSONException {

        // The cache holds at most one row per URL, and the limit takes only the first match.
        List<Geography> lists = new Select().from(Geography.class).where(
                "URL = ?", this.baseURLString).limit(1).execute();

        // A null return tells fetch there was a cache miss, so it falls through to the network
        // request.
        if (lists.size() == 0)
            return null;

        Geography entity = lists.get(0);
        return entity.result;
    }

    /**
     * Updates the row for this URL if one exists, or inserts a new one. This keeps one cached
     * response per URL.
     */
    private void saveToDB(String result) {

        List<Geography> lists = new Select().from(Geography.class).where(
                "URL = ?", this.baseURLString).limit(1).execute();

        Geography entity;

        if (lists.size() == 0) {
            entity = new Geography();
        } else {
            entity = lists.get(0);
        }

        entity.URL = this.baseURLString;
        entity.result = result;
        entity.save();
    }

    /**
     * Rebuilds the paging counter from the "page" value in jsonObject by resetting it and
     * advancing once per page. For example, a "page" of 3 results in three nextPage calls. When
     * jsonObject is null, the counter is only reset.
     */
    private void increaseInternalPageOfJSONPage() throws JSONException {
        this.resetPage();

        if (this.jsonObject == null)
            return;

        int number = this.jsonObject.getInt("page");
        for (int i = 0; i < number; i++) {
            this.nextPage();
        }
    }

    private void fetch(int page) {
        ((CommonsOtherLocalFragment) this.fragment).presentIndicator();

        // Only the first page checks the cache.
        if (page == 1) {
            try {
                String queryResult = this.loadFromDB();
                // A cache hit is handled synchronously on the calling thread, and the method
                // returns without a network request.
                if (queryResult != null) {

                    Gson gson = new Gson();
                    this.locals = gson.fromJson(queryResult, Local[].class);

                    ((CommonsOtherLocalFragment) this.fragment).hideIndicator();
                    this.generateDataSource();
                    // Runs after generateDataSource, so the paging counter reflects the data the
                    // list is about to show.
                    this.increaseInternalPageOfJSONPage();
                    this.notifyDataSetChanged();

                    return;
                }
            } catch (Exception e) {
                // A failed cache read is logged. The indicator stays up, and the method falls
                // through to the network request below.
                Log.e(AppUtil.getTag(), "Failed to load cached response", e);
                ((CommonsOtherLocalFragment) this.fragment).presentIndicator();
                this.notifyDataSetChanged();
            }
        }

        // Every page requests baseURLString itself. The page argument only decides whether the
        // paging counter is reset or advanced.
        try {
            final String URLString;
            if (page == 1) {
                URLString = this.baseURLString;
                this.resetPage();
            } else {
                URLString = this.baseURLString;
                this.nextPage();
            }

            Log.e(AppUtil.getTag(), URLString);

            // The blocking HTTP call runs on a worker thread. Its result reaches fetchSuccess or
            // fetchFailure on that thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String responseString = HttpClient.getString(URLString);

                        fetchSuccess(responseString);

                    } catch (Exception e) {
                        fetchFailure(e);
                    }
                }
            }).start();

        } catch (Exception e) {
            fetchFailure(e);
        }
    }


    /**
     * The response is saved to the database only after Gson has parsed it. A body that fails to
     * parse goes to fetchFailure and is not cached.
     */
    private void fetchSuccess(String responseString) {
        try {

            Gson gson = new Gson();
            // The body must be a JSON array of Local objects. The new array replaces the previous
            // one and does not append to it.
            this.locals = gson.fromJson(responseString, Local[].class);

            this.saveToDB(responseString);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((CommonsOtherLocalFragment) fragment).hideIndicator();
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

    private Local[] locals;

    /**
     * Builds one section titled "null" with one item per Local. If locals is null, the exception
     * is caught and dataSource is left empty.
     */
    private void generateDataSource() {
        try {
            this.dataSource.clear();

            // Create Data Source
            List items = new ArrayList<>();

            for (Local responseItem : this.locals) {
                CommonsOtherLocalItem dataItem = new CommonsOtherLocalItem();
                dataItem.setLocal(responseItem);
                items.add(dataItem);
            }

            Pair section = new Pair<>("null", items);
            this.dataSource.add(section);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // CoreAdapter Infinite Scroll
    //
    @Override
    protected void onNextPageRequested(int page) {
        // The paging mechanism calls this with the next page number, and it goes straight into
        // fetch.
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

        CommonsOtherLocalItem item = (CommonsOtherLocalItem) this.getItem(position);

        TextView title_view = (TextView) convertView.findViewById(R.id.title);
        if (item != null){

            // When a Local has both values, the city is written second, so the city replaces the
            // name.
            if (item.getLocal().getName() != null)
                title_view.setText(item.getLocal().getName());

            if (item.getLocal().getCity() != null)
                title_view.setText(item.getLocal().getCity());
        }

        TextView description_view = (TextView) convertView.findViewById(R.id.description);
        description_view.setVisibility(View.GONE);

        // The listener reads the position from the view's tag, so one listener works for any row
        // the cell is recycled into.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAtPosition((Integer) v.getTag());
            }
        });

        convertView.setTag(new Integer(position));

        return convertView;
    }

    //
    // Row Selection
    //
    private void selectedAtPosition(int position){

        CommonsOtherLocalItem item = (CommonsOtherLocalItem) this.getItem(position);

        Bundle bundle = new Bundle();

        bundle.putString("navigation_back_text",
                ((CommonsOtherLocalFragment) this.fragment).getNavigationTitleText());

        // Having both a local and a prefecture means this screen lists cities. A tap opens that
        // city's weather warnings list.
        if (this.local != null && this.prefecture != null) {

            // -----------------------------------------------------------
            // Show Commons Selected Item

            bundle.putString("category", "WeatherEmergencyWarningsAndWarningsAndAdvisories");
            bundle.putString("prefecture", this.prefecture);
            // The city is taken from the tapped row, and the prefecture is the one this screen was
            // opened with.
            bundle.putString("city", item.getLocal().getCity());

            CommonsMoreFragment fragment = new CommonsMoreFragment();
            fragment.setArguments(bundle);
            ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);

        } else {

            // -----------------------------------------------------------
            // Show Local Selected Item

            bundle.putParcelable("local", item.getLocal());
            // The tapped Local's name becomes the prefecture for the next screen. Together with
            // the Local itself, this gives that screen both values.
            bundle.putString("prefecture", item.getLocal().getName());

            bundle.putString("navigation_back_text",
                    ((CommonsOtherLocalFragment) this.fragment).getNavigationTitleText());

            CommonsOtherLocalFragment fragment = new CommonsOtherLocalFragment();
            fragment.setArguments(bundle);
            ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);
        }
    }
}
