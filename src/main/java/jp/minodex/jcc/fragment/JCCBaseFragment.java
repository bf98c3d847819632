/*
 * Base for the JCC fragments: it holds the title and navigation texts, the root view, and overlays
 * placed on that view or on the activity's content frame. On each resume, a click listener on the
 * root view counts taps, and every fourth tap resets the count and offers logout when a password
 * is stored. The alert field refers to the overlay currently attached; hideAlert removes it and
 * runs from onPause, so it does not stay up after the fragment pauses. The offline overlay needs a
 * FrameLayout root, and setupOnline removes it and reruns onResume so the subclass loads again.
 */
package jp.minodex.jcc.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import icepick.Icepick;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUserDefaults;

/**
 * JCCフラグメントの基本の機能。
 */
public class JCCBaseFragment extends Fragment {
    /** ===============================================
     * Variables.
     */
    public static JCCBaseFragment newInstance() {
        return new JCCBaseFragment();
    }
    public JCCBaseFragment() {
    }

    // タイトル。
    public String title;
    // ナビゲーションタイトル。
    public String navigationTitleText;
    // ナビゲーションの戻るボタンのタイトル。
    public String navigationBackText;
    // オフライン。
    public FrameLayout offline;
    // 現在地が取れなかった場合に表示。
    public FrameLayout failedReverseGeocoding;
    // タップした回数。
    private int tapCounter;
    // アラート
    private LinearLayout alert;

    /** ===============================================
     * Constants.
     */
    private static String SAVED_TITLE_KEY = "SAVED_TITLE_KEY";

    /** ===============================================
     * Common LifeCycle.
     */
    public View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (view != null) {
            // タップした回数を数え、４回でログアウトアラートを出して０に戻す。
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tapCounter++;
                    // Taps one to three do nothing; the fourth resets the count to 0 and tries the
                    // logout alert.
                    if (tapCounter >= 4) {
                        tapCounter = 0;
                        presentLogoutAlert();
                    }
                }
            });
        }
    }

    /**
     * ログアウトアラートを出す。
     */
    private void presentLogoutAlert() {
        // Without a stored password there is nothing to log out, so no alert appears; the count
        // has already been reset.
        if (JCCUserDefaults.getInstance().getJCCAuthenticatePassword() == null) {
            return;
        }

        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.jcc_logout_alert, null);
        Button okButton = (Button) alert.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        Button cancelButton = (Button) alert.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAlert();
            }
        });

        // android.R.id.content is the activity's content FrameLayout, so the alert covers the
        // whole screen, not just this fragment.
        FrameLayout container = (FrameLayout) getActivity().findViewById(android.R.id.content);
        container.addView(alert);
    }

    /**
     * ログアウト。
     */
    private void logout() {
        // The alert is removed first, so it closes whether or not the removal succeeds.
        hideAlert();

        String result = getString(R.string.jcc_did_logout_fail);
        // The boolean returned by the removal picks the success or failure message.
        if (JCCUserDefaults.getInstance().removeJCCAuthenticatePassword()) {
            result = getString(R.string.jcc_did_logout_succeed);
        }

        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
    }

    /**
     * アラートを表示する。
     * @param error エラー
     */
    protected void presentAlert(Error error) {
        // Shows the message of the Error passed in, with a single OK button that closes it.
        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.jcc_error_alert, null);
        TextView message = (TextView) alert.findViewById(R.id.message);
        message.setText(error.getMessage());

        Button okButton = (Button) alert.findViewById(R.id.ok_button);
        okButton.setOnClickListener((v) -> {
            hideAlert();
        });

        FrameLayout container = (FrameLayout) getActivity().findViewById(android.R.id.content);
        container.addView(alert);
    }

    /**
     * アラートを非表示にする。
     */
    private void hideAlert() {
        // The null check lets this run repeatedly, such as from onPause after the user has already
        // closed the alert.
        if (alert == null) {
            return;
        }
        FrameLayout container = (FrameLayout) getActivity().findViewById(android.R.id.content);
        container.removeView(alert);
        // Cleared so later calls do nothing until another alert is presented.
        alert = null;
    }

    /**
     * タイトルを保存する。
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (title != null) {
            outState.putString("title", title);
        }

        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
        }
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // アラートを非表示にしておく。
        hideAlert();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** ===============================================
     * Indicator.
     */

    /**
     * インジケータを表示する。
     */
    public void presentIndicator() {
        if (view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        // The indicator may be absent from a subclass layout; it is then a no-op.
        ActivityIndicatorView indicator = view.findViewById(R.id.activity_indicator_view);
        if (indicator != null) {
            indicator.start();
        }
    }

    /**
     * インジゲータを非表示にする。
     */
    public void hideIndicator() {
        if (view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        ActivityIndicatorView indicator = view.findViewById(R.id.activity_indicator_view);
        if (indicator != null) {
            indicator.stop();
        }
    }

    /** ===============================================
     * Title setter and getter.
     */
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    /** ===============================================
     * Offline.
     */
    public void setupOffline() {
        // Only a FrameLayout root can stack the overlay on top; for other roots nothing is added.
        if (!(view instanceof FrameLayout)) {
            return;
        }

        // Each call inflates a new overlay and overwrites offline, and setupOnline removes only
        // the one held here.
        offline = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.core_fragment_offline, null);
        FrameLayout suppress = (FrameLayout) view;
        suppress.addView(offline);
    }
    public void setupOnline() {
        if (!(view instanceof FrameLayout)) {
            return;
        }

        FrameLayout suppress = (FrameLayout) view;
        if (offline != null) {
            suppress.removeView(offline);
        }
        removeFailedReverseGeocodingIfNeeded();
        // Calls onResume directly to rerun the subclass loading; JCCArticleFragment fetches again
        // there only if it has no cached response.
        this.onResume();
    }

    /**
     * 現在地が取れなかったというのを非表示にする。
     */
    public void removeFailedReverseGeocodingIfNeeded() {
        if (failedReverseGeocoding != null) {
            FrameLayout suppress = (FrameLayout) view;
            suppress.removeView(failedReverseGeocoding);
        }
    }
    /** ===============================================
     * Title.
     */
    public String getNavigationTitleText() {
        return navigationTitleText;
    }
}
