package valritor.util;

import java.lang.reflect.Field;

import valritor.logging.jiLogManager;

/**
 * Utility class for looking at software version information stored in public static
 * fields of a versioning class: <b>f</b> is the full user display version,
 * <b>u</b> is the user display version and <b>b</b> is the internal build number.
 * <p>Older versioning classes store each version part in integer fields <b>v</b>1
 * etc; these are used when the newer fields are not available.
 * </p>
 * <p>This information is also used to decide whether a particular version is
 * a debug version.
 * </p>
 */
public class jiVersionBaseUtils {

    /**
     * Name of the jiStartv2 class containing version info.
     */
    public static final String ACM_VERSION_CLASS = "start.jiStartv2";
    /**
     * Name of the jiv2 class containing version info.
     */
    public static final String GALRANIX0_VERSION_CLASS = "ji.res.jiv2";
    /**
     * Name of the server jiv2 class containing version info.
     */
    public static final String SERVER_VERSION_CLASS = "ji.server.jiv2";
    /**
     * Constant for the number of internal version numbers present in version numbering schemes.
     */
    public static final int NUM_FULL_VERSION_PARTS = 6;
    /**
     * The string used for none.
     */
    private static String FULL_NONVERSION_STR = null;
    /**
     * Constant for the number of important version numbers present in version numbering schemes for display.
     */
    public static final int NUM_DISPLAYABLE_VERSION_PARTS = 4;
    /**
     * String used for none.
     */
    private static String DISPLAYABLE_NONVERSION_STR = null;
    /**
     * Array of nonversions.
     */
    private static int[] DISPLAYABLE_NONVERSION_ARRAY = null;

    /**
     * Determine whether the versioning class describes a debug version. A stored
     * internal build number of 0 means debug; without a build number the old style
     * version parts are checked instead.
     *
     * @param versioningClass Class information containing versioning information
     * @return true if the information indicates a debug version, false otherwise
     */
    public static final boolean isDebugVersion(Class versioningClass) {
        // A stored build number b takes precedence; b == 0 marks a debug build.
        try {
            int num = getStoredInternalBuildNumber(versioningClass);

            if (num != 0) {
                return false;
            }
            return true;
        } catch (jiVersionBaseUtils.jiVersionException e) {
            jiLogManager.handleException("internal", e);
        }

        // Without b, the old style parts decide: all zero means debug.
        try {
            return isOldStyleDebugVersion(jiVersionBaseUtils.getOldStyleVersionIntArrayFromCode(versioningClass, jiVersionBaseUtils.NUM_FULL_VERSION_PARTS));
        } catch (jiVersionBaseUtils.jiVersionException e1) {
            jiLogManager.handleException("internalold", e1);
        }
        // no usable version information: treat as debug
        return true;
    }

    /**
     * Return true if all the elements in the array are 0.  This represents
     * the check of digits in the old style internal version numbers.
     *
     * @param ver array of integers
     * @return true if the array represents a debug or development version.
     */
    public static final boolean isOldStyleDebugVersion(int[] ver) {
        // Summing relies on parts being non-negative; a mix of positive and negative values
        // summing to zero would also count as debug.
        int total = 0;
        for (int i = 0; i < ver.length; i++) {
            total += ver[i];
        }
        return total == 0;
    }

    /**
     * Copy the version parts into a new array with at least the desired number of parts,
     * padding with zeros.
     *
     * @param parts array to have length adjusted
     * @param numParts number of parts required
     * @return a new array with at least the required number of parts
     */
    public static final int[] convertParts(final int[] parts, final int numParts) {

        // The result is never shorter than the input; e.g. {5,2} with 4 parts gives {5,2,0,0},
        // while a 6-part array asked for 4 stays 6 long.
        final int len = (parts.length >= numParts) ? parts.length : numParts;
        final int copylen = (parts.length < len) ? parts.length : len;
        final int[] ret = new int[len];
        System.arraycopy(parts, 0, ret, 0, copylen);

        return ret;
    }

