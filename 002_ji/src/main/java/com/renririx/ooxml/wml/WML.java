package com.renririx.ooxml.wml;

/**
 * This class consists exclusively of WML schema constants. These constants
 * include tag names and tag attributes.
 * 
 */
public class WML {

	/**
	 * WordprocessingML namespace.
	 */
	public static final String NS_WML = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	/**
	 * All fields here are compile-time constants, so Java copies their values into every class
	 * that reads them. A changed value only reaches callers after those classes are recompiled
	 * too.
	 */
	public static final String NS_RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	/**
	 * This is built by appending "/header" to NS_RELATIONSHIPS, giving the relationships namespace
	 * followed by "/header". Changing NS_RELATIONSHIPS also changes this value and the footer one
	 * below.
	 */
	public static final String RELATION_TYPE_HEADER = NS_RELATIONSHIPS
			+ "/header";
	/**
	 * This follows the same rule as the header type, with "/footer" appended to NS_RELATIONSHIPS.
	 */
	public static final String RELATION_TYPE_FOOTER = NS_RELATIONSHIPS
			+ "/footer";
	/**
	 * comp namespace.
	 */
	public static final String compNS = "http://schemas.openxmlformats.org/markup-compatibility/2006";

	/**
	 * constants for cp namespace.
	 */
	public static final String CP_XLMNS = "http://schemas.openxmlformats.org/package/2006/metadata/core-properties";
	/**
	 * This is the Dublin Core elements namespace used next to CP_XLMNS in the core properties
	 * part. TAG_TITLE, TAG_SUBJECT, TAG_CREATOR and TAG_KEYWORDS are local names that belong with
	 * these namespaces.
	 */
	public static final String DC_XLMNS = "http://purl.org/dc/elements/1.1/";
	/**
	 * This is the Dublin Core terms namespace. TAG_CREATION_TIME and TAG_MODIFID_TIME are local
	 * names meant to pair with it.
	 */
	public static final String DCTERMS_XLMNS = "http://purl.org/dc/terms/";

	/**
	 * constants for company properties (docProps/app.xml)
	 */
	public static final String COMPANY_XLMNS = "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties";

	/**
	 * WordprocessML has document tag. All tags are enclosed in this tag.
	 */
	public static final String TAG_DOCUMENT = "document";

	/**
	 * These are the main "containers", which correspond more or less to the smallest part representable using XSL:FO.
	 * Inside these, various block-level properties contain runs of executable content..
	 */
	public static final String TAG_BODY = "body";

	/**
	 *  background document
	 */
	public static final String TAG_DOC_BACKGROUND= "background";

	/**
	 *  background document
	 */
	public static final String TAG_DOC_BACKGROUND_COLOR= "color";


	/**
	 * For fonts
	 */
	public final static String ATTRIBUTE_VAL = "val";
	/**
	 * These are local attribute names only, with no prefix. Lookups pair them with NS_WML. "val"
	 * and "w" are reused by many constants below, so equal strings here are interchangeable in
	 * equals() comparisons.
	 */
	public final static String ATTRIBUTE_ASCII = "ascii";
	public final static String ATTRIBUTE_ASCII_THEME = "asciiTheme";
	public final static String ATTRIBUTE_HINT = "hint";
	public final static String ATTRIBUTE_COMPLEX_SCRIPT = "cs";
	/**
	 * This value is kept exactly as written. Attribute matching is case-sensitive, so only this
	 * spelling matches.
	 */
	public final static String ATTRIBUTE_COMPLEX_SCRIPT_THEME = "cstheme";
	public final static String ATTRIBUTE_EAST_ASIAN = "eastAsia";
	public final static String ATTRIBUTE_EAST_ASIAN_THEME = "eastAsiaTheme";
	public final static String ATTRIBUTE_HIGH_ANSI = "hAnsi";
	public final static String ATTRIBUTE_HIGH_ANSI_THEME = "hAnsiTheme";
	/**
	 * The same "fill" string serves font-related and shading contexts.
	 * ATTRIBUTE_SHADING_BACKGROUND_COLOR holds the same value.
	 */
	public final static String ATTRIBUTE_FILL = "fill";
	/**
	 * These side names are shared with the border tags TABLE_BORDER_*_TAG_NAME and the frame
	 * alignment values. The strings are identical, so a match on one also matches the others.
	 */
	public final static String ATTRIBUTE_LEFT = "left";
	public final static String ATTRIBUTE_RIGHT = "right";
	public final static String ATTRIBUTE_CENTER = "center";
	public final static String ATTRIBUTE_TOP = "top";
	public final static String ATTRIBUTE_BOTTOM = "bottom";
	public final static String ATTRIBUTE_FIRSTLINE = "firstLine";
	public final static String ATTRIBUTE_HANGING = "hanging";
	public final static String ATTRIBUTE_INSIDE_H = "insideH";
	public final static String ATTRIBUTE_INSIDE_V = "insideV";
	/**
	 * These are border style values, not attribute names, despite the ATTRIBUTE_ prefix.
	 */
	public final static String ATTRIBUTE_VALUE_SINGLE = "single";
	public final static String ATTRIBUTE_VALUE_DASHED = "dashed";
	public final static String ATTRIBUTE_VALUE_DOTTED = "dotted";
	public final static String ATTRIBUTE_VALUE_DOUBLE = "double";
	public final static String ATTRIBUTE_VALUE_OUTSET = "outset";
    /**
     *   <xsd:simpleType name="ST_Spacing">
                    <xsd:union memberTypes="xsd:nonNegativeInteger s:ST_TwipsMeasure s:ST_PositiveUniversalMeasure"/>
            </xsd:simpleType>
     */
    public final static String ATTRIBUTE_LINE = "line";

    /**
     * This value selects how ATTRIBUTE_LINE is interpreted. It takes one of the three values that
     * follow.
     */
    public static final String ATTRIBUTE_LINE_RULE ="lineRule";

    /**
     * This is a lineRule value. It matches the string of TABLE_CELL_ROW_HEIGHT_RULE_VAL_EXACT and
     * VAL_FRAME_HEIGHT_RULE_EXACT.
     */
    public final static String ATTRIBUTE_LINE_RULE_VALUE_EXACT = "exact";

