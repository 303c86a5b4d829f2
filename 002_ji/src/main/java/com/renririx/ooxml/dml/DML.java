/*
 * Collects, as string constants, the XML namespace URIs, element local names, attribute names and
 * enumerated attribute values of Office Open XML DrawingML for drawings, pictures, shapes, text
 * bodies, tables and charts, so other code can name XML nodes without literal strings. Members
 * carry no state and are public static final, so they are read as DML.NAME with no instance
 * needed. Each String member is a compile-time constant that javac copies into every class reading
 * it, so a changed value only reaches callers once they are recompiled. Several names share one
 * string, which matters wherever these constants are compared or used together as switch labels.
 */
package com.renririx.ooxml.dml;

public class DML {

	public DML() {
	}

	/**
	 * XML Namespaces compares namespace names as exact character strings, so these URIs must stay
	 * exactly as written; this one is the WordprocessingML drawing namespace that holds the inline
	 * and anchor wrappers and their extent, effectExtent, docPr, position and wrap children.
	 */
	public static final String NS_DML = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
	/**
	 * The main DrawingML namespace, home of graphic and graphicData and of the shared shape, fill,
	 * line, colour, transform and text-body elements named further down.
	 */
	public static final String NS_GRAPHIC = "http://schemas.openxmlformats.org/drawingml/2006/main";
	/**
	 * Namespace of the pic element carried inside a picture's graphicData; the picture's nvPicPr,
	 * blipFill and spPr children belong with it.
	 */
	public static final String NS_GRAPHIC_DATA = "http://schemas.openxmlformats.org/drawingml/2006/picture";
	/**
	 * Relationship attributes such as embed live in this namespace; their values are relationship
	 * ids resolved through the part's relationships, not file paths.
	 */
	public static final String NS_RELATIONSHIP = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	/**
	 * The table, OLE, chart and diagram URIs are namespaces of content that graphicData can wrap,
	 * so the kind of graphic follows from the namespace of graphicData's child; the OLE one sits
	 * under presentationml rather than drawingml.
	 */
	public static final String NS_GRAPHIC_TABLE = "http://schemas.openxmlformats.org/drawingml/2006/table";
	public static final String NS_GRAPHIC_OLE = "http://schemas.openxmlformats.org/presentationml/2006/ole";
	public static final String NS_GRAPHIC_CHART = "http://schemas.openxmlformats.org/drawingml/2006/chart";
	public static final String NS_GRAPHIC_DIAGRAM = "http://schemas.openxmlformats.org/drawingml/2006/diagram";

	/**
	 * Non-visual blocks share one pattern: an outer nv...Pr element holding the common cNvPr plus
	 * a kind-specific cNv...Pr, here for a plain shape; the picture, group and connector pairs
	 * below repeat it.
	 */
	public static final String TAG_NON_VISUAL_SHAPE_PROPERTIES = "nvSpPr";
	public static final String TAG_NON_VISUAL_SHAPE_DRAWING_PROPERTIES = "cNvSpPr";

	public static final String TAG_NON_VISUAL_PICTURE_PROPERTIES = "nvPicPr";
	public static final String TAG_NON_VISUAL_PICTURE_DRAWING_PROPERTIES = "cNvPicPr";

	public static final String TAG_NON_VISUAL_GROUP_PROPERTIES = "nvGrpSpPr";
	public static final String TAG_NON_VISUAL_GROUP_DRAWING_PROPERTIES = "cNvGrpSpPr";

	public static final String TAG_NON_VISUAL_CONNECTION_SHAPE_PROPERTIES = "nvCxnSpPr";
	public static final String TAG_NON_VISUAL_CONNECTION_SHAPE_DRAWING_PROPERTIES = "cNvCxnSpPr";

	/**
	 * cNvPr is the child common to all four non-visual blocks; the hidden and name attributes
	 * below are read from it.
	 */
	public static final String TAG_NON_VISUAL_DRAWING_PROPERTIES = "cNvPr";

	/**
	 * Shapes and pictures keep geometry, fill and outline in spPr, while a group keeps its
	 * transform and fill in grpSpPr instead.
	 */
	public static final String TAG_SHAPE_PROPERTIES = "spPr";
	public static final String TAG_GROUP_PROPERTIES = "grpSpPr";

	/**
	 * Holds the same string as TAG_CHART_STYLE, so a "style" element is only told apart by its
	 * namespace or parent.
	 */
	public static final String TAG_SHAPE_STYLE = "style";

	public static final String ATTRIBUTE_HIDDEN = "hidden";
	/**
	 * Same string as ATTRIBUTE_GUIDE_NAME, which is used on shape guides.
	 */
	public static final String ATTRIBUTE_NAME = "name";

	/**
	 * In DrawingML, cap and w below are attributes of this ln element; the width counts in EMUs,
	 * where 12700 EMUs make one point, and "w" is also held by ATTRIBUTE_ARROW_WIDTH,
	 * ATTRIBUTE_PATH_WIDTH and ATTRIBUTE_TABLE_ROW_HEIGHT's neighbour ATTRIBUTE_PATH_WIDTH's
	 * sibling constants.
	 */
	public static final String TAG_OUTLINE = "ln";

	public static final String TAG_LINE_ENDING_CAP_TYPE = "cap";
	public static final String TAG_LINE_WIDTH = "w";

	/**
	 * An inline drawing sits in the text line like a character and takes only the distance
	 * attributes, while an anchor floats and adds simplePos, positionH, positionV, a wrap element,
	 * behindDoc and relativeHeight.
	 */
	public static final String TAG_INLINE = "inline";

	public static final String TAG_ANCHOR = "anchor";

	/**
	 * docPr carries the drawing's id, name and description inside the Word wrapper.
	 */
	public static final String TAG_DOC_PROP = "docPr";

	/**
	 * Pictures nest as graphic, then graphicData, then pic; the namespace of graphicData's child
	 * decides which of the NS_GRAPHIC_* kinds is present.
	 */
	public static final String TAG_DRAWING_GRAPHIC = "graphic";
	public static final String TAG_DRAWING_GRAPHIC_DATA = "graphicData";
	public static final String TAG_DRAWING_PIC = "pic";

