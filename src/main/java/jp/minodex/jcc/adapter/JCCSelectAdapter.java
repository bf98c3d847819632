/*
 * Lists communication stations grouped by prefecture, built from a JSON string holding "apps" and
 * per-language "prefectures" arrays. setResponse stores the string, shows the indicator and posts
 * work to the handler. That work first starts thumbnail downloads, then rebuilds the grouped data,
 * then hides the indicator. generateDataSource keeps an app only if a component derived from its
 * resource directory name exists in this package. Each app is grouped under the prefecture whose
 * array index equals its APP_PREFECTURE_ID. Downloaded thumbnails are added to images on the
 * handler's thread, and each row looks up its thumbnail by URL. A tap hands the row's JSON object
 * to the fragment's saveStation.
 */
package jp.minodex.jcc.adapter;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUtils;
import jp.minodex.jcc.fragment.JCCBaseFragment;
import jp.minodex.jcc.fragment.JCCSelectFragment;
import jp.minodex.jcc.net.JCCURLStringFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter use to select a communication station;
 * Inherits @link {@link CoreAdapter}
 */
public class JCCSelectAdapter extends CoreAdapter{
    /**
     * Handler to UI thread.
     */
    public Handler handler = new Handler();
    /**
     * {@code [url string: image]}
     */
    List<Pair<String, Bitmap>> images;
    /**
     * Default constructor.
     * @param fragment fragment holding the table list
     */
    public JCCSelectAdapter(final JCCBaseFragment fragment) {
        super(fragment);
        // Starts with empty lists so that the list shows no rows before the first response
        // arrives.
        this.dataSource = new ArrayList<>();
        this.images = new ArrayList<>();
    }

    /**
     * A string with list data.
     */
    private String response;

