/*
 * A Street View panorama view that, when ready is called, checks whether imagery exists at the
 * position from its construction options and reports the answer through an optional callback. Only
 * the constructor taking StreetViewPanoramaOptions stores options; views made with the other
 * constructors always report false.
 */
package jp.minodex.core.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.StreetViewPanoramaView;

/**
 * PanoramaView
 *
 * <p>
 *
 * StreetViewPanoramaViewクラスを拡張したクラス
 * ViewをポジショニングしAPIをラッピングする。
 * </p>
 */
public class PanoramaView extends StreetViewPanoramaView
{
	/*! DELAY 1sec */
	private static final int PANORAMA_POSITION_QUERY_DELAY_MS = 1000;

	/*! callback */
	private PanoramaViewCallback callback;

	/*! option */
	private StreetViewPanoramaOptions options;

	/*! handler */
	private Handler handler = new Handler();

	/*!constractor */
	public PanoramaView(Context context) {
		super(context);
	}

	/*!constractor */
	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*!constractor */
	public PanoramaView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/*!constractor */
	public PanoramaView(Context context, StreetViewPanoramaOptions options) {
		super(context, options);
		this.options = options;
	}

	/**
	 * setter
	 *
	 * @param callback
	 */
	public void setCallback(PanoramaViewCallback callback) {
		this.callback = callback;
	}

	/**
	 * callbackインターフェース
	 * callbackの際に非同期的なreadyを行う
	 */
	public void ready() {
		this.getStreetViewPanoramaAsync(panorama -> {
			// Without a stored position there is nothing to look up, so false is reported at once.
			if (this.options == null || this.options.getPosition() == null) {
				if (this.callback != null) this.callback.onPanoramaViewReady(false);
				return;
			}
			// 位置を設定し、少し待ってからパノラマの有無を通知する
			panorama.setPosition(this.options.getPosition());
			// The handler was created on the constructing thread, so the check runs there one
			// second after setPosition; a null getLocation at that point is reported as no
			// panorama.
			this.handler.postDelayed(() -> {
				if (callback != null) this.callback.onPanoramaViewReady(panorama.getLocation() != null);
			}, PANORAMA_POSITION_QUERY_DELAY_MS);
		});
	}

	/*! Callback */
	public interface PanoramaViewCallback
	{
		void onPanoramaViewReady(Boolean hasPanorama);
	}
}
