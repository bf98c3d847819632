/*
 * Singleton that merges several location sources into one current position and also serves as the
 * Google Maps LocationSource. prepare builds the GPS, network and Google trackers, building the
 * passive one only when isPassiveEnabled is set, which stays false here. start registers this
 * object as the listener of each tracker, and onUpdate filters their fixes before forwarding them
 * to the app listener and the map. getLocation ranks the trackers' fixes, falls back to a fresh,
 * accurate system last-known fix, and replaces anything outside the Japan bounding box with the
 * configured local government location. Static helpers compute geodesic distance, bearing,
 * opposite points and degree offsets for metre radii.
 */
package jp.minodex.core.sensor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.log.LogFileWriter;

public class CoreLocationManager implements LocationSource, CoreLocationInterface, CoreLocationInterface.CoreLocationUpdateListener {
    /**
     * Created eagerly at class load; context stays null until prepare is called.
     */
    private static CoreLocationManager ourInstance = new CoreLocationManager();

    public static CoreLocationManager getInstance() {
        return ourInstance;
    }

    public boolean isRunning;
    private Context context;
    private CoreLocationTracker gps;
    private boolean isPassiveEnabled = false;
    private CoreLocationTracker net;
    private CoreLocationTracker passive;
    private CoreLocationGooleAPITracker google;
    private CoreLocationUpdateListener listener;
    private OnLocationChangedListener mapLocationListener;
    private boolean isPrepared;
    /**
     * Last fix accepted by onUpdate and the time it arrived with, both used by the 30-second rule
     * there.
     */
    Location lastLocation;
    long lastTime;
    /**
     * Position pushed in by the map view; getLocation prefers it over the network fix, but a GPS
     * fix still replaces it.
     */
    private Location mapViewLocation;
    // Japan Location
    private final static double LATITUDE_NORTH = 45.551483;
    private final static double LATITUDE_SOUTH = 20.425837;
    private final static double LONGITUDE_EAST = 153.986672;
    private final static double LONGITUDE_WEST = 122.934570;

    private CoreLocationManager() {
    }

    /**
     * Existing trackers are kept, so calling this again only replaces the stored context and
     * creates any tracker that is still missing.
     */
    public void prepare(Context context){
        this.context = context;
        if (gps == null) {
            gps = new CoreLocationTracker(context, CoreLocationTracker.ProviderType.GPS);
        }
        if (net == null) {
            net = new CoreLocationTracker(context, CoreLocationTracker.ProviderType.NETWORK);
        }
        if (passive == null && isPassiveEnabled) {
            passive = new CoreLocationTracker(context, CoreLocationTracker.ProviderType.PASSIVE);
        }
        if (google == null) {
            google = new CoreLocationGooleAPITracker(context);
        }
        isPrepared = true;
    }

    /**
     * Requires prepare(); gps, net and google are null before it. After stop() it prepares them
     * again with the last context.
     */
    public void start(){
        if (isRunning) {
            return;
        }
        if (!isPrepared) {
            prepare(context);
        }
        // Each tracker gets this manager as its listener, so every fix passes through onUpdate.
        gps.start(this);
        net.start(this);
        if (passive != null) {
            passive.start(this);
        }
        google.start(this);
        isRunning = true;
    }

    public void start(CoreLocationInterface.CoreLocationUpdateListener listener) {
        this.listener = listener;
        start();
    }

    /**
     * Trackers are released and isPrepared is cleared, so the next start rebuilds them through
     * prepare.
     */
    public void stop(){
        if (!isRunning) {
            return;
        }
        gps.stop();
        gps = null;
        net.stop();
        net = null;
        if (passive != null) {
            passive.stop();
            passive = null;
        }
        google.stop();
        google = null;
        isRunning = false;
        listener = null;
        isPrepared = false;
    }

    /**
     * The isPrepared guard avoids touching trackers that are null before prepare and after stop.
     * The last term asks the system for cached fixes, so this can be true even when no tracker has
     * delivered anything.
     */
    public boolean hasLocation() {
        if (!isPrepared) {
            return false;
        }
        if (passive == null) {
            return gps.hasLocation()
                    || net.hasLocation()
                    || google.hasLocation()
                    || mapViewLocation != null
                    || hasPossiblyStaleLocation();
        }
        return gps.hasLocation()
                || net.hasLocation()
                || passive.hasLocation()
                || google.hasLocation()
                || mapViewLocation != null
                || hasPossiblyStaleLocation();
    }

    public boolean hasPossiblyStaleLocation() {
        Location l = getBestLastKnownLocation();
        return l != null;
    }

