/*
 * Posts a request for a list page on a worker thread and hands the parsed, sorted result to a
 * listener on the handler's thread. The JSON type the body is parsed into depends on the
 * fragment's URLString. The category top URL yields a group list, the article list URL on a
 * fragment with tabs yields a category map, and any other URL yields a topics list. Each result is
 * sorted largest-first by its key, wrapped in JCCResponse and passed through success or failure,
 * which also hide the fragment's indicator.
 */
package jp.minodex.jcc.net;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.minodex.core.application.AppUtil;
import jp.minodex.jcc.fragment.JCCListFragment;
import jp.minodex.jcc.json.group.JCCJSONGroup;
import jp.minodex.jcc.json.group_tab.JCCJSONGroupTab;
import jp.minodex.jcc.json.group_tab.component.JCCJSONGroupTabComponentCategory;
import jp.minodex.jcc.json.topics_list.JCCJSONTopicsList;

/**
 * JCCListFetcher
 * JCC用ページ取得クラス
 */
public class JCCListFetcher extends JCCFetcher {
    /**
     * Same fragment as passed to the superclass, kept with its list type so URLString and hasTab
     * can be read.
     */
    public JCCListFragment fragment;

    public JCCListFetcher(JCCListFragment baseFragment) {
        super(baseFragment);
        fragment = baseFragment;
    }

    // このメソッドは使用不可（常に失敗を通知）
    @Override
    public void fetch(final JCCFetcherInterface.JCCFetcherInterfaceListener listener) {
        // The failure is delivered synchronously on the caller's thread, not through the handler.
        if (listener != null) {
            listener.onFailed(new Exception("Can't use this method. Use fetch(final String URLString, final String parameter, final JCCFetcherInterfaceListener listener) instead."));
        }
    }

    // ページ情報を取得
    @Override
    public void fetch(final String URLString, final String parameter, final JCCFetcherInterface.JCCFetcherInterfaceListener listener) {
        // A null fragment is reported through failure, which then skips hideIndicator.
        if (fragment == null) {
            failure(listener, new Exception("Fragment isn't set."));
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.presentIndicator();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The body passes through JCCFetcher's emptyArraysToNull before Gson parses
                    // it.
                    String responseString = JCCHttpClient.post(URLString, parameter);
                    final String data = emptyArraysToNull(responseString);

                    Log.e(AppUtil.getTag(), data);

                    // The branch is chosen by the fragment's URL, not by the URLString argument,
                    // so the two must agree for the body to match the parsed type. In every branch
                    // a null from Gson, as for an empty body, makes the field access throw and the
                    // catch reports failure.
                    if (fragment.URLString.equals(JCCURLStringFactory.JCCCategoryTop())) {
                        final JCCJSONGroup response = new Gson().fromJson(data, JCCJSONGroup.class);
                        // Sorted by order_no descending: b minus a puts order_no 5 before 3.
                        if (response.ixsavel_topics_group != null) Collections.sort(response.ixsavel_topics_group, (a, b) -> b.order_no - a.order_no);

                        final JCCResponse jccResponse = new JCCResponse<>(response);

                        success(listener, jccResponse);
                    } else if (fragment.URLString.equals(JCCURLStringFactory.JCCArticleList()) && fragment.hasTab) {
                        final JCCJSONGroupTab response = new Gson().fromJson(data, JCCJSONGroupTab.class);
                        // Entries are sorted by category_weight parsed as an int, largest first; a
                        // weight that is not a number throws NumberFormatException and ends in
                        // failure.
                        if (response.categories != null) {

                            List<Map.Entry<Integer, JCCJSONGroupTabComponentCategory>> entries =
                                    new ArrayList<Map.Entry<Integer, JCCJSONGroupTabComponentCategory>>(response.categories.entrySet());

                            Collections.sort(entries,
                                            (a, b) ->
                                             Integer.parseInt(b.getValue().category_weight) -
                                                     Integer.parseInt(a.getValue().category_weight)
                                    );

                            // The map is cleared and refilled in sorted order; this changes its
                            // iteration order only if the map keeps insertion order.
                            response.categories.clear();
                    
                            for( Map.Entry<Integer, JCCJSONGroupTabComponentCategory> e : entries ){
                                response.categories.put(e.getKey(), e.getValue());
                            }
                        }

                        final JCCResponse jccResponse = new JCCResponse<>(response);

                        success(listener, jccResponse);
                    } else {
                        final JCCJSONTopicsList response = new Gson().fromJson(data, JCCJSONTopicsList.class);

                        // ymd_str values are compared as numbers after removing slashes, largest
                        // first; for example "12/34" becomes 1234 and sorts ahead of "11/99",
                        // which becomes 1199.
                        if (response.topicsList != null) Collections.sort(response.topicsList, (a, b) -> {
                            String A = a.ymd_str.replace("/", "");
                            String B = b.ymd_str.replace("/", "");
                            return Integer.parseInt(B) - Integer.parseInt(A);
                        });

                        final JCCResponse jccResponse = new JCCResponse<>(response);

                        success(listener, jccResponse);
                    }
                } catch (final Exception e) {
                    failure(listener, e);
                }
            }
        }).start();
    }

    /**
     * Posts the failure to the handler's thread, reporting before hiding the indicator.
     */
    private void failure(final JCCFetcherInterface.JCCFetcherInterfaceListener listener, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(e);
                }
                if (fragment != null) {
                    fragment.hideIndicator();
                }
            }
        });
    }

    /**
     * Unlike failure, hides the indicator without a null check, relying on fetch having already
     * rejected a null fragment.
     */
    private void success(final JCCFetcherInterface.JCCFetcherInterfaceListener listener, final JCCResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSucceeded(response);
                }
                fragment.hideIndicator();
            }
        });
    }
}
