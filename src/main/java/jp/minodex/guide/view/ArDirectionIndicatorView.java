/*
 * Shows one compass-point marker in the AR view. setType picks north, east, south or west.
 * createContent then sets the inherited heading to 0, 90, 180 or 270, decodes the matching
 * drawable into the inherited bitmap and records its size, so it must run after setType and before
 * drawing. onDraw paints that bitmap at positionY, which onSizeChanged resets to
 * ArIndicatorView.DEFAULT_Y.
 */
package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import jp.minodex.core.application.AppUtil;
import jp.minodex.guide.R;

public class ArDirectionIndicatorView extends ArIndicatorView
{
	public enum Type
	{
		NORTH,
		EAST,
		SOUTH,
		WEST
	}

	private Type	type;

	public ArDirectionIndicatorView(Context context)
	{
		super(context);
	}

	public ArDirectionIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
    }

	public ArDirectionIndicatorView(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
    }

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (bitmap != null)
		{
			// x stays 0 because setPositionX moves the whole view by animation rather than
			// shifting the drawing.
			canvas.drawBitmap(bitmap, 0, (int)positionY, null);
		}
		else
		{
			Log.e(AppUtil.getTag(), "bitmap is null");
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		positionY = ArDirectionIndicatorView.DEFAULT_Y;
	}

	public void createContent()
	{
		int resourceId;

     	// A null type and NORTH both reach the else branch and keep 0.0.
     	direction = 0.0;
     	if (type == Type.EAST)
     	{
     		direction = 90.0;
     		resourceId = R.drawable.ar_direction_east;
     	}
     	else if (type == Type.SOUTH)
     	{
     		direction = 180.0;
     		resourceId = R.drawable.ar_direction_south;
     	}
     	else if (type == Type.WEST)
     	{
     		direction = 270.0;
     		resourceId = R.drawable.ar_direction_west;
     	}
     	else
     	{
     		resourceId = R.drawable.ar_direction_north;
     	}

     	bitmap = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
		contentWidth = bitmap.getWidth();
		contentHeight = bitmap.getHeight();
	}
}
