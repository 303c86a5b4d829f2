/*
 * Classifies a string's script from its first character above code 127. isAscii holds for
 * non-empty strings whose characters are all at or below 127. The other tests return false for
 * those strings; otherwise they take the first UTF-16 unit above 127 from getSignificantChar and
 * check it against fixed code ranges. So "abc日本" counts as East Asian, because 0x65E5 is its first
 * such unit.
 */
package com.renririx.ooxml.layoutengine.text;

public class LanguageDetector {

    String s;

    public LanguageDetector(String str) {
        s = str;
    }


    public boolean isAscii() {
        // An empty string is not treated as ASCII, and getSignificantChar then returns -1, so
        // every test is false for it.
        if (s.length() == 0) return false;

        boolean ascii = true;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // specialChar is false above 127, so any character above 127 clears the flag: "abc"
            // stays true, while "café" turns false.
            if (!specialChar(c) && c > 127) {
                ascii = false;
                break;
            }
        }

        return ascii;
    }

    public boolean isComplexScript() {
        if (isAscii()) return false;

        int uCode = getSignificantChar();

        if (uCode == -1) return false;

        //Arabic

        if (uCode >= 0x600 && uCode <= 0x6FF)
            return true;
        if (uCode >= 0x750 && uCode <= 0x77F)
            return true;
        if (uCode >= 0x8A0 && uCode <= 0x8FF)
            return true;
        if (uCode >= 0xFB50 && uCode <= 0xFDFF)
            return true;
        if (uCode >= 0xFE70 && uCode <= 0xFEFF)
            return true;

        //hebrew

        if (uCode >= 0x0590 && uCode <= 0x05FF)
            return true;
        if (uCode >= 0xFB1D && uCode <= 0xFB4F)
            return true;

        return false;
    }

    public boolean isHighAnsi() {
        if (isAscii()) return false;

        int uCode = getSignificantChar();

        if (uCode == -1) return false;

        if (uCode >= 0x80 && uCode <= 0x4FF)   // european scripts
            return true;

        // Checked before the wider range below, so 0x2012 to 0x2026, for example 0x2014, returns
        // false even though 0x1E00–0x20CF would include it; 0x20AC still returns true.
        if (uCode >= 0x2012 && uCode <= 0x2026)     // general punctuation
            return false;

        if (uCode >= 0x1E00 && uCode <= 0x20CF)
            return true;
        if (uCode >= 0x2100 && uCode <= 0x27BF)
            return true;
        if (uCode >= 0xE000 && uCode <= 0xF8FF)  // private use area
            return true;

        if (uCode >= 0xFB00 && uCode <= 0xFDFF)
            return true;
        if (uCode >= 0xFE70 && uCode <= 0xFEFE)
            return true;

        return false;
    }

    public boolean isEastAsian() {
        if (isAscii()) return false;

        int uCode = getSignificantChar();

        if (uCode == -1) return false;

        if (uCode >= 0x3000 && uCode <= 0x318F)    // CJK symbols, hiragana, katakana etc
            return true;
        if (uCode >= 0x3200 && uCode <= 0x33FF)    // enclosed CJK and CJK compatibility
            return true;

        if (uCode >= 0x4E00 && uCode <= 0x9FFF)    // Main block
            return true;

        if (uCode >= 0xF900 && uCode <= 0xFE6F)
            return true;
        if (uCode >= 0xFF00 && uCode <= 0xFFEF)
            return true;

        return false;
    }

    private int getSignificantChar() {
        if (s.length() == 0) return -1;

        int uCode = -1;
        boolean matchFound = false;

        for (int i = 0; i < s.length(); i++) {
            uCode = s.charAt(i);

            // Only units of 128 and up are candidates, and since specialChar is false above 127,
            // the first such unit is always the match.
            if (uCode < 128) continue;

            if (specialChar(uCode)) continue;

            matchFound = true;
            break;
        }

        if (!matchFound) return -1;

        return uCode;
    }

    /**
     * Returns true for codes 0 to 127 other than 66–90 and 97–122; everything above 127 gives
     * false.
     */
    private boolean specialChar(int uCode) {
        if (uCode > 127) return false;

        if ((uCode > 65 && uCode <= 90) || (uCode >= 97 && uCode <= 122) || uCode > 127)
            return false;

        return true;
    }
}
