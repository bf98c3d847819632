/*
 * Drives a location-based list of notices. fetch reverse-geocodes the device position to a
 * prefecture and city, downloads the index for that area on a worker thread, and parses it into
 * two independent IndexResponse copies. generateDataSource or generateTranslatedDataSource turns
 * one copy into category sections, chosen by the fragment's checked radio button (L-Alert or JMX).
 * doTranslation toggles each mode between Japanese and translated text, caching that mode's
 * translated strings until the next fetch. Row taps push detail, browser or list fragments onto
 * the parent container, and each location update schedules a new fetch.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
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

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.IndexResponse;
import jp.minodex.core.list.AmazingAdapter;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationInterface;
import jp.minodex.guide.R;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.CommonsFragment;
import jp.minodex.guide.fragment.CommonsMoreFragment;
import jp.minodex.guide.fragment.CommonsOtherLocalFragment;
import jp.minodex.guide.list.item.CommonsItem;

/**
 * One instance serves both radio-button modes and keeps its per-mode translation state across
 * switches; the location listener lets onUpdate restart the whole fetch.
 */
public class CommonsAdapter extends CoreAdapter implements CoreLocationInterface.CoreLocationUpdateListener {

  /**
   * Set only by a successful reverse geocode and copied into every pushed fragment's arguments;
   * null until the first geocode succeeds.
   */
  private String prefecture;
  private String city;
  /**
   * Untouched parse used for the Japanese list and as the source of the strings sent for
   * translation.
   */
  private IndexResponse indexResponse;
  /**
   * Second parse of the same response; generateTranslatedDataSource overwrites its Commons titles
   * and bodies in place, so it must stay a separate object from indexResponse.
   */
  private IndexResponse indexResponseTranslated;

  /**
   * Translated strings per mode, alternating title then body for each notice; null means none for
   * the current response, and non-null lets a later toggle skip the translation request.
   */
  private List<String> stringsForTranslatedJmx;
  private List<String> stringsForTranslatedLAlert;
  /**
   * True while the list shows translated L-Alert text; doTranslationLAlert flips it and
   * fetchSuccess clears it.
   */
  public boolean didTranslateLAlert = false;
  public boolean didTranslateJmx = false;

  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that
   * constructs the adapter; worker and callback results come back through it before touching
   * views.
   */
  private Handler handler = new Handler();

  public CommonsAdapter(Fragment fragment) {
    super(fragment);
    // Loading starts inside the constructor, and fetch casts the fragment, so it must be a
    // CommonsFragment.
    fetch();
  }


  public void fetch() {
    AppConfig.getInstance().getMainActivity().canFetchCommonsIndex = false;

    CommonsFragment fragment = (CommonsFragment) this.fragment;
    // Any earlier geocoding error view is removed and the indicator shown before the asynchronous
    // geocode begins.
    fragment.removeFailedReverseGeocodingIfNeeded();
    fragment.presentIndicator();

    ReverseGeocoder.getInstance().doReverseGeocode(new ReverseGeocoder.ReverseGeocoderCallback() {
      @Override
      public void reverseGeocodingSuccess(String prefecture, String city) {
        CommonsAdapter.this.prefecture = prefecture;
        CommonsAdapter.this.city = city;
        // The URL is built from the just-stored fields; a null result is handled like a geocoding
        // failure, so the fragment shows the same error state.
        final String urlString = URLStringFactory.URLStringForCommonsIndex(CommonsAdapter.this.prefecture, CommonsAdapter.this.city);
        if (urlString == null) {
          ((CoreFragment)fragment).setupFailedReverseGeocoding("URL_GENERATION_ERROR");
          fetchFailure(new Exception("URLString is null."));
          return;
        }
        // thread
        new Thread(() -> {
          try {
            String responseString = HttpClient.getString(urlString);
            fetchSuccess(responseString);
          } catch (Exception e) {
            e.printStackTrace();
            handler.post(() -> {
              ((CoreFragment)fragment).setupFailedReverseGeocoding((e==null) ? "UNKNOWN" : e.getMessage());
              fetchFailure(e);
            });
          }
        }).start();
      }

      // A null exception from the geocoder is shown as UNKNOWN; either way the failure is passed
      // on to fetchFailure.
      @Override
      public void reverseGeocodingFailure(Exception e) {
        ((CoreFragment)fragment).setupFailedReverseGeocoding((e==null) ? "UNKNOWN" : e.getMessage());
        fetchFailure(e);
      }
    });
  }

