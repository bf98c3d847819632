package jp.minodex.guide.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.R;
import jp.minodex.guide.log.ErrorReport;
import jp.minodex.jcc.application.JCCUtils;
import jp.minodex.jcc.net.JCCURLStringFactory;
import jp.ixsavel.jcsmart.MainActivity;

/**
 * Uses the inherited view and navigationTitleText fields, so onCreateView must inflate view before
 * any setup method runs; presentCautionLocation also requires the parent fragment to be a
 * BaseContainerFragment.
 */
public class PreferenceAboutAppFragment extends CoreFragment {
    /**
     * Back-button label supplied as the navigation_back_text argument; it is shown only when
     * shorter than six characters.
     */
    private String              navigationBackText;
    /**
     * Taps on the version row since the last reset; reaching 4 makes setupAbout render the
     * detailed version text.
     */
    private int                 tapCounter = 0;
    /**
     * Separate count toward 8 that flips the UseFluentdLog preference; it is not zeroed when
     * tapCounter is, so it fires on the eighth consecutive version tap.
     */
    private int                 tapFluentdLogCounter = 0;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; the fetch thread
     * posts its UI work through it.
     */
    Handler handler = new Handler();
    /**
     * Body of the last presentPrivacy fetch, written on the worker thread and read inside the
     * posted runnable.
     */
    String  response;

