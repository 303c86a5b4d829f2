/*
 * Collects the XML namespace URIs, element local names, attribute names, style-property keys and
 * literal values for VML drawing markup in Office Open XML documents, all as public static final
 * constants. The class has no methods and no state. Every member is a compile-time constant with a
 * literal value, so code that reads or writes this markup can compare against or emit these exact
 * strings and numbers. Several constants share the same text, such as "fillcolor", "position",
 * "style", "opacity", "on", "id" and "relid". When one of them matches, the element or style
 * string being read decides what the match means, not which constant was chosen.
 */
package com.renririx.ooxml.vml;

/**
 * Only constants live here, reached as VML.NAME; Java still supplies a default public constructor,
 * though nothing in the class uses an instance.
 */
public class VML {
	/**
	 * Namespace URI for VML elements such as shape, line and fill. A match has to compare an
	 * element's namespace with this full string, since a prefix such as v: is chosen separately in
	 * each document.
	 */
	public static final String NS_VML = "urn:schemas-microsoft-com:vml";
	/**
	 * Namespace URI for the Office extension names that sit beside VML. An element is identified
	 * by its namespace and local name together, so this is kept apart from NS_VML.
	 */
	public static final String NS_Office = "urn:schemas-microsoft-com:office:office";
	/**
	 * Namespace URI in which the wrap element (TAG_WRAP) is usually found in WordprocessingML
	 * documents.
	 */
	public static final String NS_W10 = "urn:schemas-microsoft-com:office:word";
	/**
	 * Namespace of relationship attributes such as r:id, whose values point at entries in a part's
	 * relationships.
	 */
	public static final String NS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    /**
     * Main WordprocessingML namespace; the textbox content element named by TAG_TXT_BOX_CONTENT
     * belongs to it.
     */
    public static final String NS_W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	/**
	 * Despite the NS_ prefix, this is a relationship type rather than an element namespace. It is
	 * the Type text on a relationship entry that links a part to a VML drawing part.
	 */
	public static final String NS_VML_DRAWING = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing";

	// Tag Constants
	
	public static final String TAG_GROUP = "group";
	/**
	 * Element local names, starting with TAG_GROUP above, are held without any prefix, so a
	 * namespace check is needed in addition to matching them. XML names are case-sensitive, so
	 * "roundrect" and "shapetype" only match when written all lower case.
	 */
	public static final String TAG_SHAPE = "shape";
	public static final String TAG_SHAPE_TYPE = "shapetype";
	public static final String TAG_LINE = "line";
	public static final String TAG_POLYLINE = "polyline";
	public static final String TAG_CURVE = "curve";
	public static final String TAG_RECTANGLE = "rect";
	public static final String TAG_ROUNDRECT = "roundrect";
	public static final String TAG_OVAL = "oval";
	public static final String TAG_ARC = "arc";

	/**
	 * Child element names. TAG_OLEOBJECT keeps the mixed case "OLEObject", so a comparison that
	 * lower-cases the input would never match it.
	 */
	public static final String TAG_IMAGE = "image";
	public static final String TAG_FILL = "fill";
	public static final String TAG_STROKE = "stroke";
	public static final String TAG_PATH = "path";
	public static final String TAG_OLEOBJECT = "OLEObject";
	public static final String TAG_IMAGEDATA = "imagedata";
	/**
	 * "id" is the same text as ATTRIBUTE_SHAPE_ID, and "relid" the same as ATTRIBUTE_FILL_RELID;
	 * only the element being read tells them apart.
	 */
	public static final String ATTRIBUTE_OLEOBJECT_ID = "id";
	public static final String ATTRIBUTE_OLE_RELATION_ID = "relid";
	public static final String ATTRIBUTE_RECOLOR_TARGET = "recolortarget";
	public static final String ATTRIBUTE_GRADIENT_SHAPE_OK = "gradientshapeok";
	
	/**
	 * The value is all lower case, "textpath", even though the Java name mixes case.
	 */
	public static final String TAG_TextPATH = "textpath";
	public static final String TAG_WRAP = "wrap";
	/**
	 * "type" is shared with ATTRIBUTE_FILL_TYPE and ATTRIBUTE_SHAPE_TYPE, so the element decides
	 * which set of values applies.
	 */
	public static final String ATTRIBUTE_WRAP_TYPE = "type";

	/**
	 * Values of the wrap type attribute. "topAndBottom" is camel case and must match exactly.
	 * VALUE_WRAP_TYPE_TOP_TIGHT holds just "tight".
	 */
	public static final String VALUE_WRAP_TYPE_NONE = "none";
	public static final String VALUE_WRAP_TYPE_SQUARE = "square";
	public static final String VALUE_WRAP_TYPE_TOP_BOTTOM = "topAndBottom";
	public static final String VALUE_WRAP_TYPE_THROUGH = "through";
	public static final String VALUE_WRAP_TYPE_TOP_TIGHT = "tight";

	/**
	 * In VML, a formulas element holds f children, each carrying an eqn attribute whose text uses
	 * the Formula_EQN_ keywords.
	 */
	public static final String TAG_FORMULAS = "formulas";

