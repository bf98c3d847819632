package jp.minodex.core.sensor;

import android.content.Context;

/**
 * CoreMotionManager class
 *
 * Singleton
 * CoreMotionTrackerクラスのMotionManagerクラス
 *
 * 設定と値の受け取りはここを利用する
 */
public class CoreMotionManager implements CoreMotionInterface, CoreMotionInterface.CoreMotionUpdateListener
{
	/*! singleton */
	private static CoreMotionManager ourInstance = new CoreMotionManager();

	/*! 水平角度調整 */
	protected static final long PITCH_DEGREE_MARGIN = 30;

	/*! マネージャ・リスナ */
	private CoreMotionTracker tracker;
	private CoreMotionUpdateListener listener;

	/*! 上昇中かどうか */
	private boolean isDeviceRising;
	/*! 動いているかどうか */
	private boolean isRunning;

	/**
	 * Constractor
	 */
	private CoreMotionManager() {
		// The flag starts true, so isRising() reports rising until the first update pushes pitch
		// above 45.
		isDeviceRising = true;
	}

	/**
	 * Static Method
	 *
	 * @return singleton instance
	 */
	public static CoreMotionManager getInstance() {
		return ourInstance;
	}

	/**
	 * 使用前に必ず実行し、TrackerのセットアップをContextを元に行う
	 *
	 * @param context Context
	 */
	public void prepare(Context context) {
		this.tracker = new CoreMotionTracker(context);
	}

	/**
	 * orientationセンサー、またはaccelerometerとmagneticFieldセンサーの両方があるか
	 *
	 * @return boolean
	 */
	public boolean enableSensor() {
		return this.tracker.hasOrientationSensor() ||
				(this.tracker.hasAccelerometerSensor() && this.tracker.hasMagneticFieldSensor());
	}

	/**
	 *
	 * @return boolean has orientation sensor
	 */
	public boolean hasOrientationSensor() {
		return this.tracker.hasOrientationSensor();
	}

	/**
	 *
	 * @return boolean 上昇中かどうか
	 */
	public boolean isRising() {
		return this.isDeviceRising;
	}

	/**
	 * モーションイベントの取得を開始する
	 */
	@Override
	public void start() {
		// Repeated calls are ignored while running; only stop() clears the flag so start can run
		// again.
		if (isRunning) return;

		// Start
		this.tracker.start();

		// isRunning:true
		this.isRunning = true;

	}

	/**
	 *
	 * モーションイベント取得をリスナ付で開始する
	 * @param listener CoreMotionUpdateListener
	 */
	@Override
	public void start(CoreMotionUpdateListener listener) {
		// While already running, the new listener is not stored and the old one keeps receiving
		// updates.
		if (isRunning) return;

		// Start
		this.tracker.start(this);

		// Set Listener
		this.listener = listener;

		// isRunning:true
		this.isRunning = true;
	}

	/**
	 * モーションイベント取得を終了する
	 */
	@Override
	public void stop() {
		// Stop
		this.tracker.stop();

		// isRunning:false
		this.isRunning = false;
	}

	/**
	 * リスナ内部でイベントを受ける
	 *
	 * ピッチ角度を見て上昇中フラグの判定を行う
	 *
	 * @param attitude Sensor
	 * @param orientation Sensor
	 */
	@Override
	public void onUpdate(float[] attitude, float[] orientation) {
		// With no listener the pitch is never evaluated, so isRising() keeps its last value.
		if(this.listener == null) return;

		long pitchDegree = 0;
		if (CoreMotionManager.getInstance().hasOrientationSensor()) {
			// The orientation sensor reports degrees, while attitude comes from getOrientation in
			// radians, hence toDegrees below.
			pitchDegree = Math.round(orientation[1]);
		}else {
			pitchDegree = Math.round(Math.toDegrees(attitude[1]));
		}

		// 符号を反転する
		pitchDegree *= -1;

		// 45度を超えたら上昇中を解除し、マージン未満に戻ったら再び上昇中とする
		if (this.isDeviceRising) {
			// Between the margin (30) and 45 the flag keeps its previous value. A pitch of 40
			// stays rising if rising and stays not rising if not.
			if (pitchDegree > 45)
			{
				this.isDeviceRising = false;
			}
		} else {
			if (pitchDegree < PITCH_DEGREE_MARGIN) {
				this.isDeviceRising = true;
			}
		}

		this.listener.onUpdate(attitude, orientation);
	}
}
