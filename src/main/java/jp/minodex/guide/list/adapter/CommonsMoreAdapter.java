/*
 * Loads the Commons records for one category, prefecture and city and shows them as a single
 * section of rows. Each row shows a record's title and body. The user can switch each row between
 * the original text and a translated version. The four-argument constructor stores the filters and
 * calls fetch, which downloads the list on a worker thread. fetchSuccess parses it into
 * moreResponse and posts reloadData to the handler, so generateDataSource rebuilds dataSource on
 * the main thread. doTranslation toggles didTranslate and requests translations only once, keeping
 * them in stringsForTranslated. A tapped row opens a CommonsDetailFragment in the parent
 * container. The hosting fragment must be a CommonsMoreFragment, because every UI call casts to
 * it.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.CommonsMoreFragment;
import jp.minodex.guide.list.item.CommonsMoreItem;

public class CommonsMoreAdapter extends CoreAdapter {

    /**
     * Stores only the fragment; no request is started here, and moreResponse stays null.
     */
    public CommonsMoreAdapter(final Fragment fragment)
    {
        super(fragment);
    }

    public CommonsMoreAdapter(final Fragment fragment, String category, String prefecture, String city)
    {
        this(fragment);
        this.category = category;
        this.prefecture = prefecture;
        this.city = city;
        // Runs last, so that all three filters are set before fetch builds the URL from them.
        this.fetch();
    }

    private String category;
    private String prefecture;
    private String city;

    private void fetch() {

        // If any filter is missing, the method returns before the indicator is shown or any
        // request is made.
        if (this.category == null || this.prefecture == null || this.city == null)
            return;

        ((CommonsMoreFragment) this.fragment).presentIndicator();

        try {
            // The page number is fixed at 1, so this adapter requests only the first page of
            // results.
            final String URLString = URLStringFactory.URLStringForCommonsIndex(
                    this.category, this.prefecture, this.city, 1);

            // A null URL goes through fetchFailure, so the caller sees the same failure path as a
            // network error.
            if (URLString == null) {
                fetchFailure(new Exception("URLString is null."));
                return;
            }

            Log.e(AppUtil.getTag(), URLString);

            // The blocking HTTP call runs off the main thread. fetchSuccess and fetchFailure are
            // both called from this worker thread.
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
            // This catches exceptions thrown while building the URL synchronously, before any
            // thread is started.
            fetchFailure(e);
        }
    }

    /**
     * Parsing happens on the calling worker thread. Only the indicator and list refresh are posted
     * to the handler for the main thread.
     */
    private void fetchSuccess(String responseString) {

        try {
            Gson gson = new Gson();
            // Expects a top-level JSON array. If the body cannot be parsed as Commons[], Gson
            // throws and the failure path is taken.
            this.moreResponse = gson.fromJson(responseString, Commons[].class);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((CommonsMoreFragment) fragment).hideIndicator();
                    reloadData();
                }
            });

        } catch (Exception e) {
            fetchFailure(e);
        }
    }

    // ==================================================================== //
    //                                                              Override //
    // ==================================================================== //

    public void reloadData()
    {
        ((CommonsMoreFragment) this.fragment).hideIndicator();
        ((CommonsMoreFragment) this.fragment).setupTranslationButton();
        // The data source must be rebuilt before notifyDataSetChanged so the list reads the new
        // rows. doTranslation depends on this to switch the displayed text.
        this.generateDataSource();
        this.notifyDataSetChanged();
    }

    /**
     * Builds one section titled "null" with a CommonsMoreItem per record. When moreResponse is
     * empty, the section holds a single placeholder item.
     */
    private void generateDataSource(){

        // Clearing first keeps repeated reloads, such as translation toggles, from adding
        // duplicate sections.
        this.dataSource.clear();

        try {

            // The placeholder item has no Commons attached, and getAmazingView renders it as the
            // "no data" row.
            if (this.moreResponse.length == 0) {
                List items = new ArrayList<>();
                items.add(new CommonsMoreItem());
                Pair section = new Pair<>("null", items);
                this.dataSource.add(section);
                return;
            }

            // Create Data Source
            List items = new ArrayList<>();

            // stringsForTranslated is a flat list with two entries per record, title then body, in
            // response order. For example, the third record (index 2) reads entries 4 and 5.
            int translated_array_pointer = 0;

            for (Commons responseItem : this.moreResponse) {

                // Fields are copied into a fresh object, so translated text never overwrites
                // moreResponse. The originals stay available for toggling back and for
                // selectedAtPosition.
                Commons item = new Commons();

                item.setId(responseItem.getId());
                item.setPn_title(responseItem.getPn_title());
                item.setDetail_body(responseItem.getDetail_body());
                item.setDetail_title(responseItem.getDetail_title());
                item.setDetail_url(responseItem.getDetail_url());
                item.setDetail_subtitle(responseItem.getDetail_subtitle());
                item.setPn_body(responseItem.getPn_body());

                if (this.didTranslate) {
                    item.setPn_title(this.stringsForTranslated.get(translated_array_pointer));
                    item.setPn_body(this.stringsForTranslated.get(translated_array_pointer+1));
                    translated_array_pointer += 2;
                }

                CommonsMoreItem dataItem = new CommonsMoreItem();
                dataItem.setCommons(item);
                items.add(dataItem);
            }

            Pair section = new Pair<>("null", items);
            this.dataSource.add(section);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // SectionedTableView Section Header
    //
    @Override
    public void configurePinnedHeader(View headerView, int section, int alpha) {
        // A color value of 0 is fully transparent, so the pinned header's background and text are
        // both invisible.
        TextView headerTitleTextView = (TextView) headerView;
        headerTitleTextView.setBackgroundColor(0);
        headerTitleTextView.setTextColor(0);
    }

    //
    // SectionedTableView Row
    //
    @Override
    public View getAmazingView(int section, View convertView, ViewGroup parent) {

        CommonsMoreItem item = (CommonsMoreItem) this.getItem(section);

        // Every view property below is reset on each bind. A recycled cell may come from the
        // placeholder row, which hid the description and the disclosure indicator.
        if (convertView == null) {
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_orange, null);
        }

        convertView.findViewById(R.id.content_view).setBackgroundColor(this.fragment.getResources().getColor(R.color.white));

        TextView title_view = (TextView) convertView.findViewById(R.id.title);
        title_view.setTypeface(Typeface.DEFAULT_BOLD);
        title_view.setTextSize(16);
        title_view.setGravity(Gravity.LEFT);
        title_view.setVisibility(View.VISIBLE);

        TextView description_view = (TextView) convertView.findViewById(R.id.description);
        description_view.setTypeface(Typeface.DEFAULT);
        description_view.setTextSize(14);
        description_view.setGravity(Gravity.LEFT);
        description_view.setVisibility(View.VISIBLE);

        ImageView disclosure_indicator = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
        disclosure_indicator.setVisibility(View.VISIBLE);

        // A null item leaves the cell with its reset styling and whatever text it held before.
        if (item != null) {

            if (item.getCommons() != null){
                title_view.setText(item.getCommons().getPn_title());
                description_view.setText(item.getCommons().getPn_body());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row index is read back from the tag that is set at the end of
                        // getAmazingView.
                        selectedAtPosition((Integer) v.getTag());
                    }
                });

            } else {
                title_view.setText(this.fragment.getString(R.string.commons_no_data_title));
                description_view.setVisibility(View.GONE);
                disclosure_indicator.setVisibility(View.GONE);
                // Removing the listener makes the "no data" row unselectable.
                convertView.setOnClickListener(null);
            }
        }

        // The tag is refreshed on every bind, so a recycled view always reports its current
        // position.
        convertView.setTag(new Integer(section));
        return convertView;
    }

    //
    // Row Selection
    //
    private void selectedAtPosition(int position){

        // The row's displayed copy may hold translated text, so the original record is looked up
        // by id.
        CommonsMoreItem item = (CommonsMoreItem) this.getItem(position);

        Commons target = null;
        // The loop scans every record, so the last one with a matching id wins. If none matches,
        // the displayed copy is passed instead.
        for (Commons responseItem: this.moreResponse) {
            if (item.getCommons().getId().equals(responseItem.getId()))
                target = responseItem;
        }

        Bundle bundle = new Bundle();
        bundle.putString("prefecture", this.prefecture);
        bundle.putString("city", this.city);
        bundle.putParcelable("commons", (target == null) ? item.getCommons() : target);

        // The current navigation title becomes the back label on the detail screen.
        bundle.putString("navigation_back_text", ((CommonsMoreFragment) this.fragment).getNavigationTitleText());

        CommonsDetailFragment fragment = new CommonsDetailFragment();
        fragment.setArguments(bundle);
        ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);
    }

    // ==================================================================== //
    //                                                      Translation Step //
    // ==================================================================== //

    public boolean didTranslate;
    /**
     * Holds the translations from the first successful request. It stays null until one succeeds,
     * so later toggles need no network call.
     */
    private List<String> stringsForTranslated;

    /**
     * Handles three cases. If the text is translated, it switches back. If translations are
     * cached, it switches on from the cache. Otherwise it requests the translations.
     */
    public void doTranslation()
    {
        ((CommonsMoreFragment) this.fragment).presentIndicator();

        // Turning translation off keeps the cached strings, so switching on again goes through the
        // next branch without a request.
        if (this.didTranslate) {
            this.didTranslate = false;
            this.reloadData();

        } else if (this.stringsForTranslated != null) {
            this.didTranslate = true;
            this.reloadData();

        } else {

            // Sends every record's source strings from Japanese to the app's configured target
            // language. The UI work in both callbacks is posted to the handler and is skipped if
            // the fragment is no longer added.
            Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
                @Override
                public void onSucceeded(List<String> res) {
                    didTranslate = true;
                    stringsForTranslated = res;
                    handler.post(() -> {
                        if (fragment.isAdded()) {
                            reloadData();
                        }
                    });
                }

                @Override
                public void onFailed(Exception exception) {
                    Log.e(AppUtil.getTag(), "onFailed: ", exception);
                    // stringsForTranslated stays null, so the next tap sends the request again.
                    didTranslate = false;
                    handler.post(() -> {
                        if (!fragment.isAdded()) {
                            return;
                        }
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.jcc_translation_failure), Toast.LENGTH_LONG).show();
                        reloadData();
                    });
                }
            }, getTranslateSources(), "ja", AppUtil.getMSTextTranslateLanguage(), false);
        }
    }

    /**
     * Stays null until the first successful fetch. Until then generateDataSource and
     * getTranslateSources cannot iterate it.
     */
    private Commons[] moreResponse;

    /**
     * Flattens each record's translation sources into one list, in record order, sanitizing each
     * string. generateDataSource reads the translated results back two per record using this same
     * order.
     */
    public List<String> getTranslateSources()
    {
        List<String> sources = new ArrayList<>();
        for (Commons response : this.moreResponse) {
            for (String value : response.getTranslateMoreSources()) {
                sources.add(AppUtil.getSanitizedString(value));
            }
        }
        return sources;
    }
}
