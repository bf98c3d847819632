/*
 * Static helpers shared across the app that map the device locale to the language codes each
 * consumer expects, escape and restore HTML symbols, compute MD5 hex digests, load text from
 * assets with a per-language folder tried first, convert dp and pixels, reformat timestamps
 * between GMT and Tokyo time, and read push and analytics state held by AppConfig and
 * MainApplication. The locale mappers all follow the same rule: Japanese, Korean or Chinese by
 * language prefix, Chinese split on country, English otherwise. i18nAssetURL and loadTextAsset
 * both depend on getDefaultLanguage, so asset folders must be named with its codes.
 */
package jp.minodex.core.application;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.widget.ImageButton;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.minodex.guide.R;
import jp.minodex.jcc.application.JCCUserDefaults;
import jp.minodex.jcc.application.JCCUtils;

import org.apache.http.conn.util.InetAddressUtils;

/*
 * Common Utility
 */
public class AppUtil {

	/**
	 * Buffer size loadText passes to readStream.
	 */
	private static final int DEFAULT_READ_LENGTH = 8192;
	/**
	 * Charset loadTextAsset uses to decode asset bytes.
	 */
	private static final String DEFAULT_ENCORDING = "UTF-8";

	/**
	 * 初期言語が日本語かどうかを返す
	 * @return
	 */
	public static Boolean isJapanese() {
		// True only when getDefaultLanguage yields "ja", so any locale whose language code starts
		// with "ja" counts.
		return (getDefaultLanguage().equals("ja") ? true : false);
	}

	/**
	 * Maps the device locale to the hyphenated codes with uppercase region; Chinese with country
	 * "CN" or "cn" gives "zh-CN", any other Chinese country, including none, gives "zh-TW", and
	 * every unmatched language gives "en".
	 */
	public static String getGoogleWebSiteLanguage(){
		String languageStr = Locale.getDefault().getLanguage();
		if(languageStr.startsWith(Locale.JAPANESE.getLanguage())){
			return "ja";
		}
		if(languageStr.startsWith(Locale.KOREAN.getLanguage())){
			return "ko";
		}
		if(languageStr.startsWith(Locale.CHINESE.getLanguage())) {
			String countryStr = Locale.getDefault().getCountry();
			if (countryStr.equals(Locale.SIMPLIFIED_CHINESE.getCountry()) || countryStr.equals("cn")) {
				return "zh-CN";
			}
			return "zh-TW";
		}
		return "en";
	}

	public static String getSanitizedString(String html) {

		// Ampersands are escaped first so that the "&" inside the "&gt;" and "&lt;" added next is
		// not escaped again; both ASCII and fullwidth forms are caught, so "a＜b" becomes "a&lt;b".
		html = html.replaceAll("(＆|&)", "&amp;");
		html = html.replaceAll("(＞|>)", "&gt;");
		html = html.replaceAll("(＜|<)", "&lt;");
		// Ideographic spaces and every line-break form become a single ASCII space, which flattens
		// the text onto one line.
		html = html.replaceAll("(　|\r\n|\r|\n)", " ");
		// NFKC runs after escaping, so remaining fullwidth letters and digits fold to their ASCII
		// forms, such as "Ａ１" to "A1".
		html = Normalizer.normalize(html, Normalizer.Form.NFKC);

		return html;
	}

	public static String getRestoredSymbolsString(String html) {

		html = html.replaceAll("&gt;", ">");
		html = html.replaceAll("&lt;", "<");
		// "&amp;" is restored last, so "&amp;gt;" turns into the literal "&gt;" rather than being
		// carried on to ">".
		html = html.replaceAll("&amp;", "&");
		return html;
	}

	/**
	 * Same locale rule as getGoogleWebSiteLanguage, but the Chinese codes use a lowercase region:
	 * "zh-cn" or "zh-tw".
	 */
	public static String getMSTextTranslateLanguage(){
		String languageStr = Locale.getDefault().getLanguage();
		if(languageStr.startsWith(Locale.JAPANESE.getLanguage())){
			return "ja";
		}
		if(languageStr.startsWith(Locale.KOREAN.getLanguage())){
			return "ko";
		}
		if(languageStr.startsWith(Locale.CHINESE.getLanguage())) {
			String countryStr = Locale.getDefault().getCountry();
			if (countryStr.equals(Locale.SIMPLIFIED_CHINESE.getCountry()) || countryStr.equals("cn")) {
				return "zh-cn";
			}
			return "zh-tw";
		}
		return "en";
	}

