package ji.annotate.api;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.util.Date;
import java.util.List;

import ji.annotate.jiAnnotationParseHelper;
import ji.awt.jiDimension;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.font.api.jiFontResource;
import ji.font.jiFontListItem;
import ji.image.jiImageHeaderInterface;
import ji.secure.jiItemSecurity;
import ji.v1event.jiStatusListener;

/**
 * Contract for a single annotation. Several constants here are sentinels compared by equality
 * rather than ordinary values: RES_DEFAULT_VALUE (-1.0) is the default resolution,
 * UNSET_PREEDIT_ZORDER (Integer.MIN_VALUE) marks an unset pre-edit order, EXPRESSION_POINT flags a
 * width given as an expression, and NON_PLACED_X_COORD and NON_PLACED_Y_COORD mark an item without
 * a position. Interface fields are implicitly public static final, so the lowercase editBarWidth
 * is a constant as well.
 */
public interface jiAnnotationItem {
    // possible values for resolution
    public final static double RES_DEFAULT_VALUE = -1.0;

    // value passed on when preedit order is "unset"
    public final static int UNSET_PREEDIT_ZORDER = Integer.MIN_VALUE;

    // units
    public final static int UNIT_POINTS = 0;
    /**
     * UNIT_POINTS is 0, so an int unit that was never set reads as points.
     */
    public final static int UNIT_PIXELS = 1;

    // flags that a width should be treated as an expression rather than a number of points
    public final static int EXPRESSION_POINT = -123123;

    // sources
    public final static int SOURCE_VIEWONE = 0;
    /**
     * Source codes, of the same int kind that setSource and finishParse take. The first is 0, so
     * an unset int field reads as that source.
     */
    public final static int SOURCE_WANG = 1;
    public final static int SOURCE_PDF = 2;

    // smallest font height to show string
    public final static int MINIMUM_FONT_HEIGHT = 4;

    // minimum width and height for annotations
    public final static int MIN_ANNOT_RESIZE_WIDTH = 20;
    /**
     * Both floors are 20, giving a 20 by 20 minimum. Changing only one makes the minimum
     * rectangular.
     */
    public final static int MIN_ANNOT_RESIZE_HEIGHT = 20;

    // annotation types
    public final static int RECTANGLE = 1;
    /**
     * Integer type codes. None of them is 0, so an int that was never assigned matches no type.
     */
    public final static int OVAL = 2;
    public final static int POLYGON = 3;
    public final static int LINE = 4;
    public final static int ARROW = 5;
    public final static int OPEN_POLYGON = 6;
    public final static int TEXT = 7;
    public final static int NOTE = 8;
    public final static int STAMP = 9;
    public final static int FREEHAND = 10;
    public final static int REDACT = 11;
    public final static int REDACTPOLY = 12;
    public final static int HIGHLIGHT = 13;
    public final static int HIGHLIGHTPOLY = 14;
    public final static int SELECT = 15;
    public final static int CUSTOM = 16;
    public final static int DOCUMENT = 17;
    public final static int SOLID_TEXT = 18;
    /**
     * REMOVE repeats 18, the value of SOLID_TEXT. An int type code alone cannot tell a remove item
     * from solid text, and a switch listing both as case labels fails to compile with a duplicate
     * label. No constant here takes 19.
     */
    public final static int REMOVE = 18; // same as solid text
    public final static int ANNOTINFO = 20;
    public final static int VERSION = 21;

    // long strings for these (uppercase)
    public final static String RECTANGLE_STR = "RECTANGLE";
    /**
     * Canonical type names, all uppercase. String.equals is case-sensitive, so input such as
     * "Oval" must be upper-cased before matching. OPEN_POLYGON_STR has no underscore in its value,
     * "OPENPOLYGON".
     */
    public final static String OVAL_STR = "OVAL";
    public final static String POLYGON_STR = "POLYGON";
    public final static String LINE_STR = "LINE";
    public final static String ARROW_STR = "ARROW";
    public final static String OPEN_POLYGON_STR = "OPENPOLYGON";
    public final static String TEXT_STR = "TEXT";
    public final static String NOTE_STR = "NOTE";
    public final static String FREEHAND_STR = "FREEHAND";
    public final static String REDACT_STR = "REDACT";
    public final static String HIGHLIGHT_STR = "HIGHLIGHT";
    /**
     * The long forms are "REDACTPOLYGON" and "HIGHLIGHTPOLYGON". The shorter "REDACTPOLY" and
     * "HIGHLIGHTPOLY" appear among the alternative names below.
     */
    public final static String REDACTPOLYGON_STR = "REDACTPOLYGON";
    public final static String HIGHLIGHTPOLYGON_STR = "HIGHLIGHTPOLYGON";
    public final static String STAMP_STR = "STAMP";
    public final static String CUSTOM_STR = "CUSTOM";
    public final static String DOCUMENT_STR = "DOCUMENT";
    public final static String REMOVE_STR = "REMOVE";
    public final static String ANNOTINFO_STR = "ANNOTINFO";
    public final static String VERSION_STR = "VERSION";

    // alternative strings for these (uppercase)