    /**
     * This is a lineRule value. The string "auto" is also held by VALUE_AUTO, VAL_FRAME_WRAP_AUTO
     * and other "auto" constants.
     */
    public final static String ATTRIBUTE_LINE_RULE_VALUE_AUTO = "auto";

    /**
     * This is a lineRule value. It is spelled the same as the row-height and frame-height
     * "atLeast" values.
     */
    public final static String ATTRIBUTE_LINE_RULE_VALUE_AT_LEAST = "atLeast";

    /**
     * This has the same string as PARAGRAPH_SPACING_BEFORE, and either constant matches the
     * attribute.
     */
    public static final String ATTRIBUTE_BEFORE ="before";

    /**
     * This has the same string as PARAGRAPH_SPACING_AFTER.
     */
    public static final String ATTRIBUTE_AFTER ="after";
        /* <xsd:attribute name="beforeAutospacing" type="s:ST_OnOff" use="optional"/>
        <xsd:attribute name="afterAutospacing" type="s:ST_OnOff" use="optional"/>
*/
    public static final String ATTRIBUTE_BEFORE_AUTO ="beforeAutospacing";

    /**
     * This is the after-side counterpart of ATTRIBUTE_BEFORE_AUTO.
     */
    public static final String ATTRIBUTE_AFTER_AUTO ="afterAutospacing";
    
	/**
	 * WordprocessML block level tag. Paragraphs can contain runs or other inline-level objects (smarttags, fields,...)
	 */
	public static final String TAG_PARAGRAPH = "p";
	/**
	 * Contains all other paragraph-level properties (e.g. shading, style for the
	 * paragraph, spacing and indentation, tabstops)
	 */
	public static final String TAG_PARAGRAPH_PROPERTIES = "pPr";
	/**
	 * This is the container element for paragraph tab stops. Each child uses TAG_RUN_TAB together
	 * with ATTRIBUTE_TAB_VAL, ATTRIBUTE_TAB_POSITION and ATTRIBUTE_TAB_LEADER.
	 */
	public static final String TAG_PARAGRAPH_TABS = "tabs";

    public static final String TAG_PARAGRAPH_BIDI = "bidi";

	/**
	 * This is the structured document tag element.
	 */
	public static final String TAG_STRUCTURED_TAG = "sdt";

	/**
	 * This is the simple field element. Its field code is carried in the ATTRIBUTE_FIELD_CODE
	 * attribute, while complex fields carry theirs in TAG_FIELD_CODE elements.
	 */
	public static final String TAG_SIMPLE_FIELD = "fldSimple";
    /**
     * A complex field is spread over several runs. fldCharType is "begin", then optional
     * instrText, then "separate", then the result runs, then "end".
     */
    public static final String TAG_COMPLEX_FIELD = "fldChar";
    public static final String ATTRIBUTE_COMPLEX_FIELD_TYPE = "fldCharType";
	/**
	 * Declares that the contents of this run are inserted as a revision.
	 */
	public static final String TAG_INSERTED_RUN = "ins";
	/**
	 * Declares that the contents of this run are deleted as a revision.
	 */
	public static final String TAG_DELETED_RUN = "del";
	/**
	 * This is the text of a deleted run, held in place of TAG_RUN_TEXT.
	 */
	public static final String TAG_DELETED_Text = "delText";
	public static final String ATTRIBUTE_FIELD_CODE = "instr";
    public static final String TAG_FIELD_CODE = "instrText";
    /**
     * These values mark the boundaries of a complex field. They are read from
     * ATTRIBUTE_COMPLEX_FIELD_TYPE.
     */
    public static final String VAL_COMPLEX_FIELD_BEGIN = "begin";
    public static final String VAL_COMPLEX_FIELD_END = "end";
    public static final String VAL_COMPLEX_FIELD_SEPARATE = "separate";
    /**
     * A run is declared with the r tag.
	 * Files in the OOXML usually contain runs of text having equal properties.
	 * Contains one set of run properties, all text (including whitespace) in this run will have the formatting described by those properties.
     */	
	public static final String TAG_RUN = "r";
	/**
	 * Contains the run properties (character formatting). This is similar to the modern HTML Div and CSS combination.
	 */
	public static final String TAG_RUN_PROPERTIES = "rPr";
	/**
	 * Holds the literal text content of a run.
	 */
	public static final String TAG_RUN_TEXT = "t";
	/**
	 * This has the same string as PICTURE_TAG_NAME.
	 */
	public static final String TAG_RUN_PICT = "pict";
	public static final String TAG_OBJECT = "object";

	/**
	 * Instead of using \n (as is oftenly done in other formats), WML uses an separate carriage return tag.
	 */
	public static final String TAG_RUN_CARRIAGE_RETURN = "cr";
	/**
	 * Instead of using \f (as is oftenly done in other formats), WML uses a separate page break tag.
	 */
	public static final String TAG_RUN_PAGE_BREAK = "br";
	/**
	 * Predefined Tab Stop. Contains information regarding a custom tab stop
	 * defined within a given set of paragraph properties.
	 */
	public static final String TAG_RUN_TAB_STOP = "XXXXX";

	/**
	 * Inside a run this element is a tab character. Inside TAG_PARAGRAPH_TABS the same name
	 * defines a tab stop.
	 */
	public static final String TAG_RUN_TAB = "tab";
	
	/**
	 * This is the run-level container for drawing content.
	 */
	public static final String TAG_RUN_DRAWING = "drawing";
	/**
	 * e.g. Hewbrew text.
	 */
	public static final String TAG_RUN_RTL = "rtl";
	
	/**
	 * Specifies horizontal justification of text. The right and left alignment
	 * attributes are kept as a concession to applications which use only limited
	 * alignment properties. In general, the distinction between left/right and
	 * start/end only becomes important when supporting right-to-left languages.
	 */
	public static final String TAG_PARAGRAPH_PROPERTY_ALIGNEMENT = "jc";
	/**
	 * Specifies the paragraph style ID reference to be used to render this
	 * paragraph.
	 */
	public static final String TAG_PARAGRAPH_PROPERTY_STYLE = "pStyle";

