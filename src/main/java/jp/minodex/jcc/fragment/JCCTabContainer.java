package jp.minodex.jcc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.minodex.guide.R;

/**
 * A tab of the JCC pager: it starts with its first fragment and stacks the screens opened from it.
 */
public abstract class JCCTabContainer<T extends Fragment> extends JCCBaseFragment {

    private boolean isViewInited = false;

    private final T firstFragment;

    protected JCCTabContainer(T firstFragment) {
        this.firstFragment = firstFragment;
    }

    /**
     * The fragment shown first. It exists from newInstance on, so the caller can set it up before
     * the container is shown.
     */
    public T getFirst() {
        return firstFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.container_fragment, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The pager may create this view again for the same instance; the first fragment is
        // pushed only once.
        if (!isViewInited && getChildFragmentManager().findFragmentById(R.id.container_framelayout) == null) {
            isViewInited = true;

            pushFragment(firstFragment, false);
        }
    }

    /**
     * Only animated pushes join the back stack, so only they can be popped again.
     */
    public void pushFragment(Fragment fragment, boolean animated) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.container_framelayout, fragment);
        if (animated) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();
    }

    /**
     * Returns false when nothing is on the back stack.
     */
    public boolean popFragment() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        return false;
    }
}
