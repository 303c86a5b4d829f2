/*
 * Static helpers that turn loose string input into values: integers, booleans, colors, name lists
 * and dotted version comparisons, plus trimming, ASCII-only lowercasing, concatenation, a logged
 * sleep and code point counting. Most parsers first pass input through strTrim, then toLowerCase
 * or isNumber, and fall back to a caller-supplied default, zero or null instead of throwing.
 * Exceptions caught inside the helpers go to jiLogManager.handleException and are not rethrown.
 * The only mutable state is the public shownTrialRedactionDialog flag, which nothing in this class
 * reads or writes.
 */
package valritor.util;

import java.awt.Color;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;

/**
 * Contains utility methods.
 */
public abstract class jiBaseUtil {

    /**
     * Specifies whether the trial redaction dialog has been shown or not.
     */
    public static boolean shownTrialRedactionDialog = false;

    /**
     * Shared extension text; jiJarUtil appends it after a dot to its base names, so galranix0
     * becomes galranix0.v1.
     */
    public static final String strV1file = "v1";
    public static final String strV1file_UPPER = strV1file.toUpperCase();
    public static final String verFilename = "vlocal." + strV1file;

    /**
     * Parallel to COLOR_VALUES: a name's index selects its color, so both arrays must be edited
     * together and kept the same length. Names are stored in lower case because getColor compares
     * them after ASCII lowercasing.
     */
    private static final String COLOR_NAMES[] = {
            "black", "blue", "cyan", "darkgray", "gray",
            "green", "lightgray", "magenta", "orange",
            "pink", "red", "white", "yellow"
    };

    private static final Color COLOR_VALUES[] = {
            new Color(0, 0, 0),       // black
            new Color(0, 0, 255),     // blue
            new Color(0, 255, 255),   // cyan
            new Color(64, 64, 64),    // darkgray
            new Color(128, 128, 128), // gray
            new Color(0, 255, 0),     // green
            new Color(192, 192, 192), // lightgray
            new Color(255, 0, 255),   // magenta
            new Color(255, 200, 0),   // orange
            new Color(255, 175, 175), // pink
            new Color(255, 0, 0),     // red
            new Color(255, 255, 255), // white
            new Color(255, 255, 0)    // yellow
    };

    /**
     * Read by sleep; as a final constant set to true, every call to sleep goes on to sleep.
     */
    private static final boolean allowSleep = true;


    /**
     * Reads a leading integer from loosely formatted text and returns defaultValue for null, empty
     * or unparsable input; only the part before the first whitespace or control character is
     * considered.
     */
    public static final int parseInt(String str, int defaultValue) {
        if (str == null) {
            return defaultValue;
        }

        if (str.length() == 0) {
            return defaultValue;
        }

        String strNum = null;

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            // A '-' is kept, but once a separator has been seen later characters are dropped,
            // because the loop stops there.
            if ((c > ' ') || (c == '-')) {
                if (strNum != null) {
                    strNum += c;
                }
            }
            else {
                // The first character at or below a space ends the scan, so "42 px" yields the
                // candidate "42". If that character is the very first one, the candidate is empty
                // and the result is the default, so " 42" is not accepted.
                if (strNum == null) {
                    if (i == 0) {
                        strNum = "";
                    }
                    else {
                        strNum = str.substring(0, i);
                    }
                }
                break;
            }
        }

        // No separator was found, so the whole string must consist of digits, '.' and '-': "abc"
        // gives the default and "12.7" gives 12.
        if (strNum == null) {
            if (isNumber(str)) {
                return parseIntOrDouble(str, defaultValue);
            }
            else {
                return defaultValue;
            }
        }

        // Input such as "1.5 x" passes isNumber and is truncated through double to 1, as above.
        if (isNumber(strNum)) {
            return parseIntOrDouble(strNum, defaultValue);
        }

