/*
 * Runs the steps needed to show a page: an authentication check, then an area-setting lookup and a
 * link lookup, then a download of the tab icons. fetch chains them so each step starts only from
 * the previous one's completion callback, and a failure or an auth-needed result stops the chain.
 * Each request step runs on a new thread, shows the fragment's indicator, and posts its result and
 * the hiding of the indicator back through the Handler. The FetchListener hears every step's
 * outcome, while the per-call listener only starts the next step.
 */
package jp.minodex.jcc.net;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Collections;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.HttpClient;
import jp.minodex.jcc.fragment.JCCBaseFragment;
import jp.minodex.jcc.json.area_setting.JCCJSONAreaSetting;
import jp.minodex.jcc.json.icons.JCCJSONIcons;
import jp.minodex.jcc.json.icons.component.JCCJSONIconsComponentIcon;
import jp.minodex.jcc.json.link.component.JCCJSONLinkComponent;

/**
 * JCCPageFetcher
 * JCC用ページ取得クラス
 */
public class JCCPageFetcher {
    protected JCCBaseFragment fragment = null;
    protected final Handler handler = new Handler();
    private FetchListener listener = null;
    /**
     * Each of these three flags guards one request step. It is set on the calling thread and
     * cleared in the posted result callback, so it covers the whole request; a call that finds it
     * set returns with no callback at all.
     */
    private boolean isCheckingHasAreaSettings = false;
    private boolean isFetchingTabs = false;
    private boolean isCheckingHasLink = false;

    public interface FetchListener {
        void onAuthenticated();
        void onAuthNeeded();
        void onAreaSettingChecked(Boolean hasAreaSetting);
        void onLinkChecked(Boolean hasLink);
        void onSucceeded(JCCResponse response);
        void onFailed(Exception e);
    }

    public interface CheckHasAreaSettingListener {
        void onCompleted(Boolean hasAreaSetting);
    }

    public interface CheckHasLinkListener {
        void onCompleted(Boolean hasLink);
    }

    // コンストラクタ：各処理中フラグを初期化
    public JCCPageFetcher(JCCBaseFragment baseFragment, JCCPageFetcher.FetchListener listener) {
        fragment = baseFragment;
        this.listener = listener;

        isCheckingHasAreaSettings = false;
        isCheckingHasLink = false;
        isFetchingTabs = false;
    }

    // ページ情報を取得
    public void fetch() {
        // The auth check gets the same fragment and FetchListener.
        JCCAuthFetcher authFetcher = new JCCAuthFetcher(fragment, listener);
        authFetcher.check(new JCCAuthFetcher.AuthListener(){
            @Override
            public void onNeeded() {
                // listener here is the FetchListener field and is called without a null check, so
                // fetch needs a listener.
                listener.onAuthNeeded();
            }

            @Override
            public void onCompleted() {
                // These nested callbacks are the only way the next step starts. If a step is
                // already running it returns without calling its listener, and the chain stops
                // there.
                checkHasAreaSetting(hasAreaSetting -> {
                    checkHasHasLink(hasLink -> {
                        fetchTabs();
                    });
                });
            }
        });
    }

    // 地域設定をしたか否かの確認
    public void checkHasAreaSetting(CheckHasAreaSettingListener listener) {
        // すでにチェック中なら中断
        if (isCheckingHasAreaSettings) {
            return;
        }

        isCheckingHasAreaSettings = true;

        final String URLString = JCCURLStringFactory.JCCAreaSetting();
        final String parameter = JCCURLParameterFactory.JCCAreaSetting();

        if (fragment == null) {
            // this.listener is the FetchListener field; the parameter named listener shadows it.
            if (this.listener != null) {
                this.listener.onFailed(new Exception("Fragment isn't set."));
            }
            isCheckingHasAreaSettings = false;
            return;
        }

        handler.post(() -> fragment.presentIndicator());

        new Thread(() -> {
            try {
                String response = JCCHttpClient.post(URLString, parameter);
                String data = JCCFetcher.emptyArraysToNull(response);

                Log.e(AppUtil.getTag(), URLString);
                Log.e(AppUtil.getTag(), parameter);
                Log.e(AppUtil.getTag(), data);

                JCCJSONAreaSetting areaSetting = new Gson().fromJson(data, JCCJSONAreaSetting.class);

                // True when either area field came back non-null. A null areaSetting throws here
                // and is reported through onFailed.
                Boolean hasAreaSetting =
                        areaSetting.ixsavel_area != null ||
                                areaSetting.ixsavel_community_area_a != null;

                handler.post(() -> {
                    // Cleared on the handler's thread before the callbacks, so a callback can
                    // start the check again.
                    isCheckingHasAreaSettings = false;

                    // The FetchListener hears the result first, and then the per-call listener
                    // continues the chain.
                    if (this.listener != null) {
                        this.listener.onAreaSettingChecked(hasAreaSetting);
                    }

                    if (listener != null) {
                        listener.onCompleted(hasAreaSetting);
                    }

                    fragment.hideIndicator();
                });

            } catch (Exception e) {
                handler.post(() -> {
                    isCheckingHasAreaSettings = false;

                    if (this.listener != null) {
                        this.listener.onFailed(e);
                    }

                    fragment.hideIndicator();
                });
            }
        }).start();
    }

