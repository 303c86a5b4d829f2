package ji.document;
import ji.util.jiUtilSimple;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 * Represents a collection of configuration parameters related to the document
 * component. Each param is defined as a constant to prevent typos. Params
 * with a catalog of possible values and a default value are defined along
 * with their possible values in the same constant.
 */
public class jiDocumentConfig extends jiAbstractConfig {

	public static class EditPickerModeList extends ClosedStringListConfig {
		public static final int ANNOTATE = 0, REDACT = 1, DOCBUILDER = 2;

		protected EditPickerModeList() {
            // The stored values are the index strings "0" to "2", matching ANNOTATE, REDACT and
            // DOCBUILDER in order.
            super("editPickerMode", new String[]{"0", "1", "2"}, 0);
		}
	}

	public static class ViewPickerModeList extends ClosedStringListConfig {

		public static final int FULLPAGE = 0, THUMBSLEFT = 1, THUMBSTOP = 2,
                THUMBSRIGHT = 3, THUMBSBOTTOM = 4, THUMBSONLY = 5;

		protected ViewPickerModeList() {
            // The index strings "0" to "5" match the constants FULLPAGE through THUMBSONLY in
            // order; the default is FULLPAGE.
            super("viewPickerMode", new String[]{"0", "1", "2", "3", "4", "5"}, 0);
		}
	}

	public static class EnhanceList extends ClosedStringListConfig {
		public static final int OFF = 0, AUTO = 1, TYPICAL = 2, DRAWINGS = 3, HIGHRES = 4;

		protected EnhanceList() {
            // The stored strings are offset by one from the constants: OFF = 0 maps to "-1", AUTO
            // = 1 to "0", and so on up to HIGHRES = 4 mapping to "3". The default index 1 is AUTO,
            // stored as "0".
            super("enhanceMode", new String[]{"-1", "0", "1", "2", "3"}, 1);
		}
	}

	public static class ScaleList extends ClosedStringListConfig {
		public static final int SCALE_FTOH = 0, SCALE_FTOW = 1, SCALE_BEST_FIT = 2, SCALE_ZOOM = 3, SCALE_100 = 4;

		protected ScaleList() {
            // Each entry lists comma-separated aliases for one choice. Only indexes 0 to 2 have
            // strings, so SCALE_ZOOM and SCALE_100 have no entry in this list. The default index 2
            // is best fit.
            super("scale", new String[]{"ftoh,fittoheight,fitheight", "ftow,fittowidth,fitwidth", "bestfit,best"}, 2);
		}
	}

    /**
     * Param catalog for viewmode and nwviewmode.
     */
    public static final class ViewModeList
    extends ClosedStringListConfig {

        /**
         * These indexes must stay in step with the order of the value strings passed to the
         * constructor below.
         */
        public static final int FULLPAGE = 0, THUMBSLEFT = 1, THUMBSTOP = 2, THUMBSRIGHT = 3, THUMBSBOTTOM = 4, THUMBSONLY = 5, TWOPAGE = 6;

        /**
         * The parameter name is passed in so that viewmode and nwviewmode can share this one list
         * of values.
         */
        protected ViewModeList(String param) {
            super(param,
                new String[] {"fullpage", "thumbsleft", "thumbstop", "thumbsright", "thumbsbottom", "thumbsonly", "twopage"},
                0);
        }
    }

    public static final class AnnotationsToolbarModeList
        extends ClosedStringListConfig {

        /**
         * These indexes must stay in step with the order of the "left" and "right" strings in the
         * constructor.
         */
        public static final int ANNTOOLBARLEFT = 0, ANNTOOLBARRIGHT = 1;

        protected AnnotationsToolbarModeList(String param) {
            super(param, new String[] {"left", "right"}, 0);
        }

        /**
         * Set an initial value for annotations toolbar side when no value is
         * set. With the UX UI the toolbar goes to the right side, unless the
         * thumbnails are on the right; otherwise it goes to the left side.
         * Note that this method can only change the initial value.
         */
        public void setInitialAnnToolbarSide(jiAbstractConfig config) {
            // Only fills in a value when none was configured, so an explicit annToolbarMode always
            // wins over this derivation.
            if (!isParamSet()) {
                // Depends on VIEW_MODE having been resolved for the same parent before this runs,
                // since the toolbar side is placed opposite the thumbnails.
                if (jiAbstractConfig.isSet(
                    config.getParentId(),
                    UX_UI)) {
                    // With thumbnails on the right the toolbar goes left so the two do not share
                    // the same side.
                    if (jiAbstractConfig.isSet(
                        config.getParentId(),
                        VIEW_MODE,
                        ViewModeList.THUMBSRIGHT)) {
                        setValue(config, ANNTOOLBARLEFT);
                    }
                    else {
                        setValue(config, ANNTOOLBARRIGHT);
                    }
                }
                else {
                    setValue(config, ANNTOOLBARLEFT);
                }
            }
        }
    }