	/**
	 * Local name of the Word drawing canvas element that groups several shapes on one surface.
	 */
	public static final String TAG_WORD_CONVAS = "wpc";

	/**
	 * blipFill wraps a blip, whose embed attribute names the image relationship, and may hold
	 * srcRect for cropping; gradFill holds a gsLst of gs stops and then either lin or path.
	 */
	public static final String TAG_BLIP_FILL = "blipFill";
	public static final String TAG_GRADIENT_FILL = "gradFill";
	public static final String TAG_BLIP = "blip";
	public static final String TAG_GRAY_SCALE = "grayscl";
	public static final String TAG_SOURCE_RECT = "srcRect";
	/**
	 * A gs pos counts thousandths of a percent, so 50000 marks the middle of the gradient; lin's
	 * ang counts 60,000ths of a degree, so 5400000 runs the gradient at 90 degrees.
	 */
	public static final String TAG_GRADIENT_STOP_LIST = "gsLst";
	public static final String TAG_GRADIENT_STOP = "gs";
	public static final String TAG_LINEAR_GRADIENT = "lin";
	/**
	 * Same string as TAG_SHAPE_PATH: inside gradFill it names the path gradient, inside pathLst a
	 * geometry path.
	 */
	public static final String TAG_PATH_GRADIENT = "path";

	public static final String TAG_TEXT_SHAPE = "txSp";
	public static final String TAG_TEXT_BODY = "txBody";
	public static final String TAG_TEXT_TRANSFORM = "txXfrm";

	/**
	 * anchorCtr and horzOverflow are attributes of bodyPr.
	 */
	public static final String ATTRIBUTE_ANCHOR_CTR = "anchorCtr";
	public static final String ATTRIBUTE_HORIZONTAL_OVER_FLOW = "horzOverflow";

	/**
	 * cmpd on ln takes one of the VALUE_LINE_TYPE_* strings below.
	 */
	public static final String ATTRIBUTE_LINE_TYPE = "cmpd";

	/**
	 * distT, distB, distL and distR give the gap in EMUs between the drawing and surrounding text,
	 * on both inline and anchor.
	 */
	public static final String ATTRIBUTE_DIST_T = "distT";
	public static final String ATTRIBUTE_DIST_B = "distB";
	public static final String ATTRIBUTE_DIST_L = "distL";
	public static final String ATTRIBUTE_DIST_R = "distR";

	/**
	 * "simplePos" is both an anchor attribute and, as TAG_DRAWING_ANCHOR_SIMPLE_POS, a child
	 * element with x and y; when the attribute is true the child's coordinates place the drawing
	 * and positionH and positionV are not used.
	 */
	public static final String ATTRIBUTE_SIMPLE_POS = "simplePos";
	public static final String ATTRIBUTE_BEHIND_DOC = "behindDoc";
	/**
	 * behindDoc places the drawing behind the text; relativeHeight orders overlapping anchors, a
	 * higher value drawn above a lower one.
	 */
	public static final String ATTRIBUTE_RELATIVE_HIEGHT = "relativeHeight";

	public static final String TAG_DRAWING_ANCHOR_SIMPLE_POS = "simplePos";
	public static final String ATTRIBUTE_x = "x";
	public static final String ATTRIBUTE_y = "y";

	/**
	 * positionH and positionV each take relativeFrom and exactly one child, either posOffset in
	 * EMUs or align with an alignment value.
	 */
	public static final String TAG_DRAWING_ANCHOR_POSITION_H = "positionH";
	public static final String TAG_DRAWING_ANCHOR_POSITION_V = "positionV";

	public static final String ATTRIBUTE_RELATIVE_FROM = "relativeFrom";
	public static final String ATTRIBUTE_EMBED = "embed";

	/**
	 * margin and page serve both axes; column, character, leftMargin and rightMargin serve
	 * positionH, and insideMargin and outsideMargin serve both.
	 */
	public static final String VALUE_RELATIVE_FROM_MARGIN = "margin";
	public static final String VALUE_RELATIVE_FROM_PAGE = "page";
	public static final String VALUE_RELATIVE_FROM_COLUMN = "column";
	public static final String VALUE_RELATIVE_FROM_CHARACTER = "character";

	public static final String VALUE_RELATIVE_FROM_LEFT_MARGIN = "leftMargin";
	public static final String VALUE_RELATIVE_FROM_RIGHT_MARGIN = "rightMargin";
	public static final String VALUE_RELATIVE_FROM_INSIDE_MARGIN = "insideMargin";
	public static final String VALUE_RELATIVE_FROM_OUTSIDE_MARGIN = "outsideMargin";

	/**
	 * paragraph, line, topMargin and bottomMargin are valid only for positionV.
	 */
	public static final String VALUE_RELATIVE_FROM_PARAGRAPH = "paragraph";
	public static final String VALUE_RELATIVE_FROM_LINE = "line";

	public static final String VALUE_RELATIVE_FROM_TOP_MARGIN = "topMargin";
	public static final String VALUE_RELATIVE_FROM_BOTTOM_MARGIN = "bottomMargin";

	/**
	 * "none" is also VALUE_ARROW_HEAD_NONE and VALUE_FLIP_NONE.
	 */
	public static final String VALUE_NONE = "none";

	public static final String TAG_DRAWING_ANCHOR_POSITION_POS_OFF_SET = "posOffset";
	public static final String TAG_DRAWING_ANCHOR_POSITION_ALIGN = "align";

	/**
	 * center, inside and outside suit both align axes; top and bottom only the vertical one, left
	 * and right only the horizontal one.
	 */
	public static final String VALUE_ALIGN_CENTER = "center";
	public static final String VALUE_ALIGN_INSIDE = "inside";
	public static final String VALUE_ALIGN_OUTSIDE = "outside";

	public static final String VALUE_V_ALIGN_BOTTOM = "bottom";
	public static final String VALUE_V_ALIGN_TOP = "top";

	public static final String VALUE_H_ALIGN_LEFT = "left";
	public static final String VALUE_H_ALIGN_RIGHT = "right";

	/**
	 * Values of the ln cap attribute for flat, round and square line ends.
	 */
	public static final String VALUE_END_CAP_FLAT = "flat";
	public static final String VALUE_END_CAP_ROUND = "rnd";
	public static final String VALUE_END_CAP_SQAURE = "sq";

