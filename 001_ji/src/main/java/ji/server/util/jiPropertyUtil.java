/*
 * Builds servlet configuration from a properties file or from servlet init parameters, and reads
 * typed values out of such maps. retrieveProperties resolves the file through ServletPathUtil,
 * loads it into the caller's jiProperties, and then may copy init parameters over it. The getters
 * look up a key, turn the text into an int, double, long, millisecond time, byte size or boolean,
 * and fall back to a default when the value is absent, unparseable or below a minimum. The string
 * helpers split query strings, collect numbered name/value pairs and add short-name aliases.
 * Logging is gated per call by a non-null logger and the jiLogManager server-init tracing flag; no
 * state is kept between calls.
 */
package ji.server.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;
import ji.server.util.cl.jiPropertyBaseUtil;
import ji.streamer.servlet.SizeUnitByte;
import ji.streamer.servlet.SizeUnitTime;
import ji.util.jiCaseInsensitivePropertyMap;
import ji.util.jiNameValue;
import ji.util.jiPropertyMap;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * This class provides utility methods to assist with retrieving property values that can be set from
 * a user friendly properties file.
 */
public final class jiPropertyUtil extends jiPropertyBaseUtil
{
    /** The property key under which the path of the loaded properties file is stored */
    public static final String PROPS_FILE_KEY = "__propsFile__";

    /**
     * The private constructor keeps other classes from creating instances; the static members are
     * used through the class name.
     */
    private jiPropertyUtil()
    {
    }

