/*
 * Styles a radio group's buttons as one segmented control. updateBackground picks end or middle
 * drawables for each child by its position and the group's orientation, and tints them with
 * mTintColor. It also pulls each child except the last one dp into its neighbour with a negative
 * margin, so adjacent borders overlap into a single line. It runs after inflation and on each
 * setTintColor call; buttons added later keep their old look until it is called again.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import jp.minodex.core.application.AppUtil;
import jp.minodex.guide.R;

/**
 * CoreSegmentedControl class
 *
 * Selectorによる背景色の変更
 * ラジオコントロール
 */
public class CoreSegmentedControl extends RadioGroup
{
	/*! 色 */
	private int mTintColor;
	/**
	 * Opaque white by default; used as the text colour of the checked, unpressed segment.
	 */
	private int mCheckedTextColor = 0xFFFFFFFF;
	/**
	 * One density-independent pixel converted to pixels and truncated to int: at density 2.0 it is
	 * 2, at density 0.75 it becomes 0.
	 */
	private int oneDP;
	private Resources resources;

	/**
	 * Constractor
	 * @param context: Context
	 */
	public CoreSegmentedControl(Context context) {
		super(context);

		this.resources = getResources();
		this.mTintColor = resources.getColor(R.color.blue);
		this.oneDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
	}

	/**
	 * Constractor
	 * @param context: Context
	 * @param attrs: AttributeSet
	 */
	public CoreSegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.resources = getResources();
		this.mTintColor = resources.getColor(R.color.blue);
		this.oneDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
	}

	/**
	 * 更新
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateBackground();
	}

	/**
	 * 専用の色セット:背景色と未選択時のテキスト色を変更する
	 * @param color int
	 *
	 */
	public void setTintColor(int color) {
		this.mTintColor = color;
		updateBackground();
	}

	/**
	 * 色変更:aRGB 色
	 * @param color int
	 * @param textColor int
	 */
	public void setTintColor(int color, int textColor) {
		this.mTintColor = color;
		this.mCheckedTextColor = textColor;
		updateBackground();
	}

	/**
	 * viewに対してレイアウト調整
	 */
	public void updateBackground() {
		final int count = super.getChildCount();

		if (count > 1)
		{
			final View view = getChildAt(0);
			final LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
			// Only width, height and weight are copied, so margins or gravity set on the original
			// params are dropped.
			LayoutParams params = new LayoutParams(layoutParams.width,layoutParams.height,layoutParams.weight);

			if (getOrientation() == HORIZONTAL)
				params.setMargins(0, 0, -this.oneDP, 0);
			else {
				params.setMargins(0, 0, 0, -this.oneDP);
			}
			view.setLayoutParams( params );

			if (getOrientation() == HORIZONTAL)
				updateBackground(getChildAt(0), R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);
			else {
				updateBackground(getChildAt(0), R.drawable.radio_checked_top, R.drawable.radio_unchecked_top);
			}

			// Runs over children 1 to count-2; with two children it does nothing, and with four it
			// styles children 1 and 2.
			for (int i = 1; i < (count - 1); i++)
			{
				if (getOrientation() == HORIZONTAL)
					updateBackground(getChildAt(i),
							R.drawable.radio_checked_middle,
							R.drawable.radio_unchecked_middle);
				else
					updateBackground(getChildAt(i),
							R.drawable.radio_checked_middle,
							R.drawable.radio_unchecked_middle_vertical);

				View child = getChildAt(i);
				LayoutParams childLayoutParams = (LayoutParams)child.getLayoutParams();
				LayoutParams childParams = new LayoutParams(childLayoutParams.width,childLayoutParams.height,childLayoutParams.weight);
				if (getOrientation() == HORIZONTAL)
					childParams.setMargins(0, 0, -this.oneDP, 0);
				else {
					childParams.setMargins(0, 0, 0, -this.oneDP);
				}
				child.setLayoutParams( childParams );
			}

			if (getOrientation() == HORIZONTAL)
				updateBackground(getChildAt(count - 1),
						R.drawable.radio_checked_right,
						R.drawable.radio_unchecked_right);
			else
				updateBackground(getChildAt(count - 1),
						R.drawable.radio_checked_bottom,
						R.drawable.radio_unchecked_bottom);
		}
		else if (count == 1) {
			updateBackground(getChildAt(0),
					R.drawable.radio_checked_default,
					R.drawable.radio_unchecked_default);
		}

	}

	/**
	 * レイアウトの背景を変更する
	 * @param view: view
	 * @param checkedResource: 選択時
	 * @param uncheckedResource: 選択外
	 */
	private void updateBackground(View view, int checkedResource, int uncheckedResource) {
		// A FrameLayout wrapper is styled through its first child when that child is a Button;
		// otherwise the wrapper's class is logged and nothing is styled.
		if (view instanceof FrameLayout) {
			final View child = ((FrameLayout) view).getChildAt(0);
			if (child instanceof Button)
				view = child;
			else {
				Log.e( AppUtil.getTag(), view.getClass().toString() );
				return;
			}
		}

		Log.e( AppUtil.getTag(), view.getClass().toString() );

		// Rows are matched in order: a pressed button is gray whether checked or not; otherwise
		// unchecked text uses the tint and checked text uses mCheckedTextColor. Example: a pressed
		// and checked button matches the first row and shows gray.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { -android.R.attr.state_pressed, -android.R.attr.state_checked },
				new int[] { -android.R.attr.state_pressed, android.R.attr.state_checked }
		};

		int[] colors = new int[] {
				Color.GRAY,
				mTintColor,
				mCheckedTextColor
		};

		// textViewに対しする文字色に対して変更
		ColorStateList csl = new ColorStateList(states, colors);
		((Button) view).setTextColor(csl);

		// mutate gives these drawables their own state, so setting the colour and stroke does not
		// change other users of the same resources; the casts below require the resources to be
		// shape drawables.
		Drawable checked = resources.getDrawable(checkedResource).mutate();
		Drawable unchecked = resources.getDrawable(uncheckedResource).mutate();
		((GradientDrawable) checked).setColor(mTintColor);
		((GradientDrawable) unchecked).setStroke(oneDP, mTintColor);

		StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[] { -android.R.attr.state_checked }, unchecked);
		stateDrawable.addState(new int[] { android.R.attr.state_checked }, checked);

		view.setBackgroundDrawable(stateDrawable);
	}
}
