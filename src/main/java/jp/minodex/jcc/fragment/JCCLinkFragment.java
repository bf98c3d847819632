/*
 * Shows a list of links and opens a chosen link either as an in-app browser screen or in another
 * app. The list and navigation bar are rebuilt on each resume, and setupList gives the
 * JCCLinkAdapter a reference to this fragment. presentWeb pushes a JCCBrowserFragment onto the
 * parent fragment, which must be a JCCLinkContainer. presentApp launches an ACTION_VIEW intent
 * through the main activity held by AppConfig and falls back to the link's alternative URL.
 */
package jp.minodex.jcc.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import icepick.Icepick;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCLinkAdapter;
import jp.minodex.jcc.json.link.component.JCCJSONLinkComponent;

/**
 * JCC LINKセクションを表示するFragment
 */

public class JCCLinkFragment extends JCCBaseFragment {

    public static JCCLinkFragment newInstance() {
        return new JCCLinkFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with Icepick.saveInstanceState in onSaveInstanceState, so annotated state
        // survives recreation.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.jcc_list_fragment, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup runs on every resume rather than once in onCreateView, so returning to this
        // fragment builds a new adapter each time.
        setupNavigation();
        setupList();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Icepick.saveInstanceState(this, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupNavigation() {
        LinearLayout navigation = view.findViewById(R.id.navigation);
        View navigation_title = navigation.findViewById(R.id.navigation_title);
        TextView titleView = navigation_title.findViewById(androidx.media.R.id.title);
        titleView.setText(getTitle());
        View left_button = navigation.findViewById(R.id.left_button);
        left_button.setVisibility(View.GONE);
        View right_button = navigation.findViewById(R.id.right_button);
        right_button.setVisibility(View.GONE);
    }

    private void setupList() {
        // The method is skipped while the fragment is detached, because getResources and
        // getActivity below need a host.
        if (!isAdded()) {
            return;
        }
        JCCLinkAdapter adapter = new JCCLinkAdapter(this);
        // The divider is the light_gray colour drawn one pixel high.
        ColorDrawable transparentColor = new ColorDrawable(getResources().getColor(R.color.light_gray));
        AmazingListView listView = view.findViewById(R.id.listView);
        listView.setDivider(transparentColor);
        listView.setDividerHeight(1);
        // The pinned header is inflated with listView only for its layout parameters; it is not
        // attached to the list.
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, listView, false));
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
    }

    public void presentWeb(JCCJSONLinkComponent link) {
        // The arguments carry the link URL, this list's title as the back label, and the link's
        // text as the new screen's title.
        Bundle bundle = new Bundle();
        bundle.putString("url_string", link.link_url);
        bundle.putString("navigation_back_text", getTitle());
        bundle.putString("navigation_title_text", link.text);
        JCCBrowserFragment fragment = new JCCBrowserFragment();
        fragment.setArguments(bundle);
        ((JCCLinkContainer) getParentFragment()).pushFragment(fragment, true);
    }

    /**
     * アプリを開けなかったら alternative_url を開く
     */
    public void presentApp(JCCJSONLinkComponent link) {
        // Nothing opens when AppConfig holds no main activity.
        if(AppConfig.getInstance().getMainActivity() == null) {
            return;
        }
        try {
            String scheme = link.link_url;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(scheme));
            // The flag is set before the launch; this inner check repeats the one above.
            if(AppConfig.getInstance().getMainActivity() != null) { // 他のActivityを起動するフラグを立てておく
                AppConfig.getInstance().getMainActivity().willStartOtherActivity = true;
            }
            // If no app handles the URI, startActivity throws ActivityNotFoundException and the
            // catch opens alternative_url instead. For example, a custom-scheme link with no
            // installed handler falls back to its web address.
            AppConfig.getInstance().getMainActivity().startActivity(intent);
        } catch (Exception ex) {
            // The fallback launch is not wrapped in a try, so an exception here propagates to the
            // caller, and willStartOtherActivity stays set from the first attempt.
            Uri webpage = Uri.parse(link.alternative_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            AppConfig.getInstance().getMainActivity().startActivity(intent);
        }
    }
}