	/**
	 * Values of the cmpd attribute for single, double, thick-thin, thin-thick and triple lines.
	 */
	public static final String VALUE_LINE_TYPE_SINGLE = "sng";
	public static final String VALUE_LINE_TYPE_DOUBLE = "dbl";
	public static final String VALUE_LINE_TYPE_THICK_THIN = "thickThin";
	public static final String VALUE_LINE_TYPE_THIN_THICK = "thinThick";
	public static final String VALUE_LINE_TYPE_TRIPLE = "tri";

	/**
	 * Same string as TAG_RECT; here it is a prst value naming the preset rectangle, there an
	 * element of custom geometry that bounds the text.
	 */
	public static final String VALUE_PRESET_RECT = "rect";

	/**
	 * dpi and rotWithShape appear on blipFill, rotWithShape also on gradFill; flip belongs to a
	 * picture fill's tile element and takes the VALUE_FLIP_* strings.
	 */
	public static final String ATTRIBUTE_DPI = "dpi";
	public static final String ATTRIBUTE_ROT_WITH_SHAPE = "rotWithShape";
	public static final String ATTRIBUTE_TILE_FLIP = "flip";
	public static final String ATTRIBUTE_GRADIENT_STOP_POS = "pos";
	public static final String ATTRIBUTE_GRADIENT_ANGLE = "ang";
	public static final String ATTRIBUTE_GRADIENT_SCALED = "scaled";

	/**
	 * round, bevel and miter are child elements of ln; at most one of them sets the line join.
	 */
	public static final String TAG_LINE_JOIN_ROUND = "round";
	public static final String TAG_LINE_JOIN_BEVEL = "bevel";
	public static final String TAG_LINE_JOIN_MITER = "miter";

	/**
	 * headEnd and tailEnd mark the two ends of a line; each takes type, len and w from the arrow
	 * value sets below.
	 */
	public static final String TAG_HEAD_END = "headEnd";
	public static final String TAG_TAIL_END = "tailEnd";

	public static final String ATTRIBUTE_ARROW_TYPE = "type";
	public static final String ATTRIBUTE_ARROW_LENGTH = "len";
	public static final String ATTRIBUTE_ARROW_WIDTH = "w";

	public static final String VALUE_ARROW_HEAD_NONE = "none";
	public static final String VALUE_ARROW_HEAD_TRIANGLE = "triangle";
	public static final String VALUE_ARROW_HEAD_OPEN = "arrow";
	public static final String VALUE_ARROW_HEAD_DIAMOND = "diamond";
	public static final String VALUE_ARROW_HEAD_OVAL = "oval";
	public static final String VALUE_ARROW_HEAD_STEALTH = "stealth";

	/**
	 * Length and width share the strings lg, med and sm, so a value alone does not say which
	 * attribute it came from.
	 */
	public static final String VALUE_ARROW_HEAD_LENGTH_LARGE = "lg";
	public static final String VALUE_ARROW_HEAD_LENGTH_MEDIUM = "med";
	public static final String VALUE_ARROW_HEAD_LENGTH_SMALL = "sm";

	public static final String VALUE_ARROW_HEAD_WIDTH_LARGE = "lg";
	public static final String VALUE_ARROW_HEAD_WIDTH_MEDIUM = "med";
	public static final String VALUE_ARROW_HEAD_WIDTH_SMALL = "sm";

	/**
	 * noFill and solidFill join gradFill and blipFill as the fill choices of spPr or ln; solidFill
	 * holds one of the colour elements.
	 */
	public static final String TAG_NO_FILL = "noFill";
	public static final String TAG_SOLID_FILL = "solidFill";

	/**
	 * A shape has either prstGeom, naming its preset through prst, or custGeom, built from the
	 * avLst, gdLst, pathLst and rect elements below.
	 */
	public static final String TAG_PRESET_GEOMETRY = "prstGeom";
	public static final String TAG_CUSTOM_GEOMETRY = "custGeom";

	/**
	 * prstDash takes a val from the VAL_DASH_STYLE_* set at the end of the class.
	 */
	public static final String TAG_PRESET_DASH = "prstDash";

	public static final String TAG_ADJUST_VALUES_LIST = "avLst";

	public static final String TAG_GUIDES_LIST = "gdLst";

	public static final String TAG_SHAPE_GUIDE = "gd";

	/**
	 * pathLst holds path elements whose w and h set the path's own coordinate space and whose fill
	 * and stroke attributes can turn filling or outlining off; points are pt elements with x and
	 * y.
	 */
	public static final String TAG_SHAPE_PATHS_LIST = "pathLst";

	public static final String TAG_SHAPE_PATH = "path";

	public static final String TAG_PATH_POINT = "pt";

	public static final String TAG_RECT = "rect";

	public static final String ATTRIBUTE_GUIDE_NAME = "name";
	public static final String ATTRIBUTE_GUIDE_FORMULA = "fmla";

	public static final String ATTRIBUTE_PATH_FILL = "fill";
	public static final String ATTRIBUTE_PATH_STROKE = "stroke";
	public static final String ATTRIBUTE_PATH_WIDTH = "w";
	public static final String ATTRIBUTE_PATH_HEIGHT = "h";

	/**
	 * custDash holds ds stops, each with d for the dash and sp for the gap after it, both in
	 * thousandths of a percent of line width, so d=300000 draws a dash three widths long.
	 */
	public static final String TAG_CUSTOM_DASH = "custDash";

	public static final String TAG_DASH_STOP = "ds";
	public static final String TAG_DASH_LENGTH = "d";
	public static final String TAG_DASH_SPACE_LENGTH = "sp";