	public static class JavaPrintBanding extends ClosedStringListConfig {

		/**
		 * These indexes follow the order of the value strings; the default index 0 is "always".
		 */
		public static final int ALWAYS = 0, NEVER = 1, NOTMAC = 2;

		public JavaPrintBanding() {
            super("JavaPrintBanding", new String[] {"always", "never", "notmac"}, 0);
		}
	}

    public static class HiddenObjects extends ClosedStringListConfig {
        /**
         * PREF defers to the value set in preferences, while HIDE and SHOW override it.
         */
        public static final int PREF = 0, HIDE = 1, SHOW = 2;

        protected HiddenObjects(String param, int def) {
            super(param, new String[] {"pref", "hide", "show"}, def);
        }
    }

	/**
	 * What to do with unsaved edits when leaving an edit mode.<br>
	 * UNDO: Undo unsaved edits.<br>
	 * KEEP: Keep the changes but leave them as "unsaved".<br>
	 * SAVE: Automatically save the edits.<br>
	 * PROMPTSAVE: Prompt for saving the edits.
	 */
	public static class EditModeLeaveUnsavedBehavior extends ClosedStringListConfig {
		/**
		 * These indexes follow the order of the policy strings in the constructor, so reordering
		 * one without the other changes which policy a stored value selects.
		 */
		public static final int UNDO = 0, KEEP = 1, SAVE = 2, PROMPTSAVE = 3;

		protected EditModeLeaveUnsavedBehavior(String param, int defPolicy) {
            super(param, new String[]{"undo", "keep", "save", "promptsave"}, defPolicy);
		}
	}

	/**
	 * Turns on multiple EOL checks for the G3 tiffs.
	 */
	public static final BooleanConfig TIFF_G3_MULTIPLE_EOL_CHECKS
		= new BooleanConfig("tiffg3CheckForMultipleEOLs", true);

	/**
	 * Policy to keep/discard unsaved annotation edits when leaving
	 * annotation Save mode or Burn mode.
	 */
	public static final EditModeLeaveUnsavedBehavior SAVEMODE_LEAVE_UNSAVEDANNOTATIONS_BEHAVIOR
		= new EditModeLeaveUnsavedBehavior("toggleFromAnnotationSaveModeBehavior",
										 EditModeLeaveUnsavedBehavior.KEEP);
	/**
	 * Burn mode uses its own parameter but the same KEEP default as save mode.
	 */
	public static final EditModeLeaveUnsavedBehavior BURNMODE_LEAVE_UNSAVEDANNOTATIONS_BEHAVIOR
		= new EditModeLeaveUnsavedBehavior("toggleFromAnnotationBurnModeBehavior",
										 EditModeLeaveUnsavedBehavior.KEEP);

	/**
	 * Policy to keep/discard unsaved document edits when leaving
	 * DocBuilder mode.
	 */
	public static final EditModeLeaveUnsavedBehavior DOCBUILDERMODE_LEAVE_UNSAVED_DOC_BEHAVIOR
		= new EditModeLeaveUnsavedBehavior("toggleFromDocBuilderModeBehavior",
										 EditModeLeaveUnsavedBehavior.KEEP);

    /**
     * These strings match the values of BurnModeAnnotationEdit; the class's int constants of the
     * same names are the matching indexes.
     */
    public static final String BURNMODE_EDITS_ALL_ANNOTATIONS = "all";
    public static final String BURNMODE_EDITS_BURNANNOTATIONS_ONLY = "burn";

