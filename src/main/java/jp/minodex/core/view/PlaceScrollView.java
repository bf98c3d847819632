package jp.minodex.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * PlaceScrollView
 *
 * <p>
 *
 * ScrollView拡張クラス
 * ScrollView中のTouch系イベントを再定義し、Panoramaと処理干渉しないように
 * イベント操作する
 * </p>
 */
public class PlaceScrollView extends ScrollView
{
	/*! PanoramaView height */
	private Integer panoramaViewHeight;

	/*!constractor */
	public PlaceScrollView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/*!constractor */
	public PlaceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*!constractor */
	public PlaceScrollView(Context context) {
		super(context);
	}

	/**
	 * setter
	 *
	 * @param panoramaViewHeight
	 */
	public void setPanoramaViewHeight(Integer panoramaViewHeight) {
		this.panoramaViewHeight = panoramaViewHeight;
	}

	/**
	 * イベントの設定:上部に設置するPanoramaViewが最優先する
	 * スクロール不可の場合はイベントを横取りしない
	 *
	 * @param ev MotionEvent
	 * @return boolean
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isScrollable(ev)) {
		    return super.onInterceptTouchEvent( ev );
		}
		// Not intercepting lets the panorama child keep the gesture.
		return false;
	}

	/**
	 * イベントの設定: onTouch
	 * onIntercepttouchと同じくPanoramaだけalowTouchする
	 *
	 * @param ev MotionEvent
	 * @return boolean
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isScrollable(ev)) {
			return super.onTouchEvent(ev);
		}
		// Returning false leaves the event unconsumed by the scroll view.
		return false;
	}

	/**
	 * panoramaViewが表示されている領域へのタッチではスクロールさせない
	 * @param ev
	 * @return Boolean
	 */
	private Boolean isScrollable(MotionEvent ev) {
		// Only DOWN and MOVE are gated; UP and CANCEL always pass so a gesture can finish. With no
		// height set, everything scrolls.
		if ((ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) && this.panoramaViewHeight != null) {
			// With height 300 and scrollY 0, a touch at y 200 does not scroll and one at y 350
			// does. Once scrollY exceeds 300, touches anywhere scroll.
			return (getScrollY() > panoramaViewHeight) || (ev.getY() + getScrollY() > panoramaViewHeight);
		}
		return true;
	}
}