	/**
	 * xfrm holds off and ext for position and size; a group's xfrm adds chOff and chExt, the frame
	 * its children's coordinates are given in, so a child at chOff maps onto off.
	 */
	public static final String TAG_OFFSET = "off";
	/**
	 * "ext" is also TAG_EXTENSION, the extension element under extLst.
	 */
	public static final String TAG_EXTENT = "ext";
	public static final String TAG_CHILD_OFFSET = "chOff";
	public static final String TAG_CHILD_EXTENT = "chExt";
	public static final String TAG_TRANSFORM = "xfrm";
	/**
	 * The five colour elements are alternatives; srgbClr's val is six hex digits such as FF0000,
	 * scrgbClr gives channels as percentages, and hslClr uses hue, sat and lum.
	 */
	public static final String TAG_PRESET_COLOR = "prstClr";
	public static final String TAG_SCHEME_COLOR = "schemeClr";
	public static final String TAG_RGB_COLOR_PERCENTAGE = "scrgbClr";
	public static final String TAG_RGB_COLOR_HEX = "srgbClr";
	public static final String TAG_HSL_COLOR = "hslClr";

	/**
	 * Transform children of a colour element, each with a val in thousandths of a percent; lumMod
	 * 75000 keeps three quarters of the luminance and alpha 50000 leaves the colour half opaque.
	 */
	public static final String TAG_COLOR_RED = "red";
	public static final String TAG_COLOR_GREEN = "green";
	public static final String TAG_COLOR_BLUE = "blue";
	public static final String TAG_COLOR_ALPHA = "alpha";
	public static final String TAG_COLOR_SHADE = "shade";
	public static final String TAG_COLOR_TINT = "tint";
	public static final String TAG_COLOR_LUMMOD = "lumMod";

	/**
	 * lnSpc, spcBef and spcAft each hold either spcPts or spcPct; spcPts counts hundredths of a
	 * point, so 1200 is 12 points, and spcPct thousandths of a percent, so 150000 is one and a
	 * half lines.
	 */
	public static final String TAG_LINE_SPACE = "lnSpc";
	public static final String TAG_SPACE_AFTER = "spcAft";
	public static final String TAG_SPACE_BEFORE = "spcBef";
	public static final String TAG_TAB_LIST = "tabLst";
	public static final String TAG_TAB = "tab";

	public static final String TAG_SPACE_POINT = "spcPts";
	public static final String TAG_SPACE_PERCENT = "spcPct";

	/**
	 * "p" and "pPr" here share strings with TAG_DRAWING_PARAGRAPH, TAG_CHART_TITLE_PARAGRAPH and
	 * TAG_DRAWING_PARAGRAPH_PROPERTIES.
	 */
	public static final String TAG_DEFAULT_PARAGRAPH_PROPERTIES = "defPPr";
	public static final String TAG_TEXT_PROP = "txPr";
	public static final String TAG_AXIS_PARAGRAPH = "p";
	public static final String TAG_AXIS_PARAGRAPH_PROP = "pPr";

	/**
	 * defRPr holds latin, ea and cs fonts, each naming its font through typeface, plus optional
	 * highlight and hlinkClick children.
	 */
	public static final String TAG_DEFAULT_RUN_PROPERTIES = "defRPr";
	public static final String TAG_LATIN_FONT = "latin";
	public static final String TAG_TEXT_HIGHLIGHT = "highlight";
	public static final String TAG_HlINKCLICK = "hlinkClick";
	public static final String TAG_COMPLEX_SCRIPT_FONT = "cs";
	public static final String TAG_EAST_ASIAN_FONT = "ea";

	/**
	 * rPr has the same string as TAG_CHART_TEXT_RUN_PROP.
	 */
	public static final String TAG_DRAWING_RUN_PROPERTIES = "rPr";
	public static final String TAG_DRAWING_PARAGRAPH_PROPERTIES = "pPr";
	public static final String TAG_DRAWING_LIST_STYLE = "lstStyle";

	/**
	 * bodyPr holds at most one of noAutofit, normAutofit and spAutoFit; normAutofit may carry
	 * fontScale and lnSpcReduction.
	 */
	public static final String TAG_TEXT_BODY_PROPERTIES = "bodyPr";
	public static final String TAG_NO_AUTO_FIT = "noAutofit";
	public static final String TAG_NORMAL_AUTO_FIT = "normAutofit";
	public static final String TAG_SHAPE_AUTO_FIT = "spAutoFit";

	public static final String TAG_DRAWING_PARAGRAPH = "p";

	/**
	 * Values of bodyPr's vert attribute; horz is ordinary horizontal flow and the others turn or
	 * stack the text.
	 */
	public static final String ATTRIBUTE_VERT = "vert";

	public static final String VALUE_TEXT_VERT_EAST = "eaVert";
	public static final String VALUE_TEXT_HORZ = "horz";
	public static final String VALUE_TEXT_VERT_MONGOLIAN = "mongolianVert";
	public static final String VALUE_TEXT_VERT = "vert";
	public static final String VALUE_TEXT_VERT_270 = "vert270";
	public static final String VALUE_TEXT_VERT_WORDART = "wordArtVert";
	public static final String VALUE_TEXT_VERT_WORDART_RTL = "wordArtVertRtl";

	/**
	 * A text paragraph holds runs, breaks and fields, and may end with endParaRPr for the
	 * properties of its final mark.
	 */
	public static final String TAG_TEXT_RUN = "r";
	public static final String TAG_LINE_BREAK = "br";
	public static final String TAG_TEXT_FIELD = "fld";
	public static final String TAG_ENDPARARPR = "endParaRPr";

	/**
	 * A field's type attribute, where slidenum yields the slide number.
	 */
	public static final String ATTRIBUTE_FIELD_TYPE = "type";
	public static final String ATTRIBUTE_SLIDE_NO = "slidenum";

	/**
	 * Bullet settings form four groups, each holding one choice: buChar, buAutoNum, buBlip or
	 * buNone for the symbol; buSzPts, buSzPct or buSzTx for size; buClr or buClrTx for colour;
	 * buFont or buFontTx for the font.
	 */
	public static final String TAG_DRAWING_BULLET_CHARACTER = "buChar";
	public static final String TAG_DRAWING_BULLET_AUTO_NUMBERING = "buAutoNum";
	public static final String TAG_DRAWING_BULLET_PICTURE = "buBlip";
	public static final String TAG_DRAWING_BULLET_SIZEE_POINT = "buSzPts";
	public static final String TAG_DRAWING_BULLET_SIZEE_PERCENTAGE = "buSzPct";
	public static final String TAG_DRAWING_BULLET_FONT = "buFont";
	public static final String TAG_DRAWING_BULLET_COLOR = "buClr";
	public static final String TAG_DRAWING_BULLET_NONE = "buNone";
	public static final String TAG_DRAWING_BULLET_FOLLOW_FONT = "buFontTx";
	public static final String TAG_DRAWING_BULLET_FOLLOW_SIZE = "buSzTx";
	public static final String TAG_DRAWING_BULLET_FOLLOW_COLOR = "buClrTx";

