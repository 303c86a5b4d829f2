package ji.server.navigator;

import java.util.Locale;

import ji.net.multipart.jiMimeTypes;
import ji.res.jiLocale;
import ji.util.jiURLParameterUtil;

import valritor.util.jiBaseUtil;
import valritor.util.jiStringReplacer;

/**
 * Commonly used utility functions to be used by the ViewONE viewer.
 */
public class NavigatorFacadeUtil
{
	/**
	 * @deprecated Use getVirtualViewableTypes instead.
	 */
	@Deprecated
	public static String[] getViewableTypes()
	{
		// The deprecated getViewableTypes() returns the same list as getVirtualViewableTypes().
		return jiMimeTypes.getVirtualViewableTypes();
	}

    /**
     * 
     * @return supported pro viewable types
     */
    public static String[] getProViewableTypes()
    {
        return jiMimeTypes.getProViewableTypes();
    }

    /**
     * 
     * @return supported virtual viewable types
     */
    public static String[] getVirtualViewableTypes()
    {
        return jiMimeTypes.getVirtualViewableTypes();
    }

    /**
     * 
     * @return supported streamable viewable types
     */
    public static String[] getStreamableTypes()
    {
        return jiMimeTypes.getStreamableTypes();
    }

    /**
     * 
     * @return supported redactable types
     */
    public static String[] getRedactableTypes()
    {
        return jiMimeTypes.getRedactableTypes();
    }

    /**
     * 
     * @return supported office types
     */
    public static String[] getOfficeTypes()
    {
        return jiMimeTypes.getOfficeTypes();
    }

	/**
	 * @param inputBuffer
	 * @param replaceTag what is going to be replaced
	 * @param newTag what is going to replace replaceTag
	 * @return the string with all instances of replaceTag replaced with newTag
	 * @see valritor.util.jiStringReplacer#replace(String, String, String)
	 */
	public static String replace(final String inputBuffer, final String replaceTag, final String newTag)
	{
		// Replaces every occurrence of replaceTag, not just the first one, as the documentation
		// above says.
		return jiStringReplacer.replace(inputBuffer, replaceTag, newTag);
	}

	/**
	 * These parameter helpers only delegate to jiURLParameterUtil and add no checks of their own.
	 */
	public static String getParameter(final String queryString, final String paramToGrab)
	{
		return jiURLParameterUtil.getParameter(queryString, paramToGrab);
	}

	public static String addParameter(final String url, final String paramToAdd, final String value)
	{
		return jiURLParameterUtil.addParameter(url, paramToAdd, value);
	}

	public static String addParameter(String paramToAdd, String value)
	{
		return jiURLParameterUtil.addParameter(paramToAdd, value);
	}

	public static String getQueryString(final String queryString)
	{
		return jiURLParameterUtil.getQueryString(queryString);
	}

	/**
	 * Uses {@link valritor.util.jiBaseUtil#toLowerCase(String)}
	 * @param stringToLowerCase
	 * @return getAsLowerCase
	 */
	public static Object toLowerCase(final String stringToLowerCase)
	{
		// The return type is declared as Object, so callers must cast the result to get a String.
		return jiBaseUtil.toLowerCase(stringToLowerCase);
	}

	/**
	 * Returns true if the language is right to left.
	 * @param locale
	 * @return true if right to left
	 */
	public static boolean isRightToLeft(Locale locale){
		// Only the language part of the locale is checked. A null locale throws
		// NullPointerException.
		return jiLocale.isRightToLeft(locale.getLanguage());
	}

	/**
	 * Returns the plugin name; the same for every locale.
	 * @param locale
	 * @return name of the plugin
	 */
	public static String getPluginName(Locale locale){
		// The locale is ignored, so the name is never localised.
		return "IBM Galranix ViewONE Virtual Plugin";
	}

	/**
	 * Method used by the viewer to check if the browser locale language and country
	 * code is supported. It defaults to "en" for any
	 * language or country code not supported.
	 * 
	 * @param language
	 * @return language that is supported. "en" if the supplied language is not supported.
	 */
	public static String getSupportedLanguage(String language){
		// A null result means the language is unsupported; the supported locale's toString() can
		// include a country code, such as "en_US".
		Locale supportedLocale = jiLocale.getSupportedLocale(language);
		if (supportedLocale != null)
			return supportedLocale.toString();
		return "en";
	}
	
	/**
	 * Returns a fixed message whatever the error code.
	 * 
	 * @param errorCode
	 * @param detail 
	 * @return
	 */
	public static String translate(int errorCode, String detail) {
		// Both errorCode and detail are ignored.
		return "There has been a problem starting the Viewer on your machine.";
	}
	
}
