/*
 * Requests nearby places for a fragment, stores them in the local database and passes the raw
 * response to a HomeFragment or PlaceMapFragment. Every location-based overload funnels into the
 * four-argument fetch. That method builds a URL, downloads it on a new thread and hands the body
 * to the private fetchSuccess together with that request's own location, isExclude and
 * filterString. fetchSuccess starts savePlaces on another thread. Then, depending on isExclude and
 * the digits in the filter, it either retries with the server's nearby radius or posts the result
 * to the fragment. fetch(GeographyItem) follows a ready-made link and reuses the location and
 * exclude flag left in the fields by the last four-argument fetch.
 */
package jp.minodex.guide.net.fetcher;

import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.gson.Gson;

import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.minodex.Additional;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;
import jp.minodex.guide.list.item.GeographyItem;

public class PlaceFetcher extends Fetcher {

    /**
     * Parameters of the last four-argument fetch. They are read later by fetch(GeographyItem) and
     * by the public fetchSuccess(String), which have no parameters of their own to judge a
     * response with.
     */
    private String filterString;
    private Location      location;
    /**
     * Starts as true, so fetch(GeographyItem) has a defined exclude flag even before any
     * four-argument fetch has stored one.
     */
    private boolean       isExclude = true;

    public PlaceFetcher(Fragment fragment) {
        super(fragment);
    }

    /**
     * Combines the current location from CoreLocationManager with the radius stored in
     * UserDefaults, exclusion switched on and the default filter "6,9".
     */
    public void fetch() {
        fetch(CoreLocationManager.getInstance().getLocation());
    }

    /**
     * Same as fetch(), but for a caller-supplied location: UserDefaults radius, exclusion on,
     * filter "6,9".
     */
    public void fetch(Location location) {
        fetch(location, UserDefaults.getInstance().getRadius(), true);
    }

    /**
     * The radius comes from UserDefaults and the filter stays "6,9"; only the exclude flag is
     * chosen by the caller.
     */
    public void fetch(Location location, boolean isExclude) {
        fetch(location, UserDefaults.getInstance().getRadius(), isExclude);
    }

    /**
     * The filter defaults to "6,9". The display step in fetchSuccess treats this as containing
     * both 6 and 9.
     */
    public void fetch(Location location, int radius, boolean isExclude) {
        fetch(location, radius, isExclude, "6,9");
    }

    /**
     * Lets the caller pick the filter while keeping the radius stored in UserDefaults.
     */
    public void fetch(Location location, boolean isExclude, String filterString) {
        fetch(location, UserDefaults.getInstance().getRadius(), isExclude, filterString);
    }

