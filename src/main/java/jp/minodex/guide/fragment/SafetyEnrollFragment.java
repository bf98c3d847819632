/*
 * Shows a safety enrollment form built from stored profile values, lets the user choose a state
 * and an expiry from overlay number pickers, and posts the result as a PFIF XML record. setupForm
 * reads stateIndex, expiryIndex, place and UserDefaults and rewrites every row. The picker
 * listeners change an index and call setupForm again. send calls generatePfif, which reads the
 * state, expiry and location rows back from their displayed text, so the form must be set up
 * before sending. The POST runs on a worker thread, and its outcome returns to the UI through
 * handler.
 */
package jp.minodex.guide.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUtils;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Safety Enroll fragment
 */
public class SafetyEnrollFragment extends BaseContainerFragment {

    /**
     * Root view inflated in onCreateView; setupForm, the row getters and the indicator methods all
     * look up their widgets through it.
     */
    private View view = null;
    /**
     * Taken from the "section_string" argument; shown in the section row and handed to
     * presentSafetyEnroll by the right navigation button.
     */
    private String sectionString = null;

    /**
     * The picker overlay currently attached to the activity's content frame, or null when none is
     * shown.
     */
    private View actionSheet = null;

    /**
     * Position in states shown in the state row; not used when place is set, because the row then
     * shows the place title.
     */
    private int stateIndex = 0;
    private String[] states = null;
    /**
     * Position in expiries; getDatesOfExpiry later turns the displayed entry into a day count.
     */
    private int expiryIndex = 0;
    private String[] expiries = null;

    /**
     * When non-null, locks the state row to the place title and replaces device coordinates with
     * the place's coordinates.
     */
    private Place place = null;

    private String navigationTitleText;

