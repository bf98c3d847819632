/*
 * Draws a repeating measure strip that scrolls with the heading. The bitmap is decoded once at
 * construction. setPositionX converts an azimuth to a leftward pixel offset and invalidates, and
 * onDraw tiles the bitmap four times from that offset.
 */
package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;

import jp.minodex.guide.R;

public class ArMeasureView extends View
{
	private Bitmap measure;
	private float positionX = 0.0f;

	public ArMeasureView(Context context)
	{
		super(context);
		initialize();
	}

	public ArMeasureView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
    }

	public ArMeasureView(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
		initialize();
    }

	private void initialize()
	{
		measure = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ar_measure);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Tiles run from one width left of the offset to two widths right, so the strip still
		// covers the view as the offset shifts.
		canvas.drawBitmap(measure, positionX - measure.getWidth(), 0, null);
		canvas.drawBitmap(measure, positionX, 0, null);
		canvas.drawBitmap(measure, positionX + measure.getWidth(), 0, null);
		canvas.drawBitmap(measure, positionX + (measure.getWidth() * 2), 0, null);
	}

	/**
	 * With a 1000-px display, 90 degrees gives -375 and 360 gives -1500.
	 */
	public void setPositionX(long azimuthDegrees, Display display)
	{
		//	0-360の距離を画面幅x1.5で指定
		positionX = -(display.getWidth() * 1.5f / 360.0f * azimuthDegrees);

		invalidate();
	}
}