    /**
     * Create a data source and update the table list.
     */
    private void generateDataSource() {
        try {
            // Clearing first keeps a repeated setResponse from appending a second set of
            // prefectures.
            dataSource.clear();
            JSONObject rootObject = new JSONObject(response);
            String locale = AppUtil.getDefaultLanguage();
            // A missing key or a wrong type throws. The exception is caught below, leaving
            // dataSource holding only the prefectures added before the failure.
            JSONObject apps = (JSONObject) rootObject.get("apps");
            JSONObject prefectures = (JSONObject) rootObject.get("prefectures");
            // Prefecture names are chosen by the default language code, and each name's array
            // index serves as its prefecture ID.
            JSONArray prefecturesInLocale = (JSONArray) prefectures.get(locale);
            String packageName = this.fragment.getContext().getPackageName();
            // For each prefecture index every app is scanned again, and each scan queries the
            // package manager. With 3 prefectures and 10 apps that makes 30 lookups.
            for (int i = 0; i < prefecturesInLocale.length(); i++) {
                List<JSONObject> tempSource = new ArrayList<>();
                Iterator<String> keys = apps.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject object = (JSONObject) apps.get(key);
                    // Builds the component name from the package name, "MainActivity_" and the
                    // resource directory name with dots replaced by underscores, for example "x.y"
                    // becomes "x_y".
                    String componentName = packageName + ".MainActivity_" + JCCUtils.getAppResourceDirName(object).replace('.', '_');
                    if (doseExistComponent(this.fragment.getContext(), componentName)) {
                        // getInt throws when APP_PREFECTURE_ID is missing, which ends the whole
                        // rebuild.
                        if (object.getInt("APP_PREFECTURE_ID") == i) {
                            tempSource.add(object);
                        }
                    }
                }

                String prefecture = prefecturesInLocale.getString(i);
                Log.e(AppUtil.getTag(), prefecture);
                // Every prefecture gets a pair, even one with no matching apps, so an empty group
                // still appears.
                Pair<String, List<JSONObject>> addingData = new Pair<>(prefecture, tempSource);
                dataSource.add(addingData);
                // A refresh is posted after each prefecture is added.
                handler.post(this::notifyDataSetChanged);
            }
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "generateDataSource: ", e);
        }
    }

    private void loadImages() {
        try {
            JSONObject rootObject = new JSONObject(response);
            JSONObject apps = (JSONObject) rootObject.get("apps");
            Iterator<String> keys = apps.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject object = (JSONObject) apps.get(key);
                // The same URL is used as the lookup key in getAmazingView, which rebuilds it from
                // the row's JSON object in the same way.
                final String string = JCCURLStringFactory.URLForResource("thumbnail.png", object);
                Log.e(AppUtil.getTag(), string);
                // Each thumbnail is downloaded on its own thread. A failed download adds nothing,
                // and that row hides its image.
                new Thread(() -> {
                    try {
                        Bitmap bitmap = HttpClient.getImage(string);
                        Pair<String, Bitmap> pair = new Pair<>(string, bitmap);
                        handler.post(() -> {
                            // images is changed only on the handler's thread, in the order the
                            // downloads finish.
                            images.add(pair);
                            notifyDataSetChanged();
                        });
                    } catch (Exception e) {
                        Log.e(AppUtil.getTag(), e.getMessage());
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "generateDataSource: ", e);
        }
    }

    /**
     * Set list data.
     * @param response string with list data
     */
    public void setResponse(final String response) {
        // The stored string is read later by both loadImages and generateDataSource.
        this.response = response;
        if (this.fragment instanceof JCCSelectFragment) {
            ((JCCSelectFragment)fragment).presentIndicator();
        }

        // The new thread only posts to the handler. Parsing therefore runs on the handler's
        // thread, and only the image downloads started inside loadImages run elsewhere. The
        // indicator is hidden once parsing ends, even if downloads are still running.
        new Thread(() -> {
            JCCSelectAdapter.this.handler.post(() -> {
                JCCSelectAdapter.this.loadImages();
                JCCSelectAdapter.this.generateDataSource();
                if (JCCSelectAdapter.this.fragment instanceof JCCSelectFragment) {
                    ((JCCSelectFragment)fragment).hideIndicator();
                }
            });
        }).start();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // No section header is hidden here, unlike the other adapters.
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }

        JSONObject data = (JSONObject) getItem(position);
        try {
            // Any exception while binding is caught below and logged, and the cell is returned as
            // it stands.
            TextView title = convertView.findViewById(androidx.media.R.id.title);
            title.setVisibility(View.VISIBLE);
            TextView description = convertView.findViewById(R.id.description);
            description.setVisibility(View.GONE);
            ImageView image = convertView.findViewById(R.id.image);
            image.setVisibility(View.VISIBLE);
            if (data != null) {
                title.setText(JCCUtils.getAppShortName(data));
                boolean found = false;
                // The first pair whose URL matches the row's thumbnail URL is shown. Rows without
                // a match hide the image.
                for (Pair<String, Bitmap> pair : this.images) {
                    if (pair.first.equals(JCCURLStringFactory.URLForResource("thumbnail.png", data))) {
                        image.setVisibility(View.VISIBLE);
                        image.setImageBitmap(pair.second);
                        found = true;
                        break;
                    }
                }
                // Hide the thumbnail until its image has been loaded
                if (!found) {
                    image.setVisibility(View.GONE);
                }
                // Sets the thumbnail to 44 dp. With a density of 3.0 that is 132 px.
                image.getLayoutParams().width = (int) (44f * this.fragment.getResources().getDisplayMetrics().density);
                image.getLayoutParams().height = (int) (44f * this.fragment.getResources().getDisplayMetrics().density);
            }
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), "getAmazingView: ", e);
        }
        // The lambda captures this bind's position directly, so the listener is replaced on every
        // bind.
        convertView.setOnClickListener(view -> selectedAtPosition(position));

        return convertView;
    }

    /**
     * Called when the user taps a cell in a list.
     * @param position position that specified
     */
    private void selectedAtPosition(int position) {
        JSONObject data = (JSONObject) getItem(position);
        ((JCCSelectFragment)this.fragment).saveStation(data);
    }

    /**
     * Gathers the package's activities, including disabled ones, plus any services, providers and
     * receivers present. It returns true on an exact name match, and false when nothing matches or
     * the package is not found.
     */
    private static boolean doseExistComponent(Context context, String componentName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES|PackageManager.MATCH_DISABLED_COMPONENTS);
            List<ComponentInfo> components = new ArrayList<>();
            if (packageInfo.activities != null && packageInfo.activities.length > 0) {
                Collections.addAll(components, packageInfo.activities);
            }

            if (packageInfo.services != null && packageInfo.services.length > 0) {
                Collections.addAll(components, packageInfo.services);
            }

            if (packageInfo.providers != null && packageInfo.providers.length > 0) {
                Collections.addAll(components, packageInfo.providers);
            }

            if (packageInfo.receivers != null && packageInfo.receivers.length > 0) {
                Collections.addAll(components, packageInfo.receivers);
            }

            if (components.size() > 0) {
                for (ComponentInfo info : components) {
                    if (info.name.equals(componentName)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkEnabledComponentsInfo: ", e);
        }
        return false;
    }
}