	/**
	 * This has the same string as TAG_RUN_PROPERTY_SHADING and TABLE_CELL_SHADING. The parent
	 * element decides which one applies.
	 */
	public static final String TAG_PARAGRAPH_PROPERTY_SHADING = "shd";

	/**
	 * The pattern is read from "val" and takes one of the VAL_SHADING_PATTERN_* values. Its
	 * colours come from ATTRIBUTE_SHADING_FOREGROUND_COLOR and ATTRIBUTE_SHADING_BACKGROUND_COLOR.
	 */
	public static final String ATTRIBUTE_PARAGRAPH_SHADING_PATTERN = "val";

	/**
	 * Specifies the indentation information for a given paragraph. The
	 * indentation can be specified for each of the four sides of the paragraph.
	 */
	public static final String AG_PARAGRAPH_PROPERTY_INDENTATION = "ind";
	/**
	 * Specifies whether a single widowed text line will be allowed on a page
	 * after any previous page breaks have been specified.
	 */
	public static final String TAG_PARAGRAPH_PROPERTY_WIDOW_CONTROL = "widowControl";
	/**
	 * Specifies that this paragraph shall be kept on the same page as the
	 * next paragraph.
	 */
	public static final String TAG_PARAGRAPH_PROPERTY_KEEPNEXT = "keepNext";
	
	/** Specifies whether the content in this paragraph shall be kept on a single page 
	 * when the document is displayed in a consuming application. 
	 * When not specified, pagination of the contents of this paragraph are not restricted
	 */
	public static final String TAG_PARAGRAPH_PROPERTY_KEEPLINES = "keepLines";
	
	/**
	 * Specifies whether the paragraph shall have a page break immediately before. 
	 * When not present, pagination is not affected.
	 */
	public static final String TAG_PARAGRAPH_PROPERTY_PAGE_BREAK_BEFORE= "pageBreakBefore";
	
	/**
	 * Specifies a border box around the entirety of the current paragraph. A border around a paragraph 
	 * shall be drawn between any borders which are specified at this paragraph's level, at the numbering level,
	 * or in the paragraph's corresponding paragraph style.
	 */
	public final static String TAG_PARAGRAPH_PROPERTY_BORDER = "pBdr";
	
	/**
	 * This has the same string as TAG_RUN_PROPERTY_SPACING_OFFSET. Under pPr it is paragraph
	 * spacing, and under rPr it is character spacing.
	 */
	public final static String TAG_PARAGRAPH_PROPERTY_SPACING = "spacing";
	
	/**
     *  Ignore Spacing Above and Below When Using Identical Styles
     */
    public final static String TAG_PARAGRAPH_PROPERTY_CONTEXTUAL_SPACING = "contextualSpacing";
    
    /**
     *  Text Frame Properties
     */
    public final static String TAG_PARAGRAPH_PROPERTY_FRAME_PROP = "framePr";

    /**
     * These are the allowed values of ATTRIBUTE_FRAME_WRAP.
     */
    public static final String VAL_FRAME_WRAP_AROUND = "around";
    public static final String VAL_FRAME_WRAP_NOT_BESIDE = "notBeside";
    public static final String VAL_FRAME_WRAP_AUTO = "auto";
    public static final String VAL_FRAME_WRAP_NONE = "none";
    public static final String VAL_FRAME_WRAP_THROUGH = "through";
    public static final String VAL_FRAME_WRAP_TIGHT = "tight";

    /**
     * This is an inline container that holds runs inside a paragraph.
     */
    public final static String TAG_HYPERLINK = "hyperlink";
	public final static String TAG_SMART_TAG = "smartTag";
	
	/**
	 * The attributes of this element are the ATTRIBUTE_ASCII through ATTRIBUTE_HIGH_ANSI_THEME
	 * constants.
	 */
	public static final String TAG_RUN_PROPERTY_FONT = "rFonts";
	
	/**
	 * Specifies that this run shall be displayed as hidden text within the document. 
	 * When not present, default value is false.
	 */
	public final static String TAG_RUN_VANISH = "vanish";
	/**
	 * This is the font size, and sz values count half-points, so 24 means 12 points.
	 * ATTRIBUTE_SIZE holds the same string for the border width attribute.
	 */
	public final static String TAG_RUN_PROPERTY_FONT_SIZE = "sz";
	public final static String TAG_RUN_PROPERTY_FONT_SIZE_COMPLEX_SCRIPT = "szCs";
	/**
	 * This has the same string as TAG_DOC_BACKGROUND_COLOR and ATTRIBUTE_COLOR.
	 */
	public final static String TAG_RUN_PROPERTY_FONT_COLOR = "color";
	public final static String TAG_RUN_PROPERTY_TXT_HIGHLIGHT = "highlight";
	public final static String TAG_RUN_PROPERTY_SHADING = "shd";
	public final static String TAG_RUN_PROPERTY_BOLD = "b";
	public final static String TAG_RUN_PROPERTY_ITALIC = "i";
	public final static String TAG_RUN_PROPERTY_STRIKE = "strike";
	public final static String TAG_RUN_PROPERTY_DOUBLE_STRIKE = "dstrike";
	public final static String TAG_RUN_PROPERTY_UNDERLINE = "u";
	public final static String TAG_RUN_PROPERTY_CAPS = "caps";
	public final static String TAG_RUN_PROPERTY_SMALL_CPAS = "smallCaps";
	/**
	 * This element takes VERTICAL_ALIGNEMENT_SUPERSCRIPT or VERTICAL_ALIGNEMENT_SUBSCRIPT as its
	 * value.
	 */
	public final static String TAG_RUN_PROPERTY_VERTICAL_ALIGNEMENT = "vertAlign";
	public final static String TAG_RUN_PROPERTY_STYLE = "rStyle";
	public final static String TAG_RUN_PROPERTY_SPACING_OFFSET = "spacing";
	/**
	 * This has the same string as TABLE_CELL_WIDTH_VALUE and ATTRIBUTE_WIDTH.
	 */
	public final static String TAG_RUN_PROPERTY_SPACING_SCALE = "w";

