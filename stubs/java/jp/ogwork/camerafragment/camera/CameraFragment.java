// Stand-in for ogwork's camerafragment jp.ogwork.camerafragment.camera.CameraFragment (the library
// is not served by any registry): a Fragment showing a CameraSurfaceView for the camera facing the
// way its "cameraFacing" argument says (Camera.CameraInfo.CAMERA_FACING_*), open while resumed.
package jp.ogwork.camerafragment.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

public class CameraFragment extends Fragment {

    private CameraSurfaceView.OnPreviewSizeChangeListener onPreviewSizeChangeListener;
    private CameraSurfaceView.OnPictureSizeChangeListener onPictureSizeChangeListener;
    private CameraSurfaceView surfaceView;

    public void setOnPreviewSizeChangeListener(CameraSurfaceView.OnPreviewSizeChangeListener listener) {
        onPreviewSizeChangeListener = listener;
    }

    public void setOnPictureSizeChangeListener(CameraSurfaceView.OnPictureSizeChangeListener listener) {
        onPictureSizeChangeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        surfaceView = new CameraSurfaceView(inflater.getContext());
        surfaceView.setListeners(onPreviewSizeChangeListener, onPictureSizeChangeListener);
        layout.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        surfaceView.openCamera(args == null ? Camera.CameraInfo.CAMERA_FACING_BACK
                : args.getInt("cameraFacing", Camera.CameraInfo.CAMERA_FACING_BACK));
    }

    @Override
    public void onPause() {
        surfaceView.releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        surfaceView = null;
        super.onDestroyView();
    }

    /** Sizes the preview surface, centred in the fragment. */
    public void setLayoutBounds(int width, int height) {
        if (surfaceView == null) {
            return;
        }
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = width;
        params.height = height;
        surfaceView.setLayoutParams(params);
    }

    public Camera.Size choosePreviewSize(List<Camera.Size> sizes, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        return chooseSize(sizes, minWidth, minHeight, maxWidth, maxHeight);
    }

    public Camera.Size choosePictureSize(List<Camera.Size> sizes, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        return chooseSize(sizes, minWidth, minHeight, maxWidth, maxHeight);
    }

    /**
     * The largest size within the bounds, comparing long side with long side and short with short
     * (camera sizes are landscape, the screen may be portrait); with none within, the smallest.
     */
    private static Camera.Size chooseSize(List<Camera.Size> sizes, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int minLong = Math.max(minWidth, minHeight), minShort = Math.min(minWidth, minHeight);
        int maxLong = Math.max(maxWidth, maxHeight), maxShort = Math.min(maxWidth, maxHeight);
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            int longSide = Math.max(size.width, size.height), shortSide = Math.min(size.width, size.height);
            long area = (long) size.width * size.height;
            if (smallest == null || area < (long) smallest.width * smallest.height) {
                smallest = size;
            }
            boolean fits = longSide >= minLong && shortSide >= minShort && longSide <= maxLong && shortSide <= maxShort;
            if (fits && (best == null || area > (long) best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : smallest;
    }
}
