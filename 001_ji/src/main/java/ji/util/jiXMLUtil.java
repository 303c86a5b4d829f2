package ji.util;

public class jiXMLUtil {

    /**
     * Should have same number of elements as the escapedStrings
     */
    private static final String unescapedStrings[] = {
        "&",
        "<",
        ">",
        "\"",
        "\t",
        "\n",
        "\r"
    };
    private static final String escapedStrings[] = {
        "&amp;",
        "&lt;",
        "&gt;",
        "&quot;",
        "&#x9;",
        "&#xA;",
        "&#xD;"
    };

    /**
     * Convert XML content string back to original content
     * @param xml escaped XML content
     * @return the unescaped content, or null if xml is null
     */
    public final static String unescape (String xml) {
        return convert(xml, reversed(escapedStrings), reversed(unescapedStrings));
    }

    private static String[] reversed(String source[]) {
        String result[] = new String[source.length];
        for (int i=0; i < source.length; i++) {
            result[source.length-1-i] = source[i];
        }
        return result;
    }

    /**
     * Escape the XML content
     * @param raw content to escape
     * @return the escaped content, or null if raw is null
     */
    public final static String escape (String raw) {
        return convert(raw, unescapedStrings, escapedStrings);
    }

    /**
     * Pairs are applied in array order, and "&" comes first when escaping so ampersands introduced
     * by later replacements are not escaped again. lastPos moves past each replacement so inserted
     * text is never rescanned.
     */
    private static final String convert(String input, String lookFor[], String converter[]) {
        int lastPos = 0;
        int pos;
        String key;
        String replacer;
        String convertedString = input;

        if (input != null) {
            for (int i=0; i < lookFor.length; i++) {
                key = lookFor[i];
                replacer = converter[i];
                lastPos = 0;

                while ((pos = convertedString.indexOf(key, lastPos)) > -1) {
                    String before = convertedString.substring(0, pos);
                    String after = convertedString.substring(pos+key.length(), convertedString.length());
                    convertedString = before + replacer + after;
                    lastPos = pos+replacer.length();
                }
            }
        }

        return convertedString;
    }
}