    // リンクが有るか否かの確認
    public void checkHasHasLink(CheckHasLinkListener listener) {
        // すでにチェック中なら中断
        if (isCheckingHasLink) {
            return;
        }

        isCheckingHasLink = true;

        final String URLString = JCCURLStringFactory.JCCLink();

        if (fragment == null) {
            if (this.listener != null) {
                this.listener.onFailed(new Exception("Fragment isn't set."));
            }
            isCheckingHasLink = false;
            return;
        }

        handler.post(() -> fragment.presentIndicator());

        new Thread(() -> {
            try {
                // Unlike the other two steps, this is a GET through HttpClient with no parameter
                // and no emptyArraysToNull.
                String response = HttpClient.getString(URLString);

                Log.e(AppUtil.getTag(), URLString);
                Log.e(AppUtil.getTag(), response);

                JCCJSONLinkComponent[] components = new Gson().fromJson(response, JCCJSONLinkComponent[].class);

                // False for a null result, as Gson gives for an empty body, or for an empty array;
                // for example [] gives 0 entries and false.
                Boolean hasLink =
                        components != null &&
                                components.length > 0;

                handler.post(() -> {
                    isCheckingHasLink = false;

                    if (this.listener != null) {
                        this.listener.onLinkChecked(hasLink);
                    }

                    if (listener != null) {
                        listener.onCompleted(hasLink);
                    }

                    fragment.hideIndicator();
                });

            } catch (Exception e) {
                handler.post(() -> {
                    isCheckingHasLink = false;

                    if (this.listener != null) {
                        this.listener.onFailed(e);
                    }

                    fragment.hideIndicator();
                });
            }
        }).start();
    }

    // タブを取得
    public void fetchTabs() {
        // すでに取得処理中なら中断
        if (isFetchingTabs) {
            return;
        }

        isFetchingTabs = true;

        final String URLString = JCCURLStringFactory.JCCIcons();
        final String parameter = JCCURLParameterFactory.JCCIcons();

        if (fragment == null) {
            if (this.listener != null) {
                this.listener.onFailed(new Exception("Fragment isn't set."));
            }
            isFetchingTabs = false;
            return;
        }

        handler.post(() -> fragment.presentIndicator());

        new Thread(() -> {
            try {
                String response = JCCHttpClient.post(URLString, parameter);
                String data = JCCFetcher.emptyArraysToNull(response);

                JCCJSONIcons icons = new Gson().fromJson(data, JCCJSONIcons.class);
                // Icons are sorted by order_no descending, so 7 comes before 2.
                if (icons.ixsavel_icons != null) Collections.sort(icons.ixsavel_icons, (a, b) -> b.order_no - a.order_no);

                JCCResponse items = new JCCResponse<JCCJSONIcons>(icons);

                handler.post(() -> {
                    isFetchingTabs = false;

                    if (this.listener != null) {
                        // The sorted icons reach FetchListener.onSucceeded; this is the last step
                        // of the chain started by fetch.
                        this.listener.onSucceeded(items);
                    }

                    fragment.hideIndicator();
                });

            } catch (Exception e) {
                handler.post(() -> {
                    isFetchingTabs = false;

                    if (this.listener != null) {
                        this.listener.onFailed(e);
                    }

                    fragment.hideIndicator();
                });
            }
        }).start();
    }
}
