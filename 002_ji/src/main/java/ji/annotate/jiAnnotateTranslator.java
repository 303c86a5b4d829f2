package ji.annotate;

import java.awt.Color;
import java.awt.Dimension;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ji.annotate.api.jiAnnotationFilter;
import ji.annotate.color.ColorMask;
import ji.annotate.color.ColorMaskHandler;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPolygon;
import ji.document.jiDocumentConfig;
import ji.secure.jiItemSecurity;

/**
 * Writes annotations in the viewer's text format, the one jiAnnotationParser reads: for each
 * annotation a "[TYPE]" line followed by "KEY = value" lines and an empty line. Colours are
 * written as numbers in the colour layout of the document's annotation system.
 */
public class jiAnnotateTranslator extends jiAbstractAnnotateTranslator {

    /** The date layout the parser reads, with the zone written as GMT. */
    private static final String DATE_FORMAT = "dd MMM yyyy, kk:mm:ss, z";

    protected final jiAnnotationParseHelper parser;
    protected final String logname;
    private boolean processingOnServer = false;

    public jiAnnotateTranslator(jiAnnotationParseHelper parser, String logname) {
        this.parser = parser;
        this.logname = logname;
    }

    @Override
    public int getOutputFormat() {
        return TEXT;
    }

    @Override
    public void setProcessingAnnotationsOnServer(boolean onServer) {
        this.processingOnServer = onServer;
    }

    public boolean isProcessingAnnotationsOnServer() {
        return processingOnServer;
    }