    public final static String SQUARE_STR = "SQUARE";
    /**
     * Alternative names, also uppercase. RULER_STR, ANGLE_STR, ANGLEREVERSED_STR, HYPERLINK_STR
     * and STAMPMENU_STR have no int type code among the constants above. This interface tests
     * rulers and angles through isRuler and isAngle instead.
     */
    public final static String POLY_STR = "POLY";
    public final static String SOLIDTEXT_STR = "SOLIDTEXT";
    public final static String TEXTSOLID_STR = "TEXTSOLID";
    public final static String HIGHLIGHTPOLY_STR = "HIGHLIGHTPOLY";
    public final static String REDACTION_STR = "REDACTION";
    public final static String REDACTPOLY_STR = "REDACTPOLY";
    public final static String OPENPOLY_STR = "OPENPOLY";
    public final static String CIRCLE_STR = "CIRCLE";
    public final static String RULER_STR = "RULER";
    public final static String ANGLE_STR = "ANGLE";
    public final static String ANGLEREVERSED_STR = "ANGLEREVERSED";
    public final static String HYPERLINK_STR = "HYPERLINK";
    public final static String STAMPMENU_STR = "STAMPMENU";

    /**
     * A wildcard name. "ANY" stands for no single type and has no int type code.
     */
    public final static String ANYANNOTATION_STR = "ANY"; // anything

    /**
     * Property names for ANNOTINFO items. The factory's createAnnotInfo documents its page number
     * as 1-based.
     */
    public static final String ANNOTINFO_PROPERTYNAME_FILTERID = "FILTERID";
    /**
     * Unlike its siblings, this constant's name ends in _STR, yet its value is the plain
     * "FILTERVERSION".
     */
    public static final String ANNOTINFO_PROPERTYNAME_FILTERVERSION_STR = "FILTERVERSION";
    public static final String ANNOTINFO_PROPERTYNAME_PAGE = "PAGE";
    /**
     * ANNOTINFO_LABEL_VALUE below is lowercase "annotinfo" while ANNOTINFO_STR is "ANNOTINFO", so
     * a case-sensitive comparison of the two never matches.
     */
    public static final String ANNOTINFO_PROPERTYNAME_LABEL = "LABEL";

    // annotation info label value
    public static final String ANNOTINFO_LABEL_VALUE = "annotinfo";

    // identifiers used at the ui level
    public final static String ID_RESTORE = "restore";
    /**
     * UI identifiers, all lowercase, unlike the uppercase type names. "save" is the same string as
     * ID_CTX_SAVE, and so are "text" with ID_CTX_TEXT and "hyperlink" with ID_CTX_HYPERLINK. A
     * handler given only the string cannot tell which set it came from.
     */
    public final static String ID_SAVE = "save";
    public final static String ID_SELECT = "select";
    public final static String ID_RECTANGLE = "rectangle";
    public final static String ID_SQUARE = "square";
    public final static String ID_OVAL = "oval";
    public final static String ID_CIRCLE = "circle";
    /**
     * These follow the lowercase alternative names rather than the long ones. "poly", "openpoly",
     * "redactpoly", "highlightpoly" and "solidtext" match POLY_STR, OPENPOLY_STR, REDACTPOLY_STR,
     * HIGHLIGHTPOLY_STR and SOLIDTEXT_STR.
     */
    public final static String ID_POLYGON = "poly";
    public final static String ID_LINE = "line";
    public final static String ID_ARROW = "arrow";
    public final static String ID_OPEN_POLYGON = "openpoly";
    public final static String ID_TEXT = "text";
    public final static String ID_SOLID_TEXT = "solidtext";
    public final static String ID_NOTE = "note";
    public final static String ID_FREEHAND = "freehand";
    public final static String ID_REDACT = "redact";
    public final static String ID_REDACT_POLYGON = "redactpoly";
    public final static String ID_HIGHLIGHT = "highlight";
    public final static String ID_HIGHLIGHT_POLYGON = "highlightpoly";
    public final static String ID_HYPERLINK = "hyperlink";
    public final static String ID_STAMP = "stamp";
    public final static String ID_RULER = "ruler";
    public final static String ID_ANGLE = "angle";
    public final static String ID_SHOW = "show";
    public final static String ID_CUSTOM = "custom";
    public final static String ID_INFO = "info";

    // context menu identifiers
    public final static String ID_CTX_SAVE = "save";
    /**
     * Context menu identifiers. Three of them repeat UI identifier strings above: "save", "text"
     * and "hyperlink".
     */
    public final static String ID_CTX_SECURITY = "security";
    public final static String ID_CTX_TEXT = "text";
    public final static String ID_CTX_INCREASE_LINE = "increaseline";
    public final static String ID_CTX_DECREASE_LINE = "decreaseline";
    public final static String ID_CTX_INCREASE_FONT = "increasefont";
    public final static String ID_CTX_DECREASE_FONT = "decreasefont";
    public final static String ID_CTX_INCREASE_ARROWHEAD = "increasearrowhead";
    public final static String ID_CTX_DECREASE_ARROWHEAD = "decreasearrowhead";
    public final static String ID_CTX_LINE_COLOR = "linecolor";
    public final static String ID_CTX_FILL_COLOR = "fillcolor";
    public final static String ID_CTX_STRIKETHROUGH = "strikethrough";
    public final static String ID_CTX_TRANSPARENT = "transparent";
    public final static String ID_CTX_FILLTRANSPARENT = "filltransparent";
    public final static String ID_CTX_HYPERLINK = "hyperlink";
    /**
     * "rotater" goes with the clockwise constant and "rotatel" with the counter-clockwise one.
     */
    public final static String ID_CTX_ROTATE_CLK = "rotater";
    public final static String ID_CTX_ROTATE_COUNTER_CLK = "rotatel";
    public final static String ID_CTX_ANGLE_FLIP = "angleflip";
    public final static String ID_CTX_BEHIND = "behind";
    public final static String ID_CTX_DELETE = "delete";
    public final static String ID_CTX_UNDO = "undo";

