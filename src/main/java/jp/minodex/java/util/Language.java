/*
 * Maps the default locale to language codes for three consumers. getLanguageCodeForTranslateAPI
 * matches the language prefix against a fixed list, splits Chinese by region and falls back to
 * "en". The WebAPI and Resource variants call it and rename only the two Chinese codes.
 */
package jp.minodex.java.util;

import java.util.Locale;

public class Language {
	private static String TAG = "Language";

	public static String getLanguageCodeForTranslateAPI()
	{
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		
		// Prefix tests also catch the three-letter "fil" and the legacy "in", which become "tl"
		// and "id"; unlisted languages fall to "en".
		if (language.startsWith("de"))
        {
            language = "de";
        }
		else if (language.startsWith("es"))
        {
            language = "es";
        }
		else if (language.startsWith("fil"))
		{
			//	フィリピン語
			language = "tl";
		}
		else if (language.startsWith("fr"))
		{
			language = "fr";
		}
		else if (language.startsWith("it"))
		{
			language = "it";
		}
		else if (language.startsWith("in"))
		{
			//	インドネシア語
			language = "id";
		}
		else if (language.startsWith("ja"))
		{
			language = "ja";
		}
		else if (language.startsWith("ko"))
		{
			language = "ko";
		}
		else if (language.startsWith("ms"))
		{
			language = "ms";
		}
		else if (language.startsWith("my"))
		{
			language = "my";
		}
		else if (language.startsWith("ne"))
		{
			language = "ne";
		}
		else if (language.startsWith("pt"))
		{
			language = "pt";
		}
		else if (language.startsWith("ru"))
        {
            language = "ru";
        }
		else if (language.startsWith("th"))
		{
			language = "th";
		}
		else if (language.startsWith("vi"))
		{
			language = "vi";
		}
		else if (language.startsWith("zh"))
        {
			// zh_HK gives "zh-TW", while zh_CN or zh_SG gives "zh".
			if (country.equals("TW") || country.equals("HK") || country.equals("MO"))
			{
				language = "zh-TW";
			}
			else
			{
				language = "zh";
			}
        }
		else
		{
			//	デフォルト
			language = "en";
		}
		
		return language;
	}

	public static String getLanguageCodeForWebAPI()
	{
		String result = getLanguageCodeForTranslateAPI();
		// For example, "zh-TW" becomes "zh_hant"; other codes pass through unchanged.
		if (result.equals("zh-TW"))
        {
            result = "zh_hant";
        }
		else if (result.equals("zh"))
		{
			result = "zh_hans";
		}
		
		return result;
	}

	public static String getLanguageCodeForResource()
	{
		String result = getLanguageCodeForTranslateAPI();
		// Like the web form, but with a hyphen and a capitalised script subtag.
		if (result.equals("zh-TW"))
        {
            result = "zh-Hant";
        }
		else if (result.equals("zh"))
		{
			result = "zh-Hans";
		}

		return result;
	}

	public static boolean isJapanese() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();

		// Country is ignored, so ja_JP and ja_US both count.
		return language.startsWith("ja");
	}
}
