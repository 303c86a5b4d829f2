/*
 * Holds the string names of elements, attributes and enumerated attribute values used when reading
 * DrawingML diagram parts, plus three integer kind codes. The parts covered are the relationship
 * ids on the diagram reference, the data model, the layout definition, and the style and color
 * definitions. Every member is a public static final constant and the class has no state or
 * behaviour, so readers compare element or attribute text against these with equals. DataPoint,
 * for example, reads the pt element's attributes and its prSet, spPr and t children through them.
 * Several distinct constants hold the same text, such as type, val, name, ptType and axis, so a
 * constant is picked for readability and cannot by itself tell two attributes apart.
 */
package com.renririx.ooxml.dml.diagram;

public class DGM {
    // diagram
    public static final String TAG_DIAGRAM_RELATIONS = "relIds";
    /**
     * These four relationship attribute names carry the r: prefix inside the string, unlike the
     * other names here, which are bare local names; each holds a relationship id that names the
     * colors, style, layout or data part of the diagram.
     */
    public static final String TAG_RELATION_COLORS = "r:cs";
    public static final String TAG_RELATION_STYLE = "r:qs";
    public static final String TAG_RELATION_LAYOUT = "r:lo";
    public static final String TAG_RELATION_DATA = "r:dm";

    // data
    // each data-model point, and each data-model transition, is represented by a point element
    public static final String ATTRIBUTE_POINT_TYPE = "type";
    /**
     * DataPoint.parse maps each of these five strings to its matching POINT_TYPE_* int, so the
     * text here must match the pt type attribute exactly; any other text, or a missing type
     * attribute, leaves the point at its default node type.
     */
    public static final String VALUE_POINT_TYP_PRESENTATION = "pres"; // The model node element for the text widget part of a leaf node
    public static final String VALUE_POINT_TYP_NODE = "node"; // The model node element for a leaf or non-leaf node
    public static final String VALUE_POINT_TYP_DOC = "doc"; // A special model element that represents the entire diagram as opposed to any one node
    public static final String VALUE_POINT_TYP_PARENT = "parTrans"; // The parent-child model transition element, which specifies the relationship between a parent node and one of its children
    public static final String VALUE_POINT_TYP_SIBLING = "sibTrans"; // The sibling model transition element, which specifies the relationship between sibling nodes
    /**
     * A point's modelId is the id that connection srcId, destId, presId and sibTransId values, and
     * a point's presAssocID, use to refer to it.
     */
    public static final String ATTRIBUTE_MODEL_ID = "modelId";
    public static final String TAG_POINTS_LIST = "ptLst";
    public static final String TAG_POINT = "pt";
    public static final String TAG_TEXT = "t";
    public static final String TAG_PRESET = "prSet";
    /**
     * These are read from the prSet child of a pt; DataPoint reads the index and count as ints
     * defaulting to 0 and the other three as strings that stay null when absent.
     */
    public static final String ATTRIBUTE_ASSOC_POINT_ID = "presAssocID";
    public static final String ATTRIBUTE_PRES_NAME = "presName";
    public static final String ATTRIBUTE_PRES_STYLE_LABEL = "presStyleLbl";
    public static final String ATTRIBUTE_PRES_STYLE_INDEX = "presStyleIdx";
    public static final String ATTRIBUTE_PRES_STYLE_COUNT = "presStyleCnt";
    public static final String TAG_SHAPE_PROP = "spPr";
    public static final String TAG_CONNECTIONS_LIST = "cxnLst";
    public static final String TAG_CONNECTION = "cxn";
    /**
     * ATTRIBUTE_CONN_TYPE has the same text as ATTRIBUTE_POINT_TYPE, so which meaning applies
     * depends only on whether the element being read is a pt or a cxn.
     */
    public static final String ATTRIBUTE_CONN_TYPE = "type";
    public static final String ATTRIBUTE_CONN_SRC_ID = "srcId";
    public static final String ATTRIBUTE_CONN_PRES_ID = "presId";
    public static final String ATTRIBUTE_CONN_DEST_ID = "destId";
    /**
     * srcOrd and destOrd hold integer order values as text, so the reader must parse them as
     * numbers before using them to order connections.
     */
    public static final String ATTRIBUTE_CONN_SRC_ORD = "srcOrd";
    public static final String ATTRIBUTE_CONN_DEST_ORD = "destOrd";
    public static final String ATTRIBUTE_CONN_SIB_ID = "sibTransId";

//Layout
    public static final String TAG_LAYOUT_NODE = "layoutNode";
    public static final String ATTRIBUTE_NODE_NAME = "name";
    public static final String ATTRIBUTE_NODE_STYLE_LABEL = "styleLbl";
    public static final String TAG_FOR_EACH = "forEach";
    public static final String ATTRIBUTE_FOR_EACH_NAME = "name";
    public static final String ATTRIBUTE_FOR_EACH_PT_TYPE = "ptType";
    /**
     * Axis values select which points, relative to the current one, a forEach, presOf or if
     * visits; the same five texts serve all three elements' axis attributes.
     */
    public static final String ATTRIBUTE_FOR_EACH_Axis = "axis";
    public static final String VALUE_AXIS_CHILD = "ch";
    public static final String VALUE_AXIS_DESCENT = "des";
    public static final String VALUE_AXIS_SELF = "self";
    public static final String VALUE_AXIS_DESC_SELF = "desOrSelf";
    public static final String VALUE_AXIS_ANY = "any";


