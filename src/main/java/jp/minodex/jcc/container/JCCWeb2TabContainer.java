/*
 * Hosts a JCCWebTabFragment whose page comes from the Web2 tab name and URL of the station read
 * from user defaults. The fragment is built and pushed once on the first onActivityCreated, and
 * connectivity changes are then passed straight to it.
 */
package jp.minodex.jcc.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUtils;
import jp.minodex.jcc.fragment.JCCWebTabFragment;

import org.json.JSONObject;

public class JCCWeb2TabContainer extends BaseContainerFragment {

	private JCCWebTabFragment firstFragment;
	
	/**
	 * Stops a later onActivityCreated from building and pushing a second fragment.
	 */
	private boolean isViewInited = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.container_fragment, null);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (! isViewInited) {
			isViewInited = true;

			initView();
		}
	}

	/**
	 * 全ての View を初期化
	 */
	private void initView() {
		firstFragment = new JCCWebTabFragment();

		JSONObject station = JCCUtils.getStationFromUserDefaults();
		String title = JCCUtils.getWeb2TabName(station);
		String urlString = JCCUtils.getWeb2URL(station);
		// Arguments are set only when both the Web2 name and URL are non-null; otherwise the
		// fragment is pushed with no arguments. The name is only checked, never passed on.
		if (title != null && urlString != null) {
			Bundle bundle = new Bundle();
			bundle.putString("url_string", urlString);
			// Passed as false for every fragment built here.
			bundle.putBoolean("can_display_navigation", false);
			firstFragment.setArguments(bundle);
		}

		pushFragment(firstFragment, false);
	}

	@Override
	public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isOnline) {
        // Needs initView to have run, since firstFragment is null before that.
        if (isOnline) {
            firstFragment.setupOnline();
        }
        else { // オフライン
            firstFragment.setupOffline();
        }
	}
}
