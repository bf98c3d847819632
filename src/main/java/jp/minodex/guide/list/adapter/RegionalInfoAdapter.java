/*
 * Shows a list of regional web links for the device's current area and opens a tapped link in a
 * browser screen. fetch reverse-geocodes the location into a prefecture and city, builds a
 * link-list URL from them and downloads a JSON array on a new thread. fetchSuccess then posts the
 * row rebuild and redraw through the inherited handler. generateDataSource puts all valid entries
 * under one section titled with the place names, and the first two rows are relabelled with the
 * prefecture and city. Location updates rerun the whole fetch after a one-second delay.
 */
package jp.minodex.guide.list.adapter;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationInterface;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.RegionalInfoFragment;
import jp.minodex.guide.list.item.RegionalInfoItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionalInfoAdapter extends CoreAdapter implements CoreLocationInterface.CoreLocationUpdateListener {

    /**
     * Null until the first successful reverse geocode; while null, rows 0 and 1 keep their own
     * names.
     */
    private String prefecture = null;
    private String city = null;
    /**
     * Stays empty until a geocode succeeds, and generateDataSource builds nothing while it is
     * empty.
     */
    private String sectionTitle = "";


    /**
     * Requires the fragment to be both a CoreFragment and a RegionalInfoFragment. Any earlier
     * failure marker is removed and the indicator is shown before each new attempt.
     */
    private void fetch() {
        ((CoreFragment) fragment).removeFailedReverseGeocodingIfNeeded();
        ((RegionalInfoFragment) fragment).presentIndicator();

        ReverseGeocoder.getInstance().doReverseGeocode(new ReverseGeocoder.ReverseGeocoderCallback() {

            @Override
            public void reverseGeocodingSuccess(String prefecture, String city) {
                // The template receives three arguments: prefecture, city and an empty string.
                sectionTitle = String.format(fragment.getString(R.string.regional_info_section_title_template),
                        prefecture, city, "");
                RegionalInfoAdapter.this.prefecture = prefecture;
                RegionalInfoAdapter.this.city = city;

                final String URLString = URLStringFactory.URLStringForRegionalLink(RegionalInfoAdapter.this.prefecture,
                        RegionalInfoAdapter.this.city);
                // Without a URL the attempt stops here with the code "URL_GENERATION_ERROR", and
                // no thread is started.
                if (URLString == null) {
                    ((CoreFragment) fragment).setupFailedReverseGeocoding("URL_GENERATION_ERROR");
                    fetchFailure(new Exception("URLString is null."));
                    return;
                }
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The download blocks, so it runs on its own thread, and fetchSuccess
                            // is called from that thread.
                            String result = HttpClient.getString(URLString);
                            fetchSuccess(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The failure is posted through the handler, so the marker and
                            // fetchFailure run there rather than on the download thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((CoreFragment) fragment).setupFailedReverseGeocoding(e == null ? "UNKNOWN" : e.getMessage());
                                    fetchFailure(e);
                                }
                            });
                        }
                    }
                })).start();

            }

            @Override
            public void reverseGeocodingFailure(Exception e) {
                ((CoreFragment) fragment).setupFailedReverseGeocoding(e == null ? "UNKNOWN" : e.getMessage());
                fetchFailure(e);
            }

        });
    }

    /**
     * Runs on the download thread. The array is parsed and stored in the inherited jsonArray
     * before the post, so the posted rebuild reads the new data; a parse error goes straight to
     * fetchFailure and no rebuild is posted.
     */
    private void fetchSuccess(String result) {
        try {
            jsonArray = new JSONArray(result);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((RegionalInfoFragment) fragment).hideIndicator();
                    generateDataSource();
                    notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            fetchFailure(e);
        }
    }

    private void generateDataSource() {
        if (sectionTitle == null || sectionTitle.length() == 0) {
            return;
        }
        try {
            // Cleared inside the try; an element that is not a JSONObject fails the cast and is
            // caught, leaving no section at all.
            dataSource.clear();
            List items = new ArrayList();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                RegionalInfoItem sectionItem = new RegionalInfoItem();

                // getString throws when either key is absent, so an entry is added only when it
                // has both keys; other entries are skipped.
                if (object.has("name") && object.has("url")) {
                    sectionItem.setURLString(object.getString("url"));
                    sectionItem.setName(object.getString("name"));
                    items.add(sectionItem);
                }
            }
            // All accepted entries share one section keyed by the geocoded title.
            Pair pair = new Pair(sectionTitle, items);
            dataSource.add(pair);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetching starts at construction, with no wait for a location update.
     */
    public RegionalInfoAdapter(Fragment fragment) {
        super(fragment);
        fetch();
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // The title is looked up by the section of the given position. A null or "null" title
        // makes the header invisible, with background and text color 0.
        String[] componentsArray = (String[]) getSections();
        String title = componentsArray[getSectionForPosition(position)];

        TextView sectionTitleTextView = (TextView) header;
        if (title != null && !title.equals("null")) {
            sectionTitleTextView.setText(title);
            sectionTitleTextView.setBackgroundDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.table_section_view_orange));
            sectionTitleTextView.setPadding(8, 8, 0, 0);
            // alpha from 0 to 255 becomes the top byte of black: 255 gives 0xFF000000, opaque
            // black, and 128 gives half-transparent black.
            sectionTitleTextView.setTextColor(alpha << 24);
        } else {
            sectionTitleTextView.setBackgroundColor(0);
            sectionTitleTextView.setTextColor(0);
        }
    }

    /**
     * Rows 0 and 1 are labelled from the prefecture and city templates when those names are known;
     * other rows show the entry name. The description view is always hidden.
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_orange, null);
        }

        RegionalInfoItem item = (RegionalInfoItem) getItem(position);
        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);

        if (item != null) {
            if (position == 0 && prefecture != null) {
                titleTextView.setText(String.format(fragment.getString(R.string.regional_info_prefecture_link_template), prefecture));
            } else if (position == 1 && city != null) {
                titleTextView.setText(String.format(fragment.getString(R.string.regional_info_city_link_template), city));
            } else {
                titleTextView.setText(item.getName());
            }
        }
        TextView descriptionTextView = (TextView) convertView.findViewById(R.id.description);
        descriptionTextView.setVisibility(View.GONE);
        // The tag is read at click time and holds the current position, so a recycled view reports
        // the row it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAtPosition((Integer) view.getTag());
            }
        });
        convertView.setTag(position);
        return convertView;
    }

    /**
     * The browser title follows the same rule as the row label, so the new screen's title matches
     * the tapped row; the back text is this fragment's own navigation title. The parent fragment
     * must be a BaseContainerFragment, which pushes the browser screen.
     */
    private void selectedAtPosition(int position) {
        RegionalInfoItem item = (RegionalInfoItem) getItem(position);
        Bundle bundle = new Bundle();
        bundle.putString("url_string", item.getURLString());
        if (position == 0 && prefecture != null) {
            bundle.putString("navigation_title_text", String.format(fragment.getString(R.string.regional_info_prefecture_link_template), prefecture));
        } else if (position == 1 && city != null) {
            bundle.putString("navigation_title_text", String.format(fragment.getString(R.string.regional_info_city_link_template), city));
        } else {
            bundle.putString("navigation_title_text", item.getName());
        }
        bundle.putString("navigation_back_text", ((RegionalInfoFragment) fragment).getNavigationTitleText());
        BrowserFragment browserFragment = new BrowserFragment();
        browserFragment.setArguments(bundle);
        ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(browserFragment, true);
    }

    @Override
    public void onUpdate(Location oldLocation, long oldAccuracy, Location newLocation, long newAccuracy) {
        // Each update schedules its own full fetch after 1000 ms; updates within that second are
        // not merged, so each one starts a separate reverse geocode and download.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, 1000);
    }
}