    // defaults for properties applicable to lots of objects
    public final static Color DEFAULT_LINE_COLOR = Color.black;
    /**
     * Shared defaults: a black line, a white fill, width 1, and not filled.
     */
    public final static Color DEFAULT_FILL_COLOR = Color.white;
    public final static int DEFAULT_LINEWIDTH = 1;
    public final static boolean DEFAULT_FILLED = false;
    /**
     * The factory's createArrow treats head size as a multiplier of the default head, so 1 is the
     * default size and 2 doubles it.
     */
    public final static int DEFAULT_ARROW_HEAD_SIZE = 1;

    // highlight types (bit flags)
    public final static int HIGHLIGHT_HYPERLINK = 1;
    /**
     * These are bit flags. Combine them with |, e.g. HIGHLIGHT_HYPERLINK | HIGHLIGHT_SELECT gives
     * 5, and test with (flags & HIGHLIGHT_SELECT) != 0. A new flag must take the next unused power
     * of two, 8, or it overlaps an existing bit.
     */
    public final static int HIGHLIGHT_PRESELECT = 2;
    public final static int HIGHLIGHT_SELECT = 4;

    /**
     * In the basic alignment codes, left is 0, so an int field left at its default means
     * left-aligned.
     */
    public static final int TEXT_ANNOTATION_ALIGN_LEFT = 0;
    public static final int TEXT_ANNOTATION_ALIGN_RIGHT = 1;

    // extended alignment set
    public final static int EXTENDED_TEXT_ANNOTATION_ALIGN_LEFT = 0;
    /**
     * The extended set repeats left 0 and right 1 from the basic set and adds centre 2. The basic
     * TEXT_ANNOTATION_ALIGN constants define no value 2.
     */
    public final static int EXTENDED_TEXT_ANNOTATION_ALIGN_RIGHT = 1;
    public final static int EXTENDED_TEXT_ANNOTATION_ALIGN_CENTRE = 2;

    /**
     * Both axes use -100. An item really placed at (-100, -100) cannot be told from one that is
     * not placed, so check both coordinates, since a placed item may have just one of them at
     * -100.
     */
    public static final int NON_PLACED_X_COORD = -100;
    public static final int NON_PLACED_Y_COORD = -100;

    // coordinate types
    public static final int COORDTYPE_TOPLEFT = 0;
    /**
     * COORDTYPE_TOPLEFT is 0, so an unset int means a top-left origin.
     */
    public static final int COORDTYPE_BOTTOMLEFT = 1;

    // adjustment required for FileNet font sizes
    public static final double FILENET_FONT_SIZE_ADJUSTMENT = 73.;

    // types (used to differentiate object usage)
    public static final int TEMP_ANNOTATION_TYPE_GENERIC = 0; // default
    /**
     * Temporary types for isTemporaryAnnotation. GENERIC (0) is the default, and an item applies
     * to only one temporary type.
     */
    public static final int TEMP_ANNOTATION_TYPE_SEARCHRESULT = 1;
    public static final int TEMP_ANNOTATION_TYPE_SEARCHMARKER = 2;

    // modified status
    public static final int STATUS_NO_CHANGE = 0;
    /**
     * Modified-status codes for setStatus and getStatus. STATUS_NO_CHANGE is 0, so an unset int
     * status reads as unchanged. Whether such items go into a save depends on the filter's flag
     * for including status-unchanged items.
     */
    public static final int STATUS_CHANGED = 1;
    public static final int STATUS_NEW = 2;
    public static final int STATUS_DELETED = 3;

    public static final int REVERSE_ZORDER_LOWEST_VALUE = 0;
    // edit width in pixels
    public static final int editBarWidth = 2;

    /**
     * This utility routine returns a hopefully recognisable string for the name of the annotation type.
     *
     * @return the name of the annotation type
     */
    String getTypeId();

    public String getSignature(jiAnnotationParseHelper parseHelper);

    /**
     * Set the creation date
     *
     * @param dt date to set
     * @param dtStr date string
     * @param ignoreExistingDate whether an existing date is ignored
     */
    void setCreatedDate(java.util.Date dt, String dtStr, boolean ignoreExistingDate);

    /**
     * Set the creation date string.
     *
     * @param s date string to set
     */
    void setCreatedDateString(String s);

    /**
     * Set the creator with the hex id of the creator.
     *
     * @param id the hex id to add
     * @param doesNotPaint true if this annotation does not paint itself on current page
     */
    void setCreatedID(String id, boolean doesNotPaint);

    /**
     * An annotation can have an item security, which is used to control which users can do what.
     *
     * @return the item security
     */
    jiItemSecurity getItemSecurity();

    /**
     * Get the creation date
     * @return the creation date
     */
    java.util.Date getCreatedDate();

    /**
     * Return the parsed payload date string
     * 
     * @return the parsed payload date string
     */
    String getCreatedDateString();

    /**
     * Get the created id
     *
     * @return the id, which may be empty
     */
    String getCreatedId();

