/*
 * Checks the bearings from CoreLocationManager.direction and Util.getDirection, which are 0 for
 * north and grow clockwise, and Util's conversion of a distance in metres to a longitude offset.
 */
package jp.minodex.core.sensor;

import static org.junit.Assert.assertEquals;

import jp.minodex.java.util.Util;

import org.junit.Test;

public class CoreLocationManagerTest {

    @Test
    public void bearingIsZeroNorthAndTurnsClockwise() {
        double lat = 35.3192, lng = 139.5467;
        // Each row holds a target latitude, a target longitude and the expected bearing, for
        // north, east, south and west in turn.
        double[][] targets = {{lat + 0.01, lng, 0}, {lat, lng + 0.01, 90}, {lat - 0.01, lng, 180}, {lat, lng - 0.01, 270}};
        for (double[] t : targets) {
            // Both implementations must match each expected bearing to within 0.1 degree.
            assertEquals(t[2], CoreLocationManager.direction(lat, lng, t[0], t[1]), 0.1);
            assertEquals(t[2], Util.getDirection(lat, lng, t[0], t[1]), 0.1);
        }
        // Kamakura to Fujisawa lies west-north-west
        assertEquals(293, CoreLocationManager.direction(35.3192, 139.5467, 35.3389, 139.4900), 1);
        // a degree of longitude shrinks with the cosine of the latitude: 1000 m at 35.3192° is 0.01105°
        assertEquals(lng + 0.01105, Util.getLongitudeTo(lng, lat, 1000), 0.00002);
        // getLongitudeFrom moves the same 1000 m west instead of east.
        assertEquals(lng - 0.01105, Util.getLongitudeFrom(lng, lat, 1000), 0.00002);
    }
}
