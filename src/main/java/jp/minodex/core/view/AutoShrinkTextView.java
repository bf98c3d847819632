package jp.minodex.core.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * AutoShrinkTextView class
 *
 * 一行で文字列を出力したい際に利用できる
 * textViewだが最終的にサイズオーバーする場合、フォントサイズを変更し出力する
 */
public class AutoShrinkTextView extends TextView {
	/**
	 * Text width is measured with this separate paint, copied from the view's paint.
	 */
	private Paint paint = new Paint();
	private static final float MIN_TEXT_SIZE = 14f;

	public AutoShrinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 幅が決まったら文字サイズを調整する
	 *
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Shrinking needs a known width. A zero measured width skips it.
		if ((float)getMeasuredWidth() > 0) shrinkTextSize();
	}

	/**
	 * 文字サイズ自動計算
	 */
	private void shrinkTextSize() {
		float size = this.getTextSize();

		// Shrinks one pixel at a time and never goes below 14. For example, 20px text that only
		// fits at 17px ends at 17.
		while ((float)(getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight()) < getTextWidth(size)) {
			size -= 1f;

			if (size <= MIN_TEXT_SIZE) {
				size = Math.min(MIN_TEXT_SIZE, this.getTextSize());
				break;
			}
		}
		// Uses pixels because getTextSize returns pixels.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * 指定サイズでの文字列の幅
	 *
	 * @param size
	 * @return 文字列の幅
	 */
	float getTextWidth(float size) {
		paint.set(getPaint());
		paint.setTextSize(size);
		return paint.measureText(this.getText().toString());
	}
}