	public static final String TAG_DRAWING_FONT = "font";

	/**
	 * Same string as TAG_FONT_STYLE_REF.
	 */
	public static final String TAG_DRAWING_FONT_REFERANCE = "fontRef";

	/**
	 * A table nests as tbl, then tblGrid with one gridCol per column, then tr rows with h, then tc
	 * cells; a cell spanning columns carries gridSpan and the cells it covers carry hMerge, while
	 * rowSpan and vMerge do the same across rows.
	 */
	public static final String TAG_DRAWING_TABLE = "tbl";
	public static final String TAG_DRAWING_TABLE_PROPERTIES = "tblPr";
	public static final String TAG_DRAWING_TABLE_WIDTH = "tblW";
	public static final String TAG_DRAWING_TABLE_JUSTIFICATION = "jc";
	public static final String TAG_DRAWING_TABLE_INDENT = "tblInd";
	public static final String TAG_DRAWING_TABLE_GRID = "tblGrid";
	public static final String TAG_DRAWING_TABLE_GRID_COLUMN = "gridCol";
	public static final String TAG_DRAWING_TABLE_STYLE_ID = "tableStyleId";
	public static final String TAG_DRAWING_TABLE_STYLE = "tblStyle";
	public static final String TAG_DRAWING_TABLE_CELL_TEXT_STYLE = "tcTxStyle";
	public static final String TAG_DRAWING_TABLE_CELL_STYLE = "tcStyle";
	public static final String TAG_DRAWING_TABLE_STYLE_CELL_BORDER = "tcBdr";
	public static final String TAG_DRAWING_TABLE_BORDER = "tblBorders";
	public static final String TAG_DRAWING_TABLE_CELL_BORDER = "tcBorders";
	public static final String TAG_DRAWING_TABLE_BORDER_INSIDE_V = "insideV";
	public static final String TAG_DRAWING_TABLE_BORDER_INSIDE_H = "insideH";
	public static final String TAG_DRAWING_TABLE_CELL = "tc";
	public static final String TAG_DRAWING_TABLE_CELL_PROPERTIES = "tcPr";
	public static final String TAG_DRAWING_TABLE_CELL_SHADING = "shd";
	public static final String TAG_DRAWING_TABLE_CELL_WIDTH = "tcW";
	public static final String TAG_DRAWING_TABLE_CELL_WIDTH_TYPE = "type";
	public static final String TAG_DRAWING_TABLE_CELL_ROW = "tr";
	/**
	 * lnL, lnR, lnT, lnB and the two diagonals set a cell's borders, while tl2br and tr2bl name
	 * the diagonals inside table styles.
	 */
	public static final String TAG_DRAWING_BORDER_TOP = "lnT";
	public static final String TAG_DRAWING_BORDER_BOTTOM = "lnB";
	public static final String TAG_DRAWING_BORDER_LEFT = "lnL";
	public static final String TAG_DRAWING_BORDER_RIGHT = "lnR";
	public static final String TAG_DRAWING_BORDER_BOTTOM_LEFT_TO_TOP_RIGHT = "lnBlToTr";
	public static final String TAG_DRAWING_BORDER_TOP_LEFT_TO_BOTTOM_RIGHT = "lnTlToBr";
	public static final String TAG_DRAWING_TABLE_STYLE_BORDER_TOP_LEFT_TO_BOTTOM_RIGHT = "tl2br";
	public static final String TAG_DRAWING_TABLE_STYLE_BORDER_TOP_RIGHT_TO_BOTTOM_LEFT = "tr2bl";

	public static final String ATTRIBUTE_TABLE_CELL_GRID_SPAN = "gridSpan";
	public static final String ATTRIBUTE_TABLE_CELL_ROW_SPAN = "rowSpan";
	public static final String ATTRIBUTE_TABLE_CELL_HORIZONTAL_MERGE = "hMerge";
	public static final String ATTRIBUTE_TABLE_CELL_VERTICAL_MERGE = "vMerge";
	public static final String ATTRIBUTE_TABLE_ROW_HEIGHT = "h";
	/**
	 * firstRow through bandCol are boolean flags on tblPr choosing which parts of the table style
	 * apply.
	 */
	public static final String ATTRIBUTE_FIRST_ROW = "firstRow";
	public static final String ATTRIBUTE_FIRST_COLUMN = "firstCol";
	public static final String ATTRIBUTE_LAST_ROW = "lastRow";
	public static final String ATTRIBUTE_LAST_COLUMN = "lastCol";
	public static final String ATTRIBUTE_BAND_ROW = "bandRow";
	public static final String ATTRIBUTE_BAND_COLUMN = "bandCol";
	/**
	 * def marks the default of a style list; styleName and styleId identify one table style.
	 */
	public static final String ATTRIBUTE_TABLE_STYLE_DEFAULT = "def";
	public static final String ATTRIBUTE_TABLE_STYLE_NAME = "styleName";
	public static final String ATTRIBUTE_TABLE_STYLE_ID = "styleId";

	public static final String TAG_TABLE_BACKGROUND = "tblBg";

	/**
	 * oleObj belongs to NS_GRAPHIC_OLE.
	 */
	public static final String TAG_EMBEDDED_OBJECT = "oleObj";

	public static final String ATTRIBUTE_FONT_SCALE = "fontScale";
	public static final String ATTRIBUTE_Line_Space_Reduction = "lnSpcReduction";

	/**
	 * hue, lum and sat are hslClr attributes: hue in 60,000ths of a degree, the others in
	 * thousandths of a percent.
	 */
	public static final String ATTRIBUTE_DRAWING_PRESET = "prst";
	public static final String ATTRIBUTE_DRAWING_VALUE = "val";
	public static final String ATTRIBUTE_HUE = "hue";
	public static final String ATTRIBUTE_LUM = "lum";
	public static final String ATTRIBUTE_SAT = "sat";