    /**
     * i18n(JCC用) 日本語表記を各言語表記に変換する
     * @return
     */
    public static String i18nGetWeekday(Context context, String weekday) {

		// Any string other than the six listed kanji, including an unknown one, falls through to
		// the Saturday string.
		if (weekday.equals("日")) {
			return context.getString(R.string.jcc_translate_weekday_sun);
		} else if (weekday.equals("月")) {
			return context.getString(R.string.jcc_translate_weekday_mon);
		} else if (weekday.equals("火")) {
			return context.getString(R.string.jcc_translate_weekday_tue);
		} else if (weekday.equals("水")) {
			return context.getString(R.string.jcc_translate_weekday_wed);
		} else if (weekday.equals("木")) {
			return context.getString(R.string.jcc_translate_weekday_thu);
		} else if (weekday.equals("金")) {
			return context.getString(R.string.jcc_translate_weekday_fri);
		}
		return context.getString(R.string.jcc_translate_weekday_sat);
    }

	/**
	 * 初期言語のロケール文字列を返す
	 * @return
	 */
	public static String getDefaultLanguage() {
		// Codes returned here ("ja", "ko", "zh-Hans", "zh-Hant", "en") double as asset folder
		// names in i18nAssetURL and loadTextAsset.
		String languageStr = Locale.getDefault().getLanguage();
		if(languageStr.startsWith(Locale.JAPANESE.getLanguage())){
			return "ja";
		}
		if(languageStr.startsWith(Locale.KOREAN.getLanguage())){
			return "ko";
		}
		if(languageStr.startsWith(Locale.CHINESE.getLanguage())) {
			String countryStr = Locale.getDefault().getCountry();
			if (countryStr.equals(Locale.SIMPLIFIED_CHINESE.getCountry()) || countryStr.equals("cn")) {
				return "zh-Hans";
			}
			return "zh-Hant";
		}
		return "en";
	}

	/**
	 * 初期言語のロケールが設定されている Localeを返す
	 * @return
	 */
	public static Locale getAppLocale() {
		// Same branching as getDefaultLanguage, returning the matching Locale constant instead of
		// a code.
		String languageStr = Locale.getDefault().getLanguage();
		if(languageStr.startsWith(Locale.JAPANESE.getLanguage())){
			return Locale.JAPANESE;
		}
		if(languageStr.startsWith(Locale.KOREAN.getLanguage())){
			return Locale.KOREAN;
		}
		if(languageStr.startsWith(Locale.CHINESE.getLanguage())) {
			String countryStr = Locale.getDefault().getCountry();
			if (countryStr.equals(Locale.SIMPLIFIED_CHINESE.getCountry()) || countryStr.equals("cn")) {
				return Locale.SIMPLIFIED_CHINESE;
			}
			return Locale.TRADITIONAL_CHINESE;
		}
		return Locale.ENGLISH;
	}

	public static boolean canConnectNetwork(Context cntext) {
		ConnectivityManager cm = (ConnectivityManager)cntext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives false; otherwise the answer is that network's isConnected state.
		if(cm.getActiveNetworkInfo() != null ){
			return cm.getActiveNetworkInfo().isConnected();
		}
		return false;
	}

	// ログに付加する タグ文字列を生成
	public static final String getTag() {
		// Reads the frame at index 3, past the frames of the stack walk itself and of getTag, so
		// that the tag names the caller; calling getTag through another helper would shift the
		// frame it reports.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		String className = ste.getClassName();
		int dot = className.lastIndexOf(".");
		return className.substring(dot + 1) + "." + ste.getMethodName() +":" + ste.getLineNumber();
	}

	public static String MD5(String original) {
		StringBuffer sb = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the digest depends on that charset
			// for non-ASCII input.
			md.update(original.getBytes());
			byte[] digest = md.digest();
			sb = new StringBuffer();
			for (int index = 0; index < digest.length; index++) {
				// Masking with 255 turns the signed byte into 0..255 so that toHexString gives no
				// sign-extended "ffffff.." prefix; the padding loop then makes each byte exactly
				// two digits, so the result is always 32 lowercase hex characters.
				String c = Integer.toHexString(digest[index] & 255);
				while (c.length() < 2) {
					c = "0" + c;
				}
				sb.append(c);
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// A missing MD5 provider returns "" instead of throwing.
			return "";
		}
		return sb.toString();
	}

	public static String MD5000(String original) {
		String md5 = MD5(original);
		// Hashes the hex text of the previous digest again 1381 times, so the result comes from
		// 1382 MD5 passes in all.
		for (int index = 0; index < 1381; index++) {
			md5 = MD5(md5);
		}
		return md5;
	}