	public static final String ATTRIBUTE_FORMULAS_F = "f";
	public static final String ATTRIBUTE_FORMULAS_EQN = "eqn";
	/**
	 * "style" is a CSS-like string of name:value pairs separated by semicolons, and the
	 * ATTRIBUTE_SHAPE_STYLE_ names below are keys inside that string, not XML attributes. For
	 * example, "position:absolute;margin-left:12pt;width:100pt" splits into three pairs, and the
	 * second key matches ATTRIBUTE_SHAPE_STYLE_MARGIN_LEFT.
	 */
	public static final String ATTRIBUTE_SHAPE_STYLE = "style";
	/**
	 * Takes VALUE_POSITION_ABSOLUTE or VALUE_POSITION_STATIC.
	 */
	public static final String ATTRIBUTE_SHAPE_STYLE_POSITION = "position";
	public static final String ATTRIBUTE_SHAPE_STYLE_LEFT = "left";
	/**
	 * "left" and "margin-left" are distinct keys. A style may carry either one, and each is
	 * matched only on its own text.
	 */
	public static final String ATTRIBUTE_SHAPE_STYLE_MARGIN_LEFT = "margin-left";
    public static final String ATTRIBUTE_SHAPE_STYLE_MARGIN_TOP = "margin-top";
    public static final String ATTRIBUTE_SHAPE_STYLE_WIDTH = "width";
	public static final String ATTRIBUTE_SHAPE_STYLE_HEIGHT = "height";
    public static final String ATTRIBUTE_SHAPE_STYLE_FLIP = "flip";
    public static final String ATTRIBUTE_SHAPE_STYLE_MARGIN_RIGHT = "margin-right";
	public static final String ATTRIBUTE_SHAPE_STYLE_MARGIN_BOTTOM = "margin-bottom";
    /**
     * Takes an alignment word such as VALUE_LEFT, VALUE_CENTER, VALUE_RIGHT, VALUE_INSIDE or
     * VALUE_OUTSIDE, or "absolute". The "-relative" key names the frame it is measured against,
     * such as VALUE_MARGIN, VALUE_PAGE, VALUE_TEXT or VALUE_CHAR.
     */
    public static final String ATTRIBUTE_SHAPE_STYLE_MSO_POSITION_HORIZONTAL = "mso-position-horizontal";
	public static final String ATTRIBUTE_SHAPE_STYLE_MSO_POSITION_HORIZONTAL_RELATIVE = "mso-position-horizontal-relative";
	/**
	 * Vertical twin of the horizontal keys. Its relative frame can also be VALUE_LINE or
	 * VALUE_TOP_MARGIN_AREA and VALUE_BOTTOM_MARGIN_AREA instead of the left and right margin
	 * areas.
	 */
	public static final String ATTRIBUTE_SHAPE_STYLE_MSO_POSITION_VERTICAL = "mso-position-vertical";
	public static final String ATTRIBUTE_SHAPE_STYLE_MSO_POSITION_VERTICAL_RELATIVE = "mso-position-vertical-relative";

	/**
	 * One style key for each side, each holding a length for the gap kept between the shape and
	 * wrapped text.
	 */
	public static final String ATTRIBUTE_DISTANCE_BOTTOM = "mso-wrap-distance-bottom";
	public static final String ATTRIBUTE_DISTANCE_LEFT = "mso-wrap-distance-left";
	public static final String ATTRIBUTE_DISTANCE_RIGHT = "mso-wrap-distance-right";
	public static final String ATTRIBUTE_DISTANCE_TOP = "mso-wrap-distance-top";

