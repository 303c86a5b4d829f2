/*
 * Maps each UI element constant to a fixed id suffix, and getId turns that suffix into a full id
 * by passing a caller-supplied prefix and the suffix to VirtualViewoneIdFactory.buildId. A null or
 * empty prefix yields the bare suffix; any other prefix yields prefix, a hyphen, then the suffix.
 * For example, CANVAS_ID.getId("viewer1") returns "viewer1-canvas-1" and CANVAS_ID.getId("")
 * returns "canvas-1". Four static VirtualScrollableIdImpl fields at the end pair a base id with a
 * second string and sit outside the enum's constant set.
 */
package ji.galranix.viewone.ui;

/**
 * Implementing VirtualIdentifiable lets callers treat these constants through that interface's
 * getId(String) contract, which the override below fulfils.
 */
public enum VirtualViewoneId implements VirtualIdentifiable {
    TEXT_ENTRY_WIDGET("viewoneTextAnnotEdit"),
    TEXT_ENTRY_INTERACTIVE_WIDGET("textEditInteractive"),
    ANN_SAVE_FAILED("AnnSaveFailed"),
    ANN_ANNGESTURE("anngesture"),
    PAGE_LABEL("pagelabel"),
    THUMBSVIEW_CLOSE("thumbs-close"),
    /**
     * The suffix itself contains a hyphen, so a prefixed result such as "main-canvas-1" cannot be
     * split back into prefix and suffix at the first hyphen.
     */
    CANVAS_ID("canvas-1"),
    ANNOTATION_OVERLAY("annotation"),
    MAGNIFIER_OVERLAY("magnifier"),
    ZOOMAREA_OVERLAY("zoomArea"),
    AREAHIGHLIGHT_OVERLAY("areaHighlight"),
    DRAGRECTANGLE_OVERLAY("dragRectangle"),
    /**
     * Toolbar suffixes put the region in upper case before "-toolbar", so a prefix of "v1" gives
     * "v1-NORTH-toolbar".
     */
    TOOLBAR_NORTH_ID("NORTH-toolbar"),
    TOOLBAR_SOUTH_ID("SOUTH-toolbar"),
    TOOLBAR_ANNOT_ID("ANNOT-toolbar"),
    TOOLBAR_PAGER_ID("PAGER-toolbar"),
    TOOLBAR_TABLET_ID("TABLET-toolbar"),
    TOOLBAR_ANNOT_CONTEXT_ID("ANNOTCONTEXT-toolbar"),
    TOOLBAR_ANNOT_SWTICH_ID("ANNOT-SWTICH-toolbar"),
    FOCUS_TOP("focustop"),
    FOCUS_BOTTOM("focusbottom"),
    FOCUS_MAIN("focusmain"),
    ENHANCE_POPUP("enpopup"),
    VIEWPICKER_POPUP("viewpickerpopup"),
    EDITPICKER_POPUP("editpickerpopup"),
    OVERFLOW_POPUP("overflowpopup"),
    FIT_TO_X_POPUP("fit-to-x-popup"),
    EXIT_FULLSCREEN("exitfullscreen"),
    FULLSCREEN("fullscreen"),
    INDEX_VIEW_ID("NAVIGATION-documentTextView"),
    ATTACH_VIEW_ID("NAVIGATION-attachmentView"),
    /**
     * Ids are flat strings, not built from one another. INFO_DIALOG_ID.getId("x") is
     * "x-infoViewone", while this constant gives "x-DIALOG-infoViewone-filename", so changing one
     * literal never changes a related one.
     */
    INFO_DIALOG_FILENAME_ID("DIALOG-infoViewone-filename"),
    /**
     * These JSAPI message suffixes share the "jsapi-" lead and a "-message" tail, so every one of
     * them carries the same prefix rule through getId.
     */
    JSAPI_MODECHANGESTART_DIALOG_MSG("jsapi-modeChangeStart-message"),
    JSAPI_MODECHANGED_DIALOG_MSG("jsapi-modeChanged-message"),
    JSAPI_START_DIALOG_MSG("jsapi-taskStart-message"),
    JSAPI_STARTED_DIALOG_MSG("jsapi-taskStarted-message"),
    JSAPI_FINISHED_CANCEL_DIALOG_MSG("jsapi-redactionFinished-message"),
    JSAPI_DOCBUILD_FINISHED_DIALOG_MSG("jsapi-docbuilderFinished-message"),
    DOCBUILDER_ERROR_DIALOG("docbuilder-error-dialog"),
    INFO_DIALOG_ID("infoViewone"),
    /**
     * The "infoViewone-" lead is written into the literal, so with prefix "x" this gives
     * "x-infoViewone-pagecount". It is not derived from INFO_DIALOG_ID's result.
     */
    INFO_DIALOG_PAGE_COUNT("infoViewone-pagecount"),
    TEXT_ENTRY_DIALOG_ID("textEntry"),
    GOTO_PAGE_DIALOG_ID("goToPage"),
    PASSWORD_DIALOG_ID("passwordPrompt"),
    PASSWORD_INPUT_ID("passwordInput"),
    HELPER_DIALOG_ID("helper"),
    PRINT_DIALOG_ID("printDialog"),
    DOCBUILDER_DIALOG_ID("docBuilderDialog"),
    ABOUT_DIALOG_ID("aboutViewone"),
    COLORPICKER_DIALOG_ID("colorPickerDialog"),
    OPENURL_DIALOG_ID("openURL"),
    TRACEINFO_DIALOG_ID("TraceAndInfoDialog"),
    UNABLETODISPLAY_DIALOG_ID("htmlViewerUnableToDisplay"),
    BURN_DIALOG_ID("burnDialog"),
    DOCUMENT_SAVE_DIALOG_ID("saveDialog"),
    /**
     * Context toolbar item suffixes all begin "ANNOTITEM-". With prefix "p",
     * ANN_CONTEXT_TOOLBAR_SAVE becomes "p-ANNOTITEM-SAVE".
     */
    ANN_CONTEXT_TOOLBAR_SAVE("ANNOTITEM-SAVE"),
    ANN_CONTEXT_TOOLBAR_DELETE("ANNOTITEM-DELETE"),
    ANN_CONTEXT_TOOLBAR_UNDO("ANNOTITEM-UNDO"),
    ANN_CONTEXT_TOOLBAR_TRANSPARENT("ANNOTITEM-TRANSPARENT"),
    ANN_CONTEXT_TOOLBAR_FILLTRANSPARENT("ANNOTITEM-FILLTRANSPARENT"),
    ANN_CONTEXT_TOOLBAR_INCREASELINEWIDTH("ANNOTITEM-INCREASELINEWIDTH"),
    ANN_CONTEXT_TOOLBAR_DECREASELINEWIDTH("ANNOTITEM-DECREASELINEWIDTH"),
    ANN_CONTEXT_TOOLBAR_INCREASEFONTSIZE("ANNOTITEM-INCREASEFONTSIZE"),
    ANN_CONTEXT_TOOLBAR_DECREASEFONTSIZE("ANNOTITEM-DECREASEFONTSIZE"),
    ANN_CONTEXT_TOOLBAR_INCREASEARROWSIZE("ANNOTITEM-INCREASEARROWSIZE"),
    ANN_CONTEXT_TOOLBAR_DECREASEARROWSIZE("ANNOTITEM-DECREASEARROWSIZE"),
    ANN_CONTEXT_TOOLBAR_LINECOLOR("ANNOTITEM-LINECOLOR"),
    ANN_CONTEXT_TOOLBAR_FILLCOLOR("ANNOTITEM-FILLCOLOR"),
    ANN_CONTEXT_TOOLBAR_STRIKETHROUGH("ANNOTITEM-STRIKETHROUGH"),
    ANN_CONTEXT_TOOLBAR_HYPERHELP("ANNOTITEM-HYPERHELP"),
    ANN_CONTEXT_TOOLBAR_MOVEBEHIND("ANNOTITEM-MOVEBEHIND"),
    ANN_CONTEXT_TOOLBAR_FLIPANGLE("ANNOTITEM-FLIPANGLE"),
    ANN_CONTEXT_TOOLBAR_ROTATELEFT("ANNOTITEM-ROTATELEFT"),
    ANN_CONTEXT_TOOLBAR_ROTATERIGHT("ANNOTITEM-ROTATERIGHT"),
    ANN_CONTEXT_TOOLBAR_ALIGNRIGHT("ANNOTITEM-ALIGNRIGHT"),
    ANN_CONTEXT_TOOLBAR_ALIGNLEFT("ANNOTITEM-ALIGNLEFT"),
    ANN_CONTEXT_TOOLBAR_ALIGNCENTER("ANNOTITEM-ALIGNCENTER"),
    /**
     * Switch toolbar item suffixes all begin "ANNSWITCH-" and follow the same hyphen joining as
     * the context items above.
     */
    ANN_SWITCH_TOOLBAR_ACCEPT("ANNSWITCH-ACCEPT"),
    ANN_SWITCH_TOOLBAR_HIGHLIGHT("ANNSWITCH-HIGHLIGHT"),
    ANN_SWITCH_TOOLBAR_HIGHLIGHPOLYGON("ANNSWITCH-HIGHLIGHPOLYGON"),
    ANN_SWITCH_TOOLBAR_REDACT("ANNSWITCH-REDACT"),
    ANN_SWITCH_TOOLBAR_POLYGON("ANNSWITCH-POLYGON"),
    ANN_SWITCH_TOOLBAR_NOTE("ANNSWITCH-NOTE"),
    ANN_SWITCH_TOOLBAR_REDACTPOLYGON("ANNSWITCH-REDACTPOLYGON"),
    ANN_SWITCH_TOOLBAR_ARROW("ANNSWITCH-ARROW"),
    ANN_SWITCH_TOOLBAR_LINE("ANNSWITCH-LINE"),
    ANN_SWITCH_TOOLBAR_OPENPOLYGON("ANNSWITCH-OPENPOLYGON"),
    ANN_SWITCH_TOOLBAR_RECTANGLE("ANNSWITCH-RECTANGLE"),
    ANN_SWITCH_TOOLBAR_CIRCLE("ANNSWITCH-CIRCLE"),
    ANN_SWITCH_TOOLBAR_STAMPMENU("ANNSWITCH-STAMPMENU"),
    ANN_SWITCH_TOOLBAR_DELETE("ANNSWITCH-DELETE"),
    TOOLTIP_POPUP("VIEWONE-TOOLTIP_PANEL"),
    ANN_XML_SPEC_DIALOG_ID("AnnXMLSpecFailed"),
    MAIN_SPLITBAR("splitbar"),
    MAIN_IMAGE_VIEW("mainimgcontainer"),
    VIEWPORT_SCROLL_PANEL("mainViewportScrollPanel"),
    MD_BURN_LICENSE_INVALID_DIALOG_ID("mdBurnLicenseInvalid"),
    MD_BURN_TRIAL_DIALOG_ID("mdBurnTrial"),
    DLG_PRINT_INPUT_ERROR_DIALOG_ID("dlgPrintInputError"),
    TEST_BUILD_DIALOG("TestBuild"),
    LICENSE_FAILED_DIALOG("licenseFailed"),
    OPEN_FAILED_DIALOG("openFailed"),
    ACTION_UNSUPPORTED("actionUnsupported"),
    PROCESSED_PARAMS_DIALOG("processParameters"),
    TRACE_DIALOG_ID("traceDialog"),
    TWO_PAGE_VIEW("two-page-view"),
    TOGGLE_VIEW("toggle_view"),
    MAGNIFY_VIEWPORT("mag-viewport"),
    ANNOT_READ_ONLY_DIALOG("DIALOG-annotationReadOnlyDialog"),
    PRINT_IFRAME("Print-iFrame"),
    SAVE_IFRAME("Save-iFrame"),
    VIEWONE_CONTAINER("ViewONEContainer"),
    THUMB_SCROLL_PANEL("thumbScrollPanel"),
    INFO_DIALOG_VIEWER_INFO_TAB("tabViewerInfo"),
    INFO_DIALOG_VIEWER_SETTINGS_TAB("tabViewerSettings"),
    INFO_DIALOG_TRACE_SETTINGS_TAB("tabTraceSettings"),
    INFO_DIALOG_VIEWER_INFO_PANEL("viewerInfoPanel"),
    INFO_DIALOG_VIEWER_SETTINGS_PANEL("viewerSettingsPanel"),
    NAVIGATION_PANEL("pageNavigationPanel"),
    ANNOTATION_MODIFIED_DATE_LABEL("annotationModifiedDateLabel"),
    ANNOTATION_CREATED_DATE_LABEL("annotationCreatedDateLabel"),
    THUMBS_TOOLBAR_ID("thumbsViewToolbar"),
    ANN_CONVERSION_DIALOG_ID("annotationConversionDialog"),
    VISUALEFFECT_DIALOG_ID("visualEffectDialog"),
    TEXT_LAYER("textLayer"),
    PRINT_ORIGINAL_SIZE("printOriginalSize"),
    PRINT_POLLING_PROGRESS("printPollingProgress"),
    INVERT_INFO_DIALOG_ID("invertInfoDialog"),
    PRINT_PAGE_SELECTION("printPageSelection"),
    LINE_ANNOT_GROUP_POPUP("lineannotgrouppopup"),
    TEXT_ANNOT_GROUP_POPUP("textannotgrouppopup"),
    CLEAR_POLY_ANNOT_GROUP_POPUP("clearpolyannotgrouppopup"),
    FILLED_POLY_ANNOT_GROUP_POPUP("filledpolyannotgrouppopup"),
    HIGHLIGHT_ANNOT_GROUP_POPUP("highlightannotgrouppopup"),
    DOCUMENT_LOADING_SPINNER("documentloadspinner");

