/*
 * Hosts one page fragment and drives its data loading. On the first onActivityCreated a
 * JCCPageFragment is created and pushed. start then runs a page fetch and, only after it succeeds,
 * a web-tab fetch, and hands both results to that fragment, while authentication, area-setting and
 * link results reach it as flags. Back presses go to the adapter's current page, and regained
 * connectivity reruns start, so all of these need initView to have run first.
 */
package jp.minodex.jcc.container;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.guide.R;
import jp.minodex.jcc.adapter.JCCPageAdapter;
import jp.minodex.jcc.fragment.JCCBaseFragment;
import jp.minodex.jcc.fragment.JCCPageContainer;
import jp.minodex.jcc.fragment.JCCPageFragment;
import jp.minodex.jcc.json.web_tab.component.JCCJSONWebTabComponent;
import jp.minodex.jcc.net.JCCPageFetcher;
import jp.minodex.jcc.net.JCCResponse;
import jp.minodex.jcc.net.JCCWebTabFetcher;

public class JCCContainerFragment extends BaseContainerFragment {
    
    /**
     * Keeps initView to the first onActivityCreated call on this instance, so a later call does
     * not create and push a second page fragment.
     */
    private boolean isViewInited = false;

    private View view;

    /**
     * Created in initView and shared by the fetchers, their callbacks and popFragment; null until
     * then.
     */
    private JCCPageFragment pageDetailFragment;

    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.container_fragment, null);

        handler = new Handler();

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

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 全ての View を初期化
     */
    private void initView() {
        pageDetailFragment = new JCCPageFragment();

        pushFragment(pageDetailFragment, false);
    }

    /**
     * 再始動
     */
    public void restart() {
        // true makes updatePages receive a new adapter, whereas start() passes false.
        start(true);
    }

    /**
     * 開始
     */
    public void start() {
        start(false);
    }

    /**
     * 開始
     *
     * @param willResetAdapter 新しい adapter をセットするか
     */
    public void start(final boolean willResetAdapter) {
        // The web-tab fetch starts only inside the page fetch's success callback, so a failed page
        // fetch stops the chain; failures at either step are only logged and leave the fragment as
        // it was.
        JCCPageFetcher pageFetcher = new JCCPageFetcher(pageDetailFragment, new JCCPageFetcher.FetchListener() {
        	@Override
            public void onSucceeded(final JCCResponse response) {
        		JCCWebTabFetcher webTabFetcher = new JCCWebTabFetcher(pageDetailFragment, new JCCWebTabFetcher.FetchListener() {
        			@Override
                    public void onSucceeded(JCCJSONWebTabComponent[] webTabs) {
        				// Tabs are set before updatePages, so they are in place when the page
        				// response and the reset flag are applied.
        				pageDetailFragment.setWebTabs(webTabs);
        				pageDetailFragment.updatePages(response, willResetAdapter);
        			}
        			
        			@Override
                    public void onFailed(Exception e) {
        				Log.e(AppUtil.getTag(), "Exception occured.", e);
        			}
        		});
        		webTabFetcher.fetch();
            }

        	@Override
        	public void onFailed(Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
            
            @Override
            public void onAuthNeeded() {
                // Marks that authentication applies and shows the form; onAuthenticated sets the
                // same flag plus the authenticated flag without showing it.
                pageDetailFragment.setHasAuth(true);
                pageDetailFragment.presentAuthForm();
            }
            
            @Override
            public void onAuthenticated() {
                pageDetailFragment.setHasAuth(true);
                pageDetailFragment.setIsAuthenticated(true);
            }
            
            @Override
            public void onAreaSettingChecked(Boolean hasAreaSetting) {
                pageDetailFragment.setHasAreaSetting(hasAreaSetting);
            }
            
            @Override
            public void onLinkChecked(Boolean hasLink) {
                pageDetailFragment.setHasLink(hasLink);
            }
        });
        pageFetcher.fetch();
    }

    @Override
    public boolean popFragment() {
        Log.e(AppUtil.getTag(), "Called override method.");

        JCCPageAdapter adapter = pageDetailFragment.getAdapter();
        // With no adapter there is no current page to pop, so false is returned.
        if (adapter == null) {
            Log.e(AppUtil.getTag(), "No adapter.");
            return false;
        }

        JCCBaseFragment fragment = adapter.getCurrentFragment();
        // Only a current page that is a JCCPageContainer can pop; its own result is returned, and
        // any other page yields false.
        if (fragment != null && fragment instanceof JCCPageContainer) {
            return ((JCCPageContainer)fragment).popFragment();
        }
        else {
            Log.e(AppUtil.getTag(), "No fragment.");
        }

        return false;
    }

    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isOnline) {
        // Only going online reruns start, without resetting the adapter; going offline changes
        // nothing.
        if (isOnline) {
            start();
        }
    }

    public Fragment getIndexFragment() {
        // Returns whatever the child fragment manager lists first, or null when it lists none.
        FragmentManager fragmentManager = getChildFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.size() > 0) {
            return fragments.get(0);
        }

        return null;
    }
}