	/**
	 * The wrap style key takes a value such as VALUE_MSO_WRAP_STYLE, "square".
	 */
	public static final String ATTRIBUTE_SHAPE_STYLE_MSO_WRAP_EDITED = "mso-wrap-edited";
	public static final String ATTRIBUTE_SHAPE_STYLE_MSO_WRAP_STYLE = "mso-wrap-style";
    /**
     * Holds "position", the same text as ATTRIBUTE_SHAPE_STYLE_POSITION, so either constant
     * matches the same key.
     */
    public static final String ATTRIBUTE_SHAPE_STYLE_POSTITION = "position";
    public static final String ATTRIBUTE_SHAPE_STYLE_ROTATION = "rotation";
    public static final String ATTRIBUTE_SHAPE_STYLE_TOP = "top";
    /**
     * The Java name keeps the VISABILITY spelling, but the value is "visibility".
     */
    public static final String ATTRIBUTE_SHAPE_STYLE_VISABILITY = "visibility";
    /**
     * Holds an integer stacking order inside the style string; it is text there and must be parsed
     * before it can be compared as a number.
     */
    public static final String ATTRIBUTE_SHAPE_STYLE_Z_INDEX = "z-index";
    /**
     * The value is four comma-separated lengths, in the same form as VALUE_INSET_POINTS.
     */
    public static final String ATTRIBUTE_SHAPE_TEXTPATH_INSET = "inset";
	public static final String ATTRIBUTE_SHAPE_TEXT_BOX_DIRECTION = "direction";
	/**
	 * Same "style" text as ATTRIBUTE_SHAPE_STYLE. On a textbox, this string carries keys such as
	 * layout-flow and direction.
	 */
	public static final String ATTRIBUTE_TXTBOX_STYLE = "style";
	/**
	 * Takes VALUE_TXTBOX_LAYOUT_FLOW_VER or VALUE_TXTBOX_LAYOUT_FLOW_HORZ. The "-alt" key takes
	 * VALUE_TXTBOX_LAYOUT_FLOW_ALT_BOTTOM_TOP.
	 */
	public static final String ATTRIBUTE_TXTBOX_LAYOUT_FLOW = "layout-flow";
	/**
	 * Same text as ATTRIBUTE_SHAPE_TEXT_BOX_MSO_LAYOUT_FLOW_ALT, so either constant finds the same
	 * key.
	 */
	public static final String ATTRIBUTE_TXTBOX_LAYOUT_FLOW_ALT = "mso-layout-flow-alt";
	public static final String VALUE_TXTBOX_LAYOUT_FLOW_VER = "vertical";
	public static final String VALUE_TXTBOX_LAYOUT_FLOW_HORZ = "horizontal";
	public static final String VALUE_TXTBOX_LAYOUT_FLOW_ALT_BOTTOM_TOP = "bottom-to-top";
	public static final String ATTRIBUTE_SHAPE_TEXT_BOX_MSO_DIRECTION_ALT = "mso-direction-alt";
	/**
	 * "mso-fit-shape-to-text" and the "mso-fit-text-to-shape" key below are two separate keys, so
	 * a check for one does not cover the other.
	 */
	public static final String ATTRIBUTE_SHAPE_TEXT_BOX_MSO_FIT_SHAPETO_TEXT = "mso-fit-shape-to-text";
	/**
	 * The value reads "mso-fit-text-to-shape", matching the name; comparisons
	 * use the value as written.
	 */
	public static final String ATTRIBUTE_SHAPE_TEXT_BOX_MSO_FIT_TEXT_TO_SHAPE = "mso-fit-text-to-shape";
	public static final String ATTRIBUTE_SHAPE_TEXT_BOX_MSO_LAYOUT_FLOW_ALT = "mso-layout-flow-alt";
	public static final String ATTRIBUTE_SHAPE_TEXT_BOX_MSO_NEXT_TEXTBOX = "mso-next-textbox";
	public static final String ATTRIBUTE_SHAPE_TEXT_BOX_MSO_ROTATE = "mso-rotate";
	public static final String ATTRIBUTE_SHAPE_TEXT_BOX_MSO_TEXT_SCALE = "mso-text-scale";
    public static final String ATTRIBUTE_SHAPE_TEXT_BOX_V_TEXT_ANCHOR = "v-text-anchor";
	/**
	 * Attributes of the textpath element. "string" holds the text that is laid along the path, and
	 * "style" holds the font keys listed next.
	 */
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_FONT = "font";
    public static final String ATTRIBUTE_SHAPE_TEXTPATH_STYLE = "style";
    public static final String ATTRIBUTE_SHAPE_TEXTPATH_STRING = "string";
    /**
     * Keys inside the textpath style string, split into name:value pairs the same way as the shape
     * style.
     */
    public static final String ATTRIBUTE_SHAPE_TEXTPATH_FONT_FAMILY = "font-family";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_FONT_SIZE = "font-size";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_FONT_STYLE = "font-style";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_FONT_VARIANT = "font-variant";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_FONT_WEIGHT = "font-weight";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_MSO_TEXT_SHADOW = "mso-text-shadow";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_TEXT_DECORATION = "text-decoration";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_V_ROTATE_LETTERS = "v-rotate-letters";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_V_SAME_LETTERS_HEIGHTS = "v-same-letters-heights";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_V_TEXT_ALIGN = "v-text-align";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_V_TEXT_KERN = "v-text-kern";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_V_TEXT_REVERSE = "v-text-reverse";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_V_TEXT_SPACING_MODE = "v-text-spacing-mode";
	public static final String ATTRIBUTE_SHAPE_TEXTPATH_V_TEXT_SPACING = "v-text-spacing";