	/**
	 * i18n用 Assetフォルダから URL文字列をもとに ロケール文字列をAsset Path に指定しURLを生成して返す
	 * ロケールとフォルダ名が一致ししそこから URLを構築する
     * ディレクトリが存在しない場合は従来のURLを返す
     *
	 * @param url
	 * @param context
	 * @return
	 */
	public static String i18nAssetURL(String url, Context context){
		AssetManager am = context.getAssets();
		String languageStr = AppUtil.getDefaultLanguage();

        String i18nURL = null;

		Pattern p = Pattern.compile("file:///android_asset");
		Matcher m = p.matcher(url);
		String replace = "file:///android_asset/" + languageStr;
		// The same matcher is reused for a second replacement because replaceFirst resets it
		// before matching again.
		i18nURL = m.replaceFirst(replace);
		String fName = m.replaceFirst(languageStr);

		try {
			// Opening and closing at once only tests that the localized asset exists; any failure
			// keeps the original URL, and a URL without the asset prefix is returned unchanged.
			am.open(fName).close();
		} catch (Exception e) {
			// フォルダが存在しないのでエラーになる
			i18nURL = url;
		}

		return i18nURL;
	}

	public static final byte[] readStream(InputStream is, int bufferSize) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[bufferSize];
		BufferedInputStream in = new BufferedInputStream(is, bufferSize);
		try {
			int len;
			// Reads until read returns -1 at end of stream; each chunk is at most bufferSize
			// bytes.
			while ((len = in.read(buffer, 0, bufferSize)) > 0) {
				bout.write(buffer, 0, len);
			}
			return bout.toByteArray();
		} finally {
			try {
				// toByteArray has already returned a copy, so clearing bout does not affect the
				// result; closing the buffered stream also closes the caller's stream, on success
				// or failure.
				bout.reset();
				in.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Stream を String型 に読み込む
	 *
	 * @param inputStream
	 * @param charset
	 * @return
	 * @throws IOException
	 */
	public static final String loadText(InputStream inputStream, String charset) throws IOException {
		// Reads the whole stream into memory before decoding, so the charset name is checked only
		// after the stream is consumed.
		return new String(readStream(inputStream, DEFAULT_READ_LENGTH), charset);
	}

	/**
	 * Assetsから指定したディレクトリのTXTファイルを読み込む Stringで帰す
	 *
	 * @param fileName
	 * @param context
	 * @return
	 * @throws IOException
	 */
	public static final String loadTextAsset(String fileName, Context context) throws IOException {
		AssetManager am = context.getAssets();
		String languageStr = AppUtil.getDefaultLanguage();

		String text = null;
		try {
			// Looks for the file in the folder named by getDefaultLanguage first, for example
			// "ko/terms.txt".
			InputStream is = am.open(languageStr + "/" + fileName);
			text = loadText(is, DEFAULT_ENCORDING);
		} catch (Exception e) {
			// Any failure of the localized read falls back to the asset root; if that also fails,
			// its IOException reaches the caller.
			InputStream is = am.open(fileName);
			text = loadText(is, DEFAULT_ENCORDING);
		}
		return text;
	}

	/**
	 * [Utility] ImageButtonの有効/無効を設定し、無効時はグレースケール画像を表示する
	 * @param context
	 * @param enabled
	 * @param button
	 * @param drawableResId
	 */
	public static void setImageButtonEnabled(Context context, boolean enabled, ImageButton button , int drawableResId){
		button.setEnabled(enabled);
		Drawable d = context.getResources().getDrawable(drawableResId);
		// Enabled buttons show the drawable as loaded; disabled ones show the filtered copy from
		// convertDrawableToGrayScale.
		Drawable draw = enabled == false ? convertDrawableToGrayScale(context, d) : d;
		button.setImageDrawable(draw);
	}

	/**
	 * Drawable のグレースケール化を行う
	 * @param d
	 * @return
	 */
	public static Drawable convertDrawableToGrayScale(Context context, Drawable d) {
		if (d == null){
			return null;
		}
		// mutate gives this drawable its own state so the color filter does not spread to other
		// drawables loaded from the same resource.
		Drawable gray = d.mutate();
		// Blends the color R.color.alpha_50_white over the image in SCREEN mode, which can only
		// keep or lighten each pixel.
		gray.setColorFilter(context.getResources().getColor(R.color.alpha_50_white), PorterDuff.Mode.SCREEN);
		return gray;
	}

	/**
	 * DPをピクセル値に変換
	 * @param mResource
	 * @param d
	 * @return
	 */
	public static int getPixelByDp(Resources mResource, int d) {
		// The float result is truncated by the cast, so 1.5 px becomes 1.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d,mResource.getDisplayMetrics());
	}

	/**
	 * 位置情報サービスが有効か判定をする
	 */

	public static String isLocationEnabled(Context con) {
		// Returns the raw comma-separated list of allowed location providers from secure settings,
		// not a boolean; callers read it for emptiness.
		return Settings.Secure.getString(con.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	}

	/**
	 * GoogleAnalyticsへ KPI 送信する
	 * @param context
	 * @param kpiCode
	 */
	public static void gaiSend(Context context, String kpiCode){
        // No registered main application means no tracker, so the event is dropped.
        if (AppConfig.getInstance().getMainApplication() == null) return;
        FirebaseAnalytics firebaseAnalytics = AppConfig.getInstance().getMainApplication().getTracker();
        Bundle params = new Bundle();
        // The same KPI code fills the item id, item name and content type of one SELECT_CONTENT
        // event.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, kpiCode);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, kpiCode);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, kpiCode);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
	}

	public static String getLocalIpv4Address() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface networkInterface = en.nextElement();
				for (Enumeration<InetAddress> inetAddresses = networkInterface
						.getInetAddresses(); inetAddresses.hasMoreElements();) {
					InetAddress inetAddress = inetAddresses.nextElement();
					// Returns the first address found that is not loopback and whose text parses
					// as IPv4; null when none is found or when the interfaces cannot be listed.
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress.getHostAddress()))
						return inetAddress.getHostAddress();
				}
			}
		} catch (SocketException ex) {
			Log.e("getLocalIpv4Address", ex.toString());
		}
		return null;
	}

	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density, so at 480 dpi the factor is 3 and 10 dp gives 30 px.
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
		return px / (metrics.densityDpi / 160f);
	}

	public static Point displaySize(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Fills the Point with the default display's width and height in pixels.
		display.getSize(size);
		return size;
	}

	public static String parseEntryDate(String entryDate) {
		String date = GMT2JST(entryDate);
		// The "(JST)" suffix is added even when GMT2JST returns "" on a parse failure, which gives
		// just "(JST)".
		date = String.format("%s(%s)", date, "JST");
		return date;
	}

	public static String GMT2JST(String entryDate) {
		// The 'Z' is matched as a literal, so the input must end in "Z" and is read as GMT by the
		// zone set below.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		try {
			Date date = sdf.parse(entryDate);
			// sdf2 formats the output in JST regardless of the device zone.
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf2.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			// Tokyo is nine hours ahead of GMT, so an input time of 15:00:00Z becomes 00:00:00 of
			// the following day.
			return sdf2.format(date);

		} catch (ParseException e) {
			Log.e(AppUtil.getTag(), "Exception occured.", e);
			return "";
		}
	}

	public static String JST2GMT(String entryDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Input uses the same literal-'Z' pattern, but its fields are read in the zone with ID
		// "JST".
		sdf.setTimeZone(TimeZone.getTimeZone("JST"));

		try {
			Date date = sdf.parse(entryDate);
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Output is written in GMT with a trailing literal 'Z'; a parse failure gives "".
			return sdf2.format(date);
		} catch (ParseException e) {
			Log.e(AppUtil.getTag(), "Exception occured.", e);
			return "";
		}
	}
    /**
     * プッシュメッセージに "_aid" と "eid" のパラメータが存在する場合は true
     * @return
     */
    public static boolean willDoAutoTransition() {
        // The main activity is needed here to resolve the two extra-key strings, so without it the
        // answer is false.
        if (AppConfig.getInstance().getMainActivity() == null) return false;

        // True only when the stored push intent exists and carries both the "_aid" and "eid"
        // extras with non-null values.
        if (MainApplication.getInstance().getJccGCMIntent() != null
            &&  MainApplication.getInstance().getJccGCMIntent().getStringExtra(AppConfig.getInstance().getMainActivity().getString(R.string.gcm_key_for__aid)) != null
            &&  MainApplication.getInstance().getJccGCMIntent().getStringExtra(AppConfig.getInstance().getMainActivity().getString(R.string.gcm_key_for_eid)) != null)
                return true;

        return false;
    }

    /**
     * チャンネル名をアプリオブションの引数に応じて変更する
     * @param context
     * @return
     */
	public static String getChannelName (Context context){
        String name = context.getString(R.string.app_name);
        // No resource directory name means the app's default name.
        String init = JCCUtils.getAppResourceDirName();
        if (init == null) return name;
        String packageName = context.getPackageName();
        String componentName = JCCUserDefaults.getInstance().getJCCComponentName();
        if (componentName != null && componentName.length() > 0)
            return context.getString(context.getResources().getIdentifier("app_name_" + init.replace('.','_'), "string", packageName));
        return name;
    }
}