    /**
     * Get the old style full set of version information embedded in
     * the versioning class.
     * This is a set of version parts as numbers in an arary, with
     * zeroes instead of real values when the value is not defined.
     *
     * @param versioningClass Class information containing versioning information
     * @return an array of int with version information
     * @throws jiVersionException if one of the first three parts could not be read
     */
    public static final int[] getOldStyleVersionIntArrayFromCode(Class versioningClass) throws
            jiVersionBaseUtils.jiVersionException {
        return getOldStyleVersionIntArrayFromCode(versioningClass, jiVersionBaseUtils.NUM_FULL_VERSION_PARTS);
    }

    /**
     * Get the build type stored in the field <b>bt</b> of the versioning class.
     *
     * @param klass Class information containing versioning information
     * @return the build type string, or null if the field does not exist
     * @throws jiVersionException if the field could not be read
     */
    public static final String getVersionBuildTypeFromCode(Class klass) throws
            jiVersionBaseUtils.jiVersionException {
        String rev = null;
        final String name = "bt";
        try {
            Field field = klass.getField(name);
            // The field is static, so the object passed to get is ignored.
            rev = (String) field.get(name);
        } catch (NoSuchFieldException nsfe) {
            // no build type available
        } catch (Exception e) {
            String mesg = "Problem checking version: ";
            if (e.getMessage() != null) {
                mesg += e.getMessage();
            } else {
                mesg += e.getClass().getName();
            }
            throw new jiVersionBaseUtils.jiVersionException(mesg);
        }
        return rev;
    }

    /**
     * Get the old style set of version information embedded in
     * the versioning class.
     * This is a set of version parts as numbers in an arary, with
     * zeroes instead of real values when the value is not defined.
     *
     * @param versioningClass Class information containing versioning information
     * @param numParts the number of parts the version information should have
     * @return an array of int with version information
     * @throws jiVersionException if one of the first three parts could not be read
     */
    private static final int[] getOldStyleVersionIntArrayFromCode(
            Class versioningClass, int numParts) throws jiVersionBaseUtils.jiVersionException {
        int[] ret = new int[numParts];
        for (int i = 0; i < ret.length; i++) {
            try {
                ret[i] = jiVersionBaseUtils.getOldStyleVersionNumberPart(versioningClass, i);
            } catch (jiVersionBaseUtils.jiVersionException e) {
                // Parts v1 to v3 are required; a read failure for them aborts the whole lookup.
                if (i < 3) {
                    throw e;
                }
                // parts from the 4th on are optional
                ret[i] = 0;
            }
        }
        return ret;
    }

    /**
     * Get an int array filled with zeros representing 'none' version information
     *
     * @return number parts info - 0.0.0.0.0.0
     */
    public static final int[] getFullNonVersionArray() {
        return jiVersionBaseUtils.getNonVersionArray(jiVersionBaseUtils.NUM_FULL_VERSION_PARTS);
    }

    /**
     * Get an int array filled with zeros representing 'none' version information
     *
     * @param numberElements number of elements in the array
     * @return zero filled number parts info
     */
    private static final int[] getNonVersionArray(int numberElements) {
        // Java zero-fills new int arrays; the loop only repeats that.
        int ver[] = new int[numberElements];
        for (int i = 0; i < ver.length; ver[i++] = 0) {
            ;
        }
        return ver;
    }

    /**
     * Get a fixed format version String for this software, suitable for sorting.
     *
     * @param klass Class information containing versioning information
     * @return the stored internal build number as nine zero-padded digits, or the
     *         old style fixed format version if no build number is stored
     */
    public static final String getFixedFormatFullVersionStr(Class klass) {
        int bigValue = -1;
        try {
            int num = getStoredInternalBuildNumber(klass);
            // Zero-padded to nine digits so that strings sort in numeric order, e.g. 1234 gives
            // "000001234".
            return String.format("%09d", num);
        } catch (jiVersionBaseUtils.jiVersionException e) {
            jiLogManager.handleException("internal", e);
        }

        return getOldStyleFixedFormatFullVersionStr(klass);
    }

