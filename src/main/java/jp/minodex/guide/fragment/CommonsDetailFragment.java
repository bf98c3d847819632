/*
 * Shows one Commons entry as a list under a navigation bar. The bar's back label, translate button
 * and optional close button depend on the fragment arguments and the device language. onCreateView
 * reads the arguments and builds the bar once. Each onResume rebuilds the list with a fresh
 * CommonsDetailAdapter and then runs setupTranslationButton, which in turn calls
 * setupModalCloseButton. The fields commons, navigationBackText and asModal are filled only in
 * onCreateView and read by every later step. onPause sets the application's JCC GCM intent to null
 * and lets the main activity fetch the commons index again.
 */
package jp.minodex.guide.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.R;
import jp.minodex.guide.list.adapter.CommonsDetailAdapter;

public class CommonsDetailFragment extends CoreFragment {

    private CommonsDetailAdapter adapter;
    private Commons commons;
    private String navigationBackText;
    private AmazingListView listView;
    /**
     * Tag on the close button added to right_layout, so a later call can find and remove it.
     */
    private static final String CLOSE_BUTTON_TAG = "CLOSE_BUTTON_TAG";
    /**
     * Any non-null value, whatever its content, turns on modal mode in setupModalCloseButton.
     */
    private String asModal;

    public CommonsDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getArguments() != null) {
            // Arguments are read each time the view is created, so the values passed by the
            // pushing fragment (for example CommonsFragment.presentDetail) are in place before
            // setupNavigation runs.
            commons = getArguments().getParcelable("commons");
            navigationBackText = getArguments().getString("navigation_back_text");
            asModal = getArguments().getString("as_modal");
        }

        // Inflated with no parent, so the root's layout params are not resolved against container.
        view = inflater.inflate(R.layout.commons_detail_fragment, null);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on empty space moves focus to the root view; returning false lets the
                // touch carry on to other handlers.
                view.requestFocus();
                return false;
            }
        });

        setupNavigation();
        return view;
    }

    /**
     * Because the list is rebuilt on each resume, the adapter and any translation state it held
     * are replaced every time the fragment returns.
     */
    public void onResume() {
        super.onResume();
        setupList();
    }

    public void onPause() {
        super.onPause();
        // Without a main activity, neither the intent nor the fetch flag is reset.
        if ( AppConfig.getInstance().getMainActivity() != null ) {
            MainApplication.getInstance().setJccGCMIntent(null);
            AppConfig.getInstance().getMainActivity().canFetchCommonsIndex = true;
        }
    }

    private void setupNavigation() {
        LinearLayout navigation = view.findViewById(R.id.navigation);

        View title_view = navigation.findViewById(R.id.navigation_title);
        // Default title, kept only when no commons was passed.
        navigationTitleText = getString(R.string.commons_detail_initial_title_label);

        if ( commons != null )
            navigationTitleText = commons.getPn_title();

        ((TextView)title_view.findViewById(R.id.title)).setText(navigationTitleText);

        View left_button = navigation.findViewById(R.id.left_button);
        ((ImageView)left_button.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);

        TextView title = left_button.findViewById(R.id.title);
        // Back labels of at most five characters are shown as given; null or longer text falls
        // back to the generic back label, so a 7-character previous title shows the default.
        if (navigationBackText != null && navigationBackText.length() < 6)
            title.setText(navigationBackText);
        else
            title.setText(getString(R.string.navigation_back_button_label));

        left_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });

        View right_button = navigation.findViewById(R.id.right_button);
        // Hidden for now; setupTranslationButton, run from onResume, decides its final state.
        right_button.setVisibility(View.GONE);
    }

    private void setupList() {

        // Without commons the adapter is built from the fragment alone, and the reloadData call
        // below is skipped.
        if (commons == null)
            adapter = new CommonsDetailAdapter(this);
        else
            adapter = new CommonsDetailAdapter(this, commons);

        ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.light_gray));
        LinearLayout list_layout = view.findViewById(R.id.list_layout);
        // Removing the previous list first keeps a single list in list_layout across repeated
        // resumes.
        if (listView != null)
            list_layout.removeView(listView);
        listView = new AmazingListView(getActivity());
        listView.setDivider(sage);
        listView.setDividerHeight(1);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated against listView with attachToRoot false, so it gets list layout params but is
        // attached only by setPinnedHeaderView.
        View pinnedHeaderView = inflater.inflate(R.layout.table_section_view_orange, listView, false);
        listView.setPinnedHeaderView(pinnedHeaderView);
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        list_layout.addView(listView, params);

        if ( commons != null ) {
            adapter.reloadData();
        }

        // Runs after the adapter exists, because the translate button reads its flag and calls it.
        setupTranslationButton();

    }

    public void setupTranslationButton() {
        LinearLayout navigation = view.findViewById(R.id.navigation);
        View right_button = navigation.findViewById(R.id.right_button);

        // In Japanese the translate button is hidden, and setupModalCloseButton may then reuse
        // right_button as a close button.
        if (AppUtil.isJapanese()) {
            right_button.setVisibility(View.GONE);
            setupModalCloseButton();
            return;
        }

        right_button.setVisibility(View.VISIBLE);
        // The click only calls adapter.doTranslation; the label is set by this method the next
        // time it runs.
        right_button.setOnClickListener(v -> {
            adapter.doTranslation();
        });

        View view = right_button.findViewById(R.id.title);
        TextView title = (TextView) view;
        title.setText(getString(R.string.jcc_translate_do_button));
        // The label switches to undo once the current adapter reports a translation.
        if (adapter.didTranslateCommons) {
            title.setText(getString(R.string.jcc_translate_undo_button));
        }

        setupModalCloseButton();

    }

    private void setupModalCloseButton () {
        // Non-modal screens keep the back button and the right button exactly as set before this
        // call.
        if ( asModal == null ) return;
        LinearLayout navigation = view.findViewById(R.id.navigation);

        View left_button = navigation.findViewById(R.id.left_button);
        // In modal mode the back button is hidden, and closing goes through onBackPressed from the
        // close button instead.
        left_button.setVisibility(View.GONE);

        if (AppUtil.isJapanese()) {

            // In Japanese the right button is otherwise unused, so it becomes the close button.
            View view = navigation.findViewById(R.id.right_button);
            LinearLayout right_button = (LinearLayout) navigation.findViewById(R.id.right_button);
            TextView title = right_button.findViewById(R.id.title);
            title.setText(getString(R.string.title_for_close));
            right_button.setOnClickListener(v -> {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            });
            right_button.setVisibility(View.VISIBLE);

            return;
        }

        // Outside Japanese, right_button keeps the translate action, so the title weight drops to
        // 0.8 and the right button gets 1.0 to make room for a separate close button.
        View title_button = navigation.findViewById(R.id.navigation_title);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)title_button.getLayoutParams();
        layoutParams.weight = 0.8f;
        title_button.setLayoutParams(layoutParams);

        LinearLayout right_button = (LinearLayout) navigation.findViewById(R.id.right_button);
        layoutParams = (LinearLayout.LayoutParams)right_button.getLayoutParams();
        layoutParams.weight = 1.0f;
        right_button.setLayoutParams(layoutParams);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout close_button = (LinearLayout)inflater.inflate(R.layout.navigation_right_button, null);

        TextView title = close_button.findViewById(R.id.title);
        title.setText(getString(R.string.title_for_close));
        close_button.setOnClickListener(v -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });
        close_button.setVisibility(View.VISIBLE);
        close_button.setTag(CLOSE_BUTTON_TAG);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        close_button.setLayoutParams(layoutParams);

        // The close button goes into right_layout, which sits in the bar alongside right_button.
        LinearLayout right_layout = (LinearLayout) navigation.findViewById(R.id.right_layout);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        right_layout.setLayoutParams(layoutParams);

        // Remove a close button added by an earlier call before adding a new one
        View beforeView = right_layout.findViewWithTag(CLOSE_BUTTON_TAG);
        if ( beforeView != null ) {
            right_layout.removeView(beforeView);
        }

        right_layout.addView(close_button);

        return;
    }

}