    public static class BurnModeAnnotationEdit
    extends ClosedStringListConfig {
        /**
         * These fields are static but not final, so any code can reassign them. Their values are
         * the indexes of "all" and "burn" in the list below.
         */
        public static int BURNMODE_EDITS_ALL_ANNOTATIONS = 0, BURNMODE_EDITS_BURNANNOTATIONS_ONLY = 1;

        protected BurnModeAnnotationEdit() {
            super ("annotationBurnModeEdits", new String[]{"all", "burn"}, 0);
        }

    }

	public static final BurnModeAnnotationEdit BURNMODE_ANNOTATION_EDIT = new
            BurnModeAnnotationEdit();

	public static final EditModeArrayConfig EDIT_MODE_TOGGLE = new EditModeArrayConfig();

	/**
	 * If true, the redact confirm dialog is not shown.
	 */
	public static final BooleanConfig NO_REDACT_DIALOG = new BooleanConfig("noRedactDialog", false);

	// Parameter: useAnnotationDefinedModule:
	public static final String USE_ANNOTATION_DEFINED_MODULE_ALWAYS           = "always";
	public static final String USE_ANNOTATION_DEFINED_MODULE_NEVER            = "never";
	public static final String USE_ANNOTATION_DEFINED_MODULE_PROMPT           = "prompt";
	public static final String USE_ANNOTATION_DEFINED_MODULE_HASUNEDITABLE    = "hasuneditable";
	public static final String USE_ANNOTATION_DEFINED_MODULE_HASSOLID         = "hassolid";
	public static final String USE_ANNOTATION_DEFINED_MODULE_HASOUTOFBOUNDS   = "hasoutofbounds";
	/**
	 * The default for useAnnotationDefinedModule is "always". The validator receives this same
	 * default, presumably to fall back on.
	 */
	public static final String USE_ANNOTATION_DEFINED_MODULE_DEFAULT          = USE_ANNOTATION_DEFINED_MODULE_ALWAYS;

	/**
	 * The validator is given the default so that values it rejects can be replaced by it.
	 */
	public static final StringConfig USE_ANNOTATION_DEFINED_MODULE = new StringConfig("useAnnotationDefinedModule", USE_ANNOTATION_DEFINED_MODULE_DEFAULT, new AnnotationDefinedModuleValidator(USE_ANNOTATION_DEFINED_MODULE_DEFAULT));


	// Parameter: EmailUseAnnotationDefinedModule:
	public static final String EMAIL_USE_ANNOTATION_DEFINED_MODULE_DEFAULT = USE_ANNOTATION_DEFINED_MODULE_ALWAYS;

    /**
     * E-mail counterpart of useAnnotationDefinedModule; takes the same values.
     */
    public static final StringConfig EMAIL_USE_ANNOTATION_DEFINED_MODULE = new
            StringConfig("EmailUseAnnotationDefinedModule",
                    EMAIL_USE_ANNOTATION_DEFINED_MODULE_DEFAULT, new AnnotationDefinedModuleValidator(EMAIL_USE_ANNOTATION_DEFINED_MODULE_DEFAULT));

    // Parameter: EnableSaveButtonAfterModuleVersionChange
    /**
     * If the flag is set to true, the save button will be enabled after a
     * module version change.
     */
    public static final BooleanConfig ENABLE_SAVE_BUTTON_AFTER_MODULE_VERSION_CHANGE
        = new BooleanConfig("enableSaveButtonAfterModuleVersionChange", false);

    /**
     * If true, annotations are migrated when the module version changes.
     */
    public static final BooleanConfig MIGRATE_ANNOTATIONS_ON_MODULE_VERSION_CHANGE
        = new BooleanConfig("migrateAnnotationsOnModuleVersionChange", true);

    /**
     * Enabled by default, like migration itself.
     */
    public static final BooleanConfig MIGRATE_ANNOTATIONS_NOTIFICATION
		= new BooleanConfig("migrateAnnotationsNotification", true);

	public static final BooleanConfig OFFICE_EMAIL_INSTALLED
		= new BooleanConfig("officeEmailInstalled", false);

	/**
	 * True disables the annotation-info balloon.
	 */
	public static final BooleanConfig DISABLE_ANNOT_INFO
		= new BooleanConfig("disableAnnotInfo", false);