    /**
     * Overlay attached to the activity's content frame; null whenever no sheet is shown, which
     * hideActionSheet depends on.
     */
    private View                actionSheet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            // Without arguments navigationBackText stays null, and setupNavigation falls back to
            // the default label.
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        // Inflated with no parent; setupLayout must come after this because every setup method
        // looks up children of view.
        view = inflater.inflate(R.layout.preference_about_app_fragment, null);
        setupLayout();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any open action sheet so the overlay does not remain on the activity's content
        // frame after leaving this screen.
        hideActionSheet();
    }

    private void setupLayout() {
        setupNavigation();
        setupAbout();
    }

    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);
        View titleView = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.preference_value_about_app);
        ((TextView)titleView.findViewById(R.id.title)).setText(navigationTitleText);

        View leftView = navigation.findViewById(R.id.left_button);
        ((ImageView)leftView.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);

        TextView titleTextView = (TextView)leftView.findViewById(R.id.title);
        // A five-character label is shown as given; a six-character or longer label, or null, is
        // replaced by the default back label.
        if (navigationBackText != null && navigationBackText.length() < 6) {
            titleTextView.setText(navigationBackText);
        } else {
            titleTextView.setText(getString(R.string.navigation_back_button_label));
        }

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is routed through the main activity held by AppConfig.
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });
    }

    /**
     * Redraws every row from the current counters; each run sets the texts, colors and click
     * listeners on the same views again, so repeated calls replace rather than stack listeners.
     */
    private void setupAbout() {
        LinearLayout app_name = (LinearLayout) view.findViewById(R.id.about_app_name);
        LinearLayout app_name_view = (LinearLayout)app_name.findViewById(R.id.content_view);
        app_name_view.setBackgroundColor(getResources().getColor(R.color.white));

        ((TextView)app_name.findViewById(R.id.header)).setText(getString(R.string.preference_about_app_header_app));
        ((TextView)app_name.findViewById(R.id.title)).setText(getString(R.string.preference_about_app_title_app_name));
        ((TextView)app_name.findViewById(R.id.description)).setText(JCCUtils.getAppLongName());
        ((ImageView)app_name.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);

        app_name_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on any row other than the version row breaks the tap sequence.
                resetCounter();
            }
        });

        LinearLayout app_version = (LinearLayout) view.findViewById(R.id.about_app_version);
        PackageInfo packageInfo;
        try {
            // Flags 0 asks only for basic package info, which is enough for versionName and
            // versionCode.
            packageInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(),
                    0
            );
            LinearLayout app_version_view = (LinearLayout)app_version.findViewById(R.id.content_view);
            app_version_view.setBackgroundColor(getResources().getColor(R.color.white));

            ((TextView)app_version.findViewById(R.id.header)).setVisibility(View.GONE);
            ((TextView)app_version.findViewById(R.id.title)).setText(getString(R.string.preference_about_app_title_app_version));
            TextView descriptionTextView = (TextView)app_version.findViewById(R.id.description);
            descriptionTextView.setText(
                    String.format(
                            getString(R.string.preference_about_app_description_app_version_template1),
                            packageInfo.versionName
                    )
            );
            // Black is set on every redraw, so the blue color below appears only while the
            // detailed text is shown.
            descriptionTextView.setTextColor(getResources().getColor(R.color.black));

            // The detailed text appears only on the redraw made right after the fourth tap; the
            // handler then zeros tapCounter, so the next redraw from another row shows the short
            // form again.
            if (tapCounter >= 4) {
                String appBuildDateTime = ErrorReport.getBuildDateTime();

                // Fixed fallback label used when no device token is stored.
                String deviceToken = "なし";

                if (UserDefaults.getInstance().getDeviceToken() != null) {
                    deviceToken = UserDefaults.getInstance().getDeviceToken();
                }

                // template3 includes the build date/time; when ErrorReport returns an empty
                // string, template2 is used with the same arguments minus that one.
                if (appBuildDateTime.length() > 0) {
                    descriptionTextView.setText(
                            String.format(
                                    getString(R.string.preference_about_app_description_app_version_template3),
                                    packageInfo.versionName,
                                    packageInfo.versionCode,
                                    appBuildDateTime,
                                    AppConfig.getInstance().getHostname(),
                                    UserDefaults.getInstance().getUUID(),
                                    deviceToken
                            )

                    );
                } else {
                    descriptionTextView.setText(
                            String.format(
                                    getString(R.string.preference_about_app_description_app_version_template2),
                                    packageInfo.versionName,
                                    packageInfo.versionCode,
                                    AppConfig.getInstance().getHostname(),
                                    UserDefaults.getInstance().getUUID(),
                                    deviceToken
                            )
                    );
                }

                // Blue marks that the Fluentd log flag is on, so the result of the 8-tap toggle is
                // visible.
                if (UserDefaults.getInstance().getUseFluentdLog()) {
                    descriptionTextView.setTextColor(getResources().getColor(R.color.blue));
                }
            }

            ((ImageView)app_version.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);

            app_version_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trace: taps 1 to 3 only count. Tap 4 redraws the detailed text and zeros
                    // tapCounter, while tapFluentdLogCounter stays at 4. Tap 8 brings the counters
                    // to 4 and 8, so the preference flips, the row redraws, and then the
                    // tapCounter branch redraws once more.
                    tapCounter++;
                    tapFluentdLogCounter++;
                    // Both redraws on the eighth tap run while tapCounter is still 4, so the
                    // detailed text is shown with the new color.
                    if (tapFluentdLogCounter >= 8) {
                        UserDefaults.getInstance().setUseFluentdLog(!UserDefaults.getInstance().getUseFluentdLog());
                        setupAbout();
                        tapFluentdLogCounter = 0;
                    }
                    if (tapCounter >= 4) {
                        setupAbout();
                        tapCounter = 0;
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
        }

        LinearLayout app_copyright = (LinearLayout) view.findViewById(R.id.about_app_copyright);
        LinearLayout app_copyright_view = (LinearLayout)app_copyright.findViewById(R.id.content_view);
        app_copyright_view.setBackgroundColor(getResources().getColor(R.color.white));

        ((TextView)app_copyright.findViewById(R.id.header)).setVisibility(View.GONE);
        ((TextView)app_copyright.findViewById(R.id.title)).setText(getString(R.string.preference_about_app_title_app_copyright));
        ((TextView)app_copyright.findViewById(R.id.description)).setText(
                String.format(
                        getString(R.string.preference_about_app_description_app_copyright),
                        JCCUtils.getJCCCopyright()
                )
        );

        ((ImageView)app_copyright.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);

        app_copyright_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCounter();
            }
        });

        LinearLayout app_caution = (LinearLayout) view.findViewById(R.id.about_app_user_caution);
        LinearLayout app_caution_view = (LinearLayout)app_caution.findViewById(R.id.content_view);

        ((TextView)app_caution.findViewById(R.id.header)).setText(getString(R.string.preference_about_app_header_caution));
        ((TextView)app_caution.findViewById(R.id.title)).setVisibility(View.GONE);
        ((TextView)app_caution.findViewById(R.id.description)).setText(getString(R.string.preference_about_app_description_caution_caution));

        // Starts the fetch and then redraws with cleared counters; the fetch runs on its own
        // thread, so the redraw does not wait for it.
        app_caution_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentPrivacy();
                resetCounter();
            }
        });

        LinearLayout app_location = (LinearLayout) view.findViewById(R.id.about_app_location);
        LinearLayout app_location_view = (LinearLayout)app_location.findViewById(R.id.content_view);

        ((TextView)app_location.findViewById(R.id.header)).setVisibility(View.GONE);
        ((TextView)app_location.findViewById(R.id.title)).setVisibility(View.GONE);
        ((TextView)app_location.findViewById(R.id.description)).setText(getString(R.string.preference_about_app_description_caution_location));

        // Opens the bundled location caution page and also breaks the version tap sequence.
        app_location_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentCautionLocation();
                resetCounter();
            }
        });
    }

    /**
     * Clears both tap sequences and redraws, which also returns the version row to its short text.
     */
    private void resetCounter() {
        tapCounter = 0;
        tapFluentdLogCounter = 0;
        setupAbout();
    }

    /**
     * Shows the indicator on the calling thread and fetches on a new one. Success and failure both
     * hide the indicator through handler, so no UI call runs on the worker thread.
     */
    private void presentPrivacy() {
        presentIndicator();

        new Thread(() -> {
            String u = null;
            try {
                // The URL comes from URLForStations and is logged at error level before the
                // request.
                u = JCCURLStringFactory.URLForStations();
                Log.e(AppUtil.getTag(), u);

                // A failing request throws into the outer catch, so nothing is presented.
                response = HttpClient.getString(u);

                handler.post(() -> {
                    hideIndicator();
                    try {
                        // Runs on the handler's thread after the indicator is hidden; if the cast
                        // or presentJCCTerm throws, the error is only logged.
                        MainActivity mainActivity = (MainActivity)getActivity();
                        mainActivity.presentJCCTerm(
                                JCCUtils.getTermHTML(response)
                        );
                    } catch (Exception e) {
                        Log.e(AppUtil.getTag(), "presentJCCTerm: ", e);
                    }
                });
            } catch (Exception e) {
                // A failed fetch is logged, and the indicator is hidden on the UI thread.
                Log.e(AppUtil.getTag(), "fetch: ", e);
                handler.post(() -> hideIndicator());
            }

        }).start();
    }

    /**
     * i18nAssetURL resolves the bundled asset URL using the activity; the result goes to the
     * browser as url_string, with the row's text as its title.
     */
    private void presentCautionLocation() {
        String url = AppUtil.i18nAssetURL(
                "file:///android_asset/location_caution.html",
                getActivity()
        );

        Bundle bundle = new Bundle();
        bundle.putString("url_string", url);
        bundle.putString("navigation_title_text", getString(R.string.preference_about_app_description_caution_location));

        // pushFragment is called on the parent container after a cast, which throws
        // ClassCastException if the parent is not a BaseContainerFragment.
        BrowserFragment f = new BrowserFragment();
        f.setArguments(bundle);
        ((BaseContainerFragment)getParentFragment()).pushFragment(f, true);
    }

    /**
     * Builds an overlay with cancel and open buttons and adds it to the activity's content
     * FrameLayout; a tap on the background or on cancel just removes it.
     */
    private void presentOpenSupportWebActionSheet() {
        actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(
                R.layout.preference_about_app_open_support_web_action_sheet, null
        );

        actionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });

        Button cancelButton = (Button)actionSheet.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();
            }
        });

        TextView actionSheetTitleView = (TextView)actionSheet.findViewById(R.id.title);
        actionSheetTitleView.setText(getActivity().getString(R.string.app_support_web_url));

        Button openButton = (Button)actionSheet.findViewById(R.id.open_button);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideActionSheet();

                Intent intent;

                intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getActivity().getString(R.string.app_support_web_url))
                );

                // Sets willStartOtherActivity on the main activity, when one is registered, before
                // the browser intent is started.
                if (AppConfig.getInstance().getMainActivity() != null) {
                    AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
                }
                // Opens the support URL with ACTION_VIEW; the sheet was already removed above, so
                // it is gone on return.
                startActivity(intent);
            }
        });

        ((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(actionSheet);
    }

    /**
     * A null actionSheet returns early, and clearing the field after removal makes a second call
     * do nothing.
     */
    private void hideActionSheet() {
        if (actionSheet == null) {
            return;
        }
        ((FrameLayout)getActivity().findViewById(android.R.id.content)).removeView(actionSheet);
        actionSheet = null;
    }


}