  private void fetchSuccess(String responseString) {
    try {
      // Gson builds a new object graph on each call, so the two responses share no Commons
      // instances, and translating the second never alters the Japanese text in the first.
      indexResponse = new Gson().fromJson(responseString, IndexResponse.class);
      indexResponseTranslated = new Gson().fromJson(responseString, IndexResponse.class);
      // fetchSuccess runs on the worker thread, so the list and indicator are updated through the
      // handler. The flags and cached translations are cleared after the reload so the new list
      // starts untranslated.
      handler.post(() -> {
        CommonsFragment fragment = (CommonsFragment) this.fragment;
        fragment.hideIndicator();
        reloadData();
        didTranslateLAlert = false;
        didTranslateJmx = false;
        stringsForTranslatedLAlert = null;
        stringsForTranslatedJmx = null;
      });
    } catch (Exception e) {
      fetchFailure(e);
    }
  }

  /**
   * Shows the indicator, then dispatches on the checked radio button. Each branch hides the
   * indicator itself or through reloadTranslatedData, except a failed translation whose fragment
   * has since been detached.
   */
  public void doTranslation() {
    CommonsFragment fragment = (CommonsFragment) this.fragment;
    fragment.presentIndicator();

    if (fragment.getCheckedRadioButtonId() == R.id.button_l_alert) {
      doTranslationLAlert();
    }else {
      doTranslationJmx();
    }

  }

  /**
   * Three-way toggle. If translated text is showing, it rebuilds the Japanese list. Otherwise it
   * reuses the cached strings or requests them from Japanese into the app's text-translation
   * language, then shows the translated list once they arrive.
   */
  public void doTranslationLAlert() {
    CommonsFragment fragment = (CommonsFragment) this.fragment;
    if (didTranslateLAlert) {
      didTranslateLAlert = false;
      reloadData();
      fragment.setupTranslationButton();
      fragment.hideIndicator();
    }else {
      if (stringsForTranslatedLAlert != null) {
        didTranslateLAlert = true;
        // Posted rather than called directly, so the rebuild runs on the handler's thread after
        // doTranslation has returned.
        handler.post(this::reloadTranslatedData);
      }else {
        Translation.TranslationTranslateArrayListener listener = new Translation.TranslationTranslateArrayListener() {
          @Override
          public void onSucceeded(List<String> translatedArray) {
            Log.e(AmazingAdapter.TAG, translatedArray.toString());
            // The strings are stored before the flag is set and the reload posted, so
            // reloadTranslatedData finds them when it runs.
            stringsForTranslatedLAlert = translatedArray;
            didTranslateLAlert = true;
            handler.post(() -> reloadTranslatedData());
          }

          @Override
          public void onFailed(Exception ex) {
            Log.e(AppUtil.getTag(), "onFailed: ", ex);
            handler.post(() -> {
              // The fragment may be detached by the time the request fails; getString throws on a
              // detached fragment, so the toast is skipped.
              if (!CommonsAdapter.this.fragment.isAdded()) {
                return;
              }
              ((CommonsFragment) CommonsAdapter.this.fragment).hideIndicator();
              Toast.makeText(CommonsAdapter.this.fragment.getActivity(), CommonsAdapter.this.fragment.getString(R.string.jcc_translation_failure), Toast.LENGTH_LONG).show();
            });
          }
        };
        // Sources are read from indexResponse, whose Commons the translated rebuild never
        // modifies.
        Translation.translateArray(listener, indexResponse.getSortedLAlertTranslateSources(), "ja", AppUtil.getMSTextTranslateLanguage(), false);
      }
    }
  }

  /**
   * Same toggle as doTranslationLAlert, applied to the JMX list with its own cache and flag.
   */
  public void doTranslationJmx() {
    CommonsFragment fragment = (CommonsFragment) this.fragment;
    if (didTranslateJmx) {
      didTranslateJmx = false;
      reloadData();
      fragment.setupTranslationButton();
      fragment.hideIndicator();
    }else {
      if (stringsForTranslatedJmx != null) {
        didTranslateJmx = true;
        handler.post(this::reloadTranslatedData);
      }else {
        Translation.TranslationTranslateArrayListener listener = new Translation.TranslationTranslateArrayListener() {
          @Override
          public void onSucceeded(List<String> translatedArray) {
            Log.e(AmazingAdapter.TAG, translatedArray.toString());
            stringsForTranslatedJmx = translatedArray;
            didTranslateJmx = true;
            handler.post(() -> reloadTranslatedData());
          }

          @Override
          public void onFailed(Exception ex) {
            Log.e(AppUtil.getTag(), "onFailed: ", ex);
            handler.post(() -> {
              if (!CommonsAdapter.this.fragment.isAdded()) {
                return;
              }
              ((CommonsFragment) CommonsAdapter.this.fragment).hideIndicator();
              Toast.makeText(CommonsAdapter.this.fragment.getActivity(), CommonsAdapter.this.fragment.getString(R.string.jcc_translation_failure), Toast.LENGTH_LONG).show();
            });
          }
        };
        Translation.translateArray(listener, indexResponse.getSortedJmxTranslateSources(), "ja", AppUtil.getMSTextTranslateLanguage(), false);
      }
    }
  }

