package valritor.util;

import java.util.Locale;

import valritor.logging.jiLogManager;

/**
 * Basic utility methods for getting information about the system this program is running on.
 */
public class jiSystemInfoBaseUtil {

    private static String javaVendor = null;
    private static Boolean isMacOSX = null;
    private static Boolean isMacOS = null;
    private static String osNameLower;
    /**
     * Computed once at class load; later changes to os.name are not seen.
     */
    private static boolean isWindows = jiSystemInfoBaseUtil.isOSName("windows");

    /**
     * This method wraps the System.getProperty() method call with a call to
     * try/catch to handle runtime exceptions
     *
     * @param nm property name
     * @return requested property or null if not found
     */
    public static final String getProperty(String nm) {
        // System.getProperty can throw, for example under a security manager; that case is
        // reported as null.
        try {
            return System.getProperty(nm);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Convenience method for getting the lower case string of the os.name property
     *
     * @return the lower case string of the os.name property or null if not found
     */
    public static final String getOperatingSystemLowerCaseStr() {
        // Cached after the first lookup that yields a value; a null result is looked up again on
        // the next call.
        if (osNameLower == null) {
            osNameLower = jiSystemInfoBaseUtil.getProperty("os.name");
            if (osNameLower != null) {
                // Locale.ENGLISH keeps the lower-casing independent of the default locale, so the
                // substring checks below behave the same everywhere.
                osNameLower = osNameLower.toLowerCase(Locale.ENGLISH);
            }
        }
        return osNameLower;
    }

    /**
     * @param osNameSubStrLowerCase is lower case expected substring to check the data for
     * @return true if the os name property contains the specified string
     */
    protected static final boolean isOSName(String osNameSubStrLowerCase) {
        // Any failure reading the name is logged and treated as not matching.
        boolean isOS = false;
        try {
            String str = jiSystemInfoBaseUtil.getOperatingSystemLowerCaseStr();
            if (str != null) {
                if (str.indexOf(osNameSubStrLowerCase) >= 0) {
                    isOS = true;
                }
            }
        } catch (Exception e) {
            jiLogManager.handleException(null, e);
        }
        return isOS;
    }

    /**
     * Convenience method for determining if the operating system is Windows based. <br>
     *
     * @return true if the operating system is believed to be Windows based
     */
    public static final boolean isWindows() {
        return isWindows;
    }

    /**
     * Convenience method for getting the java vendor property.
     *
     * @return the java.vendor property or null if none was found
     */
    public static final String getJavaVendor() {
        if (javaVendor == null) {
            javaVendor = jiSystemInfoBaseUtil.getProperty("java.vendor");
        }
        return javaVendor;
    }

    /**
     * Convenience method for getting the browser name from the system property 'browser'.
     *
     * @return browser if set as system property 'browser', otherwise null
     */
    public static final String getBrowser() {
        String str = null;

        try {
            str = jiSystemInfoBaseUtil.getProperty("browser");
        } catch (Exception ee) {
            str = "";
        }
        return str;
    }

    /**
     * Convenience method for determining whether the java platform is running on Mac OS/X
     *
     * @param commentForIssues may be null or may be used as a comment in the
     *                         logging if exceptions occur
     * @return true if the java system property reports us to be running on Mac OS/X
     */
    public static final boolean isMacOSX(final String commentForIssues) {
        // The result is cached only once the OS name has been read; while it is null every call
        // tries again and returns false.
        if (jiSystemInfoBaseUtil.isMacOSX == null) {
            try {
                String str = jiSystemInfoBaseUtil.getOperatingSystemLowerCaseStr();
                if (str != null) {
                    // Matches the lower-cased os.name against the two substrings shown.
                    jiSystemInfoBaseUtil.isMacOSX = (str.indexOf("os.name") >= 0) || (str.indexOf("mac os x") >= 0);
                }
            } catch (Exception e) {
                jiLogManager.handleException(commentForIssues, e);
            }
        }
        return (jiSystemInfoBaseUtil.isMacOSX == null) ? false : jiSystemInfoBaseUtil.isMacOSX;
    }

    /**
     * Convenience method for determining whether the java platform is running on Mac OS.
     *
     * @param commentForIssues may be null or may be used as a comment in the
     *                         logging if exceptions occur
     * @return true if the java system property reports us to be running  Mac OS
     */
    public static final boolean isMacOS(final String commentForIssues) {
        if (jiSystemInfoBaseUtil.isMacOS == null) {
            try {
                String str = jiSystemInfoBaseUtil.getOperatingSystemLowerCaseStr();
                if (str != null) {
                    // Either spelling, with or without the space, counts as Mac OS.
                    jiSystemInfoBaseUtil.isMacOS = (str.indexOf("macos") >= 0) || (str.indexOf("mac os") >= 0);
                }
            } catch (Exception e) {
                jiLogManager.handleException(commentForIssues, e);
            }
        }
        return (jiSystemInfoBaseUtil.isMacOS == null) ? false : jiSystemInfoBaseUtil.isMacOS;
    }
}