	/**
	 * rot counts 60,000ths of a degree, so 5400000 is a quarter turn; ATTRIBUTE_TEXT_ROT shares
	 * the string.
	 */
	public static final String ATTRIBUTE_DRAWING_FLIP_HORIZONTAL = "flipH";
	public static final String ATTRIBUTE_DRAWING_FLIP_VERTICAL = "flipV";
	public static final String ATTRIBUTE_DRAWING_ROT = "rot";
	public static final String ATTRIBUTE_TEXT_ROT = "rot";

	/**
	 * anchor takes t, ctr or b; the four insets count EMUs, so 91440 is a tenth of an inch; wrap
	 * is none or square.
	 */
	public static final String ATTRIBUTE_ANCHOR = "anchor";
	public static final String ATTRIBUTE_TOP_INSET = "tIns";
	public static final String ATTRIBUTE_BOTTOM_INSET = "bIns";
	public static final String ATTRIBUTE_LEFT_INSET = "lIns";
	public static final String ATTRIBUTE_RIGHT_INSET = "rIns";
	public static final String ATTRIBUTE_WRAP = "wrap";

	/**
	 * buAutoNum takes type and startAt; buChar gives its symbol through char.
	 */
	public static final String ATTRIBUTE_DRAWING_NUMBERING_START_AT = "startAt";
	public static final String ATTRIBUTE_DRAWING_TYPE = "type";
	public static final String ATTRIBUTE_DRAWING_CHAR = "char";

	/**
	 * l, r, ctr and just serve algn, t and b serve anchor; "b" is also ATTRIBUTE_BOLD, ATTRIBUTE_B
	 * and the bottom legend and axis values, so these cannot be case labels in one switch.
	 */
	public static final String VALUE_TEXT_ALIGN_LEFT = "l";
	public static final String VALUE_TEXT_ALIGN_RIGHT = "r";
	public static final String VALUE_TEXT_ALIGN_CENTER = "ctr";
	public static final String VALUE_TEXT_ALIGN_JUSTIFIED = "just";
	public static final String VALUE_TEXT_ALIGN_TOP = "t";
	public static final String VALUE_TEXT_ALIGN_BOTTOM = "b";

	public static final String ATTRIBUTE_DEF_TAB_SIZE = "defTabSz";

	/**
	 * Unlike the other members these are int values, not XML names.
	 */
	public static final int VALUE_DEF_INDENTATION = 0;
	public static final int VALUE_DEF_LEFT_MARGIN = 27;

	/**
	 * indent, marL and marR count EMUs; lvl gives the list level from 0 to 8.
	 */
	public static final String ATTRIBUTE_INDENTATION_FIRST_LINE = "indent";
	public static final String ATTRIBUTE_MARGIN_LEFT = "marL";
	public static final String ATTRIBUTE_MARGIN_RIGHT = "marR";
	public static final String ATTRIBUTE_MARGIN_TOP = "marT";
	public static final String ATTRIBUTE_MARGIN_BOTTOM = "marB";
	public static final String ATTRIBUTE_RIGHT_TO_LEFT = "rtl";
	public static final String ATTRIBUTE_LEVEL = "lvl";
	public static final String ATTRIBUTE_ALIGN = "algn";
	public static final String ATTRIBUTE_POSITION = "pos";

	/**
	 * sz counts hundredths of a point, so 1800 is 18 points; baseline counts thousandths of a
	 * percent, so 30000 raises text by 30 percent.
	 */
	public static final String ATTRIBUTE_TYPE_FACE = "typeface";
	public static final String ATTRIBUTE_BOLD = "b";
	public static final String ATTRIBUTE_ITALICS = "i";
	public static final String ATTRIBUTE_UNDERLINE = "u";
	public static final String ATTRIBUTE_BASELINE = "baseline";

	public static final String ATTRIBUTE_FONT_SIZE = "sz";

	public static final String ATTRIBUTE_STRIKETHROUHG = "strike";

	public static final String VALUE_SINGLE_STRIKETHROUHG = "sngStrike";
	public static final String VALUE_DOUBLE_STRIKETHROUHG = "dblStrike";
	public static final String VALUE_NO_STRIKETHROUHG = "noStrike";

	/**
	 * Values of a tile's flip attribute.
	 */
	public static final String VALUE_FLIP_NONE = "none";
	public static final String VALUE_FLIP_HORZ = "x";
	public static final String VALUE_FLIP_VERT = "y";
	public static final String VALUE_FLIP_HORZ_VERT = "xy";

	/**
	 * extent's cx and cy count EMUs, 914400 per inch, so cx=1828800 is two inches wide.
	 */
	public static final String TAG_DRAWING_ANCHOR_EXTENT = "extent";
	public static final String ATTRIBUTE_CX = "cx";
	public static final String ATTRIBUTE_CY = "cy";

	/**
	 * effectExtent's l, t, r and b add room outside the extent for effects such as shadows.
	 */
	public static final String TAG_DRAWING_ANCHOR_EFFECT_EXTENT = "effectExtent";
	public static final String ATTRIBUTE_L = "l";
	public static final String ATTRIBUTE_T = "t";
	public static final String ATTRIBUTE_R = "r";
	public static final String ATTRIBUTE_B = "b";

	/**
	 * An anchor holds exactly one of these wrap elements.
	 */
	public static final String TAG_DRAWING_ANCHOR_WRAP_NONE = "wrapNone";
	public static final String TAG_DRAWING_ANCHOR_WRAP_SQUARE = "wrapSquare";
	public static final String TAG_DRAWING_ANCHOR_WRAP_THROUGH = "wrapThrough";
	public static final String TAG_DRAWING_ANCHOR_WRAP_TIGHT = "wrapTight";
	public static final String TAG_DRAWING_ANCHOR_WRAP_TOP_AND_BOTTOM = "wrapTopAndBottom";

	/**
	 * lnRef, fillRef and fontRef sit in a shape's style and point into the theme through idx, held
	 * by ATTRIBUTE_REF_ID.
	 */
	public static final String TAG_LINE_STYLE_REF = "lnRef";
	public static final String TAG_FILL_STYLE_REF = "fillRef";
	public static final String TAG_FONT_STYLE_REF = "fontRef";

	public static final String TAG_DRAWING_FILL = "fill";

