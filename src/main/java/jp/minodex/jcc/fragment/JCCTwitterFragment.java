/*
 * Shows a list filled by JCCTwitterAdapter inside list_layout, or the inherited offline view when
 * there is no network. onCreateView inflates the layout and sets up the navigation. Each onResume
 * first calls AppUtil.gaiSend with "Twitter", then chooses the offline or online setup based on
 * MainActivity.isNetworkConnected.
 */
package jp.minodex.jcc.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCTwitterAdapter;

public class JCCTwitterFragment extends CoreFragment
{
    /**
     * Tag that setupList gives its list view, so that a later call can find and replace it.
     */
    private static String MAIN_VIEW_TAG = "main_view";


    private JCCTwitterAdapter adapter;
    private AmazingListView listView;


    //+++++++++++++++++++++++ Life Cycle
    //+++++++++++++++++++++++ Life Cycle
    //+++++++++++++++++++++++ Life Cycle


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.twitter_fragment, null);

        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Any touch on the root takes focus away from child views. Returning false lets
                // the touch continue to be handled as usual.
                view.requestFocus();
                return false;
            }
        });

        setupNavigation();

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        AppUtil.gaiSend(getActivity(), "Twitter");

        // A missing MainActivity is treated the same as having no network.
        if (AppConfig.getInstance().getMainActivity() == null || AppConfig.getInstance().getMainActivity().isNetworkConnected() == false)
        {
            setupOffline();
        }
        else
        {
            setupList();
        }
    }


    //+++++++++++++++++++++++ Implement
    //+++++++++++++++++++++++ Implement
    //+++++++++++++++++++++++ Implement


    private void setupNavigation()
    {
        LinearLayout navigation = (LinearLayout) view.findViewById(R.id.navigation);

        //タイトル
        navigationTitleText = getString(R.string.twitter_initial_title_label);
        ((TextView) navigation.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title)).setText(navigationTitleText);

        //閉じるボタン
        navigation.findViewById(R.id.left_button).setVisibility(View.GONE);
        View rightButton = navigation.findViewById(R.id.right_button);
        ((TextView) rightButton.findViewById(androidx.media.R.id.title)).setText(getString(R.string.title_for_close));
        // Close works through the activity's back handling.
        rightButton.setOnClickListener(v -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        });
    }


    public void setupList()
    {
        // A new adapter and a new list view are built on every call, that is on every online
        // resume.
        adapter = new JCCTwitterAdapter(this);

        ColorDrawable div = new ColorDrawable(getResources().getColor(R.color.light_gray));
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_layout);

        // Removing the list added on the previous call keeps resumes from stacking several lists
        // in list_layout.
        View existing = layout.findViewWithTag(MAIN_VIEW_TAG);
        if (existing != null)
        {
            layout.removeView(existing);
        }

        listView = new AmazingListView(getActivity());
        listView.setTag(MAIN_VIEW_TAG);
        listView.setDivider(div);
        listView.setDividerHeight(1);
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
        // Lets focusable views inside rows take focus, unlike the station list, which turns this
        // off.
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);

        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }


    @Override
    public void setupOffline()
    {
        // The superclass prepares the offline view that is relabelled below.
        super.setupOffline();

        // The offline layout carries its own navigation bar, which needs the same title and close
        // button as the online one.
        View navigation = offline.findViewById(R.id.navigation);

        //タイトル
        ((TextView) navigation.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title)).setText(getString(R.string.twitter_initial_title_label));

        //閉じるボタン
        View leftButton = navigation.findViewById(R.id.right_button);
        ((TextView) leftButton.findViewById(androidx.media.R.id.title)).setText(getString(R.string.title_for_close));
        leftButton.setOnClickListener(v -> {
            AppConfig.getInstance().getMainActivity().onBackPressed();
            return;
        });
        // Made visible explicitly, because the offline layout's right button may not be visible by
        // default.
        leftButton.setVisibility(View.VISIBLE);
    }
}
