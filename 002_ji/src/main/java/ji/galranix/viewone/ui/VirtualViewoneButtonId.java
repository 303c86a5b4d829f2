/*
 * Enumerates the viewer's buttons and controls, each carrying a fixed id suffix that getId joins
 * to a caller's prefix through VirtualViewoneIdFactory.buildId. The constants are grouped by area:
 * annotation tools, clipboard, paging, file and dialog actions, toolbar toggles, status bar,
 * enhancement menu, and mode and view pickers. Further groups cover thumbnail layouts, document
 * navigation, rotation, zoom, JS API dialogs, search, logging and annotation groups.
 */
package ji.galranix.viewone.ui;

/**
 * An Enum listing all Button Ids within the viewer.
 */
public enum VirtualViewoneButtonId
implements VirtualIdentifiable, VirtualUIButton
{
  /**
   * Annotation tool buttons run from here to ANN_TRANSPARENT_TEXT_BTN_ID, and each suffix begins
   * with "ann".
   */
  ANN_ANNSELECT("annselect"),
  ANN_OVAL_BTN_ID("annoval"),
  ANN_ARROW_BTN_ID("annarrow"),
  ANN_ANGLE_BTN_ID("annangle"),
  ANN_CIRCLE_BTN_ID("anncircle"),
  ANN_FREEHAND_BTN_ID("annfreehand"),
  ANN_HIGHLIGHT_BTN_ID("annhighlight"),
  ANN_HIGHLIGHT_POLY_BTN_ID("annhighlightpoly"),
  ANN_HIGHLIGHT_TRANSPARENT_BTN_ID("annhyperlink"),
  ANN_LINE_BTN_ID("annline"),
  ANN_NOTE_BTN_ID("annnote"),
  ANN_POLY_BTN_ID("annpoly"),
  ANN_POLY_OPEN_BTN_ID("annpolyopen"),
  ANN_RECT_BTN_ID("annrectangle"),
  ANN_REDACTION_BTN_ID("annredact"),
  ANN_REDACTION_POLY_BTN_ID("annredactpoly"),
  ANN_RULER_BTN_ID("annruler"),
  ANN_SOLID_TEXT_BTN_ID("anntext2"),
  ANN_STAMP_MENU_BTN_ID("annstampmenu"),
  ANN_SQUARE_BTN_ID("annsquare"),
  ANN_TRANSPARENT_TEXT_BTN_ID("anntext"),
  COPY_BTN("copy"),
  CUT_BTN("cut"),
  PASTE_BTN("paste"),
  BUILD_DOCUMENT_BTN_ID("buildDocument"),
  FIRST_PAGE_BTN_ID("pagefirst"),
  LAST_PAGE_BTN_ID("pagelast"),
  NEXT_PAGE_BTN_ID("pagenext"),
  PREV_PAGE_BTN_ID("pageprev"),
  OPEN_FILE_BTN_ID("openfile"),
  CLOSE_DOC_BTN_ID("close"),
  SAVE_FILE_BTN_ID("savefile"),
  /**
   * Some suffixes already hold dash-separated parts, such as "OKDIALOG-okbutton". getId still adds
   * only the prefix, so the stored text must match the element's id exactly after the prefix.
   */
  OK_DIALOG_BTN_ID("OKDIALOG-okbutton"),
  CANCEL_DIALOG_BTN_ID("OKDIALOG-cancelbutton"),
  CLOSE_CROSS_DIALOG_BTN_ID("dialog-cross-close"),
  RESTORE_ANN_BTN_ID("annrestore"),
  SAVE_ANN_BTN_ID("annsave"),
  PRINT_BTN_ID("print"),
  MAGNIFY_BTN_ID("magnify"),
  INVERT_BTN_ID("invert"),
  TOGGLE_NORTH_TOOLBAR_BTN_ID("toggle-north"),
  TOGGLE_ANN_TOOLBAR_BTN_ID("toggle-ann"),
  TOGGLE_SOUTH_TOOLBAR_BTN_ID("toggle-south"),
  /**
   * Shares its suffix with ATTACHMENT_STATUS_BUTTON_ID, so both constants build the same id for
   * any given prefix.
   */
  STATUS_ATTCH_BTN_ID("STATUSBAR-attachmentview"),
  STATUS_INFO_BTN_ID("STATUSBAR-info"),
  STATUS_ENHANCE_BTN_ID("STATUSBAR-enhance"),
  STATUS_SHOWHIDEANNOT_BTN_ID("STATUSBAR-showhideannot"),
  /**
   * The enhancement menu entries 0 to 3 and auto each have a fixed suffix rather than one built
   * from an index.
   */
  ENHANCEMENU_0_BTN_ID("enmenu-0"),
  ENHANCEMENU_1_BTN_ID("enmenu-1"),
  ENHANCEMENU_2_BTN_ID("enmenu-2"),
  ENHANCEMENU_3_BTN_ID("enmenu-3"),
  ENHANCEMENU_AUTO_BTN_ID("enmenu-auto"),
  TRACE_AND_INFO_BTN_ID("traceandinfo"),
  LOGO_BTN_ID("logo"),
  /**
   * The go-to-page label and box are listed with the buttons and build their ids the same way.
   */
  GOTOPAGE_LABEL("gotopagelabel"),
  GOTOPAGE_BOX("gotopagebox"),
  REDACTION_BURN_BUTTON_ID("annburn"),
  REDACTIONMODE_BUTTON_ID("burnmode"),
  DOCBUILDERMODE_BUTTON_ID("docbuilder"),
  SAVEMODE_BUTTON_ID("savemode"),
  REDACTION_DIALOG_CANCEL_BUTTON("redactiondialog-cancelbutton"),
  REDACTION_DIALOG_OK_BUTTON("redactiondialog-okbutton"),
  NOTIFICATION_CLOSE_BUTTON("notification-close-button"),
  TEXTENTRY_BUTTON_ID("ANNOTITEM-EDITTEXT"),
  LINECOLOR_BUTTON_ID("ANNOTITEM-LINECOLOR"),
  EDITPICKER_BTN_ID("editpicker"),
  EDITPICKER_ANNOTATE_BTN_ID("editpicker-annotate"),
  EDITPICKER_REDACT_BTN_ID("editpicker-redact"),
  EDITPICKER_DOCBUILDER_BTN_ID("editpicker-docbuilder"),
  VIEWPICKER_BTN_ID("viewpicker"),
  /**
   * Picker entries carry a "viewpicker-" suffix, unlike the popup toolbar entries below with bare
   * suffixes such as "page".
   */
  VIEWPICKER_THUMBS_FULLPAGE_BTN_ID("viewpicker-page"),
  VIEWPICKER_THUMBS_ONLY_BTN_ID("viewpicker-thumbs"),
  VIEWPICKER_THUMBS_LEFT_BTN_ID("viewpicker-thumbsleft"),
  VIEWPICKER_THUMBS_RIGHT_BTN_ID("viewpicker-thumbsright"),
  FIT_TO_PICKER_BTN_ID("fitToPicker"),
  // Popup Toolbar Button IDs
  OVERFLOW_BTN_ID("overflowmenu"),
  THUMBS_FULLPAGE_BTN_ID("page"),
  THUMBS_ONLY_BTN_ID("thumbs"),
  THUMBS_LEFT_BTN_ID("thumbsleft"),
  THUMBS_BOTTOM_BTN_ID("thumbsbottom"),
  THUMBS_RIGHT_BTN_ID("thumbsright"),
  THUMBS_TOP_BTN_ID("thumbstop"),
  // Toggles thumbnail view
  THUMBVIEW_THUMBNAIL_BTN_ID("thumbspanel-showthumbs"),
  // Toggles index view
  THUMBVIEW_INDEX_BTN_ID("thumbspanel-showindex"),
  // Toggles attachment view
  THUMBVIEW_ATTACHMENT_BTN_ID("thumbspanel-showattachments"),
  HELP_BUTTON("help"),
  NEXT_DOCUMENT_BUTTON("nextd"),
  PREV_DOCUMENT_BUTTON("prevd"),
  FIRST_DOCUMENT_BUTTON("firstd"),
  LAST_DOCUMENT_BUTTON("lastd"),
  // Rotation buttons
  TOOLBAR_ROTATECW90("rotr"),
  TOOLBAR_ROTATECCW90("rotl"),
  TOOLBAR_ROTATE180("rotv"),
  // Zoom buttons
  TOOLBAR_ZOOMOUT("zoomout"),
  TOOLBAR_ZOOMIN("zoomin"),
  TOOLBAR_ZOOM100("zoom100"),
  TOOLBAR_ZOOMAREA("zoomarea"),
  TOOLBAR_FTOW("ftow"),
  TOOLBAR_FTOH("ftoh"),
  TOOLBAR_BEST("best"),
  // Attachment View panel
  ATTACHMENT_STATUS_BUTTON_ID("STATUSBAR-attachmentview"),
  // JSApi Dialogs
  JSAPI_MODECHANGESTART_BUTTON_OK("jsapi-modeChangeStart-button-ok"),
  JSAPI_MODECHANGESTART_BUTTON_CANCEL("jsapi-modeChangeStart-button-cancel"),
  // JSApi Dialogs
  JSAPI_MODECHANGED_BUTTON_OK("jsapi-modeChanged-button-ok"),
  JSAPI_MODECHANGED_BUTTON_CANCEL("jsapi-modeChanged-button-cancel"),
  // JSApi task dialogs
  JSAPI_START_DIALOG_CANCEL_BUTTON("jsapi-taskStart-cancel-button"),
  JSAPI_START_DIALOG_CHECKOUT_BUTTON("jsapi-taskStart-ok-button"),
  JSAPI_STARTED_DIALOG_CANCEL_BUTTON("jsapi-taskStarted-cancel-button"),
  JSAPI_FINISHED_DIALOG_OK_BUTTON("jsapi-redactionFinished-button"),
  JSAPI_DOCBUILD_FINISHED_DIALOG_OK_BUTTON("jsapi-docbuilderFinished-button"),
  // Log toolbar item
  LOG_CONSOLE("log-console"),
  // Search panel
  SEARCHVIEW_BTN_ID("searchpanel-showsearch"),
  SEARCH_BUTTON("searchpanel-button"),
  // Log collection
  COLLECT_LOGS("collectlogs-button"),
  // Viewer Visual Effect
   TOOLBAR_VISUALEFFECT("visualeffect"),
  //Text Selection
  TOGGLE_TEXT_SELECTION("text-selection-toggle-button"),
  /**
   * Annotation group buttons, each with a suffix ending in "-annot-group".
   */
  LINE_ANNOT_GROUP_BTN_ID("line-annot-group"),
  TEXT_ANNOT_GROUP_BTN_ID("text-annot-group"),
  CLEAR_POLY_ANNOT_GROUP_BTN_ID("clear-poly-annot-group"),
  FILLED_POLY_ANNOT_GROUP_BTN_ID("filled_poly-annot-group"),
  HIGHLIGHT_ANNOT_GROUP_BTN_ID("highlight-annot-group");

  /**
   * Holds only the suffix, because the prefix is supplied on each call. One constant therefore
   * yields different ids for different prefixes.
   */
  private final String id;

  private VirtualViewoneButtonId( String id )
  {
    this.id = id;
  }

  @Override
  public String getId( String prefix )
  {
    // The prefix and suffix are joined entirely by buildId, so every constant follows the same id
    // format.
    return VirtualViewoneIdFactory.buildId( prefix, this.id );
  }
}
