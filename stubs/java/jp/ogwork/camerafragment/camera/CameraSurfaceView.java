// Stand-in for ogwork's camerafragment jp.ogwork.camerafragment.camera.CameraSurfaceView (the
// library is not served by any registry): a SurfaceView showing the preview of an
// android.hardware.Camera, asking its listeners for the preview and picture sizes.
package jp.ogwork.camerafragment.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraSurfaceView";

    public interface OnPreviewSizeChangeListener {
        /** Picks the preview size among the camera's supported ones. */
        Camera.Size onPreviewSizeChange(List<Camera.Size> previewSizes);

        /** Called with the preview size the camera took. */
        void onPreviewSizeChanged(Camera.Size previewSize);
    }

    public interface OnPictureSizeChangeListener {
        /** Picks the picture size among the camera's supported ones. */
        Camera.Size onPictureSizeChange(List<Camera.Size> pictureSizes);
    }

    private OnPreviewSizeChangeListener onPreviewSizeChangeListener;
    private OnPictureSizeChangeListener onPictureSizeChangeListener;
    private Camera camera;
    private boolean surfaceReady;

    public CameraSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    void setListeners(OnPreviewSizeChangeListener preview, OnPictureSizeChangeListener picture) {
        onPreviewSizeChangeListener = preview;
        onPictureSizeChangeListener = picture;
    }

    /** Opens the first camera facing the given way; with none, the surface stays empty. */
    void openCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        if (id < 0) {
            return;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera " + id + " does not open", e);
            return;
        }
        camera.setDisplayOrientation(displayOrientation(info));
        Camera.Parameters parameters = camera.getParameters();
        if (onPreviewSizeChangeListener != null) {
            Camera.Size size = onPreviewSizeChangeListener.onPreviewSizeChange(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
        }
        if (onPictureSizeChangeListener != null) {
            Camera.Size size = onPictureSizeChangeListener.onPictureSizeChange(parameters.getSupportedPictureSizes());
            if (size != null) {
                parameters.setPictureSize(size.width, size.height);
            }
        }
        camera.setParameters(parameters);
        if (onPreviewSizeChangeListener != null) {
            onPreviewSizeChangeListener.onPreviewSizeChanged(camera.getParameters().getPreviewSize());
        }
        if (surfaceReady) {
            startPreview();
        }
    }

    void releaseCamera() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Preview does not start", e);
        }
    }

    /** Rotation that shows the camera image upright on the current display. */
    private int displayOrientation(Camera.CameraInfo info) {
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = (rotation == Surface.ROTATION_90) ? 90 : (rotation == Surface.ROTATION_180) ? 180 : (rotation == Surface.ROTATION_270) ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