	/**
	 * Chart option elements keep their value in a val attribute, so every constant in this block
	 * holds the same string, except ATTRIBUTE_CHART_VALUE_AXIS_CODE_FORMAT.
	 */
	public static final String ATTRIBUTE_BAR_DIRECTION_VALUE = "val";
	public static final String ATTRIBUTE_CHART_GROUPING_VALUE = "val";
	public static final String ATTRIBUTE_DATA_SERIE_VALUE = "val";

	public static final String ATTRIBUTE_CHART_LEGEND_POSITION_VALUE = "val";

	public static final String ATTRIBUTE_CHART_AXIS_POSITION_VALUE = "val";
	public static final String ATTRIBUTE_CHART_VALUE_AXIS_CODE_FORMAT = "formatCode";
	public static final String ATTRIBUTE_CHART_VALUE_AXIS_MINOR_UNIT_VALUE = "val";
	public static final String ATTRIBUTE_CHART_VALUE_AXIS_MAJOR_UNIT_VALUE = "val";
	public static final String ATTRIBUTE_CHART_VALUE_AXIS_SCALING_MIN_VALUE = "val";
	public static final String ATTRIBUTE_CHART_VALUE_AXIS_SCALING_MAX_VALUE = "val";
	public static final String ATTRIBUTE_CHART_DATE_AXIS_TIME_UNIT = "val";

	public static final String ATTRIBUTE_CHART_PLOT_VISIBLE_ONLY_VALUE = "val";

	public static final String ATTRIBUTE_REF_ID = "idx";
	public static final String ATTRIBUTE_POINT_COUNT = "val";

	public static final String ATTRIBUTE_CHART_VIEW3D_PERSPECTIVE = "val";
	public static final String ATTRIBUTE_CHART_VIEW3D_ROTATION_X = "val";
	public static final String ATTRIBUTE_CHART_VIEW3D_ROTATION_Y = "val";
	public static final String ATTRIBUTE_CHART_VIEW3D_RIGHT_ANGLE_AXIS = "val";

	public static final String ATTRIBUTE_CHART_PIE_FIRST_SLICE_ANGLE = "val";
	public static final String ATTRIBUTE_CHART_DATA_SERIE_EXPLOSION = "val";
	public static final String ATTRIBUTE_CHART_DATA_SERIE_DATA_POINT_ID = "val";

	public static final String ATTRIBUTE_CHART_STYLE = "val";

	public static final String TAG_CHART = "chart";
	public static final String TAG_CHART_STYLE = "style";

	/**
	 * view3D holds perspective, rotX, rotY and rAngAx, each with a val.
	 */
	public static final String TAG_CHART_VIEW3D = "view3D";
	public static final String TAG_CHART_VIEW3D_PERSPECTIVE = "perspective";
	public static final String TAG_CHART_VIEW3D_ROTATION_X = "rotX";
	public static final String TAG_CHART_VIEW3D_ROTATION_Y = "rotY";
	public static final String TAG_CHART_VIEW3D_RIGHT_ANGLE_AXIS = "rAngAx";

	public static final String TAG_CHART_PLOT_VISIBLE_ONLY = "plotVisOnly";

	/**
	 * Title text nests as title, tx, rich, p, r, then t.
	 */
	public static final String TAG_CHART_TITLE = "title";
	public static final String TAG_CHART_SERIES_TEXT = "tx";
	public static final String TAG_CHART_RICH_TEXT = "rich";
	public static final String TAG_CHART_TITLE_PARAGRAPH = "p";
	public static final String TAG_CHART_TITLE_RUN = "r";
	public static final String TAG_CHART_TEXT_RUN_PROP = "rPr";
	public static final String TAG_CHART_TITLE_TEXT = "t";

	/**
	 * legendPos takes one of the VAL_CHART_LEGEND_POSITION_* values.
	 */
	public static final String TAG_CHART_LEGEND = "legend";
	public static final String TAG_CHART_LEGEND_POSITION = "legendPos";

	public static final String VAL_CHART_LEGEND_POSITION_BOTTOM = "b";
	public static final String VAL_CHART_LEGEND_POSITION_LEFT = "l";
	public static final String VAL_CHART_LEGEND_POSITION_RIGHT = "r";
	public static final String VAL_CHART_LEGEND_POSITION_TOP = "t";
	public static final String VAL_CHART_LEGEND_POSITION_TOP_RIGHT = "tr";

	/**
	 * plotArea holds the chart-type elements such as barChart and the axes they use.
	 */
	public static final String TAG_PLOT_AREA = "plotArea";
	public static final String TAG_BAR_CHART = "barChart";
	public static final String TAG_PIE_CHART = "pieChart";
	public static final String TAG_AREA_CHART = "areaChart";

	public static final String TAG_PIE_CHART_3D = "pie3DChart";
	public static final String TAG_BAR_CHART_3D = "bar3DChart";
	public static final String TAG_RADAR_CHART = "radarChart";

	public static final String TAG_FLOOR = "floor";
	public static final String TAG_SIDE_WALL = "sideWall";

	public static final String TAG_CHART_CATEGORY_AXIS = "catAx";
	public static final String TAG_CHART_VALUE_AXIS = "valAx";
	public static final String TAG_CHART_DATE_AXIS = "dateAx";

	/**
	 * scaling holds min and max; numFmt carries formatCode.
	 */
	public static final String TAG_CHART_AXIS_SCALING = "scaling";
	public static final String TAG_CHART_VALUE_AXIS_SCALING_MIN = "min";
	public static final String TAG_CHART_VALUE_AXIS_NUMBER_FORMAT = "numFmt";
	public static final String TAG_CHART_VALUE_AXIS_SCALING_MAX = "max";
	public static final String TAG_CHART_VALUE_AXIS_MAJOR_UNIT = "majorUnit";
	public static final String TAG_CHART_VALUE_AXIS_MINOR_UNIT = "minorUnit";

	public static final String TAG_CHART_DATE_AXIS_BASE_TIME_UNIT = "baseTimeUnit";
	public static final String TAG_CHART_DATE_AXIS_MAJOR_TIME_UNIT = "majorTimeUnit";
	public static final String TAG_CHART_DATE_AXIS_MINOR_TIME_UNIT = "minorTimeUnit";

