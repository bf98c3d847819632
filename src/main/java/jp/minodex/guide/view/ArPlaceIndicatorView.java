/*
 * Builds and draws the AR label for one Place. setPlace stores the place and sets the text to its
 * title plus " ●". createContent renders that text over a nine-patch background chosen from the
 * place's annotation image, rotates it -60 degrees, and keeps a copy and its size in this class's
 * own bitmap. onDraw paints it at positionY, which onSizeChanged sets to 80. Call setPlace first:
 * without a place nothing is built, and whenever no bitmap is produced the previous one stays.
 */
package jp.minodex.guide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Locale;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.guide.R;

public class ArPlaceIndicatorView extends ArIndicatorView
{
	/**
	 * Hides ArIndicatorView.DEFAULT_Y, so the base class's setPositionX animation still reads the
	 * base field, not this one.
	 */
	public static float DEFAULT_Y = 80.0f;

	private String		text = "";
	/**
	 * Hides the inherited bitmap; createContent and onDraw both use this field.
	 */
	private Bitmap		bitmap;
	private double		distance;
	private Place		place;

	public ArPlaceIndicatorView(Context context)
	{
		super(context);
	}

	public ArPlaceIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
    }

	public ArPlaceIndicatorView(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
    }

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (bitmap != null)
		{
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

		positionY = ArPlaceIndicatorView.DEFAULT_Y;
	}

	public void createContent()
	{
		try
        {
            Bitmap temp = createContentBitmap();

			if (temp == null)
            {
                return;
            }

			int width = temp.getWidth();
			int height = temp.getHeight();
			// An identity matrix, so this createBitmap gives an unrotated copy of dest.
			Matrix mtx = new Matrix();

			Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dest);
            canvas.drawBitmap(temp, 0, 0, null);

			bitmap = Bitmap.createBitmap(dest, 0, 0, width, height, mtx, true);
			contentWidth = bitmap.getWidth();
			contentHeight = bitmap.getHeight();

            dest.recycle();
            temp.recycle();
        }
        catch (OutOfMemoryError error)
        {

        }
	}

	private Bitmap createContentBitmap()
	{
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();

		Bitmap bitmap = null;

		try
        {
			Matrix mtx = new Matrix();
			// Rotation enlarges the bounds: a 100×30 label becomes about 76×102
			// (100·cos60+30·sin60 by 100·sin60+30·cos60).
			mtx.postRotate(-60);

			// The size is 14 scaled by density, e.g. 42 px at density 3.0.
			int textFontSize = getTextFontSize();
			Paint paint = new Paint();
			paint.setTextSize(textFontSize);
			paint.setAntiAlias(true);
			paint.setColor(0xFFFFFFFF);
			paint.setShadowLayer(2, 0, 1, 0xFF000000);

			int width = (int)getTextWidth(paint);
			int height = (int)getTextHeight(paint);
			Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(textBitmap);
			// A baseline at the ascent's magnitude puts the glyph tops at y 0 inside a bitmap
			// sized by getTextWidth and getTextHeight.
			canvas.drawText(text, 0, Math.abs(paint.getFontMetrics().ascent), paint);

			// Adds 8 px per dimension; drawing the text at (4, 4) leaves 4 px of background on
			// each side.
			int padding = 8;
			int backgroundWidth = width + padding;
			int backgroundHeight = height + padding;
			Bitmap backgroundBitmap = createContentBackground(backgroundWidth, backgroundHeight);

			if (backgroundBitmap == null)
			{
				//	backgroundBitmapはnullの場合がある
				textBitmap.recycle();
				// createContent sees null and keeps its earlier bitmap.
				return null;
			}
			Bitmap composedBitmap = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(composedBitmap);
			canvas.drawBitmap(backgroundBitmap, 0, 0, null);
			canvas.drawBitmap(textBitmap, (float)(padding / 2), (float)(padding / 2), null);

			//	回転後のBitmapを作成する
			bitmap = Bitmap.createBitmap(composedBitmap, 0, 0, backgroundWidth, backgroundHeight, mtx, true);
			textBitmap.recycle();
			backgroundBitmap.recycle();
			composedBitmap.recycle();
        }
        catch (OutOfMemoryError error)
        {

        }

		// After an OutOfMemoryError this is null unless the rotated copy was already made.
		return bitmap;
	}

	private Bitmap createContentBackground(int width, int height)
	{
		if (place == null)
		{
			return null;
		}

		int resourceId;

		//	annotationImageからdrawable名を特定する
		if (place.getAnnotationImage() != null && place.getAnnotationImage().length() > 0)
		{
			// Splits at camel-case boundaries but keeps capital runs whole: "ParkArea" gives
			// "Park" and "Area", and "HTMLPage" gives "HTML" and "Page". These lead to
			// "drawable/ar_park_area" and "drawable/ar_html_page".
			String[] words = place.getAnnotationImage().split("(?<!(^|[A-Z]))(?=[A-Z])|(?<!^)(?=[A-Z][a-z])");
			String name = "";
			for (String word : words)
	        {
				name += word.toLowerCase(Locale.getDefault()) + "_";
	        }
			name = "drawable/ar_" + name.substring(0, name.length() - 1);
			resourceId = getResources().getIdentifier(name, null, getContext().getPackageName());
			// getIdentifier returns 0 for an unknown name, so an unmatched image falls back to the
			// black pin.
			if (resourceId == 0)
			{
				resourceId = R.drawable.ar_shelter_pin_black;
			}
		}
		else
		{
			//	未定義ピン
			resourceId = R.drawable.ar_shelter_pin_black;
		}

		// The resource must be a nine-patch or this cast throws ClassCastException. Bounds of the
		// full size stretch it around the padded text.
		NinePatchDrawable ninePatch = (NinePatchDrawable)getContext().getResources().getDrawable(resourceId);
		ninePatch.setBounds(new Rect(0, 0, width, height));
		Bitmap backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(backgroundBitmap);
		ninePatch.draw(backgroundCanvas);

		return backgroundBitmap;
	}

	private int getTextFontSize()
	{
		float scale = getContext().getResources().getDisplayMetrics().density;
		return (int)(14 * scale);
	}

	private double getTextWidth(Paint paint)
	{
		return Math.ceil(paint.measureText(text));
	}

	private double getTextHeight(Paint paint)
	{
		Paint.FontMetrics fm = paint.getFontMetrics();
		return Math.ceil(Math.abs(fm.ascent) + Math.abs(fm.descent) + Math.abs(fm.leading));
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public Place getPlace() {
		return place;
	}

	/**
	 * place must not be null, and the new text appears only after the next createContent.
	 */
	public void setPlace(Place place)
	{
		this.place = place;
		text = place.getTitle() + " ●";
	}
}