    // Filter out of bounds annotations
    public static final String FILTER_OUTOFBOUND_ANNOTATION_ACTION_TOPPAGE    = "topofpage";
    public static final String FILTER_OUTOFBOUND_ANNOTATION_ACTION_BOTTOMPAGE = "bottomofpage";
    public static final String FILTER_OUTOFBOUND_ANNOTATION_ACTION_DEFAULT    = FILTER_OUTOFBOUND_ANNOTATION_ACTION_BOTTOMPAGE;

    public static final StringConfig FILTER_OUTOFBOUNDS_ANNOTATION_ACTION = new StringConfig("filterOutOfBoundsAnnotationAction", FILTER_OUTOFBOUND_ANNOTATION_ACTION_DEFAULT,
            new ParamValidator() {
                // Anything other than "topofpage" or "bottomofpage", compared case-insensitively,
                // falls back to the default; null or empty input also yields the default, so the
                // result is never empty.
                public String validate(String value, Config key, jiAbstractConfig source) {
                    String property = FILTER_OUTOFBOUND_ANNOTATION_ACTION_DEFAULT;

                    if(!jiUtilSimple.isEmpty(value)) {
                        String lowcaseValue = jiBaseUtil.toLowerCase(value);
                        if (lowcaseValue.equals(FILTER_OUTOFBOUND_ANNOTATION_ACTION_TOPPAGE) ||
                            lowcaseValue.equals(FILTER_OUTOFBOUND_ANNOTATION_ACTION_BOTTOMPAGE)) {
                                // The lowercased form is stored, so "TopOfPage" is returned as
                                // "topofpage" and callers can compare against the constants with
                                // equals.
                                property = lowcaseValue;
                        }
                    }

                    return property;
                }
            });

    /**
     * If true, uneditable annotations are always burned.
     */
    public static final BooleanConfig ANNOTATION_BURN_UNEDITABLE_ALWAYS
        = new BooleanConfig("burnUneditableAnnotations", true);

    /**
     * Enables the continuous page view.
     */
    public static final BooleanConfig CONTINUOUS_DOCUMENT_ENABLED = new BooleanConfig("continuousPageViewEnabled", true);

	/** Array of substitutions to apply to text annotations. */
	public static final StringArrayConfig ANNOTATION_SUBSTITUTIONS = new StringArrayConfig("annotationSubstitution");
	/** Array Seperator for ANNOTATION_SUBSTITUTIONS, used between the two values. */
	public static final StringConfig ANNOTATION_SUBSTITUTION_DELIM_1 = new StringConfig("annotationSubstitutionDelimiter1", ":");
	/** Array Seperator for ANNOTATION_SUBSTITUTIONS, used between multiple substitutions. */
	public static final StringConfig ANNOTATION_SUBSTITUTION_DELIM_2 = new StringConfig("annotationSubstitutionDelimiter2", ",");
	/** Array Seperator for ANNOTATION_SUBSTITUTIONS, used to seperate multiple entries on one string. */
	public static final StringConfig ANNOTATION_SUBSTITUTION_DELIM_3 = new StringConfig("annotationSubstitutionDelimiter3", "=");
	/** String location/filename for values file for annotation templates. */
	public static final StringConfig ANNOTATION_TEMPLATE_VALUES_FILE = new StringConfig("annotationTemplateValuesFile");

	/** Memory limit for the Excel filter. */
	public static final IntegerConfig EXCEL_MEMORY_LIMIT         = new IntegerConfig("excelMemoryLimit", 32);
	/** Indicates if hidden cells are supported or not. */
	public static final BooleanConfig EXCEL_HIDDEN_CELLS_SUPPORT = new BooleanConfig("excelHiddenCellsSupport", false);
    /** Setting for how hidden cells should be handled: pref (use the value set
     * in preferences), hide or show. */
    public static final HiddenObjects EXCEL_HIDDEN_CELLS
        = new HiddenObjects("excelHiddenCells", HiddenObjects.PREF);
    /** Enables debugging of the Excel filter. */
	public static final BooleanConfig EXCEL_ENABLE_DEBUG         = new BooleanConfig("excelDebug", false);

/** Routes the text/html MIME types to the default browser. */
    public static final BooleanConfig ROUTE_HTML_DEFAULT_BROWSER
        = new BooleanConfig("routeHtmlDefaultBrowser", false);