    /**
     * A layout shape's type, rot, zOrderOff and hideGeom are all read as attributes of the shape
     * element; rot and zOrderOff hold numbers as text.
     */
    public static final String TAG_SHAPE = "shape";
    public static final String ATTRIBUTE_SHAPE_TYP = "type";
    public static final String ATTRIBUTE_SHAPE_ROTATION = "rot";
    public static final String ATTRIBUTE_SHAPE_Z_ORDER_OFFSET = "zOrderOff";
    public static final String ATTRIBUTE_SHAPE_HIDE_GEOM = "hideGeom";
    /**
     * An adjLst holds adj children, each pairing an idx with a val that adjusts the shape's
     * geometry at that index.
     */
    public static final String TAG_SHAPE_ADJ_LST = "adjLst";
    public static final String TAG_SHAPE_ADJ = "adj";
    public static final String ATTRIBUTE_SHAPE_ADJ_VAL = "val";
    public static final String ATTRIBUTE_SHAPE_ADJ_IDX = "idx";

    /**
     * A constr pairs a target (type, for, forName, ptType) with a reference (refType, refFor,
     * refForName, refPtType); its value comes from val or from the reference scaled by fact, and
     * op gives the comparison between the two.
     */
    public static final String TAG_CONSTRAINTS_LIST = "constrLst";
    public static final String TAG_CONSTRAINT = "constr";

    public static final String ATTRIBUTE_CONSTR_TYPE = "type";
    public static final String ATTRIBUTE_CONSTR_REF_TYPE = "refType";
    public static final String ATTRIBUTE_CONSTR_FACTOR = "fact";
    public static final String ATTRIBUTE_CONSTR_FOR = "for";
    public static final String ATTRIBUTE_CONSTR_REF_FOR = "refFor";
    public static final String ATTRIBUTE_CONSTR_FOR_NAME = "forName";
    public static final String ATTRIBUTE_CONSTR_REF_FOR_NAME = "refForName";
    public static final String ATTRIBUTE_CONSTR_OPERATOR = "op";
    public static final String ATTRIBUTE_CONSTR_POINT_TYPE = "ptType";
    public static final String ATTRIBUTE_CONSTR_REF_POINT_TYPE = "refPtType";
    public static final String ATTRIBUTE_CONSTR_VALUE = "val";

    public static final String TAG_VAR_LIST = "varLst";
    public static final String TAG_MAX_CH = "chMax";
    /**
     * VAL_MAX_CH is the attribute name val on chMax rather than a value, even though its prefix is
     * VAL_.
     */
    public static final String VAL_MAX_CH = "val";

