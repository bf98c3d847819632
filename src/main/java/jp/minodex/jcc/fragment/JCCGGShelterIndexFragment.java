/*
 * Shows a bundled HTML page in a WebView and turns taps on links in that page into native screens
 * of the hosting MainActivity. setupSubviews loads the asset, writes the hashed and lowercased
 * user UUID into it, and installs the clients. shouldOverrideUrlLoading matches link URLs against
 * that same hashed prefix and picks a screen by the URL's ending. The map and list screens first
 * go through requestPermissions, which posts the action to the handler and may show an overlay
 * alert when permission is refused. The handler field is created in onCreateView, so the
 * permission path relies on that having run.
 */
package jp.minodex.jcc.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.guide.R;
import jp.minodex.java.util.Util;
import jp.ixsavel.jcsmart.MainActivity;

public class JCCGGShelterIndexFragment extends CoreFragment {
    @NonNull
    private static final String TAG = "JCCGGShelterIndexFragment";
    @Nullable
    private Handler handler;
    /**
     * Overlay view that presentPermissionAlert adds to the activity's content frame; it is null
     * while no alert is shown, and hideAlert checks for that before removing it.
     */
    @Nullable
    private LinearLayout alert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.jcc_ggshelter_index_fragment, null);
        // A no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so actions posted by requestPermissions run on the UI thread.
        handler = new Handler();

        // Both setup steps read the inflated view, so they must run after the inflate above.
        setupNavigation();
        setupSubviews();

        return view;
    }

    private void setupNavigation() {
        LinearLayout navigation = view.findViewById(R.id.navigation);
        View navigation_title = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.home_regional_info_label);
        ((TextView) navigation_title.findViewById(androidx.media.R.id.title)).setText(navigationTitleText);
    }

    private void setupSubviews() {
        WebView webView = view.findViewById(R.id.web_view);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            /**
             * SSL 証明書に問題があるとき
             */
            @Override
            public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError error) {
                // Every way of closing the dialog calls exactly one of proceed or cancel on the
                // SslErrorHandler: the yes button, the no button, the Back key and a cancel.
                AlertDialog.Builder b = new AlertDialog.Builder(requireContext());
                b.setMessage("SSL証明書が正しくないページです。開いてもよろしいですか？");
                b.setPositiveButton("はい", (dlg, which)-> handler.proceed());
                b.setNegativeButton("いいえ", (dlg, which)-> handler.cancel());
                b.setOnKeyListener((dlg, keyCode, event) -> {
                    // Only the release of Back is consumed. The dialog is then dismissed rather
                    // than cancelled, so the cancel listener below does not call cancel a second
                    // time.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel();
                        dlg.dismiss();
                        return true;
                    }
                    return false;
                });
                b.setOnCancelListener(dlg -> handler.cancel());
                AlertDialog d = b.create();
                d.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Outside MainActivity the method returns false, so the WebView loads the URL
                // itself.
                if (!(getActivity() instanceof MainActivity))
                    return false;

                String uuid_md5 = Util.MD5(UserDefaults.getInstance().getUUID()).toLowerCase();
                String prefix = "https://" + uuid_md5;
                if (url.startsWith(prefix)) {
                    Log.e(TAG, "shouldOverrideUrlLoading: " + url);
                    // The suffix tests are separate ifs. None of the four endings is a suffix of
                    // another, so a URL triggers at most one screen.
                    if (url.endsWith("button_disaster_info")) {
                        ((MainActivity) getActivity()).presentJCCGGShelterDisaster();
                    }
                    if (url.endsWith("button_map_search")) {
                        // The map search and shelter list screens wait for the permission check;
                        // the other two open at once.
                        validatePermissions(() -> {
                            ((MainActivity) getActivity()).presentJCCGGShelterSearch();
                        });
                    }
                    if (url.endsWith("button_shelter_list")) {
                        validatePermissions(() -> {
                            ((MainActivity) getActivity()).presentJCCGGShelterList();
                        });
                    }
                    if (url.endsWith("button_x")) {
                        ((MainActivity) getActivity()).presentJCCGGShelterTwitter();
                    }
                }

                // Under MainActivity the WebView never navigates by itself, whether or not the URL
                // matched the prefix.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return false;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to whichever origin asks, and the false retain flag means the
                // answer is not remembered.
                callback.invoke(origin, true, false);
            }
        });
        // On an IOException text stays null and the error is only logged; the settings and the
        // load below still run.
        String text = null;
        try {
            text = AppUtil.loadTextAsset("disaster_prevention.html", requireContext());
            // String.replace swaps every <#UUID#> placeholder, so all links in the page carry the
            // prefix that shouldOverrideUrlLoading recognises.
            text = text.replace("<#UUID#>", Util.MD5(UserDefaults.getInstance().getUUID()).toLowerCase());
        } catch (IOException e) {
            Log.e(TAG, "setupSubviews: ", e);
        }

        // The settings are applied before the load so that JavaScript, DOM storage and geolocation
        // are already on when the page runs.
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");
        webView.clearHistory();
    }

    private void validatePermissions(@NonNull Runnable runnable) {
        requestPermissions(runnable);
    }

    private void requestPermissions(@NonNull Runnable runnable) {
        // On SDK 33 and later nothing is requested and the action is only posted to the handler.
        if (Build.VERSION.SDK_INT >= 33) { // ANDROID 13 対応
            handler.post(runnable);
        } else {
            // Without an attached activity the action is dropped and no alert is shown.
            if (getActivity() == null)
                return;

            final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // Collects the listed permissions that are not yet granted. blockingGet returns at
            // once because the source is an in-memory list.
            List<String> notGrantedPermissions = Observable.fromIterable(Arrays.asList(permissions))
                    .filter(activityPermission ->
                            ((MainActivity) getActivity()).checkSelfPermission(activityPermission) != PackageManager.PERMISSION_GRANTED)
                    .toList()
                    .blockingGet();

            // requestEachCombined emits one result for the whole set. The action therefore runs
            // only when every permission was granted; otherwise the overlay alert is shown and the
            // action is not retried.
            if (notGrantedPermissions.size() > 0) {
                RxPermissions rxPermissions = new RxPermissions(this);
                rxPermissions.requestEachCombined(permissions)
                        .subscribe(permission -> {
                            if (permission.granted) {
                                handler.post(runnable);
                            } else {
                                presentPermissionAlert();
                            }
                        });
            } else {
                handler.post(runnable);
            }
        }
    }

    /**
     * Removes the overlay from the activity's content frame and clears the field. A repeated call
     * does nothing because of the null check.
     */
    public void hideAlert() {
        if (alert == null)
            return;

        FrameLayout alertContainer = getActivity().findViewById(android.R.id.content);
        alertContainer.removeView(alert);
        alert = null;
    }

    private void presentPermissionAlert() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // The alert is inflated without a parent and then added to android.R.id.content, so it
        // covers the whole activity content rather than only this fragment's view.
        alert = (LinearLayout) layoutInflater.inflate(R.layout.jcc_generic_alert, null);

        TextView alertTitle = alert.findViewById(androidx.media.R.id.title);
        alertTitle.setText(getString(R.string.alert_title_for_runtime_permission));

        TextView alertMessage = alert.findViewById(R.id.message);
        alertMessage.setText(getString(R.string.alert_message_for_runtime_permission));

        // The view with id negative is hidden, which leaves one button that only dismisses the
        // overlay.
        Button btnNeutral = alert.findViewById(R.id.negative);
        btnNeutral.setVisibility(View.GONE);

        Button btnPositive = alert.findViewById(R.id.positive);
        btnPositive.setText(getString(R.string.alert_title_for_runtime_permission_ok));
        btnPositive.setOnClickListener(view -> hideAlert());

        FrameLayout alertContainer = getActivity().findViewById(android.R.id.content);
        alertContainer.addView(alert);
    }

    /**
     * Forwards the flag to the fragment registered under the tag modal_jcc_ggshelter_index, but
     * only if it exists and is a BaseContainerFragment; otherwise the flag is dropped.
     */
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isNetworkOnline) {
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            String fragmentTag = "modal_jcc_ggshelter_index";
            Fragment frag = fragmentManager.findFragmentByTag(fragmentTag);
            if (frag instanceof BaseContainerFragment) {
                BaseContainerFragment containerFragment = (BaseContainerFragment) frag;
                containerFragment.sendNetworkConnectivityChangedFlagToFirstFragment(isNetworkOnline);
            }
        }
    }
}