	/**
	 * This is the only numeric constant in the class. It is a float, so int arithmetic that uses
	 * it is promoted to float.
	 */
	public static final float TABLE_LEFT_ADJUST_VAL = 5f;

    /**
	 * Tables are created by tables tags. They don't only represent data
	 * tables, but can also be seen as an object which shapes the content
	 * (content can be text, graphics and so on/) like virtual html <DIV>. <br/>
	 * */
	public final static String TABLE_BODY_TAG_NAME = "tbl";

	/**
	 * under table tag there is table properties.
	 * Table tblPr element describes the look of the table
	 *
	 */
	public final static String TABLE_PROPERTIES_TAG_NAME = "tblPr";

	/** describe table width */
	public final static String TABLE_PROPERTIES_PREFRED_TABLE_WIDTH ="tblW";

	/** describe alignment of table */
	public final static String TABLE_PROPERTIES_TABLE_ALIGNMENT ="jc";

	/** Specifies the indent from the leading margin of the table. */
	public final static String TABLE_PROPERTIES_TABLE_INDENT = "tblInd";

	/** Specifies the set of grid columns */
	public final static String TABLE_PROPERTIES_TABLE_GRID = "tblGrid";

	/**
	 * This element specifies information about a single table grid column within
	 * the table grid.
	 */
	public final static String TABLE_GRID_COLUMN = "gridCol";

	/**
	 * Specifies the minimum distance that shall be maintained between the table
	 * IF positioned on left or right by tblpPr element and any text that
	 * subsequently follows it within the document.
	 */
	public final static String TABLE_TOP_FROM_TEXT = "topFromText";

    /**
	 * Specifies the minimum distance that shall be maintained between the table
	 * IF positioned on left or right by tblpPr element and any text that
	 * subsequently follows it within the document.
	 */
	public final static String TABLE_BOTTOM_FROM_TEXT = "bottomFromText";

	/**
	 * Specifies the minimum distance that shall be maintained between the table
	 * IF positioned on left or right by tblpPr element and any text that
	 * subsequently follows it within the document.
	 */
	public final static String TABLE_LEFT_FROM_TEXT = "leftFromText";

	/**
	 * Specifies the minimum distance that shall be maintained between the table
	 * IF positioned on left or right by tblpPr element and any text that
	 * subsequently follows it within the document.
	 */
	public final static String TABLE_RIGHT_FROM_TEXT = "rightFromText";

    /**
     * The value of this element is the style ID, for example "TableGrid".
     */
    public final static String TAG_TABLE_PROPERTY_STYLE = "tblStyle";
	/**
	 * The children of both border containers use the TABLE_BORDER_*_TAG_NAME side names.
	 */
	public final static String TABLE_BORDER_TAG_NAME = "tblBorders";
	public final static String TABLE_CELLBORDER_TAG_NAME = "tcBorders";

	/**
	 * These side names are shared by table borders and cell borders. They use the same strings as
	 * ATTRIBUTE_TOP and the related attribute constants.
	 */
	public final static String TABLE_BORDER_TOP_TAG_NAME = "top";
	public final static String TABLE_BORDER_LEFT_TAG_NAME = "left";
	public final static String TABLE_BORDER_RIGHT_TAG_NAME = "right";
	public final static String TABLE_BORDER_BOTTOM_TAG_NAME = "bottom";
	public final static String TABLE_BORDER_INSIDE_V_TAG_NAME = "insideV";
	public final static String TABLE_BORDER_INSIDE_H_TAG_NAME = "insideH";
	/** Defines a table cell*/
	public final static String TABLE_CELL = "tc";
	/** table cell has its own tag for properties*/
	public final static String TABLE_CELL_PROPERTIES = "tcPr";
	/** A rich text backgroud */
	public final static String TABLE_CELL_SHADING = "shd";
	/** Number of grid column which this cell spans - gridSpan*/
	public final static String TABLE_CELL_HORIZONTAL_WIDTH = "gridSpan";
	/** Vertical Merge element */
	public final static String TABLE_CELL_VERTICAL_WIDTH = "vMerge";
	/** Table cell margin overrides  element */
	public final static String TABLE_CELL_MARGIN= "tcMar";
	/** Default table cell margin*/
	public final static String TABLE_CELL_MARGIN_DEFAULT= "tblCellMar";

	/**
	 * This element's val is a bit mask written as hexadecimal text, for example "04A0". It should
	 * be kept as text rather than parsed as decimal.
	 */
	public static final String TABLE_STYLE_LOOK = "tblLook";
	/** Preferred table cell width */
	public final static String TABLE_CELL_WIDTH = "tcW";
	/**
	 * A width is given by its w value together with its type. In the sample below, type "dxa" with
	 * w "8522" is measured in twentieths of a point, and type "auto" with w "0" leaves the width
	 * to layout.
	 */
	public final static String TABLE_CELL_WIDTH_VALUE = "w";
	public final static String TABLE_CELL_WIDTH_TYPE = "type";

	/** Every table contains table rows.
	 * If the trPr element does not exist, then the table row displays in a
	 * default fashion meaning that the row does not repeat, it is not hidden,
	 * it can page break inside the row, the row height is automatic, and the
	 * table cell spacing is the default value defined by the table.
	*/
	public final static String TABLE_CELL_ROW = "tr";
	/**
	 * These are revision save IDs written as hexadecimal text, such as "007A0B81". They are
	 * carried as attributes of TABLE_CELL_ROW.
	 */
	public final static String TABLE_CELL_ROW_PROPERTY_RDISTR = "rsidTr";
	public final static String TABLE_CELL_ROW_PROPERTY_RSIDR = "rsidR";
	/** Table row properties*/
	public final static String TABLE_CELL_ROW_PROPERTIES = "trPr";
	/** Specifies the possible heights a table row may be. If heightType attribute
	 * specifies auto, then th row height is automatically set to the smallest
	 * height which fits the contents of this row.
	 * ALSO there is another property call "height" but it's a deprecated and
	 * no longer Supported property contains the defined height
	 *  as an object-explicit measure in Twips.
	 *  */
	public final static String TABLE_CELL_ROW_HEIGHT = "trHeight";
	/** Specifies the rule by which the table row height shall be calculated.*/
	public final static String TABLE_CELL_ROW_HEIGHT_RULE = "hRule";