	/**
	 * axPos takes a VAL_CHART_AXIS_* value; delete with val true hides the axis, and TAG_DELETE
	 * shares its string.
	 */
	public static final String TAG_CHART_AXIS_POSITION = "axPos";
	public static final String TAG_CHART_AXIS_MAJOR_GRID_LINES = "majorGridlines";
	public static final String TAG_CHART_AXIS_MINOR_GRID_LINES = "minorGridlines";
	public static final String TAG_CHART_AXIS_DELETE = "delete";

	public static final String VAL_CHART_AXIS_LEFT_POSITION = "l";
	public static final String VAL_CHART_AXIS_RIGHT_POSITION = "r";
	public static final String VAL_CHART_AXIS_BOTTOM_POSITION = "b";
	public static final String VAL_CHART_AXIS_TOP_POSITION = "t";

	public static final String TAG_LINE_CHART = "lineChart";

	public static final String TAG_BAR_DIRECTION = "barDir";
	public static final String TAG_CHART_GROUPING = "grouping";

	/**
	 * A chart-type element holds ser series; dLbls turns on labels through showPercent and
	 * showVal.
	 */
	public static final String TAG_CHART_DATA_SERIE = "ser";
	public static final String TAG_CHART_DATA_LABELS = "dLbls";
	
	
	public static final String TAG_SHOW_PERCENTAGES = "showPercent";
	public static final String TAG_SHOW_VALUES = "showVal";

	public static final String ATTRIBUTE_VALUE = "val";

	public static final String TAG_DELETE = "delete";

	/**
	 * cat and val each hold a strRef or numRef, whose cache keeps ptCount and pt points with v.
	 */
	public static final String TAG_CHART_DATA_SERIE_CATEGORY = "cat";
	public static final String TAG_CHART_DATA_SERIE_STRING_REF = "strRef";
	public static final String TAG_CHART_DATA_SERIE_STRING_CACHE = "strCache";
	public static final String TAG_CHART_DATA_SERIE_NUM_REFERENCE = "numRef";
	public static final String TAG_CHART_DATA_SERIE_NUM_CACHE = "numCache";
	public static final String TAG_CHART_DATA_SERIE_FORMAT_CODE = "formatCode";

	public static final String TAG_CHART_DATA_SERIE_STRING_CACHE_POINT = "pt";
	public static final String TAG_CHART_DATA_SERIE_STRING_CACHE_POINT_VALUE = "v";

	public static final String TAG_CHART_DATA_SERIE_ID = "idx";
	public static final String TAG_CHART_DATA_SERIE_ORDER = "order";
	public static final String TAG_CHART_DATA_SERIE_CATEGORY_VALUES = "val";
	public static final String TAG_CHART_DATA_SERIE_CAT_VAL_NUM_REF = "numRef";
	public static final String TAG_CHART_DATA_SERIE_CAT_VAL_NUM_CACHE = "numCache";
	public static final String TAG_CHART_DATA_SERIE_CAT_VAL_POINT_COUNT = "ptCount";
	/**
	 * firstSliceAng counts whole degrees from 0 to 360.
	 */
	public static final String TAG_CHART_PIE_FIRST_SLICE_ANGLE = "firstSliceAng";

	/**
	 * explosion gives a percentage by which slices pull out from the centre; dPt overrides one
	 * point, named by idx.
	 */
	public static final String TAG_CHART_DATA_SERIE_EXPLOSION = "explosion";
	public static final String TAG_CHART_DATA_SERIE_DATA_POINT = "dPt";
	public static final String TAG_CHART_DATA_SERIE_DATA_POINT_ID = "idx";

	/**
	 * marker holds symbol and size.
	 */
	public static final String TAG_CHART_SERIES_MARKER = "marker";
	
	public static final String TAG_MARKER_SYMBOL = "symbol";
	public static final String TAG_MARKER_SIZE = "size";

	/**
	 * extLst holds ext elements.
	 */
	public static final String TAG_EXTENSION_LIST = "extLst";
	public static final String TAG_EXTENSION = "ext";

	public static final String TAG_EXTENSION_DATAMODEL = "dataModelExt";
	public static final String TAG_RELATION = "relId";

	public static final String TAG_DRAWING = "drawing";

	/**
	 * Placeholder types for date, slide number, footer and header.
	 */
	public static final String ATTRIBUTE_DATE_PLACEHOLDER = "dt";
	public static final String ATTRIBUTE_SLDNO_PLACEHOLDER = "sldNum";
	public static final String ATTRIBUTE_FOOTER_PLACEHOLDER = "ftr";
	public static final String ATTRIBUTE_HEADER_PLACEHOLDER = "hdr";

	/**
	 * lockedCanvas holds a fixed group of shapes.
	 */
	public static final String TAG_LOCKED_CANVAS = "lockedCanvas";

	/**
	 * wsp is a Word shape, txbx its text box and wgp a Word shape group.
	 */
	public static final String TAG_WORD_SHAPE = "wsp";
	public static final String TAG_WORD_SHAPE_TXT_BOX = "txbx";
	public static final String TAG_WORD_SHAPE_GROUP = "wgp";
	
	/**
	 * Values for prstDash's val attribute.
	 */
	public static final String VAL_DASH_STYLE_DASH = "dash";
	public static final String VAL_DASH_STYLE_DASH_DOT = "dashDot";
	public static final String VAL_DASH_STYLE_DOT = "dot";
	public static final String VAL_DASH_STYLE_LARGE_DASH = "lgDash";
	public static final String VAL_DASH_STYLE_LARGE_DASH_DOT = "lgDashDot";
	public static final String VAL_DASH_STYLE_LARGE_DASH_DOT_DOT = "lgDashDotDot";
	public static final String VAL_DASH_STYLE_SOLID = "solid";
	public static final String VAL_DASH_STYLE_SYS_DASH = "sysDash";
	public static final String VAL_DASH_STYLE_SYS_DASH_DOT = "sysDashDot";
	public static final String VAL_DASH_STYLE_SYS_DASH_DOT_DOT = "sysDashDotDot";
	public static final String VAL_DASH_STYLE_SYS_DOT = "sysDot";

	public static void main(String[] args) {
	}

}