    /**
     * getCreatedId can return an empty id, so a non-null result alone does not show that an id
     * exists.
     */
    boolean isHasCreatedId();

    /**
     * Get the tooltip consisting of the user id and the created date.
     *
     * @return the tooltip
     */
    String getToolTip();

    /**
     * Get the tooltip to display for the annotation according to the given scheme.
     * 
     * @param scheme the scheme (e.g. "signature").
     * @param annotationPrevails true if this annotation is overriding other annotations
     * @param parseHelper the parse helper (annotation version)
     * @return the tooltip
     */
    String getDisplayableTooltip(String scheme, boolean annotationPrevails, jiAnnotationParseHelper parseHelper);

    /**
     * Set a custom tooltip for the annotation.
     *
     * @param tooltip the tooltip
     */
    void setCustomToolTip(String tooltip);

    /**
     * Get a custom tooltip for the annotation.
     *
     * @return the tooltip
     */
    String getCustomToolTip();

    /**
     * Get the modification date.
     * @return the modification date
     */
    Date getModifiedDate();

    /**
     * Add a custom property.
     *
     * @param line the property line
     */
    void addCustomProperty(String line);

    /**
     * This method defers the parse of the payload until after the header attributes like dimension are read.
     *
     * @param delayedLines lines to add
     */
    void addDelayedParse(List<String> delayedLines);

    /**
     * Deferred parse of the given lines.
     *
     * @param lines lines to parse
     */
    void addDelayedParse(String lines);

    /**
     * Check the line width. Lines should not be too wide or too thin.
     */
    void checkLineWidth();

    /**
     * Dispatch to the type.
     * @return one of the public draw types.
     */
    int getDrawType();

    /**
     * Set the border property.
     *
     * @param tf the border property value
     */
    void setBorder(boolean tf);

    /**
     * Set the color.
     *
     * @param color the color
     */
    void setColor(Color color);

    /**
     * Set the burn property.
     *
     * @param tf the burn property setting
     */
    void setBurn(boolean tf);

    /**
     * Set the burnable property.
     * @param tf true if the annotation item is burnable.
     */
    void setBurnable(boolean tf);

    /**
     * Set the burnt property.
     *
     * @param tf the burnt property setting
     */
    void setBurnt(boolean tf);

    /**
     * Set the redaction mode for a redaction.
     * @param redactionMode the redaction mode
     */
    void setRedactionMode(int redactionMode);

    /**
     * Set the fill color.
     *
     * @param textColor the fill color
     */
    void setFillColor(Color fillColor);

    /**
     * Set the arrow head size.
     *
     * @param ahead the arrow head size
     */
    void setArrowHeadSize(int ahead);

    /**
     * Set the annotation border width.
     *
     * @param bw the annotation border width.
     */
    void setBorderWidth(int bw);

    /**
     * Set the border color.
     *
     * @param bordercolor the border color.
     */
    void setBorderColor(Color bordercolor);

    /**
     * Set the line transparent property.
     *
     * @param tf the line transparent setting.
     */
    void setLineTransparent(boolean tf);

    /**
     * Set the transparent property.
     *
     * @param tf the transparent property value
     */
    void setTransparent(boolean tf);

    /**
     * Set the rectangular drawing type.
     * @param drawType the draw type.
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     * @exception Exception if parse fails
     */
    void setRectangleDrawType(int drawType, long x, long y, long width, long height) throws Exception;

    /**
     * Set the polygon drawing type.
     *
     * @param drawType the draw type to set
     * @param polygon the polygon
     * @exception Exception if parse fails
     */
    void setPolygonDrawType(int drawType, Polygon polygon) throws Exception;

    /**
     * Set the resolution
     *
     * @param x the x resolution
     * @param y the y resolution
     * @param it the image type
     */
    void setXYResolution(double x, double y, jiImageHeaderInterface.ImageType it);

    /**
     * Set the security model.
     *
     * @param securityModel the security model
     */
    void setSecurityModel(int securityModel);

    /**
     * Set the page number of the annotation.
     *
     * @param pn the page number
     */
    void setPageNumber(int pn);

    /**
     * Set the page range as a string.
     *
     * @param pr the page range details
     */
    void setPageRange(String pr);

    /**
     * Set the item security of the annotation.
     *
     * @param is the item security.
     */
    void setItemSecurity(jiItemSecurity is);

    /**
     * Get the type of the annotation.
     *
     * @return the annotation type
     */
    int getType();

    /**
     * Get the parent docId for an annotation.
     *
     * @return the document id string.
     */
    String getDocId();

    /**
     * Set the status of the annotation.
     *
     * @param s the status
     */
    void setStatus(int s);

    /**
     * Get the value for a custom property.
     * @param property the property to retrieve.
     * @return the value for the property or null if not set.
     */
    String getCustomProperty(String property);

    /**
     * Get actual font height unit.
     *
     * @return the actual font height unit
     */
    int getActualFontHeightUnit();

    /**
     * Simple normalized resolution
     *
     * @return the normalized resolution
     */
    double getNormalisedXResolution();

    /**
     * Set strike through for text.
     *
     * @param strsh the strike through property value
     */
    void setStrikeThrough(boolean strsh);

    /**
     * Get the actual font height.
     *
     * @return the actual font height
     */
    int getActualFontHeight();

