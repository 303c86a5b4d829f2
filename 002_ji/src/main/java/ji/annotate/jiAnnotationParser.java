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

/**
 * Parses a list of annotation data lines and creates the matching annotations from them.
 */
public class jiAnnotationParser {

    static class jiFontSubstitutionException extends Exception {

        public jiFontSubstitutionException(String s) {
            super(s);
        }
    }

    public static final double FN_ARROW_SCALE = 2.0;
    public static final String FONT_NAME_PROP = "F_FONT_NAME";
    public static final String FONT_BOLD_PROP = "F_FONT_BOLD";
    /**
     * Lowest XSL version for which FileNet annotations are expected to display correctly.
     */
    public static final int minXSLVersion = 506001;
    private final String parentId;
    private final int fnSystem;

    private String aError = null;

    private final Map<String, jiSubstitution> subs;

    private final String viewerUserId;

    private final boolean viewerUserIsAdmin;

    private int lastIndexChecked = 0;
    private String strFoundLine = null;

    private static final char SPACE = ' ';

    //Various special annotation params
    private static final String ANNOTFILE_SECTIONHEADER_VERSION = "VERSION";
    private static final String ANNOTFILE_SECTIONHEADER_EMPTY = "EMPTY";

    private final boolean TURKISH;

    private static final String ORDINAL_PROP = "F_ORDINAL";

    public static final String[] validJavascriptFilterAnnotationTypeNames =
            {"LINE", "ARROW", "TEXT", "NOTE", "HIGHLIGHT", "HIGHLIGHTPOLY", "RECTANGLE", "REDACT", "REDACTPOLY", "POLY", "OPENPOLY", "OVAL", "FREEHAND", "STAMP", "SOLIDTEXT"};