    public static final String TAG_ALG = "alg";
    public static final String ATTRIBUTE_ALG_TYP = "type";
    /**
     * The alg type attribute selects the layout algorithm; seven algorithm texts are listed, so
     * any other type text matches none of these constants.
     */
    public static final String VALUE_ALG_TYPE_SNAKE = "snake";
    public static final String VALUE_ALG_TYPE_TXT = "tx";
    public static final String VALUE_ALG_TYPE_SP = "sp";
    public static final String VALUE_ALG_TYPE_LINEAR = "lin";
    public static final String VALUE_ALG_TYPE_COMPOSITE = "composite";
    public static final String VALUE_ALG_TYPE_CONNECTION = "conn";
    public static final String VALUE_ALG_TYPE_CYCLE = "cycle";

    /**
     * presOf picks which data points a layout node shows, using ptType and axis, while cnt and st
     * bound how many are taken and from which position.
     */
    public static final String TAG_PRES_OF = "presOf";
    public static final String ATTRIBUTE_PRES_OF_POINT_TYPE = "ptType";
    public static final String ATTRIBUTE_PRES_OF_AXIS = "axis";
    public static final String ATTRIBUTE_PRES_OF_COUNT = "cnt";
    public static final String ATTRIBUTE_PRES_OF_START = "st";