	/**
	 * These are the hRule values for trHeight. They use the same strings as the frame and lineRule
	 * values.
	 */
	public final static String TABLE_CELL_ROW_HEIGHT_RULE_VAL_EXACT = "exact";

	public final static String TABLE_CELL_ROW_HEIGHT_RULE_VAL_AUTO = "auto";

	public final static String TABLE_CELL_ROW_HEIGHT_RULE_VAL_AT_LEAST = "atLeast";


	/**
     <w:trPr>
         <w:cnfStyle w:val="000000000000" w:firstRow="0" w:lastRow="0" w:firstColumn="0" w:lastColumn="0" w:oddVBand="0" w:evenVBand="0" w:oddHBand="0" w:evenHBand="0" w:firstRowFirstColumn="0" w:firstRowLastColumn="0" w:lastRowFirstColumn="0" w:lastRowLastColumn="0"/>
         <w:trHeight w:val="0"/>
     </w:trPr>
     <w:tr w:rsidR="00D016C1" w:rsidRPr="008D6D0C">
         <w:trPr>
             <w:ins w:id="0" w:author="Unknown" w:date="2010-10-14T10:44:00Z"/>
         </w:trPr>
         <w:tc>
             <w:tcPr>
                 <w:tcW w:w="0" w:type="auto"/>
             </w:tcPr>
             <w:p w:rsidR="00D016C1" w:rsidRPr="008D6D0C" w:rsidRDefault="007A0B81" w:rsidP="007A0B81">
                 <w:pPr>
                 </w:pPr>
                 <w:del w:id="1" w:author="Unknown" w:date="2010-10-14T10:44:00Z">
                     <w:r w:rsidRPr="008D6D0C">
                         <w:delText></w:delText>
                     </w:r>
                 </w:del>
             </w:p>
         </w:tc>
     </w:tr>
     ..
     </w:tbl>
    <w:del w:id="3" w:author="Unknown" w:date="2010-10-14T10:44:00Z">
             <w:tbl>
                 <w:tblPr>
                     <w:tblStyle w:val="TableGrid"/>
                     <w:tblW w:w="8522" w:type="dxa"/>
                     <w:tblInd w:w="108" w:type="dxa"/>
                     <w:tblLook w:val="04A0"/>
                 </w:tblPr>
                 <w:tblGrid>
                     <w:gridCol w:w="8522"/>
                 </w:tblGrid>
                 <w:tr w:rsidR="007A0B81" w:rsidRPr="008D6D0C" w:rsidTr="007A0B81">
                     <w:trPr>
                         <w:cnfStyle w:val="000000100000" w:firstRow="0" w:lastRow="0" w:firstColumn="0" w:lastColumn="0" w:oddVBand="0" w:evenVBand="0" w:oddHBand="1" w:evenHBand="0" w:firstRowFirstColumn="0" w:firstRowLastColumn="0" w:lastRowFirstColumn="0" w:lastRowLastColumn="0"/>
                         <w:trHeight w:val="321"/>
                         <w:ins w:id="4" w:author="Unknown" w:date="2010-10-14T10:44:00Z"/>
                     </w:trPr>
                     <w:tc>
                         <w:tcPr>
                             <w:tcW w:w="8522" w:type="dxa"/>
                         </w:tcPr>
                         <w:p w:rsidR="007A0B81" w:rsidRPr="008D6D0C" w:rsidRDefault="007A0B81" w:rsidP="007A0B81">
                             <w:pPr>
                                 <w:rPr>
                                     <w:ins w:id="5" w:author="Unknown" w:date="2010-10-14T10:44:00Z"/>
                                 </w:rPr>
                             </w:pPr>
                             <w:ins w:id="6" w:author="Unknown" w:date="2010-10-14T10:44:00Z">
                                 <w:r w:rsidRPr="008D6D0C">
                                     <w:t>Tab</w:t>
                                 </w:r>
                             </w:ins>
                             <w:ins w:id="7" w:author="Unknown" w:date="2010-10-14T10:44:00Z">
                                 <w:r w:rsidRPr="008D6D0C">
                                     <w:t>le</w:t>
                                 </w:r>
                             </w:ins>
                         </w:p>
                     </w:tc>
                 </w:tr>
                </w:tbl>
    </w:del>
     * */
	public final static String TABLE_ROW_INSERTED = "ins";
	/**
	 * <w:tr w:rsidR="007A0B81" w:rsidRPr="008D6D0C" w:rsidTr="007A0B81">
	 * 	<w:del w:id="1" w:author="Unknown" w:date="2010-10-14T10:44:00Z"> <w:trPr>
	 * <w:cnfStyle w:val="000000000000" w:firstRow="0" w:lastRow="0" w:firstColumn="0" w:lastColumn="0" w:oddVBand="0" w:evenVBand="0" w:oddHBand="0" w:evenHBand="0" w:firstRowFirstColumn="0" w:firstRowLastColumn="0" w:lastRowFirstColumn="0" w:lastRowLastColumn="0"/>
	 *  <w:trHeight w:val="24"/>
	 *   </w:trPr>
	 * 	<w:del w:id="1" w:author="Unknown" w:date="2010-10-14T10:44:00Z">
			 <w:tbl>
			 	<w:tblPr>
			 		<w:tblStyle w:val="TableGrid"/>
			 		<w:tblW w:w="8522" w:type="dxa"/>
			 		<w:tblInd w:w="108" w:type="dxa"/>
			 		<w:tblLook w:val="04A0"/>
			 	</w:tblPr>
			 <w:tblGrid>
			 	<w:gridCol w:w="8522"/>
			 </w:tblGrid>
			 <w:tr w:rsidR="007A0B81" w:rsidRPr="008D6D0C" w:rsidTr="007A0B81">
	 */
	public final static String TABLE_ROW_DELETED = "del";
	/**
	 * These are the values of TAG_RUN_PROPERTY_VERTICAL_ALIGNEMENT.
	 */
	public final static String VERTICAL_ALIGNEMENT_SUPERSCRIPT = "superscript";
	public final static String VERTICAL_ALIGNEMENT_SUBSCRIPT = "subscript";
	/**
	 * The X position of all four border sides shall be set to zero to indicate
	 * that the border has no spacing above or below it.
	 */
    public final static String TAG_BORDER_PROPERTY_SPACE = "space";

