/*
 * Shows one level of a server-driven list, fetched from a URL and query parameter that are set by
 * whoever pushes the fragment, and drills down by pushing child fragments onto the parent
 * JCCPageContainer. onResume builds the navigation bar and then either fetches the response or
 * reuses the stored one, after which setupList binds a JCCListAdapter constructed with this
 * fragment. The response can be a group, a tabbed group or a topic list. Each present method
 * checks that type before pushing a list, calendar or article fragment for the chosen row. While a
 * push notification is pending, doAutoTransition matches the notification's ids against this level
 * and opens the target without a tap.
 */
package jp.minodex.jcc.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import icepick.Icepick;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCListAdapter;
import jp.minodex.jcc.json.group.JCCJSONGroup;
import jp.minodex.jcc.json.group.component.JCCJSONGroupComponentTopicsGroup;
import jp.minodex.jcc.json.group_tab.JCCJSONGroupTab;
import jp.minodex.jcc.json.group_tab.component.JCCJSONGroupTabComponentCategory;
import jp.minodex.jcc.json.topics_list.JCCJSONTopicsList;
import jp.minodex.jcc.json.topics_list.component.JCCJSONTopicsListComponentTopic;
import jp.minodex.jcc.net.JCCFetcherInterface;
import jp.minodex.jcc.net.JCCListFetcher;
import jp.minodex.jcc.net.JCCResponse;
import jp.minodex.jcc.net.JCCURLParameterFactory;
import jp.minodex.jcc.net.JCCURLStringFactory;

public class JCCListFragment extends JCCBaseFragment {
    /**
     * Created lazily by setupList or by the translate button, whichever runs first, and reused
     * afterwards so translation state survives re-binding.
     */
    private JCCListAdapter adapter;
    public boolean hasTab;
    public String URLString;
    public String parameter;
    /**
     * Passed down to every child list and article fragment, so the value set at the top applies
     * through the whole drill-down; calendar children don't receive it.
     */
    public boolean asWebView;
    /**
     * Set by a successful fetch and kept across resumes; it isn't written to the saved state, so a
     * recreated fragment starts with null and fetches again.
     */
    public JCCResponse response;

    public static JCCListFragment newInstance() {
        return new JCCListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.jcc_list_fragment, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupNavigation();

        Log.e(AppUtil.getTag(), URLString + ", " + parameter);

        // Fetches only once per instance and only when both request values are set; if either is
        // missing, or a response is already held, setupList binds whatever the adapter builds from
        // the current state.
        if (response == null && URLString != null && parameter != null) {
            Log.e(AppUtil.getTag(), "onResume: " + URLString);
            JCCListFetcher fetcher = new JCCListFetcher(this);
            fetcher.fetch(URLString, parameter, new JCCFetcherInterface.JCCFetcherInterfaceListener() {
                @Override
                public void onSucceeded(JCCResponse response) {
                    JCCListFragment.this.response = response;
                    // The callback can arrive after the fragment has been removed; setupList
                    // checks isAdded for that case.
                    setupList();

                    // The flag stays set until some level's parameter matches the notification, so
                    // each level fetched along the way checks it again.
                    if (MainApplication.getInstance().canChangeJCCTabIndexOnPushNotification()) {
                        JCCListFragment.this.doAutoTransition();
                    }
                }

                @Override
                public void onFailed(Exception error) {
                    // Either the exception or its message may be null, and both cases fall back to
                    // an empty log message.
                    String m = error != null && error.getMessage() != null ? error.getMessage() : "";
                    Log.e(AppUtil.getTag(), m);
                }
            });
        } else {
            setupList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written by hand under fixed keys alongside Icepick, and onViewStateRestored reads the
        // same keys back, so renaming one side breaks restoration. hasTab is always written, the
        // strings only when set.
        if (URLString != null) {
            outState.putString("URLString", URLString);
        }

        if (parameter != null) {
            outState.putString("parameter", parameter);
        }

        outState.putBoolean("hasTab", hasTab);

        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Missing keys give null for the two strings and false for hasTab.
        if (savedInstanceState != null) {
            URLString = savedInstanceState.getString("URLString");
            parameter = savedInstanceState.getString("parameter");
            hasTab = savedInstanceState.getBoolean("hasTab");
        }

        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setupNavigation() {
        LinearLayout navigationView = view.findViewById(R.id.navigation);
        JCCPageContainer container = (JCCPageContainer) getParentFragment();

        View leftButton = navigationView.findViewById(R.id.left_button);
        // The back button appears only inside a page container and below the category top page;
        // the top page, or a fragment without a parent container, hides it.
        if (container != null && URLString != null && !URLString.equals(JCCURLStringFactory.JCCCategoryTop())) {
            ((ImageView) leftButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
            TextView leftTitle = leftButton.findViewById(R.id.title);

            // Short captions fit the button: "Top" (3 characters) is shown as is, while
            // "Categories" (10 characters) or a null caption falls back to the generic back label.
            if (navigationBackText != null && navigationBackText.length() < 6) {
                leftTitle.setText(navigationBackText);
            } else {
                leftTitle.setText(getString(R.string.navigation_back_button_label));
            }

            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    container.popFragment();
                }
            });
        } else {
            leftButton.setVisibility(View.GONE);
        }

        View rightButton = navigationView.findViewById(R.id.right_button);
        // Hidden here, then setupTranslationButton at the end of this method shows it again unless
        // the device language is Japanese, so the call order matters.
        rightButton.setVisibility(View.GONE);

        View centerView = navigationView.findViewById(R.id.navigation_title);
        TextView title = centerView.findViewById(R.id.title);
        title.setText(getTitle());

        // After a translation, the last element of the adapter's translated list is used as the
        // title; a list of size 5, for example, puts element 4 in the bar.
        if (adapter != null && adapter.didTranslate && adapter.translated != null) {
            title.setText(adapter.translated.get(adapter.translated.size() - 1));
        }

        setupTranslationButton();
    }

