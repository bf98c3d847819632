/*
 * Edits the user's safety-registration profile: family and given names, optional alternate names,
 * gender, and a group code, all stored in the UserDefaults singleton. onCreateView reads the
 * fragment arguments, fills the form from stored values, and then sets up the navigation bar. A
 * shared TextWatcher on the two required name fields re-checks the done and send buttons after
 * every edit. Done saves the fields and backs out, and can ask the main activity to reopen
 * enrollment. A group code, created here or passed in the arguments, replaces a different stored
 * code only after the user accepts an alert that is laid over the activity's content frame.
 */
package jp.minodex.guide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.URLEncoder;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.R;

public class SafetyEditFragment extends BaseContainerFragment {
	
	/**
	 * When true, both the back button and done ask the main activity to present enrollment again
	 * after backing out, passing sectionString and place through unchanged.
	 */
	private boolean willCallbackPresentSafetyEnroll;
	/**
	 * Taken from the arguments and offered on every resume until clearReceivedGroupCode runs,
	 * which happens whichever button the user presses on the overwrite alert.
	 */
	private String receivedGroupCode;
	
	private EditText familyName;
	private EditText givenName;
	private EditText alternateFamilyName;
	private EditText alternateGivenName;
	/**
	 * View id of the checked gender radio button, written by the group's listener; it keeps its
	 * default until some button is checked.
	 */
	private int genderId;
	
	private View view;
	private String navigationTitleText;
	private String sectionString;
	private Place place;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read again each time the view is created, so removing
		// "received_group_code" from them keeps a recreated view from offering that code a second
		// time.
		if (getArguments() != null) {
			willCallbackPresentSafetyEnroll = getArguments().getBoolean("will_callback_present_safety_enroll");
			receivedGroupCode = getArguments().getString("received_group_code");
			sectionString = getArguments().getString("section_string");
			place = (Place) getArguments().getParcelable("place");
		}
		
		view = inflater.inflate(R.layout.safety_edit_fragment, null);
		
