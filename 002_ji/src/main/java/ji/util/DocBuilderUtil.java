package ji.util;

/**
 * Contains utility methods related to document builders. 
 */
public class DocBuilderUtil {

    /**
     * Represents INI format.
     */
    public static final String INI_FORMAT = "ini";

    /**
     * Represents FileNet XML format.
     */
    public static final String FILENET_FORMAT = "fnxml";

    /**
     * Represents unknown format of the inputted data.
     */
    public static final String UNKNOWN_FORMAT = "unknown";

    private static final String XML_MARKER = "<?xml";
    // only this many leading characters of the input are inspected
    private static final int HUNDRED_CHARS_LONG = 100;

    /**
     * Determine the type of the inputted FileNet annotations String.
     * @param annotations Format of these annotations is what needs to be determined here.
     * @return "ini" - INI format; "fnxml" - FileNet XML; "unknown" - in other cases, meaning,
     * can not determine by analyzing the structure of the input string.
     */
    public static String getAnnotationsFormat(String annotations) {
        String bundleType = UNKNOWN_FORMAT;
        int arrayBeginning = -1;
        int lastBracket = -1;

        if (jiUtilSimple.isEmpty(annotations)) return bundleType;

        // Leading whitespace is trimmed before the 100-character cut, so a marker near the start
        // of the trimmed text is still found.
        annotations = annotations.trim();

        if (annotations.length() > HUNDRED_CHARS_LONG) {
            annotations = annotations.substring(0, HUNDRED_CHARS_LONG);
        }

        arrayBeginning = annotations.indexOf(XML_MARKER);

        // The INI check looks for a "]" at or after the first "["; when no "[" exists, the search
        // starts at -1, which means the whole string.
        if (arrayBeginning == -1) {
            // the inputted String is not FN XML, try looking for INI's trademarks
            lastBracket = annotations.indexOf("]", annotations.indexOf("["));
        }

        // XML is tested first, so input with both an XML declaration and brackets counts as XML.
        if (arrayBeginning > -1) {
            bundleType = FILENET_FORMAT;            
        } else if (lastBracket > -1) {
            bundleType = INI_FORMAT;            
        }

        return bundleType;
    }

    /**
     * If annotations String is in FN XML format, try to extract its encoding;
     * encoding is found in the header of the XML, something like: encoding="ISO-8859-1".
     * @param annotations Annotations String that either is FileNet XML or not; only
     * FN XML can contain encoding attribute.
     * @return Either some encoding, like ISO-8859-1, or null, if FN XML has no encoding
     * attribute / could not be parsed or the input String is not FileNet XML.
     */
    public static String getAnnotationsEncoding(String annotations) {
        String encodingMarker = "encoding=\"";
        String anEncoding = null;
        int xmlHeaderStart = -1;
        int encodingAttrStart = -1;
        int encodingAttrEnd = -1;

        // Null or empty input, a missing declaration, or an encoding attribute without a closing
        // quote all give null.
        if (jiUtilSimple.isEmpty(annotations)) return anEncoding;

        annotations = annotations.trim();

        if (annotations.length() > HUNDRED_CHARS_LONG) {
            annotations = annotations.substring(0, HUNDRED_CHARS_LONG);
        }

        xmlHeaderStart = annotations.indexOf(XML_MARKER);

        if (xmlHeaderStart > -1) {
            // Only an encoding attribute after the XML declaration and within the first 100
            // characters is found.
            encodingAttrStart = annotations.indexOf(encodingMarker, xmlHeaderStart);
            if (encodingAttrStart > -1) {
                encodingAttrStart += encodingMarker.length();
                encodingAttrEnd = annotations.indexOf("\"", encodingAttrStart);

                if (encodingAttrEnd > -1) {
                    anEncoding = annotations.substring(encodingAttrStart, encodingAttrEnd);
                }
            }
        }

        return anEncoding;
    }

}
