/*
 * Base for AR marker views: holds the heading, content size and bitmap that subclasses fill and
 * draw, and a horizontal position changed only through setPositionX. Every constructor runs
 * initialize, which fetches the default display whose width setPositionX compares against.
 * setPositionX replaces any running animation with a linear translate that holds its end state.
 */
package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class ArIndicatorView extends View
{
	/**
	 * Static, so one value serves all instances that read it through this class. setPositionX uses
	 * it as both start and end y, so animations move only horizontally.
	 */
	public static float DEFAULT_Y;

	protected float		positionX;
	protected float		positionY;
	protected double	direction;
	protected int		contentWidth;
	protected int		contentHeight;
	protected Bitmap	bitmap;
	private Display		display;

	public ArIndicatorView(Context context)
	{
		super(context);
		initialize();
	}

	public ArIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
    }

	public ArIndicatorView(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
		initialize();
    }

	private void initialize()
	{
		WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE); 
		display = windowManager.getDefaultDisplay();
	}

	public double getDirection() {
		return direction;
	}

	public void setDirection(double direction) {
		this.direction = direction;
	}

	public int getContentWidth()
	{
		return contentWidth;
	}

	public void setContentHeight(int height)
	{
		contentHeight = height;
	}

	public void setPositionX(float positionX)
	{
		float delta = getPositionXDelta(this.positionX, positionX);
		// On a 1080-px display, moving from 100 to 1300 (delta 1200) jumps with 0 ms, while moving
		// from 100 to 400 animates over 210 ms.
		long duration = delta > display.getWidth() ? 0 : 210;
		this.clearAnimation();

		// Starts from the last stored target, not the spot drawn mid-animation, so an interrupted
		// move first jumps to that target. fillAfter then holds the end offset instead of snapping
		// back.
		TranslateAnimation animation = new TranslateAnimation(this.getPositionX(), positionX, ArIndicatorView.DEFAULT_Y, ArIndicatorView.DEFAULT_Y);
		animation.setDuration(duration);
		animation.setInterpolator(new LinearInterpolator());
		animation.setFillAfter(true);
		this.startAnimation(animation);

		this.positionX = positionX;
	}

	public float getPositionX()
	{
		return positionX;
	}

	/**
	 * Absolute difference: a 3 and b 10 give 7.
	 */
	public float getPositionXDelta(float a, float b)
	{
		float x = a - b;
		return x < 0 ? x * -1 : x;
	}
}
