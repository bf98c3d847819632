/*
 * Loads the commons feed for the current prefecture and city and passes it to a HomeFragment.
 * fetch() reverse geocodes first, builds the feed URL from the result, then downloads on a new
 * thread. fetchSuccess posts the result to the handler, where the feed indicator is hidden and
 * setFeed is called. Every failure path goes through fetchFailure, which substitutes the bundled
 * feed_no_data.json asset. The fragment therefore gets placeholder content rather than nothing,
 * unless the asset itself cannot be read.
 */
package jp.minodex.guide.net.fetcher;

import android.util.Log;

import androidx.fragment.app.Fragment;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.fragment.HomeFragment;

public class FeedFetcher extends Fetcher {

    // @variables
    // private
    private String prefecture = null;
    private String city = null;

    // @methods
    // constructor
    public FeedFetcher(Fragment fragment) {
        // call super constructor
        super(fragment);
    }

    // public
    @Override
    public void fetch() {
        // indicator
        this.presentIndicator();

        // reverse geocode
        ReverseGeocoder.getInstance().doReverseGeocode(new ReverseGeocoder.ReverseGeocoderCallback() {
            @Override
            public void reverseGeocodingSuccess(String prefecture, String city) {
                // create URL
                final String URLString = URLStringFactory.URLStringForCommonsFeed(prefecture, city);
                if(URLString == null) {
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
                FeedFetcher.this.prefecture = prefecture;
                FeedFetcher.this.city = city;

                // fetch request
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Called without a timeout argument, unlike the elevation request.
                            final String resultString = HttpClient.getString(URLString);
                            fetchSuccess(resultString);
                        } catch (Exception e) {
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
                hideIndicator();
                if(fragment.isAdded() && fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).setFeed(response);
                }
            }
        });
    }

    @Override
    public void fetchFailure(Exception e) {
        // super.fetchFailure runs first, then the asset stands in for the missing response.
        // fetchSuccess posts to the handler, so this also works when called from the worker
        // thread.
        super.fetchFailure(e);

        // load from local
        try {
            String pseudoResponse = AppUtil.loadTextAsset("feed_no_data.json", AppConfig.getInstance().getMainActivity());
            this.fetchSuccess(pseudoResponse);
        } catch (Exception e1) {

        }
    }

    @Override
    public void presentIndicator() {
        // present indicator
        if(this.fragment instanceof HomeFragment) {
            ((HomeFragment)this.fragment).presentFeedIndicator();
        }
    }

    @Override
    public void hideIndicator() {
        // hide indicator
        if(this.fragment instanceof HomeFragment) {
            ((HomeFragment)this.fragment).hideFeedIndicator();
        }
    }
}