	/**
	 * "fillcolor" appears again as ATTRIBUTE_SHAPE_FILLCOLOR; both constants match the same
	 * attribute.
	 */
	public static final String ATTRIBUTE_SHAPE_FILL_COLOR = "fillcolor";
    /**
     * Colour and weight set directly on the shape element. The stroke child element uses the
     * shorter names "color" and "weight" instead.
     */
    public static final String ATTRIBUTE_SHAPE_STROKE_COLOR = "strokecolor";
    public static final String ATTRIBUTE_SHAPE_STROKE_WEIGHT = "strokeweight";
    /**
     * Many shape attributes from here on are VML true/false values, which may be written as "t",
     * "f", "true" or "false", so a reader has to accept every one of these forms.
     */
    public static final String ATTRIBUTE_SHAPE_ALLOW_INCELL = "allowincell";
	public static final String ATTRIBUTE_SHAPE_ALLOW_OVERLAP = "allowoverlap";
	public static final String ATTRIBUTE_SHAPE_ALT = "alt";
    public static final String ATTRIBUTE_SHAPE_BORDER_BOTTOM_COLOR = "borderbottomcolor";
	public static final String ATTRIBUTE_SHAPE_BORDER_LEFT_COLOR = "borderleftcolor";
	public static final String ATTRIBUTE_SHAPE_BORDER_RIGHT_COLOR = "borderrightcolor";
	public static final String ATTRIBUTE_SHAPE_BORDER_TOP_COLOR = "bordertopcolor";
	public static final String ATTRIBUTE_SHAPE_BULLET = "bullet";
	public static final String ATTRIBUTE_SHAPE_BUTTON = "button";
	/**
	 * The three black-and-white mode attributes each have a default of "auto" further below.
	 */
	public static final String ATTRIBUTE_SHAPE_BWMODE = "bwmode";
	public static final String ATTRIBUTE_SHAPE_BWNORMAL = "bwnormal";
    public static final String ATTRIBUTE_SHAPE_BWPURE = "bwpure";
    public static final String ATTRIBUTE_SHAPE_CHROM_KEY = "chromakey";
	public static final String ATTRIBUTE_SHAPE_CLASS = "class";
	public static final String ATTRIBUTE_SHAPE_CLIP = "clip";
	public static final String ATTRIBUTE_SHAPE_CLIP_TO_WRAP = "cliptowrap";
	public static final String ATTRIBUTE_SHAPE_CONNECTOR_TYPE = "connectortype";
	/**
	 * coordorigin and coordsize define the shape's local coordinate space, which the path, points
	 * and adj values are measured in.
	 */
	public static final String ATTRIBUTE_SHAPE_COORD_ORIGIN = "coordorigin";
	public static final String ATTRIBUTE_SHAPE_COORD_SIZE = "coordsize";
	public static final String ATTRIBUTE_SHAPE_DGMLAYOUT = "dgmlayout";
	public static final String ATTRIBUTE_SHAPE_DGMLAYOUTMRU = "dgmlayoutmru";
	public static final String ATTRIBUTE_SHAPE_DGMNOTEKIND = "dgmnodekind";
	public static final String ATTRIBUTE_SHAPE_DOUBLECLICK_NOTIFY = "doubleclicknotify";
	public static final String ATTRIBUTE_SHAPE_FILLCOLOR = "fillcolor";
	public static final String ATTRIBUTE_SHAPE_FILLED = "filled";
	public static final String ATTRIBUTE_SHAPE_FORCEDASH = "forcedash";
	/**
	 * "hralign" takes the VALUE_HR_ALIGN_ words defined at the end of the class.
	 */
	public static final String ATTRIBUTE_SHAPE_HR = "hr";
	public static final String ATTRIBUTE_SHAPE_HRALIGN = "hralign";
	public static final String ATTRIBUTE_SHAPE_HREF = "href";
	public static final String ATTRIBUTE_SHAPE_HRNOSHADE = "hrnoshade";
	public static final String ATTRIBUTE_SHAPE_HRPCT = "hrpct";
	public static final String ATTRIBUTE_SHAPE_HRSTD = "hrstd";
	/**
	 * "id" and "spid" (ATTRIBUTE_SHAPE_SPID) are separate attributes and may both appear on one
	 * shape.
	 */
	public static final String ATTRIBUTE_SHAPE_ID = "id";
	public static final String ATTRIBUTE_SHAPE_INSETMODE = "insetmode";
	public static final String ATTRIBUTE_SHAPE_INSETPEN = "insetpen";
	public static final String ATTRIBUTE_SHAPE_OLE = "ole";
	public static final String ATTRIBUTE_SHAPE_OLEICON = "oleicon";
	/**
	 * The value is "oned", matching the Java name ONED; lookups use the value exactly
	 * as written.
	 */
	public static final String ATTRIBUTE_SHAPE_ONED = "oned";
	public static final String ATTRIBUTE_SHAPE_OPACITY = "opacity";
	public static final String ATTRIBUTE_SHAPE_PREFERRELATIVE = "preferrelative";
	public static final String ATTRIBUTE_SHAPE_PRINT = "print";
	public static final String ATTRIBUTE_SHAPE_REGROUPID = "regroupid";
	public static final String ATTRIBUTE_SHAPE_SPID = "spid";
	public static final String ATTRIBUTE_SHAPE_SPT = "spt";
	public static final String ATTRIBUTE_SHAPE_STROCKED = "stroked";
	public static final String ATTRIBUTE_SHAPE_TARGET = "target";
	public static final String ATTRIBUTE_SHAPE_TITLE = "title";
	public static final String ATTRIBUTE_SHAPE_USER_DRAWN = "userdrawn";
	public static final String ATTRIBUTE_SHAPE_USER_HIDDEN = "userhidden";
	/**
	 * "wrapcoords" holds a list of coordinates and is read as text, like "points".
	 */
	public static final String ATTRIBUTE_SHAPE_WRAPCOORDS = "wrapcoords";

	/**
	 * "textboxrect" is read from the path element, not from the shape.
	 */
	public static final String ATTRIBUTE_PATH_TEXTBOXRECT = "textboxrect";