    /**
     * Get a fixed format version String from the old style version parts,
     * of the style 00.00.00.00.00.0.
     *
     * @param klass Class information containing versioning information
     * @return string with version info
     */
    private static String getOldStyleFixedFormatFullVersionStr(Class klass) {
        StringBuffer fmt = new StringBuffer();
        Integer[] ver = new Integer[jiVersionBaseUtils.NUM_FULL_VERSION_PARTS];
        String dot = "";
        // The first five parts get two digits each and the sixth is printed unpadded, e.g.
        // 1.2.3.4.5.6 gives "01.02.03.04.05.6".
        int lim = jiVersionBaseUtils.NUM_FULL_VERSION_PARTS - 1;
        for (int i = 0; i < lim; i++) {
            fmt.append(dot);
            fmt.append("%02d");
            ver[i] = 0;
            try {
                ver[i] = jiVersionBaseUtils.getOldStyleVersionNumberPart(klass, i);
                // The separator is set only after a successful read, so a failing first part makes
                // the next part follow without a dot.
                dot = ".";
            } catch (jiVersionBaseUtils.jiVersionException e) {
                jiLogManager.handleException("internal", e);
            }
        }
        fmt.append(".%d");
        ver[jiVersionBaseUtils.NUM_FULL_VERSION_PARTS - 1] = 0;
        try {
            ver[jiVersionBaseUtils.NUM_FULL_VERSION_PARTS - 1] = jiVersionBaseUtils.getOldStyleVersionNumberPart(klass, jiVersionBaseUtils.NUM_FULL_VERSION_PARTS - 1);
        } catch (jiVersionBaseUtils.jiVersionException e) {
            // last part is optional
        }
        // The cast spreads the array as separate format arguments rather than passing it as one.
        return java.lang.String.format(fmt.toString(), (Object[]) ver);
    }

    /**
     * Get the user display version String for this software.
     *
     * @param klass Class information containing versioning information
     * @return user display version
     */
    public static final String getUserDisplayVersionStr(Class klass) {
        try {
            return jiVersionBaseUtils.getStoredUserVersion(klass);
        } catch (jiVersionBaseUtils.jiVersionException e) {
            jiLogManager.handleException("internal", e);
        }

        return getOldStyleUserDisplayVersionStr(klass);
    }

    /**
     * Get a user display version String from the old style version parts,
     * of the style major.minor[.fix].
     *
     * @param klass Class information containing versioning information
     * @return user display version
     */
    private static String getOldStyleUserDisplayVersionStr(Class klass) {
        int[] num = null;
        int numberNumbers = 0;
        try {
            num = jiVersionBaseUtils.getOldStyleVersionIntArrayFromCode(klass);
            numberNumbers = (num == null) ? 0 : num.length;
        } catch (jiVersionBaseUtils.jiVersionException e) {
            num = jiVersionBaseUtils.getFullNonVersionArray();
            numberNumbers = num.length;
        }

        StringBuffer fmt = new StringBuffer();
        // A failed read of v1 to v3 leaves num as the all-zero 'none' version.
        fmt.append(num[0]);
        fmt.append(".");
        fmt.append(num[1]);

        // The third part is shown only when positive, e.g. 7.1.0 gives "7.1".
        if (num[2] > 0) {
            fmt.append(".");
            fmt.append(num[2]);
        }
        return fmt.toString();
    }

    /**
     * Get the fully qualified user display version String for this software.
     * <p>If the field f does not exist, a string is created from the parts that
     * do exist in order to assemble the string needed.
     * </p>
     *
     * @param klass Class information containing versioning information
     * @return fully qualified version
     */
    public static final String getFullUserDisplayVersionStr(Class klass) {
        try {
            return jiVersionBaseUtils.getStoredFullUserVersion(klass);
        } catch (jiVersionBaseUtils.jiVersionException e) {
            jiLogManager.handleException("internal", e);
        }

        return getOldStyleFullUserDisplayVersionStr(klass);
    }