    /**
     * Set the text scale from the font height.
     *
     * @param parseHelper the annotation version of the parse helper
     * @param header the image header
     * @param customFontSourceDirectory the custom font source directory
     * @param statusListener the statuslistener for scaling fonts
     * @exception Exception if anything goes wrong.
     * @return the scaled font height in pixels.
     */
    int setTextScaleFromFontHeight(jiAnnotationParseHelper parseHelper, jiImageHeaderInterface header, String customFontSourceDirectory,
            jiStatusListener statusListener) throws Exception;

    /**
     * Set the underline text flag.
     *
     * @param ul the underline value
     */
    void setUnderline(boolean ul);

    /**
     * Set the font type through the jiFontListItem containing details about the font.
     *
     * @param fontType the font type
     */
    void setFontType(jiFontListItem fontType);

    /**
     * Store the font source name.
     * @param name the source font name.
     */
    void setFontSourceName(String name);

    /**
     * Store the original font line.
     *
     * @param fontSpec the font specification
     */
    void setOrigFontSpec(String fontSpec);

    /**
     * Set an annotation label
     *
     * @param label the label
     */
    void setLabel(String label);

    /**
     * Set template annotation.
     *
     * @param tf the template flag
     */
    void setTemplateAnnotation(boolean tf);

    /**
     * Set the scale factor for a stamp.
     *
     * @param scale the scaling factor.
     */
    void setScaleFactor(double scale);

    /**
     * Set keep stamp aspect
     *
     * @param tf the keep aspect flag
     */
    void setKeepStampAspect(boolean tf);

    /**
     * Set whether an annotation is underlay (to be placed behind image)
     *
     * @param underlay true if yes
     */
    void setUnderlay(boolean underlay);

    /**
     * Set the text or image stamp type
     * @param t the STAMP string.
     * @param type the STAMPTYPE number.
     * @param mode the stamp mode.
     * @param s the actual text.
     * @param autorotate the auto rotate setting.
     * @param flip the flip setting.
     * @param isRubberband the rubberband setting.
     * @exception Exception if anything goes wrong.
     */
    void setTextOrImageStampType(String t, int type, int mode, String s,
                                        int x, int y, boolean isRubberband) throws Exception;

    /**
     * Mark the annotation as selectable (or not)
     *
     * @param tf the property value - if true then the annotation can be selected, false implies it can't.
     */
    void setSelectable(boolean tf);

    /**
     * Reports the flag set by setSelectable.
     */
    boolean isSelectable();

    /**
     * Set the select color (only used on selection).
     *
     * @param c the color for selection.
     */
    void setSelectColor(Color c);

    /**
     * Get the select color.
     *
     * @return the select color.
     */
    Color getSelectColor();

    /**
     * Set a selector for the individual annotation.
     *
     * @param selector the selector for the individual annotation.
     */
    void setSelector(String selector);

    /**
     * Get the selector string associated with an annotation.
     *
     * @return the selector string which may be null.
     */
    String getSelector();

    /**
     * Set blankout.
     *
     * @param tf true for blankout.
     */
    void setBlankout(boolean tf);

    /**
     * Set the doc id associated with the annotations.
     *
     * @param docId the doc id.
     */
    void setDocId(String docId);

    /**
     * Sets the parsed details for custom Type
     * @param customDrawType the draw type
     * @param lines the lines read in
     * @throws Exception if parse fails
     */
    void setCustomDrawType(int customDrawType, String[] lines) throws Exception;

    /**
     * Set the hex id associated with the annotation.
     *
     * @param tt the hex id associated with the annotation.
     */
    void setNoteId(String tt);

    /**
     * Set the rotation on load.
     * 
     * @param anx the rotation
     */
    void setRotationOnLoad(int anx);

    /**
     * Set the modified date.
     *
     * @param md the modified date
     * @param mdString the modified date string
     */
    void setModifiedDate(Date md, String mdString);

    /**
     * Set the modified date string.
     *
     * @param mdString the date to set
     */
    void setModifiedDateString(String mdString);

    /**
     * Set note parameters.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the width
     * @param height the height
     * @param text the note text
     * @param expanded the expanded state
     * @throws Exception if parse fails
     */
    void setNoteType(long x, long y, long width, long height, String text, boolean expanded) throws Exception;

    /**
     * Set the arrow position parameters
     * @param x1 the first x coordinate
     * @param y1 the first y coordinate
     * @param x2 the second x coordinate
     * @param y2 the second y coordinate
     * @throws Exception if parse fails
     */
    void setArrowType(long x1, long y1, long x2, long y2) throws Exception;

    /**
     * Set the line position parameters
     *
     * @param x1 the first x coordinate
     * @param y1 the first y coordinate
     * @param x2 the second x coordinate
     * @param y2 the second y coordinate
     * @exception Exception if parse fails
     */
    void setLineType(long x1, long y1, long x2, long y2) throws Exception;

    /**
     * Set the x, y, width and height for a oval
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the width
     * @param height the height
     * @exception Exception if parse fails
     */
    void setOvalType(long x, long y, long width, long height) throws Exception;

    /**
     * Set whether annotation is for rotating page
     *
     * @param tf true if for the page rotation
     */
    void setPageRotationAnnotation(boolean tf);

    /**
     * The second argument has the same name, fwh, as setOrigFontHeight's only argument.
     */
    void setActualFontHeight(int height, int fwh);

    /**
     * Set the "original" font height.
     *
     * @param fwh the font height
     */
    void setOrigFontHeight(int fwh);

