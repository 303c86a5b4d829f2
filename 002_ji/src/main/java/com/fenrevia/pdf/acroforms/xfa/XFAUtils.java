package com.fenrevia.pdf.acroforms.xfa;

import java.util.Locale;

import org.jpedal.color.PdfColor;

/**
 * Unit and colour conversions for XFA templates.
 */
public final class XFAUtils {

    private XFAUtils() {
    }

    /**
     * Converts an XFA measurement such as "0.5in", "12pt", "10mm", "2cm", "1000mp" or "3pc" to
     * points. A bare number is in inches, the XFA default unit. Null, empty or unreadable values
     * give 0.
     */
    public static double convertToPoints(final String value) {
        if (value == null) {
            return 0;
        }
        final String str = value.trim().toLowerCase(Locale.ROOT);
        int end = 0;
        // Takes the longest leading run that can be part of a number.
        while (end < str.length() && ("+-.0123456789eE".indexOf(str.charAt(end)) >= 0)) {
            // an exponent letter counts only when a digit or sign follows it (so "1em" keeps its unit)
            if ((str.charAt(end) == 'e') && (end + 1 >= str.length() || "+-0123456789".indexOf(str.charAt(end + 1)) < 0)) {
                break;
            }
            end++;
        }
        // No leading number (such as "in" or "") gives 0.
        if (end == 0) {
            return 0;
        }
        final double number;
        try {
            // A prefix such as "." or "1-2" does not parse and gives 0.
            number = Double.parseDouble(str.substring(0, end));
        } catch (final NumberFormatException e) {
            return 0;
        }
        // The unit may follow a space, as in "12 pt". For example "10mm" gives 10 * 72 / 25.4 ≈
        // 28.35 points and "1000mp" gives 1 point.
        final String unit = str.substring(end).trim();
        switch (unit) {
            case "":
            case "in":
                return number * 72;
            case "pt":
            // A pixel counts as one point.
            case "px":
                return number;
            case "mm":
                return number * 72 / 25.4;
            case "cm":
                return number * 72 / 2.54;
            case "mp":
                return number / 1000;
            case "pc":
                return number * 12;
            case "em":
                // relative to the default 10pt font size
                return number * 10;
            // An unknown unit falls back to inches, like a bare number.
            default:
                return number * 72;
        }
    }

    /**
     * Reads a CSS colour: "#rrggbb", "#rgb", "rgb(r,g,b)", "r,g,b" or one of the basic colour
     * names. Returns null when the value is not a colour.
     */
    public static PdfColor getPdfColorFromStyle(final String value) {
        if (value == null) {
            return null;
        }
        final String str = value.trim().toLowerCase(Locale.ROOT);
        try {
            if (str.startsWith("#")) {
                final String hex = str.substring(1);
                if (hex.length() == 6) {
                    return new PdfColor(Integer.parseInt(hex.substring(0, 2), 16), Integer.parseInt(hex.substring(2, 4), 16),
                            Integer.parseInt(hex.substring(4, 6), 16));
                } else if (hex.length() == 3) {
                    // Each digit is doubled by * 17, so "#f80" gives 255, 136, 0.
                    return new PdfColor(Integer.parseInt(hex.substring(0, 1), 16) * 17, Integer.parseInt(hex.substring(1, 2), 16) * 17,
                            Integer.parseInt(hex.substring(2, 3), 16) * 17);
                }
                // Other lengths are not a colour; non-hex digits throw and also give null.
                return null;
            }
            String parts = str;
            // The rgb( wrapper is removed only when the closing bracket is there too.
            if (parts.startsWith("rgb(") && parts.endsWith(")")) {
                parts = parts.substring(4, parts.length() - 1);
            }
            // Values without a comma fall through to the colour names.
            if (parts.contains(",")) {
                final String[] rgb = parts.split(",");
                if (rgb.length != 3) {
                    return null;
                }
                return new PdfColor(clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]));
            }
        } catch (final NumberFormatException e) {
            return null;
        }
        // Names match after trimming and lowercasing, so " Red " is red.
        switch (str) {
            case "black":
                return new PdfColor(0, 0, 0);
            case "white":
                return new PdfColor(255, 255, 255);
            case "red":
                return new PdfColor(255, 0, 0);
            case "green":
                return new PdfColor(0, 128, 0);
            case "lime":
                return new PdfColor(0, 255, 0);
            case "blue":
                return new PdfColor(0, 0, 255);
            case "yellow":
                return new PdfColor(255, 255, 0);
            case "gray":
            case "grey":
                return new PdfColor(128, 128, 128);
            case "silver":
                return new PdfColor(192, 192, 192);
            case "maroon":
                return new PdfColor(128, 0, 0);
            case "navy":
                return new PdfColor(0, 0, 128);
            case "purple":
                return new PdfColor(128, 0, 128);
            case "orange":
                return new PdfColor(255, 165, 0);
            default:
                return null;
        }
    }

    /**
     * Throws NumberFormatException on a non-number; the caller turns that into null.
     */
    private static int clamp(final String part) {
        final String p = part.trim();
        // A percentage is scaled by 2.55: "50%" gives 127.5, rounded to 128. Results are clamped
        // to 0..255, so "300" gives 255 and "-5" gives 0.
        final int value = p.endsWith("%") ? (int) Math.round(Double.parseDouble(p.substring(0, p.length() - 1)) * 2.55)
                : (int) Math.round(Double.parseDouble(p));
        return Math.max(0, Math.min(255, value));
    }
}