	/** WordDocument*/
	public final static String WORD_DOC_BODY_TAG_NAME="body";

	/**
	 * numPr holds ilvl, which is the list level, and numId, which is the list instance. A numId of
	 * "0" is used to turn numbering off on a paragraph.
	 */
	public final static String TAG_NUMBERING_PROPERTIES = "numPr";
	public final static String TAG_NUMBERING_LEVEL = "ilvl";
	public final static String TAG_NUMBERING_ID = "numId";

	/**
	 * These repeat ATTRIBUTE_BEFORE and ATTRIBUTE_AFTER with the same strings.
	 */
	public final static String PARAGRAPH_SPACING_BEFORE = "before";
	public final static String PARAGRAPH_SPACING_AFTER = "after";

	/**
	 * permStart and permEnd are paired by the value of their ID attribute.
	 */
	public final static String PARAGRAPH_PERM_START_TAG_NAME = "permStart";

	public final static String PARAGRAPH_PERM_END_TAG_NAME = "permEnd";

	public final static String PARAGRAPH_PERM_ID_TAG_NAME = "id";

	/**
	 * This is a border attribute, and it has the same string as TAG_RUN_PROPERTY_FONT_SIZE.
	 */
	public final static String ATTRIBUTE_SIZE = "sz";
	public final static String ATTRIBUTE_SPACE = "space";
	public final static String ATTRIBUTE_COLOR = "color";


	/**
	 * This is the shared "auto" value, used for example as a colour or a width type.
	 */
	public final static String VALUE_AUTO="auto";


	/** Document Protection*/
	public final static String WORD_DOC_PROTECTION="documentProtection";

	/**
	 * This is an attribute of WORD_DOC_PROTECTION. PROPERTIES_READ_ONLY is one of its values.
	 */
	public final static String PROPERTIES_EDIT_TAG_NAME = "edit";

	public final static String PROPERTIES_READ_ONLY="readOnly";

	public final static String PROPERTIES_ENFORCEMENT_TAG_NAME="enforcement";
	/**
	 * This is held as the string "1", so a textual comparison against it matches only that
	 * spelling of "on".
	 */
	public final static String PROPERTIES_ENFORCEMENT_ON="1";

	/** Settings*/
	public final static String SETTINGS_ROOT = "settings";

	/**
	 * This is a settings element. When it is present, even-page headers and footers are used in
	 * addition to the default ones.
	 */
	public final static String TAG_EVEN_AND_ODD_HEDAER = "evenAndOddHeaders";

	public final static String TAG_DONT_SHADE_FORM = "doNotShadeFormData";

	/**
	 * This is a settings element whose val gives the default tab stop spacing.
	 */
	public final static String TAG_DEFAULT_TAB_WIDTH = "defaultTabStop";


	/**
	 * picture  tag <r><pict><shape>..<imagedata..<r><t>...</t>
	 */
	public final static String ID_TAG_NAME = "id";

	/**
	 * This and SHAPE_TAG_NAME are VML element names that appear under pict. They are not WML
	 * names.
	 */
	public final static String IMAGEDATA_TAG_NAME = "imagedata";

	public final static String PICTURE_TAG_NAME = "pict";

	public final static String SHAPE_TAG_NAME = "shape";

	/**
	 * sectPr carries page size, margins, header and footer references, and the section break type.
	 */
	public static final String TAG_SECTION = "sectPr";
	/**
	 * This type takes VAL_EVEN_PAGE, VAL_ODD_PAGE or VAL_CONTINUOUS_PAGE. It has the same string
	 * as ATTRIBUTE_TYPE and TABLE_CELL_WIDTH_TYPE.
	 */
	public static final String TAG_SECTION_TYPE = "type";
	public static final String VAL_EVEN_PAGE = "evenPage";
	public static final String VAL_ODD_PAGE = "oddPage";
	public static final String VAL_CONTINUOUS_PAGE = "continuous";

	/**
	 * This element's attributes are TAG_PAGE_START_NUMBER and TAG_PAGE_NUMBER_FORMAT, despite
	 * their TAG_ prefix.
	 */
	public static final String TAG_SECTION_PAGE_NUMBER_TYPE = "pgNumType";
	public static final String TAG_PAGE_START_NUMBER = "start";
	public static final String TAG_PAGE_NUMBER_FORMAT = "fmt";

	/**
	 * pgSz is read through ATTRIBUTE_WIDTH, ATTRIBUTE_HEIGHT and ATTRIBUTE_ORIENTATION.
	 */
	public static final String TAG_SECTION_PAGE_SIZE = "pgSz";
	public static final String ATTRIBUTE_WIDTH = "w";
	public static final String ATTRIBUTE_HEIGHT = "h";
	public static final String ATTRIBUTE_ORIENTATION = "orient";

	/**
	 * Page borders use ATTRIBUTE_OFFSET_FROM and ATTRIBUTE_DISPLAY along with the side child
	 * elements.
	 */
	public static final String TAG_PAGE_BORDERS= "pgBorders";
	public static final String ATTRIBUTE_OFFSET_FROM = "offsetFrom";
	public static final String VAL_OFFSET_FROM_PAGE = "page";
	public static final String VAL_OFFSET_FROM_TEXT = "text";

	public static final String ATTRIBUTE_DISPLAY = "display";
	public static final String VAL_DISPLAY_ALL_PAGES = "allPages";
	public static final String VAL_DISPLAY_FIRST_PAGE = "firstPage";
	public static final String VAL_DISPLAY_NOT_FIRST_PAGE = "notFirstPage";

