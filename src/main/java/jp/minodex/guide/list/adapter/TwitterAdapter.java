/*
 * Shows one list section of Twitter accounts read from a bundled JSON asset, each row with a
 * screen name, a user id and a profile picture, and opens the tapped account's URL in a browser
 * fragment. The constructor calls fetch, whose worker thread loads the asset and passes it to
 * fetchSuccess. fetchSuccess parses it, starts the image downloads, and posts to handler to build
 * dataSource and refresh the list. Bitmaps arrive later through handler into profileImages, and
 * each one triggers another refresh, so rows show a placeholder until their picture arrives.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.twitter.Account;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.TwitterBrowserFragment;
import jp.minodex.guide.fragment.TwitterFragment;
import jp.minodex.guide.list.item.TwitterItem;

public class TwitterAdapter extends CoreAdapter {

    /**
     * Parsed on the fetch worker thread and read later on the handler thread when the section is
     * built.
     */
    Account[] accounts;
    /**
     * Downloaded pictures keyed by profile URL. This is a list, not a map, so a repeated URL adds
     * a second pair, and only the first of them is ever matched.
     */
    List<Pair<String, Bitmap>> profileImages;

    public TwitterAdapter(Fragment fragment) {
        super(fragment);
        if (profileImages == null) {
            profileImages = new ArrayList<>();
        }
        fetch();
    }

    private void fetch() {
        ((TwitterFragment)fragment).presentIndicator();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // fetchSuccess then runs on this same worker thread, not the UI thread.
                    final String json = AppUtil.loadTextAsset("twitter_account.json", fragment.getActivity());
                    fetchSuccess(json);
                } catch (Exception e) {
                    fetchFailure(e);
                }
            }
        }).start();
    }

    private void fetchSuccess(final String json) {
        try {
            Gson gson = new Gson();
            accounts = gson.fromJson(json, Account[].class);
            // Downloads start before the list is built, so a picture may arrive before its row
            // exists. getAmazingView finds it whenever that row is drawn.
            loadProfileImages();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((TwitterFragment)fragment).hideIndicator();
                    generateDataSource();
                    TwitterAdapter.this.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            fetchFailure(e);
        }
    }

    private void loadProfileImages() {
        for (final Account account : accounts) {
            final String URLString = account.getProfile_image_url();
            // Accounts with an empty image URL get no download, and their rows hide the image view
            // instead.
            if (URLString.length() < 1) {
                continue;
            }
            // One thread per account, each posting a (URL, bitmap) pair keyed by the URL string.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap image = HttpClient.getImage(URLString);
                        // The key is the same profile URL that getAmazingView compares against.
                        final Pair<String, Bitmap> pair = new Pair<>(account.getProfile_image_url(), image);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The addition happens inside the handler post, which keeps
                                // changes to the list on the handler's thread rather than on the
                                // download threads.
                                profileImages.add(pair);
                                TwitterAdapter.this.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        fetchFailure(e);
                    }
                }
            }).start();
        }
    }

    private void generateDataSource() {
        try {
            // Clearing first makes a rebuild replace the section instead of appending a second
            // copy.
            dataSource.clear();
            List twitterSectionList = new ArrayList<>();
            for (Account account : accounts) {
                TwitterItem item = new TwitterItem();
                item.setAccount(account);
                twitterSectionList.add(item);
            }
            // dataSource holds (label, items) sections. Here there is exactly one, with items in
            // the same order as the JSON array.
            Pair second = new Pair<>(fragment.getString(R.string.twitter_section_label), twitterSectionList);
            dataSource.add(second);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getAmazingView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each view property below has to be set again for every position.
        if(convertView == null){
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }

        TwitterItem item = (TwitterItem)getItem(position);

        //Find view by ID
        TextView titleView = (TextView)convertView.findViewById(R.id.title);
        TextView descriptionView = (TextView)convertView.findViewById(R.id.description);
        // Visibility is restored here because a recycled row may have hidden the description or
        // the image for an earlier account.
        descriptionView.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
        imageView.setVisibility(View.VISIBLE);

        if(item!=null){

            titleView.setText(item.getAccount().getScreen_name());

            if (item.getAccount().getUser_id().length() > 0) {
                descriptionView.setText(item.getAccount().getUser_id());
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            // Linear scan of the downloaded pictures by URL; the first match wins.
            boolean found = false;
            for (Pair<String, Bitmap> pair : profileImages) {
                if (pair.first.equals(item.getAccount().getProfile_image_url())) {
                    imageView.setImageBitmap(pair.second);
                    found = true;
                    break;
                }
            }
            // With no bitmap yet, the row shows a drawable whose resource name comes from the
            // account's placeholder field, looked up at run time in the app's package.
            if (!found && item.getAccount().getProfile_image_url().length() > 0) {
                imageView.setImageResource(fragment.getResources().getIdentifier(item.getAccount().getProfile_image_placeholder(), "drawable", fragment.getActivity().getPackageName()));
            }
            if (item.getAccount().getProfile_image_url().length() < 1) {
                imageView.setVisibility(View.GONE);
            }
            // Sets 44 density-independent pixels. With density 2.0 that is 88 px; with density 1.5
            // the int cast gives 66 px.
            imageView.getLayoutParams().width = (int)(44 * fragment.getResources().getDisplayMetrics().density);
            imageView.getLayoutParams().height = (int)(44 * fragment.getResources().getDisplayMetrics().density);

        }

        // The listener reads the position from the tag, so a recycled view opens the row it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedAtPosition((int)view.getTag());
            }
        });
        convertView.setTag(position);
        return convertView;
    }

    private void selectedAtPosition(int position) {
        TwitterItem item = (TwitterItem)getItem(position);

        // The arguments are the account URL, its screen name as the title, and the current
        // screen's title as the back label.
        Bundle args = new Bundle();
        args.putString("url_string", item.getAccount().getUrl());
        args.putString("navigation_title_text", item.getAccount().getScreen_name());
        args.putString("navigation_back_text", ((TwitterFragment)fragment).getNavigationTitleText());

        Fragment nextFragment = new BrowserFragment();
        // Position 0 opens a plain BrowserFragment, and every higher position opens
        // TwitterBrowserFragment.
        if (position > 0) {
            nextFragment = new TwitterBrowserFragment();
        }
        nextFragment.setArguments(args);

        ((BaseContainerFragment)fragment.getParentFragment()).pushFragment(nextFragment, true);
    }

}