    /**
     * The annotations as text in the given character set.
     *
     * @param annots the annotations
     * @param parseHelper the document
     * @param single write the selected single page only (the page of the first annotation)
     * @param allowedTypes for each type number, whether it is written; null writes all
     * @param charset the character set; null takes the document's annotation encoding
     * @param includeEmpty write a file even when no annotation is written
     * @param userAdmin the user is an administrator
     * @param cloneSettings first element true: give copies of the annotations new ids
     * @param retrieveDeleted also write annotations marked deleted
     * @param filter leaves out the annotations it does not accept; may be null
     * @param asText write the file as plain text, not for a save request
     */
    @Override
    public byte[] getTranslation(ji.annotate.api.jiAnnotations annots, jiAnnotationParseHelper parseHelper,
            boolean single, boolean[] allowedTypes, String charset, boolean includeEmpty, boolean userAdmin,
            boolean[] cloneSettings, boolean retrieveDeleted, jiAnnotationFilter filter, boolean asText)
            throws Exception {
        jiAnnotationParseHelper helper = parseHelper != null ? parseHelper : parser;
        // The encoding comes from the argument, then the document setting, then UTF-8 when neither
        // names a charset this JVM supports. This keeps toText and the final getBytes on a usable
        // charset.
        String encoding = charset != null ? charset
                : helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_ENCODING);
        if (encoding == null || !Charset.isSupported(encoding)) {
            encoding = "UTF-8";
        }
        StringBuilder sb = new StringBuilder();
        int written = 0;
        int singlePage = -1;
        if (annots != null) {
            jiKeyEnumeration keys = annots.getKeys();
            while (keys.hasMoreElements()) {
                ji.annotate.api.jiAnnotationItem item = annots.getAnnotation(keys.nextElement());
                if (item == null) continue;
                int type = item.getType();
                // Type numbers outside the array are always written.
                if (allowedTypes != null && type >= 0 && type < allowedTypes.length && !allowedTypes[type]) continue;
                if (item.getStatus() == jiAnnotationItem.STATUS_DELETED && !retrieveDeleted) continue;
                // Any filter result other than ACCEPT_ANNOTATION leaves the annotation out.
                if (filter != null && filter.acceptEx(item) != jiAnnotationFilter.ACCEPT_ANNOTATION) continue;
                int page = item.getPageNumber(0);
                // The page is fixed by the first annotation that passes the filters above, in key
                // order. Later annotations on other pages are skipped.
                if (single) {
                    if (singlePage < 0) singlePage = page;
                    else if (page != singlePage) continue;
                }
                sb.append(toText(item, 0, helper, false, null, userAdmin, encoding, asText));
                written++;
            }
        }
        // With nothing written and includeEmpty false, an empty array is returned.
        if (written == 0 && !includeEmpty) {
            return new byte[0];
        }
        return sb.toString().getBytes(encoding);
    }

    /**
     * One annotation as text.
     *
     * @param item the annotation
     * @param pageOffset added to the page number written
     * @param helper the document
     * @param showDesc also write the creation and change details
     * @param extra lines written after the properties, or null
     * @param userAdmin the user is an administrator
     * @param encoding the character set the text is meant for
     * @param asText the text is shown rather than saved
     */
    public String toText(ji.annotate.api.jiAnnotationItem item, int pageOffset, jiAnnotationParseHelper helper,
            boolean showDesc, String[] extra, boolean userAdmin, String encoding, boolean asText) {
        final StringBuilder sb = new StringBuilder();
        jiAnnotationWriter writer = new jiAnnotationWriter() {
            @Override
            public void writeAnnotHead(String type) {
                sb.append('[').append(type).append("]\r\n");
            }

            @Override
            public void writeAnnotProperty(String key, String val) {
                // A null value writes no line at all, so absent properties simply do not appear.
                if (val != null) {
                    sb.append(key).append(" = ").append(val).append("\r\n");
                }
            }

            @Override
            public void writeAnnotFoot() {
                sb.append("\r\n");
            }

            @Override
            public void writeAnnotMeta(String enc) {
                writeAnnotProperty("ENCODING", enc);
            }

            @Override
            public void writeResolution(double x, double y) {
                // A resolution of 0 or less is not written.
                if (x > 0) writeAnnotProperty("XRES", trim(x));
                if (y > 0) writeAnnotProperty("YRES", trim(y));
            }
        };
        writer.writeAnnotHead(jiAnnotationParser.getAnnotationSaveTypeName(item.getType()));
        int page = item.getPageNumber(0);
        // Only positive page numbers are written; otherwise neither PAGE nor the offset appears.
        if (page > 0) {
            writer.writeAnnotProperty("PAGE", Integer.toString(page + pageOffset));
        }
        addProperties(writer, item);
        if (showDesc) {
            writer.writeAnnotProperty("CREATEDID", item.getCreatedId());
            writer.writeAnnotProperty("MODIFIEDID", item.getModifiedId());
        }
        if (extra != null) {
            for (String l : extra) {
                // Each entry is split at its first '=' and both sides are trimmed: "Owner = x=y"
                // gives key "Owner", value "x=y". Entries with no '=', or with '=' first, are
                // dropped.
                int eq = l.indexOf('=');
                if (eq > 0) writer.writeAnnotProperty(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
            }
        }
        writer.writeAnnotFoot();
        return sb.toString();
    }

    /** Writes the properties of the annotation: geometry, style, text, dates, security. */
    protected void addProperties(jiAnnotationWriter writer, final ji.annotate.api.jiAnnotationItem annot) {
        writer.writeAnnotProperty("LABEL", annot.getLabel());
        if (annot.getPageURL() != null) writer.writeAnnotProperty("PAGEURL", annot.getPageURL());
        if (annot.isTemplate()) writer.writeAnnotProperty("TEMPLATE", "1");
        Color c = annot.getColor();
        if (c != null) writer.writeAnnotProperty("COLOR", colorToString(c));
        Color fc = annot.getFillColor();
        if (fc != null) writer.writeAnnotProperty("FILLCOLOR", colorToString(fc));
        writer.writeAnnotProperty("LINEWIDTH", Integer.toString(annot.getActualLineWidth()));
        switch (annot.getType()) {
        case ji.annotate.api.jiAnnotationItem.LINE:
        case ji.annotate.api.jiAnnotationItem.ARROW:
            writer.writeAnnotProperty("X1", Long.toString(annot.getX()));
            writer.writeAnnotProperty("Y1", Long.toString(annot.getY()));
            writer.writeAnnotProperty("X2", Long.toString(annot.getX2()));
            writer.writeAnnotProperty("Y2", Long.toString(annot.getY2()));
            if (annot.getType() == ji.annotate.api.jiAnnotationItem.ARROW) {
                writer.writeAnnotProperty("ARROWHEADSIZE", Integer.toString(annot.getArrowHeadSize()));
            }
            if (annot.isRuler()) writer.writeAnnotProperty("RULERTOOL", "1");
            break;
        case ji.annotate.api.jiAnnotationItem.POLYGON:
        case ji.annotate.api.jiAnnotationItem.OPEN_POLYGON:
        case ji.annotate.api.jiAnnotationItem.FREEHAND:
        case ji.annotate.api.jiAnnotationItem.REDACTPOLY:
        case ji.annotate.api.jiAnnotationItem.HIGHLIGHTPOLY:
            jiPolygon p = annot.getPolygon();
            if (p != null) {
                // Points are numbered from 1 in pairs, X1 Y1 to Xn Yn.
                for (int i = 0; i < p.npoints; i++) {
                    writer.writeAnnotProperty("X" + (i + 1), Integer.toString(p.xpoints[i]));
                    writer.writeAnnotProperty("Y" + (i + 1), Integer.toString(p.ypoints[i]));
                }
            }
            if (annot.isAngle()) {
                writer.writeAnnotProperty("ANGLETOOL", "1");
                if (annot.isAngleFlip()) writer.writeAnnotProperty("ANGLETOOLFLIP", "1");
            }
            break;
        case ji.annotate.api.jiAnnotationItem.OVAL:
            writer.writeAnnotProperty("X", Long.toString(annot.getX()));
            writer.writeAnnotProperty("Y", Long.toString(annot.getY()));
            writer.writeAnnotProperty("WIDTH", Long.toString(annot.getRadiusW()));
            writer.writeAnnotProperty("HEIGHT", Long.toString(annot.getRadiusH()));
            break;
        default:
            writer.writeAnnotProperty("X", Long.toString(annot.getX()));
            writer.writeAnnotProperty("Y", Long.toString(annot.getY()));
            writer.writeAnnotProperty("WIDTH", Long.toString(annot.getWidth()));
            writer.writeAnnotProperty("HEIGHT", Long.toString(annot.getHeight()));
        }
        String text = annot.getText();
        // A stamp's text is its resource (a text or an image), read back from RESOURCE.
        if (text != null) writer.writeAnnotProperty(annot.getType() == ji.annotate.api.jiAnnotationItem.STAMP
                ? "RESOURCE" : "TEXT", escapeText(text));
        // Only text-bearing annotations carry a font; FONTHEIGHT is required for text, and with no
        // actual height the default font's height is written, in the unit that the parser reads.
        if (annot.getFontType() != null && annot.isTextResource()) {
            writer.writeAnnotProperty("FONTTYPE", annot.getFontType().fontName);
            writer.writeAnnotProperty("FONTHEIGHT", Integer.toString(
                    annot.getActualFontHeight() > 0 ? annot.getActualFontHeight() : annot.getFontType().fontHeight));
        }
        if (annot.getUnderline()) writer.writeAnnotProperty("UNDERLINE", "1");
        if (annot.getStrikeThrough()) writer.writeAnnotProperty("STRIKETHROUGH", "1");
        // Properties at their zero or off value are left out of the text.
        if (annot.getTextAlignment() != jiAnnotationItem.TEXT_ANNOTATION_ALIGN_LEFT) writer.writeAnnotProperty("TEXTALIGNMENT", Integer.toString(annot.getTextAlignment()));
        if (annot.getRotation() != 0) writer.writeAnnotProperty("ROTATION", Integer.toString(annot.getRotation()));
        if (annot.getTextRotation() != 0) writer.writeAnnotProperty("TEXTROTATION", Integer.toString(annot.getTextRotation()));
        if (annot.getFlip() != 0) writer.writeAnnotProperty("FLIP", Integer.toString(annot.getFlip()));
        if (annot.isInvert()) writer.writeAnnotProperty("INVERT", "1");
        if (annot.isTransparent()) writer.writeAnnotProperty("TRANSPARENT", "1");
        if (annot.isLineTransparent()) writer.writeAnnotProperty("SEMITRANSPARENT", "1");
        if (annot.isBorder()) {
            writer.writeAnnotProperty("BORDER", "1");
            writer.writeAnnotProperty("BORDERWIDTH", Integer.toString(annot.getBorderWidth()));
            if (annot.getBorderColor() != null) writer.writeAnnotProperty("BORDERCOLOR", colorToString(annot.getBorderColor()));
        }
        if (annot.getRedactionMode() != 0) writer.writeAnnotProperty("REDACTIONMODE", Integer.toString(annot.getRedactionMode()));
        if (annot.hasHyperlink()) writer.writeAnnotProperty("HYPERLINK", annot.getHyperlink(parser));
        if (annot.hasToolTip() && annot.getToolTip() != null) writer.writeAnnotProperty("TOOLTIP", escapeText(annot.getToolTip()));
        if (saveNoteId(parser) && annot.getNoteId() != null) writer.writeAnnotProperty("NOTEID", annot.getNoteId());
        Dimension ps = annot.getOriginalPageSize();
        // The size is written as "width,height", for example "2550,3300".
        if (ps != null) writer.writeAnnotProperty("PAGESIZE", ps.width + "," + ps.height);
        writer.writeResolution(annot.getNormalisedXResolution(), annot.getNormalisedYResolution());
        // Dates use English month names and GMT whatever the machine's locale and zone. kk is the
        // 1-24 hour, so midnight is written as 24.
        writeDate(writer, "CREATEDATE", annot.getCreatedDate());
        writer.writeAnnotProperty("CREATEDID", annot.getCreatedId());
        writeDate(writer, "MODIFIEDDATE", annot.getModifiedDate());
        writer.writeAnnotProperty("MODIFIEDID", annot.getModifiedId());
        jiItemSecurity sec = annot.getItemSecurity();
        if (sec != null) {
            writer.writeAnnotProperty("OWNER", sec.getOwner());
            writer.writeAnnotProperty("READ", Boolean.toString(sec.isRead()));
            writer.writeAnnotProperty("MODIFY", Boolean.toString(sec.isModify()));
            writer.writeAnnotProperty("MODIFYSECURITY", Boolean.toString(sec.isModifySecurity()));
            writer.writeAnnotProperty("PRINT", Boolean.toString(sec.isPrint()));
            writer.writeAnnotProperty("EXECUTE", Boolean.toString(sec.isExecute()));
            writer.writeAnnotProperty("DELETE", Boolean.toString(sec.isDelete()));
        }
        // Each custom property is written on its own line, all under the same key.
        String[] custom = annot.getCustomProperties();
        if (custom != null) {
            for (String line : custom) {
                writer.writeAnnotProperty("CUSTOMPROPERTY", line);
            }
        }
        // HASH is written only for changed items of jiAbstractAnnotationItem, and only while
        // updateAnnotationStatus is true, which subclasses can turn off.
        if (updateAnnotationStatus() && annot.getStatus() != jiAnnotationItem.STATUS_NO_CHANGE && annot instanceof jiAbstractAnnotationItem) {
            writer.writeAnnotProperty("HASH", Long.toString(annot.getHashId()));
        }
    }

    /** Whether the saved annotations carry their change status (through their hash). */
    protected boolean updateAnnotationStatus() {
        return true;
    }

    /** Note ids are saved for FileNet documents only. */
    protected boolean saveNoteId(final jiAnnotationParseHelper parser) {
        return parser != null && parser.getDocumentConfig() != null
                && parser.getDocumentConfig().isSet(jiDocumentConfig.FILENET);
    }

    private String colorToString(Color c) {
        // The same colour gives a different number for FileNet documents, which use the 0bgr
        // layout instead of ARGB.
        boolean filenet = parser != null && parser.getDocumentConfig() != null
                && parser.getDocumentConfig().isSet(jiDocumentConfig.FILENET);
        return new ColorMaskHandler(filenet ? ColorMask.FILENET_0bgr : ColorMask.ARGB).colorToMaskedString(c);
    }

    private static void writeDate(jiAnnotationWriter writer, String key, Date d) {
        if (d != null) {
            // A new formatter is made on each call because SimpleDateFormat keeps state and must
            // not be shared between threads.
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            writer.writeAnnotProperty(key, f.format(d));
        }
    }

    /**
     * Markup characters become entities and line breaks the "<N>" marker, the way the parser
     * reads text values back.
     */
    private static String escapeText(String text) {
        // Ampersands are escaped first, so the entities added by the later replacements are not
        // escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". A literal "<N>" in the text
        // becomes "&lt;N&gt;", so only real line breaks read back as breaks.
        String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        // CRLF is replaced before the single characters, so one Windows break becomes one marker:
        // "x\r\ny" gives "x<N>y", not "x<N><N>y".
        return s.replace("\r\n", "<N>").replace("\n", "<N>").replace("\r", "<N>");
    }

    private static String trim(double d) {
        // Whole numbers are written without a fraction: 200.0 gives "200", 72.5 gives "72.5".
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }

    @Override
    public void releaseResources() {
        processingOnServer = false;
    }
}
