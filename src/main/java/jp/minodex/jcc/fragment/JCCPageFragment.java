/*
 * Builds this screen's tab pager from a cached icon response. Each icon becomes a category page or
 * an external-link web tab. Configured web tabs are slotted in by their 1-based order key, and an
 * optional link tab follows the icons. When authentication is required, a password form is shown
 * instead of the pages. A successful login stores the password, checks for the link tab, fetches
 * the tabs again and rebuilds the pager. After each rebuild, a delayed task can follow the stored
 * push intent. It selects the tab for a category id and shows an emergency text as an overlay on
 * the activity's content frame. The first-boot help uses the same kind of overlay.
 */
package jp.minodex.jcc.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCPageAdapter;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.application.JCCUtils;
import jp.minodex.jcc.json.emergency_list.JCCJSONEmergencyList;
import jp.minodex.jcc.json.emergency_list.component.JCCJSONEmergencyListComponentEmergency;
import jp.minodex.jcc.json.icons.JCCJSONIcons;
import jp.minodex.jcc.json.icons.component.JCCJSONIconsComponentIcon;
import jp.minodex.jcc.json.web_tab.component.JCCJSONWebTabComponent;
import jp.minodex.jcc.net.JCCAuthFetcher;
import jp.minodex.jcc.net.JCCFetcher;
import jp.minodex.jcc.net.JCCHttpClient;
import jp.minodex.jcc.net.JCCPageFetcher;
import jp.minodex.jcc.net.JCCResponse;
import jp.minodex.jcc.net.JCCURLParameterFactory;
import jp.minodex.jcc.net.JCCURLStringFactory;
import jp.minodex.jcc.view.JCCPager;
import jp.minodex.jcc.view.JCCPagerTabStrip;
import jp.ixsavel.jcsmart.MainActivity;

public class JCCPageFragment extends JCCBaseFragment {

  private static final String TAG = "JCCPageFragment";

  /**
   * Set by updatePages. onResume rebuilds the pager from it, and indexForSID maps a pushed
   * category id to a tab from it.
   */
  private JCCResponse response;
  private JCCPageAdapter adapter;
  private JCCPager pager;
  private JCCPagerTabStrip tabs;
 	private LinearLayout authForm;
 	/**
 	 * Each entry's order key is the 1-based tab position it should take. The setters must run
 	 * before updatePages, because the flags and this array are only read while the tabs are built.
 	 */
 	private JCCJSONWebTabComponent[] webTabs;
 	
 	private Bitmap helpImage;
 	private FrameLayout help;
 	private LinearLayout alert;


	private Boolean hasAreaSetting = false;
	private Boolean hasLink = false;
	private Boolean hasAuth = false;
	private Boolean isAuthenticated = false;
	/**
	 * False while an emergency overlay is up. hideAlert and onPause set it back to true. It stops
	 * an eid-based fetch from opening a second alert.
	 */
	private Boolean canShowEmergency = true;
	/**
	 * Saved in onPause, but updatePages resets it to 0 on every rebuild.
	 */
	private int selectedTabPosition = 0;

	private Handler handler;
	/**
	 * True while a delayed auto-transition is pending, so repeated rebuilds within 1.5 s post only
	 * one task.
	 */
	private boolean isDelaying;

	private String password;
	/**
	 * Kept so the next presentAuthForm can detach it, which leaves at most one watcher on the
	 * password field.
	 */
	private TextWatcher attachedAuthTextWatcher;

  public static JCCPageFragment newInstance() {
    return new JCCPageFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.jcc_page_fragment, null);
    
  	if(JCCUserDefaults.getInstance().getJCCStation() != null) {
  		view.setBackgroundColor(JCCUtils.getColor("APP_JCC_TAB_BACKGROUND_COLOR_NORMAL"));
  	}
  	
		// Created on the main thread in onCreateView, so the delayed auto-transition runs on the
		// UI thread.
		handler = new Handler();
		authForm = (LinearLayout) view.findViewById(R.id.auth_form);
		
