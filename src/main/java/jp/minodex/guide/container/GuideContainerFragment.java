/*
 * Hosts a stack of guide screens that starts from the fragment given to newInstance.
 * onActivityCreated pushes that fragment once, and isViewInited keeps a later call on the same
 * instance from pushing it again. Connectivity changes go only to that first fragment, and only
 * when it is a CoreFragment.
 */
package jp.minodex.guide.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.guide.R;

/**
 * Container of the guide screens (CommonsFragment, GeographyFragment, PreferenceFragment, ...):
 * pushes its first fragment once per instance; the screens then push the next ones into it.
 */
public class GuideContainerFragment extends BaseContainerFragment {

	private boolean isViewInited = false;

	/**
	 * Set only by newInstance and not kept in the arguments, so an instance the system re-creates
	 * through the no-arg constructor has it null and pushes nothing.
	 */
	private Fragment firstFragment;

	public static GuideContainerFragment newInstance(Fragment firstFragment) {
		GuideContainerFragment containerFragment = new GuideContainerFragment();
		containerFragment.firstFragment = firstFragment;
		return containerFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.container_fragment, null);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (! isViewInited && firstFragment != null) {
			isViewInited = true;

			pushFragment(firstFragment, false);
		}
	}

	@Override
	public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isOnline) {
		// A first fragment that is not a CoreFragment gets no online or offline call.
		if (!(firstFragment instanceof CoreFragment)) {
			return;
		}
		if (isOnline) {
			((CoreFragment) firstFragment).setupOnline();
		}
		else { // オフライン
			((CoreFragment) firstFragment).setupOffline();
		}
	}
}
