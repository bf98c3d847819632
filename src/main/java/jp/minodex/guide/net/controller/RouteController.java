/*
 * Starts the route load for a RouteFragment, but only once the fragment has a marker extra and the
 * location manager has a fix. Without a fix it registers itself for location updates and returns.
 * On the first update, after a one-second delay on the handler, it repeats fetch(), calls start
 * with null and initializes the fragment's map view if there is one.
 */
package jp.minodex.guide.net.controller;

import android.location.Location;
import android.os.Handler;

import jp.minodex.core.sensor.CoreLocationInterface;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.RouteFragment;
import jp.minodex.guide.net.fetcher.RouteFetcher;

public class RouteController implements CoreLocationInterface.CoreLocationUpdateListener {

    // @variables
    // private
    private RouteFragment fragment;

    private RouteFetcher routeFetcher;

    public Handler handler = new Handler();

    // @methods
    // constructor
    public RouteController(RouteFragment fragment) {
        // variables
        this.fragment = fragment;

        // create objects
        this.routeFetcher = new RouteFetcher(this.fragment);
    }

    // public
    public void fetch() {
        // ensure needs
        if (this.fragment.getMarkerExtra() == null) {
            // Without a marker extra the call ends here, and location updates are not started
            // either.
            return;
        }

        // Unlike HomeController, this branch starts updates without calling prepare first.
        if(!CoreLocationManager.getInstance().hasLocation()) {
            CoreLocationManager.getInstance().start(this);
            return;
        }

        // fetch
        this.routeFetcher.fetch();
    }

    // callbacks
    @Override
    public void onUpdate(Location location, long startTime, Location prevLocation, long prevStartTime) {
        // The retry waits 1000 ms, where HomeController posts its retry with no delay.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetch();
                CoreLocationManager.getInstance().start(null);
                if(fragment.getMapView() != null) {
                    fragment.getMapView().initializeMap();
                }
            }
        }, 1000);
    }
}