    /**
     * Fixed fallback position built from AppConfig, as a new Location on every call.
     */
    public static Location getLocalGovernmentLocation() {
        Location l = new Location(AppConfig.LOCAL_GOVERNMENT_LOCATION_NAME);
        l.setLatitude(AppConfig.LOCAL_GOVERNMENT_LATITUDE);
        l.setLongitude(AppConfig.LOCAL_GOVERNMENT_LONGITUDE);
        return l;
    }

    /**
     * Null or out-of-box positions are replaced, so getLocation never returns null.
     */
    public static Location getLocationInJapan(Location location) {
        if (location == null || !CoreLocationManager.isInJapan(location.getLatitude(), location.getLongitude())) {
            return getLocalGovernmentLocation();
        }
        return location;
    }

    public Location getLocation() {
        if (!isPrepared) {
            return getLocalGovernmentLocation();
        }
        // Priority, traced: start with mapViewLocation; the network fix fills in only if that is
        // null; a GPS fix overrides whatever was chosen; passive and Google fill in only if
        // nothing is chosen yet; then the system fallback; finally the Japan clamp. With both a
        // map location and a GPS fix, the GPS fix is returned.
        Location l = (mapViewLocation == null) ? null : mapViewLocation;
        if (l == null && net.hasLocation()) {
            l = net.getLocation();
            LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(NETWORK)", l);
        }
        if (gps.hasLocation()) {
            l = gps.getLocation();
            LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(GPS)", l);
        }
        if (l == null && passive != null && passive.hasLocation()) {
            l = passive.getLocation();
            LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(PASSIVE)", l);
        }
        if (l == null && google.hasLocation()) {
            l = google.getLocation();
            LogFileWriter.getInstance().putLocation(AppUtil.getTag() + "(GOOGLE)", l);
        }
        l = (l == null && hasPossiblyStaleLocation()) ? getPossiblyStaleLocation() : l;

        l = getLocationInJapan(l);

        return l;
    }

    public Location getPossiblyStaleLocation() {
        return getBestLastKnownLocation();
    }

