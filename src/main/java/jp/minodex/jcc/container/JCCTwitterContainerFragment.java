/*
 * Hosts a JCCTwitterFragment, created and pushed once on the first onActivityCreated, and forwards
 * each connectivity change to it as an online or offline setup call.
 */
package jp.minodex.jcc.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.guide.R;
import jp.minodex.jcc.fragment.JCCTwitterFragment;

public class JCCTwitterContainerFragment extends BaseContainerFragment {

	/**
	 * Stops a later onActivityCreated from creating and pushing a second fragment.
	 */
	private boolean isViewInited = false;

	private JCCTwitterFragment firstFragment;
	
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
		firstFragment = new JCCTwitterFragment();
		pushFragment(firstFragment, false);
	}

	@Override
	public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isOnline) {
		// Online and offline each map to one setup call on firstFragment, which exists only after
		// initView has run.
		if (isOnline) {
			firstFragment.setupOnline();
		}
		else { // オフライン
			firstFragment.setupOffline();
		}
	}
}