    //Parameters
    public static final String TAG_PARM = "param";
    /**
     * Each param is a type and val pair; the PARM_VAL_* constants after a PARM_TYP_* are the
     * values that type accepts, so a value only has meaning next to its type, for example l means
     * left for both horzAlign and nodeHorzAlign.
     */
    public static final String ATTRIBUTE_PARM_TYP = "type";
    public static final String ATTRIBUTE_PARM_VAL = "val";
    public static final String PARM_TYP_START_SNAKE = "bkpt";
    public static final String PARM_VAL_START_SNAKE_BALANCED = "bal";
    public static final String PARM_VAL_START_SNAKE_END_CANVAS = "endCnv";
    public static final String PARM_VAL_START_SNAKE_FIXED = "fixed";
    /**
     * When bkpt is fixed, the break position comes from a separate param whose type is
     * bkPtFixedVal instead of from the bkpt value itself.
     */
    public static final String PARM_TYP_START_SNAKE_FIXED = "bkPtFixedVal";
    public static final String PARM_TYP_GROW_DIR = "grDir";
    public static final String PARM_VAL_GROW_DIR_TOP_LEFT = "tL";
    public static final String PARM_VAL_GROW_DIR_TOP_RIGHT = "tR";
    public static final String PARM_VAL_GROW_DIR_BOTTOM_LEFT = "bL";
    public static final String PARM_VAL_GROW_DIR_BOTTOM_RIGHT = "bR";
    public static final String PARM_TYP_FLOW_DIR = "flowDir";
    public static final String PARM_VAL_FLOW_DIR_ROW = "row";
    public static final String PARM_VAL_FLOW_DIR_COL = "col";
    public static final String PARM_TYP_DIR = "linDir";
    public static final String PARM_VAL_DIR_FROM_LEFT = "fromL";
    public static final String PARM_VAL_DIR_FROM_RIGHT = "fromR";
    public static final String PARM_VAL_DIR_FROM_TOP = "fromT";
    public static final String PARM_VAL_DIR_FROM_BOTTOM = "fromB";
    public static final String PARM_TYP_NODE_HORZ_ALIGN = "nodeHorzAlign";
    public static final String PARM_VAL_NODE_HORZ_ALIGN_LEFT = "l";
    public static final String PARM_VAL_NODE_HORZ_ALIGN_CENTER = "ctr";
    public static final String PARM_VAL_NODE_HORZ_ALIGN_RIGHT = "r";
    public static final String PARM_TYP_NODE_VER_ALIGN = "nodeVertAlign";
    public static final String PARM_VAL_NODE_VER_ALIGN_TOP = "t";
    public static final String PARM_VAL_NODE_VER_ALIGN_MIDDLE = "mid";
    public static final String PARM_VAL_NODE_VER_ALIGN_BOTTOM = "b";
    public static final String PARM_TYP_HORZ_ALIGN = "horzAlign";
    public static final String PARM_VAL_HORZ_ALIGN_LEFT = "l";
    public static final String PARM_VAL_HORZ_ALIGN_CENTER = "ctr";
    public static final String PARM_VAL_HORZ_ALIGN_RIGHT = "r";
    public static final String PARM_TYP_VER_ALIGN = "vertAlign";
    public static final String PARM_VAL_VER_ALIGN_TOP = "t";
    public static final String PARM_VAL_VER_ALIGN_MIDDLE = "mid";
    public static final String PARM_VAL_VER_ALIGN_BOTTOM = "b";
    public static final String PARM_TYP_ROT_PATH = "rotPath";
    public static final String PARM_VAL_ROT_PATH_NONE = "none";
    public static final String PARM_VAL_ROT_PATH_ALONG = "alongPath";
    /**
     * stAng and spanAng, like the bullet level and line spacing types below, have no PARM_VAL_*
     * constants because their values are numbers.
     */
    public static final String PARM_TYP_START_ANGLE = "stAng";
    public static final String PARM_TYP_SPAN_ANGLE = "spanAng";
    public static final String PARM_TYP_FRST_NODE_POINT_TYPE = "stElem";
    public static final String PARM_VAL_FRST_NODE_POINT_TYPE_NODE = "node";
    public static final String PARM_VAL_FRST_NODE_POINT_TYPE_TRANS = "trans";
    public static final String PARM_TYP_CENTER_SHAPE = "ctrShpMap";
    public static final String PARM_VAL_CENTER_SHAPE_NONE = "none";
    public static final String PARM_VAL_CENTER_SHAPE_FIRST_NODE = "fNode";
    public static final String PARM_TYP_AUTO_TXT_ROT = "autoTxRot";
    public static final String PARM_VAL_AUTO_TXT_ROT_NONE = "none";
    public static final String PARM_VAL_AUTO_TXT_ROT_UPR = "upr";
    public static final String PARM_VAL_AUTO_TXT_ROT_GRAV = "grav";
    public static final String PARM_TYP_BULLET_LVL = "stBulletLvl";
    public static final String PARM_TYP_PAR_TXT_LTR_ALIGN = "parTxLTRAlign";
    public static final String PARM_TYP_PAR_TXT_RTL_ALIGN = "parTxRTLAlign";
    public static final String PARM_TYP_SHP_TXT_LTR_ALIGN = "shpTxLTRAlignCh";
    public static final String PARM_TYP_SHP_TXT_RTL_ALIGN = "shpTxRTLAlignCh";
    /**
     * These three values serve all four text alignment types above, and they share their text with
     * the horizontal alignment values, so one string comparison works for any of them.
     */
    public static final String PARM_VAL_TXT_RIGHT_ALIGN = "r";
    public static final String PARM_VAL_TXT_LEFT_ALIGN = "l";
    public static final String PARM_VAL_TXT_CENTER_ALIGN = "ctr";
    public static final String PARM_TYP_LN_SPACE_AFTER_CHLID_PARAGRAPH = "lnSpAfChP";
    public static final String PARM_TYP_LN_SPACE_AFTER_PARENT_PARAGRAPH = "lnSpAfParP";
    public static final String PARM_TYP_LN_SPACE_CHILD_TEXT = "lnSpCh";
    public static final String PARM_TYP_LN_SPACE_PARENT_TEXT = "lnSpPar";
    public static final String PARM_TYP_TXT_ANCHOR_HORZ = "txAnchorHorz";
    public static final String PARM_TYP_TXT_ANCHOR_HORZ_CHILD = "txAnchorHorzCh";
    public static final String PARM_VAL_TXT_ANCHOR_HORZ_NONE = "none";
    public static final String PARM_VAL_TXT_ANCHOR_HORZ_CENTER = "ctr";
    public static final String PARM_TYP_TXT_ANCHOR_VER = "txAnchorVert";
    public static final String PARM_TYP_TXT_ANCHOR_VER_CHILD = "txAnchorVertCh";
    public static final String PARM_VAL_TXT_ANCHOR_VER_TOP = "t";
    public static final String PARM_VAL_TXT_ANCHOR_VER_MIDDLE = "mid";
    public static final String PARM_VAL_TXT_ANCHOR_VER_BOTTOM = "b";
    /**
     * A choose holds if elements followed by an optional else; an if applies func to the points
     * picked by axis, name and ptType and compares the result with val using op.
     */
    public static final String TAG_CHOOSE = "choose";
    public static final String ATTRIBUTE_CHOOSE_NAME = "name";
    public static final String TAG_IF = "if";
    public static final String TAG_ELSE = "else";
    public static final String ATTRIBUTE_FUNCTION = "func";
    public static final String ATTRIBUTE_IF_AXIS = "axis";
    public static final String ATTRIBUTE_IF_NAME = "name";
    public static final String ATTRIBUTE_IF_PT_TYPE = "ptType";