    /**
     * Created with the fragment and bound to the Looper of the thread that constructs it; the
     * worker thread in send posts its UI updates through it.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are optional; without them sectionString and place stay null and the form
        // falls back to picker state and device location.
        if (getArguments() != null) {
            sectionString = getArguments().getString("section_string");
            place = getArguments().getParcelable("place");
        }
        // Both arrays must be loaded before setupForm, which indexes them with stateIndex and
        // expiryIndex.
        states = getResources().getStringArray(R.array.safety_enroll_state);
        expiries = getResources().getStringArray(R.array.safety_enroll_expiry);

        view = inflater.inflate(R.layout.safety_enroll_fragment, null);
        // A touch on the background asks the root view to take focus, drawing it away from the
        // free-text field; returning false leaves the touch unconsumed.
        view.setOnTouchListener((v, event) -> {
            view.requestFocus();
            return false;
        });

        setupForm();

        setupNavigation();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The overlay sits in the activity's content frame, outside this fragment's view, so it is
        // removed here or it would stay on screen after the fragment pauses.
        hideActionSheet();
    }

    /**
     * Connectivity changes are ignored by this screen.
     */
    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isConnectivity) {
    }

    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);
        View navigationTitleView = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.safety_enroll_initial_title_label);
        ((TextView)navigationTitleView.findViewById(R.id.title)).setText(navigationTitleText);
        View leftButton = navigation.findViewById(R.id.left_button);
        ((TextView)leftButton.findViewById(R.id.title)).setText(getString(R.string.safety_enroll_navigation_left_label));
        // The left button behaves like the system back action on the main activity.
        leftButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());
        View rightButton = navigation.findViewById(R.id.right_button);
        TextView rightTitle = (TextView) rightButton.findViewById(R.id.title);
        rightTitle.setText(getString(R.string.safety_enroll_navigation_right_label));
        rightTitle.setTextColor(getResources().getColor(R.color.blue));
        // The right button passes the current section and place to the main activity's
        // presentSafetyEnroll.
        rightButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().presentSafetyEnroll(sectionString, place));
    }

    /**
     * Runs on creation and again each time a picker settles, so it rewrites every row text and
     * replaces the click listeners rather than adding to them.
     */
    private void setupForm() {
        TextView sectionView = (TextView)view.findViewById(R.id.section_view);
        sectionView.setText(String.format(getString(R.string.safety_enroll_section_template), sectionString));
        ImageButton sendButton = (ImageButton) view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(v -> send());
        UserDefaults userDefaults = UserDefaults.getInstance();
        View name = view.findViewById(R.id.name);
        String nameText = userDefaults.getSafetyFamilyName() + " " + userDefaults.getSafetyGivenName();
        // The alternate names are shown only when both parts exist. For example, family "YAMADA",
        // given "TARO" and alternates "Y" and "T" give "YAMADA TARO(Y T)". If either alternate
        // part is null, no parenthesis is added.
        nameText += (userDefaults.getSafetyAlternateFamilyName() != null && userDefaults.getSafetyAlternateGivenName() != null) ? "(" + userDefaults.getSafetyAlternateFamilyName() + " " + userDefaults.getSafetyAlternateGivenName() + ")" : "";
        ((TextView)name.findViewById(R.id.title)).setText(getString(R.string.safety_enroll_name));
        ((TextView)name.findViewById(R.id.description)).setText(nameText);
        ((ImageView)name.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
        name.setBackgroundColor(getResources().getColor(R.color.white));
        View gender = view.findViewById(R.id.gender);
        // A stored sex of -1 hides the row. 1 shows female, and any other value shows male.
        if (userDefaults.getSafetySex() == -1) {
            gender.setVisibility(View.GONE);
        } else {
            String genderText = getString(R.string.safety_enroll_gender_male);
            genderText = (userDefaults.getSafetySex() == 1) ? getString(R.string.safety_enroll_gender_female) : genderText;
            ((TextView)gender.findViewById(R.id.title)).setText(getString(R.string.safety_enroll_gender));
            ((TextView)gender.findViewById(R.id.description)).setText(genderText);
            ((ImageView)gender.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
            gender.setBackgroundColor(getResources().getColor(R.color.white));
        }
        View state = view.findViewById(R.id.state);
        String stateText = states[stateIndex];
        // With a place, the row shows the place title and loses its disclosure arrow and click
        // listener, so the state cannot be changed.
        if (place != null) {
            stateText = String.format(getString(R.string.safety_enroll_place_state_template), place.getTitle());
            ((ImageView)state.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
            state.setBackgroundColor(getResources().getColor(R.color.white));
        }
        ((TextView)state.findViewById(R.id.title)).setText(getString(R.string.safety_enroll_state));
        ((TextView)state.findViewById(R.id.description)).setText(stateText);
        if (place == null)
            state.setOnClickListener(v -> presentStateActionSheet());
        View expiry = view.findViewById(R.id.expiry);
        String expiryText = expiries[expiryIndex];
        ((TextView)expiry.findViewById(R.id.title)).setText(getString(R.string.safety_enroll_expiry));
        ((TextView)expiry.findViewById(R.id.description)).setText(expiryText);
        // Expiry stays pickable whether or not a place was given.
        expiry.setOnClickListener(v -> presentExpiryActionSheet());
        View location = view.findViewById(R.id.location);
        // Locale.US makes %f use a dot separator with six decimals, e.g. "35.681236,139.767125".
        // This text is exactly what getCoordinateString later sends.
        String locationText = String.format(Locale.US, "%f,%f", CoreLocationManager.getInstance().getLocation().getLatitude(), CoreLocationManager.getInstance().getLocation().getLongitude());
        // A place overrides the device location, and its coordinates are formatted with %s rather
        // than %f.
        locationText = (place != null) ? String.format("%s,%s", place.getLatitude(), place.getLongitude()) : locationText;
        ((TextView)location.findViewById(R.id.title)).setText(getString(R.string.safety_enroll_location));
        ((TextView)location.findViewById(R.id.description)).setText(locationText);
        ((ImageView)location.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
        location.setBackgroundColor(getResources().getColor(R.color.white));

    }

    /**
     * A new overlay is inflated on each tap and added to the activity's content frame so it covers
     * the whole screen. Tapping its background or its close button removes it.
     */
    private void presentStateActionSheet() {
        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
        actionSheet.setOnClickListener(v -> hideActionSheet());
        ((TextView)actionSheet.findViewById(R.id.title)).setText(R.string.safety_enroll_state);
        ((ImageButton) actionSheet.findViewById(R.id.close_button)).setOnClickListener((View.OnClickListener) v -> hideActionSheet());
        NumberPicker picker = (NumberPicker)actionSheet.findViewById(R.id.picker);
        // The picker's range 0..length-1 matches the array indices, and the state strings serve as
        // its labels.
        picker.setMaxValue(states.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(states);
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
        // Inside this lambda, view is the NumberPicker and not the field. The index is taken only
        // once scrolling stops, and setupForm then redraws the state row with the new entry.
        picker.setOnScrollListener((view, scrollState) -> {
            if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                stateIndex = view.getValue();
                setupForm();
            }
        });
        ((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(actionSheet);
    }

    /**
     * Same overlay as the state picker, driving expiryIndex and the expiry row instead.
     */
    private void presentExpiryActionSheet() {
        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
        actionSheet.setOnClickListener(v -> hideActionSheet());
        ((TextView)actionSheet.findViewById(R.id.title)).setText(R.string.safety_enroll_expiry);
        ((ImageButton) actionSheet.findViewById(R.id.close_button)).setOnClickListener((View.OnClickListener) v -> hideActionSheet());
        NumberPicker picker = (NumberPicker)actionSheet.findViewById(R.id.picker);
        picker.setMaxValue(expiries.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(expiries);
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
        picker.setOnScrollListener((view, scrollState) -> {
            if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                expiryIndex = view.getValue();
                setupForm();
            }
        });
        ((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(actionSheet);
    }

    /**
     * Detaches the overlay from the content frame and clears the field, so the next picker starts
     * from a fresh inflate.
     */
    private void hideActionSheet() {
        ((FrameLayout)getActivity().findViewById(android.R.id.content)).removeView(actionSheet);
        actionSheet = null;
    }

    /**
     * The keyboard is hidden and the indicator started on the main thread before the POST runs on
     * a worker thread. Every UI change afterwards is posted back through handler, and is skipped
     * once the user has left the screen.
     */
    private void send() {
        // Reports a fixed analytics label through AppUtil.gaiSend before anything else happens.
        AppUtil.gaiSend(getActivity(), "安否登録：安否送信");
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when some view has focus and is attached to a window, since
        // hideSoftInputFromWindow needs that token.
        if (inputMethodManager != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        presentIndicator();
        // The URL and the XML are built here on the main thread because generatePfif reads widget
        // text, which must not be read from the worker thread.
        String urlString = URLStringFactory.URLStringForSafetyEnroll(getActivity());
        // If the template asset fails to load, pfif is null; getBytes then throws in the worker,
        // and the catch shows the error toast.
        final String pfif = generatePfif();
        Log.e(AppUtil.getTag(), pfif);
        Thread thread = new Thread(() -> {
            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlString);
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android, matching
                // the declared XML body.
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(pfif.getBytes());
                httpPost.setHeader(new BasicHeader("Content-type", "application/xml"));
                httpPost.setEntity(byteArrayEntity);
                HttpResponse response = defaultHttpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // The whole response body is buffered and logged before the status is checked.
                responseEntity.writeTo(result);
                String response_result = result.toString();
                Log.e(AppUtil.getTag(), response_result);
                // Only status 200 counts as success; any other status is thrown into the same
                // catch as network errors, so there is one failure path.
                if (response.getStatusLine().getStatusCode() == 200) {
                    handler.post(() -> {
                        // The response may arrive after the user has left; once the fragment is
                        // detached, getActivity and getString would fail.
                        if (!isAdded()) {
                            return;
                        }
                        hideIndicator();
                        Toast.makeText(getActivity(), getString(R.string.safety_enroll_did_finish_sending_pfif), Toast.LENGTH_LONG).show();
                        // After success the screen pops itself off through the main activity's
                        // back handling.
                        AppConfig.getInstance().getMainActivity().onBackPressed();
                    });
                } else {
                    throw new Exception("Invalid server status.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // UI updates must run on the main thread
                handler.post(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    hideIndicator();
                    Toast.makeText(getActivity(), getString(R.string.safety_enroll_error_on_sending_pfif), Toast.LENGTH_LONG).show();
                });
            }
        });
        thread.start();
    }

    /**
     * Fills the positional %s slots of the template asset with profile values and the texts
     * currently displayed in the form rows.
     */
    private String generatePfif() {
        try {
            UserDefaults userDefaults = UserDefaults.getInstance();
            // The record id takes the form "<domain>/<uuid>", built from a string resource and the
            // stored UUID; the note id reuses it with "-note-" plus the entry date.
            String personRecordId = String.format("%s/%s", getString(R.string.safety_enroll_google_person_finder_domain), UserDefaults.getInstance().getUUID());
            String fullName = userDefaults.getSafetyFamilyName() + " " + userDefaults.getSafetyGivenName();
            // Alternate names: both parts give "family given", only one part gives that part
            // alone, and neither gives "" after the later null check.
            String alternateNames = null;
            if (userDefaults.getSafetyAlternateFamilyName() != null && userDefaults.getSafetyAlternateGivenName() != null) {
                alternateNames = userDefaults.getSafetyAlternateFamilyName() + " " + userDefaults.getSafetyAlternateGivenName();
            } else if (userDefaults.getSafetyAlternateFamilyName() != null && userDefaults.getSafetyAlternateGivenName() == null) {
                alternateNames = userDefaults.getSafetyAlternateFamilyName();
            } else if (userDefaults.getSafetyAlternateFamilyName() == null && userDefaults.getSafetyAlternateGivenName() != null) {
                alternateNames = userDefaults.getSafetyAlternateGivenName();
            }
            String noteText = getFixedText();
            // The note is the state text, followed by a blank line and the free text when there is
            // any. For example, "A" and "B" give "A\n\nB".
            noteText = (getFreeText() != null) ? getFixedText() + "\n\n" + getFreeText() : noteText;
            String sex = getGenderString();
            String location = getCoordinateString();
            String author = JCCUtils.getAppShortName();
            String source_name = JCCUtils.getAppShortName();
            String schema = AppUtil.loadTextAsset("send_google_person_finder_template.xml", getActivity());
            String gmtEntryDateAsString = getUTCEntryDateAsString();
            // The expiry day count is recovered from the expiry row's displayed text, not from
            // expiryIndex.
            String gmtExpiryDateAsString = getUTCExpiryDateAsString(getDatesOfExpiry());
            String gmtSourceDateAsString = getUTCSourceDateAsString();
            noteText = (noteText != null) ? noteText : "";
            String unifying_id = (userDefaults.getSafetyGroupCode() != null) ? userDefaults.getSafetyGroupCode() : "";
            alternateNames = (alternateNames == null) ? "" : alternateNames;
            // htmlEncode escapes &, <, > and quotes in user-entered values so they cannot break
            // the XML. Sex, author and the dates are inserted unescaped.
            fullName = TextUtils.htmlEncode(fullName);
            alternateNames = TextUtils.htmlEncode(alternateNames);
            noteText = TextUtils.htmlEncode(noteText);
            unifying_id = TextUtils.htmlEncode(unifying_id);
            location = TextUtils.htmlEncode(location);
            // Positional arguments of the PFIF template
            return String.format(schema,
                    personRecordId,
                    gmtEntryDateAsString,
                    gmtExpiryDateAsString,
                    author,
                    "",
                    "",
                    source_name,
                    "",
                    "",
                    fullName,
                    "",
                    unifying_id,
                    alternateNames,
                    noteText,
                    sex,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    personRecordId + "-note-" + gmtEntryDateAsString,
                    personRecordId,
                    "",
                    "",
                    "",
                    "",
                    "",
                    gmtSourceDateAsString,
                    "",
                    "",
                    "",
                    "",
                    location,
                    "",
                    ""
            );
        } catch (IOException e) {
            // Only the asset read declares IOException; the caller receives null in that case.
            return null;
        }
    }

    /**
     * Formats the time in Japan as yyyy-MM-dd'T'HH:mm:ss, appends Z, and passes the result to
     * AppUtil.JST2GMT.
     */
    private static String getUTCEntryDateAsString() {
        return AppUtil.JST2GMT(DateFormatUtils.format(new Date(), DateFormatUtils.ISO_DATETIME_FORMAT.getPattern(), TimeZone.getTimeZone("Asia/Tokyo")) + "Z");
    }

    private static String getUTCSourceDateAsString() {
        // Calls the entry-date formatter again, so the two times can differ if the clock moves to
        // the next second between calls.
        return getUTCEntryDateAsString();
    }

    private static String getUTCExpiryDateAsString(Integer daysOfExpiry) {
        // Current time plus the given days; Calendar.add on DAY_OF_YEAR rolls over into the next
        // year when needed. The result is formatted in Tokyo time with "Z" and converted by
        // JST2GMT, the same way as the entry date.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysOfExpiry);
        return AppUtil.JST2GMT(DateFormatUtils.format(calendar, DateFormatUtils.ISO_DATETIME_FORMAT.getPattern(), TimeZone.getTimeZone("Asia/Tokyo")) + "Z");
    }

    private String getCoordinateString() {
        // Returns whatever the location row shows, either device or place coordinates.
        TextView locationTextView = ((TextView) view.findViewById(R.id.location).findViewById(R.id.description));
        return  locationTextView.getText().toString();
    }

    private Integer getDatesOfExpiry() {
        TextView expiryTextView = ((TextView) view.findViewById(R.id.expiry).findViewById(R.id.description));
        String expiryText = expiryTextView.getText().toString();
        // An unmatched text leaves the index past the end and falls to the default
        int index = 0;
        while (index < expiries.length && !expiryText.equals(expiries[index])) {
            index++;
        }
        // The matched position maps to days, e.g. the third entry gives index 2 and 90 days. A
        // fifth entry or unmatched text gives 360.
        switch (index) {
            case 0: return 30;
            case 1: return 60;
            case 2: return 90;
            case 3: return 180;
            default: return 360;
        }
    }

    private String getFixedText() {
        TextView stateTextView = ((TextView) view.findViewById(R.id.state).findViewById(R.id.description));
        String stateText = stateTextView.getText().toString();
        // Empty text gives null, which generatePfif turns into an empty note.
        if (stateText != null && stateText.length() > 0) {
            return stateText;
        } else {
            return null;
        }
    }

    private String getFreeText() {
        EditText editText = (EditText) view.findViewById(R.id.free_text);
        String editedText = editText.getText().toString();
        // Empty input gives null, so no blank-line separator is added to the note.
        if (editedText != null && editedText.length() > 0) {
            return editedText;
        } else {
            return null;
        }
    }

    private String getGenderString() {
        int sex = UserDefaults.getInstance().getSafetySex();
        String gender;
        // 0 maps to "male", 1 to "female", and anything else, including -1, to an empty string.
        if (sex == 0) {
            gender = "male";
        } else if (sex == 1) {
            gender = "female";
        } else {
            gender = "";
        }
        return gender;
    }

    public void presentIndicator() {
        // Returns with a log line when called before onCreateView has inflated the view.
        if (view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        // The indicator is optional in the layout; without it the call does nothing.
        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {
            activityIndicatorView.start();
        }

    }

    /**
     * Counterpart of presentIndicator; the handler posts in send call it only while the fragment
     * is still added.
     */
    public void hideIndicator() {
        if (view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) view.findViewById(R.id.activity_indicator_view);
        if (activityIndicatorView != null) {
            activityIndicatorView.stop();
        }
    }
}