	/**
	 * On pgMar, ATTRIBUTE_HEADER and ATTRIBUTE_FOOTER give the header and footer distances.
	 */
	public static final String TAG_SECTION_PAGE_MARGIN = "pgMar";
	/**
	 * titlePg enables the VAL_TYPE_FIRST header and footer. Without it, only the default and even
	 * references apply.
	 */
	public static final String TAG_TITLE_PAGE = "titlePg";
	public static final String ATTRIBUTE_TITLEPG_VAl = "val";

	/**
	 * The ID attribute of a reference is the relationship ID of a part whose type is
	 * RELATION_TYPE_HEADER or RELATION_TYPE_FOOTER. The type attribute picks default, first or
	 * even.
	 */
	public static final String TAG_SECTION_HEADER_REFERENCE = "headerReference";

	public static final String TAG_SECTION_FOOTER_REFERENCE = "footerReference";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String VAL_TYPE_DEFAULT = "default";
	public static final String VAL_TYPE_FIRST = "first";
	public static final String VAL_TYPE_EVEN = "even";

	public static final String ATTRIBUTE_HEADER = "header";
	public static final String ATTRIBUTE_FOOTER = "footer";

	public static final String TAG_TITLE = "title";
	public static final String TAG_SUBJECT = "subject";
	public static final String TAG_CREATOR = "creator";
	public static final String TAG_KEYWORDS = "keywords";
	public static final String TAG_CREATION_TIME = "created";
	public static final String TAG_MODIFID_TIME = "modified";
	/**
	 * This is an element in docProps/app.xml under COMPANY_XLMNS. Unlike the other names here it
	 * starts with a capital letter, and it must match exactly.
	 */
	public static final String TAG_COMPANY = "Company";

	/**
	 * These are the framePr attributes. They use the same strings as the page-size "w" and "h"
	 * attributes.
	 */
	public static final String ATTRIBUTE_FRAME_WIDTH = "w";
	public static final String ATTRIBUTE_FRAME_HIEGHT = "h";
	public static final String ATTRIBUTE_FRAME_WRAP = "wrap";
	public static final String ATTRIBUTE_FRAME_H_SPACE = "hSpace";
	public static final String ATTRIBUTE_FRAME_V_SPACE = "vSpace";
	public static final String ATTRIBUTE_FRAME_HEIGHT_RULE = "hRule";

	public static final String VAL_FRAME_HEIGHT_RULE_EXACT = "exact";
	public static final String VAL_FRAME_HEIGHT_RULE_AUTO = "auto";
	public static final String VAL_FRAME_HEIGHT_RULE_AT_LEAST = "atLeast";


	/**
	 * Frame positions are given either as an absolute x or y value or as an xAlign or yAlign
	 * value, each relative to its anchor.
	 */
	public static final String ATTRIBUTE_FRAME_X_Position = "x";
	public static final String ATTRIBUTE_FRAME_HOR_ANCHOR = "hAnchor";
	public static final String ATTRIBUTE_FRAME_HOR_ALIGN = "xAlign";

	public static final String VAL_FRAME_HOR_ALIGN_LEFT = "left";
	public static final String VAL_FRAME_HOR_ALIGN_CENTER = "center";
	public static final String VAL_FRAME_HOR_ALIGN_RIGHT = "right";
	public static final String VAL_FRAME_HOR_ALIGN_INSIDE = "inside";
	public static final String VAL_FRAME_HOR_ALIGN_OUTSIDE = "outside";

	public static final String ATTRIBUTE_FRAME_Y_Position = "y";
	public static final String ATTRIBUTE_FRAME_VER_ANCHOR = "vAnchor";
	public static final String ATTRIBUTE_FRAME_VER_ALIGN = "yAlign";

	public static final String VAL_FRAME_VER_ALIGN_TOP = "top";
	public static final String VAL_FRAME_VER_ALIGN_CENTER = "center";
	public static final String VAL_FRAME_VER_ALIGN_BOTTOM = "bottom";
	public static final String VAL_FRAME_VER_ALIGN_INSIDE = "inside";
	public static final String VAL_FRAME_VER_ALIGN_OUTSIDE = "outside";
	public static final String VAL_FRAME_VER_ALIGN_INLINE = "inline";

	/**
	 * Footnote
	 */
	public static final String TAG_FOOTNOTE_PROP = "footnotePr";
	/**
	 * Endnote property
	 */
	public static final String TAG_ENDNOTE_PROP = "endnotePr";
	/**
	 * This has the same string as TAG_NUM_FORMAT. It is used for both note numbering and list
	 * levels.
	 */
	public static final String TAG_FOOTNOTE_NUM_FORMAT = "numFmt";

	/**
	 * This is the note numbering restart rule. Its values are the three VAL_FOOTNOTE_RESTART_*
	 * constants.
	 */
	public static final String TAG_FOOTNOTE_RESTART = "numRestart";
	public static final String VAL_FOOTNOTE_RESTART_CONTINUES = "continuous";
	public static final String VAL_FOOTNOTE_RESTART_PAGE = "eachPage";
	public static final String VAL_FOOTNOTE_RESTART_SECTION = "eachSect";

	public static final String TAG_FOOTNOTE_NUM_START = "numStart";
	/**
	 * This is the note position element. It takes the VAL_FOOTNOTE_POS_* values.
	 */
	public static final String TAG_FOOTNOTE_POS = "pos";
	public static final String VAL_FOOTNOTE_POS_BENEATH_TXT = "beneathText";
	public static final String VAL_FOOTNOTE_POS_DOC_END = "docEnd";
	public static final String VAL_FOOTNOTE_POS_PAGE_BOTTOM = "pageBottom";
	public static final String VAL_FOOTNOTE_POS_SEC_END = "sectEnd";

	/**
	 * footnoteReference marks the place in the body, and footnoteRef marks the number inside the
	 * note itself.
	 */
	public static final String TAG_FOOTNOTE = "footnote";
	public static final String TAG_FOOTNOTE_REFERENCE = "footnoteReference";
	public static final String TAG_FOOTNOTE_REF = "footnoteRef";

	public static final String TAG_ENDNOTE = "endnote";
	public static final String TAG_ENDNOTE_REFERENCE = "endnoteReference";
	public static final String TAG_ENDNOTE_REF = "endnoteRef";