    /**
     * The text alignment in the current box.
     *
     * @param aln the alignment
     */
    void setTextAlignment(int aln);

    /**
     * Unlike setTextAlignment's constant set, the EXTENDED_TEXT_ANNOTATION_ALIGN constants include
     * centre (2).
     */
    void setExtendedTextAlignment(int aln);

    void setTextScale(double scale);

    /**
     * Get the font type.
     *
     * @return the font type
     */
    jiFontListItem getFontType();

    /*
     * Set the angle flip.
     */
    void setAngleFlip(boolean a);

    /**
     * The aspect ratio is held as a String, not a number.
     */
    String getAspectRatio();

    void setAspectRatio(String ar);

    /**
     * Two line widths exist. getActualLineWidth gives the rendering width and getLineWidth the
     * received width, and they may differ, so set and read the one that is meant.
     */
    void setLineWidth(int lw);

    void setOrigLineWidth(int lw);

    /**
     * Paired with getCustomId and hasCustomId.
     */
    void setCustomId(String id);

    void setHyperlinkSettings(String line, jiAnnotationParseHelper parseHelper);

    void setAllowTextRubberband(boolean tf);

    void setAllowTextRubberbandHeightAdjust(boolean tf);

    void setTextRectangle(long w, long h);

    void resetOrigTextRectangle();

    void setLoadedFromSource(boolean flag);

    void setForceTextLimit(boolean ftr);

    /**
     * Override the annotation width and height.
     */
    void setOverrideWidthHeight(int width, int height);

    /**
     * Set the tooltip for the annotation.
     *
     * @param text the tooltip for the annotation.
     */
    void setToolTip(String text);

    /**
     * Set the original zOrder for the annotation.
     *
     * @param preEditZOrder the original zOrder
     */
    void setOriginalZOrder(int preEditZOrder);

    /**
     * Read back through getOriginalPageSize. Stored apart from the page size given to
     * setPageSizeOnly.
     */
    void setOriginalPageSize(Dimension origDim);

    /*
     * The page size is typically used for information annotations along with the page number.
     */
    void setPageSizeOnly(Dimension pageDim, int pageNumber);

    /**
     * Kept apart from setStrikeThrough and getStrikeThrough, so the received value and the current
     * one can differ.
     */
    boolean isStrikeThroughReceived();

    void setStrikeThroughReceived(boolean strsh);

    /**
     * The security model.
     *
     * @return the security model
     */
    int getSecurityModel();

    boolean isFNStamp();

    /***************************************************************************************
     * Set the text rotation.
     *
     * @param tRot the rotation value.
     */
    void setTextRotation(int tRot);

    /*******************************************************************************
     * Set the text.
     *
     *
     * @param parseHelper an object with settings for parsing these annotations.
     * @param text the text
     */
    void setText(jiAnnotationParseHelper parseHelper, String text);

    /*******************************************************************************
     * flip specifies the flip mode for a stamp.
     *
     * @param t flip values
     */
    void setFlip(int t);

    /**
     * Burnable, burn and burnt are three separate flags, each with its own setter and getter.
     */
    boolean getBurnable();

    /**
     * Is the annotation item a certain type.
     *
     * @param type the required type
     * @return true if it is the specified type, else false.
     */
    boolean isType(String type);

    /**
     * Is the annotation item a certain type exactly (for the in between types like group and image).
     *
     * @param type the required type
     * @return true if it is the specified type, else false.
     */
    boolean isActualType(String type);

    boolean getBurn();

    /*******************************************************************************
     * Set the hyperlink.
     *
     * @param url hyperlink value
     */
    void setHyperlink(String url);

    /*******************************************************************************
     * Set the invert property.
     *
     * @param t specify whether to invert
     */
    void setInvert(boolean t);

    /**
     * Set the generated hash id.
     *
     * @param id the hash id
     */
    void setHashId(long id);

    /**
     * Width expression defined for annotation
     *
     * @param expr the expression.
     */
    void setWidthExpression(String expr);

    /**
     * Height expression defined for annotation
     *
     * @param expr the expression.
     */
    void setHeightExpression(String expr);

    /**
     * This may hold UNSET_PREEDIT_ZORDER, which is Integer.MIN_VALUE. Test for it before any
     * arithmetic: MIN_VALUE - 1 wraps round to Integer.MAX_VALUE, and an unset order would then
     * compare as the highest.
     */
    int getOriginalZOrder(); // where annotations were received on load

    int getPageNumber(int maxPages);

    boolean hasHyperlinkSettings(jiAnnotationParseHelper parseHelper);

    String getPageRangeAsString();

    boolean isDrawableType();

    /**
     * Set the z order for the annotation.
     *
     * @param z order of annotation.
     */
    void setZOrder(int z);

    /**
     * The modified status.
     *
     * @return the status
     */
    int getStatus();

    boolean isJustCreated();

    boolean isValidSaveAnnotation();

    /**
     * Each permission check takes a user and an inContext flag. isCanSave instead takes a save
     * limit, a view mode flag and the parse helper.
     */
    boolean isCanDisplay(String user, boolean inContext);

    boolean isCanEdit(String user, boolean inContext);

    boolean isCanDelete(String user, boolean inContext);

    boolean isCanPrint(String user, boolean inContext);

    boolean isCanSave(boolean limitsave, boolean viewMode, jiAnnotationParseHelper parseHelper);

