/*
 * Shows the areas handed in through the fragment arguments as a tappable checklist, and on close
 * saves the checked area ids and posts them with the device token as JSON. onCreateView builds the
 * list before onResume makes the adapter, and the adapter's single section holds that same list,
 * so taps on rows change the objects that postAreaSettings later reads. After the server replies,
 * the completion runs on the main thread. On success it tells the main activity to refresh the
 * area preference screen and go back. On failure it shows an alert.
 */
package jp.minodex.jcc.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.guide.R;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.net.JCCURLStringFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JCCUserAreaSettingsFragment extends JCCBaseFragment {

    static final String TAG = JCCUserAreaSettingsFragment.class.getSimpleName();
    /**
     * Content type for the POST body built in postAreaSettings.
     */
    private static final MediaType JSON;

    static {
        JSON = MediaType.parse("application/json; charset=utf-8");
    }

    private Handler handler = new Handler();
    /**
     * One wrapper per area with "id", "title" and "selected" keys. It is shared with the adapter,
     * so toggling a row changes what gets posted.
     */
    private List<JSONWrapper> list;
    private JCCUserAreaSettingsAdapter adapter;

    /**
     * Set just before the request is built and cleared on each exit path after that point; while
     * it is true, a second tap on close returns at once without sending.
     */
    private boolean isPosting = false;

    public static JCCUserAreaSettingsFragment newInstance() {
        return new JCCUserAreaSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.getArguments() != null) {
            this.navigationBackText = this.getArguments().getString("navigation_back_text");
        }
        try {
            // Must run before setupList in onResume, because the adapter constructor puts
            // this.list into its section; an exception here is only logged.
            this.initializeDataSource();
        } catch (final Exception e) {
            Log.e(TAG, "onCreateView: ", e);
        }
        this.view = inflater.inflate(R.layout.jcc_user_area_settings_fragment, null);
        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both run on every resume; setupList keeps the existing adapter, so toggled rows survive
        // a pause and resume.
        this.setupNavigation();
        this.setupList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setupNavigation() {
        // getString and the inflated view both need the fragment attached.
        if (!isAdded()) {
            return;
        }
        LinearLayout navigation = this.view.findViewById(R.id.navigation);
        View navigationTitle = navigation.findViewById(R.id.navigation_title);
        this.navigationTitleText = this.getString(R.string.jcc_preference_user_area_title);
        TextView navigationTitleTextView = navigationTitle.findViewById(R.id.title);
        navigationTitleTextView.setText(this.navigationTitleText);
        // The right button is the only way to close, and closing goes through the post.
        navigation.findViewById(R.id.left_button).setVisibility(View.INVISIBLE);
        View rightButton = navigation.findViewById(R.id.right_button);
        TextView rightButtonTextView = rightButton.findViewById(R.id.title);
        rightButtonTextView.setText(this.getString(R.string.title_for_close));
        // Close flow: show the indicator, post the selection, then hide the indicator whatever the
        // outcome; a null error means success.
        rightButton.setOnClickListener(view -> {
            this.presentIndicator();
            this.postAreaSettings(error -> {
                this.hideIndicator();
                if (error != null) {
                    this.presentAlert(error);
                } else {
                    AppConfig.getInstance().getMainActivity().updateJCCPreferenceUserAreaFragment();
                    AppConfig.getInstance().getMainActivity().onBackPressed();
                }
            });
        });
    }

    private void setupList() {
        if (!isAdded()) {
            return;
        }
        // Created once per fragment, so the selection state held in its rows is not rebuilt on
        // resume.
        if (this.adapter == null) {
            this.adapter = new JCCUserAreaSettingsAdapter(this);
        }
        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        AmazingListView lv = this.view.findViewById(R.id.listView);
        lv.setDivider(divider);
        lv.setDividerHeight(1);
        lv.setPinnedHeaderView(LayoutInflater.from(this.getActivity()).inflate(R.layout.table_section_view_orange, lv, false));
        lv.setItemsCanFocus(false);
        lv.setAdapter(this.adapter);
    }

    private void initializeDataSource() throws Exception {
        if (this.getArguments() != null) {
            // Expects an Object[] whose first element is a Map of Integer id to title; any other
            // first element leaves the list unset.
            Object[] data_source = (Object[]) this.getArguments().getSerializable("data_source");
            Object item = data_source[0];
            if (item instanceof Map) {
                // Get jcc user areas.
                List<String> area_ids = JCCUserDefaults.getInstance().getJCCUserAreas();
                Log.e(TAG, "initializeDataSource: " + area_ids.toString());
                // Build json array.
                Map<Integer, String> map = (Map) item;
                JSONArray items = new JSONArray();
                Set<Map.Entry<Integer, String>> entrySet = map.entrySet();
                for (Map.Entry<Integer, String> entry : entrySet) {
                    // Keys become decimal strings so they can be compared with the stored ids,
                    // e.g. key 13 becomes "13" and matches a stored "13".
                    String id_str = Integer.toString(entry.getKey());
                    // This key gets no row.
                    if (id_str.equals("-9999")) {
                        continue;
                    }
                    String title_str = entry.getValue();
                    // Check selected.
                    boolean selected = false;
                    // A row is selected if any stored id equals its id; the loop does not stop at
                    // the first match.
                    Iterator<String> iterator = area_ids.iterator();
                    while (iterator.hasNext()) {
                        String area_id = iterator.next();
                        if (id_str.equals(area_id)) {
                            selected = true;
                        }
                    }
                    // Make json object.
                    JSONObject o = new JSONObject();
                    o.put("id", id_str);
                    o.put("title", title_str);
                    o.put("selected", selected);
                    items.put(o);
                }
                // Row order follows the map's entry-set iteration order.
                this.list = JSONWrapper.asList(items);
            }
        }
    }

    private void postAreaSettings(PostAreaSettingsCompletion done) {
        if (this.isPosting) {
            return;
        }
        String device_token_str = UserDefaults.getInstance().getDeviceToken();
        // The token is required in the body; without it the completion gets an error and nothing
        // is saved or sent.
        if (device_token_str == null) {
            done.onComplete(new Error("No device token."));
            return;
        }
        // Collects the ids of checked rows in list order.
        List<String> selected_list = new ArrayList<>();
        for (JSONWrapper e : this.list) {
            if (e.getBool("selected")) {
                selected_list.add(e.getStr("id"));
            }
        }
        // Saved locally before the request is sent, so the stored selection does not depend on the
        // server reply.
        JCCUserDefaults.getInstance().setJCCUserAreas(selected_list);

        // Build json body.
        String ids_joined_str = StringUtils.join(selected_list, ",");
        String body_json_str = String.format(
                "{" +
                        "\"area_ids\":[%s]," +
                        "\"device_token\":\"%s\"" +
                        "}", ids_joined_str, device_token_str);

        // Run.
        this.isPosting = true;
        // From here on, every early return clears isPosting before calling the completion.
        String url = JCCURLStringFactory.JCCEnrollAreaIdentifiers();
        if (url == null) {
            this.isPosting = false;
            done.onComplete(new Error("URL is null."));
            return;
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        RequestBody body;
        try {
            body = RequestBody.create(JSON, body_json_str);
        } catch (final Exception e) {
            this.isPosting = false;
            done.onComplete(new Error(e.getMessage()));
            return;
        }
        okhttp3.Request http_req = builder.url(url).post(body).build();
        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        // Logs.
        Log.e(TAG, "postAreaSettings: " + url);
        Log.e(TAG, "postAreaSettings: " + ids_joined_str);

        // The blocking execute runs inside the Single. Try-with-resources closes the response when
        // the lambda exits. A non-200 status or an empty body is reported as an error.
        Single<Response> observable = Single.create(s -> {
            try (Response res = client.newCall(http_req).execute()) {
                if (res.code() != 200 || res.body() == null) {
                    s.onError(new Exception("Invalid response."));
                }
                s.onSuccess(res);
            }
        });
        // The call runs on the io scheduler and the result comes back on the main thread, so the
        // completion can touch views; both branches clear isPosting first.
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {
                    JCCUserAreaSettingsFragment.this.isPosting = false;
                    done.onComplete(null);
                }, error -> {
                    JCCUserAreaSettingsFragment.this.isPosting = false;
                    done.onComplete(new Error(error.getMessage()));
                });
    }

    /**
     * Receives null on success, or an Error carrying the failure message.
     */
    private interface PostAreaSettingsCompletion {
        void onComplete(Error error);
    }

    /**
     * List adapter with a single section holding the fragment's own list, so row objects are
     * shared, not copied.
     */
    private class JCCUserAreaSettingsAdapter extends CoreAdapter {

        public JCCUserAreaSettingsAdapter(Fragment fragment) {
            super(fragment);
            this.generateDataSource();
        }

        private void generateDataSource() {
            try {
                this.dataSource.clear();
                // Section key for the only group.
                String type = "null";
                Pair<String, List<JSONWrapper>> _group_pair = new Pair<>(type, JCCUserAreaSettingsFragment.this.list);
                this.dataSource.add(_group_pair);
            } catch (final Exception e) {
                Log.e(AppUtil.getTag(), "generateDataSource: ", e);
            }
        }

        @Override
        public View getAmazingView(final int position, View convertView, ViewGroup parent) {
            View cell = convertView;
            // Cells are recycled, so every view below is reset on each bind, not only set when
            // new.
            if (cell == null) {
                cell = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
            }
            JSONWrapper model = (JSONWrapper) this.getItem(position);
            TextView textLabel = cell.findViewById(R.id.title);
            textLabel.setText(model.getStr("title"));
            textLabel.setVisibility(View.VISIBLE);

            TextView detailLabel = cell.findViewById(R.id.description);
            detailLabel.setVisibility(View.GONE);

            ImageView accessoryView = cell.findViewById(R.id.accessory_disclosure_indicator);
            // Hidden first so a recycled cell that was checked does not keep its tick for an
            // unchecked row.
            accessoryView.setVisibility(View.GONE);
            if (model.getBool("selected")) {
                accessoryView.setImageResource(R.drawable.ic_check);
                accessoryView.setVisibility(View.VISIBLE);
            }

            // Replaced on every bind so a recycled cell toggles its current position.
            cell.setOnClickListener(view -> this.selectedAtPosition(position));
            return cell;
        }

        private void selectedAtPosition(int position) {
            JSONWrapper model = (JSONWrapper) this.getItem(position);
            // Flips the flag on the shared wrapper that postAreaSettings reads, then redraws so
            // the tick follows.
            model.put("selected", !model.getBool("selected"));
            this.notifyDataSetChanged();
        }
    }
}
