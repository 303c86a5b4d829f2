package ji.http;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import ji.util.jiURLUtils;

/**
 * <p>Title: HttpHeaderUtil parsing class HttpHeaderUtil.</p>
 */
public class HttpHeaderUtil {


    /**
     * Get the attribute value of a specific HTTP header field
     *
     * @param attribute The specific attribute we are interested in
     * @param header    The complete header string
     * @return The value for the attribute
     */
    public static String getHeaderValueAttribute(String attribute, String header) {
        // attribute name, HTTP header, return value
        String result = null;
        if (header != null) {
            boolean rfc5987Encoded = false;
            int len = header.length();
            int i;
            // An "attribute*" form takes precedence over the plain attribute, since the starred
            // form marks an RFC 5987 extended value.
            if ((i = header.indexOf(attribute + "*")) == -1) {
                // Plain substring search, so an attribute name that ends another name (such as
                // "name" inside "filename") matches that earlier one.
                i = header.indexOf(attribute);
            } else {
                rfc5987Encoded = true;
            }
            if (i != -1 && (i = header.indexOf('=', i)) != -1) {
                // Extended value such as utf-8''a%20b.pdf: tokens split on quote and space give
                // the charset, an optional language, then the percent-encoded text.
                if (rfc5987Encoded && i != -1 && header.length() > i + 1) {
                    // utf-8'en-US'filename.pdf
                    StringTokenizer tokenizer = new StringTokenizer(header.substring(i + 1), "' ");
                    String encoding = null;
                    // ignore language
                    String lang = null;
                    String encodedFilename = null;
                    String filename = null;
                    if (tokenizer.hasMoreTokens()) {
                        encoding = tokenizer.nextToken();
                    }
                    if (tokenizer.hasMoreTokens()) {
                        lang = tokenizer.nextToken();
                    }
                    if (tokenizer.hasMoreElements()) {
                        encodedFilename = tokenizer.nextToken();
                    }
                    // With an empty language, as in utf-8''x.pdf, only two tokens appear, so the
                    // second token is the encoded value.
                    if (encodedFilename == null) {
                        encodedFilename = lang;
                        lang = null;
                    }
                    try {
                        filename = jiURLUtils.decodeURLEncodedString(encodedFilename, encoding);
                    } catch (UnsupportedEncodingException e) {
                        // an unknown encoding yields no value
                        filename = null;
                    }
                    result = filename;
                } else if (i != -1 && len > i + 1) {
                    // start after the '='
                    i++;
                    // A quoted value runs to the next quote, so a semicolon inside it, as in
                    // "a;b.pdf", is kept; with no closing quote the result stays null.
                    if (header.charAt(i) == '\"') {
                        // do not look past the last quote
                        // (for file names with semicolons)
                        i++;
                        int plus = header.indexOf('\"', i);
                        if (plus != -1) {
                            result = header.substring(i, plus);
                        }
                    } else {
                        // using String.indexOf because StringTokenizer is slightly
                        // slower for just a search
                        int plus = header.indexOf(';', i);
                        if (plus != -1) {
                            header = header.substring(0, plus);
                        } else {
                            plus = header.indexOf(',', i);
                            if (plus != -1) {
                                header = header.substring(0, plus);
                            }
                        }
                        // if this is the next attribute, remove it,
                        // even if the separator is a space
                        plus = header.indexOf('=', i);
                        if (plus != -1) {
                            String nextAttr = header.substring(0, plus);
                            plus = nextAttr.lastIndexOf(' ');
                            if (plus >= i) {
                                nextAttr = nextAttr.substring(0, plus);
                                header = nextAttr;
                            }
                        }
                        // Trimmed, so "name= x ;" gives "x".
                        result = header.substring(i).trim();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the header value without attributes such as mime type parameters
     *
     * @param headerValue String from which interesting data should be returned
     * @return String value without attributes. If there are no attributes, the same headerValue is returned
     */
    public static String getHeaderValueNoAttributes(String headerValue) {
        // Only a semicolon after position 0 is cut; "text/html; charset=x" gives "text/html".
        if (headerValue != null && headerValue.indexOf(";") > 0) {
            headerValue = headerValue.substring(0, headerValue.indexOf(";")).trim();
        }
        return headerValue;
    }

}
