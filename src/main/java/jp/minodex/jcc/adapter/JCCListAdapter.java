/*
 * Backs one list that can show three kinds of fragment response: a group, a group tab or a topics
 * list. getCount, getItem, the cell binder and the date lookup all branch on the runtime type of
 * fragment.response.get() and cast each row to the matching component type. Each row shows a title
 * from that component and a "new" mark when its date lies within the last six hours. doTranslation
 * switches between original and translated titles, keeping the translated list after the first
 * request so that later switches reuse it. reloadData refreshes the list and restores the
 * fragment's indicator, translation button and navigation. A tap is routed by the fragment's
 * URLString.
 */
package jp.minodex.jcc.adapter;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.core.list.AmazingAdapter;
import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUtils;
import jp.minodex.jcc.fragment.JCCListFragment;
import jp.minodex.jcc.json.group.JCCJSONGroup;
import jp.minodex.jcc.json.group.component.JCCJSONGroupComponentTopicsGroup;
import jp.minodex.jcc.json.group_tab.JCCJSONGroupTab;
import jp.minodex.jcc.json.group_tab.component.JCCJSONGroupTabComponentCategory;
import jp.minodex.jcc.json.topics_list.JCCJSONTopicsList;
import jp.minodex.jcc.json.topics_list.component.JCCJSONTopicsListComponentTopic;
import jp.minodex.jcc.net.JCCURLStringFactory;

/**
 * Table list adapter for group, group tab and topics list data.
 *
 *  inherits {@link JCCBaseAdapter}
 */