    /**
     * Needs the context set by prepare(). maxTime is a cutoff timestamp (now minus MAX_TIME).
     * Fixes newer than the cutoff compete on accuracy; older ones never make the result.
     */
    public Location getBestLastKnownLocation() {
        int maxDistance = AppConfig.MAX_DISTANCE;
        long maxTime = System.currentTimeMillis() - AppConfig.MAX_TIME;

        LocationManager manager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        Location bestResult = null;

        // Every known provider is queried, enabled or not, and each one's cached fix is compared.
        List<String> matchingProviders = manager.getAllProviders();
        for (String provider : matchingProviders) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();

                // Among fixes newer than the cutoff, the smallest accuracy radius wins; for
                // example, 12 m beats 40 m whatever their order in the provider list.
                if ((time > maxTime) && (accuracy < bestAccuracy)) {
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                    LogFileWriter.getInstance().putString(AppUtil.getTag(), provider);
                } else if ((time < maxTime) && (bestAccuracy == Float.MAX_VALUE)
                        && (time > bestTime)) {
                    bestResult = location;
                    bestTime = time;
                    LogFileWriter.getInstance().putString(AppUtil.getTag(), provider);
                }
            }
        }
        // So the result is non-null only for a fix newer than the cutoff whose accuracy is at most
        // MAX_DISTANCE. With no candidate, bestTime stays Long.MIN_VALUE and null is returned.
        if (bestTime < maxTime || bestAccuracy > maxDistance) {
            return null;
        }
        return bestResult;
    }

    @Override
    public void onUpdate(Location previous, long previousTime, Location current, long currentTime) {
        // A fix is accepted when there is no previous one, when it comes from the same provider as
        // the last accepted fix, when it comes from GPS, or when more than 30,000 ms have passed
        // since the last acceptance. So a network fix arriving 10 s after a GPS fix is dropped,
        // while a GPS fix always replaces a network one.
        if (lastLocation == null
                || ((lastLocation != null) && lastLocation.getProvider().equals(current.getProvider()))
                || current.getProvider().equals("gps")
                || currentTime - lastTime > 30000) {
            lastLocation = current;
            lastTime = currentTime;
            if (listener != null) {
               // Both the previous and current arguments carry the accepted fix, so the listener
               // never sees the earlier position.
               listener.onUpdate(lastLocation, lastTime, lastLocation, lastTime);
            }
            if (mapLocationListener != null) {
                mapLocationListener.onLocationChanged(lastLocation);
            }
        } else {
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "no report update");
        }
    }

    public void setMapViewLocation(Location mapViewLocation) {
        Log.e(AppUtil.getTag(), "Location is set by mapView.");
        this.mapViewLocation = mapViewLocation;
        // Passes time 0; when the fix is accepted, lastTime becomes 0, so the next fix from any
        // provider passes the 30-second test because currentTime minus 0 exceeds 30,000.
        onUpdate(mapViewLocation, 0, mapViewLocation, 0);
    }

    /**
     *
     * @return Point at the same distance from src as target, in the reverse direction.
     */
    public static LatLng getOppositeLatLng(LatLng src, LatLng target) {
        double bearing = CoreLocationManager.direction(
                src.latitude,
                src.longitude,
                target.latitude,
                target.longitude);
        LatLng oppositeLatlng;
        double dist = CoreLocationManager.distance(
                src.latitude,
                src.longitude,
                target.latitude,
                target.longitude,
                1);
        // bearing lies in [0, 360), so a single subtraction is enough; for example, 300 becomes
        // 480 and then 120.
        double reverseBearing = bearing + 180;
        if (reverseBearing > 360) {
            reverseBearing = reverseBearing - 360;
        }

        double radian = reverseBearing * Math.PI / 180.0;

        // Flat-earth offset: metres become degrees through an equatorial radius of 6,378,150 m,
        // about 8.98e-6 degrees per metre, so 1,000 m due south gives a changeLat of about
        // -0.00898. Longitude degrees per metre are scaled by 1/cos of the shifted latitude.
        double changeLat = Math.cos(radian) * dist * (360 / (2 * Math.PI * 6378150));
        double changeLon = dist * Math.sin(radian)
                * (360 / (Math.cos(Math.PI * (src.latitude + changeLat) / 180) * 6378150 * (2 * Math.PI)));
        oppositeLatlng = new LatLng(src.latitude + changeLat, src.longitude + changeLon);
        return oppositeLatlng;
    }

    /**
     *
     * @param fromLat Latitude 1
     * @param fromLon Longitude 1
     * @param toLat Latitude2
     * @param toLon Longitude2
     * @param roundCnt Number of decimal places to keep
     * @return Distance in meters between the two points.
     */
    public static double distance(double fromLat, double fromLon, double toLat, double toLon, int roundCnt) {
        double distance;
        // Points under 0.00001° apart (about 1 m) return 0 directly. Otherwise sigma is near 0,
        // and the division by sin(sigma / 2) below would produce NaN.
        if (Math.abs(fromLat - toLat) < 0.00001 && Math.abs(fromLon - toLon) < 0.00001) {
            distance = 0;
        } else {
            double r = 6378140;
            // Ratio of polar radius to equatorial radius
            double ratio = 0.9966471416431749;
            //Convert to Radians
            double lat1 = (Math.PI / 180) * fromLat;
            double lon2 = (Math.PI / 180) * toLon;
            double lon1 = (Math.PI / 180) * fromLon;
            double lat2 = (Math.PI / 180) * toLat;
            // Only cos(dlon) is used, so the order of subtraction does not matter.
            double dlon = lon1 - lon2;

            //Conversion to reduced latitude
            double cU1 = Math.atan(Math.tan(lat1) * ratio);
            double cU2 = Math.atan(ratio * Math.tan(lat2));

            // Central angle between the points
            double sigma = Math.acos(Math.sin(cU1) * Math.sin(cU2) + Math.cos(cU1) * Math.cos(cU2) * Math.cos(dlon));
            // Flattening correction (flattening / 8)
            double p = (sigma + (0.00041910729460312884 * ((Math.sin(sigma) - sigma) * Math.pow((Math.sin(cU1) + Math.sin(cU2)), 2) / Math.pow(Math.cos(sigma / 2), 2) - (Math.sin(sigma) + sigma) * Math.pow(Math.sin(cU1) - Math.sin(cU2), 2) / Math.pow(Math.sin(sigma / 2), 2)))) * r;
            //Result of calculation
            distance = p;
        }

        // Rounds half up to roundCnt decimals: 1234.567 with roundCnt 1 becomes round(12345.67) /
        // 10 = 1234.6.
        double pow = Math.pow(10, roundCnt);
        return Math.round(distance * pow) / pow;
    }

    /**
     * Takes (lat, lon, lat, lon) in degrees, as getOppositeLatLng passes them. Returns the initial
     * bearing wrapped into [0, 360): 0 north, 90 east, for example -30 becomes 330.
     */
    public static double direction(double fromLat, double fromLon, double toLat, double toLon) {
        //Conversion to radians
        double fromLatRad = (Math.PI / 180.0) * fromLat;
        double fromLonRad = (Math.PI / 180.0) * fromLon;
        double toLatRad = (Math.PI / 180.0) * toLat;
        double toLonRad = (Math.PI / 180.0) * toLon;
        //Differential longitude
        double dLonRad = toLonRad - fromLonRad;

        // Initial-bearing terms; atan2 yields -180 to 180 degrees, measured clockwise from north.
        double dd = (Math.cos(fromLatRad) * Math.sin(toLatRad)) - (Math.sin(fromLatRad) * Math.cos(toLatRad) * Math.cos(dLonRad));
        double l = Math.sin(dLonRad) * Math.cos(toLatRad);
        double br = (180 / Math.PI) * Math.atan2(l, dd);
        double ret;
        if (br < 0) {
            br = br + 360;
        }
        ret = br;
        ret = ret % 360;
        if (360 <= ret) {
            ret = ret - 360;
        }
        if (ret < 0) {
           ret = ret + 360;
        }
        return ret;
    }
    /**
     * All four bounds are inclusive.
     */
    public static boolean isInJapan(double latitude, double longitude) {
        return latitude <= LATITUDE_NORTH && latitude >= LATITUDE_SOUTH
                && longitude >= LONGITUDE_WEST && longitude <= LONGITUDE_EAST;
    }

    /**
     * One arc second in degrees, 1/3600.
     */
    private static double secondToDegree() {
        return 0.0002777777777777778;
    }

    private static double earthCircumferenceByLatitude() {
        // Meridian circumference in meters (polar radius 6356752 m)
        return 3.994065076778445E07;
    }

    private static double meterPerSecondByLatitude() {
        // Meters per arc second of latitude
        return earthCircumferenceByLatitude() / (60 * 60 * 360);
    }

    /**
     * Circumference of the parallel at lat degrees, using the polar radius; at 35 degrees that is
     * about 32.7 million m, or about 25.2 m per arc second.
     */
    private static double earthCircumferenceByLongitude(double lat) {
        double b = 6356752;
        return Math.cos(lat / 180 * Math.PI) * b * 2 * Math.PI;
    }

    private static double meterPerSecondByLongitude(double lat) {
        return earthCircumferenceByLongitude(lat) / (60 * 60 * 360);
    }

    /**
     * One adjustment in each direction: 370 becomes 10 and -10 becomes 350.
     */
    private static float getAbsoluteDegree(float deg) {
        float ret;
        ret = deg;
        if (360 <= ret) {
            ret = ret - 360;
        }
        if (ret < 0) {
            ret = ret + 360;
        }
        return ret;
    }

    /**
     * Southern edge of a box around the current position: the radius becomes arc seconds at about
     * 30.82 m per second and then degrees, so 1,000 m subtracts about 0.00901 degrees. Returns
     * -1.0 when no location is known.
     */
    public double latitudeFromRadiusInMeter(int radius) {
        if (!hasLocation()) {
            return -1.0;
        }
        double lat = getLocation().getLatitude();

        return lat - Math.abs((radius / meterPerSecondByLatitude()) * secondToDegree());
    }

    /**
     * Northern edge, with the same offset added.
     */
    public double latitudeToRadiusInMeter(int radius) {
        if (!hasLocation()) {
            return -1.0;
        }
        double lat = getLocation().getLatitude();

        return lat + Math.abs((radius / meterPerSecondByLatitude()) * secondToDegree());
    }

    /**
     * Western edge; the offset uses the longitude scale at the current latitude, so at 35 degrees
     * 1,000 m is about 39.6 arc seconds, or 0.011 degrees.
     */
    public double longitudeFromRadiusInMeter(int radius) {
        if (!hasLocation()) {
            return -1.0;
        }
        Location l = getLocation();
        double lat = l.getLatitude();
        double lon = l.getLongitude();

        return lon - Math.abs((radius / meterPerSecondByLongitude(lat)) * secondToDegree());
    }

    /**
     * Eastern edge, with the same offset added.
     */
    public double longitudeToRadiusInMeter(int radius) {
        if (!hasLocation()) {
            return -1.0;
        }
        Location l = getLocation();
        double lat = l.getLatitude();
        double lon = l.getLongitude();

        return lon + Math.abs((radius / meterPerSecondByLongitude(lat)) * secondToDegree());
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The map's listener receives accepted fixes, and the stored listener is reused. A prior
        // deactivate() nulls the trackers, and start() prepares them again.
        mapLocationListener = onLocationChangedListener;
        start(listener);
    }

    @Override
    public void deactivate() {
        // Detaching the map also stops every tracker and drops the app listener through stop().
        mapLocationListener = null;
        stop();
    }
}