	/**
	 * Comma-separated annotation types (RULER, ANGLE, SQUARE, CIRCLE) whose
	 * disabling is overridden. Invalid entries are logged and dropped.
	 */
	public static final String OVERRIDDEN_DISABLED_ANNOTATION_RULER      = "RULER";
	public static final String OVERRIDDEN_DISABLED_ANNOTATION_ANGLE     = "ANGLE";
	public static final String OVERRIDDEN_DISABLED_ANNOTATION_SQUARE    = "SQUARE";
    public static final String OVERRIDDEN_DISABLED_ANNOTATION_CIRCLE    = "CIRCLE";

	/**
	 * The parameter name is spelled "overriden" with a single d, and configuration files must use
	 * that exact spelling.
	 */
	public static final StringConfig OVERRIDDEN_DISABLED_ANNOTATIONS    = new StringConfig("overridenDisabledAnnotations", "", new ParamValidator(){
        // Keeps only RULER, ANGLE, SQUARE and CIRCLE, uppercased and trimmed, joined by ", ". For
        // example " ruler,foo,Circle" gives "RULER, CIRCLE" after logging "FOO" as invalid.
        public String validate(String value, Config key, jiAbstractConfig source) {
			String property = "";
			if(!jiUtilSimple.isEmpty(value)) {
                // Empty tokens such as those from "RULER,,ANGLE" fail the check below and are
                // logged as invalid rather than skipped silently. Duplicates are not removed, so
                // "ruler,RULER" gives "RULER, RULER".
                String [] annotations = value.split(",");
				for(int idx = 0; idx < annotations.length; idx++){
					// Uppercasing happens before trimming; the comparison is case-insensitive and
					// ignores surrounding spaces.
					String annot = jiUtilSimple.toUpperCase(annotations[idx]).trim();
					if(!(annot.equals(OVERRIDDEN_DISABLED_ANNOTATION_RULER) ||
						annot.equals(OVERRIDDEN_DISABLED_ANNOTATION_ANGLE) ||
                        annot.equals(OVERRIDDEN_DISABLED_ANNOTATION_SQUARE) ||
                        annot.equals(OVERRIDDEN_DISABLED_ANNOTATION_CIRCLE))) {
                            // The log names the uppercased, trimmed token, not the raw text the
                            // user entered.
                            jiLogManager.logText(source.parentId,
                                "Invalid value specified for " + key.getName() + ": " + annot);
                        continue;
                    }
					property += annot + ", ";
				}
			}

			// Strips the trailing ", " added after the last accepted entry; when nothing was
			// accepted the result is the empty default.
			return property.endsWith(", ") ? property.substring(0, property.length() - 2) : property;
		}});
    /**
     * Enable/disable view one server check.
     */
    public static final BooleanConfig VIEWONE_SERVER_CHECK = new BooleanConfig("viewOneServerCheck", true);
    /**
     * Number of retries on view one server check.
     */
    public static final IntegerConfig VIEWONE_SERVER_CHECK_RETRY = new IntegerConfig("viewOneServerCheckRetry", 1);

    /** Allowed MIME types of documents that can be opened in redact mode */
    public static final StringArrayConfig REDACT_ALLOW_MIME_TYPE = new StringArrayConfig("redactAllowMimeType");
    /** Excluded MIME types of documents that cannot be opened in redact mode */
    public static final StringArrayConfig REDACT_DENY_MIME_TYPE = new StringArrayConfig("redactDenyMimeType");

    /**
     * If true, local files can also be opened in redact mode.
     */
    public static final BooleanConfig ALLOW_LOCAL_FILE_REDACT = new BooleanConfig("allowLocalFileRedact");

    /**
     * The band buffer size used with banding is set separately by JAVAPRINT_BANDBUFFERSIZE.
     */
    public static final JavaPrintBanding JAVAPRINT_BANDING = new JavaPrintBanding();

    /** Escapes parameters passed to callback calls. */
    public static final BooleanConfig ESCAPE_CALLBACK_PARAMS
        = new BooleanConfig("escapeCallbackParams", true);

    /**
     * The document id.
     */
    public static final StringConfig DOC_ID = new StringConfig("docId");

