/*
 * Looks up the elevation of a location and hands the raw response to a HomeFragment or
 * PlaceMapFragment. A request first goes to the GSI URL. If the request or its parsing throws,
 * isGoogle is set and fetch(location) runs again against the Google URL, and a second failure
 * marks elevation as done without a value. Network work runs on a new thread, while indicator and
 * fragment updates are posted to the handler. The shared map indicator is hidden only once the
 * fragment also reports places and label as done, so this fetcher, LabelFetcher and the place load
 * hide it together.
 */
package jp.minodex.guide.net.fetcher;

import android.location.Location;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;

public class ElevationFetcher extends Fetcher {
    /**
     * Timeout passed to HttpClient.getString for each elevation request.
     */
    private static int TIMEOUT_MILISEC = 5000;

    // @variables
    // private
    private boolean isGoogle = false;

    // @methods
    // constructor
    public ElevationFetcher(Fragment fragment) {
        // call super constructor
        super(fragment);
    }

    // public
    @Override
    public void fetch() {
        // Uses the location manager's current location, so a fix must exist before this call;
        // HomeController checks hasLocation first.
        this.fetch(CoreLocationManager.getInstance().getLocation());
    }

    public void fetch(Location location) {
        // indicator
        this.presentIndicator();

        // create URL
        String URLString = URLStringFactory.URLStringForElevation(location, this.isGoogle, this.fragment.getActivity());
        // With no URL there is no request. Elevation is marked done so the shared map indicator
        // is not left waiting.
        if(URLString == null) {
            if(this.fragment instanceof HomeFragment) {
                ((HomeFragment)this.fragment).setHasElevation(true);
            }
            if(this.fragment instanceof PlaceMapFragment) {
                ((PlaceMapFragment)this.fragment).setHasElevation(true);
            }

            this.fetchFailure(new Exception("URLString is null."));
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    hideIndicator();
                }
            });
            return;
        }
        Log.e(AppUtil.getTag(), URLString);

        // fetch request
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resultString;
                try {
                    // Parsing decides between success and fallback: a body that fails to parse, or
                    // a GSI elevation that Double.valueOf rejects, throws into the catch below.
                    // The raw string, not the parsed object, goes to fetchSuccess.
                    resultString = HttpClient.getString(URLString, TIMEOUT_MILISEC);
                    if(isGoogle) {
                        Gson gson = new Gson();
                        ElevationResponse response = gson.fromJson(resultString, ElevationResponse.class);
                    } else {
                        Gson gson = new Gson();
                        GSIElevationResponse response = gson.fromJson(resultString, GSIElevationResponse.class);

                        Double altitude = Double.valueOf(response.getElevation());
                    }
                } catch (Exception e) {
                    // on failure of the GSI service, retry once with Google
                    if(isGoogle) {
                        if (fragment instanceof HomeFragment) {
                            ((HomeFragment)fragment).setHasElevation(true);
                        }
                        if(fragment instanceof PlaceMapFragment) {
                            ((PlaceMapFragment)fragment).setHasElevation(true);
                        }

                        fetchFailure(e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideIndicator();
                            }
                        });
                    } else {
                        // With isGoogle now true, the repeated fetch builds the Google URL and
                        // parses an ElevationResponse. A failure there takes the other branch, so
                        // one call makes at most two requests.
                        isGoogle = true;
                        fetch(location);
                    }
                    // Returns so that fetchSuccess is not reached with a failed result.
                    return;
                }

                fetchSuccess(resultString);
            }
        }).start();
    }

    @Override
    public void fetchSuccess(String resultString) {
        // hideIndicator posts its own runnable, so its check of hasPlaces and hasLabel runs after
        // setElevation below has been applied.
        final String response = resultString;
        // hide indicator and apply response
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                hideIndicator();
                // Skips the update when the fragment is no longer attached, which can happen once
                // a slow request finishes.
                if(fragment.isAdded()) {
                    if(fragment instanceof HomeFragment) {
                         ((HomeFragment)fragment).setElevation(response, isGoogle);
                    }
                    if(fragment instanceof PlaceMapFragment) {
                        ((PlaceMapFragment)fragment).setElevation(response, isGoogle);
                    }
                }
            }
        });
    }

    @Override
    public void presentIndicator() {
        // present indicator
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if(fragment instanceof HomeFragment) {
                    ((HomeFragment)fragment).presentMapIndicator();
                }
                if(fragment instanceof PlaceMapFragment) {
                    ((PlaceMapFragment)fragment).presentIndicator();
                }
            }
        });
    }

    @Override
    public void hideIndicator() {
        // hide indicator
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Example: if places and label have already finished, elevation hides the
                // indicator here. If label is still loading, the indicator stays until
                // LabelFetcher's check sees places and elevation done.
                if(fragment instanceof HomeFragment && ((HomeFragment)fragment).hasPlaces() && ((HomeFragment)fragment).hasLabel()) {
                    ((HomeFragment)fragment).hideMapIndicator();
                }
                if(fragment instanceof PlaceMapFragment && ((PlaceMapFragment)fragment).hasPlaces() && ((PlaceMapFragment)fragment).hasLabel()) {
                    ((PlaceMapFragment)fragment).hideIndicator();
                }
            }
        });
    }
}
