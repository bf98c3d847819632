package jp.minodex.core.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter of AmazingListView: sections with a pinned header, and pages loaded one after another.
 * When the last row is shown while more pages may exist, onNextPageRequested(page + 1) is called
 * once; the subclass fetches that page, moves the counter with nextPage() (resetPage() for the
 * first) and then calls notifyMayHaveMorePages() or notifyNoMorePages().
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {
    public static final String TAG = AmazingAdapter.class.getSimpleName();

    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    interface HasMorePagesListener {
        void noMorePages();
        void mayHaveMorePages();
    }

    private HasMorePagesListener hasMorePagesListener;
    private int page = 1;
    private boolean automaticNextPageLoading = false;

    void setHasMorePagesListener(HasMorePagesListener listener) {
        this.hasMorePagesListener = listener;
    }

    public void resetPage() {
        page = 1;
    }

    public void nextPage() {
        page++;
    }

    public void notifyNoMorePages() {
        automaticNextPageLoading = false;
        if (hasMorePagesListener != null) hasMorePagesListener.noMorePages();
    }

    public void notifyMayHaveMorePages() {
        automaticNextPageLoading = true;
        if (hasMorePagesListener != null) hasMorePagesListener.mayHaveMorePages();
    }

    /**
     * GONE with no section at the position, PUSHED_UP on the last row of a section (the next
     * section's header pushes the pinned one up), else VISIBLE.
     */
    public int getPinnedHeaderState(int position) {
        if (position < 0 || position >= getCount() || getSectionForPosition(position) < 0) {
            return PINNED_HEADER_GONE;
        }
        int nextSectionPosition = getPositionForSection(getSectionForPosition(position) + 1);
        if (nextSectionPosition > position && position == nextSectionPosition - 1) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        if (position == getCount() - 1 && automaticNextPageLoading) {
            automaticNextPageLoading = false;
            onNextPageRequested(page + 1);
        }
        bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
        return view;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    protected abstract void onNextPageRequested(int page);

    /**
     * Shows or hides the section header inside the row; displaySectionHeader is true on the first
     * row of a section.
     */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /**
     * Fills the pinned header for the section of the position; alpha is 255 unless it is being
     * pushed up.
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);
}
