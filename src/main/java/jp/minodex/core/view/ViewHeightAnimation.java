/*
 * Animates a view's layout height linearly from startHeight to targetHeight, setting the new
 * height and requesting layout on each frame.
 */
package jp.minodex.core.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * ViewHeightAnimation class
 *
 * 指定領域を変更させる
 */
public class ViewHeightAnimation extends Animation
{
	int targetHeight;
	View view;
	int startHeight;

	public ViewHeightAnimation(View v, int startHeight, int targetHeight) {
		this.view = v;
		this.targetHeight = targetHeight;
		this.startHeight = startHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: from 100 to 300 at interpolated time 0.25 gives 150.
		int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
		view.getLayoutParams().height = newHeight;
		view.requestLayout();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		// The parent width is read from the view's parent, which must therefore be attached and be
		// a View.
		super.initialize(width, height, ((View) view.getParent()).getWidth(), parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