        return defaultValue;
    }


    /**
     * Tries an exact int first, then a double cast to int, which truncates toward zero ("-3.9"
     * gives -3) and clamps out-of-range values ("3000000000" gives 2147483647). Text that neither
     * parser accepts, such as "1-2" or "..", gives defaultValue.
     */
    private static int parseIntOrDouble(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            try {
                return (int) java.lang.Double.parseDouble(s);
            }
            catch (NumberFormatException e2) {
                return defaultValue;
            }
        }
    }


    /**
     * Checks only the character set, not the format: "-", ".." and "1-2" all return true, so
     * callers still need a parser that can fail.
     */
    public static final boolean isNumber(String str) {
        if (str == null) {
            return false;
        }

        if (str.length() == 0) {
            return false;
        }

        boolean isNum = true;

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            if (!Character.isDigit(c) && c != '.' && c != '-') {
                isNum = false;
                break;
            }
        }

        return isNum;
    }


    public static final boolean isNumber(char c) {
        return c >= 0x30 && c <= 0x39;
    }


    public static final boolean isAlpha(char c) {
        return (c >= 0x61 && c <= 0x7a) ||
                (c >= 0x41 && c <= 0x5a);
    }


    /**
     * Returns 0 for null, blank or non-numeric text. A value such as "2.5" passes isNumber but
     * makes Integer.parseInt throw; that is logged and also yields 0, whereas parseInt would
     * return 2.
     */
    public static final int getInteger(String str) {
        int i = 0;

        if (!isEmpty(str)) {
            String val = strTrim(str);

            try {
                if (val != null) {
                    if (isNumber(val)) {
                        i = Integer.parseInt(val);
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException("", e);
            }
        }

        return i;
    }


    /**
     * Trims the string and optionally removes control characters from it.
     *
     * @param str the String to be trimmed.
     * @param bRemoveControlChars specifies if control characters should also be removed.
     * @return the trimmed String.
     */
    public static final String strTrim(String str, boolean bRemoveControlChars) {
        String strTrimmed = str;

        try {
            if (strTrimmed != null) {
                strTrimmed = strTrimmed.trim();

                if (bRemoveControlChars) {
                    if (strTrimmed != null) {
                        // \p{C} covers control, format, private-use, surrogate and unassigned code
                        // points. It runs after trim, so a space exposed by the removal stays: a
                        // zero-width space before " a" leaves " a".
                        strTrimmed = strTrimmed.replaceAll("\\p{C}", "");
                    }
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException("", e);
        }

        return strTrimmed;
    }


    public static final String strTrim(String str) {
        return strTrim(str, false);
    }


    public static final boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }


    public static final boolean isEmpty(String[] str) {
        return str == null || str.length == 0;
    }


    /**
     * Compares a dotted version string with numeric parts, position by position, and returns -1, 0
     * or 1. Missing parts count as 0 on either side and non-numeric parts parse as 0, so "1.2"
     * equals {1, 2, 0} and "1.10" is greater than {1, 9}.
     */
    public static final int compare(String numStr, int[] y) {
        StringTokenizer stz = new StringTokenizer(numStr, ".");

        int maxTokens = Math.max(stz.countTokens(), y.length);

        for (int i = 0; i < maxTokens; i++) {
            int a = 0;
            int b = 0;

            if (stz.hasMoreTokens()) {
                a = parseInt(stz.nextToken(), 0);
            }

            if (i < y.length) {
                b = y[i];
            }

            if (a != b) {
                return a < b ? -1 : 1;
            }
        }

        return 0;
    }


    /**
     * Logs the id and duration first when jiLogManager.monitorWaitLoops is set. An interruption or
     * a negative time goes to handleException, and the method returns without sleeping the full
     * time.
     */
    public static final void sleep(int time, int id, String location) {
        if (allowSleep) {
            try {
                if (jiLogManager.monitorWaitLoops) {
                    jiLogManager.logText(location, "Sleep id:" + id + ", time:" + time);
                }
                Thread.sleep(time);
            }
            catch (Exception e) {
                jiLogManager.handleException(location, e);
            }
        }
    }


    /**
     * Only the trimmed text "true", in any ASCII case, gives true. Any other non-null text,
     * including an empty string, gives false; defaultValue is used only for null.
     */
    public static final boolean getBoolean(String strBool, boolean defaultValue) {
        String strTrim = strTrim(strBool);

        if (strTrim != null) {
            if (toLowerCase(strTrim).equals("true")) {
                return true;
            }
            else {
                return false;
            }
        }

        return defaultValue;
    }


    /**
     * Returns null for null input and one entry per non-empty comma token, because StringTokenizer
     * skips empty tokens: "true,,no" gives two entries. A token counts as true when it contains
     * "true" after lowercasing, so padded text such as " TRUE " also counts.
     */
    public static final boolean[] getBooleans(String strBool) {
        boolean retval[] = null;

        String strTrim = strTrim(strBool);

        if (strTrim != null) {
            StringTokenizer stz = new StringTokenizer(strTrim, ",");
            int count = stz.countTokens();
            retval = new boolean[count];

            for (int i = 0; i < count; i++) {
                String strToken = stz.nextToken();

                if (strToken != null) {
                    strToken = toLowerCase(strToken);

                    if (strToken.indexOf("true") >= 0) {
                        retval[i] = true;
                    }
                }
            }
        }

        return retval;
    }


    public static final boolean getBoolean(String strBool) {
        return getBoolean(strBool, false);
    }


    public static final Color getColor(String strColor, Color defaultColor) {
        return getColor(strColor, defaultColor, false);
    }


    /**
     * Accepts a name from COLOR_NAMES, or exactly three comma-separated components (four with
     * bAlpha), and otherwise returns defaultColor. "Orange" gives (255, 200, 0), "255, 128, 0"
     * gives that color and "255,128" gives the default. Non-integer components become 0 through
     * getInteger; components outside 0 to 255 make the Color constructor throw
     * IllegalArgumentException, which is not caught here.
     */
    public static final Color getColor(String strColor, Color defaultColor, boolean bAlpha) {
        String strColorTrim = strTrim(strColor);

        // Blank input is treated like null, so it goes straight to defaultColor.
        if ((strColorTrim != null) && (isEmpty(strColorTrim))) {
            strColorTrim = null;
        }

        if (strColorTrim != null) {
            String strColorLowerAll = toLowerCase(strColorTrim);

            try {
                for (int i = 0; i < COLOR_NAMES.length; i++) {
                    if (strColorLowerAll.equals(COLOR_NAMES[i])) {
                        return COLOR_VALUES[i];
                    }
                }
            }
            catch (Exception e) {
                jiLogManager.handleException("", e);
            }

            String red = null;
            String green = null;
            String blue = null;
            String alpha = null;
            StringTokenizer stz = null;
            int tokens = 0;

            stz = new StringTokenizer(strColorTrim, ",");
            tokens = stz.countTokens();

            if (bAlpha) {
                if (tokens == 4) {
                    red = strTrim(stz.nextToken());
                    green = strTrim(stz.nextToken());
                    blue = strTrim(stz.nextToken());
                    alpha = strTrim(stz.nextToken());

                    if (
                            (red != null) &&
                            (green != null) &&
                            (blue != null) &&
                            (alpha != null)
                            ) {
                        return new Color(getInteger(red), getInteger(green), getInteger(blue), getInteger(alpha));
                    }
                }
            }
            else {
                if (tokens == 3) {
                    red = strTrim(stz.nextToken());
                    green = strTrim(stz.nextToken());
                    blue = strTrim(stz.nextToken());

                    if ((red != null) && (green != null) && (blue != null)) {
                        Color color = new Color(
                                getInteger(red),
                                getInteger(green),
                                getInteger(blue));

                        return color;
                    }
                }
            }
        }

        return defaultColor;
    }


    /**
     * Converts all the uppercase letters in the String to lowercase.
     *
     * @param str the string to convert and return.
     * @return the lowercased String.
     */
    public static final String toLowerCase(String str) {
        // Shifts only ASCII 'A' to 'Z' up by 32 and leaves every other character, including
        // accented letters, untouched, so the result does not depend on the default locale. Null
        // gives an empty string.
        String retval = "";

        if (str != null) {
            int len = str.length();
            char c[] = new char[len];

            for (int i = 0; i < len; i++) {
                char cchr = str.charAt(i);

                /*
                 * 0x40 = @
                 * 0x41 -> 0x5a = A to Z
                 * 0x5b = [
                 */
                if (cchr > 0x40 && cchr < 0x5b) {
                    cchr += 32;
                }

                c[i] = cchr;
            }

            retval = new String(c);
        }

        return retval;
    }


    /**
     * Splits the comma separated parameter into token and place each token value
     * into an one dimensional String array.
     *
     * @param strNames the String containing comma separated names.
     * @return the String array containing the broken up token.
     */
    public static final String[] getNames(String strNames) {
        // Returns null for null input; otherwise one trimmed entry per non-empty comma token, so "
        // a , b ,,c" gives {"a", "b", "c"}.
        String retNames[] = null;

        String strTrim = strTrim(strNames);

        if (strTrim != null) {
            StringTokenizer st = new StringTokenizer(strTrim, ",");
            int count = st.countTokens();
            retNames = new String[count];

            for (int i = 0; i < count; i++) {
                String strThis = st.nextToken();

                if (strThis != null) {
                    retNames[i] = strTrim(strThis);
                }
            }
        }

        return retNames;
    }


    /**
     * Concatenates strings.
     *
     * @param s the string to be concatenated.
     * @return the concatenated string.
     */
    public static final String concat(String... s) {
        // With one argument, that element is returned as is, even if it is null; with several,
        // StringBuilder appends a null element as the text "null".
        if (s == null) {
            return null;
        }
        if (s.length == 0) {
            return "";
        }
        if (s.length == 1) {
            return s[0];
        }

        StringBuilder builder = new StringBuilder();

        for (String aS : s) {
            builder.append(aS);
        }

        return builder.toString();
    }


    /**
     * Trims the String and removes whitespace, control characters, '.', '/' and '\'.
     *
     * @param value the String to be trimmed.
     * @return the trimmed String.
     */
    public static final String strTrimToAlpha(String value) {
        String ret = value;

        try {
            if (ret != null) {
                // Do the trim
                while (ret.startsWith(" ")) ret = ret.substring(1);
                while (ret.endsWith(" ")) ret = ret.substring(0, ret.length() - 1);

                if (ret != null) {
                    char[] cszCTemp = ret.toCharArray();
                    // Rebuilds the string, keeping only characters above a space that are not '.',
                    // '/' or '\', so " a.b/c d " gives "abcd".
                    ret = "";

                    for (int ii = 0; ii < cszCTemp.length; ii++) {
                        // Characters at or below 0x20 are removed; non-ASCII chars are kept.
                        if (cszCTemp[ii] > 0x20 &&
                                (cszCTemp[ii] != '.' && cszCTemp[ii] != '/' && cszCTemp[ii] != '\\')) {
                            ret = ret + cszCTemp[ii];
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            jiLogManager.handleException(null, e);
        }

        return ret;
    }


    /**
     * Counts code points rather than chars: a surrogate pair counts once and an unpaired surrogate
     * also counts once, so "a" followed by one supplementary character (3 chars) gives 2.
     */
    public static final int getTextLengthInDisplayOrder(char[] txt) {
        if (txt == null || txt.length == 0) {
            return 0;
        }

        int count = 0;
        int idx = 0;

        while (idx < txt.length) {
            idx += Character.charCount(Character.codePointAt(txt, idx));
            count++;
        }

        return count;
    }


    /**
     * Sizes the array from getTextLengthInDisplayOrder and fills it with the same stepping, so
     * every slot is written. Null input gets a count of 0 and then throws NullPointerException
     * when txt.length is read.
     */
    public static final int[] getUnicodeTextChars(char[] txt) {
        int[] unicodeChars = new int[getTextLengthInDisplayOrder(txt)];

        int i = 0;
        int codePoint;

        for (int k = 0; k < txt.length; k += Character.charCount(codePoint)) {
            codePoint = Character.codePointAt(txt, k);
            unicodeChars[i++] = codePoint;
        }

        return unicodeChars;
    }


    /**
     * No reordering is done here; the String overloads pass the chars straight through, so null
     * throws NullPointerException from toCharArray.
     */
    public static final int getTextLengthInDisplayOrder(String str) {
        return getTextLengthInDisplayOrder(str.toCharArray());
    }


    public static final int[] getUnicodeTextCharsInDisplayOrder(String str) {
        return getUnicodeTextChars(str.toCharArray());
    }


    /**
     * Gives the same count as the char[] version, but null or empty input returns 0 instead of
     * throwing.
     */
    public static final int getTextLengthInStoreOrder(String str) {
        if (isEmpty(str)) {
            return 0;
        }

        int count = 0;
        int i = 0;

        while (i < str.length()) {
            i += Character.charCount(str.codePointAt(i));
            count++;
        }

        return count;
    }


    /**
     * Empty input gives an empty array; null gets past the count but throws NullPointerException
     * at str.length() in the loop.
     */
    public static final int[] getUnicodeTextCharsInStoreOrder(String str) {
        int[] unicodeChars = new int[getTextLengthInStoreOrder(str)];

        int i = 0;
        int codePoint;

        for (int k = 0; k < str.length(); k += Character.charCount(codePoint)) {
            codePoint = str.codePointAt(k);
            unicodeChars[i++] = codePoint;
        }

        return unicodeChars;
    }
}