    /** If set to true, then annotations that have not been
     * placed will be ignored on annotation save.
     */
    public static final BooleanConfig ANNOTATIONSAVE_IGNORE_NONPLACED
        = new BooleanConfig("annotationSaveIgnoreNonSaved", true);

    /**
     * Uses a single-page document layout.
     */
    public static final BooleanConfig SINGLE_PAGE_LAYOUT
        = new BooleanConfig("singlePageLayout", true);

	/**
	 * If set to true, embedded XML in e-mail documents is ignored.
	 */
	public static final BooleanConfig EMAIL_IGNORE_EMBEDDED_XML
		= new BooleanConfig("emailIgnoreEmbeddedXML", true);

    /**
     * If true, page number tool bars are shown. If false, they are not shown.
     */
    public static final BooleanConfig TOOLBAR_PAGER = new BooleanConfig("toolbarPager", true);

    /**
     * If true, page number bars are shown as part of the scrollbar area.
     */
    public static final BooleanConfig SCROLLBAR_PAGER = new BooleanConfig("scrollbarPager", false);

    /**
     * If true, scroll bars are displayed as thin widgets.
     */
    public static final BooleanConfig DISCREET_SCROLLBARS = new BooleanConfig("discreetScrollbars", true);

    /**
     * If true, page thumbnails are displayed floating.
     */
    public static final BooleanConfig FLOATING_THUMBS = new BooleanConfig("floatingThumbs", false);

    /**
     * Disabled by default, as FLOATING_THUMBS is.
     */
    public static final BooleanConfig INTEGRATED_THUMBS = new BooleanConfig("integratedThumbs", false);

    /**
     * Chooses the viewing mode. The viewing mode can be one of fullpage,
     * thumbsleft, thumbstop, thumbsright, thumbsbottom, thumbsonly or
     * <code>twopage</code>.
     */
    public static final ViewModeList VIEW_MODE = new ViewModeList("viewmode");

    /**
     * Chooses the annotation toolbar placement. The placement can be either
     * left or right
     */
    public static final AnnotationsToolbarModeList ANN_TOOLBAR_MODE = new AnnotationsToolbarModeList("annToolbarMode");

    /**
     * @see #VIEW_MODE
     */
    public static final ViewModeList NW_VIEW_MODE = new ViewModeList("nwviewmode");

    /**
     * Sets the size for the toobars used by the viewer.
     */
    public static final IntegerConfig TOOLBAR_SIZE = new IntegerConfig("toolbarSize", -1);

    /**
     * If true, enable font substitution warnings.  By default it is false.
     */
    public static final BooleanConfig ENABLE_FONT_SUBSTITUTION_WARNING = new BooleanConfig("enableFontSubstitutionWarning", false);

    /**
     * The band buffer size in bytes used during printing with banding enabled.
     */
    public static final IntegerConfig JAVAPRINT_BANDBUFFERSIZE = new IntegerConfig("javaprintBandBufferSize", 5*1024*1024);

    /**
     * Enables the full-screen toggle.
     */
    public static final BooleanConfig FULLSCREEN_TOGGLE = new BooleanConfig("fullScreenToggle", false);

    /**
     * Fit to screen on the tablet client.
     */
    public static final BooleanConfig FIT_SCREEN_TABLET = new BooleanConfig("fitScreenTablet", true);

    /**
     * This is the desktop equivalent of the
     * <code>fitScreenTablet</code>.
     */
    public static final BooleanConfig FIT_SCREEN_DESKTOP = new BooleanConfig("fitScreenDesktop", false);

    /**
     * It is used to set the viewer's background color.
     */
    public static final ColorConfig BACK_COLOR = new ColorConfig("backColor", null);

    /**
     * Defaults to best fit.
     */
    public static final ScaleList SCALE = new ScaleList();

    /**
     * Defaults to AUTO.
     */
    public static final EnhanceList ENHANCEMODE = new EnhanceList();

    /**
     * An int used to determine the viewer's picker's view mode. The modes are
     * FULLPAGE, THUMBSLEFT, THUMBSTOP, THUMBSRIGHT, THUMBSBOTTOM and THUMBSONLY.
     * The default value is FULLPAGE
     */
    public static final ViewPickerModeList VIEWPICKER_MODE = new ViewPickerModeList();

