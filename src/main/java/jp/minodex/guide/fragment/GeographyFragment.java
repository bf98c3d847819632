/*
 * Shows a navigable list of geography entries. The first level loads the initial geography URL,
 * and deeper levels load the href of the "item" argument. onCreateView reads the arguments, picks
 * the URL, inflates the layout, builds the navigation and hides the search bar. onResume sends an
 * analytics label, then builds the list when the main activity reports a network connection and
 * the offline screen otherwise. presentSearchBar reveals the search field and sends the Enter key
 * to the adapter's search. A Close button appears on the right only at the first level, and both
 * it and Back pop through the main activity.
 */
package jp.minodex.guide.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.R;
import jp.minodex.guide.list.adapter.GeographyAdapter;
import jp.minodex.guide.list.item.GeographyItem;

/**
 * 避難所の場所一覧を表示します
 */
public class GeographyFragment extends CoreFragment {

    private GeographyAdapter adapter;
    private AmazingListView listView;
    private String URLString;
    /**
     * Optional "item" argument. When it is null the fragment is at the first level: the initial
     * URL and default title are used and the back button is hidden. getItem exposes it.
     */
    private GeographyItem item;
    private String navigationBackText;

    /**
     * Obtained in onCreateView and used by the search field's listeners to hide the soft keyboard.
     */
    private InputMethodManager inputMethodManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        if (getArguments() != null) {
            item = getArguments().getParcelable("item");
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        // Default to the initial geography URL, and replace it with the selected item's href when
        // an item was passed in.
        URLString = URLStringFactory.URLStringForInitialGeography();
        if (item != null) {
            URLString = item.getHref();
        }

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.geography_fragment, null);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Requests the focus when user touch anywhere on fragment.
                view.requestFocus();
                // Continue receiving additional touch events
                return false;
            }
        });

        setupNavigation();

        // The search bar starts hidden and only appears after presentSearchBar is called.
        hideSearchBar();

        return view;
    }

    /**
     * Sends the analytics label before the superclass resume runs, then picks between the online
     * list and the offline screen on every resume.
     */
    @Override
    public void onResume() {

        // 解析用
        AppUtil.gaiSend(getActivity(), "避難所一覧");

        super.onResume();

        // 一覧の構築
        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected()) {
            setupList();
        } else {
            // Also reached when the main activity is null, not only when the network is down.
            setupOffline();
        }
    }

    /**
     * ナビゲーションの構築
     */
    private void setupNavigation() {

        // Navigation
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);

        // Title
        View titleView = navigation.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.geography_initial_title_label);
        if (item != null) {
            navigationTitleText = item.getTitle();
        }
        TextView titleTextView = (TextView) titleView.findViewById(R.id.title);
        titleTextView.setText(navigationTitleText);

        // Left button
        View leftButton = navigation.findViewById(R.id.left_button);
        // At the first level there is nothing to go back to, so the button is removed. Its click
        // listener below is still attached either way.
        if (item == null) {
            leftButton.setVisibility(View.GONE);
        } else {
            ImageView imageView = (ImageView) leftButton.findViewById(R.id.image);
            imageView.setImageResource(R.drawable.navigation_back_indicator);
            TextView textView = (TextView) leftButton.findViewById(R.id.title);
            // Same label rule as elsewhere: null or six or more characters shows the default back
            // text; a five-character label is shown as is.
            if (navigationBackText == null || navigationBackText.length() >= 6) {
                textView.setText(getString(R.string.navigation_back_button_label));
            } else {
                textView.setText(navigationBackText);
            }
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });

        // Right button
        View rightButton = navigation.findViewById(R.id.right_button);
        rightButton.setVisibility(View.GONE);
        // Close is shown when URLString is null, when the initial URL is null, or when the two
        // match. A nested item whose href equals the initial URL therefore also gets Close.
        if (URLString == null
                || URLStringFactory.URLStringForInitialGeography() == null
                || URLString.equals(URLStringFactory.URLStringForInitialGeography())) {
            TextView textView = (TextView) rightButton.findViewById(R.id.title);
            textView.setText(getString(R.string.title_for_close));
            rightButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 一覧の構築
     */
    public void setupList() {

        // A fresh adapter is created on each call, so any earlier search state held by the old
        // adapter is dropped.
        adapter = new GeographyAdapter(this, URLString);

        ColorDrawable dividerColor =
                new ColorDrawable(this.getResources().getColor(R.color.light_gray));
        // Remove the list view from the previous call so that repeated resumes don't stack lists
        // in list_layout.
        if (listView != null) ((LinearLayout) view.findViewById(R.id.list_layout)).removeView(listView);
        listView = new AmazingListView(getActivity());
        listView.setDivider(dividerColor);
        listView.setDividerHeight(1);
        // Unlike the pinned header, the loading view is inflated with no parent.
        listView.setLoadingView(getActivity().getLayoutInflater().inflate(R.layout.table_cell_loading_view, null));
        listView.setPinnedHeaderView(
                LayoutInflater
                        .from(getActivity())
                        .inflate(
                                R.layout.table_section_view_blue,
                                listView,
                                false
                        )
        );
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
        LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.list_layout);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        listLayout.addView(listView, layoutParams);
    }

    /**
     * 検索バー
     */
    public void presentSearchBar() {
        LinearLayout searchBar = (LinearLayout) view.findViewById(R.id.search_bar);
        searchBar.setVisibility(View.VISIBLE);
        EditText searchEditText = (EditText) searchBar.findViewById(R.id.search_edit_text);
        // Setting the key listener on each call replaces the one set by the previous call.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled, so the matching key-up for Enter is passed on
                // unconsumed.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Before any list has been built there is nothing to search: the keyboard is
                    // hidden and the key is not consumed.
                    if (adapter == null) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return false;
                    }
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // The raw field text, which may be empty, goes to the adapter's search, and
                    // the Enter key is consumed.
                    adapter.search(searchEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus, for example when the fragment's touch listener takes focus, closes
                // the keyboard.
                if (!hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }
    public void hideSearchBar() {
        LinearLayout searchBar = (LinearLayout) view.findViewById(R.id.search_bar);
        searchBar.setVisibility(View.GONE);
    }

    /**
     * オフライン時のナビゲーションの構築
     */
    @Override
    public void setupOffline() {
        // The title is always the initial label here, even when an item was passed in, unlike the
        // online navigation.
        super.setupOffline();

        // Navigation
        View offlineNavigation = offline.findViewById(R.id.navigation);

        // Title
        View titleView = offlineNavigation.findViewById(R.id.navigation_title);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.title);
        titleTextView.setText(getString(R.string.geography_initial_title_label));

        // Right button
        View rightButton = offlineNavigation.findViewById(R.id.right_button);
        rightButton.setVisibility(View.GONE);
        // Repeats the first-level test from setupNavigation, so the offline screen offers Close
        // under the same conditions.
        if (URLString == null
                || URLStringFactory.URLStringForInitialGeography() == null
                || URLString.equals(URLStringFactory.URLStringForInitialGeography())) {
            TextView textView = (TextView) rightButton.findViewById(R.id.title);
            textView.setText(getString(R.string.title_for_close));
            rightButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Itemのゲッター
     */
    public GeographyItem getItem() {
        // Null at the first level, otherwise the entry whose href this list loaded.
        return item;
    }
}
