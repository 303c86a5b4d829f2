package ji.annotate;

import java.awt.Color;
import java.nio.charset.Charset;
import java.util.Date;

import ji.annotate.api.FileNetAnnotationDateProvider;
import ji.annotate.api.jiAnnotationFilter;
import ji.annotate.api.jiFileNetAnnotationItem;
import ji.annotate.color.ColorMask;
import ji.annotate.color.ColorMaskHandler;
import ji.awt.VectorImpl;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPolygon;
import ji.awt.jiVector;
import ji.document.jiDocumentConfig;
import ji.font.jiFontListItem;
import ji.util.jiUtilSimple;
import valritor.logging.jiLogManager;

/**
 * Translates annotations into the FileNet XML representation: one annotation element per item,
 * holding its "F_" properties (see {@link jiFileNetAnnotationItem}) as attributes. Positions are
 * written in inches where the item knows its resolution, dates through the date provider and
 * texts in the chosen {@link AnnotationTextFormat}.
 */
public class AnnotateTranslatorFileNet extends jiAbstractAnnotateTranslator {

    protected static final String ROOT_ELEMENT = "FnAnnotations";
    protected static final String ANNOTATION_ELEMENT = "FnAnno";

    protected static final String ORDINAL_PROP = "F_ORDINAL";
    protected static final String TYPE_PROP = "F_CLASSNAME";
    protected static final String LABEL_PROP = "F_LABEL";
    protected static final String PAGE_PROP = "F_PAGENUMBER";
    protected static final String ID_PROP = "F_ID";
    protected static final String ANNOTATED_ID_PROP = "F_ANNOTATEDID";
    protected static final String STATUS_PROP = "F_STATUS";
    protected static final String LEFT_PROP = "F_LEFT";
    protected static final String TOP_PROP = "F_TOP";
    protected static final String WIDTH_PROP = "F_WIDTH";
    protected static final String HEIGHT_PROP = "F_HEIGHT";
    protected static final String POINTS_PROP = "F_POINTS";
    protected static final String LINE_COLOR_PROP = "F_LINE_COLOR";
    protected static final String BRUSH_COLOR_PROP = "F_BRUSHCOLOR";
    protected static final String LINE_WIDTH_PROP = "F_LINE_WIDTH";
    protected static final String TEXT_PROP = "F_TEXT";
    protected static final String TEXT_ENCODING_PROP = "F_TEXTTRANSFERENCODING";
    protected static final String FONT_SIZE_PROP = "F_FONT_SIZE";
    protected static final String ROTATION_PROP = "F_ROTATION";
    protected static final String TEXT_ROTATION_PROP = "F_TEXT_ROTATION";
    protected static final String TRANSPARENT_PROP = "F_TRANSPARENT";
    protected static final String CREATOR_PROP = "F_CREATOR";
    protected static final String ENTRYDATE_PROP = "F_ENTRYDATE";
    protected static final String MODIFYDATE_PROP = "F_MODIFYDATE";

    protected final String logname;
    protected final jiAnnotationParseHelper parser;
    protected final int fileNetSystem;
    protected final FileNetAnnotationDateProvider dateProvider;
    protected final AnnotationTextFormat textFormat;
    /** Text annotations keep their own rotation (old style) instead of taking it into F_ROTATION. */
    protected final boolean textRotationOldStyle;
    private boolean processingOnServer = false;

    protected AnnotateTranslatorFileNet(final String logname, final jiAnnotationParseHelper parser, final int fileNetSystem,
            final FileNetAnnotationDateProvider dateProvider, final AnnotationTextFormat textFormat,
            final boolean textRotationOldStyle) {
        this.logname = logname;
        this.parser = parser;
        this.fileNetSystem = fileNetSystem;
        // Without a provider or format the defaults apply, so neither field is ever null.
        this.dateProvider = dateProvider != null ? dateProvider : new FileNetAnnotationDateProviderImpl();
        this.textFormat = textFormat != null ? textFormat : AnnotationTextFormat.UNICODE_XML_ESCAPED;
        this.textRotationOldStyle = textRotationOldStyle;
    }