    /**
     * The parameters go into fields so a later fetch(GeographyItem) can reuse them. Each request
     * hands its own values to fetchSuccess, so a newer call does not change how an earlier
     * response is handled.
     */
    public void fetch(Location location, int radius, boolean isExclude, String filterString) {

        this.location = location;
        this.isExclude = isExclude;
        this.filterString = filterString;

        // Only strictly positive latitude and longitude are requested. For example, lat 35.6 and
        // lng 139.7 proceed, while 0,0 or any negative coordinate returns at once. Because the
        // return comes before presentIndicator, nothing has to be hidden. The location must be
        // non-null, since this check runs outside the try.
        if (this.location.getLatitude() <= 0 || this.location.getLongitude() <= 0) {
            return;
        }

        // The indicator is shown before the try, so each failure path below posts hideIndicator to
        // undo it.
        presentIndicator();
        try {

            String URLString = URLStringFactory.URLStringForPlaces(this.location, radius, this.filterString, this.isExclude);
            if (URLString == null) {

                // On failure, both fragment types get setHasPlaces(true) before fetchFailure runs.
                // The same sequence of flag, failure report and posted hide repeats in every error
                // branch of this method.
                if (this.fragment instanceof HomeFragment) {
                    ((HomeFragment)this.fragment).setHasPlaces(true);
                }

                if (this.fragment instanceof PlaceMapFragment) {
                    ((PlaceMapFragment)this.fragment).setHasPlaces(true);
                }

                this.fetchFailure(new Exception("URLString is null."));
                // hideIndicator may keep a HomeFragment's indicator visible, depending on its
                // elevation, label and hostname checks.
                handler.post(this::hideIndicator);
                return;
            }
            Log.e(AppUtil.getTag(), URLString);
            // HttpClient.getString blocks, so the download runs on a fresh thread. On success the
            // indicator is hidden later inside fetchSuccess; on failure it is hidden in the catch
            // below.
            new Thread(() -> {

                try {
                    String response = HttpClient.getString(URLString);
                    // The lambda passes the method parameters rather than the fields. A fetch
                    // started meanwhile therefore cannot change how this response is judged.
                    fetchSuccess(response, location, isExclude, filterString);
                } catch (Exception e) {

                    // Exceptions thrown on this thread by fetchSuccess itself also land here, for
                    // example a JSON parse error or a bad nearby value. They get the same failure
                    // steps as network errors.
                    if (PlaceFetcher.this.fragment instanceof HomeFragment) {
                        ((HomeFragment)PlaceFetcher.this.fragment).setHasPlaces(true);
                    }

                    if (PlaceFetcher.this.fragment instanceof PlaceMapFragment) {
                        ((PlaceMapFragment)PlaceFetcher.this.fragment).setHasPlaces(true);
                    }

                    fetchFailure(e);
                    handler.post(PlaceFetcher.this::hideIndicator);
                }

            }).start();

        } catch (Exception e) {

            // Catches errors raised while building the URL or starting the thread; the fragment is
            // flagged the same way as in the other failure branches.
            if (this.fragment instanceof HomeFragment) {
                ((HomeFragment)this.fragment).setHasPlaces(true);
            }

            if (this.fragment instanceof PlaceMapFragment) {
                ((PlaceMapFragment)this.fragment).setHasPlaces(true);
            }

            this.fetchFailure(e);
            handler.post(this::hideIndicator);
        }

    }

    /**
     * Follows the item's href as the complete request URL. A null href returns before the
     * indicator is shown, so there is nothing to hide.
     */
    public void fetch(GeographyItem geographyItem) {

        if (geographyItem.getHref() == null) {
            return;
        }

        // The filter field is reset to "6,9". The location and exclude flag are copied from the
        // fields, so they are whatever the last four-argument fetch stored: a null location and
        // isExclude true if none has run yet.
        filterString = "6,9";
        Location requestLocation = this.location;
        boolean requestExclude = this.isExclude;
        presentIndicator();
        try {

            String URLString = geographyItem.getHref();
            if (URLString == null) {

                if (this.fragment instanceof HomeFragment) {
                    ((HomeFragment)this.fragment).setHasPlaces(true);
                }

                if (this.fragment instanceof PlaceMapFragment) {
                    ((PlaceMapFragment)this.fragment).setHasPlaces(true);
                }

                this.fetchFailure(new Exception("URLString is null."));
                handler.post(this::hideIndicator);
                return;
            }
            Log.e(AppUtil.getTag(), URLString);
            new Thread(() -> {

                try {
                    String response = HttpClient.getString(URLString);
                    // The answer is judged with the copied location and exclude flag and a fixed
                    // "6,9" filter. An empty result with a positive nearby therefore reruns the
                    // four-argument fetch around the last searched location.
                    fetchSuccess(response, requestLocation, requestExclude, "6,9");
                } catch (Exception e) {
                    // In this failure path only fetchFailure and the posted hide run; setHasPlaces
                    // is not called.
                    fetchFailure(e);
                    handler.post(PlaceFetcher.this::hideIndicator);
                }

            }).start();

        } catch (Exception e) {

            // Errors while starting the request thread take the same flag, failure and hide steps
            // as the four-argument fetch.
            if (this.fragment instanceof HomeFragment) {
                ((HomeFragment)this.fragment).setHasPlaces(true);
            }

            if (this.fragment instanceof PlaceMapFragment) {
                ((PlaceMapFragment)this.fragment).setHasPlaces(true);
            }

            this.fetchFailure(e);
            handler.post(this::hideIndicator);
        }

    }

