/*
 * Holds shared names and values for reading MSG message files: content-type and extension strings,
 * key strings named for message, recipient and attachment properties, class ids, encoding codes,
 * masks and a small set of image types. All members are static. The only behaviour is
 * isEmbeddableType, which tests a type against the fixed image set.
 */
package lorvarix.filter.email.msg;

import java.util.HashSet;

public class jiMSGConstants
{
    // common connstants
    public static final String  CONTENT_TYPE                = "CONTENT-TYPE";
    public static final String  MIME_TYPE                   = "application/vnd.ms-outlook";
    public static final String  ALT_MIME_TYPE               = "application/octet-stream";
    public static final String  EXTENSION                   = "msg";
    /**
     * Both encoding codes are four-character hex strings, kept as String rather than int, and
     * differ only in their last digit.
     */
    public static final String  UNICODE_ENCODING            = "001F";
    public static final String  MULTI_BYTE_ENCODING         = "001E";
    public static final String  CLSID                       = "0B0D0200-0000-0000-C000-000000000046";
    public static final String  DEF_CLSID                   = "00000000-0000-0000-0000-000000000000";
    /**
     * Most keys share the prefix __substg1.0_ followed by four hex digits, and some add four more.
     * A key without the extra digits is therefore a prefix of any longer key that begins with it,
     * as BODY_HTML_ENC is of BODY_HTML.
     */
    public static final String  MS_MAIL_HEADERS             = "__substg1.0_007D";
    public static final String  MESSAGE_CLASS               = "__substg1.0_001A";
    public static final String  BODY_PLAIN                  = "__substg1.0_1000";
    public static final String  REPORT_TEXT                 = "__substg1.0_1001";
    public static final String  SUBJECT                     = "__substg1.0_0037";
    public static final String  CONVERSATION_TOPIC          = "__substg1.0_0070";
    public static final String  SUBJECT_NORMALIZED          = "__substg1.0_0E1D";
    public static final String  SENDER_NAME                 = "__substg1.0_0C1A";
    public static final String  SENDER_REP_NAME             = "__substg1.0_0042";     // sender representative name
    public static final String  DISPLAY_TO_LIST             = "__substg1.0_0E04";
    public static final String  DISPLAY_CC_LIST             = "__substg1.0_0E03";
    public static final String  DISPLAY_BCC_LIST            = "__substg1.0_0E02";
    public static final String  SENDER_EMAIL_ADDRESS        = "__substg1.0_0C1F";
    public static final String  SENDER_REP_EMAIL_ADDRESS    = "__substg1.0_0065";    //sender representative email address value
    /**
     * Unlike the other keys, this one ends in '#' and is named as a prefix rather than a full
     * name.
     */
    public static final String  RECIPIENT_FOLDER_PREFIX     = "__recip_version1.0_#";
    public static final String  RECIPIENT_NAME              = "__substg1.0_3A20";
    public static final String  RECIPIENT_DISPLAY_NAME      = "__substg1.0_5FF6";
    public static final String  RECIPIENT_EMAIL_ADDRESS     = "__substg1.0_3003";
    public static final String  RECIPIENT_SMTP_ADDRESS      = "__substg1.0_39FE";
    public static final String  FILE_DATE                   = "__substg1.0_800B0014";
    public static final String  BODY_HTML                   = "__substg1.0_10130102";
    public static final String  BODY_HTML_ENC               = "__substg1.0_1013";
    public static final String  BODY_RTF                    = "__substg1.0_10090102";
    
    public static final String  MESSAGE_ATTACHMENTS         = "__substg1.0_0E1B000B";
    public static final String  ATTACHMENT_CONTENT_ID       = "__substg1.0_3712";
    public static final String  BINARY_DATA_ATTACHMENT      = "__substg1.0_37010102";
    public static final String  OBJECT_DATA_ATTACHMENT      = "__substg1.0_3701000D";
    public static final String  ATTACHMENT_ENCODING         = "__substg1.0_37020102";
    public static final String  ATTACHMENT_EXTENSION        = "__substg1.0_3703";
    public static final String  ATTACHMENT_FILENAME         = "__substg1.0_3704";
    public static final String  ATTACHMENT_LONG_FILENAME    = "__substg1.0_3707";
    /**
     * DATA_OBJECT_DISPLAY_NAME and DISPLAY_NAME hold the same string, so either key selects the
     * same entry.
     */
    public static final String  DATA_OBJECT_DISPLAY_NAME    = "__substg1.0_3001";
    public static final String  DISPLAY_NAME                = "__substg1.0_3001";
    public static final String  ATTACHMENT_RENDERING_STORAGE = "__substg1.0_37090102"; // binary blob with rtf title
    /**
     * A single-bit mask (bit 18), usable with a bitwise AND; STORE_UNICODE_PROP further down is a
     * separate value, not derived from it.
     */
    public static final int     STORE_UNICODE_MASK          = 0x00040000;
    /**
     * Kept verbatim, including the newline and carriage return; each escaped pair such as \\rtf1
     * becomes a single backslash in the resulting string.
     */
    public static final String  RTF_COMPRESSION_BUFFER_STARTING_TEXT = "{\\rtf1\\ansi\\mac\\deff0\\deftab720{\\fonttbl;}{\\f0\\fnil \\froman \\fswiss \\fmodern \\fscript \\fdecor MS Sans SerifSymbolArialTimes New RomanCourier{\\colortbl\\red0\\green0\\blue0\n\r\\par \\pard\\plain\\f0\\fs20\\b\\i\\u\\tab\\tx";
    public static final int     STORE_UNICODE_PROP          = 0x000340D;
    public static final String  IPM_NOTE                   = "IPM.Note";
    public static final String  OLE                         = "Ole";

    /**
     * Filled once by the static block and never written again by this class, so lookups always
     * read the same six types.
     */
    private static final HashSet htmlEmbeddableContent = new HashSet();
    static {
      htmlEmbeddableContent.add("image/jp2");
      htmlEmbeddableContent.add("image/jpg");
      htmlEmbeddableContent.add("image/jpeg");
      htmlEmbeddableContent.add("image/gif");
      htmlEmbeddableContent.add("image/bmp");
      htmlEmbeddableContent.add("image/png");
    }

    /**
     * Exact, case-sensitive match via HashSet.contains: 'image/PNG' or 'image/png; name=x' return
     * false, and a null type returns false rather than throwing.
     */
    public static boolean isEmbeddableType(String type) {
      return htmlEmbeddableContent.contains(type);
    }
}
