/*
 * Shows an article as a list of rows, each a (type, value) pair taken from the fragment's parsed
 * response: column rows show their text, and image rows load a locally cached file and scale it to
 * the display width. `doTranslation` toggles the rows between the original and translated data
 * sources. The first translation sends the response's sorted source strings, with the fragment
 * title appended last, to `Translation.translateArray`. The result is cached in `translated` and
 * reused by later toggles. Every switch of `dataSource` ends in `reloadData`, which refreshes the
 * list and the fragment's indicator, translation button, navigation and, if enabled, web view.
 */
package jp.minodex.jcc.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.io.File;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.core.list.AmazingAdapter;
import jp.minodex.guide.R;
import jp.minodex.jcc.fragment.JCCArticleFragment;
import jp.minodex.jcc.json.article.JCCJSONArticle;

public class JCCArticleAdapter extends JCCBaseAdapter {
    /**
     * True while `dataSource` holds the translated rows; the next `doTranslation` call then
     * restores the original rows instead of translating.
     */
    public boolean didTranslate;
    /**
     * Cached translation result, null until the first successful request. Because the title was
     * appended last to the sources, its translation is the last element.
     */
    public List<String> translated;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the adapter; the translation callbacks use it to update views there.
     */
    public Handler handler = new Handler();
    public JCCArticleFragment fragment;
    /**
     * Rows currently shown, either the original or the translated source. It stays null when the
     * fragment had no response at construction, which makes the count 0 and every item null.
     */
    List<Pair<String, String>> dataSource;

    public JCCArticleAdapter(JCCArticleFragment f) {
        super(f);
        this.fragment = f;
        // Without a response there is nothing to list, so `dataSource` is left null.
        if (f.response != null) {
            JCCJSONArticle article = (JCCJSONArticle)this.fragment.response.get();
            this.dataSource = article.getDataSource();
        }
    }

    /**
     * The pinned header shows the article title while the first row is at the top, and is
     * transparent further down. It shows the translated title only while the translation is active.
     */
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView c = (TextView)header;

        // initialize
        c.setText(this.fragment.title);
        // Relies on the title being the last string sent for translation, so the last translated
        // entry is the translated title.
        if (this.didTranslate && this.translated != null) {
            c.setText(this.translated.get(this.translated.size()-1));
        }

        // hide status
        if (position != 0) {
            // A color value of 0 is fully transparent, so both the header and its text vanish
            // below the first row.
            c.setBackgroundColor(0);
            c.setTextColor(0);
        } else {
            c.setBackgroundResource(R.drawable.table_section_view_orange);
            c.setTextColor(this.fragment.getResources().getColor(R.color.black));
        }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

        // The pair's first element is the row type, compared with the `JCCJSONArticle` type
        // constants below; the second is the text or the image URL.
        @SuppressWarnings("unchecked")
        Pair<String, String> item = (Pair<String, String>)this.getItem(position);