    /**
     * Mode for the picker: annotate, redact or docbuilder.
     */
    public static final EditPickerModeList EDITPICKER_MODE = new EditPickerModeList();

    /**
     * Method used to determine the reading direction of text.
     */
    public static final IntegerConfig UV_TEXT_ORDER_METHOD = new IntegerConfig("uvTextDirectionMethod", 0);

    /**
     * If set to true, then automatic text alignment will be performed for
     * annotations.
     */
    public static final BooleanConfig ANNOTATION_TEXT_ALIGNMENT = new BooleanConfig("annotationTextAlignment", true);

    /**
     * If set, used in addition to ANNOTATION_TEXT_ALIGNMENT to control
     * FileNet text annotation alignment.
     */
    public static final BooleanConfig FILENET_ANNOTATION_TEXT_ALIGNMENT = new BooleanConfig("filenetAnnotationTextAlignment");
	/**
	 * Timeout for opening a document.
	 */
	public static final IntegerConfig DOC_OPEN_TIMEOUT =
		new IntegerConfig("docOpenTimeout", 300, null);

    /**
     * Used to set text annotation line color when the
     * <code>linecolor</code> is -1 and <code>transparent</code> is true.
     */
    public static final BooleanConfig TEXTANNOTATION_NO_LINETRANSPARENT_FILLCOLOR = new BooleanConfig("TextAnnotationNoLineTransparentFillColor");
    /**
     * Enabled by default.
     */
    public static final BooleanConfig DOCN_LOADONCE = new BooleanConfig("docnLoadOnce", true);
	/**
	 * If set, the user is prompted whether annotations should be automatically
	 * burned when the document is closed.
	 */
	public static final BooleanConfig ANNOTATION_AUTO_BURN_PROMPT_ONCLOSE
		= new BooleanConfig("annotationAutoBurnPromptOnClose", true);
	/**
	 * If set, annotations are automatically burned when the document is closed.
	 */
	public static final BooleanConfig ANNOTATION_AUTO_BURN_ONCLOSE
		= new BooleanConfig("annotationAutoBurnOnClose");

	/**
	 * If set, the user is prompted about unsaved DocBuilder modifications
	 * when the document is closed.
	 */
	public static final BooleanConfig DOCBUILDER_UNSAVED_PROMPT_ONCLOSE
		= new BooleanConfig("docBuilderUnsavedPromptOnClose", true);

    /**
     * Sets whether the system colors will be used for a viewer's background
     * and text. Default value is IF_HIGH_CONTRAST.
     */
    public static final UseSystemColors USE_SYSTEM_COLORS = new UseSystemColors("useSystemColors", UseSystemColors.IF_HIGH_CONTRAST);

    /**
     * Controls whether Office documents may be redacted via Office to PDF
     * conversion.
     */
    public static final BooleanConfig ENABLE_OFFICE_TO_PDF_REDACTION = new BooleanConfig("enableOfficeToPDFRedaction", false);

    /**
     * Set it to 'true' to support saving Office documents to PDF.
     */
    public static final BooleanConfig SAVE_OFFICE_TO_PDF = new BooleanConfig("saveOfficeToPDF", false);

    /**
     * Parameter for initial focus, which defaults to "true".
     */
    public static final BooleanConfig INITIAL_FOCUS = new BooleanConfig("initialFocus", true);

    /**
     * Set it to 'true' to enable PDF text extraction.
     */
    public static final BooleanConfig ENABLE_PDF_TEXT_EXTRACTION = new BooleanConfig("enablePDFTextExtraction", true);

    /**
     * Enables viewing of HTML documents.
     */
    public static final BooleanConfig VIEW_HTML = new BooleanConfig("viewHTML", false);

    /**
     * Enables viewing of RTF documents.
     */
    public static final BooleanConfig VIEW_RTF = new BooleanConfig("viewRTF", false);

    /** Fires the open-document event also on error. */
    public static final BooleanConfig FIRE_OPENDOC_ON_ERROR = new BooleanConfig("fireOpenDocEventOnError");

    /**
     * If true the image toolbar starts collapsed.
     */
    public static final BooleanConfig IMAGE_TOOLBAR_COLLAPSED = new BooleanConfig("imageToolbarCollapsed,imageToolbarFolded", false);

}
