// Stand-in for Google Play services' MapView: a plain View holding one GoogleMap (which draws no map
// imagery: the view shows a flat colour). getMapAsync hands the map to the callback on the main looper.
// A tap, a long press or a drag on the view reaches the map's listeners and camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean loaded;
    private GestureDetector gestures;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(0xffe5e3df);
        gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.tap(new Point((int) e.getX(), (int) e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longPress(new Point((int) e.getX(), (int) e.getY()));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                map.drag(distanceX, distanceY);
                return true;
            }
        });
    }

    // The host's lifecycle calls: the stand-in keeps nothing to create, resume, pause or trim.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    /** Stops a pending onMapReady, the map's tile requests and its pending camera work. */
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        if (map != null) map.destroy();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        mainHandler.post(() -> {
            callback.onMapReady(map);
            if (!loaded) {
                loaded = true;
                map.loaded();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) return super.onTouchEvent(event);
        return gestures.onTouchEvent(event);
    }
}
