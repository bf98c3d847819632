/*
 * Loads the commons map label data for a location and passes it to a HomeFragment or
 * PlaceMapFragment. fetch(Location) reverse geocodes the point, builds the map URL from the
 * prefecture and city, downloads on a new thread and posts the result to the handler. isFetching
 * allows only one load at a time. Every failure marks the label done with setHasLabel(true) before
 * hiding. This matters because the shared map indicator, also driven by ElevationFetcher, hides
 * only when places, elevation and label are all done.
 */
package jp.minodex.guide.net.fetcher;

import android.location.Location;
import android.util.Log;

import androidx.fragment.app.Fragment;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;

public class LabelFetcher extends Fetcher {

    // @variables
    // private
    private String prefecture = null;
    private String city = null;
    /**
     * Set on entry and cleared on every exit path: the missing URL, both kinds of failure and, on
     * the handler's thread, success. A call made while it is true returns at once and leaves the
     * indicator untouched.
     */
    private boolean isFetching = false;

    // @methods
    // constructor
    public LabelFetcher(Fragment fragment) {
        // call super constructor
        super(fragment);
    }

    // public
    @Override
    public void fetch() {
        // Reads the location manager's current fix; HomeController calls this only after
        // hasLocation is true.
        this.fetch(CoreLocationManager.getInstance().getLocation());
    }

    public void fetch(Location location) {
        if(this.isFetching) {
            return;
        }
        this.isFetching = true;

        // indicator
        this.presentIndicator();

        // reverse geocode
        ReverseGeocoder.getInstance().doReverseGeocode(location, true, new ReverseGeocoder.ReverseGeocoderCallback() {
            @Override
            public void reverseGeocodingSuccess(String prefecture, String city) {
                // create URL
                final String URLString = URLStringFactory.URLStringForCommonsMap(prefecture, city);
                if(URLString == null) {
                    // The label is marked done so the shared map indicator can still hide after this
                    // failure.
                    if(fragment instanceof HomeFragment) {
                        ((HomeFragment)fragment).setHasLabel(true);
                    }
                    if(fragment instanceof PlaceMapFragment) {
                        ((PlaceMapFragment)fragment).setHasLabel(true);
                    }

                    // Cleared on this path too; otherwise every later fetch would stop at the
                    // guard.
                    isFetching = false;
                    fetchFailure(new Exception("URLString is null."));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideIndicator();
                        }
                    });
                    return;
                }
                Log.e(AppUtil.getTag(), URLString);
                LabelFetcher.this.prefecture = prefecture;
                LabelFetcher.this.city = city;

                // fetch request
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String resultString = HttpClient.getString(URLString);
                            fetchSuccess(resultString);
                        } catch (Exception e) {
                            // Same done-marking as the geocoding failure below, so a download
                            // error cannot leave the map indicator showing.
                            if(fragment instanceof HomeFragment) {
                                ((HomeFragment)fragment).setHasLabel(true);
                            }
                            if(fragment instanceof PlaceMapFragment) {
                                ((PlaceMapFragment)fragment).setHasLabel(true);
                            }

                            isFetching = false;
                            fetchFailure(e);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideIndicator();
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void reverseGeocodingFailure(Exception e) {
                if(fragment instanceof HomeFragment) {
                    ((HomeFragment)fragment).setHasLabel(true);
                }
                if(fragment instanceof PlaceMapFragment) {
                    ((PlaceMapFragment)fragment).setHasLabel(true);
                }

                isFetching = false;
                fetchFailure(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideIndicator();
                    }
                });
            }
        });
    }

    @Override
    public void fetchSuccess(String resultString) {
        final String response = resultString;
        // hide indicator and apply response
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared only when this runnable runs, so a fetch started after the download but
                // before this point is still ignored.
                isFetching = false;
                // Unlike ElevationFetcher's, this hideIndicator runs directly rather than posted.
                // It therefore checks hasPlaces and hasElevation before setLabel below is applied,
                // and the label's own state is not part of its check.
                hideIndicator();
                if(fragment.isAdded()) {
                    if(fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).setLabel(response);
                    }
                    if(fragment instanceof PlaceMapFragment) {
                        ((PlaceMapFragment) fragment).setLabel(response);
                    }
                }
            }
        });
    }

    @Override
    public void presentIndicator() {
        // present indicator
        if(this.fragment instanceof HomeFragment) {
            ((HomeFragment)this.fragment).presentMapIndicator();
        }
        if(this.fragment instanceof PlaceMapFragment) {
            ((PlaceMapFragment)this.fragment).presentIndicator();
        }
    }

    /**
     * Example: with places done and elevation still loading, the indicator stays. When elevation
     * later succeeds, ElevationFetcher's check of places and label hides it.
     */
    @Override
    public void hideIndicator() {
        // hide indicator
        if(this.fragment instanceof HomeFragment && ((HomeFragment)this.fragment).hasPlaces() && ((HomeFragment)this.fragment).hasElevation()) {
            ((HomeFragment)this.fragment).hideMapIndicator();
        }
        if(this.fragment instanceof PlaceMapFragment && ((PlaceMapFragment)this.fragment).hasPlaces() && ((PlaceMapFragment)this.fragment).hasElevation()) {
            ((PlaceMapFragment)this.fragment).hideIndicator();
        }
    }
}
