/*
 * Turns a block of annotation text lines into a jiAnnotations collection. parseAnnotationLines
 * walks the lines and treats each line that starts with a bracketed type such as [TEXT] as the
 * start of a record. It reads that record's KEY = value lines through getAParam and the typed
 * getXxxParam helpers, then builds or updates one item through a per-type handle method. After
 * that it applies the page, label, security, date and custom-property settings that all item types
 * share. Errors are kept in the aError field, which every helper checks first, so the first
 * failure stops further reads for that record and makes the whole parse return null. Static
 * helpers handle fonts, tooltips, annotation defaults, burn rules, Wang type checks and type-name
 * mapping for other callers.
 */
package ji.annotate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import ji.annotate.api.jiFileNetAnnotationItem;
import ji.awt.jiPolygon;
import ji.document.jiDocumentConfig;
import ji.image.jiImageHeaderInterface;
import ji.res.jiMsg;
import ji.secure.jiItemPermission;
import ji.util.CommonUtil;
import ji.util.ImageStampUtils;
import ji.util.jiConfig;
import ji.util.jiRangeParser;
import ji.util.jiUtilSimple;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;
import java.awt.Rectangle;
import java.util.Date;
import ji.secure.jiItemSecurity;
import ji.v1event.jiStatusEvent;
import java.util.Iterator;
import java.util.Map.Entry;
import ji.annotate.api.jiAnnotationItem;
import ji.annotate.api.jiAnnotations;
import ji.annotate.api.jiFNCeSecWrapper;
import ji.awt.jiStringTokenizer;
import valritor.logging.jiLogManager.TraceParameter;
import java.text.ParseException;
import ji.annotate.color.ColorMask;
import ji.annotate.color.ColorMaskHandler;
import ji.util.jiTimeUtil;
import java.awt.Font;
import ji.galranix.viewone.ui.annotate.macro.AnnotationTooltipMacro;
import ji.editmode.EditMode;
import ji.font.jiFontListItem;
import ji.awt.jiKeyEnumeration;
import ji.util.ArraySet;
import valritor.res.jiMsgConstants;

/**
 * Parses a list of annotation data lines and creates the matching annotations from them.
 */
public class jiAnnotationParser {

    /**
     * Thrown only by processNewFont, when the annotation data names a font that the configuration
     * forbids and substitution is not allowed. parseAnnotationLines catches it, sets fontError and
     * stores the message as the helper's parse error; the record itself is not failed.
     */
    static class jiFontSubstitutionException extends Exception {

        public jiFontSubstitutionException(final String message) {
      super(message);
    }
    }

    /**
     * Line-width multiplier for arrow and freehand records on FileNet systems that are not CE,
     * unless FILENET_LINEWIDTH_USE_RESOLUTION is set. A LINEWIDTH of 3 becomes 6.
     */
    public static final double FN_ARROW_SCALE = 2.0;
    /**
     * Custom property keys; processNewFontForFileNet reads the same names as string literals, so
     * both places must change together.
     */
    public static final String FONT_NAME_PROP = "F_FONT_NAME";
    public static final String FONT_BOLD_PROP = "F_FONT_BOLD";
    /**
     * Lowest XSL version for which FileNet annotations are expected to display correctly.
     */
    public static final int minXSLVersion = 506001;
    /**
     * Key passed to every jiLogManager, jiConfig and jiDocumentConfig lookup made by this parser,
     * and to the note-id counters in jiUtilSimple.
     */
    private final String parentId;
    /**
     * FileNet system kind. A value of 0 selects the branches that read FNREAD, FNWRITE and
     * FNAPPEND style permissions; jiUtilSimple.isFilenetCESystem also decides from it whether the
     * CE branches apply.
     */
    private final int fnSystem;

    /**
     * Error text for the record being parsed. It is reset to null at the start of each record.
     * Once it is set, getAParam returns null and the int, long, double, boolean, date and
     * dimension helpers return their defaults without parsing, so the rest of the record reads
     * nothing new and the record is reported as failed.
     */
    private String aError = null;

    /**
     * Substitution tokens from the helper. When this is null no substitution is applied anywhere,
     * and the PAGE value read before each record is never taken over into onPage.
     */
    private final Map<String, jiSubstitution> subs;

    /**
     * Passed to setCustomToolTip as the second fallback user, used for the <user> macro when an
     * annotation has no owner and no created id.
     */
    private final String viewerUserId;

    private final boolean viewerUserIsAdmin;

    /**
     * Set by getAParam to the line index where its scan stopped, which is the matched line on
     * success. getCustomProperties and getFNcsPermissions restart one line after it to find the
     * next occurrence of a repeated key, so no other getAParam call may run between those reads.
     */
    private int lastIndexChecked = 0;
    /**
     * Original-case text of the whole line that getAParam last matched. getFullLine returns it, so
     * the lines queued with addDelayedParse keep the spelling they had in the data.
     */
    private String strFoundLine = null;

    private static final char SPACE = ' ';

    //Various special annotation params
    private static final String ANNOTFILE_SECTIONHEADER_VERSION = "VERSION";
    /**
     * A record header [EMPTY] marks a file with no annotations. Unless ANNOT_AUTO_DETECT_EMPTY is
     * set, the parse stops there and returns null.
     */
    private static final String ANNOTFILE_SECTIONHEADER_EMPTY = "EMPTY";

    /**
     * True when the default locale's country code starts with tr. getAParam then lowercases the
     * name part of each line with jiBaseUtil and the value part with String.toLowerCase, instead
     * of matching against the precomputed lowercase copy.
     */
    private final boolean TURKISH;

    /**
     * Custom property that carries a FileNet z-order. When FILENET and FILENET_Z_ORDER are both
     * set, it is read into the item's original z order and left out of the custom properties
     * stored on the item.
     */
    private static final String ORDINAL_PROP = "F_ORDINAL";

    /**
     * Names accepted by getJavascriptFilterAnnotationTypeId, compared in lower case, alongside the
     * ANY token.
     */
    public static final String[] validJavascriptFilterAnnotationTypeNames =
            {"LINE", "ARROW", "TEXT", "NOTE", "HIGHLIGHT", "HIGHLIGHTPOLY", "RECTANGLE", "REDACT", "REDACTPOLY", "POLY", "OPENPOLY", "OVAL", "FREEHAND", "STAMP", "SOLIDTEXT"};

    /**
     * Types that isValidWangAnnotationType rejects. When wangSaving is true, a record whose item
     * has one of these types fails with an error instead of being marked as changed.
     */
    private static final int[] invalidWangAnnotationTypes = {jiAnnotationItem.ARROW, jiAnnotationItem.DOCUMENT,
            jiAnnotationItem.HIGHLIGHTPOLY, jiAnnotationItem.NOTE, jiAnnotationItem.OVAL, jiAnnotationItem.POLYGON,
            jiAnnotationItem.REDACTPOLY};
    private static final String dateFormat = "dd MMM yyyy, kk:mm:ss, z";
    private static final String altDateFormat = "dd MMM yyyy, kk:mm:ss,";

    /**
     * Takes the helper's substitution map and decides TURKISH from the default locale once, at
     * construction, so both hold for every parse made with this instance.
     */
    public jiAnnotationParser(String parentId, int fnSystem, String viewerUserId, boolean viewerUserIsAdmin,
                              jiAnnotationParseHelper helper, Object customSecurityModel, SimpleDateFormat dateFormatter) {
        this.parentId = parentId;
        this.fnSystem = fnSystem;
        this.viewerUserId = viewerUserId;
        this.viewerUserIsAdmin = viewerUserIsAdmin;
        subs = helper.getAnnotationSubsitutions();
        TURKISH = jiBaseUtil.toLowerCase(Locale.getDefault().getCountry()).startsWith("tr");
    }

    /**
     * Parse a list of annotation data lines
     *
     * @param listener                  a listener
     * @param lines                     lines array
     * @param loadedFromSource          is being loaded from the original source
     * @param allowRubberband           if true and item is a text item that contains width/height keywords then rubberbanding is turned on
     * @param wangSaving                if true then file is being saved in Wang format (annotations having invalid types are rejected)
     * @param item                      existing or partial annotation
     * @return a jiAnnotations instance (null on error or if none present in List).
     */
    public final ji.annotate.api.jiAnnotations parseAnnotationLines(jiAnnotationParseHelper helper, jiStatusListener listener, String lines[], boolean loadedFromSource, boolean allowRubberband, boolean wangSaving, ji.annotate.api.jiAnnotationItem item) {
        // Delegates with checkXsl set to true, so FileNet XML data loaded from source can raise
        // the XSL version warning.
        return parseAnnotationLines(helper, listener, lines, loadedFromSource, allowRubberband, wangSaving, item, true);
    }

    /**
     * If checkXsl is true and FileNet data is loaded from source with an XSL version below minXSLVersion,
     * the user is warned that annotations may not display correctly.
     */
    public final ji.annotate.api.jiAnnotations parseAnnotationLines(jiAnnotationParseHelper helper, jiStatusListener listener, String[] lines, boolean loadedFromSource, boolean allowRubberband, boolean wangSaving, ji.annotate.api.jiAnnotationItem item, boolean checkXsl) {

        // A null array yields null before the helper's parse error is touched.
        if (lines == null)
            return null;

        ji.annotate.api.jiAnnotations annotations = null;

        // Clears any error left by an earlier parse, so the helper reports only this parse's
        // outcome.
        if (helper != null) helper.setAnnotationParseError(null);

        boolean fontWarning = false;
        boolean fontError = false;
        // The FileNet flags are computed once per parse. useFilenetExtendedAnnotations makes
        // HYPERLINK and HYPERLINKSETTINGS come from the decoded CUSTOMBYTES text, and
        // filenetCESystem selects the CE security, transparency and FNANNOTATEDID handling.
        boolean isFilenet = helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET);
        final boolean useFilenetExtendedAnnotations = jiUtilSimple.useFilenetExtendedAnnotations(fnSystem, parentId);
        final boolean filenetCESystem = jiUtilSimple.isFilenetCESystem(fnSystem, parentId);
        boolean hasError = false;
        boolean progress_shown = false;

