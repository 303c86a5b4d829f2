/*
 * Supplies the shared constants of the email filter: header field names, MIME header and
 * transfer-encoding names, CSS rules that carry a <margin> placeholder, and the HTML fragments
 * from which the message header table is assembled. The arrays headerIds, emptyHeaderPermitted and
 * translationIndices are parallel, so index i in each describes the same header row.
 * getFormatPreference reads the session's email format preference and returns it split into an
 * ordered array. When that preference is empty, it falls back to one of two built-in orders,
 * chosen by the plain-text setting for RTF email. getOrderArray does the splitting.
 */
package lorvarix.filter.email;

import java.util.StringTokenizer;

import ji.document.jiDocumentConfig;
import ji.util.jiUtil;

/**
 * Holds email decoding constants and properties.
 */
public class jiEmailConstants {

    public static final boolean DEBUG_MSG = false;

    public static final String EMAIL_DECODER_FACTORY_CLASSNAME = "lorvarix.filter.email.jiEmailDecoderFactoryImpl";

    /**
     * These names serve as entries of headerIds. The header builder never passes ATTACHMENTS to
     * getHeader: it detects that entry with equals and builds the value itself.
     */
    public static final String CC = "CC";
    public static final String BCC = "BCC";
    public static final String TO = "TO";
    public static final String FROM = "FROM";
    public static final String SUBJECT = "Subject";
    public static final String DATE = "DATE";
    public static final String ATTACHMENTS = "Attachments";

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

    public static final String BASE64 = "base64";
    public static final String QUOTED_PRINTABLE = "quoted-printable";
    public static final String _7BIT = "7bit";
    public static final Object _8BIT = "8bit";
    public static final String BINARY = "binary";

    public static final String TEXT_PLAIN = "text/plain";
    public static final String TEXT_HTML = "text/html";
    public static final String TEXT_RTF = "text/rtf";

    public static final String STYLE_PARAGRAPH =
        "p { margin-top: 12px;}";

    /**
     * This is the common tail of every body rule, so the four body variants differ only in their
     * padding values.
     */
    private static final String BODY_2 = " font-family: Verdana, Arial, san-serif; font-size: 12pt; }";

    /**
     * The <margin> token is not substituted here, so any consumer must replace it before the rule
     * is valid CSS.
     */
    public static final String STYLE_BODY = "body { padding: <margin>px; "
        + BODY_2;

    /**
     * Padding runs top, right, bottom, left. This variant has only side padding, TOP adds top
     * padding, and LAST adds bottom padding.
     */
    public static final String STYLE_BODY_INTERMEDIATE = "body { padding: 0px <margin>px 0px <margin>px; "
        + BODY_2;

    public static final String STYLE_BODY_TOP = "body { padding: <margin>px <margin>px 0px <margin>px; "
        + BODY_2;

    public static final String STYLE_BODY_LAST = "body { padding: 0px <margin>px <margin>px <margin>px; "
        + BODY_2;

    public static final String STYLE_PADDING_ROW = ".paddingRow { padding: 0px; font-size: 5pt;}";

    public static final String STYLE_PRE =
        "pre { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }";

    /**
     * Both strings end in "padding: ", so each must be followed by padding values and a closing
     * brace, as the two header rules below do.
     */
    private static final String
    messageHeaderTitle = "{ border: none; font-family: Calibri,sans-serif; font-weight: bold; font-size: 12pt; text-align: left; vertical-align: top; padding: ",
    messageHeaderContent = "{border: none; font-family: Calibri,sans-serif; font-size: 12pt; text-align: left; padding: ";

    /**
     * The table, title and data rules all include this colour, so the whole header block shares
     * one background.
     */
    private static final String headerColour = "background-color: #D2D2D2;";

    public static final String STYLE_MESSAGE_HEADER_TABLE =
        ".messageHeader { width: 100%; border: none; border-collapse: collapse; " + headerColour + " }";

    public static final String STYLE_MESSAGE_HEADER_TITLE =
        ".messageHeaderTitle " + messageHeaderTitle
        + "2px 5px 2px 10px;" + headerColour + " }";
    public static final String STYLE_MESSAGE_HEADER_DATA =
        ".messageHeaderData " + messageHeaderContent
        + "2px 10px 2px 2px;" + headerColour + " }";

    //Style tags

