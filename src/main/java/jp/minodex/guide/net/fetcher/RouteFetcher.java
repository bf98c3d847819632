/*
 * Builds a directions URL from the coordinates of the place behind the RouteFragment's marker and
 * its travel mode, downloads it on a new thread and hands the raw body to setDirections through
 * handler. Every method casts fragment to RouteFragment without a check, so only a RouteFragment
 * may own this fetcher. The indicator is shown first and hidden on each early exit or on success.
 */
package jp.minodex.guide.net.fetcher;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.fragment.RouteFragment;

public class RouteFetcher extends Fetcher {

    public RouteFetcher(Fragment fragment) {
        super(fragment);
    }

    public void fetch() {

        // The indicator is shown before the checks, so each early return below posts hideIndicator
        // to undo it.
        this.presentIndicator();

        MarkerExtra markerExtra = ((RouteFragment)this.fragment).getMarkerExtra();
        // Without a marker extra there is no destination to route to, so the fetch is reported as
        // a failure.
        if (markerExtra == null) {
            this.fetchFailure(new Exception("Marker extra is null."));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    RouteFetcher.this.hideIndicator();
                }
            });

            return;
        }

        Place place = markerExtra.getPlace();
        // Either missing coordinate ends the fetch. The null check guards the Double.valueOf calls
        // used to build the LatLng below.
        if (place.getLatitude() == null || place.getLongitude() == null) {
            this.fetchFailure(new Exception("Place has no lat/lng."));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    RouteFetcher.this.hideIndicator();
                }
            });
            return;
        }

        try {

            final String URLString = URLStringFactory.URLStringForGoogleDirection(new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude())), ((RouteFragment)this.fragment).getTravelMode(), this.fragment.getActivity());
            // A null URL from the factory is treated like the other early failures: report it,
            // post the hide, stop.
            if (URLString == null) {
                this.fetchFailure(new Exception("URLString is null."));

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RouteFetcher.this.hideIndicator();
                    }
                });
                return;
            }

            Log.e(AppUtil.getTag(), URLString);

            // The blocking download runs on a fresh thread. On success the indicator is hidden
            // inside fetchSuccess; on failure only fetchFailure runs here.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        String response = HttpClient.getString(URLString);
                        RouteFetcher.this.fetchSuccess(response);
                    } catch (Exception e) {
                        RouteFetcher.this.fetchFailure(e);
                    }

                }
            }).start();

        } catch (Exception e) {
            // Catches errors while building the URL or parsing the coordinates; only fetchFailure
            // runs here.
            this.fetchFailure(e);
        }

    }

    /**
     * Called from the download thread, so the UI work is posted through handler. The indicator is
     * hidden even when the fragment is no longer attached; only setDirections is skipped then.
     */
    public void fetchSuccess(final String response) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                RouteFetcher.this.hideIndicator();

                if (!fragment.isAdded()) {
                    return;
                }

                ((RouteFragment)fragment).setDirections(response);
            }
        });
    }

    /**
     * Presenting and hiding delegate straight to the RouteFragment.
     */
    public void presentIndicator() {
        ((RouteFragment)fragment).presentIndicator();
    }

    public void hideIndicator() {
        ((RouteFragment)fragment).hideIndicator();
    }
}
