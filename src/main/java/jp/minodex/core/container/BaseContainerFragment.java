/*
 * Keeps a stack of child fragments in this fragment's own child FragmentManager and swaps the
 * content of one container view at a time. Subclasses must also pass connectivity changes to their
 * first child. pushFragment applies each swap at once, while the two pop methods go back through
 * the back stack.
 */
package jp.minodex.core.container;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.minodex.guide.R;

/**
 * BaseContainerFragment
 */
abstract
public class BaseContainerFragment extends Fragment {

    // ---------------------------------------------
    //  Abstract
    // ---------------------------------------------
    abstract
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isConnected);

    // --------------------------------------------------------------------------------
    // Public method
    // --------------------------------------------------------------------------------
    public
    void pushFragment(Fragment fragment, boolean animated) {

        // Uses the app's default container view id.
        pushFragment(fragment, R.id.container_framelayout, animated);
    }

    public
    void pushFragment(final Fragment fragment, final int resourceID, boolean animated){

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();

        fragmentTransaction.replace(resourceID, fragment);
        // The animated flag only decides whether this swap goes on the back stack, and popFragment
        // can only undo a swap that went on it.
        if (animated) {
            fragmentTransaction.addToBackStack(null);
        }

        //コミットする
        fragmentTransaction.commitAllowingStateLoss();

        //すぐ実行してくれという依頼
        manager.executePendingTransactions();
    }

    public boolean popFragment(){

        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {

            // popBackStack runs asynchronously, so the entry is removed later, unlike the
            // immediate push.
            manager.popBackStack();
            return true;
        }
        return false;
    }

    public
    void popAllFragment(){

        FragmentManager manager = getChildFragmentManager();
        for(int i = 0; i < manager.getBackStackEntryCount(); i++){

            popFragment();
        }
    }

}
