/*
 * Reads device orientation from the platform sensor service and hands it to one update listener.
 * The has...Sensor checks scan the full sensor list. start registers this object for the
 * accelerometer and magnetic field when both exist, and for the orientation sensor when present,
 * all at game rate. Each sensor event replaces the matching cached array with a copy, rebuilds the
 * rotation matrix from the latest gravity and geomagnetic readings, turns it into attitude angles
 * and passes them along with the raw orientation values. stop unregisters from every sensor.
 */
package jp.minodex.core.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * CoreMotionTracker
 *
 * SensorEventListener
 * CoreMotionInterface
 *
 * センサーのイベントをハンドリングするためのクラスとして
 * リスナを実装
 */
public class CoreMotionTracker implements SensorEventListener, CoreMotionInterface {

	/*! 3軸固定 */
	private static final int AXIS_NUM = 3;

	/*! 行列の要素数は16 */
	private static final int MATRIX_SIZE = 4 * 4;

	/*! Matrix: rotation, remappedRotation, inclination */
	private float[] rotationMatrix = new float[MATRIX_SIZE];
	/**
	 * Filled by remapCoordinateSystem; getRotationMatrix and getOrientation accept 16-element
	 * (4x4) matrices as well as 9-element ones.
	 */
	private float[] remappedRotationMatrix = new float[MATRIX_SIZE];
	private float[] inclinationMatrix = new float[MATRIX_SIZE];

	/*! gravity: 重力, geomagnetic: 磁場, orientation:センサ値, attitude: 補正センサ値 */
	private float[] gravity = new float[AXIS_NUM];
	private float[] geomagnetic = new float[AXIS_NUM];
	private float[] orientation = new float[AXIS_NUM];
	/**
	 * Receives azimuth, pitch and roll in radians from getOrientation; the same array object is
	 * handed to the listener on every update, so its contents change with later events.
	 */
	private float[] attitude = new float[AXIS_NUM];

	/*! SensorManager */
	private SensorManager manager;
	/*! Listener */
	private CoreMotionUpdateListener listener;
	/*! Context */
	private Context context;

	/**
	 * init:context, manager
	 *
	 * @param context
	 */
	public CoreMotionTracker(Context context) {
		this.context = context;
		this.manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * check:sensor
	 *
	 * @return boolean has orientetion sensor
	 */
	public boolean hasOrientationSensor() {
		// Linear scan of every sensor the device reports; the result is not cached, so each call
		// repeats the scan.
		for (Sensor sensor : this.manager.getSensorList(Sensor.TYPE_ALL)) {
			if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
				return true;
			}
		}
		return false;
	}

	/**
	 * accerometterSensorの有無を確認
	 *
	 * @return boolean has accerometter sensor
	 */
	public boolean hasAccelerometerSensor() {
		for (Sensor sensor : this.manager.getSensorList(Sensor.TYPE_ALL)) {
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				return true;
			}
		}
		return false;
	}

	/**
	 * magneticFieldSensorの有無を確認
	 *
	 * @return boolean has magneticField sensor
	 */
	public boolean hasMagneticFieldSensor() {
		for (Sensor sensor : this.manager.getSensorList(Sensor.TYPE_ALL)) {
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				return true;
			}
		}
		return false;
	}

	/**
	 * accerometter/MagneticFieldがあれば登録し、orientationがあればそれも登録する
	 */
	@Override
	public void start() {
		if (hasAccelerometerSensor() && hasMagneticFieldSensor()) {
			this.manager.registerListener(this, this.manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			this.manager.registerListener(this, this.manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		}

		if (hasOrientationSensor()) {
			this.manager.registerListener(this, this.manager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		}
	}
	/**
	 * setUpdateListener
	 *
	 * @param listener
	 */
	@Override
	public void start(CoreMotionUpdateListener listener) {
		// Registration happens before the listener is stored, so an event arriving in between is
		// computed but not delivered, because onSensorChanged skips a null listener.
		start();
		this.listener = listener;
	}

	/**
	 * sensor update:stop
	 */
	@Override
	public void stop() {
		// Removes this object from all sensors it was registered for; the stored listener is kept.
		this.manager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ORIENTATION:
				// A copy is kept because the platform may reuse the event's values array for later
				// events.
				this.orientation = event.values.clone();
				break;
			case Sensor.TYPE_ACCELEROMETER:
				this.gravity = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				this.geomagnetic = event.values.clone();
				break;
		}
		if ((this.gravity != null && this.geomagnetic != null) && this.orientation != null) {
			SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, this.gravity, this.geomagnetic);
			// Remapping X to X and Y to Y keeps the device's natural axes.
			SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, this.remappedRotationMatrix);
			SensorManager.getOrientation(this.remappedRotationMatrix, this.attitude);
			if (this.listener != null) {
				this.listener.onUpdate(this.attitude, this.orientation);
			}
		}
	}
}