public class JCCListAdapter extends JCCBaseAdapter {
    /**
     * Whether the translated titles are displayed.
     */
    public boolean didTranslate = false;
    /**
     * Translated titles.
     */
    public List<String> translated = null;
    /**
     * Handler to UI thread handler.
     */
    public Handler handler = new Handler();
    /**
     * Attached parent fragment.
     */
    public JCCListFragment fragment;
    /**
     * Format of the article date strings.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Default constructor
     * @param fragment parent fragment attached this adapter
     */
    public JCCListAdapter(final JCCListFragment fragment) {
        // No data is loaded here; rows come from fragment.response each time getCount or getItem
        // is called.
        super(fragment);
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configurePinnedHeader(View headerView, int section, int alpha) {
        // A colour of 0 is transparent, so the pinned header is drawn invisibly.
        TextView header = (TextView) headerView;
        header.setBackgroundColor(0);
        header.setTextColor(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        // The result is null when the fragment has no response or the response is none of the
        // three handled types.
        final Object entity = getItem(position);

        if (convertView == null) {
            // The section header is hidden only at inflation, because recycled cells already have
            // it hidden.
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.jcc_table_cell_view, null);

            final View sectionHeader = convertView.findViewById(R.id.section);
            if (sectionHeader != null) {
                sectionHeader.setVisibility(View.GONE);
            }
        }

        // Every property is reset on each bind because convertView may have been used for another
        // row.
        @NonNull View contentView = convertView.findViewById(R.id.content_view);
        contentView.setBackgroundResource(R.drawable.table_cell_view);

        // The "new" mark is made visible on every bind and hidden below when the row's date is too
        // old. A recycled cell therefore never keeps the previous row's setting.
        @NonNull TextView nouveauMark = convertView.findViewById(R.id.nouveau_mark);
        nouveauMark.setBackgroundResource(R.drawable.jcc_nouveau_rounded_corners);
        // The cast requires the rounded-corners resource to inflate to a GradientDrawable, whose
        // fill colour is then set.
        GradientDrawable nouveauMarkBackgroundShape = (GradientDrawable) nouveauMark.getBackground();
        nouveauMarkBackgroundShape.setColor(JCCUtils.getAppNewMarkBackgroundColor());
        nouveauMark.setText(JCCUtils.getAppNewMarkString());
        nouveauMark.setTextColor(JCCUtils.getAppNewMarkForegroundColor());
        nouveauMark.setVisibility(View.VISIBLE);

        @NonNull TextView title = convertView.findViewById(androidx.media.R.id.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(16);
        title.setGravity(Gravity.LEFT);
        title.setVisibility(View.VISIBLE);

        @NonNull TextView description = convertView.findViewById(R.id.description);
        description.setVisibility(View.GONE);

        @NonNull ImageView image = convertView.findViewById(R.id.accessory_disclosure_indicator);
        image.setVisibility(View.VISIBLE);

        // With no entity the cell keeps the mark visible and the previous title text.
        if (entity != null) {
            if (!hasNouveauMarkAtPosition(position)) {
                nouveauMark.setVisibility(View.GONE);
            }

            // Each branch casts the entity to the component type that getItem returns for that
            // response type, so the checks must stay in step with getItem.
            if (this.fragment != null && this.fragment.response != null && this.fragment.response.get() instanceof JCCJSONGroup) {
                title.setText(((JCCJSONGroupComponentTopicsGroup) entity).group_nm);
            }

            if (this.fragment != null && this.fragment.response != null && this.fragment.response.get() instanceof JCCJSONGroupTab) {
                title.setText(((JCCJSONGroupTabComponentCategory) entity).category_nm);
            }

            if (this.fragment != null && this.fragment.response != null && this.fragment.response.get() instanceof JCCJSONTopicsList) {
                title.setText(((JCCJSONTopicsListComponentTopic) entity).subject);
            }

            // Translated strings replace titles by index. The size check skips rows beyond the
            // translated list; for example, a 3-entry list covers rows 0 to 2 only.
            if (didTranslate && translated != null && translated.size() > position) {
                title.setText(translated.get(position));
            }
        }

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
        // Counts rows by response type, and returns 0 when there is no fragment, no response, no
        // list or an unhandled type.
        if (this.fragment != null && this.fragment.response != null) {
            if (this.fragment.response.get() instanceof JCCJSONGroup) {
                JCCJSONGroup group = (JCCJSONGroup) this.fragment.response.get();
                if (group.ixsavel_topics_group == null) {
                    return 0;
                } else {
                    return group.ixsavel_topics_group.size();
                }
            }

            if (this.fragment.response.get() instanceof JCCJSONGroupTab) {
                JCCJSONGroupTab tab = (JCCJSONGroupTab) this.fragment.response.get();
                if (tab.categories == null) {
                    return 0;
                } else {
                    // Copying the keys only to take their size gives the same count as the key
                    // set. Three category keys give 3 rows.
                    @NonNull List<Integer> keys = new ArrayList<>(tab.categories.keySet());
                    return keys.size();
                }
            }

            if (this.fragment.response.get() instanceof JCCJSONTopicsList) {
                JCCJSONTopicsList topics = (JCCJSONTopicsList) this.fragment.response.get();
                if (topics.topicsList == null) {
                    return 0;
                } else {
                    return topics.topicsList.size();
                }
            }
        }

        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        if (this.fragment != null && this.fragment.response != null) {
            if (this.fragment.response.get() instanceof JCCJSONGroup) {
                @Nullable JCCJSONGroup group = (JCCJSONGroup) this.fragment.response.get();
                if (group.ixsavel_topics_group == null) {
                    return null;
                } else {
                    // Group rows come straight from the list by index.
                    return group.ixsavel_topics_group.get(position);
                }
            }

            if (this.fragment.response.get() instanceof JCCJSONGroupTab) {
                @Nullable JCCJSONGroupTab tab = (JCCJSONGroupTab) this.fragment.response.get();
                if (tab.categories == null) {
                    return null;
                } else {
                    // The row order follows the map's key-set iteration order. Row 1 is the value
                    // under the second key that the key set yields, so getCount and this method
                    // agree.
                    @NonNull List<Integer> keys = new ArrayList<>(tab.categories.keySet());
                    @Nullable Integer key = keys.get(position);
                    return tab.categories.get(key);
                }
            }

            if (this.fragment.response.get() instanceof JCCJSONTopicsList) {
                @Nullable JCCJSONTopicsList topics = (JCCJSONTopicsList) this.fragment.response.get();
                if (topics.topicsList == null) {
                    return null;
                } else {
                    // Topic rows come straight from the list by index.
                    return topics.topicsList.get(position);
                }
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // The id is the position whenever a response exists, otherwise 0.
        if (this.fragment != null && this.fragment.response != null) {
            return position;
        }

        return 0;
    }

    /**
     * Called when the user taps with the organization title.
     * @param position position that specified
     */
    private void selectedAtPosition(int position) {
        // Routing: the top or category-top URL opens a list from the top. The article-list URL
        // with a tab opens a list from the tab. Anything else opens an article.
        if (fragment.URLString.equals(JCCURLStringFactory.JCCTop()) || fragment.URLString.equals(JCCURLStringFactory.JCCCategoryTop())) {
            fragment.presentJCCListViewControllerFromTop(position);
        } else {
            if (fragment.URLString.equals(JCCURLStringFactory.JCCArticleList()) && fragment.hasTab) {
                fragment.presentJCCListViewControllerFromTab(position);
            } else {
                fragment.presentJCCArticleViewControllerFromTab(position);
            }
        }
    }

    /**
     * Checks the date of article and displays a "new" mark if within 6 hours.
     * @param position position at check for article date
     * @return whether it display a "new" mark
     */
    private boolean hasNouveauMarkAtPosition(int position) {
        // A missing or empty date string means no "new" mark.
        String dateString = dateStringAtPosition(position);
        if (dateString == null || dateString.isEmpty()) {
            return false;
        }

        // A new formatter is built on each call. The single-argument constructor parses in the
        // default locale and time zone.
        @NonNull SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        @Nullable Date date;
        try {
            // A string that does not fit the pattern throws, and the row gets no mark.
            date = new Date(dateFormat.parse(dateString).getTime());
        } catch (Exception e) {
            Log.e(AppUtil.getTag(), e.getMessage());
            return false;
        }

        long now = System.currentTimeMillis();
        // The window is 6 × 60 × 60 × 1000 = 21,600,000 ms. A date 5 hours old gives 18,000,000,
        // which is under the limit, so the mark shows. A future date gives a negative difference
        // and also shows the mark.
        return (now - date.getTime()) < (6L * 60L * 60L * 1000L);
    }

    /**
     * Get activation date of specific articles
     * @param position position of the target article
     * @return activation date string
     */
    private String dateStringAtPosition(int position) {
        // Reads the date field matching the response type: group_ymdhi, tab_ymdhi or update_ymdhi.
        // Any other type leaves null.
        String result = null;
        Object entity = getItem(position);

        if (fragment.response.get() instanceof JCCJSONGroup) {
            result = ((JCCJSONGroupComponentTopicsGroup) entity).group_ymdhi;
        }

        if (fragment.response.get() instanceof JCCJSONGroupTab) {
            result = ((JCCJSONGroupTabComponentCategory) entity).tab_ymdhi;
        }

        if (fragment.response.get() instanceof JCCJSONTopicsList) {
            result = ((JCCJSONTopicsListComponentTopic) entity).update_ymdhi;
        }

        return result;
    }

    /**
     * Translates an article heading string and displays.
     */
    public void doTranslation() {
        // The indicator is shown on every call. Each branch later reaches reloadData, which hides
        // it, except when the fragment is no longer added once the request returns.
        this.fragment.presentIndicator();
        // A second call while translated switches back to the original titles without discarding
        // the cached list.
        if (didTranslate) {
            undoTranslate();
            return;
        }

        // A translation is already cached, so the titles are switched back on without a new
        // request.
        if (translated != null) {
            didTranslate = true;
            reloadData();
            return ;
        }

        @NonNull List<String> strings = new ArrayList<>();
        if (this.fragment.response != null) {
            // The fragment's sources replace the empty list. fragment.title is appended last, so
            // the result has one more entry than there are rows, and the row guard at display time
            // ignores that last entry.
            strings = this.fragment.response.getSortedJCCListTranslateSources();
        }

        strings.add(fragment.title);
        // Requests translation of the whole list from "ja" into the language given by
        // AppUtil.getMSTextTranslateLanguage.
        Translation.translateArray(
                new Translation.TranslationTranslateArrayListener() {
                    @Override
                    public void onSucceeded(@NonNull List<String> strings) {
                        // The flags are set on the callback's thread, while the view work is
                        // posted to the handler's thread. The isAdded check skips the refresh once
                        // the fragment has been detached.
                        didTranslate = true;
                        translated = strings;
                        handler.post(() -> {
                            if (fragment.isAdded()) {
                                reloadData();
                            }
                        });
                    }
                    @Override
                    public void onFailed(@NonNull Exception exception) {
                        Log.e(AmazingAdapter.TAG, "Translation occured error.", exception);
                        // On failure translated keeps its previous value, the user sees a toast
                        // and the list is reloaded with the original titles.
                        didTranslate = false;
                        handler.post(() -> {
                            if (!fragment.isAdded()) {
                                return;
                            }
                            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.jcc_translation_failure), Toast.LENGTH_LONG).show();
                            reloadData();
                        });
                    }
                },
                strings,
                "ja",
                AppUtil.getMSTextTranslateLanguage(),
                false);
    }

    private void undoTranslate() {
        // translated is kept, so the next doTranslation switches back without a new request.
        didTranslate = false;
        reloadData();
    }

    private void reloadData() {
        // Refreshes the rows, then brings the fragment's indicator, translation button and
        // navigation into line with the current didTranslate state.
        notifyDataSetChanged();
        this.fragment.hideIndicator();
        this.fragment.setupTranslationButton();
        this.fragment.setupNavigation();
    }
}
