/*
 * Static helpers for an Android app: reading raw resources and assets as text or JSON, merging
 * JSON trees, default SharedPreferences, MD5 hex digests, date and coordinate formatting, loading
 * and rendering bitmaps, geodesic bearing, distance and offset maths, hiding the keyboard, and
 * checking Play services and permissions. There is no mutable state; the class holds only the log
 * TAG and format constants, and each method works from its arguments alone. The geodesy methods
 * build on each other: getOppositeCoordinate combines getDirection and getDistance, and the
 * getLatitude/getLongitude offset methods convert metres to degrees through metres-per-arc-second
 * helpers. Methods that take a Context or Activity throw a RuntimeException when it is null; most
 * other failures are logged and turned into null, false or an empty string.
 */
package jp.minodex.java.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.RawRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import java.util.TimeZone;

import jp.minodex.java.util.wrapper.JSONWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    private static final String TAG = "Util";

    // 目的：Context内にあるテキストファイルを読み込む
    // 必須： context、resid
    public static String readString(Context context, @RawRes int resid) {

        // A null context fails here with a RuntimeException whose message is TAG joined directly
        // to the text, e.g. "Utilcontext is null !".
        if (context == null) {
            throw new RuntimeException(TAG + "context is null !");
        }

        // openRawResource throws Resources.NotFoundException if resid names no raw resource.
        InputStream inputStream = context.getResources().openRawResource(resid);
        Scanner scanner = new Scanner(inputStream);

        StringBuilder stringBuilder = new StringBuilder();
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Every line, including the last, gets a trailing "\n", so a resource holding "a\r\nb"
            // comes back as "a\nb\n".
            stringBuilder.append(line).append("\n");
        }
        // Closing the Scanner also closes the underlying resource stream.
        scanner.close();
        return stringBuilder.toString();
    }

    // 目的：Context内にあるJSONObjectファイルを読み込む
    // 必須:Context内にrawリソースがあること
    public static JSONWrapper readJSONObject(Context context, @RawRes int resid) throws JSONException {
        // Throws JSONException when the resource text is not a single JSON object; readJSONArray
        // below needs a top-level array instead.
        return new JSONWrapper(new JSONObject(readString(context, resid)));
    }

    // 目的：Context内にあるJSONArrayファイルを読み込む
    // 必須:Context内にrawリソースがあること
    public static JSONWrapper readJSONArray(Context context, @RawRes int resid) throws JSONException {
        return new JSONWrapper(new JSONArray(readString(context, resid)));
    }

    // 目的：JSONObjectを結合する
    // 同じキーがある場合、JSONObject同士・JSONArray同士は再帰的に結合し、それ以外は後のほうで上書きする
    public static JSONObject mergeJSONObject(JSONObject[] jsonObjects) {
        // Example: merging {"a":{"x":1},"b":[1]} then {"a":{"y":2},"b":[2],"c":3} gives
        // {"a":{"x":1,"y":2},"b":[1,2],"c":3}; for a shared key holding plain values, the later
        // value wins.
        JSONObject mergedJSONObject = new JSONObject();
        for (JSONObject jsonObject : jsonObjects) {
            // JSONObject.names() returns null for an object with no keys, so an empty element in
            // jsonObjects is skipped here.
            JSONArray names = jsonObject.names();
            if (names == null) {
                continue;
            }
            for (String key : toStringJSONArrayList(names)) {
                try {
                    Object newObject = jsonObject.get(key);
                    // The first time a key is seen, its value goes in as is; merging happens only
                    // when an earlier element already supplied the key.
                    if (mergedJSONObject.has(key)) {
                        // 新しいほうがJSONObjectの場合は、リカーシブに2個のJSONObjectを処理する。
                        if (jsonObject.get(key) instanceof JSONObject) {
                            // Only the newer value's type is tested, so the earlier value under
                            // the same key must be of the same JSON type for the cast to hold.
                            newObject = mergeJSONObject(new JSONObject[]{(JSONObject) mergedJSONObject.get(key), (JSONObject) jsonObject.get(key)});
                        }
                        // 新しいほうがJSONArrayの場合は、リカーシブに2個のJSONArrayを処理する。
                        if (jsonObject.get(key) instanceof JSONArray) {
                            // Arrays under a shared key are concatenated, earlier elements first,
                            // via mergeJSONArray.
                            newObject = mergeJSONArray(new JSONArray[]{(JSONArray) mergedJSONObject.get(key), (JSONArray) jsonObject.get(key)});
                        }
                    }
                    mergedJSONObject.put(key, newObject);
                } catch (JSONException e) {
                    // A key whose value cannot be read is logged and left out; the remaining keys
                    // and objects are still merged.
                    Log.e(TAG, "merge: ", e);
                }
            }
        }
        return mergedJSONObject;
    }

    // 目的：JSONArrayを結合する
    public static JSONArray mergeJSONArray(JSONArray[] jsonArrays) {
        // Plain concatenation in argument order with no de-duplication: [1,2] and [2,3] give
        // [1,2,2,3].
        JSONArray mergedJSONArray = new JSONArray();
        for (JSONArray jsonArray : jsonArrays) {
            for (int index = 0; index < jsonArray.length(); index++) {
                try {
                    mergedJSONArray.put(jsonArray.get(index));
                } catch (JSONException e) {
                    Log.e(TAG, "merge: ", e);
                }
            }
        }
        return mergedJSONArray;
    }

    // 目的：JSONArrayをList<String>に変換する
    public static List<String> toStringJSONArrayList(JSONArray jsonArray) {
        List<String> mList = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                // An element that getString cannot return is logged and skipped, so the list can
                // be shorter than the array.
                mList.add(jsonArray.getString(index));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mList;
    }

    // 目的：デフォルトのSharedPreferencesEditorを取得する
    @NonNull
    public static SharedPreferences.Editor getDefaultSharedPreferencesEditor(Context context) {
        return getDefaultSharedPreferences(context).edit();
    }

    // 目的：デフォルトのSharedPreferencesを取得する
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        // Name and mode come from the two private helpers below, so every caller opens the same
        // preferences file.
        return context.getSharedPreferences(getDefaultSharedPreferencesName(context), getDefaultSharedPreferencesMode());
    }

    // 目的：SharedPreferencesのデフォルト名を取得する
    private static String getDefaultSharedPreferencesName(Context context) {
        if (context == null) {
            throw new RuntimeException(TAG + "context is null !");
        }
        // For package "com.example.app" the name is "com.example.app_preferences", the same naming
        // Android's PreferenceManager uses for its default preferences.
        return context.getPackageName() + "_preferences";
    }

    // 目的：SharedPreferencesのデフォルトモードを取得する
    private static int getDefaultSharedPreferencesMode() {
        return Context.MODE_PRIVATE;
    }

    // 目的：MD5ハッシュを生成する
    public static String MD5(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that encoding.
            md.update(data.getBytes());
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF turns the signed byte into 0–255 before hex conversion; a byte
                // of 10 gives "a", which the loop pads to "0a", so the digest is always 32
                // lowercase hex characters.
                StringBuilder hexString = new StringBuilder(Integer.toHexString(aByte & 0xFF));
                while (hexString.length() < 2) {
                    hexString.insert(0, "0");
                }
                sb.append(hexString);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If the MD5 algorithm is unavailable the method returns an empty string rather than
            // throwing.
            return "";
        }
    }

    // 目的：文字列を日付に変換する
    public static Date toDate(String dateString) throws ParseException {
        // yyyy-MM-dd HH:mm:ss
        if (dateString == null || dateString.length() <= 0) {
            // Null or empty input yields null instead of a ParseException; any other text must
            // match the pattern or parse throws.
            return null;
        }
        // Each call builds its own formatter in the device default time zone, so no formatter
        // state is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT, Locale.ENGLISH);
        return dateFormat.parse(dateString);
    }
    /**
     * Shared by toDate and toString(Date), so a string produced by one parses back with the other
     * to the same second.
     */
    private final static String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // 目的：日付を文字列に変換する
    public static String toString(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT, Locale.ENGLISH);
        return dateFormat.format(date);
    }

    // 目的：日付を文字列に変換するOccuredAt
    private final static String DATETIME_FORMAT_FOR_OCCURED_AT = "yyyy-MM-dd HH:mm";
    /**
     * Same as toString(Date) but stops at minutes, so two times within the same minute format
     * identically; null gives "".
     */
    public static String toStringForOccuredAt(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT_FOR_OCCURED_AT, Locale.ENGLISH);
        return dateFormat.format(date);
    }

    // 目的：LocationをStringに変換する
    public static String toString(Location location) {
        if (location == null) {
            return null;
        }
        // Locale.US keeps a dot as the decimal separator; latitude 12.5 and longitude -3.25 give
        // "12.500000, -3.250000". Null input returns null, unlike the Date overload.
        return String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
    }

    // 目的：日付をカレンダーに変換する
    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        // A null date yields a calendar set to the current time instead of failing.
        calendar.setTime(date != null ? date : new Date());
        return calendar;
    }

    // 目的：世界標準時刻(UTC±0)の文字列を端末のタイムゾーン（日本時刻(UTC+9)）の文字列に変換する
    // 例：
    //  2022-07-07T06:50:58Z（世界標準時刻）
    //      ⟹
    //  2022-07-07 15:50:58（日本時刻）
    public static String getJSTFromUTCString(String UTCString) throws ParseException {
        SimpleDateFormat UTCFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The input is read as UTC; the literal 'T' and 'Z' must appear exactly as in the pattern
        // or parse throws ParseException.
        UTCFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // No time zone is set on this formatter, so output is in the device default zone; only on
        // a device set to UTC+9 does it match the example above.
        SimpleDateFormat JSTFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return JSTFormat.format(Objects.requireNonNull(UTCFormat.parse(UTCString)));
    }

    // 目的：ローカルURIから画像を取得する
    // 必須：context、imageUri
    public static Bitmap getImageFromLocal(Context context, Uri imageUri) {

        if (context == null) {
            throw new RuntimeException(TAG + "context is null !");
        }

        // The DATA column holds a file-system path that is later decoded directly from disk.
        String[] columns = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor = context
                .getContentResolver()
                .query(imageUri, columns, null, null, null);
        if (cursor == null) {
            return null;
        }
        String imagePath = null;
        try {
            int columnIndex = cursor.getColumnIndex(columns[0]);
            // moveToFirst is false for an empty result and getColumnIndex returns -1 when the
            // provider lacks the column; either case leaves imagePath null.
            if (cursor.moveToFirst() && columnIndex >= 0) {
                imagePath = cursor.getString(columnIndex);
            }
        } finally {
            // The cursor is closed even if reading the column throws.
            cursor.close();
        }
        if (imagePath == null) {
            return null;
        }
        // decodeFile returns null when the file is missing or not a decodable image.
        return BitmapFactory.decodeFile(imagePath);
    }

    // 目的：クラウドURIから画像を取得する
    // 必須：context、imageUri
    public static Bitmap getImageFromCloud(Context context, Uri imageUri) {
        if (context == null) {
            throw new RuntimeException(TAG + "context is null !");
        }

        // A URI without an authority returns null without touching the content resolver.
        String authority = imageUri.getAuthority();
        if (authority != null) {
            Bitmap image = null;
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(imageUri);
                // decodeStream returns null for data it cannot decode; a missing file is logged
                // and also ends with a null result.
                image = BitmapFactory.decodeStream(is);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "getImageUrlWithAuthority: ", e);
            } finally {
                // The stream is closed in finally so it is released on both success and failure.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, "getImageUrlWithAuthority: ", e);
                    }
                }
            }
            return image;
        } else {
            return null;
        }
    }

    // 目的：VectorDrawableをBitmapに変換する
    public static Bitmap getBitmapFromVectorDrawableName(Context context, String drawableName) {
        try {
            // getIdentifier returns 0 when no drawable has this name; getDrawable then throws, and
            // the catch below turns that into null.
            int vectorDrawableResourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            // A drawable that is not a VectorDrawable fails this cast, which the catch also turns
            // into null.
            VectorDrawable vector = (VectorDrawable) ResourcesCompat.getDrawable(context.getResources(), vectorDrawableResourceId, null);
            if (vector == null) {
                return null;
            }
            // The bitmap takes the drawable's intrinsic pixel size for the current screen density.
            Bitmap bitmap = Bitmap.createBitmap(vector.getIntrinsicWidth(),
                    vector.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw, otherwise the vector has no area to render into and
            // the bitmap stays blank.
            vector.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vector.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromVectorDrawableName: ", e);
            Log.e(TAG, "getBitmapFromVectorDrawableName: " + drawableName);
            return null;
        }
    }

    // 目的：VectorDrawableを色付けしてBitmapに変換する
    public static Bitmap getBitmapFromVectorDrawableName(Context context, String drawableName, int tintColor) {
        try {
            int vectorDrawableResourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            VectorDrawable vector = (VectorDrawable) ResourcesCompat.getDrawable(context.getResources(), vectorDrawableResourceId, null);
            if (vector == null) {
                return null;
            }
            // SRC_ATOP paints tintColor only where the vector has pixels, keeping its shape and
            // transparency.
            vector.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));
            Bitmap bitmap = Bitmap.createBitmap(vector.getIntrinsicWidth(),
                    vector.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vector.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vector.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromVectorDrawableName: ", e);
            Log.e(TAG, "getBitmapFromVectorDrawableName: " + drawableName);
            return null;
        }
    }

    // 目的：ViewをBitmapに変換する
    public static Bitmap getBitmapFromView(View v) {

        // A view with no measured size returns null; Bitmap.createBitmap would otherwise throw for
        // a zero width or height.
        if (v.getMeasuredWidth() < 1 || v.getMeasuredHeight() < 1) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view's current state; views not yet measured and laid out were rejected above.
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    // 目的：大文字のKeyから文字列を取得する
    public static String getStringFromUppercasedKey(Context context, String key) {

        if (context == null) {
            throw new RuntimeException(TAG + "context is null !");
        }

        if (key == null) {
            return null;
        }
        // Locale.US keeps lowercasing independent of the device language; key "ERROR_NETWORK"
        // looks up the string resource named "error_network".
        String lowercasedKey = key.toLowerCase(Locale.US);

        String packageName = context.getPackageName();
        // id is 0 when no such string resource exists, making getString throw below.
        int id = context.getResources().getIdentifier(lowercasedKey, "string", packageName);
        try {
            return context.getString(id);
        } catch (Exception e) {
            Log.e(TAG, "getStringFromUppercasedKey: ", e);
            Log.e(TAG, "getStringFromUppercasedKey: lowercasedKey=" + lowercasedKey);
            // Any lookup failure is logged with the key and rethrown, so callers get an exception
            // rather than a null string.
            throw new RuntimeException("Failed to read key.");
        }
    }

    // 目的：「緯度, 経度」形式の座標文字列か検証する
    public static boolean isCoordinate(String text) {
        // "35.5 , 139.25" loses its whitespace, becomes "35.5,139.25" and splits into two
        // components, which are then range-checked.
        List<String> components = getCommaSeparatedSafeComponents(text);
        // Empty text splits into one empty component and "35.5," drops its trailing empty part, so
        // both end up here and return false.
        if (components.size() < 2) {
            return false;
        }

        String latitude = components.get(0);
        String longitude = components.get(1);
        // Components after the second are ignored, so "1,2,3" counts as a coordinate.
        return isValidLatitude(latitude) && isValidLongitude(longitude);
    }

    // 目的：空白を除き、カンマで区切られた文字列を取得する
    public static List<String> getCommaSeparatedSafeComponents(String text) {
        // A null text throws NullPointerException; the returned list is fixed-size, so callers
        // cannot add or remove elements.
        return Arrays.asList(text.replaceAll("\\s+", "").split(","));
    }

    // 目的：緯度が有効か検証する
    private static boolean isValidLatitude(String latitude) {
        double value;
        try {
            // parseDouble also accepts "NaN", which then fails both comparisons and is reported
            // invalid.
            value = Double.parseDouble(latitude);
        } catch (NumberFormatException e) {
            Log.e(TAG, "isValidLatitude: ", e);
            return false;
        }
        // Bounds are strict, so exactly 90 or -90 is rejected.
        return -90 < value && value < 90;
    }

    // 目的：経度が有効か検証する
    private static boolean isValidLongitude(String longitude) {
        double value;
        try {
            value = Double.parseDouble(longitude);
        } catch (NumberFormatException e) {
            Log.e(TAG, "isValidLongitude: ", e);
            return false;
        }
        // Bounds are strict, so exactly 180 or -180 is rejected.
        return -180 < value && value < 180;
    }

    // 目的：座標から文字列を取得する
    private static String getStringFromCoordinate(String format, Double latitude, Double longitude) {
        // The format must take two floating-point arguments in latitude, longitude order;
        // Locale.US fixes the decimal separator.
        return String.format(Locale.US, format, latitude, longitude);
    }

    // 目的：LatLngから文字列を取得する
    public static String getStringFromLatLng(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        // "%f" prints six decimals, giving the same text as toString(Location) for equal
        // coordinates.
        return getStringFromCoordinate("%f, %f", latLng.latitude, latLng.longitude);
    }

    // 目的：Locationから文字列を取得する
    public static String getStringFromLocation(Location location) {
        if (location == null) {
            return null;
        }
        return getStringFromCoordinate("%f, %f", location.getLatitude(), location.getLongitude());
    }

    // 目的：Locationを座標に変換する
    public static LatLng getLatLngFromLocation(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    // 目的：座標をLocationに変換する
    public static Location getLocationFromLatLng(String provider, LatLng latLng) {
        // The provider string is only stored on the new Location; no location source is queried.
        Location location = new Location(provider);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    // 目的：反対側の座標を取得する
    public static LatLng getOppositeCoordinate(LatLng global, LatLng center) {
        // Heading is the bearing from global toward center; reversing it below points away from
        // center.
        double heading = Util.getDirection(global.latitude, global.longitude, center.latitude, center.longitude);
        // Distance is rounded to 0.1 m (digits = 1).
        double distance = Util.getDistance(global.latitude, global.longitude, center.latitude, center.longitude, 1);

        // 北向きが0度なので、180度プラスして逆方向に
        heading = heading + 180;
        // 360度超えないようにする
        if (heading > 360) {
            // getDirection returns values in [0, 360), so after adding 180 one subtraction is
            // enough to bring the heading back to [0, 360].
            heading = heading - 360;
        }

        // 計算のため、ラジアンに変換する
        double h = Math.PI * heading / 180;

        // 半径6378150mの球として、メートルを度に換算する
        double y = Math.cos(h) * distance * (360 / (6378150 * 2 * Math.PI));
        // Latitude is moved first so the longitude step below uses the cosine of the new latitude
        // when converting metres to degrees.
        global = new LatLng(global.latitude + y, global.longitude);
        // A degree of longitude shrinks by cos(latitude); this divisor grows the degree offset
        // toward the poles.
        double x = Math.sin(h) * distance * (360 / (Math.cos(Math.PI * global.latitude / 180) * 6378150 * 2 * Math.PI));
        global = new LatLng(global.latitude, global.longitude + x);

        // The result lies on the far side of global from center, as far from global as center is.
        // Example: center (0,0), global (0,1) gives heading 270, reversed to 90 (east), about 111
        // km, so the result is roughly (0,2).
        return global;
    }

    // 目的：２点間の方向を取得する
    public static double getDirection(LatLng current, LatLng target) {
        // Convenience overload that unpacks both LatLng values into the numeric version.
        return getDirection(current.latitude, current.longitude, target.latitude, target.longitude);
    }

    // 目的：２点間の方向を取得する
    static public double getDirection(double currentLatitude, double currentLongitude, double targetLatitude, double targetLongitude) {
        // ラジアンに変換する
        double φ1 = currentLatitude * (Math.PI / 180);
        double φ2 = targetLatitude * (Math.PI / 180);
        double λ1 = currentLongitude * (Math.PI / 180);
        double λ2 = targetLongitude * (Math.PI / 180);

        // Initial great-circle bearing: y is the north component and x the east component. From
        // (0,0) to (0,1), y is 0 and x is positive, so atan2 gives 90 degrees, due east.
        double y = Math.cos(φ1) * Math.sin(φ2) - Math.sin(φ1) * Math.cos(φ2) * Math.cos(λ2 - λ1);
        double x = Math.cos(φ2) * Math.sin(λ2 - λ1);
        // atan2 returns radians in [-π, π], i.e. -180 to 180 degrees before the shift below.
        double radian = Math.atan2(x, y);

        // ラジアンを度数法に変換する
        double degree = radian * 180 / Math.PI;

        // 北向きが0度
        degree = (degree < 0 ? degree + 360 : degree);

        // A tiny negative angle plus 360 can round to exactly 360.0; the modulo folds that back to
        // 0 so the result stays in [0, 360).
        degree %= 360;
        if (360 <= degree) {
            degree = degree - 360;
        }
        // マイナス度ではなく、プラス値に変更する
        return degree < 0 ? degree + 360 : degree;
    }

    // 目的：2点間の距離を取得する（単位：メートル）
    public static double getDistance(LatLng current, LatLng target, int digits) {
        // Convenience overload that unpacks both LatLng values into the numeric version.
        return getDistance(current.latitude, current.longitude, target.latitude, target.longitude, digits);
    }

    // 目的：2点間の距離を取得する（単位：メートル）
    static public double getDistance(double currentLatitude, double currentLongitude, double targetLatitude, double targetLongitude, int digits) {

        // 開始地点と到着地点が同じ位置の場合、距離は0
        if (Math.abs(currentLatitude - targetLatitude) < 0.00001 &&
                Math.abs(currentLongitude - targetLongitude) < 0.00001) {
            // Points within 0.00001 degrees on both axes (about 1.1 m of latitude) count as the
            // same; exactly equal points would make x zero and the sin(x / 2) divisor in the
            // correction zero.
            return 0;
        }

        // ラジアンに変換する
        double radLatFrom = currentLatitude * (Math.PI / 180);
        double radLonFrom = currentLongitude * (Math.PI / 180);
        double radLatTo = targetLatitude * (Math.PI / 180);
        double radLonTo = targetLongitude * (Math.PI / 180);

        // 赤道半径 (m)
        double EQUATOR_RADIUS = 6378140;

        // 極半径 (m)
        double POLAR_RADIUS = 6356755;

        // 扁平率
        double flattening = (EQUATOR_RADIUS - POLAR_RADIUS) / EQUATOR_RADIUS;

        // 化成緯度
        double p1 = Math.atan(Math.tan(radLatFrom) * (POLAR_RADIUS / EQUATOR_RADIUS));
        // Both lines compute the reduced latitude atan((b/a)·tan φ); only the factor order
        // differs.
        double p2 = Math.atan((POLAR_RADIUS / EQUATOR_RADIUS) * Math.tan(radLatTo));

        // 球面上の中心角
        double x = Math.acos(Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(radLonFrom - radLonTo));

        // 扁平率による補正項
        double correction = (Math.sin(x) - x) * Math.pow(Math.sin(p1) + Math.sin(p2), 2) / Math.pow(Math.cos(x / 2), 2)
                - (Math.sin(x) + x) * Math.pow(Math.sin(p1) - Math.sin(p2), 2) / Math.pow(Math.sin(x / 2), 2);

        // 2点間の距離 (distance)
        double d = EQUATOR_RADIUS * (x + flattening / 8 * correction);

        // 桁数を指定して、四捨五入する
        double coefficient = Math.pow(10, digits);
        // digits sets the decimal places: d = 1234.56 with digits 1 gives round(12345.6) / 10 =
        // 1234.6 metres.
        return Math.round(coefficient * d) / coefficient;
    }

    // 目的：該当緯度上の経度の一周の長さを取得する（単位：メートル）
    static private double getEarthCircumferenceByLongitude(double latitude) {
        // Circumference of the parallel at this latitude, using radius 6356752 m scaled by
        // cos(latitude); it reaches zero at the poles.
        return 6356752 * Math.cos(latitude / 180 * Math.PI) * 2 * Math.PI;
    }

    // 目的：秒を度に変換する係数を取得する
    static private double convertSecondToDegree() {
        // One arc-second is 1/3600 of a degree.
        return ((double) 1 / 3600);
    }

    // 目的：緯度上のメートル/秒を取得する
    static private double getMeterPerSecondByLatitude() {
        double earthCircumferenceByLatitude = getEarthCircumferenceByLatitude();
        // A full circle has 360·60·60 = 1,296,000 arc-seconds, giving about 30.82 metres per
        // arc-second along a meridian.
        return ( earthCircumferenceByLatitude / (360 * 60 * 60) );
    }

    // 目的：子午線方向の地球の一周の長さを取得する（単位：メートル）
    static private double getEarthCircumferenceByLatitude(){
        return (6356752 * 2.0 * Math.PI);
    }

    // 目的：基準の緯度に戻す（単位：度）
    static public double getLatitudeFrom(double from, double distance) {
        // The sign of distance is dropped, so this always moves south: 1000 m is about 32.45
        // arc-seconds, so the result is from minus roughly 0.009013 degrees.
        distance = Math.abs(distance);
        return from - (distance / getMeterPerSecondByLatitude() * convertSecondToDegree());
    }

    // 目的：基準の緯度に進む（単位：度）
    static public double getLatitudeTo(double to, double distance) {
        distance = Math.abs(distance);
        // Mirror of getLatitudeFrom: the absolute distance always moves north by the same amount.
        return to + (distance / getMeterPerSecondByLatitude() * convertSecondToDegree());
    }

    // 目的：経度上のメートル/秒を取得する
    static private double getMeterPerSecondByLongitde(double latitude) {
        double earthCircumferenceByLongitude = getEarthCircumferenceByLongitude(latitude);
        // At latitude 60, cos is 0.5, so one arc-second of longitude spans about 15.41 m.
        return earthCircumferenceByLongitude / (360 * 60 * 60);
    }

    // 目的：基準の経度に戻す（単位：度）
    static public double getLongitudeFrom(double from, double latitude, double distance) {
        // Always moves west by the absolute offset; at latitude 60, 1000 m gives about 0.018027
        // degrees.
        return from - Math.abs(distance / getMeterPerSecondByLongitde(latitude) * convertSecondToDegree());
    }

    // 目的：基準の経度に進む（単位：度）
    static public double getLongitudeTo(double to, double latitude, double distance) {
        // Always moves east by the absolute offset, computed the same way as getLongitudeFrom.
        return to + Math.abs(distance / getMeterPerSecondByLongitde(latitude) * convertSecondToDegree());
    }

    // 目的：ソフトウェアキーボードを隠す
    public static void hideSoftwareKeyboard(AppCompatActivity activity) {

        if (activity == null) {
            throw new RuntimeException(TAG + "activity is null !");
        }

        // Get the service object and cast it to an InputMethodManager object
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );

        // The window token comes from the focused view, so with nothing focused the call does
        // nothing.
        if (inputManager != null && activity.getCurrentFocus() != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user explicitly forced it open.
            inputManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            );
        }
    }

    // 目的：Assetsフォルダ内にファイルが存在するか調べる
    public static boolean isAssetExists(Context context, String fileName) {

        if (context == null) {
            throw new RuntimeException(TAG + "context is null !");
        }

        try {
            // Opening and immediately closing the asset is the existence test; nothing is read.
            context.getAssets().open(fileName).close();
            return true;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first; both
            // cases log and fall through to false.
            Log.e(TAG, "assetExists: ", e);
        } catch (IOException e) {
            Log.e(TAG, "assetExists: ", e);
        }
        return false;
    }

    // 目的：Assetsフォルダのテキストファイルを読み込む
    public static String readAssetString(Context context, String fileName) {

        if (context == null) {
            throw new RuntimeException(TAG + "context is null !");
        }

        AssetManager am = context.getAssets();
        InputStream inputStream = null;

        try {
            inputStream = am.open(fileName);
        } catch (IOException e) {
            Log.e(TAG, "readAssetString: ", e);
            // An asset that cannot be opened yields null rather than an exception.
            return null;
        }

        Scanner scanner = new Scanner(inputStream);

        StringBuilder stringBuilder = new StringBuilder();
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Unlike readString, no line separator is appended, so an asset holding "a\nb" is
            // returned as "ab".
            stringBuilder.append(line);
        }
        // Closing the Scanner also closes the asset stream.
        scanner.close();
        return stringBuilder.toString();
    }

    // 目的：Assetsフォルダ配下のHTMLファイルを読み込む
    public static String readAssetHTML(Context context, String fileName, String cssString) {
        String assetString = readAssetString(context, fileName);
        if (assetString == null) {
            return null;
        } else {
            if (cssString == null) {
                return assetString;
            } else {
                // Only the first style block whose body is exactly "%@" is replaced with
                // cssString; if the page has none, it is returned unchanged.
                return assetString.replaceFirst("<style type=\"text/css\">%@</style>", "<style type=\"text/css\">" + cssString + "</style>");
            }
        }
    }

    // 目的：GooglePlayServiceが有効か確認する
    public static boolean isGooglePlayServicesInstalled(Context context, GoogleApiAvailabilityUserResolvableErrorListener listener) {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Returns a ConnectionResult code; only SUCCESS counts as available.
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            if (googleApiAvailability.isUserResolvableError(status)) {
                // The listener is only called for errors the user can resolve, and only then must
                // it be non-null; false is returned either way.
                listener.onUserResolvableError();
            }
            return false;
        }
    }

    /**
     * Callback for a Play services problem the user can fix, such as an update or enable prompt.
     */
    public interface GoogleApiAvailabilityUserResolvableErrorListener {
        void onUserResolvableError();
    }

    /**
     * Of its methods, requestPermissions and requestPermission here call only onGranted, and only
     * when nothing needs requesting.
     */
    public interface PermissionResultListener {
        List<String> getDeniedPermisssions();

        List<String> getGrantedPermisssions();

        void onGranted(String permission);       // 許可されたパーミッション

        void onDenied(String permission);        // 拒否されたパーミッション
    }

    // 目的：PermissionをDialogで取得する
    public static void requestPermissions(AppCompatActivity activity,
                                          ActivityResultLauncher<String[]> launcher,
                                          List<String> permissions,
                                          @NonNull PermissionResultListener listener) {

        Log.e(TAG, "requestPermissions: 20220829 A");
        List<String> toRequest = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted are collected, so the dialog asks just for those.
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                toRequest.add(permission);
            }
        }
        if (toRequest.size() > 0) {
            Log.e(TAG, "requestPermissions: 20220829 B");
            // When any request is launched the listener is not called; results arrive through the
            // launcher's own callback.
            launcher.launch(toRequest.toArray(new String[0]));
        } else {
            // onGranted runs once per permission in the input order; an empty list makes no calls
            // and launches nothing.
            for (String permission : permissions) {
                listener.onGranted(permission);
            }
            Log.e(TAG, "requestPermissions: 20220829 C");
        }
    }

    // 目的：PermissionをDialogで取得する
    public static void requestPermission(AppCompatActivity activity,
                                         ActivityResultLauncher<String> launcher,
                                         String permission,
                                         PermissionResultListener listener) {
        // Same flow for one permission: launch the dialog if missing, otherwise report it granted
        // straight away.
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            launcher.launch(permission);
        } else {
            listener.onGranted(permission);
        }
    }

    // 目的：長い文字列を1000文字ずつに分けてLog.eで出力する
    public static void printLongLogE(String tag, String prefix, String msg) {
        // length is the number of full 1000-character chunks; a 2500-character message logs
        // 0–1000, 1000–2000 and 2000–2500, each with prefix in front.
        int resultLength = 1000;
        int length = msg.length() / resultLength;
        for (int index = 0; index <= length; index++) {
            final int substringIndexFrom = index * resultLength;
            // Math.min keeps the last chunk's end within the message so substring does not throw.
            final int substringIndexTo = Math.min(
                    (index + 1) * resultLength,
                    msg.length());
            Log.e(tag, prefix + msg.substring(substringIndexFrom, substringIndexTo));
        }
    }
}
