/*
 * Starts the home screen's data loads. When the location manager has a fix, fetch() runs the feed,
 * place, elevation and label fetchers, and each of them is bound to the same HomeFragment. Without
 * a fix it prepares and starts the location manager with this controller as listener, then
 * returns. The first onUpdate repeats fetch() on the handler's thread, calls start with null, and
 * initializes the fragment's map view if there is one. fetch(Location) reloads only the place,
 * elevation and label data for a given point and leaves the feed as it is.
 */
package jp.minodex.guide.net.controller;

import android.location.Location;
import android.os.Handler;

import jp.minodex.core.sensor.CoreLocationInterface;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.net.fetcher.ElevationFetcher;
import jp.minodex.guide.net.fetcher.FeedFetcher;
import jp.minodex.guide.net.fetcher.LabelFetcher;
import jp.minodex.guide.net.fetcher.PlaceFetcher;

public class HomeController implements CoreLocationInterface.CoreLocationUpdateListener {

    // @variables
    // private
    private HomeFragment fragment;

    private FeedFetcher feedFetcher;
    private PlaceFetcher placeFetcher;
    private ElevationFetcher elevationFetcher;
    private LabelFetcher labelFetcher;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the controller.
     */
    public Handler handler = new Handler();

    // @methods
    // constructor
    public HomeController(HomeFragment fragment) {
        // variables
        this.fragment = fragment;

        // create objects
        this.feedFetcher = new FeedFetcher(this.fragment);
        this.placeFetcher = new PlaceFetcher(this.fragment);
        this.elevationFetcher = new ElevationFetcher(this.fragment);
        this.labelFetcher = new LabelFetcher(this.fragment);
    }

    // public
    public void fetch() {
        // ensure needs
        if(!CoreLocationManager.getInstance().hasLocation()) {
            // A fix is needed first because the elevation and label fetchers read the manager's
            // current location in their no-argument fetch().
            CoreLocationManager.getInstance().prepare(this.fragment.getActivity());
            CoreLocationManager.getInstance().start(this);
            return;
        }

        // fetch
        this.feedFetcher.fetch();
        this.placeFetcher.fetch();
        this.elevationFetcher.fetch();
        this.labelFetcher.fetch();
    }

    public void fetch(Location location) {
        // fetch
        this.placeFetcher.fetch(location);
        this.elevationFetcher.fetch(location);
        this.labelFetcher.fetch(location);
    }

    public PlaceFetcher getPlaceFetcher() {
        return this.placeFetcher;
    }

    // callbacks
    @Override
    public void onUpdate(Location location, long startTime, Location prevLocation, long prevStartTime) {
        // The reload runs on the handler's thread rather than on the location callback's thread,
        // because the fetchers call fragment methods directly from fetch().
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                fetch();
                CoreLocationManager.getInstance().start(null);
                if(fragment.getMapView() != null) {
                    fragment.getMapView().initializeMap();
                }
            }
        });
    }
}