    /**
     * Get a fully qualified user display version String from the old style version
     * parts, of the style a.b.c.d_typeNNN.
     *
     * @param klass Class information containing versioning information
     * @return fully qualified version
     */
    private static String getOldStyleFullUserDisplayVersionStr(Class klass) {
        // first 4 parts, plus _<build type><5th part as 3 digits> when available

        int[] num = null;
        String verBuild = null;
        int numberNumbers = 0;
        try {
            num = jiVersionBaseUtils.getOldStyleVersionIntArrayFromCode(klass);
            verBuild = jiVersionBaseUtils.getVersionBuildTypeFromCode(klass);
            numberNumbers = (num == null) ? 0 : num.length;
        } catch (jiVersionBaseUtils.jiVersionException e) {
        }
        StringBuffer verStr = new StringBuffer();

        //number of parts to print in user version string
        int numParts = Math.min(numberNumbers, jiVersionBaseUtils.NUM_DISPLAYABLE_VERSION_PARTS);

        String dot = "";
        for (int i = 0; i < numParts; i++) {
            // avoid trailing dot
            verStr.append(dot);
            verStr.append(num[i]);
            dot = ".";
        }

        if (numberNumbers > 4 && num[4] > 0 && verBuild != null) {
            String fmt = "%03d";
            verStr.append("_");
            verStr.append(verBuild);
            verStr.append(String.format(fmt, num[4]));
        }

        return verStr.toString();
    }

    /**
     * Retrieve the full version of this software: the stored internal build number,
     * or the old style version parts padded with 0's if no build number is stored.
     *
     * @param klass Class information containing versioning information
     * @return full version for this software
     */
    public static final String getFullVersionStr(Class klass) {
        try {
            // Without b, falls back to the old style dotted parts, so callers may get either
            // format.
            return "" + getStoredInternalBuildNumber(klass);
        } catch (jiVersionBaseUtils.jiVersionException e) {
            jiLogManager.handleException("internal", e);
        }
        return getOldStyleFullVersionStr(klass);
    }

    /**
     * Retrieve the full set of version parts separated by dots
     * of this software from the version information, padding
     * out versions with 0's if the other numbers are missing.
     *
     * @param klass Class information containing versioning information
     * @return full number of parts for this version
     */
    private static String getOldStyleFullVersionStr(Class klass) {
        int[] num = null;
        int numberNumbers = 0;
        try {
            num = jiVersionBaseUtils.getOldStyleVersionIntArrayFromCode(klass);
            numberNumbers = (num == null) ? 0 : num.length;
        } catch (jiVersionBaseUtils.jiVersionException e) {
            num = jiVersionBaseUtils.getFullNonVersionArray();
            numberNumbers = num.length;
        }

        StringBuffer verStr = new StringBuffer();
        // A failed read leaves num as the all-zero 'none' version.
        verStr.append(jiVersionBaseUtils.getVersionStr(num));

        // The read array always has six parts, so the padding adds nothing in practice.
        if (numberNumbers < jiVersionBaseUtils.NUM_FULL_VERSION_PARTS) {
            // pad the rest with 0's
            for (int i = numberNumbers; i < jiVersionBaseUtils.NUM_FULL_VERSION_PARTS; i++) {
                verStr.append(".0");
            }
        }

        return verStr.toString();
    }

    /**
     * Get the version as a String from a parts array. Array elements
     * are separated by dots.
     *
     * @param parts array of parts separated by dots
     * @return a string with the version information
     */
    public static final String getVersionStr(final int[] parts) {
        StringBuffer verStr = new StringBuffer();
        String dot = "";
        for (int i = 0; i < parts.length; i++) {
            verStr.append(dot);
            verStr.append(parts[i]);
            dot = ".";
        }

        return verStr.toString();
    }

