package ji.font;

import java.awt.GraphicsEnvironment;
import java.util.Locale;

/**
 * Finds the installed font family closest to a wanted font name: the same name in any case or
 * spacing, else an installed name that starts with or holds it, else the Java logical font of the
 * same kind (monospaced, serif or sans serif).
 */
public class FontNameMatcher {

    private String[] families;

    /**
     * Reads the installed families once and caches them. synchronized keeps concurrent first calls
     * from both reading. Any failure leaves an empty list, and every match then falls back to a
     * logical font.
     */
    private synchronized String[] getFamilies() {
        if (families == null) {
            try {
                families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ENGLISH);
            } catch (Throwable t) {
                families = new String[0];
            }
        }
        return families;
    }

    /**
     * Keeps letters and digits, lower-cased, so spacing, case and dashes do not matter. For
     * example, "Arial-Bold" gives "arialbold".
     */
    private static String key(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * @param parentId the viewer id the lookup is made for
     * @param fontName the wanted font name
     * @return the installed family to use
     */
    public String matchFont(String parentId, String fontName) {
        if (fontName == null || fontName.trim().length() == 0) {
            return Font_SANS;
        }
        String wanted = key(fontName);
        String[] all = getFamilies();
        for (String f : all) {
            if (key(f).equals(wanted)) {
                return f;
            }
        }
        for (String f : all) {
            if (key(f).startsWith(wanted)) {
                return f;
            }
        }
        for (String f : all) {
            String k = key(f);
            // An empty key is contained in every name, so names with no letters or digits are
            // skipped.
            if (k.length() > 0 && (k.contains(wanted) || wanted.contains(k))) {
                return f;
            }
        }
        if (wanted.contains("courier") || wanted.contains("mono") || wanted.contains("console")) {
            return Font_MONO;
        }
        // && binds tighter than ||, so "serif" counts only without "sans", while "times" and
        // "roman" count on their own.
        if (wanted.contains("times") || wanted.contains("serif") && !wanted.contains("sans") || wanted.contains("roman")) {
            return Font_SERIF;
        }
        return Font_SANS;
    }

    private static final String Font_MONO = java.awt.Font.MONOSPACED;
    private static final String Font_SERIF = java.awt.Font.SERIF;
    private static final String Font_SANS = java.awt.Font.SANS_SERIF;
}
