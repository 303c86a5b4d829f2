/*
 * Names the MIME types, file extension and header names used by the EML reader, and keeps the set
 * of Content-Transfer-Encoding values the reader accepts.
 */
package lorvarix.filter.email.eml;

import lorvarix.filter.email.jiEmailConstants;

import java.util.Hashtable;

public class jiEMLConstants {

    public static final String MIME_TYPE  = "message/rfc822";
    public static final String ALT_MIME_TYPE  = "multipart/mixed";
    public static final String MULTIPART_ALTERNATIVE  = "multipart/alternative";

    public static final String EXTENSION  = "eml";

    /**
     * Used only as a lookup set; keys are lower-case encoding names and the values are never read.
     */
    private static final Hashtable supportedContentTransferEncoding = new Hashtable();

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String ATTACHMENT = "attachment";
    public static final String INLINE = "inline";
    public static final String CONTENT_DESCRIPTION = "Content-Description";
    public static final String CONTENT_ID = "Content-ID";
    public static final String CONTENT_LOCATION = "Content-Location";

    public static final String CONTENT_TRANSFER_ENCODING =
        "Content-Transfer-Encoding";

    static {
        supportedContentTransferEncoding.put("quoted-printable", Boolean.TRUE);
        supportedContentTransferEncoding.put("base64", Boolean.TRUE);
        supportedContentTransferEncoding.put("7bit", Boolean.TRUE);
        supportedContentTransferEncoding.put(jiEmailConstants._8BIT, Boolean.TRUE);
        supportedContentTransferEncoding.put("binary", Boolean.TRUE);
    }

    /**
     * Matching ignores case, so "BASE64" is accepted as "base64". A null encoding is treated as
     * supported, which lets getMessage go on for parts that declare none.
     */
    public static boolean isSupportedTransferEncoding(String encoding) {
        return encoding == null || supportedContentTransferEncoding.containsKey(encoding.toLowerCase());
    }

}
