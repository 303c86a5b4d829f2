package ji.server.util;

import java.net.URLDecoder;
import java.net.URLEncoder;

import valritor.util.jiStringReplacer;
import valritor.util.jiVersionBaseUtils;

/**
 * Server side utility methods.
 */
public class jiServerBaseUtil
{
    /**
     * This will encode a given string according to the rules of URL encoding,
     * using the platform default encoding.
     * 
     * @param inVal string to be encoded
     * @return Encoded string
     */
    public static final String encodeURL(String inVal)
    {
        return URLEncoder.encode(inVal);
    }

    /**
     * This will decode a given string according to the rules of URL decoding,
     * using the platform default encoding.
     * 
     * @param inVal string to be decoded
     * @return Decoded string
     */
    public static final String decodeURL(String inVal)
    {
        return URLDecoder.decode(inVal);
    }

    /**
     * This will decode a given string according to the rules of URL decoding.
     * This method allows for + in the source string to be preserved and not turned into a space.
     * 
     * @param s string to be decoded
     * @return Decoded string
     */
    public static final String decodeURLWithPlus(String s)
    {
        // The '+' is escaped first so decode keeps it as a literal '+' instead of a space. For
        // example, "a+b%20c" becomes "a+b c".
        String msg = jiStringReplacer.replace(s, "+", "%2B");
        msg = URLDecoder.decode(msg);
        return msg;
    }

    /**
     * Checks that className's version matches ji.server.jiv2. When jiv2 cannot be loaded, the
     * check passes without doing anything. A missing className or a version mismatch throws
     * Exception naming jarName.
     */
    public static final void validateClassVersionNumber(String className, String jarName) throws Exception
    {
        Class class1 = null;
        Class class2 = null;

        try
        {
            // Any failure to load this class ends the validation, not only a missing class.
            class2 = Class.forName("ji.server.jiv2");
        }
        catch (Exception e)
        {
            // jiv2 is not present, nothing to validate against
            return;
        }

        try
        {
            class1 = Class.forName(className);
        }
        catch (Exception e)
        {
            throw new Exception("Cannot find jar " + jarName + " on the class path when attempting to validate " + className, e);
        }

        if (!jiVersionBaseUtils.matchVersion(class2, class1))
        {
            String jiv2Version = jiVersionBaseUtils.getFullVersionStr(class2);
            String classVersion = jiVersionBaseUtils.getFullVersionStr(class1);

            throw new Exception("Wrong version of " + jarName + " (" + classVersion + "). The version should be " + jiv2Version + ".");
        }
    }
}