        // allowXml is passed to the shape handlers as their safe-mode flag. Coordinates then
        // become fixed placeholders, and the raw X, Y, WIDTH and HEIGHT lines are queued with
        // addDelayedParse for the item to read later.
        boolean allowXml = helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET) && helper.isAllowXML();

        // page is reassigned only for non-document items, so a [DOCUMENT] record keeps the page of
        // the record before it (0 for the first one).
        int page = 0;
        // rotation, strokeWidth and createdId are not reset per record. A record without LINEWIDTH
        // inherits the previous record's width, and rotation ends each record holding the FLIP
        // value read last.
        int rotation = 0;
        Color strokeColor = null;
        int strokeWidth = 0;
        String createdId = null;
        // Filled from XSLVERSION in a [VERSION] section and compared with minXSLVersion after the
        // loop; it stays 0 when the section is missing.
        int xslVersion = 0;

        long timerStart = System.currentTimeMillis();

        // The raw lines are dumped before decoding, so the trace shows hex data as it arrived.
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            logAllData(lines, parentId);

        // Decoding must come first: unescapeAndToLowercase rewrites the decoded array in place and
        // builds the lowercase copy index by index from it.
        lines = decodeLineData(lines);
        // lowerCaseLines[i] always corresponds to lines[i]; getAParam reads both arrays at the
        // same index to get the matched key and the original-case value.
        final String[] lowerCaseLines = unescapeAndToLowercase(lines);

        List<ji.annotate.api.jiAnnotationItem> annots = new ArrayList<ji.annotate.api.jiAnnotationItem>();
        boolean zOrderPresent = false;
        // Stays true until some bracketed section is recognised. Lines before the first recognised
        // header are ignored silently, and if no header is ever recognised the parse fails with a
        // format error.
        boolean notAnnotationData = true; // boolean that's set to false as soon as we encounter a valid annotation type
        boolean emptyAnnotationsFile = false;

        int linesRead = 0;
        // Progress granularity is one step per 2% of the lines, with a minimum of one line. For
        // example, 500 lines give steps of 10 lines and 20 lines give steps of 1.
        int linesToRead = Math.max(lines.length / 50, 1); //Number of lines per progress step
        int linesUntilNextCentile = linesToRead;

        // Each iteration handles one record. At the end of the body linei is moved by nextAnnot to
        // just before the next '[' line, so the loop increment lands on the next header.
        for (int linei = 0, linesTotal = lines.length; linei < linesTotal; linei++) {
            int startLinei = linei;

            if (jiUtilSimple.isEmpty(lines[linei]))
                continue;

            String strCustomBytesValue = "";

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, " \n");

            // Locale.ENGLISH keeps the uppercase mapping independent of the default locale, so
            // [line] still becomes [LINE] under a Turkish locale.
            String aType = jiUtilSimple.strTrim(lines[linei], true).toUpperCase(Locale.ENGLISH);

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Type:" + aType);

            // Each record starts with a clean error. The helpers below stop reading as soon as
            // this becomes non-null.
            aError = null;

            boolean transparentSet = false;
            int screenWidth = 0;
            int screenHeight = 0;
            // These per-record defaults apply unless the record's own keys override them later.
            boolean allowSelect = jiConfig.isSet(jiConfig.ALLOW_ANNOTATION_SELECT_LEFT_MOUSE, parentId);
            Color selectColor = jiAbstractAnnotationItem.defaultSelectColor;
            String selector = jiAbstractAnnotationItem.defaultSelector;
            boolean blankoutImage = false;
            int onPage = -1;
            boolean isTemplate = false;
            String documentId = null;
            String attachmentId = null;
            String pageURL = null;

            try {
                // PAGE is read with substitution level -1, so no substitution is applied to the
                // raw value. A value that jiRangeParser accepts as a page range is marked -3
                // instead of being parsed as a number.
                final String strPage = getAParam("page", lines, lowerCaseLines, linei + 1, false, false, -1);

                if (strPage != null) {
                    int pageValue;
                    if (jiRangeParser.isValidPageRange(strPage)) {
                        pageValue = -3; // page range
                    } else {
                        pageValue = getIntParam(strPage, "page", -1);
                    }

                    // the page is only taken over here when substitutions are in use
                    if (subs != null) {
                        // onPage becomes the substitution level for the later lookups in this
                        // record only when substitutions exist; otherwise it stays -1, and every
                        // helper needs a level above 0 to substitute. With PAGE = 3, substitutions
                        // registered for page 3 or for all pages (page < 0) are applied.
                        onPage = pageValue;
                    }
                }

                // isText is true, so the URL keeps its original case; it is then passed through
                // getStringParam with level 0, which applies no substitution.
                final String strPageURL = getAParam("pageurl", lines, lowerCaseLines, linei + 1, false, true, -1);
                if (!jiUtilSimple.isEmpty(strPageURL)) {
                    pageURL = getStringParam(strPageURL, "pageurl", 0);
                }

                // Level 0 disables substitution for TEMPLATE. A value such as "1" marks the item
                // as a template at the end of the shared settings.
                final String strIsTemplate = getAParam("template", lines, lowerCaseLines, linei + 1, false, false, 0);
                if (!jiUtilSimple.isEmpty(strIsTemplate)) {
                    isTemplate = getBooleanParam(strIsTemplate, "template", 0);
                }

                Color fillColor = null;
                // FILLCOLOR is optional. It stays null when missing, and each handler then picks
                // its own default fill, such as yellow for a highlight polygon or the configured
                // redact colour.
                String strFill = getAParam("fillcolor", lines, lowerCaseLines, linei + 1, false, false, onPage);
                if (!jiUtilSimple.isEmpty(strFill)) {
                    fillColor = getColorParam(strFill, "fillcolor", helper, onPage);
                    if (helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
                        fillColor = jiUtilSimple.getLimitedColor(fillColor);
                }

                // COLOR defaults to black for every record. With ANNOTATION_LIMITED_COLORS, both
                // the default and any parsed colour are mapped through getLimitedColor.
                strokeColor = Color.black;
                if (helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
                    strokeColor = jiUtilSimple.getLimitedColor(strokeColor);

                strFill = getAParam("color", lines, lowerCaseLines, linei + 1, false, false, onPage);
                if (!jiUtilSimple.isEmpty(strFill)) {

                    strokeColor = getColorParam(strFill, "color", helper, onPage);
                    if (helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
                        strokeColor = jiUtilSimple.getLimitedColor(strokeColor);
                }

                // When LINEWIDTH is missing, strokeWidth keeps the value from the previous record,
                // including any FileNet doubling applied there.
                String strWidth = getAParam("linewidth", lines, lowerCaseLines, linei + 1, false, false, onPage);

                if (strWidth != null) {
                    strokeWidth = getIntParam(strWidth, "linewidth", onPage);
                }

                // ATTACHID is read with original case and applied to the item only after the
                // record succeeds.
                attachmentId = getAParam("attachId", lines, lowerCaseLines, linei + 1, false, true, onPage);

                //We only do an initial pass at this point looking for annotation start tags and preload other data
                //in case it comes before start tag, but it might be overridden later, which in effect means these
                //initial values were default values in any case.

                int annotStartPos = aType.indexOf("[");
                if (annotStartPos > 0) {
                    aType = aType.substring(annotStartPos);
                }
                selectColor = jiAbstractAnnotationItem.defaultSelectColor;
                selector = jiAbstractAnnotationItem.defaultSelector;
                blankoutImage = false;

                // SELECTABLE overrides the ALLOW_ANNOTATION_SELECT_LEFT_MOUSE default, but only
                // when the key is present.
                final String strSelectable = getAParam("SELECTABLE", lines, lowerCaseLines, linei + 1, false, false, onPage);
                if (strSelectable != null) {
                    allowSelect = getBooleanParam(strSelectable, "SELECTABLE", onPage);
                }

                final String strBlankout = getAParam("BLANKOUTIMAGE", lines, lowerCaseLines, linei + 1, false, false, onPage);
                if (strBlankout != null) {
                    blankoutImage = getBooleanParam(strBlankout, "BLANKOUTIMAGE", onPage);
                }

                final String strSelectColor = getAParam("SELECTCOLOR", lines, lowerCaseLines, linei + 1, false, false, onPage);
                if (strSelectColor != null) {
                    selectColor = getColorParam(strSelectColor, "SELECTCOLOR", helper, onPage);
                }

                final String strSelector = getAParam("SELECTOR", lines, lowerCaseLines, linei + 1, false, false, onPage);
                if (strSelector != null) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "SELECTOR = " + strSelector);
                    selector = strSelector;
                }

                // CUSTOMBYTES holds space-terminated decimal byte values. The decoded text is
                // later searched for hyperlink= and hyperlinksettings= entries in place of the
                // plain HYPERLINK keys.
                if (useFilenetExtendedAnnotations) {
                    String strCustomBytes = getAParam("CUSTOMBYTES", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (strCustomBytes != null) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "CUSTOMBYTES = " + strCustomBytes);
                        strCustomBytesValue = decodeCECustomValue(strCustomBytes);
                    }
                }

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                    jiLogManager.logText(parentId, "Annotation: FN0..: " + aType);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                    jiLogManager.logText(parentId, "Annotation: FN0A..." + isFilenet);

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                    jiLogManager.logText(parentId, "Annotation: FN0B..." + helper.isAllowXML());

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                    jiLogManager.logText(parentId, "Annotation: FN0C..." + filenetCESystem);

                // A [VERSION] section only supplies XSLVERSION; it creates no item but counts as
                // recognised data.
                if (isAnnotationType(aType, ANNOTFILE_SECTIONHEADER_VERSION)) {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Version section");

                    final String strXSLVersion = getAParam("xslversion", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (strXSLVersion != null) {
                        xslVersion = getIntParam(strXSLVersion, "xslversion", onPage);
                    }

                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 18)) {
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Remove section");
                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 16)) {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Custom section");

                    // A custom section stores all of its lines, up to the next header, on the item
                    // as custom lines, after substitution for onPage.
                    final String[] customPropLines = getSectionLines(lines, linei, onPage);

                    boolean needToProcessSectionData = false;
                    // A ROTATION key turns the custom section into a page-rotation item, but only
                    // on FileNet with FILENET_SAVE_IMAGEROTATION set; otherwise ROTATION is
                    // ignored here.
                    if (isFilenet && helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET_SAVE_IMAGEROTATION)) {
                        final String strPageRotation = getAParam("rotation", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (strPageRotation != null) {
                            needToProcessSectionData = true;
                            rotation = getIntParam(strPageRotation, "rotation", onPage);
                        }
                    }
                    if (!needToProcessSectionData) {
                        //No page rotation given, so this is a plain custom section
                        if (item == null) {
                            // With no caller-supplied item, a plain custom item is created. An
                            // item passed in by the caller just has its custom lines replaced.
                            item = helper.getAnnotationFactory().createCustom("Custom", helper);
                            item.setCustomDrawType(jiAnnotationItem.CUSTOM, customPropLines);
                        } else {
                            item.replaceCustomLines(customPropLines);
                        }
                    } else {
                        // The page-rotation path casts to jiFileNetAnnotationItem, so the factory
                        // must return FileNet items whenever this configuration is active.
                        if (item == null) {
                            item = helper.getAnnotationFactory().createCustom("pagerotation", helper);
                            ((jiFileNetAnnotationItem) item).setCustomDrawType(jiAnnotationItem.CUSTOM, customPropLines);
                        } else {
                            ((jiFileNetAnnotationItem) item).replaceCustomLines(customPropLines);
                        }
                        ((jiFileNetAnnotationItem) item).setRotationOnLoad(rotation);
                        ((jiFileNetAnnotationItem) item).setCustomDrawType(jiAnnotationItem.CUSTOM, customPropLines);
                        ((jiFileNetAnnotationItem) item).setPageRotationAnnotation(true);

                        if ((isFilenet && helper.isAllowXML())) {
                            final String strID = getAParam("fnid", lines, lowerCaseLines, linei + 1, false, false, onPage);
                            final String fnPropId = getStringParam(strID, "fnid", onPage);
                            if (fnPropId != null)
                                ((jiFileNetAnnotationItem) item).setFnId(fnPropId);
                        }

                        if (filenetCESystem) {
                            final String strFnAnnotatedId = getAParam("fnannotatedid", lines, lowerCaseLines, linei + 1, false, false, onPage);
                            final String fnAnnotateId = getStringParam(strFnAnnotatedId, "fnannotatedid", onPage);
                            if (fnAnnotateId != null)
                                ((jiFileNetAnnotationItem) item).setFnAnnotatedId(fnAnnotateId);
                        }

                        // createdId holds the CREATEDID value at this point, but the call to
                        // parseAnnotationLinesModified below replaces it with MODIFIEDID, which is
                        // the value later records and the tooltip fallback receive.
                        createdId = parseAnnotationLinesCreated(lines, lowerCaseLines, (jiFileNetAnnotationItem) item, onPage, linei,
                                helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_ALLOW_CREATEDID_ONLY_ON_PARSE), isFilenet);
                        ((jiFileNetAnnotationItem) item).setSecurityModel(jiItemSecurity.ANNOTATION_SECURITY_EXTENDED);
                        // loadedFromSource is passed as hasUserPermissions. In the CE branch it
                        // chooses between permissions parsed from the data and fresh default
                        // security.
                        parseAnnotationLinesFileNetSecurity((jiFileNetAnnotationItem) item, helper, lines, lowerCaseLines, loadedFromSource, onPage, linei);
                        createdId = parseAnnotationLinesModified(lines, lowerCaseLines, (jiFileNetAnnotationItem) item,
                                onPage, linei, isFilenet);
                    }

                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 20)) {
                    // The running page value, which is the page of the last non-document record,
                    // is passed as the item id used in the annotinfo label.
                    item = handleAnnotInfoItem(helper, lines, lowerCaseLines, item, page, onPage, linei);
                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 17)) {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Document section");

                    // The ID line is looked up among the trimmed section lines. For "ID = abc",
                    // substring(4) is " abc", which trims to "abc"; a bare "ID" gives an empty id.
                    final String[] customLines = getSectionLines(lines, linei, onPage);

                    boolean id_found = false;
                    for (int i = 0; i < customLines.length; i++) {
                        if (customLines[i].startsWith("ID")) {
                            if (customLines[i].length() > 3)
                                documentId = customLines[i].substring(4).trim();
                            else
                                documentId = "";
                            id_found = true;
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "Document ID = " + documentId);
                            break;
                        }
                    }
                    //Check we have an ID entry
                    if (!id_found) {
                        // A missing ID makes the whole parse return null through hasError, in
                        // addition to failing this record.
                        hasError = true;
                        aError = "No Document ID Tag present";
                    }

                    if (null == item) {
                        // Document items are created like custom items from their section lines;
                        // later they skip the page and shared settings because their draw type is
                        // DOCUMENT.
                        item = helper.getAnnotationFactory().createDocument(helper);
                        item.setCustomDrawType(jiAnnotationItem.DOCUMENT, customLines);
                    } else {
                        item.replaceCustomLines(customLines);
                    }

                    if ((isFilenet && helper.isAllowXML())) {
                        // These lines write the static defaults on jiItemPermission that later
                        // records fall back on when they lack their own FN keys. The [DOCUMENT]
                        // section must therefore come before those records to take effect for
                        // them.
                        if (fnSystem == 0) {
                            final String strFnDefaultClientPermission = getAParam("fndefaultclientpermission", lines, lowerCaseLines, linei + 1, false, true, onPage);
                            if (strFnDefaultClientPermission != null) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "fndefaultclientpermission = " + strFnDefaultClientPermission);
                                jiItemPermission.fnDefaultClientPermission = strFnDefaultClientPermission;
                            }

                            final String strFnDefaultRead = getAParam("fndefaultread", lines, lowerCaseLines, linei + 1, false, true, onPage);
                            if (strFnDefaultRead != null) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "fndefaultread = " + strFnDefaultRead);
                                jiItemPermission.fnDefaultRead = strFnDefaultRead;
                            }
                            final String strFnDefaultReadType = getAParam("fndefaultreadtype", lines, lowerCaseLines, linei + 1, false, true, onPage);
                            if (strFnDefaultReadType != null) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "fndefaultreadtype = " + strFnDefaultReadType);
                                jiItemPermission.fnDefaultReadType = getFnUserType(strFnDefaultReadType);
                            }

                            final String strFnDefaultWrite = getAParam("fndefaultwrite", lines, lowerCaseLines, linei + 1, false, true, onPage);
                            if (strFnDefaultWrite != null) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "fndefaultwrite = " + strFnDefaultWrite);
                                jiItemPermission.fnDefaultWrite = strFnDefaultWrite;
                            }
                            final String strFnDefaultWriteType = getAParam("fndefaultwritetype", lines, lowerCaseLines, linei + 1, false, true, onPage);
                            if (strFnDefaultWriteType != null) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "fndefaultwritetype = " + strFnDefaultWriteType);
                                jiItemPermission.fnDefaultWriteType = getFnUserType(strFnDefaultWriteType);
                            }

                            final String strFnDefaultAppend = getAParam("fndefaultappend", lines, lowerCaseLines, linei + 1, false, true, onPage);
                            if (strFnDefaultAppend != null) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "fndefaultappend = " + strFnDefaultAppend);
                                jiItemPermission.fnDefaultAppend = strFnDefaultAppend;
                            }
                            final String strFnDefaultAppendType = getAParam("fndefaultappendtype", lines, lowerCaseLines, linei + 1, false, true, onPage);
                            if (strFnDefaultAppendType != null) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "fndefaultappendtype = " + strFnDefaultAppendType);
                                jiItemPermission.fnDefaultAppendType = getFnUserType(strFnDefaultAppendType);
                            }
                        } else if (jiUtilSimple.isFilenetCESystem(fnSystem, parentId)) {
                            final String strFnDefaultEditSecurity = getAParam("fndefaulteditsecurity", lines, lowerCaseLines, linei + 1, false, true, onPage);
                            if (strFnDefaultEditSecurity != null) {
                                jiItemPermission.fnDefaultEditSecurity = getBooleanParam(strFnDefaultEditSecurity, "fndefaulteditsecurity", onPage);
                            }
                            final String strFnDefaultDelete = getAParam("fndefaultdelete", lines, lowerCaseLines, linei + 1, false, true, onPage);
                            if (strFnDefaultDelete != null) {
                                jiItemPermission.fnDefaultDelete = getBooleanParam(strFnDefaultDelete, "fndefaultdelete", onPage);
                            }
                        } else {
                            // On other FileNet systems, the FNDEFAULTPERMISSION* groups become the
                            // defaults that setDefaultFilenetSecurity copies onto new annotations.
                            jiUtilSimple.setFnCsPermssionDelaults(getFNcsPermissions("fndefault", lines, lowerCaseLines, linei + 1, onPage));

                            final String strFnDefaultClientPermission = getAParam("fndefaultclientpermission", lines, lowerCaseLines, linei + 1, false, true, onPage);
                            if (strFnDefaultClientPermission != null) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "fndefaultclientpermission = " + strFnDefaultClientPermission);
                                jiItemPermission.fnDefaultClientPermission = strFnDefaultClientPermission;
                            }
                            //handle fndefaultclientpermission and if admin then enable admin.
                            if (jiItemPermission.fnDefaultClientPermission.toLowerCase().equals("admin".toLowerCase())) {
                                helper.setUserAdmin(true);
                            } else {
                                helper.setUserAdmin(false);
                            }

                        }
                    }
                    notAnnotationData = false;
                } else if (isAnnotationType(aType, ANNOTFILE_SECTIONHEADER_EMPTY)) {
                    // emptyAnnotationsFile keeps a file with only this marker from being reported
                    // as badly formatted when ANNOT_AUTO_DETECT_EMPTY lets parsing continue.
                    emptyAnnotationsFile = true;
                    if (helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOT_AUTO_DETECT_EMPTY)) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "Found an empty marker, but continuing to parse in case there are other annotations");
                    } else {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "Empty annotations file");
                        // Without ANNOT_AUTO_DETECT_EMPTY the method returns null at once,
                        // dropping any records already parsed and skipping the final progress and
                        // font reporting.
                        return null;
                    }
                } else if (isAnnotationType(aType, 4)) {

                    item = handleLineItem(helper, lines, lowerCaseLines, item, allowXml, strokeColor, strokeWidth, onPage, linei);
                    notAnnotationData = false;
                    // getBooleanParam returns false for a missing value, so only an explicit
                    // non-zero SEMITRANSPARENT turns line transparency on; this line never turns
                    // it off.
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 5)) {
                    final double lineWidthMultiplier;
                    // FileNet systems that are not CE store arrow widths at half scale, so they
                    // are doubled unless FILENET_LINEWIDTH_USE_RESOLUTION is set.
                    if (!jiConfig.isSet(jiConfig.FILENET_LINEWIDTH_USE_RESOLUTION, parentId) && isFilenet && !filenetCESystem) {
                        lineWidthMultiplier = FN_ARROW_SCALE;
                    } else {
                        lineWidthMultiplier = 1.0;
                    }
                    // The compound assignment narrows the double result back to int, so 3 becomes
                    // 6. The doubled value also stays in strokeWidth for later records that omit
                    // LINEWIDTH.
                    strokeWidth *= lineWidthMultiplier;
                    item = handleArrowItem(helper, lines, lowerCaseLines, item, isFilenet, filenetCESystem, allowXml, strokeColor, fillColor, strokeWidth, onPage, linei);
                    notAnnotationData = false;
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 13)) {
                    // zeroPos is false, so WIDTH and HEIGHT must be numeric; only the redact
                    // branch allows size expressions.
                    item = handleHighlightItem(helper, lines, lowerCaseLines, item, allowXml, fillColor, onPage, linei, getAnnotParams(lines, lowerCaseLines, linei, allowXml, onPage, false));
                    notAnnotationData = false;
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 1)) {
                    item = handleRectangleItem(helper, lines, lowerCaseLines, item, allowXml, strokeColor, fillColor, strokeWidth, onPage, linei, getAnnotParams(lines, lowerCaseLines, linei, allowXml, onPage, false));
                    notAnnotationData = false;
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 11)) {
                    // zeroPos is true: with X = 0, WIDTH = <imagewidth> is accepted and returned
                    // as the -123123 marker, which handleRedactItem turns into a width expression.
                    // The same applies to Y and HEIGHT.
                    item = handleRedactItem(helper, lines, lowerCaseLines, item, allowXml, strokeColor, fillColor, strokeWidth, onPage, linei, getAnnotParams(lines, lowerCaseLines, linei, allowXml, onPage, true));
                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 8)) {
                    // isFilenet fills handleNoteItem's isDefaultNotebck parameter and
                    // filenetCESystem its hasRectangularProperty parameter. On FileNet the note id
                    // is therefore read from a NOTEID custom property, and on CE systems
                    // RECTANGULAR is not read.
                    item = handleNoteItem(helper, lines, lowerCaseLines, item, isFilenet, filenetCESystem, allowXml, fillColor, onPage, linei, getAnnotParams(lines, lowerCaseLines, linei, allowXml, onPage, false));
                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 2)) {
                    item = handleOvalItem(helper, lines, lowerCaseLines, item, allowXml, strokeColor, fillColor, strokeWidth, onPage, linei, getAnnotParams(lines, lowerCaseLines, linei, allowXml, onPage, false));
                    notAnnotationData = false;
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 7)) {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Annotation: TEXT...");
                    // With allowXml set, the text is placed at (0,0), and the real X and Y lines
                    // are queued below for delayed parsing.
                    final Point texPoint = getAnnotParams(lines, lowerCaseLines, linei, allowXml, onPage);
                    // TEXT keeps its original case and is passed through getStringParam with level
                    // 0, so page substitutions never change the text itself.
                    final String strText = getAParam("text", lines, lowerCaseLines, linei + 1, false, true, 0);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Text1 = " + strText);

                    String textValue;
                    if (strText != null) textValue = getStringParam(strText, "text", 0); else textValue = "";

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Text2 = " + strText + ", " + textValue);

                    textValue = jiUtilSimple.assertLineDelimiters(textValue);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Text3 = " + strText + ", " + textValue);

                    // FONTHEIGHT is mandatory for text; a missing value fails the record. Math.max
                    // lifts 0 or negative heights to 1, which also keeps the textScale division
                    // below from dividing by zero.
                    String strFontHeight = getAParam("fontheight", lines, lowerCaseLines, linei + 1, true, false, onPage);
                    final int origFontHeight = Math.max(getIntParam(strFontHeight, "fontheight", onPage), 1);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Annotation: FN8..." + fillColor);

                    // strokeColor starts as black for every record, so the configured text colour
                    // is used only when COLOR failed to parse and left it null.
                    Color txtColor = helper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_TEXT_COLOR);
                    if (strokeColor != null)
                        txtColor = strokeColor;

                    // Text items take their line width from DEFAULT_LINE_WIDTH here. The shared
                    // settings later overwrite it with strokeWidth.
                    int lw = helper.getDocumentConfig().getInt(jiDocumentConfig.DEFAULT_LINE_WIDTH);

                    if (null == item) {
                        item = helper.getAnnotationFactory().createText(fillColor, txtColor, lw, helper);
                        item.setTextOrImageStampType(createdId, 7, 0, textValue, texPoint.x, texPoint.y, false);
                        item.setOrigFontHeight(origFontHeight);
                    } else {
                        item.setFillColor(fillColor);
                        item.setColor(txtColor);
                        item.setLineWidth(lw);
                        item.setText(helper, textValue);
                        item.setXY(texPoint.x, texPoint.y);
                    }
                    // The unit argument is 0 for FileNet and 1 otherwise. getPixelFontHeight uses
                    // these units: 0 is scaled by resolution, and 1 is taken as points directly.
                    item.setActualFontHeight(origFontHeight, isFilenet ? 0 : 1);

                    int textUpdate = 1;
                    // *UPDATE=1 on the server stops the rubberband height adjustment
                    final String strUpdate = getAParam("*UPDATE", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    // Only the exact value "1" on the server side turns off the rubberband height
                    // adjustment; elsewhere *UPDATE is ignored.
                    if (strUpdate != null && strUpdate.equals("1") && CommonUtil.isServer()) {
                        textUpdate = 0;
                    }

                    if (helper.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_TEXT_RUBBERBAND_HEIGHT_ADJUST) && textUpdate != 0) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "Annotation: Ignore Text RubberbandHeight");
                        item.setAllowTextRubberbandHeightAdjust(true);
                    }

                    if (isFilenet) {
                        // FNSTAMP marks FileNet text that acts as a stamp, which also exempts it
                        // from the 45 degree text rotation reset further down.
                        final String strStampText = getAParam("fnstamp", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (strStampText != null) {
                            final boolean isFnStamp = getBooleanParam(strStampText, "fnstamp", onPage);
                            if (isFnStamp) {
                                ((jiFileNetAnnotationItem) item).setFNStamp(true);
                            }
                        }
                    }

                    final String strScaleFactor = getAParam("scale", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (!jiUtilSimple.isEmpty(strScaleFactor)) {
                        // getDoubleParam returns 1 when the record already has an error, so a
                        // failed record never reaches setScaleFactor with 0.
                        item.setScaleFactor(getDoubleParam(strScaleFactor, "scale", onPage));
                    }

                    // FONTSPEC has the form name,style. The second token reaches processNewFont's
                    // fontStyle parameter, while FONTHEIGHT supplies the size. For example,
                    // "Arial, 1" requests Arial with style 1.
                    final String fontspecLine = getAParam("fontspec", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    final String fontsource = getAParam("fontsource", lines, lowerCaseLines, linei + 1, false, true, onPage);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) && !jiUtilSimple.isEmpty(fontsource))
                        jiLogManager.logText(parentId, "FONTSOURCE = " + fontsource);

                    if (!jiUtilSimple.isEmpty(fontspecLine)) {

                        boolean strike = false;
                        boolean underline = false;
                        String strike_through = getAParam("strikethrough", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (!jiUtilSimple.isEmpty(strike_through) && getBooleanParam(strike_through, "strikethrough", onPage)) {
                            strike = true;
                        }

                        final String strUnderline = getAParam("underline", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (!jiUtilSimple.isEmpty(strUnderline) && getBooleanParam(strUnderline, "underline", onPage)) {
                            underline = true;
                        }

                        StringTokenizer fonttoks = new StringTokenizer(fontspecLine, ",");

                        // A spec with fewer than two comma tokens is only logged; the record still
                        // succeeds with the font left unchanged.
                        if (fonttoks.countTokens() >= 2) {
                            item.setOrigFontSpec(fontspecLine);
                            String fname = jiUtilSimple.strTrim(fonttoks.nextToken());
                            String fheight = jiUtilSimple.strTrim(fonttoks.nextToken());
                            int fontHeight = jiUtilSimple.parseInt(fheight, 0);

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "FONTSPEC = " + fontspecLine);

                            try {
                                // fontWarning takes the result of the most recent font call only,
                                // so a later record without substitution clears an earlier
                                // warning.
                                fontWarning = processNewFont(helper, item, fname, fontHeight, fontsource, origFontHeight, strike, underline, listener, parentId);
                            } catch (jiFontSubstitutionException ex) {
                                fontError = true;
                                helper.setAnnotationParseError(ex.getMessage());
                            }
                        } else {
                            jiLogManager.logText(parentId, "Annotation font error! (incorrect format spec - need 'name' and 'style' properties): " + fontspecLine);
                        }
                    } else {

                        //text attributes used when no fontspec is given

                        if (!jiUtilSimple.isEmpty(fontsource)) {
                            // Without FONTSPEC, the font source, FONTTYPE and STRIKETHROUGH are
                            // applied directly, and processNewFont is not involved.
                            item.setFontSourceName(fontsource);
                        }

                        final String strFontType = getAParam("fonttype", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (!jiUtilSimple.isEmpty(strFontType)) {
                            item.setFontType(helper.getFontFactory().getStandardHiResFont(listener, parentId, strFontType, false));
                        }

                        final String strStrikeThrough = getAParam("strikethrough", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (!jiUtilSimple.isEmpty(strStrikeThrough)) {
                            if (getBooleanParam(strStrikeThrough, "strikethrough", onPage)) {
                                item.setStrikeThrough(true);
                            }
                        }
                    }

                    // ALIGNMENT is honoured only when ANNOTATION_ALIGNMENT_SUPPORT is set, and
                    // only the value right, in any case, changes anything.
                    if (jiConfig.isSet(jiConfig.ANNOTATION_ALIGNMENT_SUPPORT, parentId)) {
                        final String strAlignment = getAParam("alignment", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (!jiUtilSimple.isEmpty(strAlignment)) {
                            String strVal = getStringParam(strAlignment, "alignment", onPage);
                            if (!jiUtilSimple.isEmpty(strVal)) {
                                if (strVal.equalsIgnoreCase("right")) {
                                    item.setTextAlignment(jiAnnotationItem.TEXT_ANNOTATION_ALIGN_RIGHT);
                                }
                            }
                        }

                    }

                    // TEXTALIGNMENT accepts right or centre, with that spelling, in any case;
                    // other values leave the default alignment.
                    final String strAlignment = getAParam("textalignment", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (!jiUtilSimple.isEmpty(strAlignment)) {
                        String strVal = getStringParam(strAlignment, "textalignment", onPage);
                        if (!jiUtilSimple.isEmpty(strVal)) {
                            if (strVal.equalsIgnoreCase("right")) {
                                item.setExtendedTextAlignment(jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_RIGHT);
                            }
                            if (strVal.equalsIgnoreCase("centre")) {
                                item.setExtendedTextAlignment(jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_CENTRE);
                            }
                        }
                    }

                    double textScale = 1.0;
                    if (origFontHeight != 0) {
                        // textScale is the requested height over the chosen font's height. For
                        // example, FONTHEIGHT 24 with a 12-unit font list item gives 2.0. The item
                        // must already hold a font type at this point.
                        textScale = (double) origFontHeight / item.getFontType().fontHeight;
                    }

                    // FileNet text keeps its current scale unless the helper asks for
                    // recalculation.
                    if (!isFilenet || helper.recalculateTextScale()) {
                        item.setTextScale(textScale);
                    }

                    String strBorder = getAParam("border", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (strBorder != null) {
                        // An explicit BORDER wins. Without it, non-FileNet text derives the border
                        // from TRANSPARENT (transparent means no border), and FileNet text leaves
                        // the border untouched here.
                        item.setBorder(getBooleanParam(strBorder, "border", onPage));
                    } else {
                        if (!isFilenet) {
                            final String strTransparent = getAParam("transparent", lines, lowerCaseLines, linei + 1, false, false, onPage);
                            if (getBooleanParam(strTransparent, "transparent", onPage)) {
                                item.setBorder(false);
                            } else {
                                item.setBorder(true);
                            }
                        }
                    }

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Annotation: FN1..." + isFilenet);

                    if (isFilenet) {
                        // transparentSet records that TRANSPARENT was given, which stops the
                        // F_TEXT_BACKMODE custom property from overriding it later.
                        final String strTransparent = getAParam("transparent", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (strTransparent != null) {
                            transparentSet = true;
                            final boolean isTransparent = getBooleanParam(strTransparent, "transparent", onPage);

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "Annotation: FN2..." + isTransparent);

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "Annotation: FN2A..." + fillColor);

                            // A transparent FileNet text with a white fill or no fill becomes
                            // fully transparent. With any other fill it keeps an opaque
                            // background, and only its line is made transparent.
                            if (isTransparent) {
                                if (fillColor != null) {
                                    if (fillColor.equals(Color.white)) {
                                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                            jiLogManager.logText(parentId, "Annotation: FN3...");
                                        item.setTransparent(true);
                                    } else {
                                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                            jiLogManager.logText(parentId, "Annotation: FN4...");
                                        item.setTransparent(false);
                                        item.setLineTransparent(true);
                                    }
                                } else {
                                    item.setTransparent(true);
                                }
                            } else {
                                item.setTransparent(false);
                            }
                        }
                    } else {
                        // Outside FileNet, SEMITRANSPARENT can switch line transparency either way
                        // for text, unlike the shape branches, which can only switch it on.
                        final String strSemiTransparent = getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (strSemiTransparent != null)
                            item.setLineTransparent(getBooleanParam(strSemiTransparent, "semitransparent", onPage));
                    }

                    final String strBorderColor = getAParam("bordercolor", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (strBorderColor != null) {
                        Color borderColor = getColorParam(strBorderColor, "bordercolor", helper, onPage);
                        if (helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
                            borderColor = jiUtilSimple.getLimitedColor(borderColor);
                        item.setBorderColor(borderColor);
                    }

                    final String strBorderWidth = getAParam("borderwidth", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (strBorderWidth != null) {
                        int borderWidth = getIntParam(strBorderWidth, "borderwidth", onPage);
                        item.setBorderWidth(borderWidth);
                    }

                    if (allowXml) {
                        // These original lines are handed to the item unchanged for its own later
                        // parsing in XML mode; the numbers read above are placeholders.
                        item.addDelayedParse(getFullLine("fonttype", lines, lowerCaseLines, linei + 1, false, false, onPage));
                        item.addDelayedParse(getFullLine("fontheight", lines, lowerCaseLines, linei + 1, false, false, onPage));
                        item.addDelayedParse(getFullLine("x", lines, lowerCaseLines, linei + 1, false, false, onPage));
                        item.addDelayedParse(getFullLine("y", lines, lowerCaseLines, linei + 1, false, false, onPage));

                    }
                    if (allowRubberband) {

                        if (allowXml) { //add next 2 lines for XML parsing if need be
                            final String strW = getFullLine("width", lines, lowerCaseLines, linei + 1, false, false, onPage);
                            final String strH = getFullLine("height", lines, lowerCaseLines, linei + 1, false, false, onPage);

                            // Rubberbanding is enabled only when both WIDTH and HEIGHT lines
                            // exist.
                            if (strW != null && strW.length() != 0 && strH != null && strH.length() != 0) {
                                item.addDelayedParse(strW);
                                item.addDelayedParse(strH);
                                item.setAllowTextRubberband(true);
                            }

                        } else {

                            final String strW = getAParam("width", lines, lowerCaseLines, linei + 1, false, false, onPage);
                            final String strH = getAParam("height", lines, lowerCaseLines, linei + 1, false, false, onPage);

                            if (!jiUtilSimple.isEmpty(strW) && !jiUtilSimple.isEmpty(strH)) {
                                screenWidth = getIntParam(strW, "width", onPage);
                                screenHeight = getIntParam(strH, "height", onPage);

                                // rotation still holds the value left by the previous record here.
                                // When it is 90 or 270 with ALLOW_RESIZE_ROTATED_ANNOTATION set,
                                // the rectangle is instead set with swapped sides in the shared
                                // settings below.
                                if (!jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)
                                        || (rotation != 90 && rotation != 270)) {
                                    item.setTextRectangle(screenWidth, screenHeight);
                                    item.resetOrigTextRectangle();
                                }

                                item.setAllowTextRubberband(true);
                            }
                        }
                    }
                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 3)) {

                    // This overload takes a fill colour and builds a closed polygon from the
                    // points read here.
                    item = handlePolygonItem(helper, lines, lowerCaseLines, item, isFilenet, allowXml, strokeColor, fillColor, strokeWidth, onPage, linei, getAnnotPoly(lines, lowerCaseLines, linei, allowXml, onPage));
                    notAnnotationData = false;
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 10)) {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Annotation: FREEHAND...");

                    // The points are read here to check that at least two exist.
                    // handleFreehandItem reads them again itself.
                    final jiPolygon poly = getAnnotPoly(lines, lowerCaseLines, linei, allowXml, onPage);

                    if (poly.getNumPoints() >= 2) {

                        final double lineWidthMultiplier;
                        if (!jiConfig.isSet(jiConfig.FILENET_LINEWIDTH_USE_RESOLUTION, parentId) && isFilenet && !filenetCESystem) {
                            lineWidthMultiplier = FN_ARROW_SCALE;
                        } else {
                            lineWidthMultiplier = 1.0;
                        }
                        strokeWidth *= lineWidthMultiplier;

                        item = handleFreehandItem(helper, lines, lowerCaseLines, item, isFilenet, filenetCESystem, allowXml, strokeColor, strokeWidth, onPage, linei, poly);
                        // Reading the width back from the item carries the doubled freehand width
                        // into strokeWidth for the shared settings and for later records.
                        strokeWidth = item.getLineWidth();

                    } else {
                        aError = "freehand shapes need at least 2 points";
                    }

                    notAnnotationData = false;

                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 6)) {

                    // This overload has no fill colour; it builds an open polygon, or an angle
                    // tool when ANGLETOOL is set.
                    item = handlePolygonItem(helper, lines, lowerCaseLines, item, isFilenet, allowXml, strokeColor, strokeWidth, onPage, linei);
                    strokeWidth = item.getLineWidth();
                    notAnnotationData = false;
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 12)) {
                    item = handleRedactPolyItem(helper, lines, lowerCaseLines, item, isFilenet, allowXml, strokeColor, fillColor, strokeWidth, onPage, linei);
                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 14)) {
                    item = handleHighlightPoly(helper, lines, lowerCaseLines, item, isFilenet, allowXml, strokeColor, fillColor, strokeWidth, onPage, linei);
                    notAnnotationData = false;
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 9)) {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Annotation: STAMP...");

                    // Stamps are placed by a single point; their size comes from WIDTH and HEIGHT
                    // further down, or from the stamp itself.
                    final Point stampPoint = getAnnotParams(lines, lowerCaseLines, linei, allowXml, onPage);

                    // encodeResource is passed as getAParam's isText flag. By default the resource
                    // keeps its original case; with ANNOTATION_IMAGESTAMP_RESOURCE_LOWERCASE set,
                    // the lowercased value is used instead.
                    boolean encodeResource = !jiConfig.isSet(jiConfig.ANNOTATION_IMAGESTAMP_RESOURCE_LOWERCASE, parentId);
                    final String resource = getAParam("resource", lines, lowerCaseLines, linei + 1, true, encodeResource, onPage);

                    // The resource value decides between an image stamp and a text stamp; both get
                    // type 9 and the current createdId.
                    if (ImageStampUtils.isImageStampResource(resource)) {

                        if (null == item) {
                            item = helper.getAnnotationFactory().createImageStamp(fillColor, helper);
                            item.setTextOrImageStampType(createdId, 9, 1, resource, stampPoint.x, stampPoint.y, allowRubberband);
                        } else {
                            item.setFillColor(fillColor);
                            item.setText(helper, resource);
                            item.setXY(stampPoint.x, stampPoint.y);
                            item.setAllowTextRubberband(allowRubberband);
                        }

                    } else {

                        if (null == item) {
                            item = helper.getAnnotationFactory().createTextStamp(fillColor, helper);
                            item.setTextOrImageStampType(createdId, 9, 1, resource, stampPoint.x, stampPoint.y, allowRubberband);
                        } else {
                            // An existing text stamp only gets its fill colour updated; its text
                            // and position are kept.
                            item.setFillColor(fillColor);
                        }

                    }

                    if (useFilenetExtendedAnnotations) {
                        item.addDelayedParse(getFullLine("resource", lines, lowerCaseLines, linei + 1, false, encodeResource, onPage));
                    }

                    final String strOverlay = getAParam("OVERLAY", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    final boolean overlay = getBooleanParam(strOverlay, "OVERLAY", onPage);
                    // OVERLAY changes the layer only when present. OVERLAY = 0 puts the stamp
                    // underneath (underlay true).
                    if (strOverlay != null) item.setUnderlay(!overlay);

                    final String strScaleFactor = getAParam("scale", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (!jiUtilSimple.isEmpty(strScaleFactor)) {
                        item.setScaleFactor(getDoubleParam(strScaleFactor, "scale", onPage));
                    }

                    // Aspect keeping follows MAINTAIN_IMAGE_STAMP_ASPECT unless a valid WIDTH and
                    // HEIGHT pair follows, which forces an exact size and turns it off.
                    item.setKeepStampAspect(jiConfig.isSet(jiConfig.MAINTAIN_IMAGE_STAMP_ASPECT, parentId));

                    if (allowXml) {
                        item.addDelayedParse(getFullLine("width", lines, lowerCaseLines, linei + 1, false, false, onPage));
                        item.addDelayedParse(getFullLine("height", lines, lowerCaseLines, linei + 1, false, false, onPage));
                    } else {
                        final String strW = getAParam("width", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (!jiUtilSimple.isEmpty(strW)) {
                            final String strH = getAParam("height", lines, lowerCaseLines, linei + 1, false, false, onPage);
                            if (!jiUtilSimple.isEmpty(strH)) {
                                final int width = getIntParam(strW, "width", onPage);
                                final int height = getIntParam(strH, "height", onPage);
                                // Both sizes must be positive. For example, WIDTH = 0 with HEIGHT
                                // = 50 is only logged, and the stamp keeps its natural size.
                                if ((width > 0) && (height > 0)) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, "Using stamp width and height ( " + width + ", " + height + ")...");
                                    item.setOverrideWidthHeight(width, height);
                                    item.setKeepStampAspect(false);
                                } else {
                                    jiLogManager.logText(parentId, "*** Warning: Annotaion width/height for stamp is invalid and will be ignored (width=" + strW + ", height=" + strH + ")");
                                }
                            } else {
                                jiLogManager.logText(parentId, "*** Warning: Annotaion height for stamp is missing and so width will be ignored (width=" + strW + ")");
                            }
                        }
                    }

                    if (allowXml) {
                        item.addDelayedParse(getFullLine("x", lines, lowerCaseLines, linei + 1, false, false, onPage));
                        item.addDelayedParse(getFullLine("y", lines, lowerCaseLines, linei + 1, false, false, onPage));

                    }

                    notAnnotationData = false;
                } else {

                    if (aType == null) {
                        aType = "";
                    }

                    // An unknown header fails the record only after some valid section has been
                    // seen. Leading unknown headers are skipped silently.
                    if (!notAnnotationData) {
                        aError = aType + " - This line must define annotation type (e.g. [LINE])";
                        jiLogManager.logText(parentId, "--ERROR-- " + aError);
                    }
                }
            } catch (Exception e) {

                // Any exception from a handler becomes the record's error, which excludes the item
                // and makes the whole parse return null.
                jiLogManager.handleException(parentId, e);

                aError = e.toString();

            }

            if (item != null) {

                // The steps below run even when the record already has an error; the failed item
                // is just not added at the end.
                item.setLoadedFromSource(loadedFromSource);

                item.setForceTextLimit(true);
                if (pageURL != null) {
                    item.setPageURL(pageURL);
                }

                if (item.getDrawType() == jiAnnotationItem.CUSTOM) {

                    final String strLabel = getAParam("label", lines, lowerCaseLines, linei + 1, false, true, onPage);
                    final String customLabel = getStringParam(strLabel, "label", onPage);
                    if (customLabel != null) {
                        if (!isFilenet || !helper.isAllowXML()) {
                            item.setLabel(customLabel);
                        }
                    }

                    // Custom items may sit on a page range (stored as -3); otherwise the page is
                    // parsed as a number with substitution.
                    final String strPage = getAParam("page", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (jiRangeParser.isValidPageRange(strPage)) {
                        page = -3;
                        item.setPageRange(strPage);
                    } else {
                        page = getIntParam(strPage, "page", onPage);
                    }

                    if (isFilenet &&
                            helper.isAllowXML()) {
                        final String strID = getAParam("fnid", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        final String fnPropId = getStringParam(strID, "fnid", onPage);
                        if (fnPropId != null)
                            ((jiFileNetAnnotationItem) item).setFnId(fnPropId);
                    }
                    // Custom properties replace any on the item only when at least one
                    // CUSTOMPROPERTY line exists.
                    final String[] customProps = getCustomProperties(lines, lowerCaseLines, linei, onPage);
                    if (customProps != null && customProps.length > 0) {
                        item.removeCustomProperties();

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            for (int cpi = 0; cpi < customProps.length; cpi++)
                                jiLogManager.logText(parentId, "CUSTOMPROPERTY = " + customProps[cpi]);

                        for (String customProp : customProps) {
                            item.addCustomProperty(customProp);
                        }
                    }

                } else if (item.getDrawType() != jiAnnotationItem.DOCUMENT) { //Document means no page specified

                    // PAGE is mandatory for every item that is neither custom nor a document; a
                    // record without it fails.
                    final String strPage = getAParam("page", lines, lowerCaseLines, linei + 1, true, false, onPage);
                    if (jiRangeParser.isValidPageRange(strPage)) {
                        page = -3;
                        item.setPageRange(strPage);
                    } else {
                        page = getIntParam(strPage, "page", onPage);
                    }

                    final String strRedactionMode = getAParam("redactionmode", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (strRedactionMode != null) {
                        final int intRedactionMode = getIntParam(strRedactionMode, "redactionmode", onPage);
                        // Mode 0 makes the item burnable. Mode 2 marks it burnt and then falls
                        // through to mode 1, which makes it burn and burnable; both keep the mode
                        // number. Any other value is ignored.
                        switch (intRedactionMode) {
                            case 0:
                                item.setBurnable(true);
                                item.setRedactionMode(intRedactionMode);
                                break;
                            case 2:
                                item.setBurnt(true);
                                //intentionally no break;
                            case 1:
                                item.setBurn(true);
                                item.setBurnable(true);
                                item.setRedactionMode(intRedactionMode);
                                break;
                            default:
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "REDACTIONMODE value of " + intRedactionMode + " is invalid, it is being ignored.");
                                break;
                        }
                    }

                    final String strLabel = getStringParam(getAParam("label", lines, lowerCaseLines, linei + 1, false, true, onPage), "label", onPage);
                    if (strLabel != null) {
                        if (isFilenet && helper.isAllowXML()) {
                            // In FileNet XML mode, a <type> placeholder in LABEL becomes the
                            // localised base type name; for example, "<type> 1" on a rectangle
                            // gives the localised rectangle name followed by 1.
                            item.setLabel(jiUtilSimple.strReplace(strLabel, "<type>",
                                    getLocalizedBaseAnnotationType(item.getType(), parentId)));
                        } else {
                            item.setLabel(strLabel);
                        }
                    }

                    final String aspectRatio = getStringParam(getAParam("aspectRatio", lines, lowerCaseLines, linei + 1, false, false, onPage), "aspectRatio", onPage);
                    if (aspectRatio != null) {
                        // ASPECTRATIO must have the form w:h with both parts positive. "4:3" is
                        // stored, while "0:1" or "4" fails the record.
                        if (getAspectRatio(aspectRatio) == null) {
                            aError = "invalid aspect ratio value " + aspectRatio + ", expect format 1:1";
                        } else {
                            item.setAspectRatio(aspectRatio);
                        }
                    }

                    if (isFilenet && helper.isAllowXML()) {
                        final String strID = getAParam("fnid", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        final String fnPropId = getStringParam(strID, "fnid", onPage);
                        if (fnPropId != null)
                            ((jiFileNetAnnotationItem) item).setFnId(fnPropId);
                    }

                    if (filenetCESystem) {
                        final String strFnAnnotatedId = getAParam("fnannotatedid", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        final String fnAnnotatedId = getStringParam(strFnAnnotatedId, "fnannotatedid", onPage);
                        if (fnAnnotatedId != null)
                            ((jiFileNetAnnotationItem) item).setFnAnnotatedId(fnAnnotatedId);
                    }

                    final String strTTTransferEncoding = getAParam("tooltiptransferencoding", lines, lowerCaseLines, linei + 1, false, true, onPage);
                    // The transfer-encoding tag only matters for FileNet XML, where setFNToolTip
                    // then hex-decodes the tooltip.
                    final String strMouseOverText = getStringParam(getAParam("tooltip", lines, lowerCaseLines, linei + 1, false, true, onPage), "tooltip", onPage);
                    if (strMouseOverText != null) {
                        setFNToolTip(item, strMouseOverText, helper, strTTTransferEncoding);
                    }

                    // With extended annotations, hyperlink values come from the decoded
                    // CUSTOMBYTES text, and an absent key gives "" rather than null, so
                    // setHyperlink is still called.
                    final String strHyperlink = useFilenetExtendedAnnotations ? extractFilenetCECustomValue("hyperlink", false, strCustomBytesValue) : getAParam("hyperlink", lines, lowerCaseLines, linei + 1, false, true, onPage);
                    String sHyperlink = getStringParam(strHyperlink, "hyperlink", onPage);
                    if (sHyperlink != null)
                        item.setHyperlink(sHyperlink);

                    final String strHyperlinkSettings = useFilenetExtendedAnnotations ? extractFilenetCECustomValue("hyperlinksettings", false, strCustomBytesValue) : getAParam("hyperlinksettings", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    String sHyperlinkSettings = getStringParam(strHyperlinkSettings, "hyperlinksettings", onPage);
                    if (sHyperlinkSettings != null)
                        item.setHyperlinkSettings(sHyperlinkSettings, helper);

                    final String strCustomId = getAParam("id", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    String customId = getStringParam(strCustomId, "id", onPage);
                    if (customId != null)
                        item.setCustomId(customId);

                    if (null != strokeColor) {
                        // COLOR, or the black default, is applied as the item colour after the
                        // type handler has run.
                        item.setColor(strokeColor);
                    }

                    if (allowXml &&
                            jiConfig.isSet(jiConfig.FILENET_LINEWIDTH_USE_RESOLUTION, parentId)) {
                        item.addDelayedParse(getFullLine("linewidth", lines, lowerCaseLines, linei + 1, false, false, onPage));
                    }

                    // Every non-document item ends with strokeWidth as both current and original
                    // width, replacing whatever width the handler set.
                    item.setLineWidth(strokeWidth);
                    item.setOrigLineWidth(strokeWidth);

                    final String strLookFor2 = getAParam("rotation", lines, lowerCaseLines, linei + 1, false, false, onPage);

                    // getIntParam returns 0 for a missing key, but ROTATION is applied only when
                    // present. The same variable is then reused for TEXTROTATION and FLIP.
                    rotation = getIntParam(strLookFor2, "rotation", onPage);
                    if (strLookFor2 != null) {
                        item.setRotationOnLoad(rotation);
                    }

                    if (item.getDrawType() == jiAnnotationItem.TEXT) {
                        final String strLookFor3 = getAParam("textrotation", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        rotation = getIntParam(strLookFor3, "textrotation", onPage);
                        // Under IDM_COMPAT_REMOVE_45DEGREE_ROTATION, a 45 degree text rotation on
                        // classic FileNet (fnSystem 0) text that is not an FNSTAMP is reset to 0.
                        if (!item.isFNStamp() && isFilenet && fnSystem == 0 &&
                                jiConfig.isSet(jiConfig.IDM_COMPAT_REMOVE_45DEGREE_ROTATION, parentId) &&
                                rotation == 45) {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "TEXTROTATION: Value Reset to 0");
                            rotation = 0;
                        }

                        if (strLookFor3 != null) {
                            item.setTextRotation(rotation);
                        }
                    }

                    // For a 90 or 270 degree text rotation, the rubberband rectangle is set with
                    // width and height swapped. For example, WIDTH 200 and HEIGHT 50 become a 50
                    // by 200 rectangle.
                    if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)
                            && (rotation == 90 || rotation == 270)) {
                        item.setTextRectangle(screenHeight, screenWidth);
                        item.resetOrigTextRectangle();
                    }

                    final String strLookFor4 = getAParam("flip", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    // rotation now holds the FLIP value, and that is the value the next record
                    // sees in its early rotation checks.
                    rotation = getIntParam(strLookFor4, "flip", onPage);
                    if (strLookFor4 != null) {
                        item.setFlip(rotation);
                    }

                    final String strLookFor5 = getAParam("invert", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    boolean invert = getBooleanParam(strLookFor5, "invert", onPage);
                    if (strLookFor5 != null)
                        item.setInvert(invert);

                    final String strLookFor6 = getAParam("hash", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    long hashLong = getLongParam(strLookFor6, "hash", onPage);
                    if (strLookFor6 != null)
                        item.setHashId(hashLong);

                    boolean allowTransparencyParam = false;
                    // TRANSPARENT is honoured outside FileNet, and on CE systems only when the
                    // helper hides the transparency button; classic FileNet handles it in the text
                    // branch only.
                    if (!isFilenet || filenetCESystem) {
                        allowTransparencyParam = true;
                        if (filenetCESystem) {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "Annotation: FN5C..." + helper.isHidingTransparencyButton());
                            if (!helper.isHidingTransparencyButton()) {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "Annotation: FN5A...");
                                allowTransparencyParam = false;
                            }
                        }
                    }

                    if (allowTransparencyParam) {
                        final String strTransparent = getAParam("transparent", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        final boolean param5 = getBooleanParam(strTransparent, "transparent", onPage);
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "Annotation: FN5..." + param5);
                        if (strTransparent != null)
                            item.setTransparent(param5);
                    }

                    item.setSelectable(allowSelect);
                    item.setSelectColor(selectColor);
                    item.setSelector(selector);
                    item.setBlankout(blankoutImage);

                    if (filenetCESystem) {
                        //tag all FilenetCE annotations with a would-be document ID.
                        item.setDocId(documentId);
                    }

                    // CREATEDID and CREATEDATE are applied here. The returned id is overwritten
                    // again by parseAnnotationLinesModified further down.
                    createdId = parseAnnotationLinesCreated(lines, lowerCaseLines, item, onPage, linei,
                            helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_ALLOW_CREATEDID_ONLY_ON_PARSE), isFilenet);

                    // Outside FileNet the security model comes from SECURITYMODEL; FileNet items
                    // always use the extended model.
                    if (!isFilenet) {
                        final String strSecurityModel = getAParam("securityModel", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (strSecurityModel != null) {
                            item.setSecurityModel(getIntParam(strSecurityModel, "securityModel", onPage));
                        }
                    } else {
                        item.setSecurityModel(jiItemSecurity.ANNOTATION_SECURITY_EXTENDED);
                    }

                    try {
                        // Override is switched on around the permission setters and always
                        // switched off in the finally block, even if a setter or a decrypt step
                        // throws.
                        item.getItemSecurity().setOverrideSecurity(true);
                        if (item.getSecurityModel() == jiItemSecurity.ANNOTATION_SECURITY_SIMPLE) {
                            final String strEdit = getAParam("edit", lines, lowerCaseLines, linei + 1, false, false, onPage);
                            if (strEdit != null) {
                                final boolean param9 = getBooleanParam(strEdit, "edit", onPage);
                                // In the simple model one EDIT flag controls both modify and
                                // delete; VIEW is passed on as an integer.
                                item.getItemSecurity().setModify(param9);
                                item.getItemSecurity().setDelete(param9);
                            }

                            final String strView = getAParam("view", lines, lowerCaseLines, linei + 1, false, false, onPage);
                            final int param10 = getIntParam(strView, "view", onPage);
                            if (strView != null) {
                                item.getItemSecurity().setSimpleSecurityOptions(param10);
                            }
                        } else {
                            if (isFilenet) {
                                parseAnnotationLinesFileNetSecurity(item, helper, lines, lowerCaseLines, loadedFromSource, onPage, linei);
                            } else {
                                try {
                                    // Applies only the init attribute of ANNOTATION_DEFAULTS with
                                    // errors hidden. Failures are logged under trace, and the
                                    // explicit keys below still override the defaults.
                                    setAnnotationDefaults(item, helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS), helper, "init", false);
                                } catch (Exception e) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, e.getMessage());
                                }

                                final String strCustomSecurity = getAParam("customsecurity", lines, lowerCaseLines, linei + 1, false, true, onPage);
                                if (strCustomSecurity != null) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, "CUSTOMSECURITY = " + strCustomSecurity);

                                    jiItemPermission permission = new jiItemPermission(strCustomSecurity, jiItemPermission.STANDARD_PERMISSION_TYPE_SECURITYXML, jiItemPermission.STATUS_NO_CHANGE);

                                    item.getItemSecurity().addSecurityPermission(permission);
                                }

                                final String strRead = getAParam("read", lines, lowerCaseLines, linei + 1, false, false, onPage);
                                if (strRead != null) {
                                    final boolean strRead1 = getBooleanParam(strRead, "read", onPage);
                                    item.getItemSecurity().setRead(strRead1);
                                }

                                final String strModify = getAParam("modify", lines, lowerCaseLines, linei + 1, false, false, onPage);
                                if (strModify != null) {
                                    final boolean strModify1 = getBooleanParam(strModify, "modify", onPage);
                                    item.getItemSecurity().setModify(strModify1);
                                }

                                final String strExecute = getAParam("execute", lines, lowerCaseLines, linei + 1, false, false, onPage);
                                if (strExecute != null) {
                                    final boolean strExecute1 = getBooleanParam(strExecute, "execute", onPage);
                                    item.getItemSecurity().setExecute(strExecute1);
                                }

                                final String strPrint = getAParam("print", lines, lowerCaseLines, linei + 1, false, false, onPage);
                                if (strPrint != null) {
                                    final boolean strPrint1 = getBooleanParam(strPrint, "print", onPage);
                                    item.getItemSecurity().setPrint(strPrint1);
                                }

                                final String strDelete = getAParam("delete", lines, lowerCaseLines, linei + 1, false, false, onPage);
                                if (strDelete != null) {
                                    final boolean strDelete1 = getBooleanParam(strDelete, "delete", onPage);
                                    item.getItemSecurity().setDelete(strDelete1);
                                }

                                final String strOwner = getAParam("owner", lines, lowerCaseLines, linei + 1, false, true, onPage);
                                if (strOwner != null) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, "owner = " + strOwner);
                                    item.getItemSecurity().setOwner(strOwner);
                                } else {
                                    // A missing OWNER clears any owner set earlier, for example by
                                    // a reused item.
                                    item.getItemSecurity().setOwner(null); //no default
                                }

                                final String strPasswordModify = getAParam("passwordmodify", lines, lowerCaseLines, linei + 1, false, false, onPage);
                                if (strPasswordModify != null) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, "passwordmodify = ****");

                                    try {
                                        // Password values arrive encrypted. If one cannot be
                                        // decrypted, the related right is withdrawn: modify for
                                        // PASSWORDMODIFY, and modify security for PASSWORDSECURITY
                                        // and PASSWORDTEXT.
                                        String passwordModify = helper.decryptPassword(strPasswordModify);
                                        item.getItemSecurity().setPasswordModify(passwordModify);
                                    } catch (Exception ee) {
                                        jiLogManager.logText(parentId, "PASSWORDMODIFY: " + ee.toString() + " on ****");
                                        item.getItemSecurity().setModify(false);
                                    }
                                }

                                final String strPasswordSecurity = getAParam("passwordsecurity", lines, lowerCaseLines, linei + 1, false, false, onPage);

                                if (strPasswordSecurity != null) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, "passwordsecurity = ****");

                                    try {
                                        String passwordSec = helper.decryptPassword(strPasswordSecurity);
                                        item.getItemSecurity().setPasswordOnSecurity(passwordSec);
                                    } catch (Exception ee) {
                                        jiLogManager.logText(parentId, "PASSWORDSECURITY: " + ee.toString() + " on ****");
                                        item.getItemSecurity().setModifySecurity(false);
                                    }
                                }

                                final String strPasswordText = getAParam("passwordtext", lines, lowerCaseLines, linei + 1, false, false, onPage);

                                if (strPasswordText != null) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, "passwordsecurity = ****");

                                    try {
                                        String passwordText = helper.decryptPassword(strPasswordText);
                                        item.getItemSecurity().setPasswordOnText(passwordText);
                                    } catch (Exception ee) {
                                        jiLogManager.logText(parentId, "PASSWORDTEXT: " + ee.toString() + " on ****");
                                        item.getItemSecurity().setModifySecurity(false);
                                    }
                                }

                                final String strModifySecurity = getAParam("modifysecurity", lines, lowerCaseLines, linei + 1, false, false, onPage);
                                if (strModifySecurity != null) {
                                    final boolean strModifySecurity1 = getBooleanParam(strModifySecurity, "modifysecurity", onPage);
                                    item.getItemSecurity().setModifySecurity(strModifySecurity1);
                                }

                            }
                        }
                    } finally {
                        item.getItemSecurity().setOverrideSecurity(false);
                    }

                    // createdId ends up holding MODIFIEDID, or null when absent. This is the value
                    // passed to setCustomToolTip and to later text and stamp records.
                    createdId = parseAnnotationLinesModified(lines, lowerCaseLines, item, onPage, linei, isFilenet);

                    String strPageDims = getAParam("pagesize", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    // PAGESIZE has the form width,height, for example "2550,3300". Without a comma
                    // no size is set, and parts that are not numbers become 0.
                    final Dimension d = getDimensionParam(strPageDims, "pagesize", onPage);
                    if (d != null) {
                        item.setPageSizeOnly(d, 1);
                        item.setOriginalPageSize(d);

                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "PAGESIZE = " + strPageDims);
                    } else {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "PAGESIZE = null");
                    }

                    String strXRes = getAParam("xres", lines, lowerCaseLines, linei + 1, false, false, onPage);

                    if (strXRes != null) {
                        // YRES defaults to XRES; for example, XRES = 200 alone gives 200 by 200.
                        double xres = Double.parseDouble(strXRes);
                        double yres;

                        jiLogManager.logText(parentId, "xres = " + xres + " (" + strXRes + ")");

                        String strYRes = getAParam("yres", lines, lowerCaseLines, linei + 1, false, false, onPage);

                        if (strYRes != null) {
                            yres = Double.parseDouble(strYRes);
                            jiLogManager.logText(parentId, "yres = " + yres + " (" + strYRes + ")");
                        } else {
                            yres = xres;
                        }

                        item.setXYResolution(xres, yres, jiImageHeaderInterface.ImageType.UNKNOWN);
                    }

                    final String[] customProps = getCustomProperties(lines, lowerCaseLines, linei, onPage);
                    if (customProps != null) {
                        // Lowercase copies let getAParam look up keys inside the custom properties
                        // with the same matching rules as the main lines.
                        final String[] lowerCaseProps = unescapeAndToLowercase(customProps);
                        if (customProps.length > 0) {
                            item.removeCustomProperties();

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                for (int cpi = 0; cpi < customProps.length; cpi++)
                                    jiLogManager.logText(parentId, "CUSTOMPROPERTY = " + customProps[cpi]);

                            if (helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET)
                                    && helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET_Z_ORDER)) {
                                // Looked up from index 0 of the property list, not relative to the
                                // record; zOrderPresent then triggers reorderFilenetZOrder after
                                // loading.
                                final String strOrdinal = getAParam(ORDINAL_PROP,
                                        customProps, lowerCaseProps, 0, false, false, onPage);
                                if (strOrdinal != null) {
                                    item.setOriginalZOrder(getIntParam(strOrdinal, ORDINAL_PROP,
                                            onPage));
                                    zOrderPresent = true;
                                }
                            }
                            if (jiConfig.isSet(jiConfig.ANNOTATION_ALIGNMENT_SUPPORT, parentId)) {
                                final String strAlignment = getAParam("ALIGNMENT", customProps, lowerCaseProps, 0, false, false, onPage);
                                if (!jiUtilSimple.isEmpty(strAlignment)) {
                                    String strVal = getStringParam(strAlignment, "ALIGNMENT", onPage);
                                    if (!jiUtilSimple.isEmpty(strVal)) {
                                        if (strVal.equalsIgnoreCase("right")) {
                                            item.setTextAlignment(jiAnnotationItem.TEXT_ANNOTATION_ALIGN_RIGHT);
                                        }
                                    }
                                }

                            }

                            final String strAlignment = getAParam("TEXTALIGNMENT", customProps, lowerCaseProps, 0, false, false, onPage);
                            if (!jiUtilSimple.isEmpty(strAlignment)) {
                                String strVal = getStringParam(strAlignment, "TEXTALIGNMENT", onPage);
                                if (!jiUtilSimple.isEmpty(strVal)) {
                                    if (strVal.equalsIgnoreCase("right")) {
                                        item.setExtendedTextAlignment(jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_RIGHT);
                                    }
                                    if (strVal.equalsIgnoreCase("centre")) {
                                        item.setExtendedTextAlignment(jiAnnotationItem.EXTENDED_TEXT_ANNOTATION_ALIGN_CENTRE);
                                    }
                                }
                            }

                            if (isFilenet &&
                                    !transparentSet) { //no transparent param, so the text back mode property decides

                                // Without TRANSPARENT, FileNet text takes its background from
                                // F_TEXT_BACKMODE. F_TEXT_BACKMODE = 1 means transparent with no
                                // border; any other number, or text that is not a number (parsed
                                // as 2), means opaque with a border.
                                for (int cpi = 0; cpi < customProps.length; cpi++) {
                                    String currLine = jiUtilSimple.strTrim(customProps[cpi].toLowerCase());
                                    if (currLine.startsWith("f_text_backmode")) {
                                        String value = currLine.substring("f_text_backmode".length());
                                        int eqLoc = value.indexOf("=");
                                        if (eqLoc >= 0) {
                                            int backmodeType = jiUtilSimple.parseInt(value.substring(eqLoc + 1), 2);
                                            if (backmodeType == 1) {
                                                item.setTransparent(true);
                                                item.setBorder(false);
                                            } else {
                                                item.setTransparent(false);
                                                item.setBorder(true);
                                            }
                                        }
                                    }
                                }
                            }

                            int total = customProps.length;
                            for (int cpi = 0; cpi < total; cpi++) {
                                final String customProp = customProps[cpi];
                                if (helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET)
                                        && helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET_Z_ORDER)) {
                                    // With FileNet z-order active, the ordinal property is kept
                                    // off the item, since its value now lives in the original z
                                    // order.
                                    if (!customProp.trim()
                                            .toUpperCase().startsWith(ORDINAL_PROP.toUpperCase()))
                                        item.addCustomProperty(customProps[cpi]);
                                } else { //non filenet or no fn Z Order
                                    item.addCustomProperty(customProp);
                                }
                            }
                        }
                    }

                    // checkLineWidth runs after all width settings, so it sees the final
                    // strokeWidth.
                    item.checkLineWidth();

                    if (isTemplate) {
                        item.setTemplateAnnotation(true);
                    }

                }
            }

            if (wangSaving && item != null) {
                // In Wang mode an accepted item is marked as changed, so it is written out again.
                if (!isValidWangAnnotationType(item.getType())) {
                    aError = "Annotations of type " + aType + " are not allowed when Wang annotation saving has been specified";
                } else {
                    item.setStatus(jiAnnotationItem.STATUS_CHANGED);
                }
            }

            if (isFilenet && item != null) {
                try {
                    // Runs for every FileNet item; processNewFontForFileNet returns false for
                    // items that are not text or stamp, or that have no F_FONT_NAME.
                    fontWarning = processNewFontForFileNet(item, listener, helper, false, parentId);
                } catch (jiFontSubstitutionException ex) {
                    fontError = true;
                    helper.setAnnotationParseError(ex.getMessage());
                }
            }

            if (aError != null) {
                // A single failed record makes the whole parse return null, but parsing continues
                // so that every error gets logged.
                hasError = true;

                if (aType == null) {
                    aType = "";
                }

                helper.setAnnotationParseError(aError);
                jiLogManager.logText(parentId, "--ERROR-- " + aType + " - Annotation failed (" + aError + ")");
            } else if (item != null) {
                // Set only on success, so the page survives any reset done by handlers earlier in
                // the record.
                item.setPageNumber(page);
                if (!jiUtilSimple.isEmpty(attachmentId)) {
                    item.setAttachmentId(attachmentId);
                }

                // Tooltip macros are expanded now, with the record's createdId (holding
                // MODIFIEDID) as the first fallback user.
                if (null != jiConfig.getStr(jiConfig.CUSTOM_ANNOTATION_TOOLTIP, parentId)) {
                    setCustomToolTip(item, jiConfig.getStr(jiConfig.CUSTOM_ANNOTATION_TOOLTIP, parentId), createdId, viewerUserId, helper);
                }

                // The collection is created lazily, so a parse where no record succeeds returns
                // null even without errors.
                if (annotations == null)
                    annotations = helper.getAnnotationFactory().createAnnotations(parentId);

                // Items are gathered first and added in bulk after the loop, which the final
                // hasError check can still discard.
                annots.add(item);

                // Clearing item makes the next record create a fresh item; a caller-supplied item
                // is only reused until a record succeeds with it.
                item = null;

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                    jiLogManager.logText(parentId, "Annotation OK");
            }

            // continue at the start of the next annotation
            linei = nextAnnot(lines, linei + 1) - 1;

            // progress reporting
            try {
                // Counts the lines consumed by the record, including its parameter lines, so
                // progress follows data volume rather than record count.
                linesRead += linei - startLinei; // in case we go double-steps
                linesUntilNextCentile -= linei - startLinei;

                if (linesUntilNextCentile <= 0) {
                    linesUntilNextCentile = linesToRead;
                    // Progress is shown only once a parse has run for more than a second. For
                    // example, after 250 of 500 lines it reports 50.
                    if ((System.currentTimeMillis() - timerStart) > 1000) {
                        progress_shown = true;
                        setPercent(helper.getStatusListener(), 100 * linesRead / lines.length);
                    }
                }
            } catch (Exception eee) {
                jiLogManager.handleException(parentId, eee);
            }
        }

        if (progress_shown) {
            // Sends a final 100 only if progress was ever shown, so short parses send no progress
            // events at all.
            setPercent(helper.getStatusListener(), 100);
        }

        // Input with no recognised header and no [EMPTY] marker is treated as invalid, even if it
        // contained no error text.
        if (notAnnotationData && !emptyAnnotationsFile) {
            hasError = true;
            helper.setAnnotationParseError("Annotation data is not in the required format.");
            jiLogManager.logText(parentId, "Annotation data is not in the required format.");
        }

        if (hasError) {
            annotations = null;
        }
        if (annotations != null) {
            // The previous loading flag is restored in finally, so nested or failing loads do not
            // leave the collection in loading mode.
            final boolean oldLoadingAnnotations = annotations.setLoadingAnnotations(true);
            try {
                if (!annots.isEmpty()) {
                    annotations.startAddingAnnotations(annots.size(), helper);
                    for (ji.annotate.api.jiAnnotationItem itm : annots)
                        annotations.addAnnotationInBulk(itm);
                    annotations.finishLoading();
                }
            } finally {
                annotations.setLoadingAnnotations(oldLoadingAnnotations);
            }

            if (helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET) &&
                    helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET_Z_ORDER)) {
                if (zOrderPresent) {
                    // Reordering needs the items already in the collection, because it looks them
                    // up per page by z order.
                    reorderFilenetZOrder(annotations, parentId);
                }
            }
        }

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            jiLogManager.logText(parentId, "End of file.");

        if (hasError) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                jiLogManager.logText(parentId, "Parse complete (with errors).");
        } else {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                jiLogManager.logText(parentId, "Parse complete.");
        }

        // A missing [VERSION] section leaves xslVersion at 0, so FileNet XML data loaded from
        // source always gets this warning when checkXsl is set.
        if (checkXsl &&
                isFilenet &&
                helper.isAllowXML() &&
                loadedFromSource &&
                xslVersion < minXSLVersion)
        {
            jiLogManager.logText(parentId, "*** ANNOTATION VERSION ERROR: Incorrect XSL version: " + xslVersion);
            jiLogManager.logText(parentId, "*** ANNOTATION VERSION ERROR: Require as least version: " + minXSLVersion);
            jiLogManager.logText(parentId, "*** ANNOTATION VERSION ERROR: Annotations may not display correctly.");
            String title = jiMsg.strRes(jiMsgConstants.annTitle, parentId);
            String content = "***** Incorrect XSL version, annotations may not display correctly *****\n Minimum XSL version: " + minXSLVersion + "\nBut found version: " + xslVersion;
            helper.showMessage(title, content, 120, null, null);
        }

        if (progress_shown) {
            setPercent(helper.getStatusListener(), 1);
        }

        // The substitution notice is shown only when no record hit a forbidden font and the
        // document does not suppress font warnings.
        if (fontWarning && !fontError && !jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.ANNOT_SUPPRESS_FONT_WARNING)) {
            helper.showMessage(jiMsg.strRes(jiMsgConstants.annTitle, parentId), jiMsg.strRes(jiMsgConstants.notificationFontsSubtituted, parentId), 120, null, null);
        }

        return annotations;

    }

    /**
     * Used by getSectionLines to drop section lines; handleAnnotInfoItem uses it to leave ATTACHID
     * lines out of annotinfo data.
     */
    interface AnnotationFilter
	{
		public boolean accept(String value);
	}

	/**
	 * Maps an item type constant to its command name. SOLID_TEXT maps to anntext2, and any type
	 * not listed gives the string "Invalid command" rather than null.
	 */
	public static String annotationTypeToCommand(int type)
	{
		switch(type)
		{
			case jiAnnotationItem.RECTANGLE :
				String name = "annrectangle";
				return name;
			case jiAnnotationItem.OVAL :
				name = "annoval";
				return name;
			case jiAnnotationItem.POLYGON :
				name = "annpoly";
				return name;
			case jiAnnotationItem.LINE :
				name = "annline";
				return name;
			case jiAnnotationItem.ARROW :
				name = "annarrow";
				return name;
			case jiAnnotationItem.OPEN_POLYGON :
				name = "annpolyopen";
				return name;
			case jiAnnotationItem.TEXT :
				name = "anntext";
				return name;
			case jiAnnotationItem.NOTE :
				name = "annnote";
				return name;
			case jiAnnotationItem.STAMP :
				name = "annstamp";
				return name;
			case jiAnnotationItem.FREEHAND :
				name = "annfreehand";
				return name;
			case jiAnnotationItem.REDACT :
				name = "annredact";
				return name;
			case jiAnnotationItem.REDACTPOLY :
				name = "annredactpoly";
				return name;
			case jiAnnotationItem.HIGHLIGHT :
				name = "annhighlight";
				return name;
			case jiAnnotationItem.HIGHLIGHTPOLY :
				name = "annhighlightpoly";
				return name;
			case jiAnnotationItem.SOLID_TEXT :
				name = "anntext2";
				return name;
		}
		
		return "Invalid command";
	}

	/**
	 * Remove escape codes from each string and convert to lowercase
	 */
	private static String[] unescapeAndToLowercase(String[] aStrings)
	{
		// Rewrites aStrings in place: escape codes are removed, and every line before the first
		// one containing '[' is set to null. For example, "junk", "[TEXT]", "X = 1" becomes null,
		// "[TEXT]", "X = 1", with lowercase copies at the same indexes.
		String[] xNewStrings = new String[aStrings.length];
		boolean xFoundAnnotInfo = false;

		for (int i = 0; i < xNewStrings.length; i++)
		{
			// Empty entries are copied as they are, keeping index alignment with the original
			// array.
			if (jiUtilSimple.isEmpty(aStrings[i]))
			{
				xNewStrings[i] = aStrings[i];
			}
			else
			{
				aStrings[i] = jiUtilSimple.strRemoveEscapeCodes(aStrings[i]);
				// If we've found the annot info section using the [ANNOTINFO]
				// section header, remove
				// all previously found lines (which are assumed invalid)
				if (!xFoundAnnotInfo && aStrings[i].indexOf("[") >= 0)
				{
					xFoundAnnotInfo = true;
					if (i > 0)
					{
						for (int j = 0; j < i; j++)
						{
							aStrings[j] = null;
						}
					}
				}
				xNewStrings[i] = jiUtilSimple.toLowerCase(aStrings[i]);
			}
		}
		return xNewStrings;
	}

	/**
	 * Decode from hex annotation string array to string array
	 */
	private String[] decodeLineData(String[] aStrings)
	{
		// Detects hex-encoded data from the first line only. If it qualifies, every line is
		// decoded as pairs of hex digits into characters, and CR or LF bytes split the result into
		// new lines. For example, "41420D0A4344" gives the lines "AB" and "CD". Otherwise the
		// input is returned unchanged.
		String[] xNewStrings = null;

		///////////////////////////////////////////////////////////////////////////////////////
		// See if the data is in hex format. We check the first characters of the first line of data
		
		if(aStrings.length > 0 && null != aStrings[0] && !aStrings[0].isEmpty())
		{
			// At most the first six characters are tested, each lowercased; any character outside
			// 0-9 and a-z marks the data as plain text.
			int xCharsToValidate = Math.min(aStrings[0].length(), 6);
			boolean xIsHex = true;
			
			for(int i = 0; i < xCharsToValidate; i++)
			{
				char xChar = aStrings[0].toLowerCase().toCharArray()[i];
				
				if(xChar < '0' || (xChar > '9' && xChar < 'a') || xChar > 'z')
				{
					xIsHex = false;
					break;
				}
			}

			///////////////////////////////////////////////////////////////////////////////////////
			// If is hex, we convert now (or it might be plain lines instead of hex lines)
			
			if(xIsHex)
			{
				List<String> xWorkingLines = new ArrayList<String>();
				
				String xThisLine = "";
				
				for(int i = 0; i < aStrings.length; i++)
				{
					String xOneLine = aStrings[i];
					// A CR or LF byte ends a line; a line without a trailing CR/LF is flushed
					// after its source string ends, so the lines of one source string never merge
					// with the next one.
					xThisLine = "";
			
					int xLineLength = xOneLine.length();
					for(int j = 0; j < xLineLength;j += 2)
					{
						String xTemp = xOneLine.substring(j,j+2);
						int xCharVal = Integer.valueOf(xTemp,16);
					
						if(xCharVal != 0x0D && xCharVal != 0x0A)
						{
							xThisLine += (char) xCharVal;
						}
						else
						{
							if(null != xThisLine)
							{
								xThisLine = jiUtilSimple.strTrimCRLF(jiUtilSimple.strTrim(xThisLine));

								if(!jiUtilSimple.isEmpty(xThisLine))
								{
									xWorkingLines.add(xThisLine);
								}
							}
							
							xThisLine = "";
						}
					}
					if(null != xThisLine && xThisLine.length() > 0)
					{
						xThisLine = jiUtilSimple.strTrimCRLF(jiUtilSimple.strTrim(xThisLine));
	
						if(!jiUtilSimple.isEmpty(xThisLine))
						{
							xWorkingLines.add(xThisLine);
						}
					}
				}
				
				// If decoding produced no lines at all, the original array is returned.
				if(!xWorkingLines.isEmpty())
				{
					xNewStrings = new String[xWorkingLines.size()];
						
					for(int i = 0; i < xWorkingLines.size(); i++)
					{
						String xNewLine = jiUtilSimple.strTrimCRLF(jiUtilSimple.strTrim(xWorkingLines.get(i)));
						
						// Lines starting with // are comments and leave null entries, so the
						// returned array has the same length as the decoded list.
						if(!jiUtilSimple.isEmpty(xNewLine) && !xNewLine.startsWith("//"))
						{
							xNewStrings[i] = xNewLine;
						}
					}
					
					return xNewStrings;
				}
			}
		}
		
		return aStrings;
	}

	/**
	 * Writes every non-null raw line between fixed start and end markers. It is called only under
	 * TRACE_ANNOT, before any decoding.
	 */
	private static void logAllData(String[] aAllData, String aParentId)
	{
		jiLogManager.logText(aParentId, "");
		jiLogManager.logText(aParentId, "Original Annotation Data:");
		if(null != aAllData)
		{
			for (int i = 0; i < aAllData.length; i++)
			{
				if(null != aAllData[i])
				{
					jiLogManager.logText(aParentId, aAllData[i]);
				}
			}
		}
		jiLogManager.logText(aParentId, "End Original Annotation Data");
		jiLogManager.logText(aParentId, "");
		jiLogManager.logText(aParentId, "");
	}

	
	/**
	 * Builds or updates an annotinfo item from the section lines after the header. ATTACHID lines
	 * are filtered out of the stored lines, and PAGE defaults to -1. An existing item is
	 * relabelled "annotinfo" followed by xItemID, for example annotinfo2, unless xItemID is -1.
	 */
	private ji.annotate.api.jiAnnotationItem handleAnnotInfoItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, int xItemID, int pageIndex, int j) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annot Info section");

		String[] xLines = getSectionLines(aAllData, j, pageIndex, new AnnotationFilter()
		{
			public boolean accept(String str)
			{
				return(!str.toLowerCase().startsWith("attachid"));
			}
		});

		String xPageString = getAParam("PAGE", xLines, aLowerAllData, 0, false, false, -1);
		int xPageNum = jiUtilSimple.parseInt(xPageString, -1);

		if(null == xCheckItem)
		{
			xCheckItem = aCallbackHelper.getAnnotationFactory().createAnnotInfo(xPageNum, aCallbackHelper);
			xCheckItem.setCustomDrawType(jiAnnotationItem.ANNOTINFO, xLines);
		}
		else
		{
			String xAnnotInfoLabel = "annotinfo";
			if(xItemID != -1) xAnnotInfoLabel += xItemID;
			
			xCheckItem.setLabel(xAnnotInfoLabel);
			xCheckItem.replaceCustomLines(xLines);
		}

		return(xCheckItem);
	}

	
	
	/**
	 * Builds a line or, when RULERTOOL is non-zero, a ruler from X1, Y1, X2 and Y2. An existing
	 * ruler gets the whole polygon, while an existing line gets its two end points set separately.
	 * In safe mode the points are placeholders, and the original coordinate lines are queued for
	 * delayed parsing.
	 */
	private ji.annotate.api.jiAnnotationItem handleLineItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aParseFields, Color aColor, int aLineWidth, int pageIndex, int i) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: LINE...");
		
		jiPolygon xPoly = getAnnotLinePointParams(aAllData, aLowerAllData, i, aParseFields, pageIndex);
		String xRulerToo = getAParam("rulertool", aAllData, aLowerAllData, i+1,false,false, pageIndex);
		// getBooleanParam is given "ruler" only as the name used in error text; a RULERTOOL value
		// that is not a number fails the record.
		boolean xIsRuler = getBooleanParam(xRulerToo,"ruler", pageIndex);
		
		if(xIsRuler)
		{
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createRuler(aColor,aLineWidth,xPoly, aCallbackHelper);
			}
			else
			{
				xCheckItem.setColor(aColor);
				xCheckItem.setLineWidth(aLineWidth);
				xCheckItem.setPoly(xPoly);
			}
		}
		else
		{
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createLine(aColor,aLineWidth,xPoly, aCallbackHelper);
			}
			else
			{
				xCheckItem.setColor(aColor);
				xCheckItem.setLineWidth(aLineWidth);
				xCheckItem.setXY(xPoly.getXPoints()[0], xPoly.getYPoints()[0]);
				xCheckItem.setXY2(xPoly.getXPoints()[1], xPoly.getYPoints()[1]);
			}
		}
		
		if(aParseFields)
		{
			xCheckItem.addDelayedParse(this.getFullLine("x1", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("y1", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("x2", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("y2", aAllData, aLowerAllData, i+1,false,false, pageIndex));
		}
		
		return(xCheckItem);
	}

    /**
     * Builds a highlight polygon; it needs more than two points, or the error is set and the
     * passed item is returned unchanged. The fill defaults to yellow, passed through
     * getLimitedColor when colours are limited.
     */
    private ji.annotate.api.jiAnnotationItem handleHighlightPoly(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aFloatPoints, boolean aParseFields, Color aLineColor, Color aFillColor, int aLineWidth, int pageIndex, int i) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: HIGHLIGHTPOLYGON...");

		jiPolygon xPoly = getAnnotPoly(aAllData, aLowerAllData, i, aParseFields, pageIndex);

		if ((xPoly.getNumPoints()) > 2)
		{
			if(null == aFillColor)
			{
				aFillColor = Color.yellow;
				
				if(aCallbackHelper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
				{
					aFillColor = jiUtilSimple.getLimitedColor(aFillColor);
				}
			}
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createHighlightPolygon(aFillColor, aLineColor, aLineWidth, aCallbackHelper, xPoly);
			}
			else
			{
				xCheckItem.setFillColor(aFillColor);
				xCheckItem.setColor(aLineColor);
				xCheckItem.setLineWidth(aLineWidth);
				xCheckItem.setPoly(xPoly);
			}
			
			if(aParseFields)
			{
				if (aFloatPoints)
				{
					// With float points, the single F_POINTS value is split into X1 = ..., Y1 =
					// ... lines. Otherwise the original Xn and Yn lines are queued.
					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else
				{
					xCheckItem.addDelayedParse(this.getAnnotPolyLines(aAllData, aLowerAllData, i, pageIndex));
				}
				
				String xInchVsPixelValue = getAParam("UNITS", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				
				// UNITS is read from the lowercase copy, so INCHES or Inches also select inch
				// units; any other value selects pixels.
				if(xInchVsPixelValue != null)
				{
					((jiAbstractAnnotationItem)xCheckItem).setFnPolygonInches(xInchVsPixelValue.equals("inches"));
				}
			}
		}
		else
		{
			aError = "polygons need at least 3 points";
		}
		
		return(xCheckItem);
	}

    /**
     * Builds a redaction polygon, needing more than two points. The fill defaults to
     * ANNOTATION_REDACT_COLOR, limited when configured. In safe mode the same delayed point and
     * units handling as the highlight polygon applies.
     */
    private ji.annotate.api.jiAnnotationItem handleRedactPolyItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aFloatPoints, boolean aParseFields, Color aLineColor, Color aFillColor, int aLineWidth, int pageIndex, int i) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: REDACTPOLYGON...");

		jiPolygon xPoly = getAnnotPoly(aAllData, aLowerAllData, i, aParseFields, pageIndex);

		if ((xPoly.getNumPoints()) > 2)
		{
			if(null == aFillColor)
			{
				aFillColor = aCallbackHelper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_REDACT_COLOR);
				
				if(aCallbackHelper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
				{
					aFillColor = jiUtilSimple.getLimitedColor(aFillColor);
				}
			}
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createRedactPolygon(aFillColor, aLineColor, aLineWidth, aCallbackHelper, xPoly);
			}
			else
			{
				xCheckItem.setFillColor(aFillColor);
				xCheckItem.setColor(aLineColor);
				xCheckItem.setLineWidth(aLineWidth);
				xCheckItem.setPoly(xPoly);
			}

			if(aParseFields)
			{
				if (aFloatPoints)
				{
					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else
				{
					xCheckItem.addDelayedParse(this.getAnnotPolyLines(aAllData, aLowerAllData, i, pageIndex));
				}
				
				String xInchVsPixelValue = getAParam("UNITS", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				
				if(xInchVsPixelValue != null)
				{
					((jiAbstractAnnotationItem)xCheckItem).setFnPolygonInches(xInchVsPixelValue.equals("inches"));
				}
			}
			
		}
		else
		{
			aError = "polygons need at least 3 points";
		}
		
		return(xCheckItem);
	}

    /**
     * Builds an open polygon, or an angle tool when ANGLETOOL is non-zero, from at least three
     * points. ANGLETOOLFLIP sets the angle's flip. Both shapes take only a line colour and width;
     * there is no fill.
     */
    private ji.annotate.api.jiAnnotationItem handlePolygonItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aFloatPoints, boolean aParseFields, Color aLineColor, int aLineWidth, int pageIndex, int i) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: OPENPOLYGON...");

		jiPolygon xPoly = getAnnotPoly(aAllData, aLowerAllData, i, aParseFields, pageIndex);

		if ((xPoly.getNumPoints()) > 2)
		{
			String xAngleToolValue = getAParam("angletool", aAllData, aLowerAllData, i+1,false,false, pageIndex);
			boolean xIsAngleTool = getBooleanParam(xAngleToolValue,"angletool", pageIndex);
			String xAngleToolFlipValue = getAParam("angletoolflip", aAllData, aLowerAllData, i+1,false,false, pageIndex);
			boolean xAngleToolFlip = getBooleanParam(xAngleToolFlipValue,"angletoolflip", pageIndex);
		
			if(xIsAngleTool)
			{
				if(null == xCheckItem)
				{
					xCheckItem = aCallbackHelper.getAnnotationFactory().createAngle(aLineColor, aLineWidth, aCallbackHelper, xPoly, xAngleToolFlip);
				}
				else
				{
					xCheckItem.setColor(aLineColor);
					xCheckItem.setLineWidth(aLineWidth);
					xCheckItem.setPoly(xPoly);
					xCheckItem.setAngleFlip(xAngleToolFlip);
				}
			}
			else
			{
				if(null == xCheckItem)
				{
					xCheckItem = aCallbackHelper.getAnnotationFactory().createOpenPolygon(aLineColor, aLineWidth, aCallbackHelper, xPoly);
				}
				else
				{
					xCheckItem.setColor(aLineColor);
					xCheckItem.setLineWidth(aLineWidth);
					xCheckItem.setPoly(xPoly);
				}
			}
			
			if(aParseFields)
			{
				if (aFloatPoints)
				{
					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else
				{
					xCheckItem.addDelayedParse(this.getAnnotPolyLines(aAllData, aLowerAllData, i, pageIndex));
				}
				
				String xInchVsPixelValue = getAParam("UNITS", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				
				if(xInchVsPixelValue != null)
				{
					((jiAbstractAnnotationItem)xCheckItem).setFnPolygonInches(xInchVsPixelValue.equals("inches"));
				}
			}
		}
		else
		{
			aError = "polygons need at least 3 points";
		}
	
		return(xCheckItem);
	}

    /**
     * Builds a freehand shape from at least two points read here, ignoring the points passed in.
     * In safe mode the points come from F_POINTS, optionally scaled by XOFFSET, YOFFSET, WIDTH and
     * HEIGHT, which must be given all together or not at all.
     */
    private ji.annotate.api.jiAnnotationItem handleFreehandItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aPolyClosed, boolean aPolyFilled, boolean aParseFields, Color aLineColor, int aLineWidth, int pageIndex, int i, jiPolygon aPoly) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;

		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: FREEHAND...");
		
		jiPolygon xPoly = getAnnotPoly(aAllData, aLowerAllData, i, aParseFields, pageIndex);

		if ((xPoly.getNumPoints()) >= 2)
		{
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createFreehand(aLineColor, aLineWidth, aCallbackHelper, xPoly);
			}
			else
			{
				xCheckItem.setColor(aLineColor);
				xCheckItem.setPoly(xPoly);
			}
			
			// The width is set for both new and existing items, so an existing freehand also takes
			// the possibly doubled width.
			xCheckItem.setLineWidth(aLineWidth);

			if(aParseFields)
			{
				String xXOffset = getAParam("xoffset", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				String xYOffset = getAParam("yoffset", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				String xWidth = getAParam("width", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				String xHeight = getAParam("height", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				
				if(xXOffset == null && xYOffset == null && xWidth == null && xHeight == null)
				{
					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else if(xXOffset != null && xYOffset != null && xWidth != null && xHeight != null)
				{
					xCheckItem.addDelayedParse(getFullLine("xoffset", aAllData, aLowerAllData, i+1,false,false, pageIndex));
					xCheckItem.addDelayedParse(getFullLine("yoffset", aAllData, aLowerAllData, i+1,false,false, pageIndex));
					xCheckItem.addDelayedParse(getFullLine("width", aAllData, aLowerAllData, i+1,false,false, pageIndex));
					xCheckItem.addDelayedParse(getFullLine("height", aAllData, aLowerAllData, i+1,false,false, pageIndex));

					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else
				{
					aError = "To use relative free hand co-ordinates, you must specify xoffset, yoffset, width and height parameters";
				}
			}
		}
		else
		{
			aError = "freehand shapes need at least 2 points";
		}
		
		return(xCheckItem);
	}

	
	
	/**
	 * Builds a closed polygon from the points already read by the caller, which must number more
	 * than two. Fill, line colour and width are set directly on an existing item.
	 */
	private ji.annotate.api.jiAnnotationItem handlePolygonItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aAnnotationItem, boolean aFloatPoints, boolean aParseFields, Color aLineColor, Color aFillColor, int aLineWidth, int pageIndex, int i, jiPolygon aPoly) throws Exception
	{
		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: POLYGON...");
		
		ji.annotate.api.jiAnnotationItem xCheckItem = aAnnotationItem;
		
		if ((aPoly.getNumPoints()) > 2)
		{
			if(null == xCheckItem)
			{
				xCheckItem = aCallbackHelper.getAnnotationFactory().createClosedPolygon(aFillColor, aLineColor, aLineWidth, aCallbackHelper, aPoly);
			}
			else
			{
				xCheckItem.setFillColor(aFillColor);
				xCheckItem.setColor(aLineColor);
				xCheckItem.setLineWidth(aLineWidth);
				xCheckItem.setPoly(aPoly);
			}
			
			if(aParseFields)
			{
				if (aFloatPoints)
				{
					xCheckItem.addDelayedParse(getAnnotFPoints(getAParam("f_points", aAllData, aLowerAllData, i+1,false,false, pageIndex)));
				}
				else
				{
					xCheckItem.addDelayedParse(this.getAnnotPolyLines(aAllData, aLowerAllData, i, pageIndex));
				}

				String xInchVsPixelValue = getAParam("UNITS", aAllData, aLowerAllData, i+1,false,false, pageIndex);
				
				if(xInchVsPixelValue != null)
				{
					((jiAbstractAnnotationItem)xCheckItem).setFnPolygonInches(xInchVsPixelValue.equals("inches"));
				}
			}
		}
		else
		{
			aError = "polygons need at least 3 points";
		}
		
		return(xCheckItem);
	}

    /**
     * Builds an oval from the rectangle read by the caller. An existing item gets both its
     * rectangle and its radii from the same width and height, and the original X, Y, WIDTH and
     * HEIGHT lines are queued in safe mode.
     */
    private ji.annotate.api.jiAnnotationItem handleOvalItem(jiAnnotationParseHelper aCallbackHelper, String[] aAllData, String[] aLowerAllData, ji.annotate.api.jiAnnotationItem aCheckItem, boolean aParseFields, Color aLineColor, Color aFillColor, int aLineWidth, int pageIndex, int i, Rectangle xRect) throws Exception
	{
		ji.annotate.api.jiAnnotationItem xCheckItem = aCheckItem;

		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Annotation: OVAL...");
		
		if(null == xCheckItem)
		{
			xCheckItem = aCallbackHelper.getAnnotationFactory().createOval(aFillColor, aLineColor, aLineWidth, aCallbackHelper,xRect);
		}
		else
		{
			xCheckItem.setFillColor(aFillColor);
			xCheckItem.setColor(aLineColor);
			xCheckItem.setLineWidth(aLineWidth);
			xCheckItem.setRectangle((int)xRect.getX(),(int)xRect.getY(),(int)xRect.getWidth(),(int)xRect.getHeight());
			xCheckItem.setRadiusWH((int)xRect.getWidth(),(int)xRect.getHeight());
		}
		
		if(aParseFields)
		{
			xCheckItem.addDelayedParse(this.getFullLine("x", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("y", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("width", aAllData, aLowerAllData, i+1,false,false, pageIndex));
			xCheckItem.addDelayedParse(this.getFullLine("height", aAllData, aLowerAllData, i+1,false,false, pageIndex));
		}
		
		return(xCheckItem);
	}

    /**
     * Builds a note from TEXT and the caller's rectangle, defaulting the fill to
     * ANNOTATION_NOTE_COLOR. It then reads the note id and adjusts the shared note-id counter for
     * parentId. RECTANGULAR overrides the configured rectangular style only when
     * hasRectangularProperty is false.
     */
    private ji.annotate.api.jiAnnotationItem handleNoteItem(jiAnnotationParseHelper acbUnit, String[]
      lines, String[] unparsedFileLines, ji.annotate.api.jiAnnotationItem item, boolean
      isDefaultNotebck, boolean hasRectangularProperty, boolean delayParse, Color currentColor, int
      pageNumber, int index, Rectangle rectangle) throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Annotation: NOTE...");
    }

    String text2;
    // TEXT keeps its original case and is read with level 0, so note text is never substituted.
    String text1 = getAParam("text", lines, unparsedFileLines,
                             index + 1, false, true, 0);

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Text1 = " + text1);
    }

    if (text1 != null)
    {
      text2 = getStringParam(text1, "text", 0);
    }
    else
    {
      text2 = "";
    }

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Text2 = " + text1 + ", " + text2);
    }

    String text3 = jiUtilSimple.assertLineDelimiters(text2);

    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Text3 = " + text1 + ", " + text3);
    }

    if (currentColor == null)
    {
      currentColor = acbUnit.getDocumentConfig().getColor
          (jiDocumentConfig.ANNOTATION_NOTE_COLOR);
      if (acbUnit.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
      {
        currentColor = jiUtilSimple.getLimitedColor(currentColor);
      }
    }

    //KEEP THE CURRENT NOTE ID SO IT CAN BE
    //RESTORED ONCE THE NOTE ID IS SET:
    int currentNoteId = jiUtilSimple.getCurrentNoteId(parentId);

    //DEFAULT ANNOTATION STATE COMES FROM
    //THE DOCUMENT CONFIGURATION:
    boolean rectangular = acbUnit.getDocumentConfig().isSet(jiDocumentConfig
        .ANNOTATION_NOTE_RECTANGULAR);

    if (!hasRectangularProperty)
    {
      String rectangularStr = getAParam("rectangular", lines, unparsedFileLines, index + 1,
          false, false, pageNumber);
      if (rectangularStr != null)
      {
        rectangular = getBooleanParam(rectangularStr, "rectangular", pageNumber);
      }
    }
    if (null == item)
    {
      item = acbUnit.getAnnotationFactory().createNote(currentColor, acbUnit, rectangle, true,
          text3, rectangular);
    }
    else
    {
      item.setFillColor(currentColor);
      //Position the note at the centre of the rectangle:
      int x = (int) (rectangle.getX() + (rectangle.getWidth() / 2D));
      int y = (int) (rectangle.getY() + (rectangle.getHeight() / 2D));
      item.setPoly(new jiPolygon(rectangle));
      item.setRectangle(x, y, (int) rectangle.getWidth(), (int) rectangle.getHeight());
      item.setText(acbUnit, text3);
      item.setWidth((int) rectangle.getWidth());
      item.setHeight((int) rectangle.getHeight());

    }

    String noteId = null;

    //A DEFAULT NOTE.BCK ANNOTATION KEEPS ITS NOTE ID
    //IN A CUSTOM PROPERTY, OTHERS IN 'noteid':
    if (isDefaultNotebck) noteId = getAParam("CUSTOMPROPERTY = NOTEID",
        lines, unparsedFileLines, index + 1, false, false, pageNumber);
    else noteId = getAParam("noteid", lines,
        unparsedFileLines, index + 1, false, false, pageNumber);

    if (noteId != null)
    {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "noteid = " + noteId);
      }
      // The counter read before the item was created or updated is written back after setNoteId.
      // Outside note.bck it is then raised to a larger numeric id: a counter of 7 becomes 12 for
      // NOTEID 12 and stays 7 for NOTEID 3.
      item.setNoteId(noteId);

      //RESTORE THE CURRENT NOTE ID KEPT ABOVE:
      jiUtilSimple.setCurrentNoteId(parentId, currentNoteId);

      //FOR NOTES NOT FROM NOTE.BCK, RAISE THE CURRENT
      //NOTE ID WHEN THE PARSED NUMERIC ID IS GREATER:
      if (isDefaultNotebck == false)
      {
        int currentNId = jiUtilSimple.getCurrentNoteId(parentId);
        if (jiUtilSimple.isNumber(noteId))
        {
          int id = jiUtilSimple.parseInt(noteId, currentNId);
          if (currentNId < id) jiUtilSimple.setCurrentNoteId(parentId, id);
        }
      }
    }

    if (delayParse)
    {
      item.addDelayedParse(getFullLine("x", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("y", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));

      item.addDelayedParse(getFullLine("width", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("height", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
    }
    return item;
  }

    /**
     * Builds a redaction rectangle with the fill defaulting to ANNOTATION_REDACT_COLOR. A width or
     * height of -123123 comes from getAnnotParams for an <imagewidth> or <imageheight> expression;
     * the raw expression is then read again and stored on the item.
     */
    private ji.annotate.api.jiAnnotationItem handleRedactItem(jiAnnotationParseHelper acbUnit, String[]
      lines, String[] unparsedFileLines, ji.annotate.api.jiAnnotationItem item, boolean
      delayParse, Color currentColor, Color finalFillColor, int lineWidth, int pageNumber,
                                                   int index, Rectangle r)
      throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Annotation: REDACT...");
    }

    String widthExpression = null;
    // The expression line is mandatory here, since the marker can only arise when that line was
    // present.
    if (r.width == -123123)
      widthExpression = getAParam("width", lines, unparsedFileLines,
          index + 1, true, false, pageNumber);

    String heightExpression = null;
    if (r.height == -123123)
      heightExpression = getAParam("height", lines, unparsedFileLines,
          index + 1, true, false, pageNumber);

    if (finalFillColor == null)
    {
      finalFillColor = acbUnit.getDocumentConfig().getColor
          (jiDocumentConfig.ANNOTATION_REDACT_COLOR);
      if (acbUnit.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
      {
        finalFillColor = jiUtilSimple.getLimitedColor(finalFillColor);
      }
    }

    if (null == item)
    {
      item = acbUnit.getAnnotationFactory().createRedact(finalFillColor,
          currentColor, lineWidth, acbUnit, r);
    }
    else
    {
      item.setFillColor(finalFillColor);
      item.setColor(currentColor);
      item.setLineWidth(lineWidth);
      item.setRectangle((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
    }
    if (widthExpression != null) item.setWidthExpression(widthExpression);
    if (heightExpression != null) item.setHeightExpression(heightExpression);

    if (delayParse)
    {
      item.addDelayedParse(getFullLine("x", lines, unparsedFileLines,
          index + 1, false, false, pageNumber));
      item.addDelayedParse(getFullLine("y", lines, unparsedFileLines,
          index + 1, false, false, pageNumber));

      item.addDelayedParse(getFullLine("width", lines, unparsedFileLines,
          index + 1, false, false, pageNumber));
      item.addDelayedParse(getFullLine("height", lines, unparsedFileLines,
          index + 1, false, false, pageNumber));
    }
    return item;
  }

    /**
     * Builds a rectangle from the caller's rectangle. An existing item gets its rectangle, origin
     * and size set separately, and the original geometry lines are queued in safe mode.
     */
    private ji.annotate.api.jiAnnotationItem handleRectangleItem(jiAnnotationParseHelper acbUnit,
                                                                 String[] lines, String[] unparsedFileLines, ji
      .annotate.api.jiAnnotationItem item, boolean delayParse,
                                                      Color currentColor, Color finalFillColor,
                                                      int lineWidth, int pageNumber, int index,
                                                      Rectangle r)
      throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Annotation: RECTANGLE...");
    }

    if (null == item)
    {
      item = acbUnit.getAnnotationFactory().createRectangle(finalFillColor,
          currentColor, lineWidth, acbUnit, r);
    }
    else
    {
      item.setFillColor(finalFillColor);
      item.setColor(currentColor);
      item.setLineWidth(lineWidth);
      item.setRectangle((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
      item.setXY((int) r.getX(), (int) r.getY());
      item.setWidth((int) r.getWidth());
      item.setHeight((int) r.getHeight());
    }
    if (delayParse)
    {
      item.addDelayedParse(getFullLine("x", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("y", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));

      item.addDelayedParse(getFullLine("width", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("height", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
    }
    return item;
  }

    /**
     * Builds a highlight rectangle with the given fill only; the line colour and width come later
     * from the shared settings.
     */
    private ji.annotate.api.jiAnnotationItem handleHighlightItem(jiAnnotationParseHelper acbUnit,
                                                                 String[] lines, String[] unparsedFileLines, ji
      .annotate.api.jiAnnotationItem item, boolean
      delayParse, Color finalFillColor, int pageNumber, int index,
                                                      Rectangle r)
      throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Annotation: HIGHLIGHT...");
    }

    if (null == item)
    {
      item = acbUnit.getAnnotationFactory().createHighlight(finalFillColor, acbUnit, r);
    }
    else
    {
      item.setFillColor(finalFillColor);
      item.setRectangle((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
    }

    if (delayParse)
    {
      item.addDelayedParse(getFullLine("x", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("y", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));

      item.addDelayedParse(getFullLine("width", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("height", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
    }
    return item;
  }

    /**
     * Builds an arrow from X1 to Y2 with ARROWHEADSIZE defaulting to 1. Its colour is FILLCOLOR
     * when given, otherwise COLOR. The original end-point lines are queued in safe mode.
     */
    private ji.annotate.api.jiAnnotationItem handleArrowItem(jiAnnotationParseHelper acbUnit, String[]
      lines, String[] unparsedFileLines, ji.annotate.api.jiAnnotationItem item, boolean
      hasColorProperty, boolean hasFillColor, boolean delayParse, Color currentColor, Color
      finalFillColor, int lineWidth, int
      pageNumber, int index)
      throws Exception
  {
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "Annotation: ARROW...");
    }

    //line end points:
    jiPolygon p = getAnnotLinePointParams(lines, unparsedFileLines, index,
        delayParse, pageNumber);
    //arrowhead size:
    int arrowHeadSize = 1;

    String arrowHeadSizeStr = getAParam("arrowheadsize", lines, unparsedFileLines, index + 1,
        false, false, pageNumber);
    if (arrowHeadSizeStr != null)
    {
      arrowHeadSize = getIntParam(arrowHeadSizeStr, "arrowheadsize",
          pageNumber);
    }
    Color fillColor = null;
    if (finalFillColor != null) fillColor = finalFillColor;
    else if (currentColor != null) fillColor = currentColor;

    if (null == item)
    {
      item = acbUnit.getAnnotationFactory().createArrow(fillColor, lineWidth,
          arrowHeadSize, p, acbUnit);
    }
    else
    {
      item.setXY(p.xpoints[0], p.ypoints[0]);
      item.setXY2(p.xpoints[1], p.ypoints[1]);
      item.setColor(fillColor);
      item.setArrowHeadSize(arrowHeadSize);
      item.setLineWidth(lineWidth);
    }

    if (delayParse)
    {
      item.addDelayedParse(getFullLine("x1", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("y1", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));

      item.addDelayedParse(getFullLine("x2", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
      item.addDelayedParse(getFullLine("y2", lines, unparsedFileLines, index + 1, false,
          false, pageNumber));
    }
    return item;
  }

  /**
   * Sends the percentage as text in a jiStatusEvent; an exception from the listener is logged and
   * not passed on, so progress reporting cannot stop the parse.
   */
  private final void setPercent(jiStatusListener statusListener, int percent)
  {
    try
    {
      if (statusListener != null)
      {
        statusListener.statusChanged(new jiStatusEvent(this,
            4, "" + percent));
      }
    }
    catch (Exception ex)
    {
      jiLogManager.handleException(parentId, ex);
    }
  }

  /**
   * Reads CREATEDID in original case and CREATEDATE, with defaultValue forwarded as the
   * substitution level and parseOnLoad choosing the FileNet date format. Both the date and the id
   * are set when the date is present; otherwise, with createOnLoad and a non-empty id, only the id
   * is set. Returns the id or null.
   */
  private final String parseAnnotationLinesCreated(String[] lines,
      String[] unparsedFileLines, ji.annotate.api.jiAnnotationItem item,
      int defaultValue, int i, boolean createOnLoad, boolean parseOnLoad)
  {
    String createdID = null;
    String createdIDStr = getAParam("createdid", lines,
        unparsedFileLines, i + 1, false, true, defaultValue);
    if (createdIDStr != null)
    {
      createdID = createdIDStr;
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "CREATEDID = " + createdID);
      }
    }
    else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "CREATEDID = null");
    }

    String createDateStr = getAParam("createdate", lines,
        unparsedFileLines, i + 1, false, false, defaultValue);

    Date createDate = null;
    // getDateParam returns the current time for a missing or unparseable value, so the null check
    // on createDateStr is what keeps a missing date from being stamped as now.
    createDate = getDateParam(createDateStr, "createdate", defaultValue,
                              parseOnLoad);
    if ((createDateStr != null) && (createDate != null))
    {
      item.setCreatedDate(createDate, createdID, false);
      item.setCreatedDateString(createDateStr);
    }
    else if (createOnLoad == true
        && !jiUtilSimple.isEmpty(createdID))
    {
      item.setCreatedID(createdID, false);
    }
    return createdID;
  }

  /**
   * Reads MODIFIEDID and MODIFIEDDATE the same way as the created pair and sets both only when the
   * date string is present. The returned id becomes the caller's createdId.
   */
  private final String parseAnnotationLinesModified(String[] lines,
      String[] unparsedFileLines, ji.annotate.api.jiAnnotationItem item,
      int defaultValue, int i, boolean parseOnLoad)
  {
    String modifiedID = null;
    String modifiedIDStr = getAParam("modifiedid", lines,
        unparsedFileLines, i + 1, false, true, defaultValue);
    if (modifiedIDStr != null)
    {
      modifiedID = modifiedIDStr;
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "MODIFIEDID = " + modifiedID);
      }
    }
    else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      jiLogManager.logText(parentId, "MODIFIEDID = null");
    }

    String modifyDateStr = getAParam("modifieddate", lines,
        unparsedFileLines, i + 1, false, false, defaultValue);

    Date modifyDate = null;
    modifyDate = getDateParam(modifyDateStr, "modifieddate", defaultValue,
                              parseOnLoad);
    if ((modifyDateStr != null) && (modifyDate != null))
    {
      item.setModifiedDate(modifyDate, modifiedID);
      item.setModifiedDateString(modifyDateStr);
    }
    return modifiedID;
  }

  /**
   * Fills the item's item security with parsed or default FileNet permissions.
   */
  protected final void parseAnnotationLinesFileNetSecurity(ji.annotate.api.jiAnnotationItem item,
      jiAnnotationParseHelper acbUnit, String[] lines,
      String unparsedFileLines[], boolean hasUserPermissions,
      int defaultValue, int i)
  {
    // Three security layouts are handled. With fnSystem 0, single read, write and append
    // permissions plus a client permission are used. CE systems use parsed or default client
    // rights. Other systems use repeated FNPERMISSION groups plus a client permission. Each
    // missing key falls back to the static defaults on jiItemPermission.
    if (fnSystem == 0)
    {
      jiItemSecurity security = item.getItemSecurity();

      String read = getAParam("fnread", lines, unparsedFileLines,
          i + 1, false, true, defaultValue);
      // A missing FNREAD falls back to the static default, which a [DOCUMENT] section earlier in
      // the same data may have set.
      if (read == null)
        read = ji.secure.jiItemPermission.fnDefaultRead;
      else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "fnread = " + read);
      }

      int fnreadtype = ji.secure.jiItemPermission.fnDefaultReadType;
      String str = getAParam("fnreadtype", lines, unparsedFileLines,
          i + 1, false, false, defaultValue);
      if (str == null)
        fnreadtype = ji.secure.jiItemPermission.fnDefaultReadType;
      else
      {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
          jiLogManager.logText(parentId, "fnreadtype = " + str);
        }
        // Any type value starting with group, in any case, means a group; everything else,
        // including a missing value, means a user.
        fnreadtype = getFnUserType(str);
      }

      security.addSecurityPermission(new ji.secure.jiItemPermission(read,
          fnreadtype, 0,
          0 /*expiry date*/));

      String write = getAParam("fnwrite", lines, unparsedFileLines,
          i + 1, false, true, defaultValue);
      if (write == null)
        write = ji.secure.jiItemPermission.fnDefaultWrite;
      else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "fnwrite = " + write);
      }

      int fnwritetype = ji.secure.jiItemPermission.fnDefaultWriteType;
      str = getAParam("fnwritetype", lines, unparsedFileLines, i + 1, false, false, defaultValue);
      if (str == null)
        fnwritetype = ji.secure.jiItemPermission.fnDefaultWriteType;
      else
      {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
          jiLogManager.logText(parentId, "fnwritetype = " + str);
        }
        fnwritetype = getFnUserType(str);
      }

      security.addSecurityPermission(new ji.secure.jiItemPermission(write,
          fnwritetype, 1,
          0 /*expiry date*/));

      String append = getAParam("fnappend", lines, unparsedFileLines,
          i + 1, false, true, defaultValue);
      if (append == null)
        append = ji.secure.jiItemPermission.fnDefaultAppend;
      else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "fnappend = " + append);
      }

      int fnappendtype = ji.secure.jiItemPermission.fnDefaultAppendType;
      str = getAParam("fnappendtype", lines, unparsedFileLines, i + 1, false, false, defaultValue);
      if (str == null)
        fnappendtype = ji.secure.jiItemPermission.fnDefaultAppendType;
      else
      {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
        {
          jiLogManager.logText(parentId, "fnappendtype = " + str);
        }
        fnappendtype = getFnUserType(str);
      }

      security.addSecurityPermission(new ji.secure.jiItemPermission(append,
          fnappendtype, 2,
          0 /*expiry date*/));

      String clientPerm = getAParam("fnclientpermission", lines,
          unparsedFileLines, i + 1, false, true, defaultValue);
      if (clientPerm == null)
        clientPerm = ji.secure.jiItemPermission.fnDefaultClientPermission;
      else if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "fnclientpermission = " + clientPerm);
      }

      ji.secure.jiItemPermission clientPermission = new ji.secure.jiItemPermission(
          clientPerm, 2, 99, 0);
      security.addSecurityPermission(clientPermission);
      // The client permission name drives the application-level rights through
      // initialiseFNClientPermissions, so it is added after the other permissions.
      security.initialiseFNClientPermissions(clientPermission.name);
      // VIEW is read for notes only when FILENET_EXTENDED_ANNOT is set.
      if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.FILENET_EXTENDED_ANNOT) &&
          (item.getType() == jiAnnotationItem.NOTE))
      {
        String simpleSecurityOptions = getAParam("view", lines, unparsedFileLines, i + 1, false,
            false, defaultValue);
        if (simpleSecurityOptions != null)
        {
          int simpleSecuity = getIntParam(simpleSecurityOptions, "view", defaultValue);
          security.setSimpleSecurityOptions(simpleSecuity);
        }

      }

    }
    else if (jiUtilSimple.isFilenetCESystem(fnSystem, parentId))
    {
      jiItemSecurity security = item.getItemSecurity();
      jiItemSecurity securityNew = null;

      // With data from source, the FNEDIT, FNEDITSECURITY and FNDELETE keys are parsed onto a copy
      // of the item's security. Otherwise default security is built, which on CE may query the
      // security wrapper.
      if (hasUserPermissions)
        securityNew = getFNcePermissions(lines, unparsedFileLines, i + 1, defaultValue, security);
      else
      {
        securityNew = setDefaultFilenetSecurity(item, security, acbUnit);
      }
      if (item.getType() == jiAnnotationItem.NOTE)
      {
        String simpleSecurityOptions = getAParam("view", lines, unparsedFileLines, i + 1, false,
            false, defaultValue);
        if (simpleSecurityOptions != null)
        {
          int simpleSecuity = getIntParam(simpleSecurityOptions, "view", defaultValue);
          securityNew.setSimpleSecurityOptions(simpleSecuity);
        }
      }
      // The item's security object is replaced with the new one, not updated in place.
      item.setItemSecurity(securityNew);
    }
    else
    {
      jiItemSecurity security = item.getItemSecurity();

      // The "fn" prefix reads FNPERMISSIONID, FNPERMISSIONNAME, FNPERMISSIONTYPE and
      // FNPERMISSIONLEVEL groups until one is incomplete.
      jiItemPermission[] permissions = getFNcsPermissions("fn",
          lines, unparsedFileLines, i + 1, defaultValue);

      for (int permIndex = 0; permIndex < permissions.length; permIndex++)
          security.addSecurityPermission(permissions[permIndex]);

      String clientPerm = getAParam("fnclientpermission", lines,
          unparsedFileLines, i + 1, false, true, defaultValue);
      if (clientPerm == null)
        clientPerm = ji.secure.jiItemPermission.fnDefaultClientPermission;
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        jiLogManager.logText(parentId, "fnclientpermission = " + clientPerm);
      }

      ji.secure.jiItemPermission clientPermission = new ji.secure.jiItemPermission(
          clientPerm, 2, 99, 0);
      security.addSecurityPermission(clientPermission);
      security.initialiseFNClientPermissions(clientPermission.name);

      if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.FILENET_EXTENDED_ANNOT) &&
          item.getType() == jiAnnotationItem.NOTE)
      {
        String simpleSecurityOptions = getAParam("view", lines, unparsedFileLines, i + 1, false,
            false, defaultValue);
        if (simpleSecurityOptions != null)
        {
          int simpleSecuity = getIntParam(simpleSecurityOptions, "view", defaultValue);
          security.setSimpleSecurityOptions(simpleSecuity);
        }
      }
    }
  }

	/**
	 *  Initialise permissions for a newly created annotation security object.
	 *
	 * @param anno the new annotation
	 * @param is the security object to fill
	 * @param aph parse helper supplying the parent id and document configuration
	 * @return the passed security object
	 */
	public static jiItemSecurity setDefaultFilenetSecurity(jiAnnotationItem anno, jiItemSecurity is, jiAnnotationParseHelper aph){
		// The FileNet system kind is read from this document's configuration rather than from a
		// parser field, because this method is static and also serves annotations created outside
		// parsing.
		final String parentId = aph.getParentId();
		final int fnSystem = aph.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM);

		// First initialise common permission and settings

		if (fnSystem == 0){
			// Classic FileNet gets read, write and append permissions from the static defaults,
			// marked STATUS_NEW so they are saved as new.
			jiItemPermission access = new jiItemPermission(jiItemPermission.fnDefaultRead, jiItemPermission.fnDefaultReadType,
					jiItemPermission.IS_PERMISSION_TYPE_READ, jiItemPermission.STATUS_NEW);
			jiItemPermission write = new jiItemPermission(jiItemPermission.fnDefaultWrite, jiItemPermission.fnDefaultWriteType,
					jiItemPermission.IS_PERMISSION_TYPE_WRITE, jiItemPermission.STATUS_NEW);
			jiItemPermission append = new jiItemPermission(jiItemPermission.fnDefaultAppend, jiItemPermission.fnDefaultAppendType,
					jiItemPermission.IS_PERMISSION_TYPE_APPEND, jiItemPermission.STATUS_NEW);
			is.addSecurityPermission(access);
			is.addSecurityPermission(write);
			is.addSecurityPermission(append);

			final jiItemPermission fnClientApps = new jiItemPermission(jiItemPermission.fnDefaultClientPermission, jiItemPermission.NAME_TYPE_CLIENT_PERMISSION,
					jiItemPermission.CLIENT_PERMISSION_TYPE, jiItemPermission.STATUS_NO_CHANGE);
			is.addSecurityPermission(fnClientApps);
			is.initialiseFNClientPermissions(fnClientApps.name);
		}else{

			// Filenet CE system
			//
			if (jiUtilSimple.isFilenetCESystem(fnSystem, parentId)){
				// CE client rights start from the static edit-security and delete defaults, with
				// edit allowed.
				is.initialiseFNClientPermissions(true, jiItemPermission.fnDefaultEditSecurity, jiItemPermission.fnDefaultDelete);
				// get default security from filenet
				final jiFNCeSecWrapper f5SecWrapper = aph.getCeSecurityWrapper();
				if (f5SecWrapper != null){
					// Get security information from FN for the new annotation

					final String docID = anno.getDocId();
					final String fnSecurityRequestURL = aph.getDocumentConfig().getStr(jiDocumentConfig.FN_SEC_URL);

					String sXML = null;
					if (fnSecurityRequestURL != null){
						try{
							if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
								jiLogManager.logText(parentId, "Calling P8 Security dialog for new annotation - docID=" + docID
										+ " annotationID=null requestURL=" + fnSecurityRequestURL + " show:false");
							}

							// Asks the CE security wrapper for the document's default annotation
							// security without showing a dialog; a failure is logged and leaves
							// sXML null.
							sXML = f5SecWrapper.editSecurity(docID, null, fnSecurityRequestURL, false);

							if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
								jiLogManager.logText(parentId, "XML returned from security dialog:" + sXML);
							}
						}catch (Exception e){
							if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {

								jiLogManager.logText(parentId, "Failed during call to Filenet Ce Security library: " + e.getMessage());
							}
							jiLogManager.handleException(parentId, e);
						}
					}else{
						if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
							jiLogManager.logText(parentId, "Not initialising annotation security, no fnSecURL parameter specified");
						}
					}
					// Initialise security from value returned from FN
					if (sXML != null) {
						final jiItemPermission fnClientApps = new jiItemPermission(sXML, jiItemPermission.CE_PERMISSION_TYPE_SECURITYXML, jiItemPermission.STATUS_NO_CHANGE);
						anno.getItemSecurity().addSecurityPermission(fnClientApps);
					}
					// free resources
					try{
						// Resources are released whenever a wrapper exists, even when no URL was
						// configured or the request failed.
						f5SecWrapper.releaseResources();
					}catch (Exception e){
						if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
							jiLogManager.logText(parentId, "Failed during call to clean up Ce Security library");
						}
					}
				}
			}else{
				// FN CS system
				final jiItemPermission[] applicationSecurity = jiUtilSimple.getFnCsPermssionDelaults();
				if (applicationSecurity != null){
					for (int i=0;i< applicationSecurity.length;i++){
						// The shared default permission objects are changed in place: they are
						// marked as new, and an empty permission id is filled with the name.
						applicationSecurity[i].state = jiItemPermission.STATUS_NEW;
						if (jiUtilSimple.isEmpty(applicationSecurity[i].permissionId)){
							applicationSecurity[i].permissionId = applicationSecurity[i].name;
						}
						is.addSecurityPermission(applicationSecurity[i]);
					}
				}
			}
		}

		// Following permission should be on all annotations to indicate new annotation
		final jiItemPermission fnClientApps = new jiItemPermission(jiItemPermission.fnDefaultClientPermission, jiItemPermission.NAME_TYPE_CLIENT_PERMISSION
				, jiItemPermission.CLIENT_PERMISSION_TYPE, jiItemPermission.STATUS_NO_CHANGE);

		// A client permission is added on every path, and initialiseFNClientPermissions is called
		// again with its name.
		is.addSecurityPermission(fnClientApps);

		// Create application level object and set visibility according to client
		// permissions
		//
		is.initialiseFNClientPermissions(fnClientApps.name);
		return is;
	}

    /**
     * Looks up the type name for the code through getAnnotationSaveTypeName. Codes without a
     * mapping give null, which the string overload cannot handle, so these codes must stay in step
     * with that switch.
     */
    private static boolean isAnnotationType(String str, int iTemplateCode){
		return isAnnotationType(str, getAnnotationSaveTypeName(iTemplateCode));
	}

	/**
	 * Check to see if passed string ([notetype]) corresponds to passed
	 * annotation type name - where type name is stripped of leading and trailing
	 * square brackets.
	 * @param incomingType - [type] format from text read in
	 * @param typeToCheck - type name without brackets
	 * @return true for a match false otherwise
	 */
	private static boolean isAnnotationType(String incomingType, String typeToCheck){
		// Matching is exact and case-sensitive, so callers uppercase first. For example, "[TEXT]"
		// matches TEXT, while "[TEXT] " and "[TEXTX]" do not.
		final int iLen = incomingType.length();
		int i = 1;

		if (iLen != (typeToCheck.length()+2)){
			return false;
		}

		if (incomingType.charAt(0) != '['){
			return false;
		}

		int z=0;
		while (z<typeToCheck.length()){
			if (incomingType.charAt(i) != typeToCheck.charAt(z)){
				return false;
			}
			++i;
			++z;
		}
		if (incomingType.charAt(iLen-1) != ']'){
			return false;
		}

		return true;
	}

	/**
	 * This method will allocate note ids to drawable annotations based on their zOrder attribute
	 * @param anos
	 * @param docId
	 */

	private static void reorderFilenetZOrder(jiAnnotations anos, String docId){

		// Get total annotation count
		final int totalAnnos = anos.getCount();
		// Finds the highest page number among all items; pages are then visited from 1 up to it,
		// so items whose page number is below 1 are not renumbered.
		int pageCount = -1;
		// Get last page number
		for (int i = 0 ; i < totalAnnos ; i++){
			final jiAnnotationItem curr = anos.getAnnotationAt(i);
			final int currPageNumber =  curr.getPageNumber(0);
			pageCount = (pageCount < currPageNumber)? currPageNumber:pageCount;
		}

		int lastNoteId = -1;

		boolean reAllocateZOrder = jiDocumentConfig.isSet(docId,jiDocumentConfig.FILENET_NOTEID_ZORDER_FIX);

		// Reset note-id counter here..
		if (reAllocateZOrder){
			// With FILENET_NOTEID_ZORDER_FIX, the shared note counter restarts at 1, and note ids
			// are reassigned in z-order sequence across all pages.
			jiUtilSimple.setCurrentNoteId(docId, 1);
		}

		for (int i = 1;i <= pageCount;i++){

			// Gets the annotations and their page numbers in their zOrder sequence ..
			final Map<Integer, jiAnnotationItem> originalZOrder = anos.getAnnotationsFilenetZOrder(i, docId);

			final Iterator<Entry<Integer, jiAnnotationItem>> itOriginalZOrder = originalZOrder.entrySet().iterator();

			// for each page assign new note ids
			while (itOriginalZOrder.hasNext()){
				final Map.Entry<Integer,jiAnnotationItem> pairs = itOriginalZOrder.next();
				final jiAnnotationItem nego = pairs.getValue();
				if (nego.isDrawableType()){
					// With the fix, ids run upward from the highest original z seen so far.
					// Original z values -1, 5, -1 become 1, 5, 6. Without the fix, each id is the
					// original z, so -1 stays "-1".
					final int originalZ = nego.getOriginalZOrder();
					int newZ = originalZ;

					if (reAllocateZOrder){
						// No originalZ, get global note id > 0 and increment to produce 
						// sequential list of note ids
						if (originalZ == -1){
							if (lastNoteId == -1){
								lastNoteId = 1;
							}
						}else{
							// Set note id from highest listed original note id
							if (originalZ > lastNoteId){
								lastNoteId = originalZ;
							}
						}

						if (lastNoteId > 0){
							newZ = lastNoteId;
							lastNoteId++;
						}
					}
					// Always set note id
					nego.setNoteId(""+newZ);

					// The shared counter is only raised here, never lowered, so new notes get ids
					// above every assigned one.
					if (jiUtilSimple.getCurrentNoteId(docId) < newZ){
						jiUtilSimple.setCurrentNoteId(docId, newZ);
					}
				}
			}
		}
	}

	/**
	 * This method will set the display tool tip on the annotation.
	 * The tool tip may come from a substitution, custom tool tip, decode from hex or untranslated standard tool tip.
	 * <type> will be substituted for the localized annotation type name.
	 */


	public static void setFNToolTip(jiAnnotationItem anno, String toolTip, jiAnnotationParseHelper aph, String sOpTag){
		// Outside FileNet the tooltip is used as it is. On FileNet, a <type> placeholder is
		// replaced with the localised base type. In XML mode with a transfer-encoding tag the text
		// is hex-decoded through jiUtilSimple.decodeHex, and otherwise it becomes the custom
		// tooltip unchanged.
		final String parentId = aph.getParentId();
		if (!aph.getDocumentConfig().isSet(jiDocumentConfig.FILENET)){
			anno.setToolTip(toolTip);
		}else{	
			if (toolTip.indexOf("<type>") > -1){
				anno.setToolTip(jiUtilSimple.strReplace(toolTip, "<type>", getLocalizedBaseAnnotationType(anno.getType(), parentId)));
			}else if (aph.isAllowXML() && sOpTag != null){
				anno.setCustomToolTip(jiUtilSimple.decodeHex(toolTip,4));
			}else{
				anno.setCustomToolTip(toolTip);
			}			
		}
	}

	/**
	 * Method which pulls in line points from passed in string data
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return The resultant line defined by the points
	 */
	private final jiPolygon getAnnotLinePointParams(String[] sParamNames, String[] sParamValues, int iStart, boolean bSafeMode,int iIntSubstitutionLevel) {
		// In safe mode the line is a placeholder from (0,0) to (10000,10000). Otherwise all four
		// coordinates are mandatory, and a missing one fails the record with the missing parameter
		// named.
		jiPolygon result = new jiPolygon();

		if (bSafeMode){
			result.addPoint(0, 0);
			result.addPoint(10000, 10000);
		}else{
			String sP1 = null, sP2 = null, sP3 = null, sP4 = null;
			sP1 = getAParam("x1", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			sP2 = getAParam("y1", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			sP3 = getAParam("x2", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			sP4 = getAParam("y2", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);

			result.addPoint(getIntParam(sP1, "x1", iIntSubstitutionLevel), getIntParam(sP2, "y1", iIntSubstitutionLevel));
			result.addPoint(getIntParam(sP3, "x2", iIntSubstitutionLevel), getIntParam(sP4, "y2", iIntSubstitutionLevel));

		}
		return result;
	}

	/**
	 * Method which pulls in rectangle dimensions from passed in string data
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return The resultant rectangle
	 */
	private final Rectangle getAnnotParams(String[] sParamNames, String[] sParamValues, int iStart, boolean bSafeMode,int iIntSubstitutionLevel, boolean zeroPos) {
		// In safe mode the rectangle is a 10000 by 10000 placeholder. Otherwise X, Y, WIDTH and
		// HEIGHT are all mandatory. Size expressions are allowed only when zeroPos is set and the
		// matching X or Y is 0.
		Rectangle result;

		if (bSafeMode){
			result = new Rectangle(0,0,10000,10000);
		}else{

			result = new Rectangle();

			final String x = getAParam("x", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			result.x = getIntParam(x, "x", iIntSubstitutionLevel);

			final String y = getAParam("y", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			result.y = getIntParam(y, "y", iIntSubstitutionLevel);

			final String w = getAParam("width", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			result.width = getIntParam(w, "width", iIntSubstitutionLevel, zeroPos && result.x == 0);

			final String h = getAParam("height", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			result.height = getIntParam(h, "height", iIntSubstitutionLevel, zeroPos && result.y == 0);
		}

		return result;
	}

	/**
	 * Method which pulls in points from passed in string data
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return The resultant Point
	 */
	private final Point getAnnotParams(String[] sParamNames, String[] sParamValues, int iStart, boolean bSafeMode,int iIntSubstitutionLevel) {
		// In safe mode the point is (0,0); otherwise X and Y are mandatory and fail the record
		// when missing.
		Point result;

		if (bSafeMode){
			result = new Point(0,0);
		}else{
			final String x = getAParam("x", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			final int xVal = getIntParam(x, "x", iIntSubstitutionLevel);

			final String y = getAParam("y", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
			final int yVal = getIntParam(y, "y", iIntSubstitutionLevel);

			result = new Point(xVal, yVal);
		}

		return result;
	}

    /**
     * Collects the original Xn and Yn lines for delayed parsing, starting at 1 and stopping at the
     * first missing name. An X line without its Y is still included before the loop stops.
     */
    private final List<String> getAnnotPolyLines(String[] sParamNames, String[] sParamValues, int iStart,int iIntSubstitutionLevel) {
		final List<String> result = new ArrayList<String>();
		String sXi = null, sYi = null;
		int iIndex = 1;

		while (true) {
			//
			// Build X and Y parameter names
			sXi = "x" + iIndex;
			sYi = "y" + iIndex;
			//
			// Stop parsing when the X line is missing
			sXi = getFullLine(sXi, sParamNames, sParamValues, iStart + 1, false, false,iIntSubstitutionLevel);
			if (jiUtilSimple.isEmpty(sXi))
				break;
			else{
				result.add(sXi);
			}
			//
			// Stop parsing when the Y line is missing
			sYi = getFullLine(sYi, sParamNames, sParamValues, iStart + 1, false, false,iIntSubstitutionLevel);

			if (jiUtilSimple.isEmpty(sYi))
				break;
			else{
				result.add(sYi);
			}

			iIndex++;
		}
		return result;
	}

    /**
     * Splits an F_POINTS value into numbered lines. "10 20 30 40" gives X1 = 10, Y1 = 20, X2 = 30
     * and Y2 = 40; an odd token count ends with an X line that has no Y. Parse problems are logged
     * and leave whatever was collected.
     */
    private final List<String> getAnnotFPoints(String strCoords) {
		final List<String> result = new ArrayList<String>();

		try {
			final jiStringTokenizer st = new jiStringTokenizer(strCoords, " ");
			// Each point is formatted as x y (example below):
			// 19294.86 15540.22 23050 4384.6037 44503 3923.7759 22283 9296
			if (st.countTokens() > 0) {
				boolean bOdd = true;
				int iPointNum = 1;
				while (st.hasMoreTokens()) {
					final String sToken = st.nextToken();
					if (bOdd){
						result.add("X" + iPointNum + " = " + sToken);
					}else{
						result.add("Y" + iPointNum + " = " + sToken);
						iPointNum++;
					}
					bOdd = !bOdd;
				}
			}
		}catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return result;
	}

	/**
	 * Method which pulls in custom properties from passed in string data
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return The custom property values found
	 */
	private final String[] getCustomProperties(String[] sParamNames, String[] sParamValues, int iStart,int iIntSubstitutionLevel) {
		// Each search starts one line after the previous match, found through lastIndexChecked, so
		// repeated CUSTOMPROPERTY lines are returned in file order until none is left before the
		// next header.
		final List<String> customProps = new ArrayList<String>();
		int iCurrStart = iStart;
		while (true) {
			final String strProp = getAParam("customproperty", sParamNames, sParamValues, iCurrStart + 1, false, true,iIntSubstitutionLevel);
			if (jiUtilSimple.isEmpty(strProp)){
				break;
			}
			customProps.add(strProp);
			iCurrStart = this.lastIndexChecked;
		}
		return customProps.toArray(new String[customProps.size()]);  // Get array of results
	}

	/**
	 * Method which pulls in security objects from passed in string data
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return A copy of the passed security with the filenet CE client app permissions initialised
	 */

	private final jiItemSecurity getFNcePermissions(String[] sParamNames, String[] sParamValues,
			int iStart,int iIntSubstitutionLevel, jiItemSecurity fnDefaultSecurity) {

		// Works on a copy of the given security. FNEDIT defaults to false, and the other two
		// default to the static CE defaults. All three lookups are mandatory, so each key must be
		// present for the record to succeed.
		final jiItemSecurity is = fnDefaultSecurity.getCopy();

		boolean bFNEdit = false;
		boolean bFNEditSecurity = false;
		boolean bFNDelete = false;
		//
		// Check fnEdit
		String strPerm = getAParam("fnedit", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
		if (strPerm == null){
			bFNEdit = false;
		}else{
			bFNEdit = getBooleanParam(strPerm, "fnedit", iIntSubstitutionLevel);
		}

		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId,"fnedit = " + bFNEdit);
		}

		// Check fnEditSecurity
		strPerm = getAParam("fneditsecurity", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
		if (strPerm == null){
			bFNEditSecurity = jiItemPermission.fnDefaultEditSecurity;
		}else{
			bFNEditSecurity = getBooleanParam(strPerm, "fneditsecurity", iIntSubstitutionLevel);
		}

		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId,"fneditsecurity = " + bFNEditSecurity);
		}
		// Check fnDelete
		strPerm = getAParam("fndelete", sParamNames, sParamValues, iStart + 1, true, false,iIntSubstitutionLevel);
		if (strPerm == null){
			bFNDelete = jiItemPermission.fnDefaultDelete;
		}else{
			bFNDelete = getBooleanParam(strPerm, "fndelete", iIntSubstitutionLevel);
		}

		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId,"fndelete = " + bFNDelete);
		}

		is.initialiseFNClientPermissions(bFNEdit, bFNEditSecurity, bFNDelete);
		return is;
	}

	/**
	 * Method which pulls in permission objects from passed in string data
	 * @param strPrefix   - prefix of the permission parameter names
	 * @param sParamNames   - names of parameters split from text
	 * @param sParamValues   - values of parameters split from text
	 *
	 * @return The permissions read from the data
	 */

	private final jiItemPermission[] getFNcsPermissions(String strPrefix, String[] sParamNames, String[] sParamValues,
			int iStart, int iIntSubstitutionLevel) {

		// Reads permission groups made of prefix+permissionid, name, type and level, in original
		// case. A group missing any of the four ends the list. The next search starts after the
		// level line, so each group's level must come after its other three keys.
		final List<jiItemPermission> permissions = new ArrayList<jiItemPermission>();
		final String strPermissionId = strPrefix + "permissionid";
		final String strName = strPrefix + "permissionname";
		final String strPermType = strPrefix + "permissiontype";
		final String strPermLevel = strPrefix + "permissionlevel";

		String strId = "";
		String strPermissionName = "";
		String strType = "";
		String strPerm = "";
		int iCount = 0;

		int iCurrStart = iStart;
		while (true) {
			//
			// Get permission id
			strId = getAParam(strPermissionId, sParamNames, sParamValues, iCurrStart + 1, false, true,iIntSubstitutionLevel);
			if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId,strPermissionId + " = " + strId);
			}
			if (jiUtilSimple.isEmpty(strId)){
				break;
			}
			//
			// Get permission name
			strPermissionName = getAParam(strName, sParamNames, sParamValues, iCurrStart + 1, false, true,iIntSubstitutionLevel);
			if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId,strName + " = " + strPermissionName);
			}
			if (jiUtilSimple.isEmpty(strPermissionName)){
				break;
			}
			//
			// Get permission type
			strType = getAParam(strPermType, sParamNames, sParamValues, iCurrStart + 1, false, true,iIntSubstitutionLevel);
			if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId,strPermType + " = " + strType);
			}
			if (jiUtilSimple.isEmpty(strType)){
				break;
			}
			//
			// Get permission level
			strPerm = getAParam(strPermLevel, sParamNames, sParamValues, iCurrStart + 1, false, true,iIntSubstitutionLevel);
			if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
				jiLogManager.logText(parentId,strPermLevel + " = " + strPerm);
			}
			if (jiUtilSimple.isEmpty(strPerm)){
				break;
			}

			final jiItemPermission is = new jiItemPermission(strPermissionName, strId,
					getFnUserType(strType), strPerm, jiItemPermission.STATUS_NO_CHANGE);
			if (iCount == 0){   
				permissions.add(is);
				iCurrStart = this.lastIndexChecked;
			}else{
				break;
			}
		}
		return permissions.toArray(new jiItemPermission[permissions.size()]);
	}

	/**
	 * Returns the whole line found for the named parameter.
	 * @param strParamName
	 * @param sParamNames
	 * @param sParamValues
	 * @param iStart
	 * @return the found line, or an empty string if the parameter is missing
	 */
	private final String getFullLine(String strParamName, String[] sParamNames, String[] sParamValues, int iStart, boolean bAllowEmpty, boolean bSearchBack, int iIntSubstitutionLevel) {
		// Returns the whole original-case line, such as "X = 120", for a key that has a non-empty
		// value, and "" otherwise, so callers can pass the result straight to addDelayedParse.
		final String strResult = getAParam(strParamName, sParamNames, sParamValues, iStart, bAllowEmpty, bSearchBack,iIntSubstitutionLevel);
		return (!jiUtilSimple.isEmpty(strResult) ? strFoundLine : "");
	}

    /**
     * In safe mode three placeholder points are returned, which is enough to pass the
     * more-than-two checks. Otherwise points are read as X1/Y1, X2/Y2 and so on, until the first
     * index whose X or Y is missing or empty.
     */
    private final jiPolygon getAnnotPoly(String[] sParamNames, String[] sParamValues, int iStart, boolean safeMode, int iIntSubstitutionLevel) 
	{
		final jiPolygon result = new jiPolygon();

		if (!safeMode){
			String sXVal = null, sYVal = null, sXi = null, sYi = null;
			int iIndex = 1;

			while (true) {
				//
				// Build X and Y parameter names
				sXi = "x" + iIndex;
				sYi = "y" + iIndex;
				// Each point name is searched from the record start; "x1" does not match a line
				// "x10 = 5" because the text left after the name must begin with '='.
				sXVal = getAParam(sXi, sParamNames, sParamValues, iStart + 1, false, false,iIntSubstitutionLevel);
				sYVal = getAParam(sYi, sParamNames, sParamValues, iStart + 1, false, false,iIntSubstitutionLevel);
				// Stop parsing at the first missing X or Y point
				if (jiUtilSimple.isEmpty(sXVal) || jiUtilSimple.isEmpty(sYVal))
					break;

				result.addPoint(getIntParam(sXVal, sXi, iIntSubstitutionLevel), getIntParam(sYVal, sYi, iIntSubstitutionLevel));

				iIndex++;
			}
		}else{
			result.addPoint(0, 0);
			result.addPoint(1, 1);
			result.addPoint(2, 2);
		}
		return result;
	}

	/**
	 * 	For skipping to the next [] block
	 */
	private int nextAnnot(String[] sParamNames, int offSet){
		// Returns the index of the next line that starts with '[' after trimming, the index of a
		// line that trims to null, or the array length when none follows.
		if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
			jiLogManager.logText(parentId, "Next annotation...");
		}

		int i = offSet;
		try {
			while (i < sParamNames.length) {
				final String strTest = jiUtilSimple.strTrim(sParamNames[i]);
				if (strTest == null)
					return i;
				else if (strTest.startsWith("["))
					break;
				i++;
			}
		}catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
		return i;
	}

    /**
     * Only the two literal expressions are accepted, in any case, for example <ImageWidth>.
     */
    private final static boolean isValidExpression(String expr){
		expr = jiBaseUtil.toLowerCase(expr);
		return ("<imagewidth>".equals(expr) || "<imageheight>".equals(expr));
	}

    private final int getIntParam(String sParam, String strError,
			int iIntSubstitutionLevel) {
		return getIntParam(sParam,strError,iIntSubstitutionLevel,false);
	}

    /**
     * Returns 0 without parsing when the record already has an error or the value is missing.
     * Substitution runs before the number check. "12" gives 12; "abc" sets an error naming the
     * parameter, unless expressions are allowed and it is one of the two image-size expressions,
     * which gives -123123.
     */
    private final int getIntParam(String sParam, String strError,
			int iIntSubstitutionLevel, boolean allowNonNumericExpression) {
		int result = 0;
		if (aError == null) {
			if (sParam != null) {
				// Do any substitution defined in annots file
				if (iIntSubstitutionLevel > 0 && subs != null) {
					sParam = performSubstitutions(subs,iIntSubstitutionLevel, sParam);
				}
				if (jiUtilSimple.isNumber(sParam)) {
					result = jiUtilSimple.parseInt(sParam, 0);
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, strError.toUpperCase() + " = " + result + " (" + sParam + ")");
					}
				}else if (allowNonNumericExpression && isValidExpression(sParam)){
					result = -123123; // expression based size
				}else {
					aError = "Invalid " + strError.toUpperCase() + " parameter - numeric required"
					+", found '" + sParam + "'";
				}
			}
		}
		return result;
	}

    /**
     * Works like getIntParam for 64-bit values, for example HASH; there is no expression case.
     */
    private final long getLongParam(String sParam, String strError,
			int iIntSubstitutionLevel) {
		long result = 0;
		if (aError == null) {
			if (sParam != null) {
				// Do any substitution defined in annots file
				if (iIntSubstitutionLevel > 0 && subs != null) {
					sParam = performSubstitutions(subs,iIntSubstitutionLevel, sParam);
				}
				if (jiUtilSimple.isNumber(sParam)) {
					result = jiUtilSimple.parseLong(sParam, 0L);
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, strError.toUpperCase() + " = " + result + " (" + sParam + ")");
					}
				} else {
					aError = "Invalid " + strError.toUpperCase() + " parameter - numeric required"
					+", found '" + sParam + "'";
				}
			}
		}
		return result;
	}

    /**
     * Returns 1 rather than 0 for a missing value or an already-failed record, so a scale read
     * after an error stays neutral.
     */
    private final double getDoubleParam(String sParam, String strError,  int iIntSubstitutionLevel) {
		double result = 1;
		if (aError == null) {
			if (sParam != null) {
				// Do any substitution defined in annots file
				if (iIntSubstitutionLevel > 0 && subs != null) {
					sParam = performSubstitutions(subs,iIntSubstitutionLevel, sParam);
				}
				if (jiUtilSimple.isNumber(sParam)) {
					result = jiUtilSimple.parseDouble(sParam, 1.0);
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, strError.toUpperCase() + " = " + result + " (" + sParam + ")");
					}
				} else {
					aError = "Invalid " + strError.toUpperCase() + " parameter - numeric required";
				}
			}
		}
		return result;
	}

    /**
     * Only numbers are accepted: any non-zero number is true. A value such as "true" fails the
     * record with the 0 or 1 message.
     */
    private final boolean getBooleanParam(String sParam, String strError, int iStartIntSubstitutionLevel) {
		boolean result = false;
		if (aError == null) {
			if (sParam != null) {
				// Do any substitution defined in annots file
				if (iStartIntSubstitutionLevel > 0 && subs != null) {
					sParam = performSubstitutions(subs,iStartIntSubstitutionLevel, sParam);
				}
				if (jiUtilSimple.isNumber(sParam)) {
					final int ires = jiUtilSimple.parseInt(sParam, 0);
					result = (ires != 0) ? true : false;
					if (jiLogManager.isTrace(TraceParameter.TRACE_ANNOT)) {
						jiLogManager.logText(parentId, strError.toUpperCase() + " = " + ires + " (" + sParam + ")");
					}
				} else {
					aError = "Invalid " + strError.toUpperCase() + " parameter - numeric required - 0 or 1";
				}
			}
		}
		return result;
	}

    /**
     * Never sets an error: a missing comma gives null, and parts that are not numbers become 0
     * through parseInt's default.
     */
    private final Dimension getDimensionParam(String sParam, String strError, int iStartIntSubstitutionLevel) {
		Dimension result = null;
		if (aError == null && sParam != null) {
			try{
				// Do any substitution defined in annots file
				if (iStartIntSubstitutionLevel > 0 && subs != null) {
					sParam = performSubstitutions(subs,iStartIntSubstitutionLevel, sParam);
				}
				// format should be width,height
				final int iDelim = sParam.indexOf(",");
				if (iDelim >= 0){
					final int width = jiUtilSimple.parseInt(sParam.substring(0,iDelim), 0);
					final int height = jiUtilSimple.parseInt(sParam.substring(iDelim+1), 0);
					result = new Dimension(width,height);
				}
			}catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
		return result;
	}

    /**
     * Starts from the current time, and that is the result whenever the value is missing, the
     * record already failed, or no format or locale can parse it. An exception is logged, but
     * aError is not set.
     */
    protected final Date getDateParam(String aValue, String aName, int aPageNum, boolean isFilenetType)
  {
    Date result = jiTimeUtil.getNow();
    if (aError == null)
    {
      boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT);
      try
      {
        if (aValue == null)
        {
          return result;
        }
        if ((aPageNum > 0) && (subs != null))
        {
          aValue = performSubstitutions(subs, aPageNum, aValue);
        }
        if (trace)
        {
          jiLogManager.logText(parentId, "Date: Parsing Date String: " + aValue);
        }
        if (isFilenetType)
        {
          if (trace)
          {
            jiLogManager.logText(parentId, "Date: FileNet always use Locale.ENGLISH");
          }
          String dateToParse = aValue;
          // When the last colon comes after the last comma, it sits in the zone part and is
          // removed, so a zone written as GMT+01:00 becomes GMT+0100. Without a zone, the last
          // comma ends the string and nothing is removed.
          int last = dateToParse.lastIndexOf(':');
          int coma = dateToParse.lastIndexOf(',');
          String dateFormat;
          if ((last != -1) && (last > coma))
          {
            dateToParse = dateToParse.substring(0, last) + dateToParse.substring(last + 1);
          }
          try
          {
            dateFormat = "dd MMM yyyy, kk:mm:ss, z";
            SimpleDateFormat dateObj = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            result = dateObj.parse(dateToParse);
          }
          catch (Exception e)
          {
            if ((e instanceof java.text.ParseException) || (e instanceof IllegalArgumentException))
            {
              // The fallback pattern without a zone parses strings that end after the seconds and
              // a comma; if it also fails, the exception goes to the outer catch.
              dateFormat = "dd MMM yyyy, kk:mm:ss,";
              SimpleDateFormat dateObj = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
              result = dateObj.parse(dateToParse);
            }
            else
            {
              throw e;
            }
          }
          if (trace)
          {
            jiLogManager.logText(parentId, "Date: Parsed successfully.");
          }
        }
        else
        {
          Date tempDate = null;
          if (jiConfig.isSet(jiConfig.ANNOTATION_DATETIME_DEFAULTLOCALE_ONLY, parentId))
          {
            if (trace)
            {
              jiLogManager.logText(parentId, "Date: Parsing using Default System Locale only - " + Locale.getDefault().toString());
            }
            String dateFormat = "dd MMM yyyy, kk:mm:ss, z";
            SimpleDateFormat dateObj = new SimpleDateFormat(dateFormat);
            try
            {
              tempDate = dateObj.parse(aValue);
            }
            catch (Exception e)
            {
              if ((e instanceof java.text.ParseException) || (e instanceof IllegalArgumentException))
              {
                if (trace)
                {
                  jiLogManager.logText(parentId, "Date: Failed to parse date string using default system locale.");
                }
                // With default-locale-only parsing, the user's current locale is tried as the
                // single fallback, and only when it differs from the default.
                Locale userLocale = jiUtilSimple.getCurrentLocale(parentId);
                if (userLocale.equals(Locale.getDefault()))
                {
                  throw e;
                }
                else
                {
                  if (trace)
                  {
                    jiLogManager.logText(parentId, "Date: Parsing using Current Locale: " + userLocale.toString());
                  }
                  dateObj = new SimpleDateFormat(dateFormat, userLocale);
                  tempDate = dateObj.parse(aValue);
                }
              }
              else
              {
                throw e;
              }
            }
            if (trace)
            {
              jiLogManager.logText(parentId, "Date: Parsed successfully.");
            }
          }
          else
          {
            StringBuffer listLocalesFailedParse = null;
            String locm = "";
            if (trace)
            {
              jiLogManager.logText(parentId, "Date: Parsing using any available Locale.");
            }
            Locale[] avall = jiUtilSimple.getAvailableLocales(parentId, jiLogManager
                .isTrace(jiLogManager.TraceParameter.TRACE_ANNOT));
            // -3: default locale, -2: current locale, -1: English, then every available locale
            for (int i = -3; (i < avall.length) && (tempDate == null); i++)
            {
              Locale loc = null;
              if (i == -3)
              {
                loc = Locale.getDefault();
                if (trace)
                {
                  jiLogManager.logText(parentId, "Date: Parsing attempted using Default locale 1st: " + loc.toString());
                }
              }
              else if (i == -2)
              {
                loc = jiUtilSimple.getCurrentLocale(parentId);
                if ((loc != null) && (!loc.equals(Locale.getDefault())))
                {
                  if (trace)
                  {
                    jiLogManager.logText(parentId, "Date: Parsing attempted using Current locale 2nd: " + loc.toString());
                  }
                }
                else
                {
                  continue;
                }
              }
              else if (i == -1)
              {
                loc = Locale.ENGLISH;
                if ((loc.equals(Locale.getDefault())) || (loc.getLanguage().equals(jiUtilSimple.getCurrentLocale(parentId).getLanguage())))
                {
                  continue;
                }
                if (trace)
                {
                  jiLogManager.logText(parentId, "Date: Parsing attempted using ENGLISH Locale: " + loc.toString());
                }
              }
              else
              {
                loc = avall[i];
                if ((trace) && (loc != null))
                {
                  jiLogManager.logText(parentId, "Date: Parsing attempted using Locale: " + loc.toString());
                }
              }
              if (loc != null)
              {
                SimpleDateFormat tempDateFormat = new SimpleDateFormat("dd MMM yyyy, kk:mm:ss, z", loc);
                try
                {
                  tempDate = tempDateFormat.parse(aValue);
                  locm = loc.toString();
                }
                catch (Exception e)
                {
                  if ((e instanceof java.text.ParseException) || (e instanceof IllegalArgumentException))
                  {
                    if (listLocalesFailedParse == null)
                    {
                      listLocalesFailedParse = new StringBuffer();
                    }
                    else
                    {
                      listLocalesFailedParse.append(", ");
                    }
                    listLocalesFailedParse.append(loc.toString());
                    continue;
                  }
                  else
                  {
                    throw e;
                  }
                }
              }
            }
            if (trace)
            {
              if (listLocalesFailedParse != null)
              {
                jiLogManager.logText(parentId,
                    "Locales that failed to parse date '" + aValue + "' are " + listLocalesFailedParse.toString());
              }
              if (tempDate != null)
              {
                jiLogManager.logText(parentId, "Successful Locale for parsing date '" + aValue + "' is " + locm);
              }
            }
          }
          if (tempDate != null)
          {
            result = tempDate;
          }
        }
        if (result != null)
        {
          if (trace)
          {
            String aStr = aName.toUpperCase() + " = " + jiUtilSimple.getFixedFormatDateTime(result, null);
            aStr += " (" + aValue + ")";
            jiLogManager.logText(parentId, aStr);
          }
        }
        else
        {
          aError = "Invalid " + aName.toUpperCase() + " parameter - date required";
        }
      }
      catch (Exception e)
      {
        jiLogManager.handleException(parentId, e);
        if (trace)
        {
          jiLogManager.logText(parentId, "Date Error:" + e.toString());
        }
      }
    }
    return result;
  }

    private final Color getColorParam(String aValue, String aName, jiAnnotationParseHelper jis, int aPageNum)
  {
    // FileNet colours are decoded with the FILENET_0bgr mask and all others with ARGB.
    ColorMask cm = jis.getDocumentConfig().isSet(jiDocumentConfig.FILENET) ? ColorMask.FILENET_0bgr : ColorMask.ARGB;
    // Numeric colours pass through getIntParam so page substitution and numeric validation apply;
    // other text goes straight to strToColor.
    String replaceText = (cm != null) && (jiUtilSimple.isNumber(aValue)) ? ("" + getIntParam(aValue, aName, aPageNum)) : aValue;
    ColorMaskHandler cmh = new ColorMaskHandler(cm);
    Color result = null;
    try
    {
      result = cmh.strToColor(replaceText);
    }
    catch (ParseException e)
    {
      // A value the handler cannot parse fails the record with the parameter name, and the result
      // stays null.
      aError = aName + ":" + e.getMessage();
    }
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
    {
      String aStr = aName.toUpperCase() + " = " + jiUtilSimple.getColorName(result);
      aStr += " (" + replaceText + ")";
      jiLogManager.logText(parentId, aStr);
    }
    return result;
  }

    private final String[] getSectionLines(String[] lines, int s, int aPageNum)
  {
    return getSectionLines(lines, s, aPageNum, null);
  }

  /**
   * Collects the trimmed, non-empty lines after index s until the next line starting with '['. The
   * filter can drop lines, and substitutions for aPageNum are applied when it is above 0.
   */
  private final String[] getSectionLines(String[] lines, int s, int aPageNum, AnnotationFilter filter)
  {
    ArrayList<String> a = new ArrayList();
    for (int p = s + 1; p < lines.length; p++)
    {
      String aStr = jiUtilSimple.strTrim(lines[p]);
      if (!jiUtilSimple.isEmpty(aStr))
      {
        if (aStr.startsWith("["))
        {
          break;
        }
        if ((filter == null) || (filter.accept(aStr)))
        {
          if ((aPageNum > 0) && (subs != null))
          {
            aStr = performSubstitutions(subs, aPageNum, aStr);
          }
          a.add(aStr);
        }
      }
    }
    return a.toArray(new String[a.size()]);
  }

    private final String getStringParam(String aValue, String aName, int aPageNum)
  {
    // Unlike the other helpers, this returns the value unchanged, not null, when the record
    // already has an error; substitution is simply skipped then.
    if (aError == null)
    {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
      {
        // TEXT values are also logged as character codes, for example 65(A)/66(B), to show hidden
        // or unusual characters.
        if (jiUtilSimple.toLowerCase(aName).equals("text"))
        {
          String codes = "";
          char[] chars = aValue.toCharArray();
          for (int i = 0; i < chars.length; i++)
          {
            if (codes.length() > 0)
            {
              codes = codes + "/";
            }
            codes = codes + (int)chars[i] + "(" + chars[i] + ")";
          }
          jiLogManager.logText(parentId, jiUtilSimple.toUpperCase(aName) + " = " + aValue);
          jiLogManager.logText(parentId, jiUtilSimple.toUpperCase(aName) + "(codes) = " + codes);
        }
        if (!jiUtilSimple.toLowerCase(aName).equals("id"))
        {
          jiLogManager.logText(parentId, jiUtilSimple.toUpperCase(aName) + " = " + aValue);
        }
      }
      if ((aPageNum > 0) && (subs != null))
      {
        aValue = performSubstitutions(subs, aPageNum, aValue);
        if ((jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) && (jiUtilSimple.toLowerCase(aName).equals("text")))
        {
          jiLogManager.logText(parentId, "Text after subs = " + aValue);
        }
      }
    }
    return aValue;
  }

    /**
     * Scans forward from line s, stopping at the next '[' header, for the first line whose
     * lowercase form starts with the key, followed after trimming by '=' and a non-empty value.
     * For example, the key x skips "xres = 200" and "x =", then matches "x = 15". Returns null
     * when nothing matches or the record already failed.
     */
    private final String getAParam(String aName, String[] lines, String[] lines_orig, int s, boolean aMandatory, boolean isText,
      int paramAtEOLVersion)
  {
    if (aError == null)
    {
      String result = null;
      String aTarget = jiUtilSimple.toLowerCase(aName);
      int p = s;
      // lastIndexChecked moves with p, so after a match it holds the matched line's index.
      lastIndexChecked = p;
      while ((result == null) && (p < lines.length))
      {
        String aStr = jiUtilSimple.strTrim(lines[p]);
        if (!jiUtilSimple.isEmpty(aStr))
        {
          String aSav = aStr;
          // On a Turkish default locale the stored lowercase copy is not used for key lines; only
          // header lines starting with '[' are still read from lines_orig.
          if (TURKISH)
          {
            try
            {
              // only the name before '=' is lowered with jiBaseUtil
              int q = aStr.indexOf('=');
              if (q > 0)
              {
                String lstr = aStr.substring(0, q);
                String rstr = aStr.substring(aStr.indexOf('='));
                lstr = jiBaseUtil.toLowerCase(lstr);
                aStr = lstr + rstr.toLowerCase();
              }
              else
              {
                q = aStr.indexOf('[');
                if (q == 0)
                {
                  aStr = jiUtilSimple.strTrim(lines_orig[p]);
                }
              }
            }
            catch (Exception e)
            {
              jiLogManager.handleException(parentId, e);
            }
          }
          else
          {
            // Keys are matched against lines_orig, which every call in this class fills with the
            // lowercased copy; aSav keeps the text from lines for original-case values.
            aStr = jiUtilSimple.strTrim(lines_orig[p]);
          }
          if (aStr.startsWith("["))
          {
            break;
          }
          if (aStr.startsWith(aTarget))
          {
            strFoundLine = aSav;
            String aTmp = aStr.substring(aTarget.length());
            aTmp = jiUtilSimple.strTrim(aTmp);
            // With isText, the value is cut from the original-case line using the key's length and
            // the '=' position, so "TEXT = Hello" gives "Hello" rather than "hello".
            if (isText)
            {
              aSav = jiUtilSimple.strTrim(aSav.substring(aTarget.length()));
            }
            if (aTmp.startsWith("="))
            {
              aTmp = aTmp.substring(1);
              aTmp = jiUtilSimple.strTrim(aTmp);
              if (isText)
              {
                aSav = jiUtilSimple.strTrim(aSav.substring(1));
              }
              if (!jiUtilSimple.isEmpty(aTmp))
              {
                if (isText)
                {
                  result = aSav;
                }
                else
                {
                  result = aTmp;
                }
                break;
              }
            }
          }
        }
        p++;
        lastIndexChecked += 1;
      }
      // A mandatory key that is missing or empty fails the record with, for example, "missing
      // FONTHEIGHT parameter".
      if ((aMandatory) && jiUtilSimple.isEmpty(result))
      {
        aError = "missing " + jiUtilSimple.toUpperCase(aName) + " parameter";
      }
      if ((paramAtEOLVersion > 0) && (subs != null))
      {
        // Substitution applies to the returned value when paramAtEOLVersion is above 0, even when
        // the value is null.
        result = performSubstitutions(subs, paramAtEOLVersion, result);
      }
      return result;
    }
    return null;
  }

  // Turns space-terminated decimal byte values into a string
  private static String decodeCECustomValue(String string)
  {
    // Each value must end with a space, and at most 256 are read; "72 105 " gives the bytes 72 and
    // 105, while a last value without a trailing space is dropped. Bytes become text through the
    // platform default charset, and values outside -128 to 127 throw.
    int spaceIndex = string.indexOf(' ', 0);
    int startingIndex = 0;
    String numCharsArr[] = new String[256];
    int count = 0;
    while ((spaceIndex != -1) && (count < 256))
    {
      numCharsArr[count] = string.substring(startingIndex, spaceIndex);
      count++;
      startingIndex = spaceIndex + 1;
      spaceIndex = string.indexOf(' ', startingIndex);
    }
    byte[] bytes = new byte[count];
    for (int i = 0; i < count; i++)
    {
      bytes[i] = Byte.parseByte(numCharsArr[i]);
    }
    return new String(bytes);
  }

    /**
     * Finds param= anywhere in the record, ignoring case, and returns the text up to the next ';'
     * or to the end. For "hyperlinksettings=a;x=1" and param hyperlinksettings, this gives "a". A
     * missing key gives "".
     */
    private static String extractFilenetCECustomValue(String param, boolean isWorkflow, String record)
  {
    String result = "";
    int index = record.toLowerCase(Locale.ENGLISH).indexOf(new StringBuilder().append(param.toLowerCase(Locale.ENGLISH)).append("=")
        .toString());
    if (index != -1)
    {
      int start = index + (param.length() + 1);
      int end = 0;
      end = record.indexOf(";", start);
      if (end != -1)
      {
        result = record.substring(start, end);
      }
      else
      {
        result = record.substring(start);
      }
    }
    return result;
  }

  // 0 = user, 1 = group
  private final int getFnUserType(String userTypeReadFromAnnotHTM)
  {
    // Only values starting with group, in any case, map to a group; null and anything else map to
    // a user.
    int fnUserType = jiItemPermission.NAME_TYPE_USER;
    if ((userTypeReadFromAnnotHTM != null) && (jiUtilSimple.toLowerCase(userTypeReadFromAnnotHTM).startsWith("group")))
    {
      fnUserType = jiItemPermission.NAME_TYPE_GROUP;
    }
    return fnUserType;
  }

  /**
   * Processes a generic request to create a new font, taking into account any font
   * modes.
   * 
   * @param helper
   *          the parse helper
   * @param annotation
   *          the annotation object
   * @param fontName
   *          the requested font name
   * @param fontStyle
   *          normally 0 for plain, bold=1, italic=2
   * @param fontSource
   *          font name and type, with the name and type separated by a colon and without spaces eg fontname:ttf; the value v1bitmap is the viewer
   *          internal font
   * @param fontHeight
   *          the font height (could be -1 if set later)
   * @param strikeThrough
   *          strike through property taken from the annotation
   * @param underline
   *          underline property taken from the annotation
   * @param l
   *          status listener
   * @param id
   *          the parent id
   * @return true if we have substituted the font, false if not
   * @throws jiFontSubstitutionException
   *           if we cannot use the supplied font name/type
   */
  private static final boolean processNewFont(final jiAnnotationParseHelper helper, final ji.annotate.api.jiAnnotationItem annotation, String fontName, final int fontStyle,
      String fontSource, final int fontHeight, final boolean strikeThrough, final boolean underline, final jiStatusListener l, final String id)
      throws jiFontSubstitutionException {
    // Applies only to text and stamp items that have a font source. It reports true when the font
    // was substituted. With fonts disabled, or a source rejected by the font mode, it throws
    // unless ALLOW_FONT_SUBSTITUTION is set; when set, it falls back to the internal v1bitmap
    // font.
    boolean substitutedFont = false;
    final jiDocumentConfig config = jiDocumentConfig.getDocumentConfig(id);

    // text and stamp annotations only
    if (annotation.getDrawType() == jiAnnotationItem.TEXT || annotation.getDrawType() == jiAnnotationItem.STAMP) {
      if (!jiUtilSimple.isEmpty(fontSource)) {
        if (config.isSet(jiDocumentConfig.USE_FONTS)) {
          boolean createFontLater = false;
          // A height of -1 defers font creation: style, font type and source name are left for a
          // later call that knows the size.
          if (fontHeight == -1) {
            // set the font later eg at the point that we process the font size
            createFontLater = true;
          }
          // process the font info now, protecting against overflow
          int finalFontHeight = Math.min(fontHeight, 667);

          Font font = null;
          if (!jiUtilSimple.isEmpty(fontSource)) {
            // was there font source info. of the type we expect?
            final int fontModeFromConfig = config.getInt(jiDocumentConfig.USE_FONT_MODE);
            if (fontSource.equals("v1bitmap") == false) {
              // not the viewer internal font so try and use these fonts
              try {
                // Font mode 1 rejects remote sources and mode 2 rejects local ones. With
                // substitution allowed, the source is cleared and creation proceeds without it.
                if (helper.getFontFactory().isRemoteFont(fontSource)) {
                  // this is a remote font
                  if (fontModeFromConfig == 1) {
                    // the configured font mode does not use remote fonts - do we allow substitutions?
                    if (config.isSet(jiDocumentConfig.ALLOW_FONT_SUBSTITUTION) == false) {
                      // no font substitutions allowed
                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(id, "ERROR: The viewer is not configured to use remote fonts which have been specified in the annotation data, substitutions are not allowed");
                      }
                      final String msg = jiMsg.strRes(jiMsgConstants.fontNotAllowedRemote, id);
                      throw new jiFontSubstitutionException(msg);
                    } else {
                      // substitutions allowed and remote fonts are NOT being used so remove the font source now
                      fontSource = null;
                    }
                  }
                } else if (helper.getFontFactory().isLocalFont(fontSource)) {
                  // this is a local font
                  if (fontModeFromConfig == 2) {
                    // the configured font mode does not use local fonts - do we allow substitutions?
                    if (config.isSet(jiDocumentConfig.ALLOW_FONT_SUBSTITUTION) == false) {
                      // no font substitutions allowed
                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(id, "ERROR: The viewer is not configured to use local fonts which have been specified in the annotation data, substitutions are not allowed");
                      }
                      final String msg = jiMsg.strRes(jiMsgConstants.fontNotAllowedLocal, id);
                      throw new jiFontSubstitutionException(msg);
                    } else {
                      // substitutions allowed so remove the font source now
                      fontSource = null;
                    }
                  }
                }

                // create AWT font
                font = helper.getFontFactory().createFontFromFontSource(fontSource, fontStyle, finalFontHeight, l, helper.getComponent(), id, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT));
                if (font != null) {
                  // The family name from the created font is compared with the requested name,
                  // ignoring case. On a mismatch the font counts as substituted: the original font
                  // spec is cleared and the item is marked as changed so the new font gets saved.
                  if (createFontLater == false) {
                    boolean substitution = false;
                    final String nameFromFontObject = helper.getFontFactory().getFontFamily(font, Locale.ENGLISH);
                    if (fontName == null) {
                      substitution = true;
                    } else if (nameFromFontObject.equalsIgnoreCase(fontName) == false) {
                      substitution = true;
                    }
                    if (substitution) {
                      substitutedFont = true;
                      // we always use the name from the font object
                      fontName = helper.getFontFactory().getFontFamily(font, Locale.ENGLISH);
                      annotation.setOrigFontSpec(null);
                      annotation.setStatus(jiAnnotationItem.STATUS_CHANGED);
                    }
                    // set the new font name in the annotation
                    annotation.setFontSourceName(fontSource);
                  }
                } else {
                  // we failed to find the font file
                  if (config.isSet(jiDocumentConfig.ALLOW_FONT_SUBSTITUTION) == false) {
                    // we failed to locate the font file specified by the annotation and no substitution is allowed
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                      jiLogManager.logText(id, "ERROR: Unable to find font file, substitutions are not allowed");
                    }
                    final String msg = jiMsg.strRes(jiMsgConstants.missingFontSubstitutionDenied, id);
                    throw new jiFontSubstitutionException(msg);
                  } else {
                    // we failed to locate the font file specified by the annotation and we are allowed to use substitutes
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                      jiLogManager.logText(id, "ERROR: Unable to find font file, using substitution");
                    }
                    substitutedFont = true;
                  }
                }
              } catch (final jiFontSubstitutionException ex) {
                throw ex;
              } catch (final Exception ex) {
                jiLogManager.handleException(id, ex);
              }

              // did we fail to get a font?
              if ((font == null) && ((fontModeFromConfig == 1) || (fontModeFromConfig == 3))) {
                // if we failed to get a font it may be because the font is remote
                // try using a local font with the same name
                final int fontSubstitutionMode = config.getInt(jiDocumentConfig.FONT_SUBSTITUTION_MODE);
                switch (fontSubstitutionMode) {
                  case 2:
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                      jiLogManager.logText(id, "Attempting to revert to local font with name: '" + fontName + "'");
                    }
                    // try using the closest matching local font name
                    fontName = helper.getFontFactory().matchFont(id,fontName);
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                      jiLogManager.logText(id, "Best match: '" + fontName + "'");
                    }
                    // check we can apply our new font name fully
                    font = new Font(fontName, fontStyle, finalFontHeight);
                    // as we may be falling back on some default behaviour we need to check again that the family names match
                    final String nameFromFontObject = helper.getFontFactory().getFontFamily(font, Locale.ENGLISH);

                    boolean cantUseFont = false;
                    if (fontName == null) {
                      cantUseFont = true;
                    } else if (nameFromFontObject.equals(fontName) == false) {
                      cantUseFont = true;
                    }
                    if (cantUseFont) {
                      // the font is not available locally so we must use the internal viewer font
                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(id, "Font does not match, using default internal font");
                      }
                      if (createFontLater == false) {
                        // The internal font is recorded as v1bitmap so that saving writes a font
                        // source the viewer can load again.
                        annotation.setFontSourceName("v1bitmap");
                      }
                      font = null;
                    } else {
                      // we are using a default font that is present so use the new name
                      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                        jiLogManager.logText(id, "Using default font " + nameFromFontObject);
                      }
                      if (createFontLater == false) {
                        annotation.setFontSourceName("local:" + nameFromFontObject);
                      }
                    }
                    break;

                  default:
                    // viewer font substitution mode or unknown substitution mode
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                      jiLogManager.logText(id, "Using default internal font");
                    }
                    if (createFontLater == false) {
                      annotation.setFontSourceName("v1bitmap");
                    }
                    font = null;
                    break;
                }
              }
            } else {
              // viewer internal font: the internal font is applied below
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                jiLogManager.logText(id, "Processing a font with a v1bitmap FONTSOURCE, using default viewer font");
              }
            }
          } else {
            // there is nothing in the file indicating a font
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
              jiLogManager.logText(id, "Processing a font with no FONTSOURCE, using default viewer font");
            }
          }

          // have we deferred the style processing
          if (createFontLater == false) {
            // generate a new font
            boolean styleApplied = true;
            boolean strikeThroughSet = false;
            boolean underlineSet = false;
            if (strikeThrough) {
              annotation.setStrikeThrough(true);
              strikeThroughSet = true;
            }
            if (underline) {
              annotation.setUnderline(true);
              underlineSet = true;
            }
            jiFontListItem fontType = null;
            if (font != null) {
              // a font was created so describe it with a font list item
              fontType = new jiFontListItem(fontName, finalFontHeight, font.isBold(), font.isItalic(), font.isPlain(), font);
              fontType.fontName = helper.getFontFactory().getFontFamily(font, Locale.ENGLISH);
              fontType.fontHeight = font.getSize();
              fontType.fontSize = font.getSize();
              fontType.bold = font.isBold();
              fontType.italic = font.isItalic();
              fontType.plain = font.isPlain();
              fontType.underline = underlineSet;
              fontType.strikethrough = strikeThroughSet;
              fontType.createdFromAnnotationLoad = true;
            } else {
              // no font could be generated, use the internal viewer font
              if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
                jiLogManager.logText(id, "Using internal viewer font");
              }
              // Without a font object, the internal viewer font is the standard hi-res arial.
              fontType = helper.getFontFactory().getStandardHiResFont(l, id, "arial", true);
            }
            // set the font
            annotation.setFontType(fontType);

            if (styleApplied == false) {
              // reapply underlining and strikethrough
              if (strikeThrough) {
                annotation.setStrikeThrough(true);
              }
              if (underline) {
                annotation.setUnderline(true);
              }
            }
          }
        } else {
          // not using fonts
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
            jiLogManager.logText(id, "Font mode is disabled");
          }
          if (config.isSet(jiDocumentConfig.ALLOW_FONT_SUBSTITUTION) == false) {
            // the font mode has been set explicitly to disabled and no substitution is allowed
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
              jiLogManager.logText(id, "ERROR: The viewer is not configured to use fonts which have been specified in the annotation data, substitutions are not allowed");
            }
            final String msg = jiMsg.strRes(jiMsgConstants.fontNotAllowed, id);
            throw new jiFontSubstitutionException(msg);
          }
          // the font mode has been set explicitly to disabled but font substitution is allowed
          if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
            jiLogManager.logText(id, "Using internal viewer font");
          }
          // With fonts disabled and substitution allowed, the item gets the internal font, and
          // true is returned so the caller can show the substitution notice.
          annotation.setFontSourceName("v1bitmap");
          final jiFontListItem fontType = helper.getFontFactory().getStandardHiResFont(l, id, "arial", false);
          annotation.setFontType(fontType);
          substitutedFont = true;

          if (strikeThrough) {
            annotation.setStrikeThrough(true);
          }
        }
      } else {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
          jiLogManager.logText(id, "No font source specified");
        }
      }
    }

    return substitutedFont;
  }

  /**
   * Sets the custom tool tip text for the supplied annotation.
   * 
   * @param annotation
   *          the annotation in question
   * @param propCustomToolTip
   *          the custom tooltip string
   * @param fallbackProperty1
   *          the first fallback user name
   * @param fallbackProperty2
   *          the second fallback user name
   * @param helper to allow macro/substitution processing
   */
  public static void setCustomToolTip(final ji.annotate.api.jiAnnotationItem annotation, final String propCustomToolTip, final String fallbackProperty1,
      final String fallbackProperty2, final jiAnnotationParseHelper helper) {
    // The owner fallbacks are passed on to parseCustomToolTip; a null macro string only logs under
    // trace and leaves the tooltip unchanged.
    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
      helper.getLogger().log("Setting custom annotation tooltip for " + annotation.toString());
    }

    // set the custom tool tip given by the (javascript) property
    if (propCustomToolTip != null) {
      // set the tool tip for this annotation based on the macro text if any
      annotation.setCustomToolTip(parseCustomToolTip(annotation, propCustomToolTip, helper, fallbackProperty1, fallbackProperty2));
    } else {
      if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
        helper.getLogger().log("Error setting custom annotation tooltip due to empty string");
      }
    }
  }

  /**
   * Parses a macro string and returns the appropriate content string but does not change the annotation tooltip text.
   * 
   * @param annotation
   *          the annotation in question
   * @param macroString
   *          the macro string
   * @param helper used for logging and the parent id
   * @param fallbackProperty1
   *          the first fallback user name
   * @param fallbackProperty2
   *          the second fallback user name
   * @return the parsed macro string
   */
  public static final String parseCustomToolTip(final ji.annotate.api.jiAnnotationItem annotation, final String macroString, final jiAnnotationParseHelper helper, final String fallbackProperty1, final String fallbackProperty2) {
    // Tokens are split at '<'; each token's text up to '>' is a macro name and the rest is copied.
    // For example, "By <user> at <date>" gives "By ", the owner or a fallback, " at ", then the
    // modified or created date. Unknown macros add nothing. Unbalanced '<' and '>' counts return
    // the input unchanged.
    String parsedString = macroString;
    if (macroString != null) {
      // count the bracket matches
      int bracketCount = 0;
      int endBracketCount = 0;
      for (int i = 0; i < macroString.length(); i++) {
        if (macroString.charAt(i) == '<') {
          bracketCount++;
        } else if (macroString.charAt(i) == '>') {
          endBracketCount++;
        }
      }
      if (bracketCount != endBracketCount) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
          helper.getLogger().log("Error setting custom annotation tooltip due to unmatched brackets in string: " + macroString);
        }
        return parsedString;
      }

      final StringTokenizer st = new StringTokenizer(macroString, "<");
      final StringBuffer stBuff = new StringBuffer();
      boolean firstToken = true;
      while (st.hasMoreTokens()) {
        final String token = st.nextToken();
        final int lengthBracket = token.length() - token.length();
        final String prefixStr = token.substring(0, lengthBracket);
        final int closeBracketIndex = token.indexOf(">");
        if (closeBracketIndex > -1) {
          final String macro = token.substring(0, closeBracketIndex);
          final String endStr = token.substring(closeBracketIndex + 1, token.length());
          stBuff.append(prefixStr);
          // check for tags
          if (macro.equalsIgnoreCase(AnnotationTooltipMacro.USER_MACRO.getText())) {
            // <user> prefers the item's owner, then fallbackProperty1, then fallbackProperty2, and
            // otherwise inserts nothing. Without an item security object the macro adds nothing at
            // all.
            if (annotation.getItemSecurity() != null) {
              // NB we fall back to a provided user id if the annotation does not have one
              String user = annotation.getItemSecurity().getOwner();
              if (jiUtilSimple.isEmpty(user)){
                // no user in the annotation itself
                if (jiUtilSimple.isEmpty(fallbackProperty1) == false){
                  // we can use a fallback property
                  user = fallbackProperty1;
                } else if (jiUtilSimple.isEmpty(fallbackProperty2) == false){
                  // we can use a fallback property
                  user = fallbackProperty2;
                }else{
                  // we cant use a fallback
                  user = "";
                }
              }
              stBuff.append(user);
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.DATE_MACRO.getText())) {
            // <date> and the date-only variant prefer the modified date and fall back to the
            // created date.
            Date date = annotation.getModifiedDate();
            if (date == null) {
              date = annotation.getCreatedDate();
            }
            if (date != null) {
              stBuff.append(jiUtilSimple.getAnnotationDateTime(date, helper.getParentId()));
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.DATE_ONLY_MACRO.getText())) {
            Date date = annotation.getModifiedDate();
            if (date == null) {
              date = annotation.getCreatedDate();
            }
            if (date != null) {
              stBuff.append(jiUtilSimple.getAnnotationDateOnly(date,helper.getParentId()));
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.CREATOR_MACRO.getText())) {
            if (annotation.isHasCreatedId()) {
              // only used when the annotation has a creator id
              stBuff.append(annotation.getCreatedId());
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.CREATE_DATE_MACRO.getText())) {
            final Date date = annotation.getCreatedDate();
            if (date != null) {
              stBuff.append(jiUtilSimple.getAnnotationDateTime(date, helper.getParentId()));
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.CREATE_DATE_ONLY_MACRO.getText())) {
            final Date date = annotation.getCreatedDate();
            if (date != null) {
              stBuff.append(jiUtilSimple.getAnnotationDateOnly(date, helper.getParentId()));
            }
          } else if (macro.equalsIgnoreCase(AnnotationTooltipMacro.TOOLTIP_MACRO.getText())) {
            String existingToolTip = annotation.getToolTip();
            if (existingToolTip != null) {
              stBuff.append(existingToolTip);
            }
          }
          stBuff.append(endStr);
        } else {
          // Only the first token may lack '>'; a later one stops the expansion and keeps the text
          // built so far.
          if (firstToken == false) {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
              helper.getLogger().log("Error setting custom annotation tooltip due to bracket matching problem in string: " + macroString);
            }
            break;
          }
          stBuff.append(token);
        }
        firstToken = false;
      }

      parsedString = stBuff.toString();
    }
    return parsedString;
  }

  /**
   * performs token substitutions
   * 
   * @param subs
   *          the map of substitution tokens
   * @param page
   *          the page
   * @param text
   *          the source text
   * @return the text, if substitutions were needed a new string is returned
   */
  private final String performSubstitutions(final Map<String, jiSubstitution> subs, final int page, final String text) {
    // Applies every substitution registered for this page or for all pages (page < 0), replacing
    // each key in turn in map iteration order. A value equal to ANNOTATION_EMPTY_DELIMITER is
    // changed to "" permanently on the shared substitution object.
    String result = text;
    if (subs != null && text != null) {
      try {
        // do substitutions
        if (!jiUtilSimple.isEmpty(result)) {
          final String emptyDelimiter = jiConfig.getStr(jiConfig.ANNOTATION_EMPTY_DELIMITER, parentId);
          for (final jiSubstitution s:subs.values()) {
            if (s.page == page || s.page < 0) {
              // substitution for every page or for this page only
              // we look for empty token characters
              if (s.value != null && jiUtilSimple.toLowerCase(s.value).equals(emptyDelimiter)) {
                s.value = "";
              }
              result = jiUtilSimple.strReplace(result,s.key, s.value);
            }
          }
        }
      } catch (final Exception ex) {
        jiLogManager.handleException(parentId, ex);
      }
    }
    return result;
  }

  /**
   * Get the integer id for a Javascript filter annotation type which is referred to by name; this may also be the 'ANY' token
   * 
   * @param value
   *          the value to check which should be in filter format set through the Javascript API
   * @param id
   *          the parent id
   * 
   * @return the annotation type, -1 if it is anytype (value is 'ANY'), -2 if it is not a valid type
   */
  public static final int getJavascriptFilterAnnotationTypeId(String value, String id) {
    // ANY, in any case, gives -1; a listed type name gives its type id; anything else gives -2.
    value = jiUtilSimple.toLowerCase(value);
    // we start off assuming the token is an alphanumeric string as supplied by a call to setFilter()
    if (isJavascriptAnyAnnotationTypeName(value, id)) {
      // a supplied filter is either NONE or ANY annotation type, so we have an ID of -1 for ANY
      return -1;
    } else {
      // we have a simple value check, either ANY or the other valid Javascript named annotation type
      if (!isValidJavascriptFilterAnnotationType(value, id)) {
        return -2;
      } else {
        return jiAbstractAnnotationItem.intTypeFromStr(value);
      }
    }
  }

  /** checks if the supplied value is a valid string type token name */
  private static final boolean isValidJavascriptFilterAnnotationType(final String value, final String id) {
    // The ANY token also counts as valid, so callers that need the distinction check it first, as
    // getJavascriptFilterAnnotationTypeId does.
    if (isJavascriptAnyAnnotationTypeName(value, id)) {
      // valid annotation filter type
      return true;
    }
    for (int i = 0; i < validJavascriptFilterAnnotationTypeNames.length; i++) {
      if (value.equals(jiUtilSimple.toLowerCase(validJavascriptFilterAnnotationTypeNames[i]))) {
        // valid annotation filter type
        return true;
      }
    }
    // did not match
    return false;
  }

  /** check to see if a string matches or equates to the 'ANY' annotation type */
  private static final boolean isJavascriptAnyAnnotationTypeName(final String value, final String id) {
    // The comparison uses the already-lowercased value against "any".
    return value.equals(jiUtilSimple.toLowerCase("ANY"));
  }

  /**
   * checks to see if the supplied annotation is one of those that may be edited. This function is used in EditMode.REDACT mode - it lets us determine
   * whether or not an annotation may be edited once burn annotation input mode has been entered.
   * 
   * @param a the annotation we want to edit
   * @param h the parse helper
   * @return true if allowed, false if not
   */
  public static final boolean allowBurnModeAnnotationEdits(final ji.annotate.api.jiAnnotationItem a,final jiAnnotationParseHelper h){
    // The BURNMODE_ANNOTATION_EDIT setting chooses between allowing every annotation and allowing
    // only annotations flagged to burn; any other setting allows none.
    boolean partOfKit = false;
    if (h.getDocumentConfig().isSet(jiDocumentConfig.BURNMODE_ANNOTATION_EDIT,jiDocumentConfig.BurnModeAnnotationEdit.BURNMODE_EDITS_ALL_ANNOTATIONS)){
      partOfKit = true;
    } else{
      if (a.getBurn()){
        // its a burn annot 
        partOfKit = h.getDocumentConfig().isSet(jiDocumentConfig.BURNMODE_ANNOTATION_EDIT,jiDocumentConfig.BurnModeAnnotationEdit.BURNMODE_EDITS_BURNANNOTATIONS_ONLY);
      }
    }

    return partOfKit;
  }

  
  /**
   * checks to see if the supplied annotation is one of those that may be deleted. It checks delete permissions and the edit permissions
   * given by {@link #isAnnotationEditable}.
   * 
   * @param a the annotation we want to delete
   * @param userId the user id
   * @param hasRights whether the user has rights
   * @param h the parse helper
   * @return true if allowed, false if not
   */
  public static final boolean isAnnotationDeletable(final ji.annotate.api.jiAnnotationItem a,final String userId,final boolean hasRights,final jiAnnotationParseHelper h){
    // Delete permission alone is not enough: the annotation must also pass isAnnotationEditable,
    // including the burn-mode restriction in REDACT mode.
    boolean deletable = false;
    if (a.isCanDelete(userId,hasRights)){
      deletable = true;
      // the deletion of some annotations is restricted if they cannot be edited
      if (!isAnnotationEditable(a, userId, hasRights, h)){
        deletable = false;
      }
    }
    
    return deletable;
  }

  
   /**
   * checks to see if the supplied annotation is one of those that may be edited. It checks the edit permissions of the annotation itself and, in
   * EditMode.REDACT mode, the burn mode restrictions.
   * 
   * @param a the annotation we want to edit
   * @param userId the user id
   * @param hasRights whether the user has rights
   * @param h the parse helper
   * @return true if allowed, false if not
   */
  public static final boolean isAnnotationEditable(final ji.annotate.api.jiAnnotationItem a,final String userId,final boolean hasRights,final jiAnnotationParseHelper h){
    // Outside REDACT mode, edit permission decides; in REDACT mode it must also pass
    // allowBurnModeAnnotationEdits.
    boolean editable = false;
    if (a.isCanEdit(userId, hasRights)){
      editable = true;
      if (h.getEditMode() == EditMode.REDACT){
        // in burn mode we have restrictions
        editable = allowBurnModeAnnotationEdits(a,h);
      }
    }

    return editable;
  }

  
  /**
   * validates a wang annotation type
   * 
   * @param annotationType
   *          the type to be added
   * @return true if the type is a valid wang annotation type, false if it is not
   */
  public static boolean isValidWangAnnotationType(final int annotationType) {
    // Every type not listed in invalidWangAnnotationTypes is valid; the loop stops at the first
    // match.
    boolean valid = true;
    for (int i = 0; i < invalidWangAnnotationTypes.length && valid; i++) {
      if (invalidWangAnnotationTypes[i] == annotationType) {
        valid = false;
      }
    }
    return valid;
  }

  /**
   * Calculates the effective text size in Java pixels.
   * 
   * @param idealTextSize
   *          the ideal text size specified by the creator in its own units
   * @param textSizeUnits
   *          the units of the actual text size, 0 or 1 (points)
   * @param resolution
   *          the actual image resolution
   * @param filenetCompensationMode
   *          if true, the calculated text size is boosted
   * @return the text size in Java pixels
   */
  public static final int getPixelFontHeight(final int idealTextSize, final int textSizeUnits, final double resolution, final boolean filenetCompensationMode) {
    // Units 0 scale by resolution per 100: size 12 at resolution 200 gives 24. Compensation
    // doubles the value before the minimum of 6 and then multiplies by 100/120, so the same input
    // gives 48 and then 40. Units 1 return the size unchanged, and other units throw.
    int pixelTextSize = 0;
    switch (textSizeUnits) {
      case 0:
        if (filenetCompensationMode) {
          // Boost the size, with a minimum of 6 Java pixels before the final reduction
          pixelTextSize = ((int) (idealTextSize * 2.0 * resolution / 100));
          pixelTextSize = Math.max(pixelTextSize, 6);
          pixelTextSize = pixelTextSize * 100 / 120;
        } else {
          pixelTextSize = (int) (idealTextSize * resolution / 100);
          pixelTextSize = Math.max(pixelTextSize, 6);
        }
        break;

      case 1:
        // the annotation text size is in points so it is used directly
        pixelTextSize = idealTextSize;
        break;

      default:
        throw new RuntimeException("Invalid units");
    }

    return pixelTextSize;
  }

  /**
   * returns an annotation name given one of the save annotation constants
   * 
   * @param value
   *          the annotation save constant value
   * @return the annotation name represented as text
   */
  public static String getAnnotationSaveTypeName(final int value) {
    // Returns the bracket-free header name used in saved data, for example REDACTPOLYGON for
    // REDACTPOLY, or null for any other value.
    String result = null;
    switch (value) {
      case jiAnnotationItem.FREEHAND:
        result = "FREEHAND";
        break;

      case jiAnnotationItem.HIGHLIGHT:
        result = "HIGHLIGHT";
        break;

      case jiAnnotationItem.LINE:
        result = "LINE";
        break;

      case jiAnnotationItem.NOTE:
        result = "NOTE";
        break;

      case jiAnnotationItem.OPEN_POLYGON:
        result = "OPENPOLYGON";
        break;

      case jiAnnotationItem.OVAL:
        result = "OVAL";
        break;

      case jiAnnotationItem.POLYGON:
        result = "POLYGON";
        break;

      case jiAnnotationItem.RECTANGLE:
        result = "RECTANGLE";
        break;

      case jiAnnotationItem.REDACT:
        result = "REDACT";
        break;

      case jiAnnotationItem.ARROW:
        result = "ARROW";
        break;

      case jiAnnotationItem.TEXT:
        result = "TEXT";
        break;

      case jiAnnotationItem.STAMP:
        result = "STAMP";
        break;

      case jiAnnotationItem.DOCUMENT:
        result = "DOCUMENT";
        break;

      case jiAnnotationItem.REMOVE:
        result = "REMOVE";
        break;

      case jiAnnotationItem.ANNOTINFO:
        result = "ANNOTINFO";
        break;

      case jiAnnotationItem.CUSTOM:
        result = "CUSTOM";
        break;

      case jiAnnotationItem.REDACTPOLY:
        result = "REDACTPOLYGON";
        break;

      case jiAnnotationItem.HIGHLIGHTPOLY:
        result = "HIGHLIGHTPOLYGON";
        break;
    }
    return result;
  }

  /**
   * Processes a FileNet specific request to create a new font, reading the font name, style, underline, strike through and font source from the
   * annotation's custom properties.
   * 
   * @param annotation
   *          the annotation object
   * @param l
   *          a status listener - may be null
   * @param helper the parse helper
   * @param processFontSizeNow
   *          true if the font size is to be calculated now, otherwise the font is created later
   * @param id
   *          the parent id
   * @return true if we have substituted the font, false if not
   * @throws jiFontSubstitutionException
   *           if we cannot use the supplied font name/type
   */
  public static final boolean processNewFontForFileNet(final ji.annotate.api.jiAnnotationItem annotation, final jiStatusListener l, final jiAnnotationParseHelper helper, final boolean processFontSizeNow, final String id) throws jiFontSubstitutionException {
    // Reads the F_FONT_* custom properties of text and stamp items. Bold and italic form an AWT
    // style sum, for example bold plus italic gives 3. The font is then built through
    // processNewFont, with size -1 unless processFontSizeNow asks for it to be computed now.
    boolean usedSubstituteFont = false;
    // text and stamp annotations only
    if (annotation.getDrawType() == jiAnnotationItem.TEXT || annotation.getDrawType() == jiAnnotationItem.STAMP) {
      // get the font name
      final String v1FontName = annotation.getCustomProperty("F_FONT_NAME");
      if (!jiUtilSimple.isEmpty(v1FontName)) {
        // get the bold
        final String v1Bold = annotation.getCustomProperty("F_FONT_BOLD");
        // get the italic
        final String v1Italic = annotation.getCustomProperty("F_FONT_ITALIC");
        // get the underline
        final String v1Underline = annotation.getCustomProperty("F_FONT_UNDERLINE");
        // get the strike through
        final String v1StrikeThrough = annotation.getCustomProperty("F_FONT_STRIKETHROUGH");
        // get the font source
        final String v1FontSource = annotation.getCustomProperty("F_FONT_SOURCE");

        // apply the attributes
        int fontStyle = 0;
        boolean strikeThrough = false;
        boolean underline = false;

        // process font attributes
        if (v1Bold != null) {
          if (jiUtilSimple.toLowerCase(v1Bold).equals("true")) {
            fontStyle += Font.BOLD;
          }
        }
        if (v1Italic != null) {
          if (jiUtilSimple.toLowerCase(v1Italic).equals("true")) {
            fontStyle += Font.ITALIC;
          }
        }
        if (v1Underline != null) {
          if (jiUtilSimple.toLowerCase(v1Underline).equals("true")) {
            underline = true;
          }
        }
        // STRIKETHROUGH is applied only the first time it is received, so later calls cannot
        // switch it back on after the user removed it.
        if (annotation.isStrikeThroughReceived() == false && v1StrikeThrough != null) {
          // the strike through is only taken the first time it is received
          annotation.setStrikeThroughReceived(true);
          if (jiUtilSimple.toLowerCase(v1StrikeThrough).equals("true")) {
            annotation.setStrikeThrough(true);
          }
        }

        // process font size, -1 means the font is created later
        int fontSize = -1;
        if (processFontSizeNow) {
          // The pixel height uses FileNet compensation whenever the document is a FileNet
          // document.
          fontSize = getPixelFontHeight(annotation.getActualFontHeight(),annotation.getActualFontHeightUnit(), annotation.getNormalisedXResolution(), helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET));
        }

        // pass the font name/source etc to the font creation system
        usedSubstituteFont = processNewFont(helper, annotation, v1FontName, fontStyle, v1FontSource, fontSize, strikeThrough, underline, l, id);
      }
    }
    return usedSubstituteFont;
  }