	/**
	 * Attributes of the fill element. "color", "opacity", "on" and "title" share text with stroke
	 * attributes, and "type" takes the VALUE_FILL_TYPE_ words.
	 */
	public static final String ATTRIBUTE_FILL_COLOR = "color";
	public static final String ATTRIBUTE_FILL_ON = "on";
	public static final String ATTRIBUTE_FILL_ALIGNSHAPE = "alignshape";
	public static final String ATTRIBUTE_FILL_ALTHREF = "althref";
	public static final String ATTRIBUTE_FILL_ANGLE = "angle";
	public static final String ATTRIBUTE_FILL_ASPECT = "aspect";
	public static final String ATTRIBUTE_FILL_COLOR2 = "color2";
	public static final String ATTRIBUTE_FILL_COLORS = "colors";
	public static final String ATTRIBUTE_FILL_DETECT_MOUSE_CLICK = "detectmouseclick";
	public static final String ATTRIBUTE_FILL_FOCUS = "focus";
	/**
	 * "focusposition" and "focussize" are paired; their defaults are VALUE_FOCUS_POSITION and
	 * VALUE_FOCUS_SIZE.
	 */
	public static final String ATTRIBUTE_FILL_FOCUS_POSITION = "focusposition";
	public static final String ATTRIBUTE_FILL_FOCUS_SIZE = "focussize";
	/**
	 * "method" takes a value such as VALUE_GRADIENT_FILL_METHOD_SIGMA.
	 */
	public static final String ATTRIBUTE_FILL_METHOD = "method";
	public static final String ATTRIBUTE_FILL_OPACITY2 = "opacity2";
	public static final String ATTRIBUTE_FILL_OPACITY = "opacity";
	public static final String ATTRIBUTE_FILL_ORIGIN = "origin";
	public static final String ATTRIBUTE_FILL_POSITION = "position";
	public static final String ATTRIBUTE_FILL_RECOLOR = "recolor";
	public static final String ATTRIBUTE_FILL_RELID = "relid";
	public static final String ATTRIBUTE_FILL_ROTATE = "rotate";
	public static final String ATTRIBUTE_FILL_SIZE = "size";
	public static final String ATTRIBUTE_FILL_SRC = "src";
	public static final String ATTRIBUTE_FILL_TITLE = "title";
	public static final String ATTRIBUTE_FILL_TYPE = "type";
	public static final String ATTRIBUTE_FILL_OK = "fillok";

	/**
	 * Attributes of the stroke element. The dash style takes the VALUE_DASH_STYLE_ words, the
	 * arrows take VALUE_ARROW_HEAD_ words with their LENGTH and WIDTH values, and "endcap" takes
	 * VALUE_END_CAP_ words.
	 */
	public static final String ATTRIBUTE_STROKE_ON = "on";
	public static final String ATTRIBUTE_STROKE_COLOR = "color";
    public static final String ATTRIBUTE_STROKE_COLOR2 = "color2";
    public static final String ATTRIBUTE_STROKE_WEIGHT = "weight";
    public static final String ATTRIBUTE_STROKE_DASH_STYLE = "dashstyle";
	public static final String ATTRIBUTE_STROKE_END_ARROW = "endarrow";
	public static final String ATTRIBUTE_STROKE_END_ARROW_LENGTH = "endarrowlength";
	public static final String ATTRIBUTE_STROKE_END_ARROW_WIDTH = "endarrowwidth";
	public static final String ATTRIBUTE_STROKE_END_CAP = "endcap";
	/**
	 * "filltype" takes the same VALUE_FILL_TYPE_ words as the fill element's "type".
	 */
	public static final String ATTRIBUTE_STROKE_FILL_TYPE = "filltype";
	public static final String ATTRIBUTE_STROKE_FORCE_DASH = "forcedash";
	public static final String ATTRIBUTE_STROKE_IMAGE_ASPECT = "imageaspect";
	/**
	 * "joinstyle" takes the VALUE_JOIN_STYLE_ words, and "linestyle" takes the camel-case
	 * VALUE_LINE_STYLE_ words.
	 */
	public static final String ATTRIBUTE_STROKE_JOIN_STYLE = "joinstyle";
	public static final String ATTRIBUTE_STROKE_LINE_STYLE = "linestyle";
	public static final String ATTRIBUTE_STROKE_MITER_LIMIT = "miterlimit";
	public static final String ATTRIBUTE_STROKE_START_ARROW = "startarrow";
	public static final String ATTRIBUTE_STROKE_START_ARROW_LENGTH = "startarrowlength";
	public static final String ATTRIBUTE_STROKE_START_ARROW_WIDTH = "startarrowwidth";
	public static final String ATTRIBUTE_STROKE_OPACITY = "opacity";
	public static final String ATTRIBUTE_STROKE_TITLE = "title";
	public static final String ATTRIBUTE_STROKE_IMAGE_HREF = "href";
	public static final String ATTRIBUTE_STROKE_IMAGE_ALIGN_SHAPE = "imagealignshape";
	public static final String ATTRIBUTE_STROKE_IMAGE_SIZE = "imagesize";
	/**
	 * Holds "insetpen", the same text as ATTRIBUTE_SHAPE_INSETPEN. Only the element decides which
	 * meaning applies.
	 */
	public static final String ATTRIBUTE_STROKE_INSET_BORDER_FROM_PATH = "insetpen";
	public static final String ATTRIBUTE_STROKE_IMAGE_LOCATION = "src";
	public static final String ATTRIBUTE_STROKE_OK = "strokeok";

	/**
	 * The points text is a flat list of numbers read in x,y pairs, as in VALUE_POLYLINE_POINTS.
	 */
	public static final String ATTRIBUTE_POLYLINE_POINTS = "points";
	
	// Arc Attributes
	public static final String ATTRIBUTE_ARC_START_ANGLE = "startAngle";
	/**
	 * These two names are camel case, unlike most names here, so "startangle" in lower case would
	 * not match.
	 */
	public static final String ATTRIBUTE_ARC_END_ANGLE = "endAngle";

	/**
	 * "from" and "to" are shared by line and curve, and ATTRIBUTE_CURVE_FROM and
	 * ATTRIBUTE_CURVE_TO hold the same text.
	 */
	public static final String ATTRIBUTE_LINE_FROM = "from";
	public static final String ATTRIBUTE_LINE_TO = "to";

