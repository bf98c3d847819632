/*
 * Works as a pair with an AmazingAdapter: setAdapter makes this view the adapter's page listener
 * and the adapter this view's scroll listener, so each scroll calls back into configureHeaderView.
 * The pinned header is measured in onMeasure, placed in onLayout and configureHeaderView, and
 * drawn last in dispatchDraw, by hand rather than as a child.
 */
package jp.minodex.core.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView with a pinned section header drawn over its top, and a loading row at the end while
 * its AmazingAdapter may have more pages.
 */
public class AmazingListView extends ListView implements AmazingAdapter.HasMorePagesListener {
    private View headerView;
    /**
     * Set by configureHeaderView and read by dispatchDraw; false keeps the header from being
     * drawn.
     */
    private boolean headerViewVisible;
    private int headerViewWidth;
    /**
     * Measured header size from onMeasure; zero before the first measure.
     */
    private int headerViewHeight;
    private View loadingView;
    private AmazingAdapter adapter;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            // Turns off the list's fading edge once a header is drawn over the top rows.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    public void setLoadingView(View view) {
        loadingView = view;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unhooks the old adapter first so it no longer reports pages or scrolls to this view.
        if (this.adapter != null) {
            this.adapter.setHasMorePagesListener(null);
            setOnScrollListener(null);
        }
        // Any other adapter is still shown by the ListView, but without pinned header or paging.
        this.adapter = (adapter instanceof AmazingAdapter) ? (AmazingAdapter) adapter : null;
        if (this.adapter != null) {
            this.adapter.setHasMorePagesListener(this);
            setOnScrollListener(this.adapter);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void noMorePages() {
        if (loadingView != null && getFooterViewsCount() > 0) {
            removeFooterView(loadingView);
        }
    }

    @Override
    public void mayHaveMorePages() {
        // Adds the loading row once, while no footer exists, so repeated calls don't stack copies;
        // false makes it unselectable.
        if (loadingView != null && getFooterViewsCount() == 0) {
            addFooterView(loadingView, null, false);
        }
    }

    /**
     * Places the pinned header for the first visible position.
     */
    public void configureHeaderView(int position) {
        if (headerView == null || adapter == null) {
            return;
        }
        switch (adapter.getPinnedHeaderState(position)) {
            case AmazingAdapter.PINNED_HEADER_GONE:
                headerViewVisible = false;
                break;
            case AmazingAdapter.PINNED_HEADER_VISIBLE:
                adapter.configurePinnedHeader(headerView, position, 255);
                // Lays out again only if a push-up left the header away from the top.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerViewWidth, headerViewHeight);
                }
                headerViewVisible = true;
                break;
            case AmazingAdapter.PINNED_HEADER_PUSHED_UP:
                View firstView = getChildAt(0);
                int bottom = firstView == null ? headerViewHeight : firstView.getBottom();
                // Example with a 60 px header: a first row ending at 20 gives y = -40 and alpha
                // 255 * 20 / 60 = 85; a row ending at 60 or more gives y = 0 and full alpha, and
                // with no child the header stays at the top.
                int y = bottom < headerViewHeight ? bottom - headerViewHeight : 0;
                // A zero height would divide by zero, so it falls back to full alpha.
                int alpha = headerViewHeight == 0 ? 255 : 255 * (headerViewHeight + y) / headerViewHeight;
                adapter.configurePinnedHeader(headerView, position, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerViewWidth, headerViewHeight + y);
                }
                headerViewVisible = true;
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerViewWidth = headerView.getMeasuredWidth();
            headerViewHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView != null) {
            // Resets the header to the top, then configureHeaderView shifts it if a section end is
            // pushing it up.
            headerView.layout(0, 0, headerViewWidth, headerViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerViewVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
