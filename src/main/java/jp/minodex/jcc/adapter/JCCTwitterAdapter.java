/*
 * Loads Twitter accounts from the network into a one-section list and shows each row with a name,
 * a handle and a profile image; tapping a row opens that account's timeline in a browser screen.
 * The constructor starts the fetch. On success it stores the accounts and starts the image
 * downloads, then on the UI handler it hides the fragment's indicator, rebuilds the section and
 * refreshes the list. Each downloaded image is added to profileImages on the UI thread, and rows
 * are matched to images by URL when they are bound. A row tap reads the position stored as the
 * view's tag and pushes a browser fragment onto the parent container.
 */
package jp.minodex.jcc.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.TwitterBrowserFragment;
import jp.minodex.jcc.fragment.JCCTwitterFragment;
import jp.minodex.jcc.json.twitter.component.JCCJSONTwitterComponent;
import jp.minodex.jcc.net.JCCTwitterFetcher;

public class JCCTwitterAdapter extends CoreAdapter {
    /**
     * Accounts from the last successful fetch. This is null until onSuccess runs, so
     * loadProfileImages and generateDataSource are only called after it has been set.
     */
    JCCJSONTwitterComponent[] accounts;
    /**
     * Pairs of image URL and bitmap, appended in the order downloads finish; getAmazingView uses
     * the first pair whose URL matches the row.
     */
    List<Pair<String, Bitmap>> profileImages;

    public JCCTwitterAdapter(Fragment fragment) {
        super(fragment);

        if(this.profileImages == null) {
            this.profileImages = new ArrayList<>();
        }

        // The fragment is cast to CoreFragment here and to JCCTwitterFragment later, so any other
        // fragment type throws ClassCastException.
        new JCCTwitterFetcher((CoreFragment) fragment, new JCCTwitterFetcher.FetchListener() {
            @Override
            public void onSuccess(JCCJSONTwitterComponent[] accounts) {
                JCCTwitterAdapter.this.accounts = accounts;

                loadProfileImages();

                // Fragment and adapter updates go through the handler so they run on the UI
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((JCCTwitterFragment)  JCCTwitterAdapter.this.fragment).hideIndicator();
                        generateDataSource();
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailed(Exception e) {
                // A failure is only logged, so the indicator stays visible and the list stays
                // empty.
                Log.e(AppUtil.getTag(), e == null ? "No exception" : e.getMessage() == null ? "No message." : e.getMessage());
            }
        }).fetch();
    }

    private void loadProfileImages() {
        // Starts one download thread for each account whose image URL is non-empty, so the
        // downloads run at the same time.
        for (final JCCJSONTwitterComponent account: accounts) {
            final String URLString = account.profile_image_url;

            // An empty URL is skipped; a null URL would throw NullPointerException at length().
            if(URLString.length() < 1){
                continue;
            }

            Log.e(AppUtil.getTag(), URLString);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap image = HttpClient.getImage(URLString);
                        final Pair<String, Bitmap> pair = new Pair<>(account.profile_image_url, image);

                        // Stores the image on the UI thread and re-binds visible rows so a newly
                        // downloaded image appears.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                profileImages.add(pair);
                                notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        Log.e(AppUtil.getTag(), e.getMessage());
                        fetchFailure(e);
                    }
                }
            }).start();
        }
    }

    private void generateDataSource() {
        try {
            // Clearing first stops a repeated success from adding a second section.
            this.dataSource.clear();

            List<JCCTwitterItem> twitterAccounts = new ArrayList<>();

            // Row 0 is a caution entry built from string resources and has no image URL.
            // getAmazingView hides its description, and selectedAtPosition opens it in a plain
            // BrowserFragment.
            JCCJSONTwitterComponent account = new JCCJSONTwitterComponent();
            account.account_name = this.fragment.getString(R.string.jcc_twitter_caution_title);
            account.timeline_url = this.fragment.getString(R.string.jcc_twitter_caution_url);

            JCCTwitterItem cautionItem = new JCCTwitterItem();
            cautionItem.setAccount(account);
            twitterAccounts.add(cautionItem);

            for(JCCJSONTwitterComponent component: accounts){
                JCCTwitterItem item = new JCCTwitterItem();

                item.setAccount(component);

                twitterAccounts.add(item);
            }

            // Every row, caution entry included, goes into one section titled with the twitter
            // section label.
            Pair<String, List<JCCTwitterItem>> pair = new Pair<>(
                    this.fragment.getString(R.string.twitter_section_label),
                    twitterAccounts);
            this.dataSource.add(pair);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }

        JCCTwitterItem item = (JCCTwitterItem) getItem(position);

        TextView title = (TextView) convertView.findViewById(androidx.media.R.id.title);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        description.setVisibility(View.VISIBLE);

        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);

        if(item != null){
            title.setText(item.getAccount().account_name);

            // The handle is the last path segment of the timeline URL; a URL ending in "/example"
            // is shown as "@example".
            String[] items = item.getAccount().timeline_url.split("/");

            // Position 0 is the caution row, which shows no handle.
            if(items == null || items.length <= 0 || position == 0){
                description.setVisibility(View.GONE);

            }else{
                description.setText(String.format("@%s", items[items.length-1]));
            }

            boolean hasImage = false;

            Pair<String, Bitmap> profileImage = null;

            // Linear search by URL. A row with no downloaded image for its URL gets no match.
            for(Pair<String, Bitmap> imagePair: this.profileImages){
                if(imagePair.first.equals(item.getAccount().profile_image_url)){
                    hasImage = true;
                    profileImage = imagePair;

                    break;
                }
            }

            if(hasImage){
                image.setVisibility(View.VISIBLE);
                image.setImageBitmap(profileImage.second);

            }else{
                // A row whose image has not arrived yet hides the image view; the
                // notifyDataSetChanged after each download binds the row again so the image can
                // appear.
                image.setVisibility(View.GONE);
            }

            // Converts 44 dp to pixels; at a density of 2.0 this gives 88 px.
            image.getLayoutParams().width = (int) (44 * this.fragment.getResources().getDisplayMetrics().density);
            image.getLayoutParams().height = (int) (44 * this.fragment.getResources().getDisplayMetrics().density);
        }

        // The listener reads the position from the tag set below instead of capturing it, because
        // convertView is reused for other positions.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAtPosition((int) v.getTag());
            }
        });

        convertView.setTag(position);

        return convertView;
    }

    private void selectedAtPosition(int position){
        JCCTwitterItem item = (JCCTwitterItem) getItem(position);

        Bundle bundle = new Bundle();
        bundle.putString("url_string", item.getAccount().timeline_url);
        bundle.putString("navigation_title_text", item.getAccount().account_name);
        // The back label is the current screen's navigation title.
        bundle.putString("navigation_back_text", ((JCCTwitterFragment) this.fragment).getNavigationTitleText());

        Fragment fragment = new BrowserFragment();

        // Only the caution row at position 0 keeps BrowserFragment; account rows open in
        // TwitterBrowserFragment.
        if (position > 0) {
            fragment = new TwitterBrowserFragment();
        }

        fragment.setArguments(bundle);
        ((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);
    }

    /**
     * Wraps one account for a list row.
     */
    private class JCCTwitterItem {
        private JCCJSONTwitterComponent account;

        public JCCJSONTwitterComponent getAccount() {
            return account;
        }

        public void setAccount(JCCJSONTwitterComponent account) {
            this.account = account;
        }
    }
}