    /**
     * For callers that only have the body. The response is judged with whatever location, exclude
     * flag and filter sit in the fields at the moment of the call.
     */
    @Override
    public void fetchSuccess(String response) {
        fetchSuccess(response, location, isExclude, filterString);
    }

    /**
     * Runs on the download thread. Saving is started first on its own thread, so the database
     * write and the display or retry below proceed independently.
     */
    private void fetchSuccess(String response, Location location, boolean isExclude, String filterString) {

        savePlaces(response);

        // nearbyの値があったら自動的に再検索する
        Gson gson = new Gson();
        // The body is parsed again here, separately from savePlaces. Malformed JSON throws to the
        // calling thread's catch, where the fragment is flagged and the indicator hidden.
        PlaceResponse placeResponse = gson.fromJson(response, PlaceResponse.class);
        // An empty result is not shown. When the server supplies a positive nearby value, the same
        // query is sent again with nearby as the radius. For example, nearby "3000" reruns fetch
        // with radius 3000 and this request's location, isExclude and filterString. Each further empty
        // answer with a positive nearby starts another round.
        if (placeResponse.getPlaces().size() <= 0) {

            Integer nearby = Integer.valueOf(placeResponse.getNearBy());
            // Zero or a negative nearby means the server offers no wider radius, so the else
            // branch just hides the indicators.
            if (nearby > 0) {

                Log.e(AppUtil.getTag(), "Search again using \"nearby\"(" + nearby + ").");

                // When isExclude is false and the filter holds a 9, a positive nearby still does
                // not trigger a retry. For example, with isExclude false, filter "9" and nearby
                // 3000, the indicators are hidden, a not-found toast is shown and no request
                // follows.
                if (!isExclude && filterString.contains("9")) {

                    // AED地点を検索する場合は再検索しない
                    handler.post(() -> {

                        if (fragment instanceof HomeFragment) {
                            ((HomeFragment)fragment).hideMapIndicator();
                        }

                        if (fragment instanceof PlaceMapFragment) {
                            ((PlaceMapFragment)fragment).hideIndicator();
                        }

                        Toast.makeText(AppConfig.getInstance().getMainActivity(), "現在、登録情報は見つかりませんでした。", Toast.LENGTH_LONG).show();
                    });
                    return;

                } else {
                    // The retry is posted through handler rather than run on this thread. fetch
                    // then shows the indicator, overwrites the fields with these values and starts
                    // its own download thread.
                    handler.post(() -> fetch(location, nearby, isExclude, filterString));
                }

            } else {

                Log.e(AppUtil.getTag(), "Can't search again using \"nearby\"(" + nearby + ").");

                // The fragments' own hide methods are called directly here, so the elevation and
                // label checks in hideIndicator do not apply.
                handler.post(() -> {
                    if (fragment instanceof HomeFragment) {
                        ((HomeFragment)fragment).hideMapIndicator();
                    }

                    if (fragment instanceof PlaceMapFragment) {
                        ((PlaceMapFragment)fragment).hideIndicator();
                    }
                });
            }

            return;
        }

        // A non-empty result is posted through handler. The digits in filterString choose the
        // call. With isExclude false, a 6 adds yellow places and a 9 adds AED places, so "6,9"
        // triggers both. With isExclude true, only a filter holding both 6 and 9 replaces the list
        // through setPlaces; isExclude true with filter "9" updates nothing. contains matches
        // characters anywhere in the string, not whole list entries.
        handler.post(() -> {

            // Hiding comes before the checks, so the indicator is cleared even when the fragment
            // is detached or the filter is empty.
            hideIndicator();

            // 1. フラグメントが存在するか確認
            if (!fragment.isAdded()) {
                // A fragment detached while the request ran receives nothing, although savePlaces
                // still stores the places.
                return;
            }

            // 2. フィルタ文字列が有効か確認
            if (filterString == null || filterString.length() == 0) {
                // A null or empty filter matches none of the cases below, so it returns early.
                return;
            }

            // 3. HomeFragmentの設定
            if (fragment instanceof HomeFragment) {
                // 除外なしで 6 を含む場合
                if (! isExclude && filterString.contains("6") ) {
                    ((HomeFragment) fragment).addYellowPlaces(response);
                }

                // 除外なしで 9（AED）を含む場合
                if (! isExclude && filterString.contains("9") ) {
                    ((HomeFragment) fragment).addAEDPlaces(response);
                }

                // 除外ありで 6 と 9 を両方含む場合
                if ((isExclude) && (filterString.contains("6") && filterString.contains("9"))) {
                    ((HomeFragment) fragment).setPlaces(response);
                }
            }

            // 4. PlaceMapFragmentの設定
            if (fragment instanceof PlaceMapFragment) {
                // 除外なしで 6 を含む場合
                if (! isExclude && filterString.contains("6")) {
                    ((PlaceMapFragment) fragment).addYellowPlaces(response);
                }

                // 除外なしで 9（AED）を含む場合
                if (! isExclude && filterString.contains("9")) {
                    ((PlaceMapFragment) fragment).addAEDPlaces(response);
                }

                // 除外ありで 6 と 9 を両方含む場合
                if (
                        true
                        &&
                        (isExclude)
                        &&
                        (filterString.contains("6") && filterString.contains("9")
                ) ) {
                    ((PlaceMapFragment) fragment).setPlaces(response);
                }

            }

        });
    }