        // create cell
        if (convertView == null) {
            // A recycled `convertView` may carry settings from an image row, so every view below
            // is reset before this row's type is applied.
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.jcc_table_cell_view, null);
        }

        // view - section
        TextView section = (TextView)convertView.findViewById(R.id.section);
        // The section label carries the article title and is visible only on the first row.
        section.setText(this.fragment.title);
        if (section != null && position != 0) {
            section.setVisibility(View.GONE);
        } else if (section != null) {
            section.setVisibility(View.VISIBLE);
        }

        // view - content
        View contentView = convertView.findViewById(R.id.content_view);
        contentView.setBackgroundColor(this.fragment.getResources().getColor(R.color.white));
        contentView.setMinimumHeight(0);

        // view - nouveau_mark
        TextView nouveauMark = (TextView)convertView.findViewById(R.id.nouveau_mark);
        nouveauMark.setVisibility(View.GONE);

        // layout - text
        LinearLayout textLayout = (LinearLayout)convertView.findViewById(R.id.text_layout);
        textLayout.setVisibility(View.VISIBLE);

        // layout - title
        TextView title = (TextView)convertView.findViewById(androidx.media.R.id.title);
        title.setVisibility(View.GONE);

        // layout - description
        TextView description = (TextView)convertView.findViewById(R.id.description);
        description.setTypeface(Typeface.DEFAULT);
        description.setTextSize(14);
        description.setGravity(Gravity.LEFT);
        description.setVisibility(View.VISIBLE);

        // image view - disclosure indicator
        ImageView disclosureIndicatorImage = (ImageView)convertView.findViewById(R.id.accessory_disclosure_indicator);
        // Restores the indicator's default wrap-content layout and padding, because image rows
        // replace them with display-sized parameters.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        disclosureIndicatorImage.setLayoutParams(params);
        disclosureIndicatorImage.setPadding(6, 0, 6, 0);
        disclosureIndicatorImage.setVisibility(View.VISIBLE);
        disclosureIndicatorImage.setScaleType(ImageView.ScaleType.CENTER);

        // settings.
        if (item != null) {
            // columns
            if (item.first.equals(JCCJSONArticle.TYPE_COLUMN)) {
                // Column rows show only their text, without the indicator.
                description.setText(item.second);
                disclosureIndicatorImage.setVisibility(View.GONE);
            }

            // image
            if (item.first.equals(JCCJSONArticle.TYPE_IMAGE_URL)) {
                // The image is looked up in the app's files directory under the MD5 of its URL. If
                // no such file exists, the row shows nothing, because the indicator is hidden and
                // the text layout stays visible but empty.
                String globalDirPath = this.fragment.getActivity().getFilesDir() + File.separator + "images" + File.separator;
                String globalFilePath = globalDirPath + AppUtil.MD5(item.second);
                File globalFileUri = new File(globalFilePath);
                if (globalFileUri.exists()) {
                    // set
                    textLayout.setVisibility(View.GONE);

                    // get image & size
                    Point imageSize = this.catchOutOfMemory(disclosureIndicatorImage, globalFilePath);

                    // get display size.
                    Display display = this.fragment.getActivity().getWindowManager().getDefaultDisplay();
                    // Scales the image to the full display width while keeping its aspect ratio.
                    // For example, a 1080-pixel-wide display and a 540×300 image give a ratio of
                    // 2.0 and a 1080×600 view.
                    float ratio = ((float)display.getWidth()/(float)imageSize.x);

                    int calcWidth = display.getWidth();
                    int calcHeight = (int)(ratio * ((float)imageSize.y));

                    // set
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(calcWidth, calcHeight);
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    disclosureIndicatorImage.setLayoutParams(lp);
                    disclosureIndicatorImage.setPadding(0, 0, 0, 0);
                    disclosureIndicatorImage.setAdjustViewBounds(true);
                    disclosureIndicatorImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    disclosureIndicatorImage.setVisibility(View.VISIBLE);
                } else {
                    // hide.
                    disclosureIndicatorImage.setVisibility(View.GONE);
                }
            }
        }

        // set tag.
        convertView.setTag(position);

        return convertView;
    }

    @Override
    public int getCount() {
        if (this.dataSource == null) {
            return 0;
        }

        return this.dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        if (this.dataSource == null) {
            return null;
        }

        // `position` must lie within the list; `List.get` throws otherwise.
        return this.dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (this.dataSource == null) {
            return 0;
        }

        return position;
    }

    /**
     * Decodes the file into `imageView` and returns the decoded bitmap's size. On
     * `OutOfMemoryError` it retries with `inSampleSize` 8, which shrinks each dimension about
     * eightfold (4000×3000 becomes 500×375), and returns that reduced size. Any other exception
     * returns 0×0 and leaves the view's bitmap unchanged. `decodeFile` returns null for an
     * unreadable file, so the following `getWidth` call fails and lands in that branch.
     */
    public Point catchOutOfMemory(ImageView imageView, String imagepath) {
        Point size;
        Bitmap image;

        try {
            image = BitmapFactory.decodeFile(imagepath, new BitmapFactory.Options());

            // set.
            size = new Point();
            size.set(image.getWidth(), image.getHeight());
            imageView.setImageBitmap(image);
        } catch (OutOfMemoryError error) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            image = BitmapFactory.decodeFile(imagepath, options);

            // set
            size = new Point();
            size.set(image.getWidth(), image.getHeight());
            imageView.setImageBitmap(image);
        } catch (Exception e) {
            size = new Point();
            size.set(0, 0);
        }

        return size;
    }

    // -------------------------------------------------------------------------------
    //
    // translate
    //
    // -------------------------------------------------------------------------------
    public void doTranslation() {
        // prepare.
        this.fragment.presentIndicator();

        // undo.
        if (this.didTranslate) {
            // A second call while translated switches back to the original rows without any
            // network request.
            this.undoTranslate();
            return;
        }

        // translate from on memory.
        if (this.translated != null) {
            // Reuses the cached strings, so re-enabling the translation needs no new request.
            this.didTranslate = true;
            JCCJSONArticle article = (JCCJSONArticle)this.fragment.response.get();
            this.dataSource = article.getTranslatedDataSource(this.translated);

            this.reloadData();
            return;
        }

        // translate.
        List<String> sources = this.fragment.response.getSortedJCCListTranslateSources();
        if (sources != null) {
            sources.add(this.fragment.title);
        }

        // Only a successful callback sets `translated`, so a failed request is retried on the next
        // toggle. Source language is Japanese; the target comes from `AppUtil`.
        Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
            @Override
            public void onSucceeded(List<String> translated) {
                // State is updated in the callback itself; only the view refresh is posted to the
                // handler's thread.
                JCCArticleAdapter.this.didTranslate = true;
                JCCArticleAdapter.this.translated = translated;
                Log.e(AmazingAdapter.TAG, "" + JCCArticleAdapter.this.translated.toString());

                JCCJSONArticle article = (JCCJSONArticle)JCCArticleAdapter.this.fragment.response.get();
                JCCArticleAdapter.this.dataSource = article.getTranslatedDataSource(JCCArticleAdapter.this.translated);

                JCCArticleAdapter.this.handler.post(() -> {
                    // Skips the refresh once the fragment is detached, since `reloadData` touches
                    // its views.
                    if (!JCCArticleAdapter.this.fragment.isAdded()) {
                        return;
                    }
                    JCCArticleAdapter.this.reloadData();
                });
            }

            @Override
            public void onFailed(Exception e) {
                Log.e(AppUtil.getTag(), "onFailed: ", e);
                // Leaves `translated` null so that the next toggle sends a new request.
                JCCArticleAdapter.this.didTranslate = false;

                JCCArticleAdapter.this.handler.post(() -> {
                    if (!JCCArticleAdapter.this.fragment.isAdded()) {
                        return;
                    }
                    Toast.makeText(JCCArticleAdapter.this.fragment.getActivity(), JCCArticleAdapter.this.fragment.getString(R.string.jcc_translation_failure), Toast.LENGTH_LONG).show();
                    // Called even on failure so that the progress indicator shown at the start is
                    // hidden and the button reflects the untranslated state.
                    JCCArticleAdapter.this.reloadData();
                });
            }
        }, sources, "ja", AppUtil.getMSTextTranslateLanguage(), false);
    }

    private void undoTranslate() {
        this.didTranslate = false;

        // original data.
        JCCJSONArticle article = (JCCJSONArticle)this.fragment.response.get();
        // Rebuilds the original rows from the response.
        this.dataSource = article.getDataSource();

        this.reloadData();
    }

    private void reloadData() {
        // Refreshes the list first, then hides the indicator and rebuilds the translation button
        // and navigation, which read `didTranslate` through the fragment.
        this.notifyDataSetChanged();
        this.fragment.hideIndicator();
        this.fragment.setupTranslationButton();
        this.fragment.setupNavigation();

        // For articles shown as a web view, the web view is rebuilt too so that it follows the
        // current data.
        if (this.fragment.shouldShowArticleAsWebView) {
            this.fragment.setupWebView();
        }
    }
}