  /**
   * Builds the same section layout as generateDataSource, but from indexResponseTranslated,
   * consuming the mode's translated strings two at a time. Example: category A with two notices
   * and B with one use indices 0-1 and 2-3 for A, then 4-5 for B; NO_DATA categories use none.
   */
  private void generateTranslatedDataSource() {
    dataSource.clear();

    try {
      final List<String> commonsCategories = (((CommonsFragment)fragment).getCheckedRadioButtonId() == R.id.button_l_alert) ? (indexResponseTranslated.getSortedCommonsCategories()) : (indexResponseTranslated.getSortedJmxCategories());

      // 翻訳済み文字列（タイトルと本文が交互に並ぶ）
      final List<String> transStrings = ((CommonsFragment)fragment).getCheckedRadioButtonId() == R.id.button_l_alert ? stringsForTranslatedLAlert : stringsForTranslatedJmx;
      // The counter is never reset per category, so the translated list must follow exactly the
      // same category and notice order as these loops.
      int count = 0;

      // Lアラートであれば前段に注意喚起セクションを追加
      if (((CommonsFragment)fragment).getCheckedRadioButtonId() == R.id.button_l_alert) {
        List<CommonsItem> items = new ArrayList<>();
        CommonsItem item = getCommonsItem(null, "", CommonsItem.ItemType.ABOUT_L_ALERT);
        items.add(item);
        // The literal string "null" as the section title marks the caution section;
        // configurePinnedHeader hides the header for that title.
        Pair<String, List<CommonsItem>> pair = new Pair<>("null", items);
        dataSource.add(pair);
      }

      // 各セクションごとのコモンズリストを生成
      for (String key : commonsCategories) {
        String sectionTitle = indexResponseTranslated.getSectionTitle(fragment.getActivity(), key);      // タイトル
        List<Commons> commonsResponse = indexResponseTranslated.getCommonsList(key);                      // コモンズリスト
        if ((commonsResponse != null) && (commonsResponse.size() > 0)) {
          List<CommonsItem> items = new ArrayList<>();
          for (Commons commons : commonsResponse) {
            // If the translated list is shorter than the notices need, get throws, the catch below
            // logs it, and only the sections added so far remain in dataSource.
            commons.setPn_title(transStrings.get(count)); count++;
            commons.setPn_body(transStrings.get(count)); count++;

            CommonsItem item = new CommonsItem();
            item.setCommons(commons);
            item.setType(CommonsItem.ItemType.NORMAL);
            items.add(item);
          }
          // 【その他】セルを追加
          CommonsItem etcItem = getCommonsItem(null, key, CommonsItem.ItemType.OTHER);
          items.add(etcItem);

          Pair<String, List<CommonsItem>> pair = new Pair<>(sectionTitle, items);
          dataSource.add(pair);
        }else {
          // データなし
          List<CommonsItem> items = new ArrayList<>();
          CommonsItem item = getCommonsItem(null, key, CommonsItem.ItemType.NO_DATA);
          items.add(item);
          // 【その他】セルを追加
          CommonsItem etcItem = getCommonsItem(null, key, CommonsItem.ItemType.OTHER);
          items.add(etcItem);

          Pair<String, List<CommonsItem>> pair = new Pair<>(sectionTitle, items);
          dataSource.add(pair);
        }
      }
    }catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds from the translated copy, refreshes the list, then updates the translate button and
   * hides the indicator that doTranslation showed.
   */
  public void reloadTranslatedData() {
    generateTranslatedDataSource();
    notifyDataSetChanged();
    CommonsFragment fragment = (CommonsFragment) this.fragment;
    fragment.setupTranslationButton();
    fragment.hideIndicator();
  }

  /**
   * Rebuilds the Japanese list; unlike reloadTranslatedData it leaves the button and indicator to
   * its callers.
   */
  public void reloadData() {
    generateDataSource();
    notifyDataSetChanged();
  }

  /**
   * Fills dataSource with (section title, items) pairs. In L-Alert mode a caution section comes
   * first. Then each sorted category gets its notices followed by an OTHER row, or a NO_DATA row
   * plus OTHER when the list is empty or null. Any exception, such as a null indexResponse, keeps
   * only the pairs added so far.
   */
  private void generateDataSource() {
    dataSource.clear();

    try {
      // コモンズカテゴリを取得
      final List<String> commonsCategories = (((CommonsFragment)fragment).getCheckedRadioButtonId() == R.id.button_l_alert) ? (indexResponse.getSortedCommonsCategories()) : (indexResponse.getSortedJmxCategories());

      // Lアラートであれば前段に注意喚起セクションを追加
      if (((CommonsFragment)fragment).getCheckedRadioButtonId() == R.id.button_l_alert) {
        List<CommonsItem> items = new ArrayList<>();
        CommonsItem item = getCommonsItem(null, "", CommonsItem.ItemType.ABOUT_L_ALERT);
        items.add(item);
        Pair<String, List<CommonsItem>> pair = new Pair<>("null", items);
        dataSource.add(pair);
      }

      // 各セクションごとのコモンズリストを生成
      for (String key : commonsCategories) {
        String sectionTitle = indexResponse.getSectionTitle(fragment.getActivity(), key);      // タイトル
        List<Commons> commonsResponse = indexResponse.getCommonsList(key);                      // コモンズリスト
        if ((commonsResponse != null) && (commonsResponse.size() > 0)) {
          List<CommonsItem> items = new ArrayList<>();
          for (Commons commons : commonsResponse) {
            Log.e(TAG, commons.getPn_title());
            Log.e(TAG, commons.getPn_body());
            CommonsItem item = new CommonsItem();
            item.setCommons(commons);
            item.setType(CommonsItem.ItemType.NORMAL);
            items.add(item);
          }
          // 【その他】セルを追加
          CommonsItem etcItem = getCommonsItem(null, key, CommonsItem.ItemType.OTHER);
          items.add(etcItem);

          Pair<String, List<CommonsItem>> pair = new Pair<>(sectionTitle, items);
          dataSource.add(pair);
        }else {
          // データなし
          List<CommonsItem> items = new ArrayList<>();
          CommonsItem item = getCommonsItem(null, key, CommonsItem.ItemType.NO_DATA);
          items.add(item);
          // 【その他】セルを追加
          CommonsItem etcItem = getCommonsItem(null, key, CommonsItem.ItemType.OTHER);
          items.add(etcItem);

          Pair<String, List<CommonsItem>> pair = new Pair<>(sectionTitle, items);
          dataSource.add(pair);
        }
      }
    }catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The commons argument is stored only for NORMAL items. Every call here passes null with another
   * type, so those items carry just the category and type.
   */
  private CommonsItem getCommonsItem(Commons commons, String category, CommonsItem.ItemType type) {
    CommonsItem item = new CommonsItem();
    item.setCategory(category);
    item.setType(type);

    // 通常の場合のみ
    if (type == CommonsItem.ItemType.NORMAL) {
      item.setCommons(commons);
      item.setType(type);
    }

    return item;
  }

  @Override
  public void configurePinnedHeader(View header, int position, int alpha) {
    String title = ((String[]) getSections())[getSectionForPosition(position)];
    TextView headerView = (TextView) header;

    // A null or "null" title leaves the header fully transparent, with colour 0 for both
    // background and text.
    if (title == null || title.equals("null")) {
      headerView.setBackgroundColor(0);
      headerView.setTextColor(0);
    }else {
      headerView.setText(title);
      headerView.setBackgroundDrawable(fragment.getActivity().getResources()
          .getDrawable(R.drawable.table_section_view_orange));
      headerView.setPadding(8, 8, 0, 0);
      // Puts alpha in the top byte over zero RGB, giving black text: alpha 255 yields 0xFF000000,
      // while alpha 128 yields half-transparent black.
      headerView.setTextColor(alpha << 24);
    }
  }

  /**
   * Every property is reset before the per-type branch because convertView may be a recycled row
   * last set up for another type, such as a NO_DATA row with its description and arrow hidden.
   */
  @Override
  public View getAmazingView(int position, View convertView, ViewGroup parent) {
    CommonsItem item = (CommonsItem) getItem(position);

    if (convertView == null)
      convertView = fragment.getActivity().getLayoutInflater()
          .inflate(R.layout.table_cell_view_orange, null);

    View contentView = convertView.findViewById(R.id.content_view);
    contentView.setBackgroundResource(R.drawable.table_cell_view);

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
    indicator.setVisibility(View.VISIBLE);

    if (item != null) {
      // 通常セル
      if (item.getType() == CommonsItem.ItemType.NORMAL) {
        title.setText(item.getCommons().getPn_title());
        desc.setText(item.getCommons().getPn_body());
      } else if (item.getType() == CommonsItem.ItemType.NO_DATA) {
        // データなしセル(白色の背景)
        contentView.setBackgroundColor(fragment.getResources().getColor(R.color.white));

        title.setText(fragment.getString(R.string.commons_no_data_title));
        title.setTypeface(Typeface.DEFAULT);
        desc.setVisibility(View.GONE);

        indicator.setVisibility(View.GONE);
      }else if (item.getType() == CommonsItem.ItemType.ABOUT_L_ALERT) {
        // Lアラートの説明セル(注意喚起)
        title.setText(fragment.getString(R.string.commons_about_l_alert));
        desc.setVisibility(View.GONE);
      }else if (item.getType() == CommonsItem.ItemType.OTHER) {
        // 【その他】セル
        if (item.getCategory().equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
          title.setText(fragment.getString(R.string.commons_other));
        }else {
          title.setText(fragment.getString(R.string.commons_history));
        }

        title.setTextSize(12);
        title.setGravity(Gravity.CENTER);
        desc.setVisibility(View.GONE);
      }
    }

    // The listener reads the position from the tag at click time, so a recycled row opens the item
    // it currently shows, not the one it was built for.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectedAtPosition((int) v.getTag());
      }
    });
    convertView.setTag(position);
    return convertView;
  }

  /**
   * Every pushed fragment gets the same bundle of area, category, notice and back-button text. The
   * category is empty for the caution row, and commons is null for non-NORMAL rows.
   */
  private void selectedAtPosition(int position) {
    // セクションの選択 or コモンズの選択
    CommonsItem item = (CommonsItem) getItem(position);
    Fragment newFragment;

    // フラグメントに値をセットする
    Bundle bundle = new Bundle();
    bundle.putString("prefecture", prefecture);
    bundle.putString("city", city);
    bundle.putString("category", item.getCategory());
    bundle.putParcelable("commons", item.getCommons());
    bundle.putString("navigation_back_text", ((CommonsFragment)fragment).getNavigationTitleText());

    if (item.getType() == CommonsItem.ItemType.NORMAL) {
      // 詳細セルはフラグメント遷移を行う
      newFragment = new CommonsDetailFragment();
      newFragment.setArguments(bundle);
      ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(newFragment, true);
    }else if (item.getType() == CommonsItem.ItemType.NO_DATA) {
      // データなしは画面遷移しない（何もしない）
      return;
    }else if (item.getType() == CommonsItem.ItemType.ABOUT_L_ALERT) {
      // The caution row adds a localized asset URL and a title for BrowserFragment on top of the
      // shared bundle.
      bundle.putString("url_string", AppUtil.i18nAssetURL("file:///android_asset/lalert_caution.html", fragment.getActivity()));
      bundle.putString("navigation_title_text", fragment.getString(R.string.commons_about_l_alert));
      newFragment = new BrowserFragment();
      newFragment.setArguments(bundle);
      ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(newFragment, true);
    } else if (item.getType() == CommonsItem.ItemType.OTHER) {
      // 【その他】セル→カテゴリに応じた画面を表示
      if (item.getCategory().equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
        newFragment = new CommonsOtherLocalFragment();
        newFragment.setArguments(bundle);
        ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(newFragment, true);
      }else {
        newFragment = new CommonsMoreFragment();
        newFragment.setArguments(bundle);
        ((BaseContainerFragment) fragment.getParentFragment()).pushFragment(newFragment, true);
      }
    }
  }

  /**
   * Each location change schedules a full refetch one second later; updates that arrive close
   * together each schedule their own fetch.
   */
  @Override
  public void onUpdate(Location previousLocation, long previousTime, Location currentLocation, long currentTime) {
    handler.postDelayed(this::fetch, 1000);
  }


}
