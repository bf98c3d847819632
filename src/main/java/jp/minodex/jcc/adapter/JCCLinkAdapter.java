/*
 * Fetches a list of link entries and shows each one as a row with its title, description and an
 * optional icon. The constructor starts a JCCLinkFetcher, and on success the components array is
 * stored, the list is refreshed and icon downloads begin. Each non-empty icon URL is downloaded on
 * its own thread, and the result is posted through the handler into iconImages, followed by
 * another refresh. getAmazingView looks up each row's icon in that list. A tap reads the row
 * position from the view tag and passes the component to the fragment's web or app presenter,
 * chosen by link_type.
 */
package jp.minodex.jcc.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.R;
import jp.minodex.jcc.fragment.JCCLinkFragment;
import jp.minodex.jcc.json.link.component.JCCJSONLinkComponent;
import jp.minodex.jcc.net.JCCLinkFetcher;

public class JCCLinkAdapter extends JCCBaseAdapter {
    /**
     * Stays null until the fetch succeeds; getCount, getItem and getItemId treat null as an empty
     * list.
     */
    public JCCJSONLinkComponent[] components;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter, so
     * posted work runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Holding this field's objects.
     * {@code key}: {@code URL String }
     * {@code value}: {@code image bitmap}
     */
    private List<Pair<String, Bitmap>> iconImages;
    /**
     * Attached parent fragment.
     */
    public JCCLinkFragment fragment;

    /**
     * Default constructor
     * @param fragment parent fragment of this adapter
     */
    public JCCLinkAdapter(final JCCLinkFragment fragment) {
        super(fragment);
        // iconImages has no initializer, so it is null here and a new empty list is always
        // created.
        if (iconImages == null) {
            iconImages = new ArrayList<>();
        }

        this.fragment = fragment;
        // The listener is the only place components is assigned, so the list stays empty until
        // onSucceeded runs.
        JCCLinkFetcher fetcher = new JCCLinkFetcher(this.fragment, new JCCLinkFetcher.FetchListener() {
            @Override
            public void onSucceeded(@NonNull JCCJSONLinkComponent[] components) {
                // components must be set before loadIconImages, which iterates the array. The
                // first refresh shows text rows with their icons hidden.
                JCCLinkAdapter.this.components = components;
                JCCLinkAdapter.this.notifyDataSetChanged();
                loadIconImages();
            }

            @Override
            public void onFailed(@Nullable Exception e) {
                // Picks the log text: a null exception gives "No exception", and an exception with
                // a null message gives "No message".
                Log.e(AppUtil.getTag(), e == null ? "No exception" : e.getMessage() == null ? "No message" : e.getMessage());
            }
        });
        fetcher.fetch();
    }

    private void loadIconImages() {
        // Starts one download thread per component with no de-duplication. Two components sharing
        // a URL produce two pairs, and the lookup in getAmazingView uses the first one.
        for (final JCCJSONLinkComponent component : components) {
            final String iconUrl = component.icon_url;
            // A zero-length URL, for example "", is skipped, so that row never shows an icon.
            if (iconUrl.length() < 1) {continue;}
            Log.e(AppUtil.getTag(), iconUrl);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = HttpClient.getImage(iconUrl);
                        @NonNull final Pair<String, Bitmap> imgPair = new Pair<>(component.icon_url, bitmap);
                        // The handler was created on the constructing thread's Looper, so the
                        // add and the redraw run there rather than on this download thread.
                        JCCLinkAdapter.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // iconImages is only changed on the handler's thread, in the order
                                // the downloads finish. The refresh lets already-bound rows pick
                                // up the new icon.
                                JCCLinkAdapter.this.iconImages.add(imgPair);
                                JCCLinkAdapter.this.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        // On failure no pair is added, so the row keeps its icon hidden.
                        Log.e(AppUtil.getTag(), e.getMessage() == null ? "No message ... " + e.toString() : e.getMessage());
                    }
                }
            }).start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configurePinnedHeader(View headerView, int section, int alpha) {
        // A colour int of 0 is fully transparent, so the pinned header is drawn invisibly for
        // every section.
        TextView header = (TextView) headerView;
        header.setBackgroundColor(0);
        header.setTextColor(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        @Nullable JCCJSONLinkComponent component = (JCCJSONLinkComponent) getItem(position);
        // The section header is hidden only when a new cell is inflated. A recycled view already
        // had it hidden.
        if (convertView == null) {
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.jcc_link_cell, null);

            @Nullable View sectionHeader = convertView.findViewById(R.id.section);
            if (sectionHeader != null) {
                sectionHeader.setVisibility(View.GONE);
            }
        }

        // Every view property below is set again on each bind, because a recycled view still
        // carries the previous row's state.
        @NonNull View contentView = convertView.findViewById(R.id.content_view);
        contentView.setBackgroundResource(R.drawable.table_cell_view);

        @NonNull TextView title = convertView.findViewById(androidx.media.R.id.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(16);
        title.setGravity(Gravity.LEFT);
        title.setVisibility(View.VISIBLE);

        @NonNull TextView description = convertView.findViewById(R.id.description);
        description.setVisibility(View.VISIBLE);

        @NonNull ImageView arrowImageView = convertView.findViewById(R.id.accessory_disclosure_indicator);
        arrowImageView.setVisibility(View.VISIBLE);

        @NonNull ImageView image = convertView.findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);

        if (component != null) {
            title.setText(component.text);
            description.setText(component.description);

            if (iconImages != null) {
                boolean found = false;
                // A linear search through the loaded icons, where the first pair whose URL equals
                // the component's icon_url wins.
                for (Pair<String, Bitmap> imgPair : iconImages) {
                    if (imgPair.first != null && imgPair.first.equals(component.icon_url)) {
                        image.setVisibility(View.VISIBLE);
                        image.setImageBitmap(imgPair.second);
                        found = true;
                        break;
                    }
                }
                // Hide the icon until its image has been loaded
                if (!found) {
                    image.setVisibility(View.GONE);
                }
                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                // Converts 44 dp to pixels, truncated by the cast. With a density of 1.5 this
                // gives 66 px, and with 2.0 it gives 88 px.
                layoutParams.width = (int) (44f * fragment.getResources().getDisplayMetrics().density);
                layoutParams.height = (int) (44f * fragment.getResources().getDisplayMetrics().density);
            } else {
                image.setVisibility(View.GONE);
            }
        }

        // The listener reads the position from the tag instead of capturing it, and the tag is
        // refreshed at each bind. A recycled view therefore reports its current row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectedAtPosition((Integer) v.getTag());
            }
        });
        convertView.setTag(position);

        return convertView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // Row count is the array length, or 0 before the fetch completes.
        if (this.components == null) {
            return 0;
        }
        return this.components.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        if (this.components == null) {
            return null;
        }
        // Returns the component at that index.
        return this.components[position];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The id is just the position, or 0 while there is no data.
        if (this.components == null) {
            return 0;
        }
        return position;
    }

    /**
     * Called when the user taps with the organization title.
     * @param position position that specified
     */
    private void selectedAtPosition(int position) {
        @Nullable JCCJSONLinkComponent component = (JCCJSONLinkComponent) getItem(position);
        // Only a link_type equal to "web" opens the web presenter. Any other value goes to
        // presentApp.
        if (component.link_type.equals("web")) {
            this.fragment.presentWeb(component);
        } else {
            this.fragment.presentApp(component);
        }
    }
}