		// A touch anywhere on the form background asks the root view for focus; returning false
		// leaves the touch to normal handling.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				view.requestFocus();
				return false;
			}
		});
		
		// setupForm runs first so the name fields already hold their stored values when
		// setupNavigation decides whether done is enabled.
		setupForm();
		setupNavigation();
		
		return view;
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		
		// A code passed in the arguments is offered as a replacement for the stored one each time
		// the screen resumes, until the user accepts or cancels it.
		if (receivedGroupCode != null) {
			presentOverwriteGroupCodeAlert(receivedGroupCode);
		}
	}
	
	@Override
	public void onPause() {		
		super.onPause();
		
		// The alert is attached to the activity's content frame, not to this fragment's view, so
		// it is taken down here when the fragment pauses.
		hideAlert();
	}
	
	@Override
	public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isOnline) {
	}
	
	// =========================================================================
	// Private methods
	// =========================================================================
	
	private void setupNavigation() {
		LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);
		
		View navigationTitle = navigation.findViewById(R.id.navigation_title);
		navigationTitleText = getString(R.string.safety_edit_initial_title_label);
		((TextView) navigationTitle.findViewById(R.id.title)).setText(navigationTitleText);
		
		View navigationLeftButton = navigation.findViewById(R.id.left_button);
		((TextView) navigationLeftButton.findViewById(R.id.title)).setText(getString(R.string.safety_edit_navigation_left_label));
		// Backs out first and then, if requested, presents enrollment; nothing typed on this
		// screen is saved on this path.
		navigationLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// システムの "戻る" ボタンと同じ振る舞いをさせる
				AppConfig.getInstance().getMainActivity().onBackPressed();
				
				if (willCallbackPresentSafetyEnroll) {
					AppConfig.getInstance().getMainActivity().presentSafetyEnroll(false, sectionString, place);
				}
			}
		});
		
		// Done depends on the form contents, so its state is set here and again on every text
		// change in a required field.
		updateDoneButtonState();
	}
	
	private void setupForm() {
		View familyNameLayout = view.findViewById(R.id.family_name);
		((TextView) familyNameLayout.findViewById(R.id.label)).setText(Html.fromHtml(getString(R.string.safety_edit_family_name)));
		familyName = (EditText) familyNameLayout.findViewById(R.id.edit);
		if (UserDefaults.getInstance().getSafetyFamilyName() != null) {
			familyName.setText(UserDefaults.getInstance().getSafetyFamilyName());
		}
		// Removing before adding leaves exactly one watcher attached when setupForm runs again on
		// the same EditText, as it does from enrollGroupCode.
		familyName.removeTextChangedListener(textWatcher);
		familyName.addTextChangedListener(textWatcher);
		
		View givenNameLayout = view.findViewById(R.id.given_name);
		((TextView) givenNameLayout.findViewById(R.id.label)).setText(Html.fromHtml(getString(R.string.safety_edit_given_name)));
		givenName = (EditText) givenNameLayout.findViewById(R.id.edit);
		if (UserDefaults.getInstance().getSafetyGivenName() != null) {
			givenName.setText(UserDefaults.getInstance().getSafetyGivenName());
		}
		givenName.removeTextChangedListener(textWatcher);
		givenName.addTextChangedListener(textWatcher);
		
		View alternateFamilyNameLayout = view.findViewById(R.id.alternate_family_name);
		((TextView) alternateFamilyNameLayout.findViewById(R.id.label)).setText(Html.fromHtml(getString(R.string.safety_edit_alternative_family_name)));
		alternateFamilyName = (EditText) alternateFamilyNameLayout.findViewById(R.id.edit);
		if (UserDefaults.getInstance().getSafetyAlternateFamilyName() != null) {
			alternateFamilyName.setText(UserDefaults.getInstance().getSafetyAlternateFamilyName());
		}
		// The alternate-name rows stay hidden unless AppUtil.isJapanese() is true, but their
		// stored values are still loaded into the fields.
		if (!AppUtil.isJapanese()) {
			alternateFamilyNameLayout.setVisibility(View.GONE);
		}
		
		View alternateGivenNameLayout = view.findViewById(R.id.alternate_given_name);
		((TextView) alternateGivenNameLayout.findViewById(R.id.label)).setText(Html.fromHtml(getString(R.string.safety_edit_alternative_given_name)));
		alternateGivenName = (EditText) alternateGivenNameLayout.findViewById(R.id.edit);
		if (UserDefaults.getInstance().getSafetyAlternateGivenName() != null) {
			alternateGivenName.setText(UserDefaults.getInstance().getSafetyAlternateGivenName());
		}
		if (!AppUtil.isJapanese()) {
			alternateGivenNameLayout.setVisibility(View.GONE);
		}
		
		View genderLayout = view.findViewById(R.id.gender);
		((TextView) genderLayout.findViewById(R.id.label)).setText(Html.fromHtml(getString(R.string.safety_edit_gender)));
		RadioGroup genderGroup = (RadioGroup) genderLayout.findViewById(R.id.gender_group);
		// The listener is attached before the stored sex is applied, so checking a button below
		// also writes its id into genderId.
		genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				genderId = checkedId;
			}
		});
		// Stored sex 0 selects the male button and 1 the female; any other value leaves both
		// unchecked.
		if (UserDefaults.getInstance().getSafetySex() == 0) {
			((RadioButton) genderLayout.findViewById(R.id.gender_male)).setChecked(true);
		} else if (UserDefaults.getInstance().getSafetySex() == 1) {
			((RadioButton) genderLayout.findViewById(R.id.gender_female)).setChecked(true);
		}
		
		// The group code label is shown only when a code is stored; nothing in setupForm hides it
		// again.
		if (UserDefaults.getInstance().getSafetyGroupCode() != null) {
			TextView groupCodeView = (TextView) view.findViewById(R.id.group_code_view);
			groupCodeView.setText(UserDefaults.getInstance().getSafetyGroupCode());
			groupCodeView.setVisibility(View.VISIBLE);
		}
		
		ImageButton createGroupCodeButton = (ImageButton) view.findViewById(R.id.create_group_code_button);
		createGroupCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.gaiSend(getActivity(), "安否登録：コード作成");
				createGroupCode();
			}
		});
		
		updateSendGroupCodeButtonState();
		
		// This and the three link handlers below each push a BrowserFragment into
		// R.id.fragment_container with a URL and a navigation title; they differ only in where the
		// URL comes from and which title string is used.
		LinearLayout aboutGroupCodeButton = (LinearLayout) view.findViewById(R.id.about_group_code_button);
		aboutGroupCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bundled asset path is passed through AppUtil.i18nAssetURL together with the
				// activity before it is handed to the browser.
				String aboutGroupCodeURLString = AppUtil.i18nAssetURL("file:///android_asset/group_code.html", getActivity());
				
				Bundle arguments = new Bundle();
				arguments.putString("url_string", aboutGroupCodeURLString);
				arguments.putString("navigation_title_text", getString(R.string.safety_edit_about_group_code));
				BrowserFragment browserFragment = new BrowserFragment();
				browserFragment.setArguments(arguments);
				
				pushFragment(browserFragment, R.id.fragment_container, true);
			}
		});
		
		TextView linkGooglePersonFinder = (TextView) view.findViewById(R.id.safety_edit_link_google_person_finder);
		linkGooglePersonFinder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String urlString = URLStringFactory.URLStringForSafetyEditLinkOfGooglePersonFinder();
				
				Bundle arguments = new Bundle();
				arguments.putString("url_string", urlString);
				arguments.putString("navigation_title_text", getString(R.string.safety_edit_link_google_person_finder));
				BrowserFragment browserFragment = new BrowserFragment();
				browserFragment.setArguments(arguments);
				
				pushFragment(browserFragment, R.id.fragment_container, true);
			}
		});
		
		TextView linkAboutGooglePersonFinder = (TextView) view.findViewById(R.id.safety_edit_link_about_google_person_finder);
		linkAboutGooglePersonFinder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String urlString = URLStringFactory.URLStringForSafetyEditLinkOfAboutGooglePersonFinder();
				
				Bundle arguments = new Bundle();
				arguments.putString("url_string", urlString);
				arguments.putString("navigation_title_text", getString(R.string.safety_edit_link_about_google_person_finder));
				BrowserFragment browserFragment = new BrowserFragment();
				browserFragment.setArguments(arguments);
				
				pushFragment(browserFragment, R.id.fragment_container, true);
			}
		});
		
		TextView linkGoogleTermOfUse = (TextView) view.findViewById(R.id.safety_edit_link_google_term_of_use);
		linkGoogleTermOfUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String urlString = URLStringFactory.URLStringForSafetyEditLinkOfGoogleTermOfUse();
				
				Bundle arguments = new Bundle();
				arguments.putString("url_string", urlString);
				arguments.putString("navigation_title_text", getString(R.string.safety_edit_link_google_term_of_use));
				BrowserFragment browserFragment = new BrowserFragment();
				browserFragment.setArguments(arguments);
				
				pushFragment(browserFragment, R.id.fragment_container, true);
			}
		});
	}
	
	/**
	 * Enabled only when both required names are filled and a group code is stored; otherwise it
	 * shows the normal image and drops its click listener so taps do nothing.
	 */
	private void updateSendGroupCodeButtonState() {
		ImageButton sendGroupCodeButton = (ImageButton) view.findViewById(R.id.send_group_code_button);
		if (isCompletedRequiredElements() && (UserDefaults.getInstance().getSafetyGroupCode() != null)) {
			AppUtil.setImageButtonEnabled(getActivity(), true, sendGroupCodeButton, R.drawable.safety_edit_send_group_code_button);
			
			sendGroupCodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtil.gaiSend(getActivity(), "安否登録：家族に送信");
					try {
						// The same conditions are checked again at tap time, because this listener
						// stays attached until the next state update.
						if (!isCompletedRequiredElements() || (UserDefaults.getInstance().getSafetyGroupCode() == null)) {
							return;
						}
						// The template is filled by String.format with four arguments in order:
						// the display name, a fixed string, the stored code, and the name
						// URL-encoded as UTF-8 with "+" replaced by "%20", so that "A B" becomes
						// "A%20B".
						String mailTemplate = AppUtil.loadTextAsset("send_group_code_template.html", getActivity());
						String nameForMailComposer = getNameForMailComposer();
						Object[] args = { nameForMailComposer, "jcdatajcsmart", UserDefaults.getInstance().getSafetyGroupCode(),
								URLEncoder.encode(nameForMailComposer, "utf-8").replace("+", "%20") };
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.safety_edit_title_for_mail_composer), "JC-Smart"));
						// The formatted HTML is converted to styled text for EXTRA_TEXT, and the
						// intent type is declared as text/html.
						emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(mailTemplate, args)));
						emailIntent.setType("text/html");
						
						if (AppConfig.getInstance().getMainActivity() != null) {
							// The main activity is flagged before the chooser starts another
							// activity, and only when the activity reference is not null.
							AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
						}
						startActivity(Intent.createChooser(emailIntent,
								getString(R.string.safety_edit_title_for_mailer_chooser)));
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			});
		} else {
			AppUtil.setImageButtonEnabled(
					getActivity(), false, sendGroupCodeButton, R.drawable.safety_edit_send_group_code_button_normal);
			
			sendGroupCodeButton.setOnClickListener(null);
		}
	}
	
	private void updateDoneButtonState() {
		LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);
		View navigationRightButton = navigation.findViewById(R.id.right_button);
		TextView rightButtonTitle = (TextView) navigationRightButton.findViewById(R.id.title);
		rightButtonTitle.setText(getString(R.string.safety_edit_navigation_right_label));
		
		// Disabled means gray title text and no listener, so taps on the right button are ignored.
		if (!isCompletedRequiredElements()) {
			rightButtonTitle.setTextColor(getResources().getColor(R.color.light_gray));
			navigationRightButton.setOnClickListener(null);
		} else {
			rightButtonTitle.setTextColor(getResources().getColor(R.color.blue));
			navigationRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Names are saved as typed. Alternate names are saved only when non-empty, so
					// clearing a field leaves the earlier stored value in place.
					UserDefaults.getInstance().setSafetyFamilyName(familyName.getText().toString());
					UserDefaults.getInstance().setSafetyGivenName(givenName.getText().toString());
					if ((alternateFamilyName.getText() != null) && (alternateFamilyName.getText().length() != 0)) {
						UserDefaults.getInstance().setSafetyAlternateFamilyName(alternateFamilyName.getText().toString());
					}
					if ((alternateGivenName.getText() != null) && (alternateGivenName.getText().length() != 0)) {
						UserDefaults.getInstance().setSafetyAlternateGivenName(alternateGivenName.getText().toString());
					}
					// Only an id that matches a gender button is stored, as 0 for male and 1 for
					// female, the same mapping setupForm reads back.
					if (genderId != -1) {
						if (genderId == R.id.gender_male) UserDefaults.getInstance().setSafetySex(0);
						if (genderId == R.id.gender_female) UserDefaults.getInstance().setSafetySex(1);
					}
					
					// システムの "戻る" ボタンと同じ振る舞いをさせる
					AppConfig.getInstance().getMainActivity().onBackPressed();
					
					if (willCallbackPresentSafetyEnroll) {
						AppConfig.getInstance().getMainActivity().presentSafetyEnroll(false, sectionString, place);
					}
				}
			});
		}
	}
	
	/**
	 * Shared by the two required name fields; it is created with the fragment, so it already
	 * exists when setupForm attaches it.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateSendGroupCodeButtonState();
			updateDoneButtonState();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Both fields must exist and hold at least one character; whitespace counts, so a single space
	 * passes.
	 */
	private boolean isCompletedRequiredElements() {
		if ((familyName == null) || (givenName == null)
				|| (familyName.getText() == null) || (familyName.getText().length() == 0)
				|| (givenName.getText() == null) || (givenName.getText().length() == 0)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Joins family and given name with one space, or returns null when either required field is
	 * empty.
	 */
	private String getNameForMailComposer() {
		if (!isCompletedRequiredElements()) {
			return null;
		}
		return (familyName.getText() + " " + givenName.getText());
	}
	
	/**
	 * The candidate code comes from AppUtil.MD5000 applied to the stored UUID, so every tap yields
	 * the same code; the alert appears only when a different code is already stored.
	 */
	private void createGroupCode() {
		String storedGroupCode = UserDefaults.getInstance().getSafetyGroupCode();
		String newGroupCode = AppUtil.MD5000(UserDefaults.getInstance().getUUID());
		
		if ((storedGroupCode != null) && (!storedGroupCode.equals(newGroupCode))) {
			presentOverwriteGroupCodeAlert(newGroupCode);
		} else {
			enrollGroupCode(newGroupCode);
		}
	}
	
	/**
	 * Stores the code before rebuilding the form, so the rebuilt form shows the new code and
	 * setupForm re-evaluates the send button.
	 */
	private void enrollGroupCode(String groupCode) {
		UserDefaults.getInstance().setSafetyGroupCode(groupCode);
		
		// Rebuilding the form shows the new code and re-evaluates the send button. Unsaved edits
		// are put back afterwards.
		String[] edits = { familyName.getText().toString(), givenName.getText().toString(),
				alternateFamilyName.getText().toString(), alternateGivenName.getText().toString() };
		// genderId is copied before setupForm, because setupForm re-checks the stored sex and the
		// listener would overwrite the user's unsaved choice.
		int editedGenderId = genderId;
		setupForm();
		familyName.setText(edits[0]);
		givenName.setText(edits[1]);
		alternateFamilyName.setText(edits[2]);
		alternateGivenName.setText(edits[3]);
		// Puts the user's gender choice back after setupForm has re-applied the stored value.
		if (editedGenderId != 0) {
			((RadioGroup) view.findViewById(R.id.gender_group)).check(editedGenderId);
		}
	}
	
	
	
	
	
	/**
	 * The single overlay currently on the content frame, or null; each present method replaces it,
	 * and hideAlert removes only the view it holds.
	 */
	private LinearLayout alert;
	
	/**
	 * Accept takes down this alert, clears the received code so onResume stops offering it, stores
	 * the code, and then shows a confirmation that reuses the alert field.
	 */
	private void presentOverwriteGroupCodeAlert(final String groupCode) {
		alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.safety_edit_overwrite_group_code_alert, null);
		
		Button acceptButton = (Button) alert.findViewById(R.id.change_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAlert();
				clearReceivedGroupCode();
				enrollGroupCode(groupCode);
				presentOverwrittenGroupCodeAlert();
			}
		});
		
		Button CancelButton = (Button) alert.findViewById(R.id.cancel_button);
		CancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAlert();
				clearReceivedGroupCode();
			}
		});
		
		// The alert is added over the activity's content frame, so it covers the whole screen
		// rather than only this fragment.
		FrameLayout rootView = (FrameLayout) getActivity().findViewById(android.R.id.content);
		rootView.addView(alert);
	}
	
	private void clearReceivedGroupCode() {
		receivedGroupCode = null;
		if (getArguments() != null) {
			getArguments().remove("received_group_code");
		}
	}
	
	/**
	 * The confirmation's OK button removes it and then backs out of this screen, as the system
	 * back button would.
	 */
	private void presentOverwrittenGroupCodeAlert() {
		alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.safety_edit_overwritten_group_code_alert, null);
		
		Button okButton = (Button) alert.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAlert();
				// システムの "戻る" ボタンと同じ振る舞いをさせる
				AppConfig.getInstance().getMainActivity().onBackPressed();
			}
		});
		
		FrameLayout rootView = (FrameLayout) getActivity().findViewById(android.R.id.content);
		rootView.addView(alert);
	}
	
	/**
	 * Does nothing when no alert is held; after removing the view it clears the field, so a second
	 * call has no effect.
	 */
	public void hideAlert() {
		if (alert == null) return;
		FrameLayout rootView = (FrameLayout) getActivity().findViewById(android.R.id.content);
		rootView.removeView(alert);
		alert = null;
	}
	
}
