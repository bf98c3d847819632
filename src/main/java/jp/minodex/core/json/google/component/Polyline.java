/*
 * Holds an encoded polyline string and a levels string, and turns points into map coordinates.
 * getDecodedPoints reads the characters as variable-length signed numbers, alternating lat and
 * lon. Each number is a difference from the previous point, so running totals give absolute
 * coordinates. levels is only stored and returned.
 */
package jp.minodex.core.json.google.component;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Polyline {
    private String points;
    private String levels;

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getLevels() {
        return levels;
    }

    public void setLevels(String levels) {
        this.levels = levels;
    }


    // Decodes the encoded polyline string into a list of coordinates
    public List<LatLng> getDecodedPoints() {
        Pattern ptn = Pattern.compile("\\\\");
        Matcher matcher = ptn.matcher(points);
        String encoded_points = points;
        if (matcher.matches()) {
            encoded_points = matcher.replaceAll("\\");
        }

        List<LatLng> decoded_points = new ArrayList<LatLng>();

        // The running totals start at zero, so the first pair is absolute and each later pair is a
        // delta added to it.
        int lat = 0, lon = 0;
        int src_len = encoded_points.length();
        int i = 0;
        // Each pass consumes one lat value and then one lon value. A string that ends mid-value
        // makes charAt throw StringIndexOutOfBoundsException.
        while (i < src_len) {
            int retval = 0;
            int shift = 0;
            while (true) {
                // Each character minus 63 gives a 6-bit chunk. The low 5 bits are payload placed
                // at increasing 5-bit offsets, and a chunk of 32 or more means another chunk
                // follows. For example, 'A' (65) gives 2, a single final chunk.
                int chunk = encoded_points.charAt(i++) - 63;
                retval |= ((chunk & 31) << shift);
                shift += 5;
                if ((chunk < 32)) {
                    break;
                }
            }
            // The low bit carries the sign. retval 2 gives +1, and retval 3 gives ~1 = -2, so 'A'
            // adds 1 to lat and 'B' (66) subtracts 2.
            lat += ((retval & 1) != 0 ? ~(retval >> 1) : (retval >> 1));
            retval = 0;
            shift = 0;
            while (true) {
                // Decodes the lon value the same way as lat, continuing from where the lat value
                // ended.
                int chunk = encoded_points.charAt(i++) - 63;
                retval |= ((chunk & 31) << shift);
                shift += 5;
                if ((chunk < 32))
                    break;
            }
            lon += ((retval & 1) != 0 ? ~(retval >> 1) : (retval >> 1));
            // The totals are stored scaled by 100000, five decimal places: a lat total of 3569000
            // becomes 35.69, and 'A' alone adds 0.00001.
            decoded_points.add(new LatLng(lat / 100000.0,
                    lon / 100000.0));
        }
        return decoded_points;
    }
}