    private void setupList() {
        // The fetch callback can arrive after the fragment is detached, when resource and view
        // lookups would fail, so binding is skipped.
        if (! isAdded()) {
            return;
        }

        if (adapter == null) {
            adapter = new JCCListAdapter(this);
        }

        ColorDrawable dr = new ColorDrawable(
                getResources().getColor(R.color.light_gray));
        AmazingListView amazingListView = view.findViewById(R.id.listView);
        amazingListView.setDivider(dr);
        // A 1-pixel light-gray divider between rows.
        amazingListView.setDividerHeight(1);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, amazingListView, false);
        // Inflated with the list as parent for layout params but not attached (false), because the
        // list receives it through setPinnedHeaderView instead.
        amazingListView.setPinnedHeaderView(headerView);

        amazingListView.setItemsCanFocus(true);

        amazingListView.setAdapter(adapter);

        // Run again after binding so the translate label matches the adapter's didTranslate state,
        // which setupNavigation may have read before the adapter existed.
        setupTranslationButton();
    }

    private void doAutoTransition() {
        // Requires a fetched response, the flag, and a stored notification intent with extras; if
        // any is missing, nothing happens.
        if (response != null && MainApplication.getInstance().canChangeJCCTabIndexOnPushNotification() &&
            MainApplication.getInstance().getJccGCMIntent() != null &&
            MainApplication.getInstance().getJccGCMIntent().getExtras() != null) {
            Bundle bundle = MainApplication.getInstance().getJccGCMIntent().getExtras();
            // The extras keys are string resources read through the main activity, so the code
            // that builds the notification intent must use the same resource values.
            String sid = bundle.getString(AppConfig.getInstance().getMainActivity().getString(R.string.gcm_key_for_sid));
            String tid = bundle.getString(AppConfig.getInstance().getMainActivity().getString(R.string.gcm_key_for_tid));

            if (sid != null && tid != null) {
                Map<String, String> queryMap = getQueryMap(parameter);
                // Example: parameter "s_category_id=12&page=1" and sid "12" match, so tid is
                // opened from this level; with any other value the flag stays set for the next
                // level.
                if (queryMap.get("s_category_id") != null && queryMap.get("s_category_id").equals(sid)) {
                    presentJCCListViewControllerFromGCM(tid);
                }
            }
        }
    }

    /**
     * @param tid
     */
    public void presentJCCListViewControllerFromGCM(String tid) {
        // Cleared before navigating, so the fragment pushed next, whose own fetch checks this
        // flag, doesn't transition again.
        MainApplication.getInstance().setCanChangeJCCTabIndexOnPushNotification(false);

        // Neither branch runs for a topic list response, so a match at such a level only clears
        // the flag.
        if (response.get() instanceof JCCJSONGroup) {
            presentJCCListViewControllerFromTop(tid);
        }
        if (response.get() instanceof JCCJSONGroupTab) {
            presentJCCListViewControllerFromTab(tid);
        }
    }

    /**
     * @param tid
     */
    public void presentJCCListViewControllerFromTop(String tid) {
        JCCJSONGroup jccJSONGroup = (JCCJSONGroup) response.get();
        if (jccJSONGroup.ixsavel_topics_group != null) {
            // tid must be a decimal integer, since Integer.valueOf throws NumberFormatException
            // otherwise. The loop passes the position of the first group with that id, and pushes
            // nothing when none matches.
            int targetTid = Integer.valueOf(tid);
            int index = 0;
            for (JCCJSONGroupComponentTopicsGroup ixsavel : jccJSONGroup.ixsavel_topics_group) {
                if (targetTid == ixsavel.topics_group_id) {
                    presentJCCListViewControllerFromTop(index);
                    break;
                }
                index++;
            }
        }
    }

    /**
     * @param index
     */
    public void presentJCCListViewControllerFromTop(int index) {
        if (response.get() instanceof JCCJSONGroup) {
            JCCJSONGroup jccJSONGroup = (JCCJSONGroup) response.get();
            JCCPageContainer container = (JCCPageContainer) this.getParentFragment();

            if (jccJSONGroup.ixsavel_topics_group != null && container != null) {
                JCCJSONGroupComponentTopicsGroup ixsavel = jccJSONGroup.ixsavel_topics_group.get(index);
                // A group id of 0 marks a row with no target, so the tap does nothing.
                if (ixsavel.topics_group_id == 0) {
                    return;
                }

                String param = JCCURLParameterFactory.JCCArticleList(ixsavel.topics_group_id);
                // hasTab == 1 swaps the article-list parameter for the tab-list parameter of the
                // same group, while the URL stays the article-list endpoint in both cases.
                if (ixsavel.hasTab == 1) {
                    param = JCCURLParameterFactory.JCCTabList(ixsavel.topics_group_id);
                }

                // This local shadows the field, so the child gets the article-list URL rather than
                // this fragment's.
                String URLString = JCCURLStringFactory.JCCArticleList();

                // Calendar groups go to JCCCalendarFragment, which receives neither hasTab nor
                // asWebView; every other group becomes a nested list.
                if (ixsavel.module_type != null && ixsavel.module_type.equals("calendar")) {
                    {
                        JCCCalendarFragment fragment = new JCCCalendarFragment();
                        fragment.URLString = URLString;
                        fragment.parameter = param;
                        // This fragment's title becomes the child's back caption, which
                        // setupNavigation replaces with the generic label at 6 or more characters.
                        fragment.navigationBackText = this.title;
                        fragment.title = ixsavel.group_nm;
                        container.pushFragment(fragment, true);
                    }
                    return;
                } else {
                    {
                        JCCListFragment fragment = new JCCListFragment();
                        fragment.URLString = URLString;
                        fragment.parameter = param;
                        fragment.hasTab = ixsavel.hasTab == 1;
                        fragment.navigationBackText = this.title;
                        fragment.asWebView = this.asWebView;
                        fragment.title = ixsavel.group_nm;
                        container.pushFragment(fragment, true);
                    }
                }
            }
        }
    }

    /**
     * @param tid
     */
    public void presentJCCListViewControllerFromTab(String tid) {
        JCCJSONGroupTab jccJSONGroupTab = (JCCJSONGroupTab) response.get();
        if (jccJSONGroupTab.categories == null) {
            return;
        }

        int targetTid = Integer.valueOf(tid);
        int index = 0;
        // Positions follow the map's key iteration order. The int overload copies the keys the
        // same way, so the index found here selects the same category only while the map is
        // unchanged.
        ArrayList<Integer> keys = new ArrayList<Integer>(jccJSONGroupTab.categories.keySet());
        for (Integer key : keys) {
            JCCJSONGroupTabComponentCategory category = jccJSONGroupTab.categories.get(key);
            // Here the group id is a string, parsed so it can be compared with tid; a non-numeric
            // value throws NumberFormatException.
            int targetId = Integer.valueOf(category.topics_group_id);
            if (targetTid == targetId) {
                break;
            }

            index++;
        }

        // no matching category
        if (index >= keys.size()) {
            return;
        }

        presentJCCListViewControllerFromTab(index);
    }

    /**
     * @param index
     */
    public void presentJCCListViewControllerFromTab(int index) {
        if (response.get() instanceof JCCJSONGroupTab) {
            JCCJSONGroupTab jccJSONGroupTab = (JCCJSONGroupTab) response.get();
            JCCPageContainer container = (JCCPageContainer) this.getParentFragment();

            if (jccJSONGroupTab.categories != null && container != null) {
                ArrayList<Integer> keys = new ArrayList<Integer>(jccJSONGroupTab.categories.keySet());
                // index must lie within the key count, or keys.get throws
                // IndexOutOfBoundsException.
                Integer key = keys.get(index);
                JCCJSONGroupTabComponentCategory category = jccJSONGroupTab.categories.get(key);

                if (category.topics_group_id == null) {
                    return;
                }

                // The calendar child keeps this fragment's URLString field, while the list child
                // below gets the article-list URL through a shadowing local.
                if (category.module_type != null && category.module_type.equals("calendar")) {
                    JCCCalendarFragment fragment = new JCCCalendarFragment();
                    fragment.URLString = URLString;
                    // The parameter combines the group id with the category key, so the child
                    // requests that category's articles.
                    fragment.parameter = JCCURLParameterFactory.JCCArticleList(category.topics_group_id, key.intValue());
                    fragment.navigationBackText = this.title;
                    fragment.title = category.category_nm;
                    container.pushFragment(fragment, true);
                    return;
                } else {
                    String param = JCCURLParameterFactory.JCCArticleList(category.topics_group_id, key.intValue());
                    String URLString = JCCURLStringFactory.JCCArticleList();

                    {
                        JCCListFragment fragment = new JCCListFragment();
                        fragment.URLString = URLString;
                        fragment.parameter = param;
                        // A category is already one tab's content, so the child list is never
                        // tabbed.
                        fragment.hasTab = false;
                        fragment.navigationBackText = this.title;
                        fragment.asWebView = this.asWebView;
                        fragment.title = category.category_nm;
                        container.pushFragment(fragment, true);
                    }
                }
            }
        }
    }

    /**
     * @param index
     */
    public void presentJCCArticleViewControllerFromTab(int index) {
        if (response.get() instanceof JCCJSONTopicsList) {
            JCCJSONTopicsList jccJSONTopicsList = (JCCJSONTopicsList) response.get();
            JCCPageContainer container = (JCCPageContainer) this.getParentFragment();

            if (jccJSONTopicsList.topicsList != null && container != null) {
                // index must be a valid topicsList position.
                JCCJSONTopicsListComponentTopic v = jccJSONTopicsList.topicsList.get(index);

                // A zero group or topic id, or a missing subject, means the row has no article to
                // open.
                if (v.topics_group_id == 0 || v.topics_id == 0) {
                    return;
                }

                if (v.subject == null) {
                    return;
                }

                String subject = "";
                // Every CR, LF and CRLF is removed before reading, so the reader yields at most
                // one line and the loop appends one trailing space: "Foo\nBar" becomes "FooBar ",
                // and an empty subject stays "".
                BufferedReader bufferedReader = new BufferedReader(new StringReader(Pattern.compile("(\r\n|\r|\n)").matcher(v.subject).replaceAll("")));
                String line;
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        subject += line + " ";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.e(AppUtil.getTag(), subject);

                {
                    JCCArticleFragment fragment = new JCCArticleFragment();
                    fragment.groupID = v.topics_group_id;
                    fragment.ID = v.topics_id;
                    fragment.navigationBackText = this.title;
                    // The flattened subject, not the raw one, is the article fragment's title.
                    fragment.title = subject;
                    fragment.shouldShowArticleAsWebView = this.asWebView;
                    container.pushFragment(fragment, true);
                }
            }
        }
    }


    /**
     * Splits on "&" and then on "=", so "a=1&b=2" gives {a=1, b=2}. A repeated key keeps its last
     * value, "a=b=c" stores only "b", and values aren't URL-decoded. queries must be non-null. Any
     * pair without a value, such as "a", "a=" or an empty string, leaves no hash[1] and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> getQueryMap(String queries) {
        String[] params = queries.split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            String[] hash = param.split("=");
            map.put(hash[0], hash[1]);
        }
        return map;
    }

    public void setupTranslationButton() {
        LinearLayout navigationView = view.findViewById(R.id.navigation);
        View rightButton = navigationView.findViewById(R.id.right_button);
        // Translation is offered only when the device language isn't Japanese.
        if (AppUtil.isJapanese()) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            // The click can come before setupList has created the adapter, so the listener creates
            // one itself, and setupList then reuses that instance.
            rightButton.setOnClickListener(v -> {
                if (adapter == null) {
                    adapter = new JCCListAdapter(this);
                }
                adapter.doTranslation();
            });

            TextView rightTitle = rightButton.findViewById(R.id.title);
            rightTitle.setText(getString(R.string.jcc_translate_do_button));

            // The label shows undo once the adapter reports didTranslate; it is set each time
            // setupNavigation or setupList runs.
            if (adapter != null && adapter.didTranslate) {
                rightTitle.setText(getString(R.string.jcc_translate_undo_button));
            }
        }
    }
}
