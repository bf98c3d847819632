package jp.minodex.jcc.adapter;

import android.view.View;

import androidx.fragment.app.Fragment;

import jp.minodex.core.list.AmazingAdapter;

/**
 * Base of the JCC list adapters: one section with no header and no further pages. Subclasses
 * give the rows (getCount, getItem, getItemId, getAmazingView) and the pinned header.
 */
public abstract class JCCBaseAdapter extends AmazingAdapter {

    /**
     * Each subclass keeps the fragment in its own field of the fragment's type.
     */
    public JCCBaseAdapter(Fragment fragment) {
    }

    @Override
    protected void onNextPageRequested(int page) {
    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new String[]{""};
    }
}