    private static final int[] invalidWangAnnotationTypes = {5, 17, 14, 8, 2, 3, 12};
    private static final String dateFormat = "dd MMM yyyy, kk:mm:ss, z";
    private static final String altDateFormat = "dd MMM yyyy, kk:mm:ss,";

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
        return parseAnnotationLines(helper, listener, lines, loadedFromSource, allowRubberband, wangSaving, item, true);
    }

    /**
     * If checkXsl is true and FileNet data is loaded from source with an XSL version below minXSLVersion,
     * the user is warned that annotations may not display correctly.
     */
    public final ji.annotate.api.jiAnnotations parseAnnotationLines(jiAnnotationParseHelper helper, jiStatusListener listener, String[] lines, boolean loadedFromSource, boolean allowRubberband, boolean wangSaving, ji.annotate.api.jiAnnotationItem item, boolean checkXsl) {

        if (lines == null)
            return null;

        ji.annotate.api.jiAnnotations annotations = null;

        if (helper != null) helper.setAnnotationParseError(null);

        boolean fontWarning = false;
        boolean fontError = false;
        boolean isFilenet = helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET);
        final boolean useFilenetExtendedAnnotations = jiUtilSimple.useFilenetExtendedAnnotations(fnSystem, parentId);
        final boolean filenetCESystem = jiUtilSimple.isFilenetCESystem(fnSystem, parentId);
        boolean hasError = false;
        boolean progress_shown = false;

        boolean allowXml = helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET) && helper.isAllowXML();

        int page = 0;
        int rotation = 0;
        Color strokeColor = null;
        int strokeWidth = 0;
        String createdId = null;
        int xslVersion = 0;

        long timerStart = System.currentTimeMillis();

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
            logAllData(lines, parentId);

        lines = decodeLineData(lines);
        final String[] lowerCaseLines = unescapeAndToLowercase(lines);

        List<ji.annotate.api.jiAnnotationItem> annots = new ArrayList<ji.annotate.api.jiAnnotationItem>();
        boolean zOrderPresent = false;
        boolean notAnnotationData = true; // boolean that's set to false as soon as we encounter a valid annotation type
        boolean emptyAnnotationsFile = false;

        int linesRead = 0;
        int linesToRead = Math.max(lines.length / 50, 1); //Number of lines per progress step
        int linesUntilNextCentile = linesToRead;

        for (int linei = 0, linesTotal = lines.length; linei < linesTotal; linei++) {
            int startLinei = linei;

            if (jiUtilSimple.isEmpty(lines[linei]))
                continue;

            String strCustomBytesValue = "";

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, " \n");

            String aType = jiUtilSimple.strTrim(lines[linei], true).toUpperCase(Locale.ENGLISH);

            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) jiLogManager.logText(parentId, "Type:" + aType);

            aError = null;

            boolean transparentSet = false;
            int screenWidth = 0;
            int screenHeight = 0;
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
                        onPage = pageValue;
                    }
                }

                final String strPageURL = getAParam("pageurl", lines, lowerCaseLines, linei + 1, false, true, -1);
                if (!jiUtilSimple.isEmpty(strPageURL)) {
                    pageURL = getStringParam(strPageURL, "pageurl", 0);
                }

                final String strIsTemplate = getAParam("template", lines, lowerCaseLines, linei + 1, false, false, 0);
                if (!jiUtilSimple.isEmpty(strIsTemplate)) {
                    isTemplate = getBooleanParam(strIsTemplate, "template", 0);
                }

                Color fillColor = null;
                String strFill = getAParam("fillcolor", lines, lowerCaseLines, linei + 1, false, false, onPage);
                if (!jiUtilSimple.isEmpty(strFill)) {
                    fillColor = getColorParam(strFill, "fillcolor", helper, onPage);
                    if (helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
                        fillColor = jiUtilSimple.getLimitedColor(fillColor);
                }

                strokeColor = Color.black;
                if (helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
                    strokeColor = jiUtilSimple.getLimitedColor(strokeColor);

                strFill = getAParam("color", lines, lowerCaseLines, linei + 1, false, false, onPage);
                if (!jiUtilSimple.isEmpty(strFill)) {

                    strokeColor = getColorParam(strFill, "color", helper, onPage);
                    if (helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_LIMITED_COLORS))
                        strokeColor = jiUtilSimple.getLimitedColor(strokeColor);
                }

                String strWidth = getAParam("linewidth", lines, lowerCaseLines, linei + 1, false, false, onPage);

                if (strWidth != null) {
                    strokeWidth = getIntParam(strWidth, "linewidth", onPage);
                }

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

                    final String[] customPropLines = getSectionLines(lines, linei, onPage);

                    boolean needToProcessSectionData = false;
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
                            item = helper.getAnnotationFactory().createCustom("Custom", helper);
                            item.setCustomDrawType(16, customPropLines);
                        } else {
                            item.replaceCustomLines(customPropLines);
                        }
                    } else {
                        if (item == null) {
                            item = helper.getAnnotationFactory().createCustom("pagerotation", helper);
                            ((jiFileNetAnnotationItem) item).setCustomDrawType(16, customPropLines);
                        } else {
                            ((jiFileNetAnnotationItem) item).replaceCustomLines(customPropLines);
                        }
                        ((jiFileNetAnnotationItem) item).setRotationOnLoad(rotation);
                        ((jiFileNetAnnotationItem) item).setCustomDrawType(16, customPropLines);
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

                        createdId = parseAnnotationLinesCreated(lines, lowerCaseLines, (jiFileNetAnnotationItem) item, onPage, linei,
                                helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_ALLOW_CREATEDID_ONLY_ON_PARSE), isFilenet);
                        ((jiFileNetAnnotationItem) item).setSecurityModel(2);
                        parseAnnotationLinesFileNetSecurity((jiFileNetAnnotationItem) item, helper, lines, lowerCaseLines, loadedFromSource, onPage, linei);
                        createdId = parseAnnotationLinesModified(lines, lowerCaseLines, (jiFileNetAnnotationItem) item,
                                onPage, linei, isFilenet);
                    }

                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 20)) {
                    item = handleAnnotInfoItem(helper, lines, lowerCaseLines, item, page, onPage, linei);
                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 17)) {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Document section");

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
                        hasError = true;
                        aError = "No Document ID Tag present";
                    }

                    if (null == item) {
                        item = helper.getAnnotationFactory().createDocument(helper);
                        item.setCustomDrawType(17, customLines);
                    } else {
                        item.replaceCustomLines(customLines);
                    }

                    if ((isFilenet && helper.isAllowXML())) {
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
                    emptyAnnotationsFile = true;
                    if (helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOT_AUTO_DETECT_EMPTY)) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "Found an empty marker, but continuing to parse in case there are other annotations");
                    } else {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "Empty annotations file");
                        return null;
                    }
                } else if (isAnnotationType(aType, 4)) {

                    item = handleLineItem(helper, lines, lowerCaseLines, item, allowXml, strokeColor, strokeWidth, onPage, linei);
                    notAnnotationData = false;
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 5)) {
                    final double lineWidthMultiplier;
                    if (!jiConfig.isSet(jiConfig.FILENET_LINEWIDTH_USE_RESOLUTION, parentId) && isFilenet && !filenetCESystem) {
                        lineWidthMultiplier = FN_ARROW_SCALE;
                    } else {
                        lineWidthMultiplier = 1.0;
                    }
                    strokeWidth *= lineWidthMultiplier;
                    item = handleArrowItem(helper, lines, lowerCaseLines, item, isFilenet, filenetCESystem, allowXml, strokeColor, fillColor, strokeWidth, onPage, linei);
                    notAnnotationData = false;
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 13)) {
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
                    item = handleRedactItem(helper, lines, lowerCaseLines, item, allowXml, strokeColor, fillColor, strokeWidth, onPage, linei, getAnnotParams(lines, lowerCaseLines, linei, allowXml, onPage, true));
                    notAnnotationData = false;
                } else if (isAnnotationType(aType, 8)) {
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
                    final Point texPoint = getAnnotParams(lines, lowerCaseLines, linei, allowXml, onPage);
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

                    String strFontHeight = getAParam("fontheight", lines, lowerCaseLines, linei + 1, true, false, onPage);
                    final int origFontHeight = Math.max(getIntParam(strFontHeight, "fontheight", onPage), 1);

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Annotation: FN8..." + fillColor);

                    Color txtColor = helper.getDocumentConfig().getColor(jiDocumentConfig.ANNOTATION_TEXT_COLOR);
                    if (strokeColor != null)
                        txtColor = strokeColor;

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
                    item.setActualFontHeight(origFontHeight, isFilenet ? 0 : 1);

                    int textUpdate = 1;
                    // *UPDATE=1 on the server stops the rubberband height adjustment
                    final String strUpdate = getAParam("*UPDATE", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (strUpdate != null && strUpdate.equals("1") && CommonUtil.isServer()) {
                        textUpdate = 0;
                    }

                    if (helper.getDocumentConfig().isSet(jiDocumentConfig.ALLOW_TEXT_RUBBERBAND_HEIGHT_ADJUST) && textUpdate != 0) {
                        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                            jiLogManager.logText(parentId, "Annotation: Ignore Text RubberbandHeight");
                        item.setAllowTextRubberbandHeightAdjust(true);
                    }

                    if (isFilenet) {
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
                        item.setScaleFactor(getDoubleParam(strScaleFactor, "scale", onPage));
                    }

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

                        if (fonttoks.countTokens() >= 2) {
                            item.setOrigFontSpec(fontspecLine);
                            String fname = jiUtilSimple.strTrim(fonttoks.nextToken());
                            String fheight = jiUtilSimple.strTrim(fonttoks.nextToken());
                            int fontHeight = jiUtilSimple.parseInt(fheight, 0);

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "FONTSPEC = " + fontspecLine);

                            try {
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

                    if (jiConfig.isSet(jiConfig.ANNOTATION_ALIGNMENT_SUPPORT, parentId)) {
                        final String strAlignment = getAParam("alignment", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (!jiUtilSimple.isEmpty(strAlignment)) {
                            String strVal = getStringParam(strAlignment, "alignment", onPage);
                            if (!jiUtilSimple.isEmpty(strVal)) {
                                if (strVal.equalsIgnoreCase("right")) {
                                    item.setTextAlignment(1);
                                }
                            }
                        }

                    }

                    final String strAlignment = getAParam("textalignment", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (!jiUtilSimple.isEmpty(strAlignment)) {
                        String strVal = getStringParam(strAlignment, "textalignment", onPage);
                        if (!jiUtilSimple.isEmpty(strVal)) {
                            if (strVal.equalsIgnoreCase("right")) {
                                item.setExtendedTextAlignment(1);
                            }
                            if (strVal.equalsIgnoreCase("centre")) {
                                item.setExtendedTextAlignment(2);
                            }
                        }
                    }

                    double textScale = 1.0;
                    if (origFontHeight != 0) {
                        textScale = (double) origFontHeight / item.getFontType().fontHeight;
                    }

                    if (!isFilenet || helper.recalculateTextScale()) {
                        item.setTextScale(textScale);
                    }

                    String strBorder = getAParam("border", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (strBorder != null) {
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
                        final String strTransparent = getAParam("transparent", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (strTransparent != null) {
                            transparentSet = true;
                            final boolean isTransparent = getBooleanParam(strTransparent, "transparent", onPage);

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "Annotation: FN2..." + isTransparent);

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                jiLogManager.logText(parentId, "Annotation: FN2A..." + fillColor);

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
                        item.addDelayedParse(getFullLine("fonttype", lines, lowerCaseLines, linei + 1, false, false, onPage));
                        item.addDelayedParse(getFullLine("fontheight", lines, lowerCaseLines, linei + 1, false, false, onPage));
                        item.addDelayedParse(getFullLine("x", lines, lowerCaseLines, linei + 1, false, false, onPage));
                        item.addDelayedParse(getFullLine("y", lines, lowerCaseLines, linei + 1, false, false, onPage));

                    }
                    if (allowRubberband) {

                        if (allowXml) { //add next 2 lines for XML parsing if need be
                            final String strW = getFullLine("width", lines, lowerCaseLines, linei + 1, false, false, onPage);
                            final String strH = getFullLine("height", lines, lowerCaseLines, linei + 1, false, false, onPage);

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

                    item = handlePolygonItem(helper, lines, lowerCaseLines, item, isFilenet, allowXml, strokeColor, fillColor, strokeWidth, onPage, linei, getAnnotPoly(lines, lowerCaseLines, linei, allowXml, onPage));
                    notAnnotationData = false;
                    boolean semiTransparent = getBooleanParam(getAParam("semitransparent", lines, lowerCaseLines, linei + 1, false, false, onPage),
                            "semitransparent", onPage);
                    if (semiTransparent)
                        item.setLineTransparent(true);
                } else if (isAnnotationType(aType, 10)) {

                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                        jiLogManager.logText(parentId, "Annotation: FREEHAND...");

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

                    final Point stampPoint = getAnnotParams(lines, lowerCaseLines, linei, allowXml, onPage);

                    boolean encodeResource = !jiConfig.isSet(jiConfig.ANNOTATION_IMAGESTAMP_RESOURCE_LOWERCASE, parentId);
                    final String resource = getAParam("resource", lines, lowerCaseLines, linei + 1, true, encodeResource, onPage);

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
                            item.setFillColor(fillColor);
                        }

                    }

                    if (useFilenetExtendedAnnotations) {
                        item.addDelayedParse(getFullLine("resource", lines, lowerCaseLines, linei + 1, false, encodeResource, onPage));
                    }

                    final String strOverlay = getAParam("OVERLAY", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    final boolean overlay = getBooleanParam(strOverlay, "OVERLAY", onPage);
                    if (strOverlay != null) item.setUnderlay(!overlay);

                    final String strScaleFactor = getAParam("scale", lines, lowerCaseLines, linei + 1, false, false, onPage);
                    if (!jiUtilSimple.isEmpty(strScaleFactor)) {
                        item.setScaleFactor(getDoubleParam(strScaleFactor, "scale", onPage));
                    }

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

                    if (!notAnnotationData) {
                        aError = aType + " - This line must define annotation type (e.g. [LINE])";
                        jiLogManager.logText(parentId, "--ERROR-- " + aError);
                    }
                }
            } catch (Exception e) {

                jiLogManager.handleException(parentId, e);

                aError = e.toString();

            }

            if (item != null) {

                item.setLoadedFromSource(loadedFromSource);

                item.setForceTextLimit(true);
                if (pageURL != null) {
                    item.setPageURL(pageURL);
                }

                if (item.getDrawType() == 16) {

                    final String strLabel = getAParam("label", lines, lowerCaseLines, linei + 1, false, true, onPage);
                    final String customLabel = getStringParam(strLabel, "label", onPage);
                    if (customLabel != null) {
                        if (!isFilenet || !helper.isAllowXML()) {
                            item.setLabel(customLabel);
                        }
                    }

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

                } else if (item.getDrawType() != 17) { //Document means no page specified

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
                            item.setLabel(jiUtilSimple.strReplace(strLabel, "<type>",
                                    getLocalizedBaseAnnotationType(item.getType(), parentId)));
                        } else {
                            item.setLabel(strLabel);
                        }
                    }

                    final String aspectRatio = getStringParam(getAParam("aspectRatio", lines, lowerCaseLines, linei + 1, false, false, onPage), "aspectRatio", onPage);
                    if (aspectRatio != null) {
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
                    final String strMouseOverText = getStringParam(getAParam("tooltip", lines, lowerCaseLines, linei + 1, false, true, onPage), "tooltip", onPage);
                    if (strMouseOverText != null) {
                        setFNToolTip(item, strMouseOverText, helper, strTTTransferEncoding);
                    }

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
                        item.setColor(strokeColor);
                    }

                    if (allowXml &&
                            jiConfig.isSet(jiConfig.FILENET_LINEWIDTH_USE_RESOLUTION, parentId)) {
                        item.addDelayedParse(getFullLine("linewidth", lines, lowerCaseLines, linei + 1, false, false, onPage));
                    }

                    item.setLineWidth(strokeWidth);
                    item.setOrigLineWidth(strokeWidth);

                    final String strLookFor2 = getAParam("rotation", lines, lowerCaseLines, linei + 1, false, false, onPage);

                    rotation = getIntParam(strLookFor2, "rotation", onPage);
                    if (strLookFor2 != null) {
                        item.setRotationOnLoad(rotation);
                    }

                    if (item.getDrawType() == 7) {
                        final String strLookFor3 = getAParam("textrotation", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        rotation = getIntParam(strLookFor3, "textrotation", onPage);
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

                    if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)
                            && (rotation == 90 || rotation == 270)) {
                        item.setTextRectangle(screenHeight, screenWidth);
                        item.resetOrigTextRectangle();
                    }

                    final String strLookFor4 = getAParam("flip", lines, lowerCaseLines, linei + 1, false, false, onPage);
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

                    createdId = parseAnnotationLinesCreated(lines, lowerCaseLines, item, onPage, linei,
                            helper.getDocumentConfig().isSet(jiDocumentConfig.ANNOTATION_ALLOW_CREATEDID_ONLY_ON_PARSE), isFilenet);

                    if (!isFilenet) {
                        final String strSecurityModel = getAParam("securityModel", lines, lowerCaseLines, linei + 1, false, false, onPage);
                        if (strSecurityModel != null) {
                            item.setSecurityModel(getIntParam(strSecurityModel, "securityModel", onPage));
                        }
                    } else {
                        item.setSecurityModel(2);
                    }

                    try {
                        item.getItemSecurity().setOverrideSecurity(true);
                        if (item.getSecurityModel() == 1) {
                            final String strEdit = getAParam("edit", lines, lowerCaseLines, linei + 1, false, false, onPage);
                            if (strEdit != null) {
                                final boolean param9 = getBooleanParam(strEdit, "edit", onPage);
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
                                    setAnnotationDefaults(item, helper.getDocumentConfig().getStr(jiDocumentConfig.ANNOTATION_DEFAULTS), helper, "init", false);
                                } catch (Exception e) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, e.getMessage());
                                }

                                final String strCustomSecurity = getAParam("customsecurity", lines, lowerCaseLines, linei + 1, false, true, onPage);
                                if (strCustomSecurity != null) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, "CUSTOMSECURITY = " + strCustomSecurity);

                                    jiItemPermission permission = new jiItemPermission(strCustomSecurity, 1, 0);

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
                                    item.getItemSecurity().setOwner(null); //no default
                                }

                                final String strPasswordModify = getAParam("passwordmodify", lines, lowerCaseLines, linei + 1, false, false, onPage);
                                if (strPasswordModify != null) {
                                    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                        jiLogManager.logText(parentId, "passwordmodify = ****");

                                    try {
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

                    createdId = parseAnnotationLinesModified(lines, lowerCaseLines, item, onPage, linei, isFilenet);

                    String strPageDims = getAParam("pagesize", lines, lowerCaseLines, linei + 1, false, false, onPage);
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
                        final String[] lowerCaseProps = unescapeAndToLowercase(customProps);
                        if (customProps.length > 0) {
                            item.removeCustomProperties();

                            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                                for (int cpi = 0; cpi < customProps.length; cpi++)
                                    jiLogManager.logText(parentId, "CUSTOMPROPERTY = " + customProps[cpi]);

                            if (helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET)
                                    && helper.getDocumentConfig().isSet(jiDocumentConfig.FILENET_Z_ORDER)) {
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
                                            item.setTextAlignment(1);
                                        }
                                    }
                                }

                            }

                            final String strAlignment = getAParam("TEXTALIGNMENT", customProps, lowerCaseProps, 0, false, false, onPage);
                            if (!jiUtilSimple.isEmpty(strAlignment)) {
                                String strVal = getStringParam(strAlignment, "TEXTALIGNMENT", onPage);
                                if (!jiUtilSimple.isEmpty(strVal)) {
                                    if (strVal.equalsIgnoreCase("right")) {
                                        item.setExtendedTextAlignment(1);
                                    }
                                    if (strVal.equalsIgnoreCase("centre")) {
                                        item.setExtendedTextAlignment(2);
                                    }
                                }
                            }

                            if (isFilenet &&
                                    !transparentSet) { //no transparent param, so the text back mode property decides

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
                                    if (!customProp.trim()
                                            .toUpperCase().startsWith(ORDINAL_PROP.toUpperCase()))
                                        item.addCustomProperty(customProps[cpi]);
                                } else { //non filenet or no fn Z Order
                                    item.addCustomProperty(customProp);
                                }
                            }
                        }
                    }

                    item.checkLineWidth();

                    if (isTemplate) {
                        item.setTemplateAnnotation(true);
                    }

                }
            }

            if (wangSaving && item != null) {
                if (!isValidWangAnnotationType(item.getType())) {
                    aError = "Annotations of type " + aType + " are not allowed when Wang annotation saving has been specified";
                } else {
                    item.setStatus(1);
                }
            }

            if (isFilenet && item != null) {
                try {
                    fontWarning = processNewFontForFileNet(item, listener, helper, false, parentId);
                } catch (jiFontSubstitutionException ex) {
                    fontError = true;
                    helper.setAnnotationParseError(ex.getMessage());
                }
            }

            if (aError != null) {
                hasError = true;

                if (aType == null) {
                    aType = "";
                }

                helper.setAnnotationParseError(aError);
                jiLogManager.logText(parentId, "--ERROR-- " + aType + " - Annotation failed (" + aError + ")");
            } else if (item != null) {
                item.setPageNumber(page);
                if (!jiUtilSimple.isEmpty(attachmentId)) {
                    item.setAttachmentId(attachmentId);
                }

                if (null != jiConfig.getStr(jiConfig.CUSTOM_ANNOTATION_TOOLTIP, parentId)) {
                    setCustomToolTip(item, jiConfig.getStr(jiConfig.CUSTOM_ANNOTATION_TOOLTIP, parentId), createdId, viewerUserId, helper);
                }

                if (annotations == null)
                    annotations = helper.getAnnotationFactory().createAnnotations(parentId);

                annots.add(item);

                item = null;

                if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT))
                    jiLogManager.logText(parentId, "Annotation OK");
            }

            // continue at the start of the next annotation
            linei = nextAnnot(lines, linei + 1) - 1;

            // progress reporting
            try {
                linesRead += linei - startLinei; // in case we go double-steps
                linesUntilNextCentile -= linei - startLinei;

                if (linesUntilNextCentile <= 0) {
                    linesUntilNextCentile = linesToRead;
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
            setPercent(helper.getStatusListener(), 100);
        }

        if (notAnnotationData && !emptyAnnotationsFile) {
            hasError = true;
            helper.setAnnotationParseError("Annotation data is not in the required format.");
            jiLogManager.logText(parentId, "Annotation data is not in the required format.");
        }

        if (hasError) {
            annotations = null;
        }
        if (annotations != null) {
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

        if (checkXsl &&
                isFilenet &&
                helper.isAllowXML() &&
                loadedFromSource &&
                xslVersion < minXSLVersion)
        {
            jiLogManager.logText(parentId, "*** ANNOTATION VERSION ERROR: Incorrect XSL version: " + xslVersion);
            jiLogManager.logText(parentId, "*** ANNOTATION VERSION ERROR: Require as least version: " + minXSLVersion);
            jiLogManager.logText(parentId, "*** ANNOTATION VERSION ERROR: Annotations may not display correctly.");
            String title = jiMsg.strRes(479, parentId);
            String content = "***** Incorrect XSL version, annotations may not display correctly *****\n Minimum XSL version: " + minXSLVersion + "\nBut found version: " + xslVersion;
            helper.showMessage(title, content, 120, null, null);
        }

        if (progress_shown) {
            setPercent(helper.getStatusListener(), 1);
        }

        if (fontWarning && !fontError && !jiDocumentConfig.getDocumentConfig(parentId).isSet(jiDocumentConfig.ANNOT_SUPPRESS_FONT_WARNING)) {
            helper.showMessage(jiMsg.strRes(479, parentId), jiMsg.strRes(1526, parentId), 120, null, null);
        }

        return annotations;

    }
}