    @Override
    public int getOutputFormat() {
        return FN_XML;
    }

    @Override
    public void setProcessingAnnotationsOnServer(final boolean onServer) {
        this.processingOnServer = onServer;
    }

    public boolean isProcessingAnnotationsOnServer() {
        return processingOnServer;
    }

    /**
     * The annotations as FileNet XML; the arguments are those of
     * {@link jiAnnotateTranslator#getTranslation}.
     */
    @Override
    public byte[] getTranslation(final ji.annotate.api.jiAnnotations annots, final jiAnnotationParseHelper parseHelper,
            final boolean single, final boolean[] allowedTypes, final String charset, final boolean includeEmpty,
            final boolean userAdmin, final boolean[] cloneSettings, final boolean retrieveDeleted,
            final jiAnnotationFilter filter, final boolean asText) throws Exception {
        // A helper passed in wins over the one given at construction.
        final jiAnnotationParseHelper helper = parseHelper != null ? parseHelper : parser;
        String encoding = charset;
        if (encoding == null && helper != null && helper.getDocumentConfig() != null) {
            encoding = helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_ENCODING);
        }
        // An unknown or unsupported name falls back to UTF-8, so the declared encoding and the one
        // used for the bytes below always agree.
        if (encoding == null || !Charset.isSupported(encoding)) {
            encoding = "UTF-8";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\r\n");
        sb.append('<').append(ROOT_ELEMENT).append(">\r\n");
        int written = 0;
        int singlePage = -1;
        if (annots != null) {
            final jiKeyEnumeration keys = annots.getKeys();
            while (keys.hasMoreElements()) {
                final ji.annotate.api.jiAnnotationItem item = annots.getAnnotation(keys.nextElement());
                if (item == null) continue;
                final int type = item.getType();
                // Types outside the allowedTypes array are let through.
                if (allowedTypes != null && type >= 0 && type < allowedTypes.length && !allowedTypes[type]) continue;
                if (item.getStatus() == jiAnnotationItem.STATUS_DELETED && !retrieveDeleted) continue;
                if (filter != null && filter.acceptEx(item) != jiAnnotationFilter.ACCEPT_ANNOTATION) continue;
                final int page = item.getPageNumber(0);
                // With single set, only annotations on the page of the first accepted one are
                // written.
                if (single) {
                    if (singlePage < 0) singlePage = page;
                    else if (page != singlePage) continue;
                }
                // Counted only after all filters, so ordinals run 1 to n without gaps.
                written++;
                final jiVector vProps = new VectorImpl();
                putProp(vProps, ORDINAL_PROP, Integer.toString(written));
                addProperties(item, vProps);
                addCustomTooltip(item, vProps);
                writeElement(sb, vProps);
            }
        }
        sb.append("</").append(ROOT_ELEMENT).append(">\r\n");
        // With nothing written and includeEmpty unset the result is zero bytes; otherwise an empty
        // root element is returned.
        if (written == 0 && !includeEmpty) {
            return new byte[0];
        }
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
            jiLogManager.logText(logname, "FileNet annotations written: " + written);
        }
        return sb.toString().getBytes(encoding);
    }

    /** Puts a property that has a value; a null value leaves the property out. */
    protected void putProp(final jiVector vProps, final String name, final String value) {
        // Null values are left out, so absent data never shows up as the text "null".
        if (value != null) {
            vProps.put(name, value);
        }
    }

    /** The custom tooltip, as text in the translator's text format. */
    protected void addCustomTooltip(final ji.annotate.api.jiAnnotationItem annot, final jiVector vProps) {
        if (annot.getCustomToolTip() != null) {
            putProp(vProps, "F_TOOLTIP", encodeText(annot.getCustomToolTip()));
        }
    }

    /** The properties of one annotation: identity, geometry, style, text and dates. */
    protected void addProperties(final ji.annotate.api.jiAnnotationItem annot, final jiVector vProps) {
        putProp(vProps, TYPE_PROP, jiAnnotationParser.getAnnotationSaveTypeName(annot.getType()));
        putProp(vProps, LABEL_PROP, annot.getLabel());
        putProp(vProps, PAGE_PROP, Integer.toString(annot.getPageNumber(0)));
        putProp(vProps, STATUS_PROP, Integer.toString(annot.getStatus()));
        if (annot instanceof jiFileNetAnnotationItem) {
            final jiFileNetAnnotationItem fn = (jiFileNetAnnotationItem) annot;
            putProp(vProps, ID_PROP, fn.getFnId());
            putProp(vProps, ANNOTATED_ID_PROP, fn.getFnAnnotatedId());
        }
        final double xRes = annot.getNormalisedXResolution();
        final double yRes = annot.getNormalisedYResolution();
        switch (annot.getType()) {
        case ji.annotate.api.jiAnnotationItem.LINE:
        case ji.annotate.api.jiAnnotationItem.ARROW:
            // Written as "x1 y1 x2 y2", in inches where the resolution is known.
            putProp(vProps, POINTS_PROP, inches(annot.getX(), xRes) + " " + inches(annot.getY(), yRes) + " "
                    + inches(annot.getX2(), xRes) + " " + inches(annot.getY2(), yRes));
            break;
        case ji.annotate.api.jiAnnotationItem.POLYGON:
        case ji.annotate.api.jiAnnotationItem.OPEN_POLYGON:
        case ji.annotate.api.jiAnnotationItem.FREEHAND:
        case ji.annotate.api.jiAnnotationItem.REDACTPOLY:
        case ji.annotate.api.jiAnnotationItem.HIGHLIGHTPOLY:
            final jiPolygon p = annot.getPolygon();
            if (p != null) {
                final StringBuilder pts = new StringBuilder();
                for (int i = 0; i < p.npoints; i++) {
                    if (i > 0) pts.append(' ');
                    pts.append(inches(p.xpoints[i], xRes)).append(' ').append(inches(p.ypoints[i], yRes));
                }
                putProp(vProps, POINTS_PROP, pts.toString());
            }
            break;
        case ji.annotate.api.jiAnnotationItem.OVAL:
            putProp(vProps, LEFT_PROP, inches(annot.getX(), xRes));
            putProp(vProps, TOP_PROP, inches(annot.getY(), yRes));
            // Width and height come from the radii here, not from getWidth and getHeight.
            putProp(vProps, WIDTH_PROP, inches(annot.getRadiusW(), xRes));
            putProp(vProps, HEIGHT_PROP, inches(annot.getRadiusH(), yRes));
            break;
        default:
            putProp(vProps, LEFT_PROP, inches(annot.getX(), xRes));
            putProp(vProps, TOP_PROP, inches(annot.getY(), yRes));
            putProp(vProps, WIDTH_PROP, inches(annot.getWidth(), xRes));
            putProp(vProps, HEIGHT_PROP, inches(annot.getHeight(), yRes));
        }
        if (annot.getColor() != null) putProp(vProps, LINE_COLOR_PROP, colorToString(annot.getColor()));
        if (annot.getFillColor() != null) putProp(vProps, BRUSH_COLOR_PROP, colorToString(annot.getFillColor()));
        putProp(vProps, LINE_WIDTH_PROP, Integer.toString(annot.getActualLineWidth()));
        if (annot.isTransparent()) putProp(vProps, TRANSPARENT_PROP, "1");
        final String text = annot.getText();
        if (text != null) {
            // The encoding marker goes only with UNICODE_XML_ESCAPED, the one format in which
            // encodeText yields a unicode stream.
            if (textFormat == AnnotationTextFormat.UNICODE_XML_ESCAPED) {
                putProp(vProps, TEXT_ENCODING_PROP, "hex");
            }
            putProp(vProps, TEXT_PROP, encodeText(text));
        }
        final jiFontListItem font = annot.getFontType();
        if (font != null) {
            putProp(vProps, jiFileNetAnnotationItem.FONT_NAME_PROP, font.fontName);
            putProp(vProps, FONT_SIZE_PROP, Integer.toString(
                    annot.getActualFontHeight() > 0 ? annot.getActualFontHeight() : font.fontHeight));
            putProp(vProps, jiFileNetAnnotationItem.FONT_BOLD_PROP, Boolean.toString(font.bold));
            putProp(vProps, jiFileNetAnnotationItem.FONT_ITALIC_PROP, Boolean.toString(font.italic));
        }
        if (annot.getUnderline()) putProp(vProps, jiFileNetAnnotationItem.FONT_UNDERLINE_PROP, "true");
        if (annot.getStrikeThrough()) putProp(vProps, jiFileNetAnnotationItem.FONT_STRIKETHROUGH_PROP, "true");
        int rotation = annot.getRotation();
        if (annot.getTextRotation() != 0) {
            if (textRotationOldStyle) {
                putProp(vProps, TEXT_ROTATION_PROP, Integer.toString(annot.getTextRotation()));
            } else {
                // The text rotation is folded into F_ROTATION, e.g. 270 + 180 = 450 gives 90.
                rotation = (rotation + annot.getTextRotation()) % 360;
            }
        }
        // A zero rotation is left out.
        if (rotation != 0) putProp(vProps, ROTATION_PROP, Integer.toString(rotation));
        putProp(vProps, CREATOR_PROP, annot.getCreatedId());
        putProp(vProps, ENTRYDATE_PROP, date(annot.getCreatedDate()));
        putProp(vProps, MODIFYDATE_PROP, date(annot.getModifiedDate()));
    }

    /** A text in the translator's text format: hex unicode, XML escaped, or as it is. */
    protected String encodeText(final String text) {
        switch (textFormat) {
        case UNICODE_XML_ESCAPED:
            return jiUtilSimple.strUnicodeStream(jiUtilSimple.strInsertEscapeCodes(text));
        case XML_ESCAPED:
            return jiUtilSimple.strInsertEscapeCodes(text);
        default:
            return text;
        }
    }

    private String date(final Date d) {
        return d == null ? null : dateProvider.toFileNetDateString(d);
    }

    private static String inches(final long pixels, final double res) {
        // Without a usable resolution the pixel value is written as it is.
        if (res <= 0) {
            return Long.toString(pixels);
        }
        final double v = pixels / res;
        // Whole values lose the ".0": 300 px at 100 gives "3", at 200 gives "1.5".
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    private static String colorToString(final Color c) {
        return new ColorMaskHandler(ColorMask.FILENET_0bgr).colorToMaskedString(c);
    }

    /** One annotation element with the properties as attributes, in name order. */
    private static void writeElement(final StringBuilder sb, final jiVector vProps) {
        sb.append("  <").append(ANNOTATION_ELEMENT);
        final jiKeyEnumeration names = vProps.keys();
        while (names.hasMoreElements()) {
            final String name = names.nextElement();
            final Object value = vProps.get(name);
            sb.append(' ').append(name).append("=\"").append(attr(String.valueOf(value))).append('"');
        }
        sb.append("/>\r\n");
    }

    /** Escapes markup for an attribute value; texts already escaped are escaped once more, as attributes require. */
    private static String attr(final String s) {
        return jiUtilSimple.strInsertEscapeCodes(s, true);
    }

    @Override
    public void releaseResources() {
        // Only the server flag is reset; the translator can still be used afterwards.
        processingOnServer = false;
    }
}