    boolean getBurnt();

    /**
     * getId and getHashId are separate values. Only the hash id has a setter, setHashId.
     */
    long getId();

    long getHashId();

    /**
     * Release the resources held by the item.
     */
    void releaseResources();

    boolean isBorder();

    boolean getUnderline();

    /**
     * Whether the item text is italic.
     *
     * @return an italic value
     */
    boolean isItalic();

    /**
     * Get the second corner point.
     *
     * @return the second corner point.
     */
    jiPoint getXY2();

    /**
     * Return the polygon associated with the item.
     *
     * @return the polygon.
     */
    jiPolygon getPolygon();

    /**
     * Both radii are set together through setRadiusWH.
     */
    long getRadiusW();

    /**
     * There are three bounds accessors: this one, getRectangle(boolean adjust), which may adjust
     * for the border, and getItemBounds.
     */
    jiRectangle getRectangle();

    /*******************************************************************************
     * Set the rotation.
     *
     * @param angle the rotation angle.
     */
    void setRotation(int angle);

    jiRectangle getItemBounds();

    long getRadiusH();

    /**
     * This defines the rotation value of the item.
     *
     * @return the rotation value.
     */
    int getRotation();

    /**
     * Get the rotation value of the text.
     *
     * @return the text rotation value
     */
    int getTextRotation();

    jiPoint getXY();

    int getOrigFontHeight();

    boolean isNewFont();

    /**
     *
     * @return the modified date string.
     */
    String getModifiedDateString();

    /**
     * Get the modified id.
     *
     * @return the modified id.
     */
    String getModifiedId();

    /**
     * Counterpart of isHasCreatedId for the modifier.
     */
    boolean isHasModifiedId();

    /**
     * Get custom properties.
     *
     * @return the custom properties
     */
    String[] getCustomProperties();

    /**
     * Remove custom properties.
     */
    void removeCustomProperties();

    Dimension getPageSize();

    boolean isHasPageSize();

    boolean isInvert();

    int getFlip();

    boolean isBlankout();

    String getCustomId();

    boolean hasCustomId();

    String getActualFontSpec();

    String getOrigFontSpec();

    jiDimension getTextBorderDimension();

    String getFontSourceName();

    /**
     * Reports if this annotation item is an angle.
     *
     * @return true if the item is an angle.
     */
    boolean isAngle();

    /**
     * Reports if this annotation item is a ruler.
     *
     * @return true if the item is a ruler.
     */
    boolean isRuler();

    boolean hasAspectRatio();

    boolean hasHyperlink();

    boolean hasToolTip();

    boolean hasLabel();

    /**
     * get the annotation label
     *
     * @return return the label
     */
    String getLabel();

    String getHyperlink(jiAnnotationParseHelper parseHelper);

    /**
     * Method dispatch for retrieving integer line width of item. Note this is the "rendering" line width which may differ from the
     * original line width.
     *
     * @return the line width.
     */
    int getActualLineWidth();

    /**
     * Method dispatch for retrieving integer line width of item. Note this is the received line width.
     *
     * @return the line width.
     */
    int getLineWidth();

    /**
     * DEFAULT_FILLED is false.
     */
    boolean isFilled();

    boolean isSizeOK();

    int getZOrder();

    boolean isTemplate();

    boolean isAnnotationValid();

    /**
     * Get original custom lines if there are any.
     *
     * @return Original custom lines
     */
    String[] getCustomLines();

    /**
     * Get document lines.
     *
     * @return the document lines.
     */
    String[] getDocumentLines();

    /**
     * Simple normalized resolution
     *
     * @return the normalized resolution
     */
    double getNormalisedYResolution();

    /**
     * A multiplier of the default head size. DEFAULT_ARROW_HEAD_SIZE is 1.
     */
    int getArrowHeadSize();

    /**
     * Get the fill color.
     *
     * @return the color
     */
    Color getFillColor();

    Dimension getOriginalPageSize();

    boolean isAllowTextRubberbandForSave();

    /**
     * Method dispatch for retrieving the text height from the text rubberband.
     *
     * @return the height (for the rubber band).
     */
    long getTextBorderHeight();

    /**
     * Method dispatch for retrieving the text width from the text rubberband.
     *
     * @return the width.
     */
    long getTextBorderWidth();

    boolean isLineTransparent();

    boolean getStrikeThrough();

    Color getBorderColor();

    int getBorderWidth();

    int getTextAlignment();

    int getExtendedTextAlignment();

    String getText();

    boolean isNoteRectangular();

    String getNoteId();

    boolean isKeepStampAspect();

    boolean isUnderlay();

    /**
     * get the color.
     *
     * @return the color
     */
    Color getColor();

    boolean isTransparent();

    /*******************************************************************************
     * Get the redaction mode for a redaction.
     *
     * @return the redaction mode
     */
    int getRedactionMode();

    /**
     * Get the angle flip.
     *
     * @return true if the angle is flipped
     */
    boolean isAngleFlip();

    /**
     * A double, so fractional stamp scales are kept.
     */
    double getScaleFactor();

    /**
     * Returns the bounds of the items rectangle.
     *
     * @param adjust if true then the rectangle is adjusted for border etc.
     * @return the rectangle
     */
    jiRectangle getRectangle(boolean adjust);