    public static final String STYLE_HYPERLINK = "a { color: blue; text-decoration: underline; }";
    public static final String STYLE_STRONG = "STRONG {font-weight: bold; } ";
    public static final String STYLE_EM = "em {font-style: italic; } ";
    public static final String STYLE_BIG = "big {font-size: larger; } ";
    public static final String STYLE_SMALL = "small {font-size: smaller; } ";
    public static final String STYLE_TT = "tt { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; } ";
    public static final String STYLE_CODE = "code { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; } ";
    public static final String STYLE_DD = "dd {text-indent:  15px; }";
    public static final String STYLE_BLOCKQUOTE = " blockquote {margin: 10px 20px 10px 20px; }";
    public static final String STYLE_CAPTION = "caption { font-size: smaller; }";
    public static final String STYLE_CITE = "cite {font-style: italic; };";
    public static final String STYLE_DFF = "dfn {font-style: italic; };";
    public static final String STYLE_SAMP = "samp { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }";
    public static final String STYLE_KBD = "kbd { font-family: \"Courier New\",Courier,Monospaced,Mono-spaced,Mono; font-size: 10pt; }";
    public static final String STYLE_VAR = "var {font-style: italic; };";
    public static final String STYLE_S = "s { text-decoration: line-through; }";

    private static final String lastHeaderContentBoundary = "</td><td class=\"paddingRow\" >";

    /**
     * jiEmailHeaderBuilder joins these into the table: headerBackgroundStart, then for each row
     * startHeaderRow, the label, headerContentBoundary, the value and endHeaderRow, with
     * boundaryRow as a spacer row and End1 or End2 as the closing fragment.
     */
    public static final String
    headerBackgroundStart = "\n<table class=\"messageHeader\">\n\t",
    headerBackgroundEnd1 = "\n</table>\n<p></p>",
    headerBackgroundEnd2 = "\n</table>\n<br/>\n",
    startHeaderRow = "\n\t<tr><td valign=\"top\" class=\"messageHeaderTitle\">",
    startHeaderBoundary = "<tr><td class=\"paddingRow\" >",
    headerContentBoundary = "</td><td class=\"messageHeaderData\" >",
    endHeaderRow = "</td></tr>\n",
    boundaryRow = "<tr><td class=\"paddingRow\" >&nbsp;</td><td class=\"paddingRow\" >&nbsp;</td></tr>\n",
    lineBreak = "\n<br/>";

    /**
     * This order is the order of the rows in the generated header.
     */
    public static final String[] headerIds = new String[] {
        FROM, DATE, TO, CC, BCC, SUBJECT, ATTACHMENTS
    };

    /**
     * Aligned with headerIds: CC, BCC and ATTACHMENTS are false, and the other four entries are
     * true.
     */
    public static final boolean[] emptyHeaderPermitted = new boolean[] {
        true, true, true, false, false, true, false
    };

    /**
     * These are resource indices passed to jiMsg.strRes for each row's label. They must stay
     * aligned with headerIds, or rows get the wrong label.
     */
    public static final int[] translationIndices = new int[] {
        1315, 1317, 1316, 1318, 1672,
        1319, 1359
    };

    /**
     * Gets the email message view format preference.
     *
     * @param parentId	product session identifier
     * @return	the preference array
     */
    public static String[] getFormatPreference(String parentId) {
        // A configured, non-empty format string wins outright. Otherwise showPlainText picks the
        // default, so true yields {"html","rtfhtml","plain","rtf"} and false yields
        // {"rtfhtml","html","rtf","plain"}.
        String format =  jiDocumentConfig.getStr(parentId,jiDocumentConfig.EMAIL_INPUT_FORMAT_PREF);
        boolean showPlainText = jiDocumentConfig.isSet(parentId, jiDocumentConfig.SHOW_PLAIN_TEXT_FOR_RTF_EMAIL);
        String[] formatArray = null;
        if(!jiUtil.isEmpty(format)) {
            formatArray = getOrderArray(format);
        }else if (showPlainText) {
            formatArray = getOrderArray("html,rtfhtml,plain,rtf");
        }else {
            formatArray = getOrderArray("rtfhtml,html,rtf,plain");
        }
        return formatArray;
    }

    private static String[] getOrderArray (String order) {
        // StringTokenizer drops empty tokens and does not trim them, so "html,,plain" gives two
        // entries and "html, plain" gives "html" and " plain". The array is sized by countTokens
        // before any token is consumed, so it is filled exactly.
        StringTokenizer st = new StringTokenizer(order,",");
        String[] array = new String[st.countTokens()];
        int count = 0;
        while (st.hasMoreTokens()) {
            array[count++] = st.nextToken();
        }
        return array;
    }
}