/*******************************************************************************/

    /**
     * Parses an aspect ratio string and returns a double array of length 2
     * with the double values for each component of the ratio.
     */
    public static final double[] getAspectRatio(String aspectRatioStr)
    {
        // Accepts exactly two ':' tokens that are both positive, for example "16:9" gives {16.0,
        // 9.0}. A part that is not a number defaults to 1.0, so "a:2" gives {1.0, 2.0}. Zero,
        // negative values or a wrong token count give null.
        double[] aspectRatio = null;
        if (!jiUtilSimple.isEmpty(aspectRatioStr))
        {
            StringTokenizer st = new StringTokenizer(aspectRatioStr, ":");
            if (st.countTokens() == 2)
            {
                String str1 = st.nextToken();
                String str2 = st.nextToken();
                aspectRatio = new double[2];
                aspectRatio[0] = jiUtilSimple.parseDouble(str1, 1.0);
                aspectRatio[1] = jiUtilSimple.parseDouble(str2, 1.0);

                if (aspectRatio[0] <= 0 || aspectRatio[1] <= 0)
                {
                    aspectRatio = null;
                }
            }
        }
        return aspectRatio;
    }

    /**
     * Returns a localised text version of the base type of an annotation,
     * i.e. it does not return any text akin to CROSS_OUT instead it returns the
     * "normal" name of the type of annotation, e.g. TEXT.
     */
    public static final String getLocalizedBaseAnnotationType(int type, String parentId)
    {
        // Types without a message constant return null; callers that substitute <type> then
        // receive null for them.
        String name = null;
        switch (type)
        {
            case jiAnnotationItem.RECTANGLE  : name = jiMsg.strRes(jiMsgConstants.annTypeRectangle, parentId); break;
            case jiAnnotationItem.OVAL  : name = jiMsg.strRes(jiMsgConstants.annTypeOval, parentId); break;
            case jiAnnotationItem.POLYGON  : name = jiMsg.strRes(jiMsgConstants.annTypePolygon, parentId); break;
            case jiAnnotationItem.LINE  : name = jiMsg.strRes(jiMsgConstants.annTypeLine, parentId); break;
            case jiAnnotationItem.ARROW  : name = jiMsg.strRes(jiMsgConstants.annTypeArrow, parentId); break;
            case jiAnnotationItem.OPEN_POLYGON  : name = jiMsg.strRes(jiMsgConstants.annTypeOpenPolygon, parentId); break;
            case jiAnnotationItem.TEXT  : name = jiMsg.strRes(jiMsgConstants.annTypeText, parentId); break;
            case jiAnnotationItem.NOTE  : name = jiMsg.strRes(jiMsgConstants.annTypeNote, parentId); break;
            case jiAnnotationItem.STAMP  : name = jiMsg.strRes(jiMsgConstants.annTypeStamp, parentId); break;
            case jiAnnotationItem.FREEHAND : name = jiMsg.strRes(jiMsgConstants.annTypeFreehand, parentId); break;
            case jiAnnotationItem.REDACT : name = jiMsg.strRes(jiMsgConstants.annTypeRedact, parentId); break;
            case jiAnnotationItem.REDACTPOLY : name = jiMsg.strRes(jiMsgConstants.annTypeRedactPolygon, parentId); break;
            case jiAnnotationItem.HIGHLIGHT : name = jiMsg.strRes(jiMsgConstants.annTypeHighlight, parentId); break;
            case jiAnnotationItem.HIGHLIGHTPOLY : name = jiMsg.strRes(jiMsgConstants.annTypeHighlightPolygon, parentId); break;
        }
        return name;
    }

    /***************************************************************************/

    /**
     * Set attribute defaults according to the settings in the passed string,
     * i.e. - for an in-memory annotation item
     *
     * @param - item the annotation whose attributes will be set as necessary
     * @param showErrors If true error messages will be shown.
     */
    public static final void setAnnotationDefaults(ji.annotate.api.jiAnnotationItem item,
                                                   String attribute,
                                                   jiAnnotationParseHelper helper,
                                                   boolean showErrors) throws Exception
    {
        // A null params value means the init attribute is always applied.
        setAnnotationDefaults(item, attribute, helper, null, showErrors);
    }

    /***************************************************************************/

    /**
     * Set attribute defaults according to the settings in the passed string,
     * i.e. - for an in-memory annotation item
     *
     * @param - item the annotation whose attributes will be set as necessary
     * @param params An optional attribute name. If this parameter is non-null the "init"
     * attribute is only handled when its name also matches this parameter.
     * @param showErrors If true error messages will be shown.
     */
    private static final void setAnnotationDefaults(ji.annotate.api.jiAnnotationItem item,
                                                    String attribute,
                                                    jiAnnotationParseHelper helper,
                                                    String params,
                                                    boolean showErrors) throws Exception
    {
        // The attribute string has the form type{name=value;...}type{...}. All matches every item,
        // and init='r,m,e,p,d,s' sets six 0/1 permission flags. The edit mode first sets burn
        // flags. A parse or value error is shown or logged according to showErrors and then
        // thrown.
        String errorMsg = null;
        boolean typesetting = false;
        String parentId = helper.getParentId();

        try
        {
            if (item != null && attribute != null)
            {
                // In MIXED mode burnable types are always burnable; they burn unless the burn
                // toggle icon applies, in which case isBurnType decides.
                if (helper.getEditMode() == ji.editmode.EditMode.MIXED)
                {
                    // In mixed mode a burnable type is always burnable; it is burned unless the
                    // burn toggle icon can be shown, in which case its burn setting is taken from
                    // the item or the annotation defaults. Other types are neither burnable nor burned.
                    if (isBurnableType(helper, item))
                    {
                        typesetting = true;
                        if (!isCanToggleBurn(helper, item))
                        {
                            item.setBurn(true);
                        }
                        else
                        {
                            item.setBurn(isBurnType(helper, item, null));
                        }
                        item.setBurnable(true);
                    }
                    else
                    {
                        typesetting = true;
                        item.setBurn(false);
                        item.setBurnable(false);
                    }
                }
                else if (helper.getEditMode() == ji.editmode.EditMode.REDACT)
                {
                    typesetting = true;
                    // Burn property is set for redaction mode according to the "burnable"
                    // property of the annotation
                    item.setBurn(isBurnableType(helper, item));
                }
                else if (helper.getEditMode() == ji.editmode.EditMode.ANNOTATE ||
                         helper.getEditMode() == ji.editmode.EditMode.DOCBUILDER)
                {
                    typesetting = true;
                    item.setBurnable(isBurnableType(helper, item));

                    // Only set linetransparent if this is not a filenet document
                    if (!helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET))
                    {
                        item.setLineTransparent(isAttributeSet(helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),
                                                               item,
                                                               null,
                                                               ArraySet.LINETRANSPARENT,
                                                               false,
                                                               parentId));
                    }
                }

                // Get the type-attribute sections...
                StringTokenizer strtok = new StringTokenizer(attribute, "}");
                while (strtok.hasMoreElements())
                {
                    String section = strtok.nextToken();

                    // Get the type name and the attributes
                    int eqpos = section.indexOf("{");
                    if (eqpos == -1)
                    {
                        errorMsg = jiMsg.strRes(jiMsgConstants.annDefaultsUnableToParse, parentId);
                        break;
                    }
                    String type = section.substring(0, eqpos);
                    String attributes = section.substring(eqpos + 1, section.length());


                    // See if this section is for the item
                    type = type.trim();
                    if (!jiUtilSimple.isEmpty(type))
                    {
                        // Type names match through isActualType when
                        // ANNOTATIONDEFAULTS_TIGHTER_TYPECHECK is set, otherwise through isType; a
                        // section for another type still counts as something having been set.
                        boolean match = type.equals("all");
                        if (!match)
                        {
                            if (jiConfig.isSet(jiConfig.ANNOTATIONDEFAULTS_TIGHTER_TYPECHECK, parentId))
                            {
                                match = item.isActualType(type);
                            }
                            else
                            {
                                match = item.isType(type);
                            }
                        }
                        if (match)
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DEBUG) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            {
                                jiLogManager.logText(parentId, "annotationDefaults specified type '" + type + "' is matched.");
                            }
                        }
                        else
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DEBUG) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            {
                                jiLogManager.logText(parentId, "annotationDefaults specified type '" + type + "' did not match annotation item.");
                            }
                            typesetting = true;
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }

                    // Parse the attributes section
                    StringTokenizer attribtok = new StringTokenizer(attributes.trim(), ";");
                    while (attribtok.hasMoreElements())
                    {
                        String nextattr = attribtok.nextToken();

                        // Get the attribute name and value, and see if the name is recognized
                        int eqpos2 = nextattr.indexOf('=');
                        if (eqpos2 == -1)
                        {
                            errorMsg = jiMsg.strRes(jiMsgConstants.annDefaultsUnableToParse, parentId);
                            break;
                        }
                        String attributeName = nextattr.substring(0, eqpos2).trim();
                        String attributeVal = nextattr.substring(eqpos2 + 1, nextattr.length()).trim();

                        if (!jiUtilSimple.isEmpty(attributeName) &&
                            !jiUtilSimple.isEmpty(attributeVal))
                        {
                            if ((params == null || params.equalsIgnoreCase(attributeName)) && attributeName.equalsIgnoreCase("init"))
                            {
                                boolean failed = false;

                                // Check that init value is valid for the document's security model
                                // and adjust permissions according to init value if the
                                // value is valid for the annotation security model
                                // (security model 2 uses item security)
                                if (jiUtilSimple.getAnnotationSecurityModel(helper.getDocumentConfig()) == 2)
                                {

                                    // Nothing is set if there is no item security object for this annotation item
                                    jiItemSecurity itemSecurity = item.getItemSecurity();
                                    if (itemSecurity != null)
                                    {
                                        // The init value must be a quoted, comma-separated list of six 0/1 flags:
                                        // read, modify, execute, print, delete and modify security.
                                        // First test the length of the attribute value as minimal requirement
                                        // for such a specification.
                                        if (attributeVal.length() >= 13 &&
                                            ((attributeVal.startsWith("\"") && attributeVal.endsWith("\"")) || (attributeVal.startsWith("'") && attributeVal.endsWith("'"))))
                                        {
                                            typesetting = true;
                                            // Remove leading and trailing quote characters (do not trim white space before or after
                                            // them since the format is rigidly defined)
                                            attributeVal = attributeVal.substring(1, attributeVal.length() - 1);
                                            if (!jiUtilSimple.isEmpty(attributeVal) && attributeVal.indexOf(",") > -1)
                                            {
                                                int itemCount = 0;
                                                StringTokenizer st = new StringTokenizer(attributeVal, ",");
                                                while (st.hasMoreElements() && itemCount < 6)
                                                {
                                                    boolean vsValue;
                                                    String vsValueStr = st.nextToken();

                                                    if (!jiUtilSimple.isEmpty(vsValueStr))
                                                    {
                                                        // Tokens should be whitespace-trimmed
                                                        vsValueStr = vsValueStr.trim();

                                                        // Formatted value should either be "0" or "1" ...
                                                        try
                                                        {
                                                            int val = Integer.parseInt(vsValueStr);
                                                            if (val == 0)
                                                                vsValue = false;
                                                            else if (val == 1)
                                                                vsValue = true;
                                                            else
                                                            {
                                                                // Invalid value
                                                                failed = true;
                                                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                                    jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                                                break;
                                                            }
                                                        }
                                                        catch (NumberFormatException nfe)
                                                        {
                                                            // Invalid value
                                                            failed = true;
                                                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                                jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                                            break;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // Invalid value
                                                        failed = true;
                                                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                            jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                                        break;
                                                    }

                                                    // Set permission according to value...
                                                    switch (itemCount)
                                                    {
                                                        case 0 : itemSecurity.setRead(vsValue); break;
                                                        case 1 : itemSecurity.setModify(vsValue); break;
                                                        case 2 : itemSecurity.setExecute(vsValue); break;
                                                        case 3 : itemSecurity.setPrint(vsValue); break;
                                                        case 4 : itemSecurity.setDelete(vsValue); break;
                                                        case 5 : itemSecurity.setModifySecurity(vsValue); break;
                                                    }
                                                    itemCount++;
                                                }

                                                // If there are more tokens then the format is wrong
                                                if (st.hasMoreElements())
                                                {
                                                    failed = true;
                                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                        jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                                }
                                            }
                                            else
                                            {
                                                failed = true;
                                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                    jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                            }
                                        }
                                        else
                                        {
                                            failed = true;
                                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                                jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                        }
                                    }
                                }
                                else
                                {
                                    failed = true;
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, "annotationDefaults: invalid value for init parameter");
                                }

                                if (failed)
                                    errorMsg = jiMsg.strRes(jiMsgConstants.annDefaultsSecurityParseError, parentId);
                            }
                            else
                            {
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "annotationDefaults unrecognised attribute name '" + attributeName + "'");
                            }
                        }
                    } // end of attributes parse loop

                    if (errorMsg != null)
                        break;

                } // end of type/attribute parse loop
            }
            // check whether anything has been set
            if (errorMsg == null && !typesetting && helper != null)
            {
                // An empty result is an error only when VIEWONE_SERVER is configured and
                // BURN_ALL_ANNOTS is not set.
                if (!jiUtilSimple.isEmpty(helper.getDocumentConfig().getStr(jiDocumentConfig.VIEWONE_SERVER) ) &&
                    helper.getDocumentConfig().isSet(jiDocumentConfig.BURN_ALL_ANNOTS) == false)
                {
                    // Failed to match any defaults defined for this item
                    errorMsg = jiMsg.strRes(jiMsgConstants.annDefaultsEmpty, parentId);
                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "annotationDefaults: Empty property value");
                }
            }

            if (errorMsg != null)
            {
                // The message is wrapped to 70 columns before being thrown, for display in a
                // dialog.
                try { errorMsg = jiUtilSimple.wrapToLength(errorMsg, 70); }
                catch (Exception e)
                {
                    jiLogManager.handleException(parentId, e);
                }
                throw new Exception(errorMsg + "\n" + jiMsg.strRes(jiMsgConstants.annDefaultsInvalidProperty, parentId) + " 'annotationDefaults'");
            }
        }
        catch (Exception e)
        {
            if (showErrors)
                helper.showException(e, jiMsg.strRes(jiMsgConstants.annSecurityTitle, parentId), 120, null);
            else
                jiLogManager.handleException(parentId, e);
            // The exception is always rethrown, so callers that want to continue must catch it, as
            // parseAnnotationLines does for its init call.
            throw e;
        }
    }

    /***************************************************************************/

    /**
     * Check if specified annotation is burnable
     *
     * @param - item the annotation to check
     */
    public static boolean isBurnableType(jiAnnotationParseHelper helper, ji.annotate.api.jiAnnotationItem item)
    {
        // Checks the item flag and then ANNOTATION_DEFAULTS, with no extra defaults object.
        return isBurnableType(helper, item, null);
    }

    /**
     * Check if specified annotation is burnable
     *
     * @param - item the annotation to check
     */
    public static boolean isBurnableType(jiAnnotationParseHelper helper, ji.annotate.api.jiAnnotationItem item, jiAnnotationItemDefaults defaults)
    {
        // Each source is consulted only while the result is still false, so any source can make an
        // item burnable but none can undo an earlier true.
        boolean isBurnable = false;

        // Check the item first...
        if (item != null)
        {
            isBurnable = item.getBurnable();
        }

        // If this annotation item is not explicitly burnable then check the document
        // configuration
        if (!isBurnable && helper != null)
        {
            isBurnable = isAttributeSet(helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),
                                        item,
                                        null,
                                        ArraySet.BURNABLE,
                                        false,
                                        helper.getParentId());
        }

        // If this annotation item is not explicitly burnable then check the specified
        // defaults - if none specified then it will not be burnable
        if (!isBurnable && defaults != null && defaults.burnable != null)
        {
            isBurnable = defaults.burnable.booleanValue();
        }

        return isBurnable;
    }

    /***************************************************************************/

    /**
     * Return TRUE if the named attribute is true
     *
     * @param - item the annotation whose attributes are being checked
     * @param typeName If the specified jiAnnotationItem is null then test against this
     * type name, ignoring case. If this parameter is specified then item should be null.
     * @param attribute The attribute to check, e.g. BURNABLE, BURN, LINETRANSPARENT
     * @param defaultVal The value to return if the attribute is not specified in annotation defaults
     */
    public static final boolean isAttributeSet(String attributes,
                                               ji.annotate.api.jiAnnotationItem item,
                                               String typeName,
                                               String attribute,
                                               boolean defaultVal,
                                               String parentId)
    {
        // Wraps the single attribute name in an ArraySet for the general overload.
        return isAttributeSet(attributes,
                              item,
                              typeName,
                              new ArraySet(attribute),
                              defaultVal,
                              parentId);
    }

    /**
     * Return TRUE if the named attribute is true
     *
     * @param - item the annotation whose attributes are being checked
     * @param typeName If the specified jiAnnotationItem is null then test against this
     * type name, ignoring case. If this parameter is specified then item should be null.
     * @param attributeSet The attributes to check, e.g. BURNABLE, BURN, LINETRANSPARENT
     * @param defaultVal The value to return if the attribute is not specified in annotation defaults
     */
    public static final boolean isAttributeSet(String attributes,
                                               ji.annotate.api.jiAnnotationItem item,
                                               String typeName,
                                               ArraySet attributeSet,
                                               boolean defaultVal,
                                               String parentId)
    {
        // Scans every matching section in order. A true value ends only the current section, so
        // later sections still count: for a text item, "all{burn=true}text{burn=false}" gives
        // false. A malformed section with no '{' returns the value found so far.
        boolean attr = defaultVal;

        try
        {
            if ((item != null || typeName != null) && attributes != null)
            {
                // Get the type-attribute sections...
                StringTokenizer strtok = new StringTokenizer(attributes, "}");
                while (strtok.hasMoreElements())
                {
                    String section = strtok.nextToken();

                    // Get the type name and the attributes
                    int eqpos = section.indexOf("{");
                    if (eqpos == -1)
                    {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "unable to parse annotation defaults - missing {");
                        return attr;
                    }
                    String type = section.substring(0, eqpos);
                    String attributestr = section.substring(eqpos + 1, section.length());


                    // See if this section is for the item
                    type = type.trim();
                    if (!jiUtilSimple.isEmpty(type))
                    {
                        String upperType = jiUtilSimple.toUpperCase(type);
                        boolean match;
                        if (item != null)
                        {
                            if (jiConfig.isSet(jiConfig.ANNOTATIONDEFAULTS_TIGHTER_TYPECHECK, parentId))
                            {
                                match = item.isActualType(upperType);
                            }
                            else
                            {
                                match = item.isType(upperType);
                            }
                        }
                        else
                        {
                            // Without an item, the section type is compared with typeName ignoring
                            // case; ALL always matches.
                            match = jiUtilSimple.toUpperCase(typeName).equals(upperType);
                        }
                        if (match || upperType.equals("ALL"))
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DEBUG) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "annotationDefaults specified type '" + type + "' is matched.");
                        }
                        else
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_DEBUG) && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "annotationDefaults specified type '" + type + "' did not match annotation item.");
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }

                    // Parse the attributes section
                    StringTokenizer attribtok = new StringTokenizer(attributestr.trim(), ";");
                    while (attribtok.hasMoreElements())
                    {
                        String nextattr = attribtok.nextToken();

                        // Get the attribute name and value, and see if the name is recognized
                        int eqpos2 = nextattr.indexOf('=');
                        if (eqpos2 == -1)
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "unable to parse annotation defaults - missing =");
                            break;
                        }
                        String attributeName = nextattr.substring(0, eqpos2);
                        String attributeVal = nextattr.substring(eqpos2 + 1, nextattr.length());

                        attributeName = attributeName.trim();
                        attributeVal = attributeVal.trim();
                        if (!jiUtilSimple.isEmpty(attributeName) && !jiUtilSimple.isEmpty(attributeVal) && attributeSet.contains(attributeName))
                        {
                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "annotationDefaults specified attribute '" + attributeName + "' is matched.");
                            if (attributeVal.equalsIgnoreCase("true"))
                            {
                                attr = true;
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "annotationDefaults setting " + attributeSet + "=true");
                                break;
                            }
                            else
                            {
                                attr = false;
                                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                    jiLogManager.logText(parentId, "annotationDefaults setting " + attributeSet + "=false");
                            }
                        }
                    } // end of attributes loop
                } // end of type/attribute loop
            } // end of check "attributes != null && (item != null || typeName != null)"
        }
        catch (Exception e)
        {
            jiLogManager.handleException(parentId, e);
        }
        return attr;
    }

    /***************************************************************************/

    /**
     * Determines if the burn toggle icon is allowed to be shown for the annotation item
     *
     * @param helper Helper object to use
     * @param item The annotation item to check
     * @return TRUE if, and only if, the burn toggle icon can be shown for the item
     */
    static boolean isCanToggleBurn(jiAnnotationParseHelper helper, ji.annotate.api.jiAnnotationItem item)
    {
        // The toggle icon is allowed only in REDACT mode, with ALLOW_BURN_ANN_TOGGLE_ICON set and
        // a burnable item.
        if (helper != null)
        {
            if (helper.getEditMode() == ji.editmode.EditMode.REDACT)
            {
                boolean saveRedactions = true;

                if (saveRedactions || helper.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_SAVE_REDACTIONS))
                {
                    if (helper.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_BURN_ANN_TOGGLE_ICON))
                    {
                        if (item != null && isBurnableType(helper, item))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /***************************************************************************/

    /**
     * Check if specified annotation is to be burned
     *
     * @param - item the annotation to check
     */
    private static boolean isBurnType(jiAnnotationParseHelper helper, ji.annotate.api.jiAnnotationItem item, jiAnnotationItemDefaults defaults)
    {
        // Checks the item, then ANNOTATION_DEFAULTS, then the given defaults, stopping at the
        // first that says true.
        boolean isBurnType = false;

        // Check the item first...
        if (item != null)
        {
            isBurnType = item.getBurn();
        }

        // If this annotation item is not explicitly set to be burned then check the document
        // configuration...
        if (!isBurnType && helper != null)
        {
            isBurnType = isAttributeSet(helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS),
                                        item,
                                        null,
                                        ArraySet.BURN,
                                        false,
                                        helper.getParentId());
        }

        // If this annotation item is not explicitly set to be burned then check the specified
        // defaults - if none specified then it will not be set to be burned
        if (!isBurnType && defaults != null && defaults.burn != null)
        {
            isBurnType = defaults.burn.booleanValue();
        }

        return isBurnType;
    }

    /***************************************************************************/

    /**
     * Retrieves the integer version number from filter or optimised filter string
     * <p>
     * @param filter The filter or optimised filter string
     * @param parentId
     * @return the form filter version number or -1
     */
    public static int extractFilterVersionNumber(String filter, String parentId)
    {
        // The form filter version is appended to the filter name, in the following format:
        //
        // <filter name>V<form version>j<forms version counter>

        // Get form version number
        int formVersion = -1;
        // The version is the text between the first v and the first j after lowercasing;
        // "formV3j2" gives 3, and "formV7" gives 7. Missing v, text that is not a number, or a
        // null or one-character filter gives -1.
        if (filter != null && filter.length() > 1)
        {
            filter = jiUtilSimple.toLowerCase(filter);
            int vIndex = filter.indexOf("v");
            int jIndex = filter.indexOf("j");

            // Make sure that we found the index of v
            if (vIndex > -1)
            {
                try
                {
                    if (jIndex > 0)
                    {
                        // Get the substring...
                        String formVersionStr = filter.substring(vIndex+1, jIndex);
                        formVersion = Integer.parseInt(formVersionStr);
                    }
                    else
                    {
                        if (filter.length() > 1)
                        {
                            String formVersionStr = filter.substring(vIndex+1);
                            formVersion = Integer.parseInt(formVersionStr);
                        }
                    }
                }
                catch (NumberFormatException e)
                {
                    formVersion = -1;
                }
            }
        }
        else
        {
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                jiLogManager.logText(parentId, "*** No valid filter version found, setting to -1");
        }
        return formVersion;
    }

    /***************************************************************************/

    /**
     * Called when parsing has finished for this document (or file)
     * <p>
     * Allow each item on the page to perform any "end of parse" tasks.
     */
    public static void finishParse(ji.annotate.api.jiAnnotations annotations, int iPage, jiStatusListener evtListener, jiAnnotationParseHelper helper)
    {
        // Only items whose page number, asked with iPage, equals iPage get their finishParse call,
        // with the helper's user id.
        if (annotations != null && annotations.getCount() > 0)
        {
            // Loop through the annotations...
            jiKeyEnumeration annotKeys = annotations.getKeys();
            while (annotKeys.hasMoreElements())
            {
                ji.annotate.api.jiAnnotationItem item = annotations.getAnnotation(annotKeys.nextElement());
                if (item.getPageNumber(iPage) == iPage)
                {
                    item.finishParse(helper, evtListener, iPage, helper.getUserId());
                }
            }
        }
    }

    /***************************************************************************/

    /**
     * Returns a string containing the details of the specified annotation item
     *
     * @param item The annotation item to use
     * @param helper Helper object to use
     * @param showDesc Passed on to the translator when converting the item to text
     * @param encoding The annotation encoding; if null the document's configured encoding is used
     */
    public static String getJavascriptInfoString(ji.annotate.api.jiAnnotationItem item,
                                                 jiAnnotationParseHelper helper,
                                                 boolean showDesc,
                                                 String encoding)
    {
        // Renders the item through jiAnnotateTranslator in the given or configured encoding. Every
        // CR, LF or CRLF is turned into the configured delimiter, and a trailing delimiter stays.
        // Any failure returns "<unable to parse> " followed by the exception.
        String ret = "";
        try
        {
            jiAnnotateTranslator xlator = new jiAnnotateTranslator(helper, helper.getParentId());
            String delim = helper.getDocumentConfig().getStr(jiDocumentConfig.DELIMITER);
            // Default the encoding locally, without changing the overall configuration
            if (encoding == null)
                encoding = helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_ENCODING);
            ret = jiUtilSimple.strTrimCRLF(xlator.toText(item, 0, helper, showDesc, null, false, encoding, false)) + "\r\n";
            // Normalise line endings to LF, then replace them with the delimiter
            ret = jiUtilSimple.strReplace(ret, "\r\n", "\n");
            ret = jiUtilSimple.strReplace(ret, "\r", "\n");
            ret = jiUtilSimple.strReplace(ret, "\n", delim);
            xlator.releaseResources();
        }
        catch (Exception e)
        {
            ret = "<unable to parse> " + e.toString();
        }
        return ret;
    }
}
