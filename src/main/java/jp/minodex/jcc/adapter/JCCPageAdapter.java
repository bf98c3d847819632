package jp.minodex.jcc.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import jp.minodex.jcc.fragment.JCCBaseFragment;

/**
 * Adapter use for a view pager.
 */
public class JCCPageAdapter extends FragmentStatePagerAdapter {
    /**
     * Attached fragments of view page.
     * {@code [JCCBaseFragment]}
     */
    private List<JCCBaseFragment> fragments;
    /**
     * Currently displayed fragment.
     */
    private JCCBaseFragment currentFragment;

    /**
     * Default constructor.
     * @param fragmentManager fragment manager in parent
     * @param fragments fragments list that has the view pager fragment
     */
    public JCCPageAdapter(FragmentManager fragmentManager, List<JCCBaseFragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this for the page now shown. Recording it lets getCurrentFragment return
        // that page.
        if (currentFragment != object) {
            currentFragment = (JCCBaseFragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Fragment getItem(int position) {
        if (this.fragments != null) {
            // Positions index the caller's list directly, so its order is the page order.
            return this.fragments.get(position);
        }

        // Reached only when the list is null, and getCount is then 0.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        if (this.fragments != null) {
            return this.fragments.size();
        }

        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence getPageTitle(int position) {
        if (this.fragments != null) {
            return this.fragments.get(position).getTitle();
        }

        // Shown only when no fragment list was given.
        return "Untitled Page";
    }

    /**
     * Get currently displayed in the view page fragment.
     * @return currently displayed fragment
     */
    public JCCBaseFragment getCurrentFragment() {
        // Null until the pager first sets a primary item.
        return currentFragment;
    }
}