    /**
     * Holds the unprefixed suffix for this constant. It is set once by the constructor from a
     * non-null literal and is never exposed without first going through buildId.
     */
    private final String id;

    VirtualViewoneId(String id) {
        this.id = id;
    }

    /**
     * Every call builds a new string from the prefix, so the same constant can yield different ids
     * for different prefixes, such as one per viewer instance.
     */
    @Override
    public String getId(String prefix) {
        // Delegating to the factory keeps the joining rule in one place: a hyphen is added only
        // when the prefix is non-null and non-empty.
        return VirtualViewoneIdFactory.buildId(prefix, id);
    }

    /**
     * The following fields are plain static fields, not enum constants. They do not appear in
     * values() or valueOf, and they are a different type from VirtualViewoneId. This one pairs
     * "stamp-popup" with the second string "/div/div".
     */
    public static VirtualScrollableIdImpl ANN_STAMP_POPUP_ID = new VirtualScrollableIdImpl("stamp-popup", "/div/div");

    /**
     * SEARCH_VIEW_ID, THUMBS_VIEW_ID and MAINDISPLAY all pass the same second string, "/../..",
     * unlike the stamp popup above.
     */
    public static VirtualScrollableIdImpl SEARCH_VIEW_ID = new VirtualScrollableIdImpl("NAVIGATION-searchView", "/../..");

    public static VirtualScrollableIdImpl THUMBS_VIEW_ID = new VirtualScrollableIdImpl("NAVIGATION-thumbsView", "/../..");

    public static VirtualScrollableIdImpl MAINDISPLAY = new VirtualScrollableIdImpl("MAINDISPLAY", "/../..");
}