	public static final String ATTRIBUTE_CURVE_CONTROL1 = "control1";
	public static final String ATTRIBUTE_CURVE_CONTROL2 = "control2";
	public static final String ATTRIBUTE_CURVE_FROM = "from";
	public static final String ATTRIBUTE_CURVE_TO = "to";

	/**
	 * "arcsize" on a roundrect sets how far the corners are rounded.
	 */
	public static final String ATTRIBUTE_ROUNDRICT_ARCSIZE = "arcsize";

	/**
	 * "adj" holds comma-separated adjustment values, which VML formulas read by position as #0, #1
	 * and so on.
	 */
	public static final String ATTRIBUTE_SHAPE_ADJ = "adj";

	public static final String ATTRIBUTE_SHAPE_EQUATION_XML = "equationxml";
	public static final String ATTRIBUTE_SHAPE_GFXDATA = "gfxdata";
	public static final String ATTRIBUTE_SHAPE_PATH = "path";
	/**
	 * On a shape, "type" names a shapetype by its id, prefixed with "#".
	 */
	public static final String ATTRIBUTE_SHAPE_TYPE = "type";

	public static final String ATTRIBUTE_WRAP_ANCHORX = "anchorx";
	public static final String ATTRIBUTE_WRAP_ANCHORY = "anchory";
	public static final String ATTRIBUTE_WRAP_SIDE = "side";

	/*
	 * Attribute Values
	 */
	public static final String VALUE_WRAP_ANCHORY = "page";
	/**
	 * Default values, starting with VALUE_WRAP_ANCHORY above. "page", "left" and "none" are the
	 * same text as VALUE_PAGE, VALUE_LEFT and VALUE_WRAP_TYPE_NONE, so a comparison against either
	 * constant gives the same result.
	 */
	public static final String VALUE_WRAP_ANCHORX = "page";
	public static final String VALUE_WRAP_SIDE = "left";
	public static final String VALUE_WRAP_TYPE = "none";
	
	public static final String VALUE_CONNECTORTYPE = "straight";
	/**
	 * An int, not a String, so it has to be turned into text before it can be an attribute value;
	 * String.valueOf gives "1000". With a coordsize of 1000 across a shape 200pt wide, a
	 * coordinate of 500 lands 100pt in, halfway across.
	 */
	public static final int VALUE_COORDSIZE = 1000;
	/**
	 * Origin 0 puts coordinate 0 at the shape's own left and top edge; String.valueOf gives "0".
	 */
	public static final int VALUE_COORORIGIN = 0;
	public static final String VALUE_HRALIGN = "left";
	public static final String VALUE_FILLCOLOR = "white";
	public static final String VALUE_BWMODE = "auto";
	public static final String VALUE_BWNORMAL = "auto";
	public static final String VALUE_BWPURE = "auto";
	public static final String VALUE_INSETMODE = "custom";
	/**
	 * Default stroke colour "black", paired with VALUE_FILLCOLOR "white".
	 */
	public static final String VALUE_TROCKCOLOR = "black";
	/**
	 * Positioning defaults: absolute placement, measured against the text frame on both axes.
	 */
	public static final String VALUE_MSO_POSTITION_HORIZONTAL = "absolute";
	public static final String VALUE_MSO_POSTITION_HORIZONTAL_RELATIVE = "text";
	public static final String VALUE_MSO_POSTITION_VERTICAL = "absolute";
	public static final String VALUE_MSO_POSTITION_VERTICAL_RELATIVE = "text";
	public static final String VALUE_MSO_WRAP_STYLE = "square";
	/**
	 * "inherit" takes its visibility from the enclosing element.
	 */
	public static final String VALUE_VISABILITY = "inherit";
    public static final String VALUE_TEXTBOX_DIRECTION = "ltr";
	public static final String VALUE_TEXTBOX_LYOUTFLOW = "horizontal";
	public static final String VALUE_TEXTBOX_MSO_DIRECTION_ALT = "context";
	/**
	 * Holds "bottom-to-top", the same text as VALUE_TXTBOX_LAYOUT_FLOW_ALT_BOTTOM_TOP.
	 */
	public static final String VALUE_TEXTBOX_MSO_LAYOUT_FLOW_ALT = "bottom-to-top";
	public static final String VALUE_TEXTBOX_V_TEXT_ANCHOR = "alt";
	public static final String VALUE_TEXTPATH_FONTSTYLE = "normal";
	public static final String VALUE_TEXTPATH_FONTVARIANT = "normal";
	public static final String VALUE_TEXTPATH_FONTWEIGHT = "normal";
	public static final String VALUE_TEXTPATH_TEXT_DECORATION = "none";
	public static final String VALUE_TEXTPATH_V_TEXT_ALIGN = "left";
	/**
	 * Defaults for the textpath font keys. Each of the three font keys uses "normal", and the
	 * decoration uses "none".
	 */
	public static final String VALUE_TEXTPATH_V_TEXT_SPACING_MODE = "tightening";

	// Curve values
	public static final String VALUE_CONTROL1 = "10pt,10pt";
	/**
	 * Default curve in points, each value an "x,y" pair. It runs from (0,0) to (30,20) and is
	 * pulled toward the control points (10,10) and (20,0).
	 */
	public static final String VALUE_CONTROL2 = "20pt,0pt";
	public static final String VALUE_FROM = "0pt,0pt";
	public static final String VALUE_TO = "30pt,20pt";

