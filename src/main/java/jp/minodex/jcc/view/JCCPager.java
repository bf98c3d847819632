/*
 * A ViewPager for the JCC tabs that adds nothing of its own; both constructors only pass creation
 * from code or from a layout on to ViewPager.
 */
package jp.minodex.jcc.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the JCC tabs.
 */
public class JCCPager extends ViewPager {

    public JCCPager(Context context) {
        super(context);
    }

    public JCCPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
