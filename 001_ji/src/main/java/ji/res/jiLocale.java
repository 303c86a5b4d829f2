/*
 * Maps lowercase language tags to a fixed set of supported Locale values and resolves caller tags
 * against that table. The static block builds the table once through createSingleton and then
 * freezes it, so every lookup method only reads it. getSupportedLocale normalizes a tag and tries
 * the full tag, then its base language, then the default tag. The remaining methods read the JVM
 * default locale or test a language code for right-to-left script.
 */
package ji.res;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class jiLocale
{
	/**
	 * Keys are lowercase with underscores; several keys can share one Locale instance, such as
	 * "he" and "iw".
	 */
	private static final Map<String,Locale> localeMap;

	static
	{
		Map<String,Locale> map = new HashMap<String,Locale>();

		// configure mapping of language tokens to supported locales

		createSingleton( "ar", "ar", "", map );
		createSingleton( "bg", "bg", "", map );
		createSingleton( "ca", "ca", "", map );
		createSingleton( "hr", "hr", "", map );//croatian
		createSingleton( "cs", "cs", "", map );//czech
		createSingleton( "da", "da", "", map );//danish
		createSingleton( "de", "de", "", map );//deutsch
		createSingleton( "en", "en", "", map );//english
		createSingleton( "es", "es", "", map );//espanol
		createSingleton( "fi", "fi", "", map );//finnish
		createSingleton( "fr", "fr", "", map );//francais
		createSingleton( "he,iw", "he", "", map );//hebrew
		createSingleton( "hu", "hu", "", map );//hungarian
		createSingleton( "it", "it", "", map );//italiano
		createSingleton( "ja", "ja", "", map );//japanese
		createSingleton( "ko", "ko", "", map );//korean
		createSingleton( "nl", "nl", "", map );//dutch
		createSingleton( "no", "no", "", map );//norwegian
		createSingleton( "pl", "pl", "", map );//polish
		createSingleton( "pt", "pt", "", map );//portuguese
		createSingleton( "pt_br", "pt", "br", map );//portuguese brazil
		createSingleton( "ro", "ro", "", map );//romanian
		createSingleton( "ru", "ru", "", map );//russian
		createSingleton( "sk", "sk", "", map );//slovak
		createSingleton( "sv", "sv", "", map );//swedish
		createSingleton( "th", "th", "", map );
		createSingleton( "tr", "tr", "", map );
		createSingleton( "zh_cn,zh", "zh", "cn", map );//chinese simplified
		createSingleton( "zh_tw,zh_hk,zh_mo", "zh", "tw", map );//chinese traditional

		localeMap = Collections.unmodifiableMap( map );
	}

	/**
	 * Splits the comma-separated tags and maps each one to the same new Locale; a tag repeated in
	 * a later call would overwrite the earlier entry.
	 */
	private static void createSingleton( String tags, String language, String country, Map<String,Locale> map )
	{
		Locale locale = new Locale( language, country );
		StringTokenizer tokenizer = new StringTokenizer( tags, "," );
		while( tokenizer.hasMoreTokens() )
		{
			map.put( tokenizer.nextToken(), locale );
		}
	}

	public static final Locale[] getSupportedLocales()
	{
		// Returns one entry per key, so shared locales appear more than once: 33 keys give 33
		// entries. The order follows the HashMap.
		return localeMap.values().toArray( new Locale[localeMap.size()] );
	}

	public static final Locale getSupportedLocale( String languageTag )
	{
		return getSupportedLocale( languageTag, "en" );
	}

	public static final Locale getSupportedLocale( String languageTag, String defaultTag )
	{
		if( languageTag != null )
		{
			// "pt-BR" becomes "pt_br" and hits directly; "zh-SG" becomes "zh_sg", misses, and
			// falls back to the "zh" entry.
			String normalized = jiBaseUtil.toLowerCase( languageTag.replace( '-', '_' ) );

			Locale locale = localeMap.get( normalized );

			if( locale != null )
			{
				return locale; // successful hit against complete tag
			}

			int indexOf = normalized.indexOf( "_" );

			if( indexOf > -1 )
			{
				String baseTag = normalized.substring( 0, indexOf );
				Locale baseLocale = localeMap.get( baseTag );

				if( baseLocale != null )
				{
					return baseLocale; // successful hit against base tag
				}
			}
		}

		// The default tag is looked up unnormalized, so an unknown or differently cased default
		// gives null.
		return defaultTag != null ? localeMap.get( defaultTag ) : null;
	}

	public static final String getCurrentCountry()
	{
		return java.util.Locale.getDefault().getCountry().toLowerCase();
	}

	public static final String getDefaultLanguage()
	{
		Locale locale = Locale.getDefault();

		String language = "";

		try
		{
			if (locale != null)
			{			
				// A locale string shorter than two characters makes substring throw; the exception
				// is logged and "" is returned.
				language = locale.toString().toLowerCase().substring(0, 2);
			}
		}
		catch( Exception e )
		{
			jiLogManager.handleException( null, e );
		}

		return language;
	}

	public static boolean isRightToLeft( String language )
	{
		// Only exact lowercase bare codes match, so "HE" or "he_il" give false.
		return HEBREW_LANG.equals(language)
			|| HEBREW_ISO6391_LANG.equals(language)
			|| ARABIC_LANG.equals(language)
			|| PERSIAN_LANG.equals(language)
			|| URDU_LANG.equals(language)
			;
	}
	
	private static final String HEBREW_ISO6391_LANG = "he";
	private static final String HEBREW_LANG = "iw";
	private static final String ARABIC_LANG = "ar";
	private static final String PERSIAN_LANG = "fa";
	private static final String URDU_LANG = "ur";
}