	// Line values
	public static final String VALUE_LINE_TO = "10pt,10pt";
	/**
	 * Default line from (0pt,0pt) to (10pt,10pt), a diagonal about 14.14pt long, since √(10²+10²)
	 * = √200.
	 */
	public static final String VALUE_LINE_FROM = "0pt,0pt";
	/**
	 * A flat list read in pairs, giving the two points (0,0) and (10,10). These are the same ends
	 * as the default line, but without units.
	 */
	public static final String VALUE_POLYLINE_POINTS = "0,0,10,10";
	
	/**
	 * Four lengths in the VML inset order left, top, right, bottom. 0.1in is 7.2pt and 0.05in is
	 * 3.6pt, since one inch is 72pt.
	 */
	public static final String VALUE_INSET_POINTS = "0.1in,0.05in,0.1in,0.05in";

	/**
	 * Floats, so String.valueOf turns 0 into "0.0", not "0"; output that needs "0" must format
	 * them another way.
	 */
	public static final float VALUE_FOCUS_POSITION = 0;
	public static final float VALUE_FOCUS_SIZE = 0;
	public static final String VALUE_DISTANCE_LEFT = "mso-wrap-distance-left";

	/**
	 * Arrow head words for "startarrow" and "endarrow"; "none" means no head is drawn.
	 */
	public static final String VALUE_ARROW_HEAD_NONE = "none";
	public static final String VALUE_ARROW_HEAD_BLOCK = "block";
    public static final String VALUE_ARROW_HEAD_CLASSIC = "classic";
	public static final String VALUE_ARROW_HEAD_DIAMOND = "diamond";
	public static final String VALUE_ARROW_HEAD_OVAL = "oval";
	public static final String VALUE_ARROW_HEAD_OPEN = "open";

	/**
	 * Length and width words are separate sets, with "medium" shared by both.
	 */
	public static final String VALUE_ARROW_HEAD_LENGTH_MEDIUM = "medium";
	public static final String VALUE_ARROW_HEAD_LENGTH_SHORT = "short";
	public static final String VALUE_ARROW_HEAD_LENGTH_LONG = "long";

	public static final String VALUE_ARROW_HEAD_WIDTH_MEDIUM = "medium";
	public static final String VALUE_ARROW_HEAD_WIDTH_NARROW = "narrow";
	public static final String VALUE_ARROW_HEAD_WIDTH_WIDE = "wide";

	/**
	 * "flat", "square" and "round" for "endcap". "round" and "square" also appear as join style
	 * and wrap style text.
	 */
	public static final String VALUE_END_CAP_FlAT = "flat";
	public static final String VALUE_END_CAP_SQUARE = "square";
	public static final String VALUE_END_CAP_ROUND = "round";

	/**
	 * Used for fill "type" and stroke "filltype". The three gradient words differ only in their
	 * suffix, so they are best matched on the whole string.
	 */
	public static final String VALUE_FILL_TYPE_SOLID = "solid";
	public static final String VALUE_FILL_TYPE_TILE = "tile";
	public static final String VALUE_FILL_TYPE_PATTERN = "pattern";
	public static final String VALUE_FILL_TYPE_FRAME = "frame";
	public static final String VALUE_FILL_TYPE_GRADIENT = "gradient";
	public static final String VALUE_FILL_TYPE_GRADIENT_RADIAL = "gradientradial";
	public static final String VALUE_FILL_TYPE_GRADIENT_CENTER = "gradientcenter";

	/**
	 * Named dash styles for the stroke "dashstyle".
	 */
	public static final String VALUE_DASH_STYLE_SOLID = "solid";
	public static final String VALUE_DASH_STYLE_SHORT_DASH = "shortdash";
	public static final String VALUE_DASH_STYLE_SHORT_DOT = "shortdot";
	public static final String VALUE_DASH_STYLE_SHORT_DASH_DOT = "shortdashdot";
	public static final String VALUE_DASH_STYLE_SHORT_DASH_DOT_DOT = "shortdashdotdot";
	public static final String VALUE_DASH_STYLE_DOT = "dot";
	public static final String VALUE_DASH_STYLE_DASH = "dash";
	public static final String VALUE_DASH_STYLE_LONG_DASH = "longdash";
	public static final String VALUE_DASH_STYLE_DASH_DOT = "dashdot";
	public static final String VALUE_DASH_STYLE_LONG_DASH_DOT = "longdashdot";
	public static final String VALUE_DASH_STYLE_LONG_DASH_DOT_DOT = "longdashdotdot";

	/**
	 * Space-separated lengths instead of one of the named dash styles, so code that accepts only
	 * the names above would not recognise it.
	 */
	public static final String VALUE_DASH_DOTED_STYLE = "1 1";

	/**
	 * Values of the stroke "imageaspect".
	 */
	public static final String VALUE_IMAGE_ASPECT_RATIO_IGNORE = "ignore";
	public static final String VALUE_IMAGE_ASPECT_RATIO_ATLEAST = "atleast";
	public static final String VALUE_IMAGE_ASPECT_RATIO_ATMOST = "atmost";

	public static final String VALUE_JOIN_STYLE_ROUND = "round";
	public static final String VALUE_JOIN_STYLE_BEVEL = "bevel";
	public static final String VALUE_JOIN_STYLE_MITER = "miter";

