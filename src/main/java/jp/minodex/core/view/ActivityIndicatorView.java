/*
 * An ImageView that plays an AnimationDrawable background as a busy indicator: it stays hidden
 * until start runs the animation and shows the view, and stop halts the animation and hides the
 * view again; isValid reports whether the animation is running. Every cast assumes the
 * activity_indicator resource inflates to an AnimationDrawable.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.minodex.guide.R;

public class ActivityIndicatorView extends ImageView
{
	public ActivityIndicatorView(Context context) {
		super(context);
		setVisibility(GONE);
		setBackgroundResource(R.drawable.activity_indicator);
	}

	public ActivityIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ActivityIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setVisibility(GONE);
		setBackgroundResource(R.drawable.activity_indicator);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ActivityIndicatorView, defStyle, 0);
		// 先頭の属性がtrueなら生成時にアニメーションを開始する
		if (array != null && array.getBoolean(0, false)) {
			start();
		}
		if (array != null) {
			array.recycle();
		}
	}

	public void start() {
		// A running animation is stopped first, which also hides the view briefly, before it is
		// restarted and shown.
		if (isValid())
			stop();

		((AnimationDrawable) getBackground()).start();
		setVisibility(VISIBLE);
	}

	public void stop() {
		if (isValid()) {
			((AnimationDrawable) getBackground()).stop();
			clearAnimation();
		}
		setVisibility(GONE);
	}

	public boolean isValid() {
		return ((AnimationDrawable) getBackground()).isRunning();
	}
}