    /**
     * Upserts every place and its additional entries in one ActiveAndroid transaction on a new
     * thread. The caller does not wait for it to finish.
     */
    private void savePlaces(String response) {

        if (response == null) {
            return;
        }

        new Thread(() -> {

            // beginTransaction sits before the try, so the finally's endTransaction always pairs
            // with it. setTransactionSuccessful is reached only when every save succeeds;
            // otherwise the whole batch is rolled back.
            ActiveAndroid.beginTransaction();

            try {
                Gson          gson         = new Gson();
                PlaceResponse placeResponse = gson.fromJson(response, PlaceResponse.class);
                for (Place place : placeResponse.getPlaces()) {

                    // Placeを絞り込み検索
                    List<jp.minodex.guide.db.Place> places =
                            new Select()
                                    .from(jp.minodex.guide.db.Place.class)
                                    .where(
                                            "latitude = ? and longitude = ? and title = ? and annotationImage = ?",
                                            place.getLatitude(),
                                            place.getLongitude(),
                                            place.getTitle(),
                                            place.getAnnotationImage()
                                    )
                                    .limit(1)
                                    .execute();

                    // 絞り込み検索でヒットなしの場合、レコード新規追加
                    jp.minodex.guide.db.Place dbPlace;
                    // An existing row matches when latitude, longitude, title and annotationImage
                    // are all equal. The identifier is not part of the match, so a response entry
                    // with a new identifier but the same four values overwrites the old row
                    // instead of adding one.
                    if (places.size() == 0) {
                        dbPlace = new jp.minodex.guide.db.Place();
                    } else {
                        dbPlace = places.get(0);
                    }

                    // Every column is copied from the response, so a matched row takes the newest
                    // values, including the identifier.
                    dbPlace.identifier      = place.getId();
                    dbPlace.latitude        = place.getLatitude();
                    dbPlace.longitude       = place.getLongitude();
                    dbPlace.altitude        = place.getAltitude();
                    dbPlace.title           = place.getTitle();
                    dbPlace.zipCode         = place.getZipCode();
                    dbPlace.address         = place.getAddress();
                    dbPlace.tel             = place.getTel();
                    dbPlace.facility        = place.getFacility();
                    dbPlace.facilityType    = place.getFacilityType();
                    dbPlace.href            = place.getHref();
                    dbPlace.storm_level     = place.getStorm_level();
                    dbPlace.strom_level     = place.getStrom_level();
                    dbPlace.tsunami_level   = place.getTsunami_level();
                    dbPlace.annotationId    = place.getAnnotationId();
                    dbPlace.annotationImage = place.getAnnotationImage();
                    dbPlace.equipment       = place.getEquipment();

                    // The place is saved before its additionals so that dbPlace exists when they
                    // point at it.
                    dbPlace.save();

                    // A place with a null or empty additional list gets no additional rows.
                    if (place.getAdditional() == null || place.getAdditional().size() <= 0) {
                        continue;
                    }

                    for (Additional additional : place.getAdditional()) {

                        // Additionalを絞り込み検索
                        List<jp.minodex.guide.db.Additional> additionals =
                                new Select()
                                        .from(jp.minodex.guide.db.Additional.class)
                                        .where(
                                                "title = ? and description = ?",
                                                additional.getTitle(),
                                                additional.getDescription()
                                        )
                                        .limit(1)
                                        .execute();

                        // 絞り込み検索でヒットなしの場合、レコード新規追加
                        jp.minodex.guide.db.Additional dbAdditional;
                        // Additionals are matched only by title and description, across all
                        // places. Two places carrying the same additional therefore share one row,
                        // which ends up pointing at the place saved last.
                        if (additionals.size() == 0) {
                            dbAdditional = new jp.minodex.guide.db.Additional();
                        } else {
                            dbAdditional = additionals.get(0);
                        }

                        dbAdditional.title       = additional.getTitle();
                        dbAdditional.description = additional.getDescription();
                        dbAdditional.place       = dbPlace;
                        dbAdditional.save();
                    }
                }
                ActiveAndroid.setTransactionSuccessful();

            } catch (Exception e) {
                // Any failure is only logged. Because setTransactionSuccessful was skipped,
                // nothing from this response is kept.
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            } finally {
                ActiveAndroid.endTransaction();
            }

        }).start();
    }

