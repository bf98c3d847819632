/*
 * Shows one notice as a single section with one cell: the detail title as the section text, and
 * the subtitle and body in the cell. doTranslation toggles between the Japanese fields and a
 * translation that is cached once fetched, indexed 0 for title, 1 for subtitle and 2 for body.
 * Every rebuild goes through reloadData, which also refreshes the fragment's translate button and
 * hides its indicator.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.list.item.CommonsDetailItem;

public class CommonsDetailAdapter extends CoreAdapter {


  /**
   * Stays null when the one-argument constructor is used, and then generateDataSource adds no
   * section.
   */
  private Commons commons;
  private List<String> stringsForTranslatedCommons;
  /**
   * Both generateDataSource and getAmazingView use this flag to choose between translated and
   * original text. Each path here sets it true only after stringsForTranslatedCommons is non-null.
   */
  public boolean didTranslateCommons;

  public CommonsDetailAdapter(Fragment fragment) {
    super(fragment);
  }

  public CommonsDetailAdapter(Fragment fragment, Commons commons) {
    this(fragment);
    this.commons = commons;
    // 初期表示は日本語
    didTranslateCommons = false;
  }

  public void reloadData() {
    generateDataSource();
    notifyDataSetChanged();
    ((CommonsDetailFragment)fragment).setupTranslationButton();
    ((CommonsDetailFragment)fragment).hideIndicator();
  }


  private void generateDataSource() {
    dataSource.clear();

    if (commons != null) {
      try {
        List<CommonsDetailItem> items = new ArrayList<>();
        CommonsDetailItem item = new CommonsDetailItem();
        item.setCommons(commons);
        items.add(item);
        // With the flag set, the section text is the first translated string; a list that is too
        // short throws, is logged, and leaves dataSource empty.
        Pair<String, List<CommonsDetailItem>> pair = new Pair<>(didTranslateCommons ? stringsForTranslatedCommons.get(0) : commons.getDetail_title(), items);
        dataSource.add(pair);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Shows the indicator first; switching back, the cached path and a successful request all end in
   * reloadData, which hides it.
   */
  public void doTranslation() {
    ((CommonsDetailFragment)fragment).presentIndicator();
    if (didTranslateCommons) {
      didTranslateCommons = false;
      reloadData();
    }else {
      if (stringsForTranslatedCommons != null) {
        didTranslateCommons = true;
        reloadData();
      }else {
        Translation.TranslationTranslateArrayListener listener = new Translation.TranslationTranslateArrayListener() {
          @Override
          public void onSucceeded(List<String> translatedArray) {
            stringsForTranslatedCommons = translatedArray;
            // The flag is set inside the posted block, so the text does not switch to translated
            // until the rebuild runs on the inherited handler's thread.
            handler.post(() -> {
              didTranslateCommons = true;
              reloadData();
            });
          }

          @Override
          public void onFailed(Exception ex) {
            Log.e(AppUtil.getTag(), "onFailed: ", ex);
            // Failure keeps the Japanese text. If the fragment is still added, a toast appears and
            // reloadData restores the button and hides the indicator.
            didTranslateCommons = false;

            handler.post(() -> {
              if (!CommonsDetailAdapter.this.fragment.isAdded()) {
                return;
              }
              Toast.makeText(CommonsDetailAdapter.this.fragment.getActivity(), CommonsDetailAdapter.this.fragment.getString(R.string.jcc_translation_failure), Toast.LENGTH_LONG).show();
              reloadData();
            });
          }
        };
        // The sources must come back in title, subtitle, body order, because the views read
        // indices 0, 1 and 2.
        Translation.translateArray(listener, commons.getTranslateSources(), "ja", AppUtil.getMSTextTranslateLanguage(), false);
      }
    }
  }

  @Override
  public void configurePinnedHeader(View header, int position, int alpha) {
    TextView headerView = (TextView) header;
    // The pinned header is always transparent, so the section text is never drawn on it.
    headerView.setBackgroundColor(0);
    headerView.setTextColor(0);
  }

  @Override
  public View getAmazingView(int position, View convertView, ViewGroup parent) {
    CommonsDetailItem item = (CommonsDetailItem) getItem(position);

    if (convertView == null)
      convertView = fragment.getActivity().getLayoutInflater()
          .inflate(R.layout.table_cell_view_orange, null);

    View contentView = convertView.findViewById(R.id.content_view);
    contentView.setBackgroundColor(fragment.getResources().getColor(R.color.white));

    TextView title = (TextView) convertView.findViewById(R.id.title);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextSize(16);
    title.setGravity(Gravity.LEFT);
    title.setVisibility(View.VISIBLE);

    TextView desc = (TextView) convertView.findViewById(R.id.description);
    desc.setTypeface(Typeface.DEFAULT);
    desc.setTextSize(14);
    desc.setGravity(Gravity.LEFT);
    desc.setVisibility(View.VISIBLE);

    ImageView indicator = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
    // The arrow stays hidden because tapping the only cell does nothing: selectedAtPosition is
    // empty.
    indicator.setVisibility(View.GONE);

    if (item != null) {
      title.setText(didTranslateCommons ? stringsForTranslatedCommons.get(1) : item.getCommons().getDetail_subtitle());
      desc.setText(didTranslateCommons ? stringsForTranslatedCommons.get(2) : item.getCommons().getDetail_body());
    }

    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedAtPosition((int) v.getTag());
      }
    });
    convertView.setTag(position);
    return convertView;
  }


  private void selectedAtPosition(int position) {
    // 項目は一つのみなので、特にやることなし
  }


}
