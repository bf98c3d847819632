/*
 * Shows the Twitter screen: onCreateView inflates twitter_fragment, sets the navigation title from
 * twitter_initial_title_label and hides both navigation buttons. Each onResume sends "Twitter"
 * through AppUtil.gaiSend and checks whether the main activity exists and reports a network
 * connection. If it does, setupList builds the TwitterAdapter-backed list once per inflated view.
 * Otherwise the inherited offline view is shown, with the same title set on its navigation bar.
 */
package jp.minodex.guide.fragment;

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
import jp.minodex.guide.list.adapter.TwitterAdapter;

public class TwitterFragment extends CoreFragment
{
  private TwitterAdapter adapter;
  private AmazingListView listView;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    view = inflater.inflate(R.layout.twitter_fragment, null);
    // Cleared so that setupList builds a new list for each newly inflated view rather than keeping
    // one tied to an old layout.
    listView = null;

    // Any touch moves focus to the root view; returning false lets the touch carry on to the child
    // views.
    view.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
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

    // A missing main activity is treated the same as no network, so the offline view is shown.
    if(AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected())
    {
      setupList();
    } else
    {
      setupOffline();
    }
  }

  private void setupNavigation()
  {
    LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.navigation);

    View v = navigationLayout.findViewById(R.id.navigation_title);
    navigationTitleText = getString(R.string.twitter_initial_title_label);
    TextView textView = (TextView) v.findViewById(R.id.title);
    textView.setText(navigationTitleText);

    navigationLayout.findViewById(R.id.left_button).setVisibility(View.GONE);
    navigationLayout.findViewById(R.id.right_button).setVisibility(View.GONE);
  }

  public void setupList()
  {
    // onResume calls this on every return to the screen. This guard builds and attaches the list
    // only once per inflated view; later calls reuse it.
    if(listView != null)
    {
      return;
    }

    adapter = new TwitterAdapter(this);

    // A 1-pixel light gray line between rows, set just below.
    ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));

    listView = new AmazingListView(getActivity());
    listView.setDivider(divider);
    listView.setDividerHeight(1);
    // Inflated with listView as parent only to get layout params; false keeps it unattached so the
    // list can manage it as its pinned header.
    listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
    listView.setItemsCanFocus(true);
    listView.setAdapter(adapter);

    LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.list_layout);

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    listLayout.addView(listView, layoutParams);
  }

  /*
   * (non-Javadoc)
   * @see jp.minodex.core.fragment.CoreFragment#setupOffline()
   */
  @Override
  public void setupOffline()
  {
    super.setupOffline();

    TextView textView = (TextView) offline.findViewById(R.id.navigation).findViewById(R.id.navigation_title).findViewById(R.id.title);
    // Gives the offline navigation bar the same title as the online screen, after
    // super.setupOffline() has run.
    textView.setText(getString(R.string.twitter_initial_title_label));
  }  
}
