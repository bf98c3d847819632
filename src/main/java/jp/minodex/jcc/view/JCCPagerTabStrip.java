/*
 * Keeps a horizontal row of text tabs in step with a ViewPager. setViewPager registers one shared
 * page-change listener on the pager and builds a TextView for each adapter page. Tapping a tab
 * moves the pager, and the pager's onPageSelected then calls setSelectedPosition, which recolours
 * every tab and scrolls the chosen one into view. All three pager callbacks are passed on to an
 * optional delegate, so a caller can follow the pager through setOnPageChangeListener.
 */
package jp.minodex.jcc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.minodex.guide.R;

/**
 * A scrolling row of tabs over a ViewPager, one per page title. Tapping a tab shows its page; the
 * selected tab follows the pager and is scrolled into view.
 */
public class JCCPagerTabStrip extends HorizontalScrollView {

    /**
     * Sole child of the scroll view. It holds the tabs in adapter order, so a child's index is its
     * page position.
     */
    private final LinearLayout tabsLayout;
    private ViewPager viewPager;
    /**
     * Set by setOnPageChangeListener and may be null; each forwarding callback checks for that.
     */
    private ViewPager.OnPageChangeListener delegate;
    /**
     * Applied to each new tab in setViewPager and to existing tabs by setAllCaps, so the two calls
     * can come in either order.
     */
    private boolean allCaps = true;
    /**
     * Last value passed to setSelectedPosition, stored even when it lies outside the range of
     * tabs.
     */
    private int selectedPosition = 0;

    /**
     * One shared instance, so setViewPager can remove exactly what it added when the pager
     * changes.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (delegate != null) {
                delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Updated before the delegate runs, so the delegate already sees the new
            // getSelectedPosition.
            setSelectedPosition(position);
            if (delegate != null) {
                delegate.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegate != null) {
                delegate.onPageScrollStateChanged(state);
            }
        }
    };

    public JCCPagerTabStrip(Context context) {
        this(context, null);
    }

    public JCCPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabsLayout = new LinearLayout(context);
        tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // A WRAP_CONTENT width lets the row grow wider than the strip so the HorizontalScrollView
        // can scroll it, and a MATCH_PARENT height gives the tabs the strip's height.
        addView(tabsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            ((TextView) tabsLayout.getChildAt(i)).setAllCaps(allCaps);
        }
    }

    /**
     * Builds one tab per page of the pager's adapter. Calling it again rebuilds the tabs.
     */
    public void setViewPager(ViewPager pager) {
        // Passing the same pager again skips re-registering, so the listener is never added twice,
        // but the tabs below are still rebuilt.
        if (viewPager != pager) {
            if (viewPager != null) {
                viewPager.removeOnPageChangeListener(pageChangeListener);
            }
            viewPager = pager;
            // pager must not be null, because it is dereferenced here and below; only the old
            // pager is null-checked.
            viewPager.addOnPageChangeListener(pageChangeListener);
        }

        tabsLayout.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gives zero tabs, so the loop never touches the null adapter.
        int count = adapter == null ? 0 : adapter.getCount();
        // 12dp converted to pixels for the display's density, for example 24px at a density of
        // 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            // Copied into an effectively final local, so each click lambda captures its own index
            // and not the loop variable.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setAllCaps(allCaps);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            // Reads the field, not the parameter; the two are equal here because the field was set
            // above.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position, true));
            tabsLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Colours the fresh tabs and scrolls to the pager's current page, since no onPageSelected
        // is fired for a page that is already shown.
        setSelectedPosition(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegate = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Every tab is repainted, so an earlier selection is cleared without being tracked.
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabsLayout.getChildAt(i);
            boolean selected = (i == position);
            tab.setSelected(selected);
            tab.setBackgroundColor(ContextCompat.getColor(getContext(), selected ? R.color.blue : R.color.light_gray));
            tab.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.white : R.color.black));
        }
        // An out-of-range position, such as -1 or any position when there are no tabs, still
        // repaints every tab as unselected but scrolls nowhere.
        if (position >= 0 && position < tabsLayout.getChildCount()) {
            final TextView tab = (TextView) tabsLayout.getChildAt(position);
            // Posted so the scroll runs after layout, when getLeft of a just-added tab has its
            // value; scrolling to the tab's left edge brings it to the strip's start as far as the
            // row allows.
            post(() -> smoothScrollTo(tab.getLeft(), 0));
        }
    }
}
