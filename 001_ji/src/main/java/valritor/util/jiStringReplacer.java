package valritor.util;

/**
 * Utility methods for string replacement.
 */
public final class jiStringReplacer {

    /**
     * Replace every case-insensitive occurrence of toReplace with the replacement text.
     *
     * @param str       String to do replacement on
     * @param toReplace String to replace
     * @param replacementText String to replace text with
     * @return the replaced string, or the given string if nothing was replaced
     */
    public static String replace(final String str, final String toReplace, final String replacementText) {
        // Null or empty search text, or a replacement equal to the search text, leaves the input
        // unchanged and returns the same instance.
        if ((toReplace == null) || (replacementText == null) || (str == null) || (toReplace.length() <= 0)
                || (toReplace.equals(replacementText))) {
            return str;
        }

        StringBuffer s = null;
        String strLower = str.toLowerCase();
        String toReplaceLower = toReplace.toLowerCase();
        String replacementLower = replacementText.toLowerCase();
        int index;
        int start_pos = index = 0;
        // Matching is on lower-cased copies but slices are taken from the original, so kept text
        // keeps its case; this relies on lower-casing keeping each index, which holds for most but
        // not all characters.
        while ((index = strLower.indexOf(toReplaceLower, start_pos)) >= 0) {
            // The buffer is created lazily so that a string with no match comes back as the very
            // same instance.
            if (s == null) {
                s = new StringBuffer();
            }
            s.append(str.substring(start_pos, index));
            s.append(replacementText);
            // Searching resumes after the match, so matches never overlap: "aaaa" with "aa"
            // replaced by "b" gives "bb".
            start_pos = index + toReplaceLower.length();
        }
        if (s != null) {
            // Any text after the last match is copied as is.
            if (start_pos < str.length()) {
                s.append(str.substring(start_pos));
            }
            return s.toString();
        } else {
            return str;
        }
    }

    /**
     * Replace every occurrence of the lower-cased toReplace, searched for in strLower,
     * with the replacement text.
     *
     * @param str       StringBuffer to do replacement on
     * @param strLower  lower case version of string to search
     * @param toReplace String to replace
     * @param replacementText String to replace text with
     * @return a new buffer with the replaced text, or the given buffer if the arguments are not usable
     */
    public static StringBuffer replace(final StringBuffer str, final StringBuffer strLower, final String toReplace, final String replacementText) {
        // strLower must be the lower-cased form of str with equal length, since indexes found in
        // it are used to slice str.
        if ((toReplace == null) || (replacementText == null) || (str == null) || (toReplace.length() <= 0)
                || (toReplace.equals(replacementText))) {
            return str;
        }

        // A new buffer is always returned when the arguments are usable, even if nothing matched.
        StringBuffer s = new StringBuffer();
        String toReplaceLower = toReplace.toLowerCase();
        String replacementLower = replacementText.toLowerCase();
        int index;
        int start_pos = index = 0;
        while ((index = strLower.indexOf(toReplaceLower, start_pos)) >= 0) {
            s.append(str.substring(start_pos, index));
            s.append(replacementText);
            start_pos = index + toReplaceLower.length();
        }
        if (start_pos < str.length()) {
            s.append(str.substring(start_pos));
        }
        return s;
    }

    /**
     * Replace every case-sensitive occurrence of toReplace with the replacement text.
     *
     * @param str       String to do replacement on
     * @param toReplace String to replace
     * @param replacementText String to replace text with
     * @return null if string string is null, otherwise copy of the string with the replaced text
     */
    public static String replaceCaseSensitive(final String str, final String toReplace, final String replacementText) {
        if ((toReplace == null) || (replacementText == null) || (str == null) || (toReplace.length() <= 0)
                || (toReplace.equals(replacementText))) {
            return str;
        }

        StringBuffer s = new StringBuffer();
        int index;
        int start_pos = index = 0;
        // Exact match only; as above, matches do not overlap and the scan moves past each one.
        while ((index = str.indexOf(toReplace, start_pos)) >= 0) {
            s.append(str.substring(start_pos, index));
            s.append(replacementText);
            start_pos = index + toReplace.length();
        }
        if (start_pos < str.length()) {
            s.append(str.substring(start_pos));
        }
        // A new string is built even when nothing matched.
        return s.toString();
    }

    /**
     * Replace chars in a string at the location start falling before end
     * with the replacement text
     * Index positions are : startIndex <= replaceLoc < endIndex
     *
     * @param str        text to replace values in
     * @param start      index to start replacement at
     * @param end        index for first character to not replace (asking to replace up to this point)
     * @param replacement String to place as the replacement text
     * @return the given buffer with the replacement applied
     * @throws StringIndexOutOfBoundsException if the indicies are out of range etc
     */
    public static final StringBuffer replace(final StringBuffer str, int start, int end, String replacement) {
        // An end beyond the length is clamped rather than rejected, so end may be passed as a
        // large value to replace through the end.
        int l = str.length();
        if (start < 0) {
            throw new StringIndexOutOfBoundsException(start);
        }
        if (end > l) {
            end = l;
        }
        // Checked after clamping, so a start past the length is rejected.
        if (start > end) {
            throw new StringIndexOutOfBoundsException();
        }
        StringBuffer result = new StringBuffer();
        if (start > 0) {
            String strRes = str.substring(0, start);
            result.append(strRes);
        }
        result.append(replacement);
        if (end < l) {
            String strRes = str.substring(end);
            result.append(strRes);
        }
        // The passed buffer is emptied and refilled, so callers holding it see the change; e.g.
        // "abcdef", 1, 3, "X" gives "aXdef".
        str.delete(0, str.length());
        str.append(result);
        return str;
    }
}