    /**
     * These are the function names an if's func attribute may hold; var reads a layout variable
     * named by arg, and dir is the only argument constant defined here.
     */
    public static final String VALUE_FUNC_COUNT = "cnt";
    public static final String VALUE_FUNC_DEPTH = "depth";
    public static final String VALUE_FUNC_MAX_DEPTH = "maxDepth";
    public static final String VALUE_FUNC_POSITION = "pos";
    public static final String VALUE_FUNC_POSITION_EVEN = "posEven";
    public static final String VALUE_FUNC_POSITION_ODD = "posOdd";
    public static final String VALUE_FUNC_REVERSE_POS = "revPos";
    public static final String VALUE_FUNC_VAR = "var";

    public static final String ATTRIBUTE_ARGUMENT = "arg";
    public static final String VALUE_VAR_DIR = "dir";

    public static final String ATTRIBUTE_OPERATOR = "op";
    /**
     * The six comparison operators for an if's op attribute; their texts also match the op
     * attribute of a constr, since both use the same name.
     */
    public static final String VALUE_OP_EQ = "equ";
    public static final String VALUE_OP_GT = "gt";
    public static final String VALUE_OP_GTE = "gte";
    public static final String VALUE_OP_LT = "lt";
    public static final String VALUE_OP_LTE = "lte";
    public static final String VALUE_OP_NEQ = "neq";
    public static final String ATTRIBUTE_VALUE = "val";

    //========= Item Style ===============

    public static final String TAG_STYLE_LABEL = "styleLbl";
    public static final String ATTRIBUTE_STYLE_LABEL_NAME = "name";

    /**
     * fillClrLst and linClrLst list colors applied across the diagram's shapes; meth says whether
     * the colors cycle, span or repeat over the shapes, and each listed color is a schemeClr
     * carrying its val.
     */
    public static final String TAG_FILL_COLOR_LIST = "fillClrLst";
    public static final String TAG_LINE_COLOR_LIST = "linClrLst";
    public static final String ATTRIBUTE_COLOR_TRANSFORM_METHOD = "meth";
    public static final String VALUE_COLOR_TRANSFORM_METHOD_CYCLE = "cycle";
    public static final String VALUE_COLOR_TRANSFORM_METHOD_SPAN = "span";
    public static final String VALUE_COLOR_TRANSFORM_METHOD_REPEAT = "repeat";
    public static final String TAG_SCHEME_COLOR = "schemeClr";
    public static final String ATTRIBUTE_SCHEME_COLOR_VALUE = "val";
    public static final String TAG_STYLE = "style";

    /**
     * Integer kind codes, kept separate from the tag strings, for the three layout tree element
     * kinds; being distinct ints, they can be compared with == or used in a switch.
     */
    public static final int TYPE_LAYOUT_NODE = 1;
    public static final int TYPE_FOR_EACH = 2;
    public static final int TYPE_CHOOSE = 3;

}