		isDelaying = false;
		return view;
  }

	@Override
	public void onResume() {
		super.onResume();

		// The help flag only becomes true in hideHelp. While the runtime permission alert is
		// showing, help is skipped, and it is tried again on the next resume.
		if (!UserDefaults.getInstance().getHelpOnFirstBoot()) {
			boolean isShowingRuntimePermissionAlert = ((MainActivity) getActivity()).isShowingRuntimePermissionAlert;
			if (!isShowingRuntimePermissionAlert) {
				presentHelp();
			}
		}

		// Authentication comes first. The cached response is not rebuilt into pages until
		// isAuthenticated is true.
		if (hasAuth && !isAuthenticated) {
			// 認証
			presentAuthForm();
		}
		else if (response != null) {
			updatePages(response);
		}
	}

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

	@Override
	public void onPause() {
		super.onPause();
		hideAlert();
		hideHelp();
		// Leaving the screen turns off push-driven tab changes and allows an emergency alert to
		// show again next time.
		MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(false);
		canShowEmergency = true;
		if (this.tabs != null) {
			this.selectedTabPosition = this.tabs.getSelectedPosition();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Does nothing unless auth is required and not yet done. It clears the field and disables the
	 * execute button until text is typed.
	 */
	public void presentAuthForm() {
		if (!hasAuth || isAuthenticated) {
			return;
		}

		authForm.setVisibility(View.VISIBLE);

    TextView title = (TextView) authForm.findViewById(R.id.navigation).findViewById(R.id.navigation_title).findViewById(R.id.title);
    title.setText(getString(R.string.jcc_auth_title));

		final Button authExecute = (Button) authForm.findViewById(R.id.execute);
		authExecute.setEnabled(false);
		
		TextWatcher authTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				password = s.toString();
				// A click listener is set on every non-empty edit. Each one replaces the last, so
				// a click always calls auth once with the latest password.
				if (password.length() > 0) {
					authExecute.setEnabled(true);
					authExecute.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							auth();
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					});
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		
		final EditText passwordText = (EditText) authForm.findViewById(R.id.password);
		// The old watcher is removed before the field is cleared, so the clear cannot fire a stale
		// watcher. The new watcher is added after the clear, so the clear does not fire it either.
		if (attachedAuthTextWatcher != null) {
			passwordText.removeTextChangedListener(attachedAuthTextWatcher);
		}
		passwordText.setText("");
		passwordText.addTextChangedListener(authTextWatcher);
		attachedAuthTextWatcher = authTextWatcher;
	}

	/**
	 * Sends the typed password. The AuthListener decides what happens next: onNeeded shows the
	 * form again, and onCompleted goes on to doneAuth. The FetchListener here only hides the
	 * indicator or logs.
	 */
	private void auth() {
		JCCAuthFetcher auth = new JCCAuthFetcher(this, new JCCPageFetcher.FetchListener() {
			@Override
			public void onSucceeded(JCCResponse response) {
				hideIndicator();
			}

			@Override
			public void onFailed(Exception e) {
				Log.e(AppUtil.getTag(), (e == null) ? "No exception" : ((e.getMessage() == null) ? "No message." : e.getMessage()));
			}

			@Override
			public void onAreaSettingChecked(Boolean hasAreaSetting) {
			}

			@Override
			public void onAuthenticated() {
			}

			@Override
			public void onLinkChecked(Boolean hasLink) {
			}

			@Override
			public void onAuthNeeded() {
			}
		});
	
		auth.auth(this.password, new JCCAuthFetcher.AuthListener() {
			@Override
			public void onNeeded() {
				hasAuth = true;
				presentAuthForm();
			}
			
			@Override
			public void onCompleted() {
				doneAuth();
			}
		});
	}

	/**
	 * Sets both flags so onResume no longer shows the form, and saves the password. It then loads
	 * the link flag and the tabs, and onSucceeded hides the form and rebuilds the pager.
	 */
	private void doneAuth() {
		// 認証済み
		hasAuth = true;
		isAuthenticated = true;

		// パスワードの保存
		JCCUserDefaults.getInstance().setJCCAuthenticatePassword(this.password);
		
		JCCPageFetcher fetcher = new JCCPageFetcher(this, new JCCPageFetcher.FetchListener() {
			@Override
			public void onSucceeded(JCCResponse response) {
				authForm.setVisibility(View.GONE);
				hideIndicator();
				updatePages(response);
			}

			@Override
			public void onFailed(Exception e) {
				Log.e(AppUtil.getTag(), (e == null) ? "No exception" : ((e.getMessage() == null) ? "No message." : e.getMessage()));
				hideIndicator();
			}

			@Override
			public void onAreaSettingChecked(Boolean hasAreaSetting) {
			}

			@Override
			public void onAuthenticated() {
				hideIndicator();
			}

			@Override
			public void onLinkChecked(Boolean hasLink) {
				JCCPageFragment.this.hasLink = hasLink;
			}

			@Override
			public void onAuthNeeded() {
			}
		});

		// fetchTabs is started from the link check's callback, so the tab request always follows
		// the link check.
		fetcher.checkHasHasLink(result -> fetcher.fetchTabs());
	}

	public void updatePages(JCCResponse response) {
		updatePages(response, false);
	}

  /**
   * Tab order example: web tabs with keys 1 and 3, and icons A and B. tabIndex starts at 1. Key 1
   * is placed, tabIndex becomes 2, A follows and it becomes 3. Key 3 is placed, it becomes 4, and
   * B makes it 5. The result is W1, A, W3, B.
   */
  public void updatePages(JCCResponse response, boolean resetPageAdapter) {
  	// Fetch callbacks can arrive after the fragment is detached. Then the child fragment manager
  	// and resources cannot be used, so the rebuild is skipped.
  	if (!isAdded()) {
  		return;
  	}
  	
    hideIndicator();

		this.response = response;

		authForm.setVisibility(View.GONE);

    List<JCCBaseFragment> fragments = new ArrayList<JCCBaseFragment>();
    // A one-element array used as a mutable counter, so addWebTab can advance the same position
    // that this loop advances.
    final Integer[] tabIndex = new Integer[]{1};
    // The response payload is assumed to be a JCCJSONIcons; any other type makes this cast throw.
    JCCJSONIcons icons = (JCCJSONIcons) response.get();
    if (icons.ixsavel_icons != null) {
      for (JCCJSONIconsComponentIcon icon : icons.ixsavel_icons) {
      	// webtab
      	addWebTab(fragments, tabIndex);
      	// 追加した外部リンクかどうか
      	if (icon.s_link_url != null && icon.s_link_url.length() > 0) {
        	Bundle args = new Bundle();
        	args.putString("url_string", icon.s_link_url);
        	args.putString("navigation_title_text", "");
        	args.putBoolean("can_display_navigation", false);
        	// The in-page navigator is shown only when s_navi_button is exactly 1.
        	args.putBoolean("can_display_navigator", (icon.s_navi_button == 1));

      		JCCWebTabFragment fragment = JCCWebTabFragment.newInstance();
      		fragment.setTitle(icon.s_category_nm);
        	fragment.setArguments(args);

      		fragments.add(fragment);

        	tabIndex[0]++;
      	}
      	else {
          JCCPageContainer fragment = JCCPageContainer.newInstance();
      		fragment.setTitle(icon.s_category_nm);
      		fragment.getFirst().setTitle(icon.s_category_nm);
          fragment.getFirst().URLString = JCCURLStringFactory.JCCCategoryTop();
          fragment.getFirst().parameter = JCCURLParameterFactory.JCCCategoryTop(icon.s_category_id);
          fragment.getFirst().hasTab = false;
          // The category page uses a WebView only when webview_flg is 1.
          fragment.getFirst().asWebView = (icon.webview_flg == 1);
          fragments.add(fragment);

          tabIndex[0]++;
      	}
      }
    }
    
    // webtab
		addWebTab(fragments, tabIndex);

    // リンク
    if (hasLink) {
      JCCLinkContainer fragment = JCCLinkContainer.newInstance();

      fragment.setTitle(getResources().getString(R.string.jcc_link_title));
      fragment.getFirst().setTitle(getResources().getString(R.string.jcc_link_title));

      // getAppID is checked for null first, so equals is never called on null. For this app id,
      // both titles use the alternate link title.
      if (JCCUtils.getAppID()!=null && JCCUtils.getAppID().equals("koga")) {
          fragment.setTitle(getResources().getString(R.string.jcc_ex_link_title));
          fragment.getFirst().setTitle(getResources().getString(R.string.jcc_ex_link_title));
      }

      fragments.add(fragment);

    	tabIndex[0]++;
    }
    
    // webtab
		addWebTab(fragments, tabIndex);
		// webtab
		addWebTab(fragments, tabIndex);

		adapter = new JCCPageAdapter(getChildFragmentManager(), fragments);

		pager = (JCCPager) view.findViewById(R.id.pager);
		// With saving disabled, the pager does not restore its own page, and the rebuild below
		// always starts on the first tab.
		pager.setSaveEnabled(false);

		// Converts a 4 dp margin to pixels; at a density of 2.0 that gives 8 px.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));

		pager.setAdapter(adapter);

		tabs = (JCCPagerTabStrip) view.findViewById(R.id.tabs);
		tabs.setAllCaps(false);
		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// State 0 is ViewPager.SCROLL_STATE_IDLE. When scrolling settles or a page is
				// selected, the adapter's current fragment gets onPause if it is a web tab.
				if (state == 0) {
					if (adapter.getCurrentFragment() instanceof JCCWebTabFragment) {
						((JCCWebTabFragment) adapter.getCurrentFragment()).onPause();
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (adapter.getCurrentFragment() instanceof JCCWebTabFragment) {
					((JCCWebTabFragment) adapter.getCurrentFragment()).onPause();
				}

			}
		});

		// Every rebuild starts on tab 0, which overwrites the position saved in onPause.
		this.selectedTabPosition = 0;
		pager.setCurrentItem(0);
		tabs.setSelectedPosition(this.selectedTabPosition);

		// The 1500 ms delay gives the new pager time before doAutoTransition moves it.
		if (!isDelaying) {
			isDelaying = true;
			handler.postDelayed(new Runnable() {
				public void run() {
					isDelaying = false;

					// The fragment may have been detached during the delay, and doAutoTransition
					// needs its resources and activity.
					if (!isAdded()) {
						return;
					}

					if(!AppUtil.willDoAutoTransition()){
						return;
					}

					doAutoTransition();
				}
			}, 1500);
		}
  }

  
  /**
   * Adds every web tab whose order key equals the current position, then advances the position.
   * The array is scanned once in stored order. With keys 5 then 4 and tabIndex 4, key 5 is skipped
   * and key 4 is added; only a later call places key 5.
   */
  private void addWebTab(List<JCCBaseFragment> fragments, final Integer[] tabIndex) {
		// webtab
		if (this.webTabs == null || this.webTabs.length == 0) {
			return;
		}
		for (int i = 0; i < this.webTabs.length; i++) {
			JCCJSONWebTabComponent webTab = this.webTabs[i];
			// Integer.valueOf is unboxed for ==, so the values are compared, not Integer
			// references.
			if (Integer.valueOf(webTab.getOrder_key()) == tabIndex[0]) {
				Bundle args = new Bundle();
				args.putString("url_string", webTab.getUrl());
				args.putString("navigation_title_text", webTab.getName());
				JCCWebTabFragment fragment = JCCWebTabFragment.newInstance();
				fragment.setTitle(webTab.getName());
				fragment.setArguments(args);

				fragments.add(fragment);

				tabIndex[0]++;
			}
		}
  }

	public JCCPageAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Does nothing unless the stored push intent has extras. Otherwise it may show an alert, move
	 * to a tab and fetch an emergency text.
	 */
	public void doAutoTransition() {
		// 自動タブ選択
		Log.e(TAG, "doAutoTransition: A");
		if (MainApplication.getInstance().getJccGCMIntent() == null || MainApplication.getInstance().getJccGCMIntent().getExtras() == null) {
			return;
		}

		Log.e(TAG, "doAutoTransition: B");
		Bundle extras = MainApplication.getInstance().getJccGCMIntent().getExtras();

		String emergency = extras.getString("detail");
		// A pushed detail text is shown directly. It also skips the eid fetch below, because that
		// fetch needs emergency to be null.
		if (emergency != null) {
      presentEmergencyAlert(emergency);
		}

		Log.e(TAG, "doAutoTransition: C");
		// Jumps to the category's tab. When no tid accompanies the sid, push-driven tab changes
		// are then switched off.
		if (extras.getString(getString(R.string.gcm_key_for_sid)) != null) {
			pager.setCurrentItem(indexForSID(), true);
			if (extras.getString(getString(R.string.gcm_key_for_tid)) == null) {
				MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(false);
			}
		}

		Log.e(TAG, "doAutoTransition: D");
		String eid = extras.getString(getString(R.string.gcm_key_for_eid));
		// 自動詳細表示
		if (eid != null && canShowEmergency && (emergency == null)) {
			// For example, eid "41" becomes "42". A non-numeric eid makes Integer.valueOf throw
			// here.
			String targeEmergencyId = String.valueOf(Integer.valueOf(eid) + 1); // PUSHのIDに1を加えて検索用のIDにする
			JCCEmergencyFetcher fetcher = new JCCEmergencyFetcher(this, targeEmergencyId, new JCCEmergencyFetcher.FetchListener() {
				@Override
				public void onFailed(Exception e) {

				}

				@Override
				public void onSucceeded(String target) {
					Log.e(AppUtil.getTag(), target);
					// An empty string means no list item had the requested id.
					if (target.length() == 0) {
						return;
					}
					presentEmergencyAlert(target);
				}
			});

			fetcher.fetch();
		}
	}

	/**
	 * Returns the tab position of the matching icon, counting the web tabs that updatePages puts
	 * before it. If no category id matches, the result is one past the last icon. It returns 0
	 * with no cached response, no icon list or no sid.
	 */
	private int indexForSID() {
		// Assumes the push intent and its extras are non-null; doAutoTransition checks this before
		// calling.
		Bundle extras = MainApplication.getInstance().getJccGCMIntent().getExtras();

		String sid = extras.getString(getString(R.string.gcm_key_for_sid));

		JCCResponse response = this.response;
		if (response == null || response.get() == null || sid == null) {
			return 0;
		}

		// レスポンスのカテゴリIDからタブ位置を求める
		JCCJSONIcons icons = ((JCCJSONIcons) response.get());
		if (icons.ixsavel_icons == null) {
			return 0;
		}

		// Example: web tabs with keys 1 and 3, icons A (id 10) and B (id 20), sid "20". Before A,
		// key 1 moves index to 1, and A then makes it 2. Before B, key 3 moves it to 3, and B
		// matches. The result, 3, is B's slot in W1, A, W3, B.
		int index = 0;
		for (JCCJSONIconsComponentIcon icon : icons.ixsavel_icons) {
			for (int i = 0; this.webTabs != null && i < this.webTabs.length; i++) {
				if (Integer.valueOf(this.webTabs[i].getOrder_key()) == index + 1) index++;
			}
			// The comparison ignores case and is made against the id in string form.
			if (sid.equalsIgnoreCase(String.valueOf(icon.s_category_id))) {
				break;
			}
			index++;
		}

		return index;
	}
	
	/**
	 * Clears other modals and notifications first, then adds the alert view on top of the
	 * activity's content frame. Only the view held in alert is removed by hideAlert.
	 */
	private void presentEmergencyAlert(String detail) {
		this.canShowEmergency = false;

		((MainActivity)getActivity()).clearModalAndNotificationAll();

		LayoutInflater inflater = getActivity().getLayoutInflater();
    alert = (LinearLayout) inflater.inflate(R.layout.jcc_fancybox, null);
    ImageButton hideButton = (ImageButton) alert.findViewById(R.id.close_button);
    hideButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
		  	hideAlert();
      }
    });

    TextView label = (TextView) alert.findViewById(R.id.text);
		label.setText(detail);

		((FrameLayout) getActivity().findViewById(android.R.id.content)).addView(alert);
	}

	/**
	 * Null-safe. Nulling the field makes repeated calls, such as the one in onPause, do nothing.
	 */
	public void hideAlert() {
		if (alert == null) {
			return;
		}
		this.canShowEmergency = true;
		((FrameLayout) getActivity().findViewById(android.R.id.content)).removeView(alert);
		alert = null;
	}
	
	private void presentHelp() {
		// Sends an analytics event for the help screen before the overlay is built.
		AppUtil.gaiSend(getActivity(), "トップ：ヘルプ画面");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		help = (FrameLayout) inflater.inflate(R.layout.home_help, null);

		Gallery gallery = (Gallery) help.findViewById(R.id.gallery);
		ImageButton hideButton = (ImageButton) help.findViewById(R.id.close_button);

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		hideButton.setOnClickListener(new View.OnClickListener() {
      	@Override
        public void onClick(View v) {
      		hideHelp();
        }
      });

		gallery.setSpacing(0);
		gallery.setAdapter(new HelpAdapter(getActivity()));

		((FrameLayout) getActivity().findViewById(android.R.id.content)).addView(help);
	}

	/**
	 * Closing the help, including the close done by onPause, marks it as seen, so it is not shown
	 * again.
	 */
	private void hideHelp() {
		if (help == null) {
			return;
		}

		UserDefaults.getInstance().setHelpOnFirstBoot(true);
		((FrameLayout) getActivity().findViewById(android.R.id.content)).removeView(help);
		help = null;
	}


	/**
	 * Supplies one page per entry in images to the help gallery, with a single image at present.
	 */
	private class HelpAdapter extends BaseAdapter {
		final private Integer[] images = new Integer[] { R.drawable.help_page1 };
		
		private LayoutInflater inflater = null;

		public HelpAdapter(Context c) {
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			if (this.images != null) {
				return this.images.length;
			}
			return 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;

			if (convertView == null) {
				v = inflater.inflate(R.layout.home_help_image, parent, false);
			} else
				v = convertView;

			// The bitmap is decoded again on every getView call. The field holds it only until the
			// image view takes it.
			helpImage = BitmapFactory.decodeResource(getResources(), images[position]);

			ImageView imageView = (ImageView) v;
			// リサイクル対策
			imageView.setImageDrawable(null);
			imageView.setImageBitmap(null);
			imageView.setImageBitmap(helpImage);

			// リサイクル対策
			helpImage = null;

			return v;
		}
	}

    /**
     * Fetches the whole emergency list on a worker thread and finds the entry with the target id.
     * It posts the result, or the error, through a Handler bound to the constructing thread, which
     * is the main thread when called from doAutoTransition.
     */
    private static class JCCEmergencyFetcher {

    	private JCCBaseFragment fragment;
    	private FetchListener listener;
    	private String target;
        protected final Handler handler = new Handler();

        public JCCEmergencyFetcher(JCCBaseFragment fragment, String target, FetchListener listener) {
            this.fragment = fragment;
            this.target = target;
        	this.listener = listener;
        }
        
        public void fetch() {
            final String URLString = JCCURLStringFactory.JCCEmergencyList();
            final String parameter = JCCURLParameterFactory.JCCEmergencyList();

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The indicator is shown through the handler because the fetch work itself
                    // runs on a separate thread.
                    fragment.presentIndicator();

                }
            });

            new Thread(new Runnable() {
            	@Override
            	public void run() {
            		try {
            		    String r = JCCHttpClient.post(URLString, parameter);
            		    
            		    // Every "[]" outside strings becomes null before Gson parses it. An empty
            		    // emergency list therefore leaves ixsavel_emergency null, the loop below
            		    // throws, and onFailed is posted instead of onSucceeded.
            		    r = JCCFetcher.emptyArraysToNull(r);

                        final JCCJSONEmergencyList response = new Gson().fromJson(r, JCCJSONEmergencyList.class);

                        // Stays empty if no entry matches, which onSucceeded in doAutoTransition
                        // treats as nothing to show.
                        String detail = "";

                        for(JCCJSONEmergencyListComponentEmergency item:response.ixsavel_emergency){
                            // target is parsed on each pass. A non-numeric value throws and ends
                            // up in onFailed.
                            if(Integer.valueOf(target).intValue() == item.emergency_id){
                                detail = item.top_info_text;
                                break;
                            }
                        }

                        // A final local copy for the posted Runnable; it hides the target field.
                        final String target = detail;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSucceeded(target);
                                fragment.hideIndicator();
                            }
                        });
            		} catch (final Exception e) {
            			Log.e(AppUtil.getTag(), "Exception occured.", e);
        				handler.post(new Runnable() {
        					@Override
        					public void run() {
        						listener.onFailed(e);
        						fragment.hideIndicator();
        					}
        				});
            		}
            	}
            }).start();
        }
           
        public interface FetchListener {
            public void onSucceeded(String json);
            public void onFailed(Exception e);
        }
    }

	public void setHasAreaSetting(Boolean hasAreaSetting) {
		this.hasAreaSetting = hasAreaSetting;
	}

	public void setHasLink(Boolean hasLink) {
		this.hasLink = hasLink;
	}

	public void setIsAuthenticated(Boolean isAuthenticated) {
		this.isAuthenticated = isAuthenticated;
	}

	public void setHasAuth(Boolean hasAuth) {
		this.hasAuth = hasAuth;
	}

	/**
	 * Stored as given and read on the next updatePages. The array also decides the tab offsets
	 * computed in indexForSID.
	 */
	public void setWebTabs(JCCJSONWebTabComponent[] webTabs) {
		this.webTabs = webTabs;
	}
}