    /**
     * Get the full number of zero version parts as a String, each part separated by a dot.
     * This is the same as getVersionStr(jiVersionBaseUtils.getNonVersionArray(NUM_FULL_VERSION_PARTS))
     *
     * @return string as a full set of version parts separated by dots
     */
    public static final String getFullNonVersionStr() {
        // The string is built once and cached for later calls.
        if (jiVersionBaseUtils.FULL_NONVERSION_STR == null) {
            jiVersionBaseUtils.FULL_NONVERSION_STR = getNonVersionStr(jiVersionBaseUtils.NUM_FULL_VERSION_PARTS);
        }
        return jiVersionBaseUtils.FULL_NONVERSION_STR;
    }

    /**
     * Get the given number of zero version parts as a String, each part separated by a dot.
     *
     * @param numElements number of desired version elements
     * @return string as a full set of version parts separated by dots
     */
    private static final String getNonVersionStr(int numElements) {
        StringBuffer nonver = new StringBuffer();
        String dot = "";
        for (int i = 0; i < numElements; i++) {
            nonver.append(dot);
            nonver.append(0);
            dot = ".";
        }

        return nonver.toString();
    }

    /**
     * Get the fully qualified user version display String that had been stored
     * This is a static field
     *
     * @param klass Class information containing versioning information
     * @return field f string
     * @throws jiVersionException if the field could not be read
     */
    protected static final String getStoredFullUserVersion(Class klass) throws jiVersionBaseUtils.jiVersionException {
        final String name = "f";
        String rev = null;
        try {
            Field field = klass.getField(name);
            rev = (String) field.get(null);
        } catch (Exception e) {
            String mesg = "Problem checking version: ";
            if (e.getMessage() != null) {
                mesg += e.getMessage();
            } else {
                mesg += e.getClass().getName();
            }
            throw new jiVersionBaseUtils.jiVersionException(mesg);
        }
        return rev;
    }

    /**
     * Get the (current user display) version String of this software that had been stored
     *
     * @param klass Class information containing versioning information
     * @return field u string
     * @throws jiVersionException if the field could not be read
     */
    protected static final String getStoredUserVersion(Class klass) throws jiVersionBaseUtils.jiVersionException {
        // can throw all sorts of exceptions that all mean something is wrong
        final String name = "u";
        String rev = null;
        try {
            Field field = klass.getField(name);
            rev = (String) field.get(null);
        } catch (Exception e) {
            String mesg = "Problem checking version: ";
            if (e.getMessage() != null) {
                mesg += e.getMessage();
            } else {
                mesg += e.getClass().getName();
            }
            throw new jiVersionBaseUtils.jiVersionException(mesg);
        }
        return rev;
    }

    /**
     * Get the internal build number of this software that had been stored
     *
     * @param klass Class information containing versioning information
     * @return field b value
     * @throws jiVersionException if the field could not be read
     */
    protected static final int getStoredInternalBuildNumber(Class klass) throws jiVersionBaseUtils.jiVersionException {
        // can throw all sorts of exceptions that all mean something is wrong
        final String name = "b";
        int buildNumber = 0;
        try {
            Field field = klass.getField(name);
            // getInt fails on a missing or non-integer field; every failure becomes a
            // jiVersionException.
            buildNumber = field.getInt(null);
        } catch (Exception e) {
            String mesg = "Problem checking version: ";
            if (e.getMessage() != null) {
                mesg += e.getMessage();
            } else {
                mesg += e.getClass().getName();
            }
            throw new jiVersionBaseUtils.jiVersionException(mesg);
        }
        return buildNumber;
    }

