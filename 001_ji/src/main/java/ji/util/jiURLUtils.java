/*
 * Percent-encodes and decodes strings and builds java.net.URL objects from loosely formed input.
 * The encoders walk the input one char or code point at a time. They keep ASCII letters, digits
 * and a small set of marks, and write everything else as %XX. The decoders turn each %XX back into
 * a byte and decode the collected bytes into text. attemptedURL is the central URL builder,
 * reached from parseURL, getProtocol and parseMetaDataURI: it picks a stream handler by prefix,
 * resolves against a base URL, and records failing scheme names in the static unsupportedProtocol
 * set so later calls for that scheme return null at once.
 */
package ji.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ji.logging.jiLogger;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import valritor.util.jiStringReplacer;

public class jiURLUtils {

    /**
     * Separates a prefix from the real protocol, as in "unredacted+http"; split calls escape it
     * with a backslash because '+' is a regex quantifier.
     */
    public static final String PROTOCOL_PREFIX_DELIMITER = "+";
    /**
     * Evaluates to "unredacted+", so a matching string carries a further scheme after the
     * delimiter; attemptedURL gives such URLs a handler whose openConnection returns null.
     */
    public static final String UNREDACTED_PROTOCOL = "unredacted"+PROTOCOL_PREFIX_DELIMITER;
    public static final String UPLOAD_PROTOCOL = "upload";
    /**
     * Uppercase hex digits indexed by a nibble value 0..15, read by hex().
     */
    private static final char hexArray[] = { '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Number of leading characters truncate keeps; it also keeps the last 30, so only strings
     * longer than 230 characters are shortened.
     */
    private static final int LOG_URL_LIMIT = 200;

    /**
     * Punctuation encodeURL passes through unescaped alongside ASCII letters and digits.
     */
    private static String mark = "-_.!~*\'()\"";
    /**
     * Punctuation encodeURIData passes through unescaped alongside ASCII letters and digits.
     */
    private static String mark_uri = "-._~";

    /**
     * Scheme names whose URL construction threw MalformedURLException in attemptedURL; entries are
     * only added in this class, and once present, attemptedURL returns null for that scheme
     * without trying again.
     */
    private static final Set<String> unsupportedProtocol = new HashSet<String>();

    /**
     * Writes the text as UTF-8 bytes; any exception is discarded so the caller keeps going.
     */
    private static void writeData(OutputStream baos, String data) {
        try {
            baos.write(data.getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    /**
     * Text between escapes is copied as UTF-8, and each %XX becomes one raw byte; all bytes are
     * decoded together at the end, so a multibyte character split over several escapes rejoins,
     * e.g. "a%C3%A9" gives 'a', 0xC3, 0xA9 and then "aé". Each '%' must be followed by two more
     * characters, or substring throws.
     */
    public static String decodeURIData(String uriString) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String remaining = uriString;
        int pos = -1;

        while ((pos = remaining.indexOf('%')) > -1) {
            if (pos < 0) {
                writeData(baos, remaining);
            } else {
                if (pos > 0) {
                    writeData(baos, remaining.substring(0, pos));
                }
                baos.write(stringHexToByte(remaining.substring(pos+1,pos+3)));

                // Skips the '%' and its two hex digits before searching again.
                remaining = remaining.substring(pos+3);
            }
        }
        // Flushes the text after the last escape, or the whole input when it has no '%'.
        writeData(baos, remaining);

        try {
            return new String(baos.toByteArray(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Keeps ASCII letters, digits and "-._~"; every other code point is converted to its UTF-8
     * bytes and each byte written as %XX, e.g. "a b" gives "a%20b" and U+00E9 gives "%C3%A9".
     */
    public static String encodeURIData(String uriString) {
        StringBuffer buffer = new StringBuffer();
        int len;
        int codePoint;

        len = uriString.length();
        // step by code point so that surrogate pairs are encoded as a single character
        for (int i=0; i < len; i += Character.charCount(codePoint)) {
            codePoint = uriString.codePointAt(i);
            //unreserved marks
            if (codePoint >= '0' && codePoint <= '9'
                || codePoint >= 'a' && codePoint <= 'z'
                || codePoint >= 'A' && codePoint <= 'Z') {
                buffer.appendCodePoint(codePoint);
            } else if (mark_uri.indexOf(codePoint) >= 0) {
                buffer.appendCodePoint(codePoint);
            } else {
                byte[] codePointBytes = getBytesFromCodepoint(codePoint);
                for (int j=0; j < codePointBytes.length; j++) {
                    buffer.append('%');
                    // hex masks both nibbles, so negative byte values such as 0xC3 (-61) still
                    // produce the two digits "C3".
                    buffer.append(hex(codePointBytes[j]));
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Wraps the code point in a one- or two-char string and returns its UTF-8 encoding.
     */
    private static byte[] getBytesFromCodepoint(int codepoint) {
        String charTxt;
        charTxt = new String(Character.toChars(codepoint));

        try {
            return charTxt.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Works per UTF-16 char, keeping letters, digits and the mark characters and writing others as
     * '%' plus hex(ch); hex reads only the low eight bits of ch, e.g. ' ' becomes "%20" and U+00E9
     * becomes "%E9".
     */
    public static String encodeURL(String s) {
        StringBuffer sbuf = new StringBuffer();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            int ch = s.charAt(i);
            if ('A' <= ch && ch <= 'Z') {           // 'A'..'Z'
                sbuf.append((char)ch);
            } else if ('a' <= ch && ch <= 'z') {    // 'a'..'z'
                sbuf.append((char)ch);
            } else if ('0' <= ch && ch <= '9') {    // '0'..'9'
                sbuf.append((char)ch);
            } else if (mark.indexOf(ch) >= 0) {
                sbuf.append((char)ch);
            } else {                                //unsafe
                sbuf.append('%');
                sbuf.append(hex(ch));
            }
        }
        return sbuf.toString();
    }

    /**
     * Builds two uppercase digits from bits 4..7 and 0..3 of i, ignoring higher bits: hex(0x1A) is
     * "1A" and hex(-61) is "C3".
     */
    public static String hex(int i) {
        String s = "" + hexArray[(i >> 4) & 0x0F];
        s += hexArray[i & 0x0F];
        return s;
    }

    /**
     * Treats the first two characters as the high and low nibble, so "3f" gives 0x3F; the string
     * must have at least two characters.
     */
    public static byte stringHexToByte(String txt) {
        byte value;
        value = (byte) ((Character.digit(txt.charAt(0), 16) << 4)
                             + Character.digit(txt.charAt(1), 16));
        return value;
    }

    /*
     * Check the url - If it appears valid, then just go with it and return it
     */
    public static String checkURL(URL baseUrl, String url, boolean removeNonHttp) {
        String internalUrl = null;
        URL tmpUrl = null;

        /*
         * Attempt a loose url generation
         * 1) If the baseURL is not specified, then it must be an absolute link
         *    to something
         * 2) If the baseURL is specified, then we could generate it as an
         *    absolute or a relative URL and go with that
         */
        if (url != null) {
            try {
                // Absolute parse comes first; baseUrl is consulted only when this throws, so an
                // absolute url ignores it.
                tmpUrl = new URL(url);
            } catch (MalformedURLException e) {
                if (baseUrl != null) {
                    try {
                        tmpUrl = new URL(baseUrl, url);
                    } catch (MalformedURLException e1) {
                    }
                }
            }
        }

        // A null url or a failed resolution leaves tmpUrl null and the method returns null; with
        // removeNonHttp, only protocols starting with "http" in any case pass, which admits both
        // http and https.
        if (tmpUrl != null) {
            if (removeNonHttp) {
                String protocol = tmpUrl.getProtocol();
                if (!jiBaseUtil.isEmpty(protocol) && protocol.toLowerCase().startsWith("http")) {
                    internalUrl = tmpUrl.toExternalForm();
                }
            } else {
                internalUrl = tmpUrl.toExternalForm();
            }
        }
        return internalUrl;
    }
    /**
     * Shorthand for checkURL with the http-only filter turned on.
     */
    public static String checkHttpURL(URL baseUrl, String url) {
        return checkURL(baseUrl, url, true);
    }

    /**
     * Builds the String from the decoded bytes using the platform default charset.
     */
    public final static  String decodeURLEscape(String string) {
        return new String(decodeURLEscapeToBytes(string));
    }
    /**
     * Turns every '+' into a space first, then copies text between escapes as default-charset
     * bytes and writes each %XX as one byte, e.g. "a+b%41c" yields the bytes of "a bAc".
     */
    public final static  byte []decodeURLEscapeToBytes(String string) {
        try {
            string = jiStringReplacer.replace(string,"+"," ");
            int pos1 = string.indexOf("%");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (pos1 >= 0) {
                int pos2;
                if (pos1 > 0) {
                    baos.write(string.substring(0,pos1).getBytes());
                }

                while (pos1 >= 0) {
                    // The next '%' is searched from pos1+3 so the current escape's own digits are
                    // skipped; without one, the tail runs to the end of the string.
                    pos2 = string.indexOf("%",pos1+3);
                    if (pos2 < 0) pos2 = string.length();

                    String str = string.substring(pos1+1,pos1+3);
                    // Integer.valueOf throws NumberFormatException for non-hex digits, which the
                    // IOException handler below does not catch.
                    baos.write(Integer.valueOf(str,16).intValue());

                    str = string.substring(pos1+3,pos2);
                    baos.write(str.getBytes());
                    pos1 = string.indexOf("%",pos2);
                }

                return baos.toByteArray();

            } else {
                return string.getBytes();
            }
        } catch (IOException e) {
        }
        // Reached only after an IOException, returning an empty array.
        return "".getBytes();
    }

    /**
     * '+' becomes a space and other plain characters are copied. Each run of consecutive %xy
     * escapes is collected into one byte buffer and decoded with enc, so multibyte characters
     * survive: "a%C3%A9+b" with UTF-8 gives "aé b". When nothing needed changing, the original s
     * instance is returned.
     */
    public static String decodeURLEncodedString(String s, String enc) throws UnsupportedEncodingException {

        boolean needToChange = false;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int numChars = s.length();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (i < numChars) {
            char c = s.charAt(i);
            switch (c) {
                case '+':
                    sb.append(' ');
                    i++;
                    needToChange = true;
                    break;
                case '%':
                    /*
                     * Starting with this instance of %, process all
                     * consecutive substrings of the form %xy. Each
                     * substring %xy will yield a byte. Convert all
                     * consecutive  bytes obtained this way to whatever
                     * character(s) they represent in the provided
                     * encoding.
                     */
                    needToChange = true;

                    // Requires both hex digits to be present (i+2 < numChars); Integer.parseInt
                    // throws NumberFormatException for non-hex digits.
                    while ( ((i+2) < numChars) && (c=='%')) {
                        out.write(Integer.parseInt(s.substring(i+1,i+3), 16));
                        i+= 3;
                        if (i < numChars)
                            c = s.charAt(i);
                    }

                    // Decodes the whole run at once, then resets the buffer so the next run starts
                    // empty.
                    sb.append(new String(out.toByteArray(), 0, out.size(), enc));
                    out.reset();

                    // A trailing, incomplete byte encoding such as
                    // "%x" will cause an exception to be thrown.
                    if (i < numChars && c == '%') {
                        throw new IllegalArgumentException("Incomplete trailing escape (%) pattern");
                    }
                    break;
                default:
                    sb.append(c);
                    i++;
                    break;
            }
        }

        return needToChange? sb.toString() : s;
    }

    /**
     * Keeps letters and digits as judged by jiBaseUtil plus '.', '*', '-' and '_', writes a space
     * as '+', and writes other chars as %XX; null input returns null.
     */
    public static String encodeURLEscape(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer newString = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char currentChar = s.charAt(i);

            if (!jiBaseUtil.isNumber(currentChar) &&
                    !jiBaseUtil.isAlpha(currentChar) &&
                    currentChar != '.' && currentChar != '*' &&
                    currentChar != '-' && currentChar != '_') {

                if (currentChar == ' ') {
                    newString.append('+');
                } else {
                    newString.append("%");
                    String hexString = Integer.toHexString(currentChar).toUpperCase();
                    // For a char code above 0xFF the hex string is longer than two digits, so only
                    // the first byte of the char's default-charset encoding is written.
                    if (hexString.length() > 2) {
                        char[] arra = {currentChar};
                        String str = new String(arra);
                        byte[] ba = str.getBytes();
                        char curChar = Character.forDigit((ba[0] >> 4) & 0xf, 16);
                        if (Character.isLetter(curChar)) {
                            curChar = Character.toUpperCase(curChar);
                        }
                        char curChar1 = Character.forDigit(ba[0] & 0xf, 16);
                        if (Character.isLetter(curChar1)) {
                            curChar1 = Character.toUpperCase(curChar1);
                        }
                        hexString = "" + curChar + curChar1;
                    } else if (hexString.length() < 2) {
                        hexString = "0" + hexString;
                    }
                    newString.append(hexString);

                }
            } else {
                newString.append(currentChar);
            }
        }

        return newString.toString();
    }

    /**
     * Delegates to attemptedURL with specialFlag true, preferOtherFlag false and tracing off. On
     * failure it logs to errorHandler and returns null; on success it logs the input and result
     * through truncate so long data URLs stay short.
     */
    public static URL parseURL(String fileType, String incomingURL, URL baseURL, jiLogger logger, jiLogger errorHandler, URLStreamHandler customHandler) {
        // Generate a new URL given the incoming url.
        // If logger is passed, log the url generated
        URL retURL = attemptedURL(baseURL, incomingURL, true, false, false, logger, customHandler);

        // instanceof is false for null, so this branch handles a failed build.
        if (!(retURL instanceof URL)) {
            if (errorHandler != null)
                errorHandler.log("Unable to parse url for " +fileType + ": "+ incomingURL + ((baseURL == null) ? "" : (" with baseUrl " + baseURL)));
            return null;
        }

        if (logger != null) {
            String baseURLString = "<None>";
            if (baseURL != null) baseURLString = baseURL.toExternalForm();
            logger.log("> NET: " + fileType + "="+ truncate(incomingURL) + ", baseUrl=" + baseURLString + ", URL= " + truncate(retURL));
        }

        return retURL;
    }

    /**
     * Shortens only URIs whose scheme isTruncatableScheme accepts; others return their full
     * string, and null returns null.
     */
    public final static String truncate(URI uri) {
        if (uri != null) {
            if (isTruncatableScheme(uri.getScheme())) {
                return truncate(uri.toString());
            } else {
                return uri.toString();
            }
        }

        return null;
    }

    /**
     * Splits on '+': "data" and "prefix+data" are accepted, three or more parts are rejected, and
     * null is rejected. For example, "unredacted+data" splits into ["unredacted", "data"] and
     * returns true.
     */
    static boolean isTruncatableScheme(String scheme) {
        if (scheme != null) {
            String[] schemeComponents = scheme.split("\\"+PROTOCOL_PREFIX_DELIMITER);

            if (schemeComponents.length == 2) {
                return "data".equals(schemeComponents[1]);
            } else if (schemeComponents.length == 1) {
                return "data".equals(schemeComponents[0]);
            }
        }

        return false;
    }

    /**
     * Same rule as the URI overload, applied to the URL's protocol.
     */
    public final static String truncate(URL url) {
        if (url != null) {
            if (isTruncatableScheme(url.getProtocol())) {
                return truncate(url.toString());
            } else {
                return url.toString();
            }
        }

        return null;
    }

    /**
     * Shortens only strings longer than LOG_URL_LIMIT+30 (230) that start with "data", keeping the
     * first 200 characters, "..." and the last 30; a 500-character data URL becomes 233
     * characters.
     */
    public final static String truncate(String urlString) {
        if (urlString == null) return null;

        String retString = urlString;
        if (urlString.length() > LOG_URL_LIMIT+30 && urlString.startsWith("data")) {
            retString = urlString.substring(0,LOG_URL_LIMIT) + "..." + urlString.substring(urlString.length()-30,urlString.length());
        }

        return retString;
    }

    /**
     * Six-argument form that passes no custom stream handler.
     */
    public final static URL attemptedURL(URL baseURL, String incomingURL, boolean specialFlag, boolean preferOtherFlag, boolean showTrace, jiLogger logger) {
        return attemptedURL(baseURL, incomingURL, specialFlag, preferOtherFlag, showTrace, logger, null);
    }

    /**
     * Builds the URL with no base and tracing tied to TRACE_NET, reads the whole stream in
     * 2048-byte chunks, and parses the UTF-8 body as a query string. Empty input or an empty body
     * returns null, and any Throwable, including a failure to build or open the URL, is logged and
     * returns null.
     */
    public static Map<String, String> parseMetaDataURI(String metaDataURI, jiLogger logger) {
        if (!jiBaseUtil.isEmpty(metaDataURI)) {
            URL metaDataURL = attemptedURL(null, metaDataURI, false, false, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET), logger);
            // try-with-resources closes the stream on both success and failure.
            try (final InputStream is = metaDataURL.openStream()) {
                try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    int len;
                    byte b[] = new byte[2048];
                    while((len = is.read(b))!= -1) {
                        byteArrayOutputStream.write(b, 0, len);
                    }
                    if (byteArrayOutputStream.size() > 0) {
                        return jiURLParameterUtil.getQueryStringParameters(new String(byteArrayOutputStream.toByteArray(), "utf-8"), true);
                    }
                }
            } catch (Throwable e) {
                if (logger != null) {
                    logger.log("Unable to parse meta data", e);
                }
            }
        }
        return null;
    }

    /*
     * Goal of this method is to attempt to create a URL which is either absolute or relative w/regard to the baseUrl
     * which references the same resource as relativeUrl.
     *
     * It should be a loose check which basically determines if the url is formatted correctly w/o any actual access
     *
     */
    public final static URL attemptedURL(URL baseURL, String urlString, boolean specialFlag, boolean preferOtherFlag, boolean showTrace, jiLogger logger, URLStreamHandler customHandler)
     {
        // Generate the URL
        String incomingURL = jiBaseUtil.strTrim(urlString);

        // A string that is empty after trimming returns null before any parsing.
        if (jiBaseUtil.isEmpty(incomingURL)) return null;

        URL retURL = null;
        String unsupportedProtocolKey = null;
        try {
            // check for protocols that are not supported
            if (incomingURL.startsWith(UNREDACTED_PROTOCOL)) {
                if (showTrace && logger != null) logger.log("URL is for unredacted document: "+UNREDACTED_PROTOCOL);
                retURL = new URL(null, incomingURL, new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return null;
                    }
                });
            } else if (incomingURL.startsWith(UPLOAD_PROTOCOL)) {
                if (showTrace && logger != null) logger.log("URL is for an upload document: "+UPLOAD_PROTOCOL);
                if (customHandler == null)
                    customHandler = new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            return null;
                        }
                    };
                retURL = new URL(null, incomingURL, customHandler);
            } else if (incomingURL.startsWith("data:")) {
                if (showTrace && logger != null) logger.log("URL is an base64 encoded string representing a document: data");
                retURL = generateBaseURL(incomingURL);
            } else if (incomingURL.startsWith("uuid:")) {
                if (showTrace && logger != null) logger.log("Base URL is the uuid referencing a base64 document uploaded previously.");
                retURL = new URL(null, incomingURL, new UUIDURLStreamHandler());
            } else if (incomingURL.startsWith("customjsfunction") && customHandler != null) {
                if (showTrace && logger != null) logger.log("Base URL is a custom annotation save protocol.");
                retURL = new URL(null, incomingURL, customHandler);
            } else {
                // Try and create url
                if (!specialFlag) {
                    incomingURL = jiStringReplacer.replace(incomingURL, "\\\\", "/");
                }
                // The scheme key is the text before the first ':'; input without a colon has no
                // key and is never cached as unsupported.
                int first = incomingURL.indexOf(':');
                if (first != -1) {
                    unsupportedProtocolKey = incomingURL.substring(0, first);
                }

                // Skips parsing for schemes that failed before.
                if (unsupportedProtocolKey != null && unsupportedProtocol.contains(unsupportedProtocolKey)) {
                    // don't try and generate a url for this protocol
                    return null;
                }

                try {
                    // Spaces are escaped so the URL constructor accepts them.
                    incomingURL = incomingURL.replaceAll(" ", "%20");
                    if (baseURL != null && !preferOtherFlag) {
                        retURL = new URL(baseURL, incomingURL, customHandler);
                    } else if (unsupportedProtocolKey != null) {
                        retURL = new URL(incomingURL);
                    }

                } catch (MalformedURLException e) {
                    if (logger != null) {
                        logger.log("WARNING: Unsupported protocol: " + unsupportedProtocolKey);
                    }

                    if (unsupportedProtocolKey != null) {
                        unsupportedProtocol.add(unsupportedProtocolKey);
                    }
                } catch (Exception e) {
                    if (showTrace) logger.log("Error creating URL", e);
                }

                // Fallback when the first attempt produced nothing.
                if (retURL == null) {
                    // Try it the other way around (absolute or relative to the baseURL)
                    if (baseURL != null && preferOtherFlag) {
                        String baseURLString = baseURL.toExternalForm();
                        if (!baseURLString.endsWith("/") && !baseURLString.endsWith("\\")) {
                            if (baseURLString.indexOf("?") != -1) {
                                retURL = new URL(baseURLString+urlString);
                                if (showTrace && logger != null) logger.log("Base URL has a trailing parameter, concatenate "+baseURLString+" and "+urlString);
                            } else if (unsupportedProtocolKey != null) {
                                baseURL = new URL(baseURLString+"/");
                            }
                        }
                    }

                    if (retURL == null) {
                        // baseURL may still be null here, which makes this an absolute parse; a
                        // relative input then throws MalformedURLException, handled below.
                        retURL = new URL(baseURL, incomingURL);
                    }
                }
            }
        } catch (MalformedURLException e) {
            // Records the scheme as unsupported so later calls for it return early.
            if (showTrace && logger != null) logger.log("WARNING: Unsupported protocol "+unsupportedProtocolKey, e);
            if (unsupportedProtocolKey != null) {
                unsupportedProtocol.add(unsupportedProtocolKey);
            }
        } catch (Exception e) {
            if (showTrace && logger != null) logger.log("ERROR: URL generation error", e);
        }

        return retURL;
    }

    /**
     * Gives data: URLs the DataURLStreamHandler.
     */
    private final static URL generateBaseURL(String incomingURI) throws MalformedURLException {
        return new URL(null, incomingURI, new DataURLStreamHandler());
    }

    /**
     * Tries attemptedURL first, with no base and backslashes kept, so prefixed forms such as
     * data:, uuid: or "unredacted+..." report the protocol their URL was built with. Failing that,
     * it returns the text before the first ':' of the escape-decoded string; a leading ':' or no
     * colon gives null. A failed build also records its scheme in unsupportedProtocol.
     */
    @SuppressWarnings("deprecation")
    public static String getProtocol(URI uri) {
        String protocol = null;
        String urlString = uri.toString();

        // we need to strip the scheme(prefix) of the URI/URL.
        final URL url = attemptedURL(null, urlString, true, false, false, null);
        if (url != null) {
            protocol = url.getProtocol();
        } else {
            String uriString = decodeURLEscape(urlString);
            int pos = uriString.indexOf(":");
            if (pos > 0) {
                protocol = uriString.substring(0, pos);
            }
        }

        return protocol;
    }

    /**
     * Returns the text before the first '+' plus the delimiter, e.g. "unredacted+http" gives
     * "unredacted+".
     */
    private static String getGalranixProtocolPrefix(final String protocol) {
        return protocol.split("\\"+PROTOCOL_PREFIX_DELIMITER)[0]+PROTOCOL_PREFIX_DELIMITER;
    }

    /**
     * Requires the delimiter to be present, so isGalranixProtocolPrefix("unredacted+http",
     * UNREDACTED_PROTOCOL) is true while plain "unredacted" is not.
     */
    public static boolean isGalranixProtocolPrefix(final String prefixAndProtocol, final String protocolPrefix) {
        return prefixAndProtocol.contains(PROTOCOL_PREFIX_DELIMITER) && getGalranixProtocolPrefix(prefixAndProtocol).equals(protocolPrefix);
    }

    /**
     * Traces the input when TRACE_SOURCE is on, before the null check; null input and
     * URISyntaxException both surface as IllegalArgumentException, the latter with its cause
     * attached.
     */
    public static URI createURI(String protocolString, jiLogger logger) {
        if (logger != null && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SOURCE)) {
            logger.log("createURI:  " + protocolString);
        }
        if (protocolString == null) {
            throw new IllegalArgumentException("Cannot create URI with null input");
        }
        try {
            return new URI(protocolString);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Incorrectly specified URI: " + protocolString, e);
        }
    }

    /**
     * Rejects strings starting with "unredacted+" or "upload"; a null argument throws
     * NullPointerException.
     */
    public static void validateNotUnredactPrototypes(final String uriString) {
        if (uriString.startsWith(UNREDACTED_PROTOCOL) || uriString.startsWith(UPLOAD_PROTOCOL)) {
            throw new IllegalArgumentException("Invalid protocol specification");
        }
    }

    /**
     * True once attemptedURL has recorded this scheme as failing.
     */
    public static boolean isUnsupportedProtocol(String protocol) {
        return unsupportedProtocol.contains(protocol);
    }

    /**
     * Test whether the fragment identifies the URL as an attachment
     * @param url a URL
     * @return true if the fragment exists and has the form "attach=..."
     */
    public static boolean isAttachmentUrl(String url) {
        return jiURLFragmentUtil.getFragment(url, "attach") != null;
    }
    
    /**
     * Apply the query parameters of the source URL to the base URL.
     * 
     * Parameters with a value are added to or replaced in the baseUrl,
     * parameters without a value are removed from it.
     * 
     * If the baseURl is null, or the empty string, the URL is returned unaltered.
     * 
     * @param url input source URL which provides the query parameters
     * @param baseUrl base URL which receives the query parameters
     * @return baseUrl with the query parameters from the url
     */
    public static String rebaseUrl(final String url, final String baseUrl) {
        // Query parameters are read from url and applied one by one to baseUrl in the Hashtable's
        // key order.
        final Hashtable<String,String> baseQueryHash = jiURLParameterUtil.getParameters(url);
        final Iterator it = baseQueryHash.keySet().iterator();
        String newBaseUrl = baseUrl;
        if (newBaseUrl != null && newBaseUrl.length() > 0) {
            while (it.hasNext()) {
                final Object key = it.next();
                final Object value = baseQueryHash.get(key);
                if (key != null) {
                    if (value != null) {
                        newBaseUrl = jiURLParameterUtil.addOrReplaceParameter(newBaseUrl, key.toString(), value.toString());
                    } else {
                        newBaseUrl = jiURLParameterUtil.removeParameter(newBaseUrl, key.toString());
                    }
                }
            }
            return newBaseUrl;
        } else {
            return url;
        }
    }
}
