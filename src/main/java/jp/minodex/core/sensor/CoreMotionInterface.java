package jp.minodex.core.sensor;

/**
 * A source of device attitude: the motion manager and its tracker.
 */
public interface CoreMotionInterface {

    interface CoreMotionUpdateListener {
        void onUpdate(float[] attitude, float[] orientation);
    }

    void start();

    void start(CoreMotionUpdateListener listener);

    void stop();
}