    /**
     * Get an old style version part, stored in the field v&lt;part + 1&gt;.
     *
     * @param klass Class information containing versioning information
     * @param part  zero based index of the part
     * @return value of the version part
     * @throws jiVersionException if the field could not be read
     */
    protected static final int getOldStyleVersionNumberPart(
            Class klass, int part) throws jiVersionBaseUtils.jiVersionException {
        // can throw all sorts of exceptions that all mean something is wrong
        final String name = "v" + (part + 1);
        int numPart = 0;
        try {
            Field field = klass.getField(name);
            numPart = field.getInt(null);
        } catch (Exception e) {
            String mesg = "Problem checking version: ";
            if (e.getMessage() != null) {
                mesg += e.getMessage();
            } else {
                mesg += e.getClass().getName();
            }
            throw new jiVersionBaseUtils.jiVersionException(mesg);
        }
        return numPart;
    }

    /**
     * Check the given versioning class and given test class
     * Report true if the given test matches the version code
     *
     * @param verClass  class holding the version information to check
     * @param testClass class holding the version information to compare with
     * @return true if both classes have the same version number
     */
    public static final boolean matchVersion(Class verClass, Class testClass) throws jiVersionBaseUtils.jiVersionException {
        if (jiVersionBaseUtils.isDebugVersion(verClass)) {
            // All debug builds match
            return true;
        }

        // -1 marks a build number that could not be read, so a real stored -1 cannot be told apart
        // from a missing one.
        int ver = -1;
        int tst = -1;
        try {
            ver = getStoredInternalBuildNumber(verClass);
        } catch (jiVersionBaseUtils.jiVersionException e1) {
            jiLogManager.handleException("internal", e1);
        }

        Class testKlass = null;
        try {
            tst = getStoredInternalBuildNumber(testClass);
        } catch (jiVersionBaseUtils.jiVersionException e1) {
            jiLogManager.handleException("internal", e1);
        }


        // If only one class has b, ver and tst differ and the result is false.
        if (ver == -1 && tst == -1) {
            // neither class has a build number: compare the old style parts
            return jiVersionBaseUtils.matchOldStyleVersion(verClass, jiVersionBaseUtils.getOldStyleVersionIntArrayFromCode(testClass));
        }
        return (ver == tst);
    }

    /**
     * Check the given versioning value agains the stored version
     * Report true if the given test matches the version code
     *
     * @param versionClassFullyQualified class holding the version information to check
     * @param test the version number to compare the stored version with
     * @return true if the stored version matches the given version number
     */
    public static final boolean matchVersion(Class versionClassFullyQualified, int[] test) throws jiVersionBaseUtils.jiVersionException {
        if (jiVersionBaseUtils.isDebugVersion(versionClassFullyQualified)) {
            // All debug builds match
            return true;
        }

        int ver = -1;
        try {
            ver = getStoredInternalBuildNumber(versionClassFullyQualified);
            // With a stored build number, only a one-element array holding that number can match.
            if (test.length > 1) {
                return false;
            } else {
                return (ver == test[0]);
            }
        } catch (jiVersionBaseUtils.jiVersionException e1) {
            jiLogManager.handleException("internal", e1);
        }

        // no build number stored: compare the old style parts
        return jiVersionBaseUtils.matchOldStyleVersion(versionClassFullyQualified, test);
    }

    /**
     * Check the matching of versions between the given
     * version class and the expected old style internal verison
     * numbers.
     *
     * @param verClass version checking class
     * @param test     parts to match against
     * @return true if the currently running code has all parts the same
     */
    private static boolean matchOldStyleVersion(Class verClass, int[] test) throws jiVersionBaseUtils.jiVersionException {
        int[] ver = jiVersionBaseUtils.getOldStyleVersionIntArrayFromCode(verClass);
        // A shorter test array is padded with zeros, so {1,2,3} matches 1.2.3.0.0.0; a longer one
        // is only compared over the stored parts.
        if (ver.length > test.length) {
            test = jiVersionBaseUtils.convertParts(test, ver.length);
        }
        for (int i = 0; i < ver.length; i++) {
            if (ver[i] != test[i]) {
                return false;
            }
        }
        return true;

    }

    /**
     * Version Exception for mis-configured versions
     */
    public static class jiVersionException extends Exception {

        public jiVersionException(String mesg) {
            super(mesg);
        }
    }
}