	public static final String VALUE_LINE_STYLE_SINGLE = "single";
	public static final String VALUE_LINE_STYLE_THIN_THIN = "thinThin";
	public static final String VALUE_LINE_STYLE_THIN_THICK = "thinThick";
	public static final String VALUE_LINE_STYLE_THICK_THIN = "thickThin";
	public static final String VALUE_LINE_STYLE_THICK_BETWEEN_THIN = "thickBetweenThin";

	public static final String VALUE_GRADIENT_FILL_METHOD_SIGMA = "sigma";

	// Formulas
	
	public static final String Formula_EQN_WIDTH = "width";
	/**
	 * Keywords at the start of an eqn, followed by up to three arguments. In VML, "sum 100 20 5"
	 * gives 100 + 20 − 5 = 115, and "product 100 3 4" gives 100 × 3 ÷ 4 = 75.
	 */
	public static final String Formula_EQN_HEIGHT = "height";
	public static final String Formula_EQN_VAL = "val";
	public static final String Formula_EQN_SUM = "sum";
	public static final String Formula_EQN_PRODUCT = "product";
	public static final String Formula_EQN_COSATAN2 = "cosatan2";
	public static final String Formula_EQN_SINATAN2 = "sinatan2";
	public static final String Formula_EQN_MOD = "mod";
	public static final String Formula_EQN_MID = "mid";
	public static final String Formula_EQN_ABS = "abs";
	public static final String Formula_EQN_MIN = "min";
	public static final String Formula_EQN_MAX = "max";
	public static final String Formula_EQN_IF = "if";
	/**
	 * The value is "atan2", matching the Java name; an eqn that uses it is matched only
	 * by this exact text.
	 */
	public static final String Formula_EQN_ATAN2 = "atan2";
	public static final String Formula_EQN_SIN = "sin";
	public static final String Formula_EQN_COS = "cos";
	public static final String Formula_EQN_SQRT = "sqrt";
	public static final String Formula_EQN_SUMANGLE = "sumangle";
	public static final String Formula_EQN_ELLIPSE = "ellipse";
	public static final String Formula_EQN_TAN = "tan";
	
	// Paths
	public static final String PATH_M = "m";
	/**
	 * Command letters of the VML path syntax, each followed by comma-separated numbers in
	 * coordsize units. For example, "m 0,0 l 1000,1000 x e" moves to the origin, draws a line to
	 * the far corner, closes the path and ends. Some commands are two letters, so a reader has to
	 * try those before the single letters.
	 */
	public static final String PATH_L = "l";
	public static final String PATH_C = "c";
	public static final String PATH_X = "x";
	public static final String PATH_E = "e";
	public static final String PATH_T = "t";
	public static final String PATH_R = "r";
	public static final String PATH_V = "v";
	public static final String PATH_NF = "nf";
	public static final String PATH_NS = "ns";
	public static final String PATH_AE = "ae";
	public static final String PATH_AL = "al";
	public static final String PATH_AT = "at";
	public static final String PATH_AR = "ar";
	public static final String PATH_WA = "wa";
	public static final String PATH_WR = "wr";
	public static final String PATH_QX = "qx";
	public static final String PATH_QY = "qy";
	public static final String PATH_QB = "qb";
	
	// Position
	public static final String VALUE_POSITION_ABSOLUTE = "absolute";
	/**
	 * Position words shared by the mso-position style keys; which ones fit depends on the axis and
	 * on whether the key is the "-relative" one.
	 */
	public static final String VALUE_POSITION_STATIC = "static";
	public static final String VALUE_MARGIN = "margin";
	public static final String VALUE_PAGE = "page";
	public static final String VALUE_TEXT = "text";
	public static final String VALUE_PARAGRAPH = "paragraph";
	public static final String VALUE_CHAR = "char";
	public static final String VALUE_LEFT = "left";
	public static final String VALUE_CENTER = "center";
	public static final String VALUE_RIGHT = "right";
	public static final String VALUE_INSIDE = "inside";
	public static final String VALUE_OUTSIDE = "outside";
	public static final String VALUE_MIDDLE = "middle";
	public static final String VALUE_LEFT_MARGIN_AREA = "left-margin-area";
	public static final String VALUE_RIGHT_MARGIN_AREA = "right-margin-area";
	public static final String VALUE_INNER_MARGIN_AREA = "inner-margin-area";
	public static final String VALUE_OUTER_MARGIN_AREA = "outer-margin-area";
	public static final String VALUE_LINE = "line";
	public static final String VALUE_TOP = "top";
	public static final String VALUE_BOTTOM = "bottom";
	public static final String VALUE_TOP_MARGIN_AREA = "top-margin-area";
	public static final String VALUE_BOTTOM_MARGIN_AREA = "bottom-margin-area";

	// Text Box
	public static final String TAG_TXT_BOX = "textbox";
	/**
	 * The VML textbox element wraps a txbxContent element, whose local name is camel case and
	 * which belongs to the NS_W namespace rather than NS_VML.
	 */
	public static final String TAG_TXT_BOX_CONTENT = "txbxContent";

	/**
	 * Values of the "hralign" attribute; the same text as VALUE_LEFT, VALUE_CENTER and
	 * VALUE_RIGHT.
	 */
	public static final String VALUE_HR_ALIGN_LEFT = "left";
	public static final String VALUE_HR_ALIGN_CENTER = "center";
	public static final String VALUE_HR_ALIGN_RIGHT = "right";

}