    /**
     * Return the equivalent image page font height for the item.
     *
     * @param statusListener the status listener
     * @param parseHelper the parse helper (annotation version)
     * @return the font height
     */
    int getImageFontHeight(jiAnnotationParseHelper parseHelper, jiStatusListener statusListener);

    /**
     * Positions and sizes are long, while java.awt.Rectangle and Point hold int. A narrowing (int)
     * cast keeps only the low 32 bits, so 4294967301 (2^32 + 5) becomes 5 instead of failing.
     */
    long getX2();

    long getY2();

    long getX();

    long getY();

    /**
     * setXY sets the first corner and setXY2 the second. Both are read back through getXY and
     * getXY2.
     */
    void setXY(long x, long y);

    void setXY2(long x2, long y2);

    long getWidth();

    long getHeight();

    void setWidth(long width);

    void setHeight(long height);

    /**
     * Set the x, y, width and height of the item.
     *
     * @param x startX value
     * @param y startY value
     * @param width width value
     * @param height height value
     */
    void setRectangle(long x, long y, long width, long height);

    /**
     * Set the polygon.
     *
     * @param polygon the polygon
     */
    void setPoly(jiPolygon polygon);

    /**
     * Set the width and height radius.
     *
     * @param radiusw the w radius
     * @param radiush the h radius
     */
    void setRadiusWH(long radiusw, long radiush);

    void setTextCropped(boolean tf);

    /**
     * Set the attachment id associated with the annotation.
     *
     * @param attachmentId the id to set
     */
    void setAttachmentId(String attachmentId);

    /**
     * Get the attachment id.
     *
     * @return the attachment id, which is potentially empty or null.
     */
    String getAttachmentId();

    /**
     * Is the annotation for the given attachment id.
     *
     * @param requiredAttachmentId the required attachment id
     * @return true if it is
     */
    boolean isForAttachment(String requiredAttachmentId);

    /**
     * Get the font resource associated with the item.
     *
     * @param parseHelper the parse helper (annotation version)
     * @return the jiFontResource
     */
    jiFontResource getFontResource(jiAnnotationParseHelper parseHelper);

    /**
     * Get the font resource associated with the item with a given font type, which may be null.
     *
     * @param theRequiredFontType the font item for the required font
     * @param statusListener the status listener
     * @param parseHelper the parse helper (annotation version)
     * @return the jiFontResource
     */
    jiFontResource getFont(jiAnnotationParseHelper parseHelper, jiFontListItem theRequiredFontType, jiStatusListener statusListener);

    /**
     * Pairs with setTextScale, and with setTextScaleFromFontHeight, which returns the scaled
     * height in pixels.
     */
    double getTextScale();

    /**
     * Returns true if the item does not contain any data that came from a previous parse.
     *
     * @return unparsed status
     */
    boolean isUnparsedAnnotation();

    /**
     * source takes the same int as setSource. sourceName is passed as a separate string.
     */
    void finishParse(jiAnnotationParseHelper parseHelper, jiStatusListener statusListener, int source, String sourceName);

    int getSource();

    void setSource(int source);

    boolean isAllowTextRubberband();

    boolean isAllowTextRubberbandHeightAdjust();

    /**
     * Save the text rubberband.
     */
    void saveTextRubberBand();

    /**
     * Returns a copy of the item.
     *
     * @param parseHelper the parse helper (annotation version)
     * @return the copy.
     */
    jiAnnotationItem getCopy(jiAnnotationParseHelper parseHelper);

    /**
     * This is used when items are copied, to tag the copied items.
     */
    void copyIgnoresZOrder();

    /**
     * This method is called on items returned by getCopy and sets all of the properties of the object.
     *
     * @param annot the item to copy the properties from.
     * @param parseHelper the parse helper (annotation version)
     */
    void copyProperties(jiAnnotationItem annot, jiAnnotationParseHelper parseHelper);

    boolean isPageRotationAnnotation();

    boolean isDocumentPagePropertiesSet();

    /**
     * This returns java.awt.Point with int fields, unlike the long-based getX and getY. A position
     * outside the int range does not survive the conversion.
     */
    Point getLocation();

    /**
     * Allow a filter implementation to recognise text resource items.
     *
     * @return true if the item is a text resource
     */
    boolean isTextResource();

    /**
     * Get the value of the property with the given custom line.
     *
     * @param propName a property name
     * @return the property value.
     */
    String getCustomLine(String propName);

    /**
     * Set the string array as the custom lines.
     *
     * @param customLines the custom lines to set.
     */
    void replaceCustomLines(String[] customLines) throws Exception;

    /**
     * Check whether the item is solid.
     *
     * @return solid status
     */
    boolean isSolid();

    /**
     * Get temporary type of annotation
     *
     * @param tempType one of the types for TEMP_ANNOTATION_TYPE_XYZ constants
     * @return the temporary status for the one temporary type the item can apply to
     */
    boolean isTemporaryAnnotation(int tempType);

    /**
     * Whether the item needs saving.
     *
     * @param parseHelper the parse helper (annotation version)
     * @return true if the item needs saving
     */
    boolean needsSavingStatus(jiAnnotationParseHelper parseHelper);

    /******************************************************************************
     * Whether the page set is available.
     * 
     * @return true if the pageset item is available.
     */
    boolean isPageSetAvailable();

    /**
     * Set the page URL.
     *
     * @param url the page URL
     */
    void setPageURL(String url);

    String getPageURL();
}
