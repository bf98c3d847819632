/*
 * Shows and edits the user's area settings. The area list is fetched once into response and parsed
 * into jsonJa, and a Gson copy of it is kept as jsonTranslated. setupLayout runs on every resume:
 * it rebuilds the navigation bar, then either fetches the list or redraws the rows from the chosen
 * copy. Tapping a community row opens a NumberPicker sheet, and when scrolling stops the pick is
 * stored in JCCUserDefaults and setupLayout runs again. Outside Japanese locales a button runs a
 * chain of asynchronous translations that overwrites jsonTranslated in place. hasTranslate then
 * lets later toggles reuse that result.
 */
package jp.minodex.jcc.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.json.area_setting.JCCJSONAreaSetting;
import jp.minodex.jcc.net.JCCAreaSettingFetcher;
import jp.minodex.jcc.net.JCCFetcherInterface;
import jp.minodex.jcc.net.JCCResponse;
import jp.minodex.jcc.net.JCCURLParameterFactory;
import jp.minodex.jcc.net.JCCURLStringFactory;
import jp.ixsavel.jcsmart.MainActivity;

import org.apache.commons.lang3.StringUtils;

public class JCCPreferenceUserAreaFragment extends JCCBaseFragment {
	private static final String TAG = "JCCPreferenceUserAreaFragment";


	/**
	 * Tag of the close button that setupModalCloseButton inflates outside Japanese locales, used
	 * to find and remove the previous one before a new one is added.
	 */
	private static final String CLOSE_BUTTON_TAG = "CLOSE_BUTTON_TAG";

	/**
	 * Stays null until the first successful fetch; while it is null each setupLayout call starts a
	 * new fetch, and once it is set setupLayout only redraws.
	 */
	private JCCResponse response;
	/**
	 * The copy the rows are drawn from; setupAreaSetting points it at jsonJa or jsonTranslated
	 * according to didTranslate, and the click handlers read it when clicked.
	 */
	private JCCJSONAreaSetting json;
	private JCCJSONAreaSetting jsonJa;//原文のママ

	/**
	 * Built only by the Gson round trip in onSucceeded, so its maps are separate objects from
	 * jsonJa's and their values can be replaced without touching the source text.
	 */
	private JCCJSONAreaSetting jsonTranslated;//翻訳されたJSON

	/**
	 * The picker sheet currently attached to the activity's content frame, cleared to null by
	 * hideActionSheet.
	 */
	private View actionSheet;

	private View alert;
	/**
	 * True while translated labels are shown; the translate button toggles it.
	 */
	private Boolean didTranslate 	= false;
	/**
	 * Set once the translation chain has finished and jsonTranslated holds its results, so
	 * startTranslate can switch back to them without new requests.
	 */
	private Boolean hasTranslate 	= false;
	/**
	 * Used to post the last step of the translation chain, which is reached from translation
	 * callbacks, to this handler's looper before views are touched.
	 */
	private Handler handler 		= new Handler();
	/**
	 * These lists hold translation results: group names and ixsavel areas by position, and one list
	 * per community key in order.
	 */
	List<String> translatedGroupNames 		= new ArrayList<>();
	List<String> translatedIxsavelArea 		= new ArrayList<>();
	List<List<String>> translatedCommunityArea= new ArrayList<>();

	public static JCCPreferenceUserAreaFragment newInstance() {
		return new JCCPreferenceUserAreaFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			this.navigationBackText = getArguments().getString("navigation_back_text");
		}
		