    /**
     * Loads property values from the property file as specified by the "propertiesFilePath" init-param
     * for the servlet. If no properties path is defined (and the config is not hosted), or if
     * "forceUseWebXml" is "true", the init parameters are also copied into the properties.
     * @param props Object to receive all properties
     * @param params Object used to access the servlet init parameters
     * @param context Object used to reference the servlets files (web.xml for example)
     * @param servletName The servlet name
     * @param configFileType The servlet name + the string type in the sentence "<type> configuration file"
     * @param logger For outputting messages
     * @throws PropertyLoadException Error loading properties
     * @see jiProperties
     */
    public static void retrieveProperties(jiProperties props, jiParameterConfig params,
                                          ServletContext context, String servletName, String configFileType,
                                          jiLogger logger, String servletInfo)
        throws PropertyLoadException
    {
        URL propsFileURL = null;
        // A null path means no properties file is read, and it is also one of the conditions that
        // decides whether init parameters are copied at the end of this method.
        String propertiesPath = ServletPathUtil.getPropertiesPath(params, servletName, configFileType,
                                                                  context, logger);
        // Trace messages need both a logger and server-init tracing, so a null logger is allowed
        // throughout this method.
        boolean doTrace = ((logger != null) && (jiLogManager.isServerInitTracing()));
        if (propertiesPath != null)
        {
            // Read properties from properties file
            try
            {
                // A WorkingDirectoryException is wrapped so that callers only need to handle
                // PropertyLoadException.
                propsFileURL = ServletPathUtil.resolveConfigPathURL(propertiesPath, context, logger, true, true, "Property file");
            }
            catch (WorkingDirectoryException we)
            {
                throw new PropertyLoadException("Cannot retrieve property file", we);
            }
            
            // The configured path string is recorded, not the resolved URL, and it is recorded
            // even when the URL cannot be resolved.
            props.setProperty(PROPS_FILE_KEY, propertiesPath);

            // A null URL only produces a trace message, not an exception, so startup continues
            // with whatever the init-parameter step below supplies.
            if (propsFileURL != null)
            {
                InputStream in = null;

                if (doTrace)
                    logger.log("Loading properties from " + propsFileURL.toString());
                try
                {
                    in = propsFileURL.openStream();
                    // Any failure from openStream or load falls into one of the two catch clauses
                    // below and becomes a PropertyLoadException carrying the URL in its message.
                    props.load(in);
                }
                catch (FileNotFoundException fe)
                {
                    // FileNotFoundException has to be caught before the general Exception clause,
                    // because Java rejects a subclass catch that follows its superclass.
                    String err = "Could not find properties configuration file at " + propsFileURL.toString();
                    throw new PropertyLoadException(err, fe);
                }
                catch (Exception e)
                {
                    String err = "Error reading properties configuration file at " + propsFileURL.toString() + " " 
                                 + e.getMessage();
                    throw new PropertyLoadException(err, e);
                }
                finally
                {
                    // The stream is closed whether or not loading succeeded; a failure in close is
                    // ignored so it cannot replace the load result or the exception already being
                    // thrown.
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException ig)
                        {
                        }
                    }
                }
            }
            else
            {
                if (doTrace)
                    logger.log("Unable to determine the location of the " + configFileType + " file");
            }
        }

        // Init parameters are copied when there is no properties path on a non-hosted config, or
        // when forceUseWebXml is exactly "true" (String.equals, so case-sensitive). When the path
        // is null and the config is hosted, nothing is loaded. Because this step runs after the
        // file load, each init parameter is set after any file entry with the same name.
        if ((!params.isHosted() && (propertiesPath == null)) || ("true".equals(params.getInitParameter("forceUseWebXml"))))
        {
            // Read properties from the init parameters
            if (doTrace)
                logger.log("Properties file path not defined in web.xml. All property values will be retrieved directly from web.xml.");
    
            Enumeration paramNames = params.getInitParameterNames();
            while (paramNames.hasMoreElements())
            {
                String paramName = (String) paramNames.nextElement();
                // Empty parameter names are skipped. A null value from getInitParameter is still
                // passed to setProperty.
                if (!jiBaseUtil.isEmpty(paramName))
                    props.setProperty(paramName, params.getInitParameter(paramName));
            }
        }
    }

    /**
     * Walks the string one segment at a time, where each segment ends at the next '&'. Trace for
     * "a=1&b&c=3": "a" gets "1"; for "b" the '&' at index 5 comes before the '=' at index 7, so
     * "b" gets ""; "c" gets "3". A segment with no name, such as "=x", is skipped. An empty input
     * runs the loop once and returns an empty map. A null input returns Collections.emptyMap(),
     * which cannot be modified.
     */
    public static Map<String, String> processEncodedQueryParameters(String originalDocURL, jiLogger logger)
    {
        // Given a string of the form:
        //
        //     maxnumrows=10&size=full&xml=true&METHOD=SERVLET%20INCLUDE&PROTOCOL=HTTP/1.1&URI=/servlet/ProcessRequestServlet&CONTENT-LENGTH=0&METHOD=SERVLET%20INCLUDE&PROTOCOL=HTTP/1.1&URI=/servlet/ProcessRequestServlet&PATH=&CONTENT-LENGTH=0
        //
        // Returns a map of name/value pairs. Values are not decoded; a repeated name keeps
        // its last value.
        //
        if (originalDocURL == null)
            return Collections.emptyMap();
        
        // Tracing is only checked after the null test, so a null input never touches the logger.
        boolean doTrace = ((logger != null) && (jiLogManager.isServerInitTracing()));
        
        // Because this is a HashMap, the order of the returned pairs does not follow the order in
        // the string.
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        int startIndex = 0;
        int nextIndex = startIndex; // Pointer to the next string to process
        // startIndex is always 0, so endIndex equals the string length.
        int endIndex = startIndex + originalDocURL.length(); // Actual end of the string being parsed
        do
        {
            boolean ampersand = false;
            int valueStart = -1;
            int ampersandIndex = -1;
            int equalIndex = -1;
            int lastStart = nextIndex;
            // Both searches start at the current segment, so the '=' found here may belong to a
            // later segment. The '&' test below decides which case applies.
            int equalSearchIndex = originalDocURL.indexOf('=', lastStart);
            int ampersandSearchIndex = originalDocURL.indexOf('&', lastStart);
            // If the '&' comes before any '=', or there is no '=' at all, this segment has a name
            // and no value. An example is "b" in "b&c=3".
            if ((ampersandSearchIndex != -1) && ((equalSearchIndex == -1) || (equalSearchIndex > ampersandSearchIndex)))
            {
                //
                // ------------ there's a & sign before an = sign, or there no = sign
                //
                // <name>&... : the name has an empty value
                //
                ampersand = true;
                // All three indexes point at the same '&', so the name runs up to it and the value
                // substring is empty.
                equalIndex = ampersandSearchIndex;
                valueStart = ampersandSearchIndex;
                ampersandIndex = ampersandSearchIndex;
            }
            else if (equalSearchIndex != -1)
                equalIndex = equalSearchIndex;
            else
                equalIndex = endIndex;
            //
            // Find the matching '&' that's ends the parameter/values processed.
            //
            if (!ampersand)
            {
                // When no '=' was found and no '&' follows, equalIndex is already endIndex, so the
                // value starts there and is empty. For "x" the result is x = "".
                valueStart = (equalIndex < endIndex) ? equalIndex + 1 : endIndex;
                ampersandIndex = originalDocURL.indexOf('&', valueStart);
                if (ampersandIndex == -1)
                {
                    // ------------ there's no ampersand
                    ampersandIndex = endIndex;
                }
            }
            
            // nextIndex moves past the '&'. With no '&' left it becomes endIndex + 1, which ends
            // the loop. A trailing "&" also ends the loop without adding an empty pair.
            nextIndex = ampersandIndex + 1; // Kickoff search on the next processing call, jump past the ampersand
            //
            // Found the name, now store the name/value
            //
            if (equalIndex > lastStart)
            {
                // Extract the parameter name/value pair.
                String pName = originalDocURL.substring(lastStart, equalIndex);
                // The value is taken raw, so a value containing '=' keeps it. For "k=a=b" the
                // value is "a=b".
                String pValue = originalDocURL.substring(valueStart, ampersandIndex);
                if (doTrace)
                    logger.log("Retrieved name=" + pName + ", value=" + pValue + " from originalDocURL");
                // A repeated name overwrites the earlier value.
                nameValuePairs.put(pName, pValue);
            }
            //
            // Continue to process the remaining string, see if there is anything else to extract
            //
        }
        while (nextIndex < endIndex);
        return nameValuePairs;
    }
    
    /**
     * Returns default_val if the map is null, the lower-cased key is absent, the value is not a
     * String or a non-empty String[], it does not parse as an int, or it is below minVal. Values
     * equal to minVal are accepted. Example: with minVal 1 and default_val 10, "0" gives 10 and
     * "1" gives 1. Integer.parseInt does not trim, so " 5" gives the default. Parse errors are
     * logged whenever a logger exists; the other messages need tracing.
     */
    public static int getInt (Map paramsMap, String key, int default_val, String defaultLoggingSuffix,
                              int minVal, jiLogger logger )
    {
        Object paramX;
        int retVal = default_val;
        boolean doTrace = ((logger != null) && (jiLogManager.isServerInitTracing()));
        if (defaultLoggingSuffix == null)
            defaultLoggingSuffix = "";

        if (paramsMap != null)
        {
            if ((paramX = paramsMap.get(jiBaseUtil.toLowerCase(key))) instanceof String[])
            {
                // An empty String[] stays an array, so it fails the String check below and takes
                // the default branch.
                String [] arg1Array = (String []) paramX;
                if (arg1Array.length > 0)
                    paramX = arg1Array[ 0 ];
            }

            // A null value counts as absent here. Any other non-String type, such as an Integer,
            // gets the default rather than being converted.
            if ((paramX == null) || (paramX instanceof String))
            {
                String paramXVal = (String)paramX;
                if (paramXVal != null)
                {
                    try
                    {
                        retVal = Integer.parseInt( paramXVal );
                        // The minimum applies only to parsed values; default_val is returned even
                        // when it is itself below minVal.
                        if (retVal < minVal)
                        {
                            retVal = default_val;
                            if (doTrace)
                                logger.log("Value for " + key + " is too small (make it > " + minVal + "), using default "
                                           + default_val + defaultLoggingSuffix);
                        }
                    }
                    catch (NumberFormatException ex)
                    {
                        retVal = default_val;
                        // This message is logged with any non-null logger, even when tracing is
                        // off, unlike the other messages in this method.
                        if (logger != null)
                            logger.log("Invalid " + key + " specified, using default " + default_val +
                                       defaultLoggingSuffix);
                    }
                }
                else
                {
                    retVal = default_val;
                    if (doTrace)
                        logger.log("No " + key + " specified, using default " + default_val + defaultLoggingSuffix);
                }
            }
            else
            {
                retVal = default_val;
                if (doTrace)
                    logger.log("Configuration map is not made up of name=value String pairs, using default " +
                               default_val + defaultLoggingSuffix);
            }
        }
        else
        {
            retVal = default_val;
            if (doTrace)
                logger.log("No " + key + " specified, using default " + default_val + defaultLoggingSuffix);
        }

        return retVal;
    }
    
    /**
     * Follows getInt's rules for arrays, minimum and defaults, but the map must not be null
     * because get is called on it directly. Double.parseDouble ignores leading and trailing
     * whitespace, so " 2.5" parses as 2.5.
     */
    public static double getDouble (Map paramsMap, String key, double default_val, String defaultLoggingSuffix,
                                    double minVal, jiLogger logger )
    {
        Object paramX;
        double retVal = default_val;
        if (defaultLoggingSuffix == null)
            defaultLoggingSuffix = "";

        // The key is lower-cased before lookup, so the map is expected to hold lower-case keys.
        paramX = paramsMap.get(jiBaseUtil.toLowerCase(key));

        boolean doTrace = ((logger != null) && (jiLogManager.isServerInitTracing()));
            
        if (paramX instanceof String[])
        {
            String [] arg1Array = (String []) paramX;
            if (arg1Array.length > 0)
                paramX = arg1Array[ 0 ];
        }

        if ((paramX == null) || (paramX instanceof String))
        {
            String paramXVal = (String)paramX;
            if (paramXVal != null)
            {
                try
                {
                    retVal = Double.parseDouble(paramXVal);
                    if (retVal < minVal)
                    {
                        retVal = default_val;
                        if (doTrace)
                            logger.log("Value for " + key + " is too small (make it > " + minVal + "), using default " 
                                       + default_val + defaultLoggingSuffix);
                    }
                }
                catch (NumberFormatException ex)
                {
                    retVal = default_val;
                    if (logger != null)
                        logger.log("Invalid " + key + " specified, using default " + default_val + defaultLoggingSuffix);
                }
            }
            else
            {
                retVal = default_val;
                if (doTrace)
                    logger.log("No " + key + " specified, using default " + default_val + defaultLoggingSuffix);
            }
        }
        else
        {
            retVal = default_val;
            if (doTrace)
                logger.log("Configuration map is not made up of name=value String pairs.");
        }

        return retVal;
    }
 
    /**
     * Same flow as getDouble but uses Long.parseLong, which rejects surrounding whitespace and
     * values outside the long range. Both of those give default_val. The map must be non-null.
     */
    public static long getLong (Map paramsMap, String key, long default_val, String defaultLoggingSuffix, long minVal, jiLogger logger)
    {
        Object paramX;
        long retVal = default_val;
        if (defaultLoggingSuffix == null)
            defaultLoggingSuffix = "";

        paramX = paramsMap.get(jiBaseUtil.toLowerCase(key));

        boolean doTrace = ((logger != null) && (jiLogManager.isServerInitTracing()));
            
        if (paramX instanceof String[])
        {
            String [] arg1Array = (String []) paramX;
            if (arg1Array.length > 0)
                paramX = arg1Array[ 0 ];
        }

        if ((paramX == null) || (paramX instanceof String))
        {
            String paramXVal = (String)paramX;
            if (paramXVal != null)
            {
                try
                {
                    retVal = Long.parseLong(paramXVal);
                    if (retVal < minVal)
                    {
                        retVal = default_val;
                        if (doTrace)
                            logger.log("Value for " + key + " is too small (make it > " + minVal + "), using default " 
                                       + default_val + defaultLoggingSuffix);
                    }
                }
                catch (NumberFormatException ex)
                {
                    retVal = default_val;
                    if (logger != null)
                        logger.log("Invalid " + key + " specified, using default " + default_val + defaultLoggingSuffix);
                }
            }
            else
            {
                retVal = default_val;
                if (doTrace)
                    logger.log("No " + key + " specified, using default " + default_val + defaultLoggingSuffix);
            }
        }
        else
        {
            retVal = default_val;
            if (doTrace)
                logger.log("Configuration map is not made up of name=value String pairs.");
        }

        return retVal;
    }

    /**
     * The value is trimmed, then "yes", "true" or "1" in any case gives true. Every other value,
     * including null, "on" and "", gives false.
     */
    public static boolean isTrue (String value)
    {
        if (value != null)
        {
            value = value.trim();
            if ((value.length() > 0)
                && ((value.equalsIgnoreCase("yes")) || (value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("1"))))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns milliseconds. A plain number in the map is in the given unit, and minVal is scaled
     * by the unit before comparing. default_val is in the given unit: it is converted
     * to milliseconds whenever it is returned, whether the key is absent or empty or the value is
     * rejected as too small or invalid.
     */
    public static long getTime (Map paramsMap, boolean showUsingDefaultMsg, String key, long default_val,
                                SizeUnitTime defaultLoggingUnitObj, long minVal, jiLogger logger)
    {
        Object paramX;
        long retVal = default_val;
        boolean doTrace = ((logger != null) && (jiLogManager.isServerInitTracing()));

        // Any non-null value is turned into text with toString(), so non-String values are parsed
        // through their string form. A null or empty result takes the default branch.
        if (paramsMap != null)
        {
            paramX = paramsMap.get(jiBaseUtil.toLowerCase(key));

            String paramXVal = null;
            if (paramX != null)
                paramXVal = paramX.toString();
            if ((paramXVal != null) && (paramXVal.length() > 0))
            {
                try
                {
                    // First see if it's just a number
                    try
                    {
                        // A bare number is in the caller's unit. Text with a unit suffix fails
                        // parseLong and goes to SizeUnitTime.parseValue instead.
                        retVal = Long.parseLong(paramXVal); // If there are units specified, this will throw a NumberFormatException
                        if (doTrace)
                            logger.log("No units specified for " + key + ", using default " + defaultLoggingUnitObj.getShortName());
                        // Example: if the unit's getMilliseconds() is 1000, "30" becomes 30000.
                        retVal *= defaultLoggingUnitObj.getMilliseconds();
                    }
                    catch (NumberFormatException ex)
                    { 
                        // An unparseable string throws IllegalArgumentException from here, which
                        // the outer catch turns into the converted default.
                        retVal = SizeUnitTime.parseValue(paramXVal);
                    }

                    // minVal is scaled by the same factor so both sides are in milliseconds.
                    // Example: with factor 1000 and minVal 5, a value of "3" (3000) is below 5000
                    // and gives the converted default.
                    if (retVal < (minVal * defaultLoggingUnitObj.getMilliseconds()))
                    {
                        retVal = defaultLoggingUnitObj.toMilliseconds(default_val);
                        if (doTrace)
                            logger.log("Value for " + key + " is too small (make it > " + minVal + defaultLoggingUnitObj.getShortName() + "), using default " 
                                       + default_val + defaultLoggingUnitObj.getShortName());
                    }
                    else
                    {
                        if (doTrace)
                            logger.log("Using " + paramXVal  + " as value for " + key);
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    // NumberFormatException from the plain-number attempt is already handled
                    // inside, so this catch only sees failures from parseValue.
                    retVal = defaultLoggingUnitObj.toMilliseconds(default_val);
                    if (logger != null)
                        logger.log("Invalid " + key + " specified, (" + ex.getMessage() + ") using default " 
                                   + default_val + defaultLoggingUnitObj.getShortName());
                }
            }
            else
            {
                // An absent, null or empty value, like a null map below, returns default_val
                // converted by toMilliseconds.
                retVal = default_val;
                if (showUsingDefaultMsg)
                {
                    if (doTrace)
                        logger.log("No " + key + " specified, using default " + default_val + defaultLoggingUnitObj.getShortName());
                }
                // The default is converted to milliseconds.
                retVal = defaultLoggingUnitObj.toMilliseconds(retVal);
            }
        }
        else
        {
            retVal = default_val;
            if (showUsingDefaultMsg)
            {
                if (doTrace)
                    logger.log("No " + key + " specified, using default " + default_val + defaultLoggingUnitObj.getShortName());
            }
            retVal = defaultLoggingUnitObj.toMilliseconds(retVal);
        }

        return retVal;
    }

    /**
     * Uses the same lookup with the "No key specified" trace message enabled.
     */
    public static long getTime(Map paramsMap, String key, long default_val, SizeUnitTime defaultLoggingUnitObj, long minVal, jiLogger logger)
    {
        return getTime(paramsMap, true, key, default_val, defaultLoggingUnitObj, minVal, logger);
    }
        
    /**
     * Defaults and minimums are strings parsed like the value. A too-small value is raised to the
     * minimum rather than replaced by the default. A null unit leaves bare numbers unscaled. An
     * unparseable value falls back to default_val, and if default_val also cannot be parsed, its
     * IllegalArgumentException reaches the caller.
     */
    public static long getTime (Map paramsMap, boolean showUsingDefaultMsg, String key, SizeUnitTime defaultLoggingUnitObj,
                                String default_val, String minVal, jiLogger logger)
    {
        Object paramX;
        long retVal = 0;
        boolean isTestVar = false;
        boolean doTrace = ((logger != null) && (jiLogManager.isServerInitTracing()));

        if (paramsMap != null)
        {
            String paramXVal = null;
            paramX = paramsMap.get(jiBaseUtil.toLowerCase(key));
            // Only a String value is used; a String[] or other type is treated as absent and leads
            // to the ".test" lookup.
            if (paramX  instanceof String)
                paramXVal = (String)paramX;

            if (paramXVal == null)
            {
                // The "<key>.test" value is cast to String, so a non-String value there throws
                // ClassCastException. A non-empty test value skips the minimum check below.
                paramXVal = (String)paramsMap.get(jiBaseUtil.toLowerCase(key + ".test"));
                if (!jiBaseUtil.isEmpty(paramXVal))
                    isTestVar = true;
            }

            if (!jiBaseUtil.isEmpty(paramXVal))
            {
                try
                {
                    // First see if it's just a number
                    try
                    {
                        retVal = Long.parseLong(paramXVal); // If there are units specified, this will throw a NumberFormatException
                        if (defaultLoggingUnitObj == null)
                        {
                            if (doTrace)
                                logger.log("No units specified for " + key + ", " + retVal + " using " + SizeUnitTime.MILLISECONDS.getShortName());
                        }
                        else
                        {
                            if (doTrace)
                                logger.log("No units specified for " + key + ", " + retVal + " using default " + defaultLoggingUnitObj.getShortName());
                            // Example: with a unit whose getMilliseconds() is 1000, "2" becomes
                            // 2000. With a null unit, "2" stays 2.
                            retVal *= defaultLoggingUnitObj.getMilliseconds();
                        }
                    }
                    catch (NumberFormatException ex)
                    { 
                        // Text with units is parsed with a null unit, so the unit must come from
                        // the text itself.
                        retVal= SizeUnitTime.parseValue(paramXVal, null);
                    }
                    
                    // Test values are not checked against the minimum
                    if (!isTestVar)
                    {
                        long minTimeVal = 0;
                        try
                        {                    
                            // minVal is read like the value: a bare number is scaled by the same
                            // unit, and otherwise parseValue is used.
                            minTimeVal = Long.parseLong(minVal);
                            if (defaultLoggingUnitObj == null)
                            {
                                if (doTrace)
                                    logger.log("No units specified for minimum value for " + key + " using " + SizeUnitTime.MILLISECONDS.getShortName());
                            }
                            else
                            {
                                if (doTrace)
                                    logger.log("No units specified for minimum value for " + key + " using " + defaultLoggingUnitObj.getShortName());
                                minTimeVal *= defaultLoggingUnitObj.getMilliseconds();
                            }
                        }
                        catch (NumberFormatException ex)
                        {
                            try
                            {
                                minTimeVal= SizeUnitTime.parseValue(minVal, null);
                            }
                            catch (IllegalArgumentException ex1)
                            { 
                                // An unparseable minimum becomes -1, so any value of -1 or more
                                // passes the check below.
                                minTimeVal = -1;
                            }
                        }        
                        
                        
                        if (retVal < minTimeVal)
                        {
                            if (doTrace)
                                logger.log("Value for " + key + " is too small, using value "
                                           + minTimeVal + " " + SizeUnitTime.getUnitIgnoringValue(minVal));
                            // The value is clamped to the minimum. Example: with minVal "10",
                            // factor 1000 and value "2", the result is 10000 rather than 2000.
                            retVal = minTimeVal;
                        }
                        else
                        {
                            if (doTrace)
                                logger.log("Using " + paramXVal  + " as value for " + key);
                        }
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    if (logger != null)
                        logger.log("Invalid " + key + " specified, (" + ex.getMessage() + ") using default " + default_val);
                    // This call sits outside the try, so an invalid default_val throws out of the
                    // method.
                    retVal = SizeUnitTime.parseValue(default_val, null);
                }
            }
            else
            {
                if (showUsingDefaultMsg)
                {
                    if (doTrace)
                        logger.log("No " + key + " specified, using default " + default_val);
                }
                // A missing or empty value, or a null map below, also returns the parsed default,
                // and the minimum is not applied to it.
                retVal= SizeUnitTime.parseValue(default_val, null);
            }
        }
        else
        {
            if (showUsingDefaultMsg)
            {
                if (doTrace)
                    logger.log("No " + key + " specified, using default " + default_val);
            }
            retVal= SizeUnitTime.parseValue(default_val, null);
        }

        return retVal;
    }

    /**
     * Uses the same lookup with the "No key specified" trace message enabled.
     */
    public static long getTime (Map paramsMap, String key, SizeUnitTime defaultLoggingUnitObj,
                                String default_val, String minVal, jiLogger logger)
    {
        return getTime(paramsMap, true, key, defaultLoggingUnitObj, default_val, minVal, logger);
    }

    /**
     * Returns the value for the given key. If the key is not in the paramsMap, the leading part of the key up to
     * and including the first delimiter is removed and the shortened key is looked up, repeating until a value
     * is found or no delimiter remains. If nothing is found, defaultValue is returned.
     *
     * @param paramsMap Map containing the property map
     * @param key Property name.
     * @param defaultValue value to return if no match is found
     * @param delim Delimiter between prefix and suffix
     * @return String property value or defaultValue if not found.
     */
    public static String getStringWithFallback (Map paramsMap, String key, String defaultValue, String delim)
    {
        // Trace with delim ".": "a.b.c" is tried, then "b.c", then "c", and the first non-null
        // result wins. Only one character past the delimiter's start is removed, so with a
        // multi-character delim the shortened key keeps the delimiter's remaining characters.
        String retValue = getString(paramsMap, key, null);
        if (retValue == null)
        {
            int i;
            i = key.indexOf(delim);
            // The length test stops before an empty key would be tried. For "a." the loop does not
            // run and defaultValue is returned.
            while ((retValue == null) && (i != -1) && (key.length() > (i + 1)))
            {
                // Remove the leading segment of key
                key = key.substring(i + 1);
                // Search for this key
                retValue = getString(paramsMap, key, null);
                // No default is passed above, so a null result means this shortened key is absent
                // and the next one is tried.
                if (retValue != null)
                {
                    break;
                }
                i = key.indexOf(delim);
            }
        }

        // If no match was found for any key use the defaultValue
        if (retValue == null)
            retValue = defaultValue;

        return retValue;
    }

    /**
     * Given a map of values, a key, and a default boolean value, will return a boolean based
     * upon whether the key is found in the Map and what the value is. This method accepts
     * both String and String []'s as values in the map.
     * 
     * @param map Map containing the property map
     * @param key The key in the map containing the property to look for
     * @param defaultValue Return value if key is not found in the Map
     * @return value of the property as a boolean.
     */
    public static boolean getBoolean (Map<String, Object> map, String key, boolean defaultValue)
    {
        // check starts false, but every path that does not reach a String or String[] returns
        // defaultValue directly.
        boolean check = false;
        Object obj = null;
        if (map != null)
        {
            obj = map.get(jiBaseUtil.toLowerCase(key));
            if (obj != null)
            {
                if (obj instanceof String)
                {
                    // A present but unrecognised string returns false, not defaultValue. For
                    // example, "maybe" gives false even when defaultValue is true.
                    check = isTrue((String)obj);
                }
                else if ((obj instanceof String[]) && (((String[])obj).length > 0))
                {
                    // Only the first element of a non-empty String[] is read. An empty array falls
                    // through to the defaultValue return below.
                    check = isTrue(((String[])obj)[0]);
                }
                else
                {
                    return defaultValue;
                }
            }
            else
            {
                return defaultValue;
            }
        }
        else
        {
            return defaultValue;
        }

        return (check);
    }

    public static long getSize ( Map<String, Object> paramsMap, String key, SizeUnitByte defaultLoggingUnitObj,
                                 String default_val, String minVal, jiLogger logger)
    {
        // getString is called with a null default, so a missing key reaches the next method as
        // null and takes its default branch.
        String paramXVal = getString(paramsMap, key, null);
        return getSize(key, paramXVal, defaultLoggingUnitObj, default_val, minVal, logger);
    }

    /**
     * The value, the minimum and the default are all parsed with SizeUnitByte.parseValue using the
     * same unit. A value below the minimum is raised to the minimum. A null or empty value returns
     * the parsed default.
     */
    public static long getSize (String key, String paramXVal, SizeUnitByte defaultLoggingUnitObj,
                                String default_val, String minVal, jiLogger logger)
    {
        long retVal = 0;
        boolean doTrace = ((logger != null) && (jiLogManager.isServerInitTracing()));

        if (!jiBaseUtil.isEmpty(paramXVal))
        {
            try
            {
                retVal= SizeUnitByte.parseValue(paramXVal, defaultLoggingUnitObj);
                // minVal is parsed inside the try, so an unparseable minimum also leads to the
                // default path with an "Invalid" message.
                long minByteVal = SizeUnitByte.parseValue(minVal, defaultLoggingUnitObj);
                if (retVal < minByteVal)
                {
                    // Clamping, not default: a value below minVal becomes minByteVal.
                    retVal = minByteVal;
                    if (doTrace)
                        logger.log("Value for " + key + " is too small, using value "
                                   + minByteVal + " " + SizeUnitByte.getUnitIgnoringValue(minVal));
                }
                else
                {
                    if (doTrace)
                        logger.log("Using " + paramXVal  + " as value for " + key);
                }
            }
            catch (IllegalArgumentException ex)
            {
                if (logger != null)
                    logger.log("Invalid " + key + " specified, (" + ex.getMessage() + ") using default " + default_val);
                // Parsed outside the try, so an invalid default_val throws its
                // IllegalArgumentException to the caller.
                retVal = SizeUnitByte.parseValue(default_val, defaultLoggingUnitObj);
            }
        }
        else
        {
            if (doTrace)
                logger.log("No " + key + " specified, using default " + default_val);
            retVal= SizeUnitByte.parseValue(default_val, defaultLoggingUnitObj);
        }

        return retVal;
    }
    
    /**
     * Unlike the static getSize, this is an instance method, a too-small value returns default_val
     * instead of the minimum, and default_val and minVal are plain numbers that are not passed
     * through parseValue.
     */
    public long getSize(Properties props, String key, long default_val, SizeUnitByte defaultLoggingUnitObj, long minVal, jiLogger logger)
    {
        // Properties.getProperty is queried with the lower-cased key. A missing key and an empty
        // value both give default_val.
        String paramXVal = props.getProperty(jiBaseUtil.toLowerCase(key));
        long retVal = default_val;
        boolean doTrace = ((logger != null) && (jiLogManager.isServerInitTracing()));

        if ((paramXVal != null) && (paramXVal.length() > 0))
        {
            try
            {
                retVal= SizeUnitByte.parseValue(paramXVal, defaultLoggingUnitObj);
                
                // The parsed result is compared directly with minVal, with no unit scaling of
                // minVal.
                if (retVal < minVal)
                { 
                    retVal = default_val;
                    if (doTrace)
                        logger.log("Value for " + key + " is too small (make it > " + minVal + "), using default " 
                                   + default_val + defaultLoggingUnitObj.getShortName());
                }
                else
                {
                    if (doTrace)
                        logger.log("Using " + paramXVal  + " as value for " + key);
                }
            }
            catch (IllegalArgumentException ex)
            {
                retVal = default_val;
                if (logger != null)
                    logger.log("Invalid " + key + " specified, (" + ex.getMessage() + ") using default " + default_val + defaultLoggingUnitObj.getShortName());
            }
        }
        else
        {
            retVal = default_val;
            if (doTrace)
                logger.log("No " + key + " specified, using default " + default_val + defaultLoggingUnitObj.getShortName());
        }

        return retVal;
    }

    /**
     * Keys are used exactly as given, not lower-cased. Example with "name" and "value": {name=a,
     * value=b, name1=c, value1=d, name3=e, value3=f} gives [(a,b), (c,d)]. name2 is missing, so
     * name3 is never read. Values must be Strings, or the casts throw ClassCastException. Calling
     * this with a null map throws NullPointerException.
     */
    public static List<jiNameValue> getPairedValues(Map paramsMap, String key1, String key2)
    {
        List<jiNameValue> list = new ArrayList<jiNameValue>();
        int cnt = 1;
        String nameVal1 = null;
        String nameVal2 = null;

        // Validates the unnumbered pair; throws if the second half is missing
        getNameValue(paramsMap,key1,key2);

        // If the unnumbered key1 maps to null, no pair is added and no exception is thrown.
        if(paramsMap.containsKey(key1))
        {
            nameVal1 = (String)paramsMap.get(key1);
            nameVal2 = (String)paramsMap.get(key2);
            if(nameVal1 != null && nameVal2 !=null)
            {
                list.add(new jiNameValue(nameVal1, nameVal2));
            }
        }
        
        // The number is appended to each base key, so key1 "name" is followed by "name1", "name2",
        // and so on, starting at 1.
        while(paramsMap.containsKey(key1+cnt))
        {
            // A null result only occurs when the numbered key maps to null, and it ends the scan.
            // A missing partner value throws instead.
            jiNameValue val = getNameValue(paramsMap, key1+cnt, key2 + cnt);
            
            if(val!=null)
                list.add(val);
            else
                break;
                
            ++cnt;
        }

        return list;
    }

    /**
     * Returns null when key1 is absent or maps to null. Throws IllegalArgumentException when key1
     * has a value but key2 is absent or null.
     */
    private static jiNameValue getNameValue(Map paramsMap, String key1, String key2)
    {
        jiNameValue val = null;
        String nameVal1 = null;
        String nameVal2 = null;
        if(paramsMap.containsKey(key1))
        {
            nameVal1 = (String)paramsMap.get(key1);
            nameVal2 = (String)paramsMap.get(key2);
            if(nameVal1 != null && nameVal2 != null)
            {
                val = new jiNameValue(nameVal1, nameVal2);
            }
            else if (nameVal1 != null && nameVal2 == null)
            {
                throw new IllegalArgumentException("Missing parameter pair: " + key1 + " found, but not " + key2);
            }
        }
    
        return val;
    }

    public static jiCaseInsensitivePropertyMap flattenProperties(jiPropertyMap inProperties)
    {
        // Return a case-insensitive map that also gives access to objects in inProperties via the part of
        // the key after the first period, unless that short name is already present.
        jiCaseInsensitivePropertyMap props = new jiCaseInsensitivePropertyMap(inProperties);

        // Aliases are added in inProperties' iteration order, and an alias is never written over
        // an existing entry in props. When two long keys share a short name, the first one visited
        // keeps it.
        for(Map.Entry<String, Object> entry : inProperties.entrySet())
        {
            String key = entry.getKey();
            if(key == null)
                continue;
            // Only the first period counts: "a.b.c" gives the alias "b.c", not "c". Keys without a
            // period get no alias.
            int n = key.indexOf('.');
            if(n < 0)
                continue; // no period
            // A key ending in a period, such as "a.", produces an empty alias.
            String shortName = key.substring(n + 1);
            // A short name already present in props keeps its own value. For example, "port" is
            // not replaced by the value of "server.port".
            if(props.containsKey(shortName))
                continue; // already is
            props.put(shortName, entry.getValue());
        }

        return props;
    }
}