    /**
     * HomeFragment uses its map indicator and PlaceMapFragment its own. Any other fragment type
     * gets no indicator.
     */
    public void presentIndicator() {
        if (this.fragment instanceof HomeFragment) {
            ((HomeFragment)this.fragment).presentMapIndicator();
        }

        if (this.fragment instanceof PlaceMapFragment) {
            ((PlaceMapFragment)this.fragment).presentIndicator();
        }
    }

    public void hideIndicator() {
        if (this.fragment instanceof HomeFragment) {
            HomeFragment homeFragment = ((HomeFragment)this.fragment);
            // A HomeFragment keeps its indicator while elevation or label is still missing, unless
            // the hostname from AppConfig is null. For example, hasElevation true, hasLabel false
            // and a hostname set keep it visible; the same state with a null hostname hides it.
            if ((!homeFragment.hasElevation() || !homeFragment.hasLabel()) && AppConfig.getInstance().getHostname() != null) {
                return;
            }
            ((HomeFragment)this.fragment).hideMapIndicator();
        }

        if (this.fragment instanceof PlaceMapFragment) {
            PlaceMapFragment placeMapFragment = ((PlaceMapFragment)this.fragment);
            // A PlaceMapFragment hides only once both elevation and label are present. Unlike the
            // HomeFragment case, the hostname plays no part.
            if (placeMapFragment.hasElevation() && placeMapFragment.hasLabel()) {
                ((PlaceMapFragment)this.fragment).hideIndicator();
            }
        }
    }
}