		// Inflated without a parent; the view is also kept in this.view, which every setup method
		// searches for its widgets.
		this.view = inflater.inflate(R.layout.jcc_preference_user_area_fragment, null);
		return this.view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so navigation and rows are rebuilt each time the fragment comes
		// back, and a fetch that failed earlier is started again.
		setupLayout();
	}

	@Override
	public void onPause() {
		super.onPause();
		hideActionSheet();
		hideAlert();
	}

	private void setupLayout() {
		setupNavigation();
		// A non-null response means the data is already loaded, so only the rows are redrawn.
		if (this.response == null) {
			String url 			= JCCURLStringFactory.JCCAreaSetting();
			String parameters 	= JCCURLParameterFactory.JCCAreaSetting();
			
			new JCCAreaSettingFetcher(this).fetch(url, parameters, new JCCFetcherInterface.JCCFetcherInterfaceListener() {
				@Override
				public void onSucceeded(JCCResponse response) {
					JCCPreferenceUserAreaFragment.this.response = response;
					jsonJa = (JCCJSONAreaSetting)JCCPreferenceUserAreaFragment.this.response.get();

					//JSON Translationの生成。
					Gson 	gson 	= new Gson();
					// Serialising jsonJa and parsing it back yields an independent object graph,
					// so the translation chain can overwrite jsonTranslated's map values while
					// jsonJa keeps the source text.
					jsonTranslated = new Gson().fromJson(gson.toJson(jsonJa), JCCJSONAreaSetting.class);

					setupAreaSetting();
				}

				// Nothing is set on failure; response stays null, so the next setupLayout call
				// fetches again.
				@Override
				public void onFailed(Exception e) {
				}
			});
		}
		else {
			setupAreaSetting();
		}
	}

	/** Navigationをセットアップする */
	private void setupNavigation() {
		LinearLayout navigation 			= (LinearLayout)this.view.findViewById(R.id.navigation);

        // Titleの処理
        TextView title = (TextView)navigation.findViewById(R.id.navigation_title).findViewById(R.id.title);
        title.setText(getString(R.string.jcc_preference_user_area_title));

        navigation.findViewById(R.id.left_button).setVisibility(View.GONE);
        setupTranslationButton();
	}

	/** 樋管の設定する為の設定をセットアップする */
	private void setupAreaSetting() {
		// Also reached from fetch and translation callbacks that may arrive after the fragment is
		// detached, when getString and the activity are unavailable.
		if (!isAdded()) return;

		LinearLayout jcc_pref_user_area = (LinearLayout)this.view.findViewById(R.id.jcc_pref_user_area);
		LinearLayout item_layout 		= (LinearLayout)this.view.findViewById(R.id.item_layout);

		// The area section is hidden when no data, or data of another type, was returned.
		if (this.response == null || this.response.get() == null || !(this.response.get() instanceof JCCJSONAreaSetting)) {
			jcc_pref_user_area.setVisibility(View.GONE);
			return;
		}

		//通常はJA, 翻訳文字列になる場合はTranslatedになる。
		this.json = this.jsonJa;
		if(didTranslate){
			this.json = this.jsonTranslated;
		}

		// JCDataの樋管
		setupRow(jcc_pref_user_area,
				 getString(R.string.jcc_preference_user_area_title),
				 JCCUserDefaults.getInstance().getJCCUserAreas(),
				 this.json.ixsavel_area,
				 (v) -> {
					// The lambda reads this.json at click time, so it passes whichever copy the
					// latest redraw selected.
					MainActivity activity = (MainActivity)getActivity();
					Objects.requireNonNull(activity).presentJCCAreaSettings(this.json.ixsavel_area);
				});

		// 地域ごとの樋管
		for (int i = 0; i < AppConfig.JCC_KEY_FOR_AREA_SETTINGS.length; i++) {
			String key = AppConfig.JCC_KEY_FOR_AREA_SETTINGS[i];
			// Keys without a group name get no row, and neither does any key when group_names is
			// absent.
			if (this.json.group_names == null || this.json.group_names.get("ixsavel_community_area_" + key) == null) continue;

			setupCommunitySettingRow(item_layout, key);
		}
	}

	/** JCCURLJSONAreaSettingAreaをLinearLayoutを元にしたRowをセットアップする */
	private void setupRow(LinearLayout parent, String title, List<String> values, Map<Integer, String> areas, final View.OnClickListener onClickListener) {
		// A missing area map hides the whole row.
		if (areas == null) {
			parent.setVisibility(View.GONE);
			return;
		}

		parent.setVisibility(View.VISIBLE);

		LinearLayout content_view 		= (LinearLayout)parent.findViewById(R.id.content_view);
		content_view.setOnClickListener(onClickListener);

		TextView header = (TextView)parent.findViewById(R.id.header);
		header.setText(title);

		TextView value = (TextView)parent.findViewById(R.id.value);

		List<String> selectedAreaNames = new ArrayList<String>();
		// With values ["2","5"] and areas {1=A, 2=B, 5=C}, the nested loops collect B and C in the
		// map's iteration order and the row reads "B,C". Values whose number matches no key are
		// ignored, and a value that is not a decimal integer makes Integer.parseInt throw
		// NumberFormatException.
		for (Map.Entry<Integer, String> area : areas.entrySet()) {
			for (String v : values) {
				// getKey() is an Integer compared with an int, so it is unboxed and compared by
				// number.
				if (area.getKey() != Integer.parseInt(v)) continue;

				selectedAreaNames.add(area.getValue());
			}
		}

		// An empty selection shows the no-area label instead of an empty string.
		String text = (selectedAreaNames.size() < 1) ? getString(R.string.jcc_preference_no_area_title) : StringUtils.join(selectedAreaNames, ",");
		value.setText(text);
	}

	/** 地域設定用のRowをセットアップする */
	private void setupCommunitySettingRow(LinearLayout parent, String key) {
		// A key without community data gets no row.
		final Map<Integer, String> data = this.json.getCommunityArea(key);
		if (data == null) return;

		final String title = this.json.group_names.get("ixsavel_community_area_" + key);
		Integer 	 value = JCCUserDefaults.getInstance().getJCCUserCommunityArea(key);

		// The row is looked up by its tag first, so redraws reuse the row made on an earlier pass
		// instead of adding a duplicate under item_layout.
		LinearLayout row = (LinearLayout)this.view.findViewWithTag("ixsavel_community_area_" + key);
		if (row == null) {
			LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
			row = (LinearLayout)inflater.inflate(R.layout.jcc_preference_user_area_item, null);
			row.setTag("ixsavel_community_area_" + key);
			parent.addView(row);
		}

		LinearLayout content_view   = (LinearLayout)row.findViewById(R.id.content_view);
		// The listener is reset on every redraw; it captures only the key, and the sheet reads
		// this.json when opened.
		content_view.setOnClickListener((v) -> {
			presentUserCommunityAreaActionSheet(key);
		});

		TextView header = (TextView)row.findViewById(R.id.header);
		header.setText(title);

		String name = getString(R.string.jcc_preference_no_area_title);
		// Shows the name of the first entry whose key equals the stored value; if none matches,
		// the no-area label stays.
		for (Map.Entry<Integer, String> area : data.entrySet()) {
			if (area.getKey().intValue() != value.intValue()) continue;

			name = area.getValue();
			break;
		}

		TextView v = (TextView)row.findViewById(R.id.value);
		v.setText(name);
	}

	/** Close用のボタンをセットアップする */
	private void setupModalCloseButton() {
		LinearLayout navigation 	= (LinearLayout)this.view.findViewById(R.id.navigation);
		LinearLayout right_button;

		// In Japanese locales there is no translate button, so the navigation's own right button
		// becomes the close button.
		if (AppUtil.isJapanese()) {
			View view 					= navigation.findViewById(R.id.right_button);
			right_button 				= (LinearLayout)navigation.findViewById(R.id.right_button);

			TextView text 				= (TextView)right_button.findViewById(R.id.title);
			text.setText(getString(R.string.title_for_close));
			right_button.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());
			right_button.setVisibility(View.VISIBLE);
		}
		else {
			// Otherwise the right button stays the translate button: the title and button weights
			// are adjusted, and a separate close button is inflated into right_layout.
			View navTitle				= navigation.findViewById(R.id.navigation_title);
			LinearLayout.LayoutParams titlelayout = (LinearLayout.LayoutParams)navTitle.getLayoutParams();
			titlelayout.weight 			= 0.80f;
			navTitle.setLayoutParams(titlelayout);

			right_button				= (LinearLayout)navigation.findViewById(R.id.right_button);
			LinearLayout.LayoutParams buttonlayout = (LinearLayout.LayoutParams)right_button.getLayoutParams();
			buttonlayout.weight 		= 1.00f;
			right_button.setLayoutParams(buttonlayout);

			// From here on right_button refers to a freshly inflated close button, not the
			// navigation's right button.
			right_button				= (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.navigation_right_button, null);

			TextView buttonText 		= (TextView)right_button.findViewById(R.id.title);
			buttonText.setText(getString(R.string.title_for_close));
			right_button.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());
			right_button.setVisibility(View.VISIBLE);
			right_button.setTag(CLOSE_BUTTON_TAG);

			LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			parentParams.weight = 1.00f;
			parentParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
			right_button.setLayoutParams(parentParams);

			//個別のレイアウトを除去
			LinearLayout nav_right_layout = (LinearLayout) navigation.findViewById(R.id.right_layout);
			LinearLayout.LayoutParams javaLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			javaLayoutParams.weight = 1.00f;
			nav_right_layout.setLayoutParams(javaLayoutParams);

			// setupTranslationButton calls this on every navigation setup and every translation
			// toggle, so the previous close button is removed by tag before the new one is added;
			// otherwise the buttons would pile up.
			View view = nav_right_layout.findViewWithTag(CLOSE_BUTTON_TAG);
			if(view != null) nav_right_layout.removeView(view);
			nav_right_layout.addView(right_button);
		}
	}

	/*
	 * Utility Functions
	 */
	
	/** 選択されている地域のKeyを取得する */
	private Integer getSelectedKey(String selected, Map<Integer, String> areas) {
		// Returns the key of the first entry whose name equals selected, so when two areas share a
		// name the first in iteration order wins.
		for (Map.Entry<Integer, String> area : areas.entrySet()) {
			if (!area.getValue().equals(selected)) continue;
			
			return area.getKey();
		}
		
		// Reached when no name matches, such as for the no-area label at picker index 0 unless an
		// area carries the same name; the caller then stores this value as the user's choice.
		return -9999;
	}
	
	/** 地域設定の表示リストを取得する */
	private String[] getDisplayedValues(Map<Integer, String> areas) {
		// Index 0 holds the no-area label, and entry k of the map's iteration order sits at index
		// k+1: {3=X, 7=Y} gives [no-area label, X, Y].
		String[] data 	= new String[areas.entrySet().size() + 1];
		data[0] 		= getString(R.string.jcc_preference_no_area_title);
		Integer index 	= 1;
		for (Map.Entry<Integer, String> area : areas.entrySet()) {
			data[index] = area.getValue();
			index ++;
		}
		
		return data;
	}

	/** Picker Action Sheetを表示 */
	private void presentPickerActionSheet(String title, String[] values, NumberPicker.OnScrollListener onScrollListener) {
		LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
		View v 					= inflater.inflate(R.layout.picker_action_sheet, null);
		// Tapping the sheet's background dismisses it, as does the close button.
		v.setOnClickListener(v1 -> hideActionSheet());

		TextView header = (TextView)v.findViewById(R.id.title);
		header.setText(title);

		ImageButton close_button = (ImageButton)v.findViewById(R.id.close_button);
		close_button.setOnClickListener((_v) -> {
			hideActionSheet();
		});

		NumberPicker picker = (NumberPicker)v.findViewById(R.id.picker);
		// Picker indices run from 0 to values.length - 1, one per label, and wrapping is off so
		// the wheel stops at both ends.
		picker.setMaxValue(values.length - 1);
		picker.setMinValue(0);
		picker.setDisplayedValues(values);
		picker.setFocusable(false);
		picker.setFocusableInTouchMode(false);
		picker.setWrapSelectorWheel(false);
		// The selection is reported only through this scroll listener, not through a value-change
		// listener.
		picker.setOnScrollListener(onScrollListener);

		// Kept so hideActionSheet can remove this exact view later.
		actionSheet = v;

		FrameLayout content = (FrameLayout)Objects.requireNonNull(getActivity()).findViewById(android.R.id.content);
		content.addView(actionSheet);
	}

	/** CommunityAreaように設定したアクションシートを表示 */
	private void presentUserCommunityAreaActionSheet(final String key) {
		// Labels come from this.json, so the picker lists translated names while translation is
		// shown, and getSelectedKey searches the same map, which keeps labels and keys in step.
		final Map<Integer, String> data = this.json.getCommunityArea(key);
		if (data == null) return;

		String title = getString(R.string.jcc_preference_user_community_area);
		if (this.json != null && this.json.group_names.get("ixsavel_community_area_" + key) != null) {
			title = this.json.group_names.get("ixsavel_community_area_" + key);
		}

		final String[] display_values = getDisplayedValues(data);
		presentPickerActionSheet(title, display_values, (picker, scrollState) -> {
			// Acting only when scrolling stops saves one value per gesture instead of one for
			// every position passed.
			if (scrollState != NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) return;

			Integer value 		 = getSelectedKey(display_values[picker.getValue()], data);
			JCCUserDefaults.getInstance().setJCCUserCommunityArea(value, key);
			// response is already set, so this redraws the rows with the new value without
			// fetching.
			setupLayout();
		});
	}

	/** アクションシートを隠す */
	private void hideActionSheet() {
		FrameLayout content = (FrameLayout)Objects.requireNonNull(getActivity()).findViewById(android.R.id.content);
		content.removeView(actionSheet);
		actionSheet = null;
	}

	/** アラートを隠す */
	private void hideAlert() {
		if (alert == null) return;

		FrameLayout content = (FrameLayout)Objects.requireNonNull(getActivity()).findViewById(android.R.id.content);
		content.removeView(alert);
		alert = null;
	}

	/** 翻訳ボタンをセットアップする */
	public void setupTranslationButton(){
		//翻訳ボタンのセットアップ。
		LinearLayout navigation = (LinearLayout)this.view.findViewById(R.id.navigation);
		View right_button = navigation.findViewById(R.id.right_button);

		// In a Japanese locale there is no translation, and setupModalCloseButton then reuses
		// right_button as the close button.
		if (AppUtil.isJapanese()) {
			right_button.setVisibility(View.GONE);
			setupModalCloseButton();
			return;
		}
		right_button.setVisibility(View.VISIBLE);
		right_button.setOnClickListener(v -> {
			// Taps are ignored until the first fetch has delivered jsonJa.
			if(jsonJa == null) return;
			if(this.didTranslate){
				undoTranslate();
			}else{
				startTranslate();
			}
		});

		//文字列設定
		TextView rbText = right_button.findViewById(R.id.title);
		rbText.setText(this.getString(R.string.jcc_translate_do_button));
		// The label switches to undo while translated text is displayed.
		if(this.didTranslate){
			rbText.setText(this.getString(R.string.jcc_translate_undo_button));
		}

		setupModalCloseButton();
	}

	//翻訳されていた場合はundoするだけ。
	public void undoTranslate(){
		// jsonTranslated and hasTranslate are kept, so translating again needs no new requests.
		this.didTranslate = false;
		setupAreaSetting();
		setupTranslationButton();
	}

	//翻訳を実行する。
	public void startTranslate(){
		// The indicator is hidden right away when cached results exist, or else by the chain's
		// final step on the handler.
		presentIndicator();

        if (this.hasTranslate) {
            this.didTranslate = true;
            hideIndicator();
            setupAreaSetting();
            setupTranslationButton();
            return;
        }
		// Starts the chain translateGroupNames, then translateIxsavelArea, then
		// translateCommunityArea(0), (1) and so on, each started from the previous step's
		// callback.
		translateGroupNames();
	}

	//翻訳開始1. GroupNames
	public void translateGroupNames(){
		Translation.TranslationTranslateArrayListener listener = new Translation.TranslationTranslateArrayListener(){
			@Override
			public void onSucceeded(List<String> xlated) {
                translatedGroupNames = xlated;
				translateIxsavelArea();
			}

			@Override
			public void onFailed(Exception e) {
				// The chain goes on even if this step fails; a failed step keeps the untranslated
				// names and is never retried.
				translatedGroupNames = jsonJa.getGroupNamesTranslateSources();
				translateIxsavelArea(); //例外でもとりあえず続ける
			}
		};
		// Sources are translated from Japanese into the language that
		// AppUtil.getMSTextTranslateLanguage returns.
		Translation.translateArray(listener, this.jsonJa.getGroupNamesTranslateSources(), "ja", AppUtil.getMSTextTranslateLanguage(), false);
	}

	//Groupnames時に失敗などはスルーするだけ
	public void translateIxsavelArea(){
		Translation.TranslationTranslateArrayListener listener = new Translation.TranslationTranslateArrayListener(){
			@Override
			public void onSucceeded(List<String> xlated) {
                translatedIxsavelArea = xlated;
				translateCommunityArea(0);
			}

			@Override
			public void onFailed(Exception e) {
				// As with the group names, a failure keeps the source strings so that positions
				// still line up.
				translatedIxsavelArea = jsonJa.getIxsavelAreaTranslateSources();
				translateCommunityArea(0);
			}
		};
		Translation.translateArray(listener, this.jsonJa.getIxsavelAreaTranslateSources(), "ja", AppUtil.getMSTextTranslateLanguage(), false);
	}


	//各地域のルート。
	public void translateCommunityArea(int i) {
        // An index past the last key yields null, which ends the chain in the same way as a key
        // with no sources.
        String groupName = (i < AppConfig.JCC_KEY_FOR_AREA_SETTINGS.length) ? AppConfig.JCC_KEY_FOR_AREA_SETTINGS[i] : null;
        List<String> words = (groupName == null) ? null : this.jsonJa.getCommunityAreaTranslateSources(groupName);
        // The chain ends at the first key whose sources are null, or after the last key of
        // JCC_KEY_FOR_AREA_SETTINGS.
        if (words == null) {

			//①できた翻訳を・・・
			this.didTranslate = true;

			//グループネームのリスト👇
            Log.e(AppUtil.getTag(),"translateCommunityArea: "+this.translatedGroupNames);
            Log.e(AppUtil.getTag(),"translateCommunityArea: "+this.translatedIxsavelArea);
            Log.e(AppUtil.getTag(),"translateCommunityArea: "+this.translatedCommunityArea);

			// Group names are written by key position: the name for
			// JCC_KEY_FOR_AREA_SETTINGS[index] comes from translatedGroupNames at the same index,
			// and keys without a group name are left as they are.
			for(int index=0; index<AppConfig.JCC_KEY_FOR_AREA_SETTINGS.length; index++){
                String key = AppConfig.JCC_KEY_FOR_AREA_SETTINGS[index];
                if (this.jsonTranslated.group_names == null || this.jsonTranslated.group_names.get("ixsavel_community_area_" + key) == null) continue;
                this.jsonTranslated.group_names.put("ixsavel_community_area_" + key, this.translatedGroupNames.get(index));
            }

            //ixsavel
            if(this.jsonTranslated.ixsavel_area != null){
                int sindex = 0;
                // Translated strings are paired with entries by position in the map's iteration
                // order and overwrite the values in place; jsonJa is untouched because
                // jsonTranslated is a separate copy.
                for (Map.Entry<Integer, String> area : this.jsonTranslated.ixsavel_area.entrySet()) {
                    area.setValue(this.translatedIxsavelArea.get(sindex));
                    sindex++;
                }
            }

            //community area
			for(int index=0; index<AppConfig.JCC_KEY_FOR_AREA_SETTINGS.length; index++){
				String key = AppConfig.JCC_KEY_FOR_AREA_SETTINGS[index];
                // The list for key index is the one appended by chain step index; the loop stops
                // at the first key without community data.
                Map<Integer, String> data = this.jsonTranslated.getCommunityArea(key);

				//方法等情報なし
                if(data == null) break;

				//データ取り出し
                int sindex = 0;
                for (Map.Entry<Integer, String> area : data.entrySet()) {
                    area.setValue(this.translatedCommunityArea.get(index).get(sindex));
                    sindex++;
                }
            }

            // The view work is posted to the handler instead of running in the callback;
            // setupAreaSetting checks isAdded itself, and the guard here does the same for the
            // button.
            this.handler.post(() -> {
                //②トランスレーション指示 (失敗等は無視する)
                this.hasTranslate = true;
                hideIndicator();
                setupAreaSetting();
                if (isAdded()) setupTranslationButton();
            });
			return;
        }

		//次のグループを翻訳へ。
        Translation.TranslationTranslateArrayListener listener = new Translation.TranslationTranslateArrayListener(){
            @Override
            public void onSucceeded(List<String> xlated) {
                //翻訳結果を格納して次に
                JCCPreferenceUserAreaFragment.this.translatedCommunityArea.add(xlated);
                translateCommunityArea(i+1);
            }

            @Override
            public void onFailed(Exception e) {
                // On failure the Japanese source words are stored, so that later positions stay
                // aligned.
                JCCPreferenceUserAreaFragment.this.translatedCommunityArea.add(words);
                translateCommunityArea(i+1);//今回だけスキップ。
            }
        };
        Translation.translateArray(listener, words, "ja", AppUtil.getMSTextTranslateLanguage(), false);
	}
}