	/**
	 * These are the level properties inside TAG_NUM_LEVEL.
	 */
	public final static String TAG_NUM_FORMAT= "numFmt";
	public final static String TAG_LEVEL_TEXT= "lvlText";
	public final static String TAG_TEXT_ALIGNMENT= "lvlJc";
	public final static String ATTRIBUTE_NUM_LEVEL= "ilvl";

	/**
	 * suff sets what follows the number. Its values are "nothing", "space" or "tab".
	 */
	public final static String TAG_TAB_SEPARATOR= "suff";
	public final static String VAL_TAB_SEPARATOR_NONE= "nothing";
	public final static String VAL_TAB_SEPARATOR_SPACE= "space";
	public final static String VAL_TAB_SEPARATOR_TAB= "tab";

	/**
	 * These are the numFmt values, and they are matched case-sensitively.
	 */
	public static final String VAL_FORMAT_BULLET ="bullet";
	public static final String VAL_FORMAT_CARDINAL_TEXT ="cardinalText";
	public static final String VAL_FORMAT_DECIMAL ="decimal";
	public static final String VAL_FORMAT_LOWER_LETTER ="lowerLetter";
	public static final String VAL_FORMAT_UPPER_LETTER ="upperLetter";
	public static final String VAL_FORMAT_LOWER_ROMAN ="lowerRoman";
	public static final String VAL_UPPER_ROMAN ="upperRoman";

	public static final String VAL_FORMAT_NONE="none";
	public static final String VAL_LOWER_ORDINAL="ordinal";
	public static final String VAL_LOWER_ORDINAL_TEXT="ordinalText";
	public static final String VAL_DECIMAL_ZERO="decimalZero";

	public static final String VAL_TEXT_ALIGNMENT_LEFT="left";
	public static final String VAL_TEXT_ALIGNMENT_RIGHT="right";

	/**
	 * This has the same string as TAG_INITIAL_NUMBERING.
	 */
	public final static String TAG_START_NUMBERING_LIST = "start";
	/**
	 * ffData is form field data within a complex field. It holds checkBox or ddList.
	 */
	public final static String TAG_FORM_FIELD_DATA = "ffData";
	public final static String TAG_CHECK_BOX = "checkBox";
	public final static String TAG_CHECK_BOX_SIZE = "size";
	public final static String TAG_CHECK_BOX_SIZE_AUTO = "sizeAuto";
	public final static String TAG_CHECK_BOX_DEFAULT = "default";
	public final static String TAG_CHECK_BOX_CHECKED = "checked";
	public static final String ATTRIBUTE_FIELD_VALUE = "val";
	public final static String TAG_DROP_DOWN_LIST = "ddList";
	public final static String TAG_DROP_DOWN_LIST_RESULT = "result";
	public final static String TAG_DROP_DOWN_LIST_ENTRY = "listEntry";

	public final static String VAL_SHADING_PATTERN_CLEAR = "clear";
	public final static String VAL_SHADING_PATTERN_NIL = "nil";
	public final static String VAL_SHADING_PATTERN_PCT = "pct";
	public final static String VAL_SHADING_PATTERN_SOLID = "solid";

	public final static String ATTRIBUTE_SHADING_FOREGROUND_COLOR = "color";
	public final static String ATTRIBUTE_SHADING_BACKGROUND_COLOR = "fill";

	/**
	 * These are markup-compatibility names. They belong to compNS, not to NS_WML.
	 */
	public final static String TAG_ALT_CONTENT = "AlternateContent";
	public final static String TAG_CHOICE = "Choice";
	public final static String TAG_FALL_BACK = "Fallback";

	/**
	 * sym gives a character code in ATTRIBUTE_CHAR and a font in ATTRIBUTE_FONT.
	 */
	public static final String TAG_SYMBOL = "sym";
	public static final String ATTRIBUTE_CHAR = "char";
	public static final String ATTRIBUTE_FONT = "font";

	/**
	 * This records where a page break last fell in rendering. It is not a break in its own right.
	 */
	public static final String TAG_LAST_PAGE_BRK = "lastRenderedPageBreak";
    /* <w:tab w:val="left" w:pos="7800"/>
            <w:tab w:val="right" w:leader="middleDot" w:pos="8522"/>
     */
    public static final String ATTRIBUTE_TAB_VAL = "val";
    /**
     * The tab stop position in this attribute is measured in twentieths of a point.
     */
    public static final String ATTRIBUTE_TAB_POSITION = "pos";
    public static final String ATTRIBUTE_TAB_LEADER = "leader";

    /* ******** [Start] Numbering Style  **************/
    /*
     * The numbering properties on a paragraph shall override the numbering properties defined on a document's paragraph-based style.
	 * If the numbering properties are specified at both the paragraph level and the paragraph-based style level,
	 * then the paragraph-level properties shall take precedence over the paragraph-based style numbering.
     *
     * <w:numPr>
                <w:numId w:val="0"/>
            </w:numPr>
     */
    public final static String TAG_NUM_LEVEL= "lvl";
    /**
     * As an attribute, abstractNumId identifies an abstract definition. As the child element
     * TAG_ABSTRACT_NUM_ID under num, it points to one.
     */
    public final static String ATTRIBUE_ABSTRACT_NUM_ID= "abstractNumId";
    /**
     * This is the start value for a level, read from ATTRIBUTE_INITIAL_NUMBERING_VALUE.
     */
    public static final String TAG_INITIAL_NUMBERING = "start";
    public static final String ATTRIBUTE_INITIAL_NUMBERING_VALUE="val";
    public static final String TAG_ABSTRACT_NUM_ID="abstractNumId";

    /**
     <w:num w:numId="19">
         <w:abstractNumId w:val="19"/>
     </w:num>
     */

    public static final String ATTRIBUTE_NUM_ID="numId";
    /**
     * This is the val of the abstractNumId child of num, which links num to its abstract
     * definition.
     */
    public static final String ATTRIBUTE_NUMBER_VAL="val";

    /**
     * lvlOverride under num replaces the level settings of its abstract definition for that one
     * num instance.
     */
    public static final String  TAG_LEVEL_OVERRIDE="lvlOverride";

}
