/*
 * Turns CSS text and HTML style information into a computed Style for each HTML tag. At
 * construction, built-in rules for common tags are placed in a map keyed by lowercase tag name,
 * ".class" or "#id". If root elements are given, their stylesheet text is parsed: each block's
 * declarations become one Rule, and a clone of it is registered under the key of each of its
 * selectors. For every opening tag, applyStyle collects the matching rules plus inline
 * declarations, sorts them, merges them, resolves relative lengths against the parent's style and
 * pushes the tag onto the parser context's style stack. removeHtmlTagStyle must be called when
 * that tag closes, so that the stack keeps holding only the open ancestors.
 */
package com.ibm.dv.filter.html.core;

import com.ibm.dv.filter.html.common.ParserContext;
import com.ibm.dv.filter.html.common.Utility;
import com.ibm.dv.filter.html.model.htmltags.HtmlTag;
import com.ibm.dv.filter.html.model.style.Length;
import com.ibm.dv.filter.html.model.style.Rule;
import com.ibm.dv.filter.html.model.style.Style;
import com.ibm.dv.filter.html.model.style.StyleBase;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class StyleManager {
    
    /** private data members **/
    private XmlElement[] rootElements;
    /**
     * Shared parser state. It supplies the logger, the page available width, the style stack of
     * open tags, the block cache used by removeHtmlTagStyle, and the running initial top margin.
     * Almost every method dereferences it.
     */
    private ParserContext parserContext;
    /**
     * Maps a selector key (a lowercase tag name, ".class" or "#id") to the rules registered under
     * it, in insertion order. Built-in rules are put here directly by the constructor, and parsed
     * rules are appended through addRule.
     */
    private HashMap<String,ArrayList<Rule>> rules = new HashMap<String,ArrayList<Rule>>();
    /**
     * Incremented once for each stylesheet selector accepted by parseSelectors and passed to
     * generateSortKey. Later selectors therefore carry larger order values than earlier ones and
     * than the built-in rules, which all use 0.
     */
    private int currentOrder = 0;
    
    /**
     * Quote characters are dropped from property values by removeTextQoutes, and they mark quoted
     * family names in the font shorthand scan.
     */
    private static final char DOUBLE_QUOTES ='"';
    private static final char SINGLE_QUOTES = '\'';
    private static final char COMMA = ',';
    /**
     * HASH and DOT end the backward scans in parseSelectors and isValidSelector, and they prefix
     * the id and class keys in the rules map.
     */
    private static final char HASH = '#';
    private static final char DOT = '.';
    /**
     * The only separator recognised between shorthand words, class names and descendant selector
     * words. Tabs or runs of spaces produce extra or empty parts.
     */
    private static final char SPACE = ' ';
    private static final String COLON = ":";
    /**
     * Any selector containing this character is skipped entirely by parseSelectors.
     */
    private static final String AT_VALUE = "@";
    
    /** Types of length units **/
    public static final String STYLE_EM = "em";
    /**
     * Unit suffixes are tested with contains or endsWith only. The number in front of them is
     * never checked here and is left to Utility.convertSizeToLength.
     */
    public static final String STYLE_PX = "px";
    public static final String STYLE_CM = "cm";
    public static final String STYLE_IN = "in";
    public static final String STYLE_PT = "pt";
    public static final String STYLE_PERCENTAGE = "%";
    
    /** style values **/
    private static final String STYLE_ATTRIBUTE_VALUE_NORMAL = "normal";
    /**
     * For most length properties in parseAttributes, these keywords cause the declaration to be
     * ignored, so the value from an earlier rule or the parent stays in effect.
     */
    private static final String STYLE_ATTRIBUTE_VALUE_INITIAL = "initial";
    private static final String STYLE_ATTRIBUTE_VALUE_INHERIT = "inherit";
    private static final String STYLE_ATTRIBUTE_VALUE_AUTO = "auto";
    // predefined size
    public static final String STYLE_FONT_SIZE_XX_SMALL = "xx-small";
    public static final String STYLE_FONT_SIZE_X_SMALL = "x-small";
    public static final String STYLE_FONT_SIZE_SMALL = "small";
    public static final String STYLE_FONT_SIZE_MEDIUM = "medium";
    public static final String STYLE_FONT_SIZE_LARGE = "large";
    public static final String STYLE_FONT_SIZE_X_LARGE = "x-large";
    public static final String STYLE_FONT_SIZE_XX_LARGE = "xx-large";
    public static final String STYLE_FONT_SIZE_SMALLER = "smaller";
    public static final String STYLE_FONT_SIZE_LARGER = "larger";
	/** font weight **/
    private static final String STYLE_ATTRIBUTE_FONT_WEIGHT_NORMAL = "normal";
    private static final String STYLE_ATTRIBUTE_FONT_WEIGHT_BOLD = "bold";
    private static final String STYLE_ATTRIBUTE_FONT_WEIGHT_BOLDER = "bolder";
    private static final String STYLE_ATTRIBUTE_FONT_WEIGHT_LIGHTER = "lighter";
	/** border style **/
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE_NONE = "none";
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE_DASHED = "dashed";
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED = "dotted";
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE_SOLID = "solid";
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE_HIDDEN = "hidden";
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE = "double";
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE_GROOVE = "groove";
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE_RIDGE = "ridge";
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE_INSET = "inset";
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE_OUTSET = "outset";
    
	/** style attributes **/
    private static final String STYLE_ATTRIBUTE_BACKGROUND_COLOR = "background-color";
    private static final String STYLE_ATTRIBUTE_BACKGROUND = "background";
    // border style attributes
    private static final String STYLE_ATTRIBUTE_BORDER_BOTTOM_COLOR = "border-bottom-color";
    private static final String STYLE_ATTRIBUTE_BORDER_BOTTOM_STYLE = "border-bottom-style";
    private static final String STYLE_ATTRIBUTE_BORDER_BOTTOM_WIDTH = "border-bottom-width";
    private static final String STYLE_ATTRIBUTE_BORDER_LEFT_COLOR = "border-left-color";
    private static final String STYLE_ATTRIBUTE_BORDER_LEFT_STYLE = "border-left-style";
    private static final String STYLE_ATTRIBUTE_BORDER_LEFT_WIDTH = "border-left-width";
    private static final String STYLE_ATTRIBUTE_BORDER_RIGHT_COLOR = "border-right-color";
    private static final String STYLE_ATTRIBUTE_BORDER_RIGHT_STYLE = "border-right-style";
    private static final String STYLE_ATTRIBUTE_BORDER_RIGHT_WIDTH = "border-right-width";
    private static final String STYLE_ATTRIBUTE_BORDER_TOP_COLOR = "border-top-color";
    private static final String STYLE_ATTRIBUTE_BORDER_TOP_STYLE = "border-top-style";
    private static final String STYLE_ATTRIBUTE_BORDER_TOP_WIDTH = "border-top-width";
    // border width
    private static final String STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM = "medium";
    private static final String STYLE_ATTRIBUTE_BORDER_WIDTH_THIN = "thin";
    private static final String STYLE_ATTRIBUTE_BORDER_WIDTH_THICK = "thick";
    /**
     * Border width keywords are replaced by these fixed strings before conversion. For example,
     * "thick" becomes "5px" and is then passed to Utility.convertSizeToLength.
     */
    private static final String STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM_VALUE = "3px";
    private static final String STYLE_ATTRIBUTE_BORDER_WIDTH_THIN_VALUE = "1px";
    private static final String STYLE_ATTRIBUTE_BORDER_WIDTH_THICK_VALUE = "5px";
	// border attributes
    private static final String STYLE_ATTRIBUTE_BORDER_STYLE = "border-style";
    private static final String STYLE_ATTRIBUTE_BORDER_WIDTH = "border-width";
    private static final String STYLE_ATTRIBUTE_BORDER = "border";
    private static final String STYLE_ATTRIBUTE_BORDER_LEFT = "border-left";
    private static final String STYLE_ATTRIBUTE_BORDER_RIGHT = "border-right";
    private static final String STYLE_ATTRIBUTE_BORDER_TOP = "border-top";
    private static final String STYLE_ATTRIBUTE_BORDER_BOTTOM = "border-bottom";
    // color attributes
    private static final String STYLE_ATTRIBUTE_COLOR = "color";
    /**
     * Colour string used by parseBorderValues when a two-word or "none" border value gives no
     * colour.
     */
    private static final String STYLE_ATTRIBUTE_DEFAULT_BORDER_COLOR = "black";
    // font attributes
    private static final String STYLE_ATTRIBUTE_FONT_FAMILY = "font-family";
    private static final String STYLE_ATTRIBUTE_FONT_SIZE = "font-size";
    private static final String STYLE_ATTRIBUTE_FONT_STYLE = "font-style";
    private static final String STYLE_ATTRIBUTE_FONT_WEIGHT = "font-weight";
    private static final String STYLE_ATTRIBUTE_FONT = "font";
    // font style values
    private static final String STYLE_ATTRIBUTE_FONT_STYLE_NORMAL = "normal";
    private static final String STYLE_ATTRIBUTE_FONT_STYLE_ITALIC = "italic";
    private static final String STYLE_ATTRIBUTE_FONT_STYLE_OBLIQUE = "oblique";
    private static final String STYLE_ATTRIBUTE_LINE_HEIGHT = "line-height";
    // margin attributes
    private static final String STYLE_ATTRIBUTE_MARGIN_BOTTOM = "margin-bottom";
    private static final String STYLE_ATTRIBUTE_MARGIN_LEFT = "margin-left";
    private static final String STYLE_ATTRIBUTE_MARGIN_RIGHT = "margin-right";
    private static final String STYLE_ATTRIBUTE_MARGIN_TOP = "margin-top";
    private static final String STYLE_ATTRIBUTE_MARGIN = "margin";
    // padding attributes
    private static final String STYLE_ATTRIBUTE_PADDING_BOTTOM = "padding-bottom";
    private static final String STYLE_ATTRIBUTE_PADDING_LEFT = "padding-left";
    private static final String STYLE_ATTRIBUTE_PADDING_RIGHT = "padding-right";
    private static final String STYLE_ATTRIBUTE_PADDING_TOP = "padding-top";
    private static final String STYLE_ATTRIBUTE_PADDING = "padding";
    
    // text align attributes
    private static final String STYLE_ATTRIBUTE_TEXT_ALIGN = "text-align";
    private static final String STYLE_ATTRIBUTE_TEXT_ALIGN_LEFT = "left";
    private static final String STYLE_ATTRIBUTE_TEXT_ALIGN_RIGHT = "right";
    private static final String STYLE_ATTRIBUTE_TEXT_ALIGN_CENTER = "center";
    private static final String STYLE_ATTRIBUTE_TEXT_ALIGN_JUSTIFY = "justify";
    
    // Bdo direction
    private static final String STYLE_ATTRIBUTE_BDO_DIRECTION = "bdoDirection";
    private static final String STYLE_ATTRIBUTE_BDO_DIRECTION_LEFT = "left";
    private static final String STYLE_ATTRIBUTE_BDO_DIRECTION_RIGHT = "right";
 
    // text property attributes
    private static final String STYLE_ATTRIBUTE_TEXT_DECORATION = "text-decoration";
    private static final String STYLE_ATTRIBUTE_TEXT_DECORATION_NONE = "none";
    private static final String STYLE_ATTRIBUTE_TEXT_DECORATION_LINE_THROUGH = "line-through";
    private static final String STYLE_ATTRIBUTE_TEXT_DECORATION_UNDERLINE = "underline";
    private static final String STYLE_ATTRIBUTE_TEXT_DECORATION_OVERLINE = "overline";
    
    private static final String STYLE_ATTRIBUTE_TEXT_INDENT = "text-indent";
    
    // vertical align attributes
    private static final String STYLE_ATTRIBUTE_VERTICAL_ALIGN = "vertical-align";
    private static final String STYLE_ATTRIBUTE_VERTICAL_ALIGN_TOP = "top";
    private static final String STYLE_ATTRIBUTE_VERTICAL_ALIGN_MIDDLE = "middle";
    private static final String STYLE_ATTRIBUTE_VERTICAL_ALIGN_BOTTOM = "bottom";
    private static final String STYLE_ATTRIBUTE_VERTICAL_ALIGN_SUB = "sub";
    private static final String STYLE_ATTRIBUTE_VERTICAL_ALIGN_SUPER = "super";
    private static final String STYLE_ATTRIBUTE_VERTICAL_ALIGN_BASELINE = "baseline";
    
    
    // width and height attributes
    private static final String STYLE_ATTRIBUTE_WIDTH = "width";
    private static final String STYLE_ATTRIBUTE_HEIGHT = "height";
    
    // hr attributes
    private static final String STYLE_ATTRIBUTE_NOSHADE = "noshade";
    
    // Align Attribute
    private static final String STYLE_ATTRIBUTE_ALIGN= "align";
    
    // table attributes
    private static final String STYLE_ATTRIBUTE_CELL_PADDING= "cellPadding";
    /**
     * Matched by name in parseAttributes. A value is accepted only if it contains one of the unit
     * suffixes.
     */
    private static final String STYLE_ATTRIBUTE_CELL_SPACING= "cellSpacing";

    
    // align attributes
    private static final String STYLE_ATTRIBUTE_ALIGN_LEFT= "left";
    private static final String STYLE_ATTRIBUTE_ALIGN_RIGHT= "right";
    private static final String STYLE_ATTRIBUTE_ALIGN_CENTER = "center";
    private static final String STYLE_ATTRIBUTE_ALIGN_JUSTIFY = "justify";
 
    // font weight value range
    public static final int STYLE_ATTRIBUTE_FONT_WEIGHT_MIN_VALUE = 0;
    /**
     * Numeric font weights from 0 to 599 map to normal, and from 600 to 900 map to bold.
     * Font-weight numbers outside 0 to 900 set nothing.
     */
    public static final int STYLE_ATTRIBUTE_FONT_WEIGHT_MAX_VALUE_OF_NORMAL = 599;
    public static final int STYLE_ATTRIBUTE_FONT_WEIGHT_MAX_VALUE = 900;
    
    // font generic font family values
    public static final String STYLE_FONT_GENERIC_FONT_FAMILY_SERIF = "serif";
    public static final String STYLE_FONT_GENERIC_FONT_FAMILY_SAN_SERIF = "sans-serif";
    public static final String STYLE_FONT_GENERIC_FONT_FAMILY_CURSIVE = "cursive";
    public static final String STYLE_FONT_GENERIC_FONT_FAMILY_FANTASY = "fantasy";
    public static final String STYLE_FONT_GENERIC_FONT_FAMILY_MONOSPACE = "monospace";
    
    // font generic font family predefined values
    public static final int STYLE_FONT_GENERIC_FONT_FAMILY_SERIF_VALUE = 1;
    public static final int STYLE_FONT_GENERIC_FONT_FAMILY_SAN_SERIF_VALUE = 2;
    public static final int STYLE_FONT_GENERIC_FONT_FAMILY_MONOSPACE_VALUE = 3;
    public static final int STYLE_FONT_GENERIC_FONT_FAMILY_CURSIVE_VALUE = 4;
    public static final int STYLE_FONT_GENERIC_FONT_FAMILY_FANTASY_VALUE = 5;
   
    /**
     * Destruct.
     */
    @Override
    public void finalize() throws Throwable {
        
    }
    
    /**
     * Constructs a new StyleManager instance.
     */
    public StyleManager() {
        // no implementation
    }
    
   /**
    * Constructs a new StyleManager instance.
    * @param rootElements XmlElement root elements
    * @param parserContext ParserContext
    * @throws Exception
    */
    public StyleManager(XmlElement[] rootElements, ParserContext parserContext) throws Exception {
        // Only parserContext is checked here. A null or empty rootElements is allowed and simply
        // skips stylesheet parsing at the end of the constructor.
        if(parserContext == null)
        {
            throw new NullPointerException("root element or parserContext is empty");
        }
        // The array is stored by reference. The constructor reads it only once, to decide whether
        // to call parse.
        this.rootElements = rootElements;
        this.parserContext =  parserContext;
        
        /*
         * add default style rules
         */
        // html element
        Rule htmlRule = new Rule(parserContext);
        // The html rule is the base that font-relative values are resolved against. Under its
        // absolute size of 12, the p rule's top margin of 1 with unit 3 becomes 1 × 12 = 12 in
        // fetchStyle.
        htmlRule.setFontFamily("Times New Roman");
        Length htmlFontSize = new Length();
        htmlFontSize.setValue(12);
        htmlFontSize.setUnit(1);
        htmlRule.setFontSize(htmlFontSize);
        htmlRule.setTextColor(Color.black);
        Length htmlElementMarginLength = new Length();
        htmlElementMarginLength.setUnit(1);
        htmlElementMarginLength.setValue(0);
        htmlRule.setMarginBottom(htmlElementMarginLength);
        htmlRule.setMarginLeft(htmlElementMarginLength);
        htmlRule.setMarginRight(htmlElementMarginLength);
        htmlRule.setMarginTop(htmlElementMarginLength);
        Length htmlElementPaddingLength = new Length();
        htmlElementPaddingLength.setUnit(1);
        htmlElementPaddingLength.setValue(0);
        htmlRule.setPaddingBottom(htmlElementPaddingLength);
        htmlRule.setPaddingLeft(htmlElementPaddingLength);
        htmlRule.setPaddingRight(htmlElementPaddingLength);
        htmlRule.setPaddingTop(htmlElementPaddingLength);
        
        Length htmlElementWidthLength = new Length();
        htmlElementWidthLength.setUnit(1);
        // Percentage widths, margins and paddings of descendants resolve against this width,
        // because each child Style starts as a clone of its parent.
        htmlElementWidthLength.setValue(this.parserContext.getPageAvailableWidth());
        htmlRule.setWidth(htmlElementWidthLength);
        
        // set selector of such rule for sorting
        htmlRule.generateSortKey(0, "html");
        ArrayList<Rule> htmlRuleList = new ArrayList<Rule>();
        htmlRuleList.add(htmlRule);
        // Built-in rules are put into the map directly, without addRule. Their keys are already
        // lowercase, so lookups by class, id or lowercase tag name match them.
        this.rules.put("html", htmlRuleList);
        
        //body element
        Rule bodyRule = new Rule(parserContext);
        // Body margins use unit 1, which fetchStyle copies as it is. The left and right margins
        // are still added to any inherited margin.
        Length bodyMarginVertical = new Length();
        bodyMarginVertical.setUnit(1);
        bodyMarginVertical.setValue(6);
        bodyRule.setMarginTop(bodyMarginVertical);
        bodyRule.setMarginBottom(bodyMarginVertical);
        Length bodyMarginHorizontal = new Length();
        bodyMarginHorizontal.setUnit(1);
        bodyMarginHorizontal.setValue(6);
        bodyRule.setMarginLeft(bodyMarginHorizontal);
        bodyRule.setMarginRight(bodyMarginHorizontal);
        // set selector of such rule for sorting
        bodyRule.generateSortKey(0, "body");
        ArrayList<Rule> bodyRuleList = new ArrayList<Rule>();
        bodyRuleList.add(bodyRule);
        this.rules.put("body", bodyRuleList);
 
        // p element
        Rule pRule = new Rule(parserContext);
        Length pMarginTopLength = new Length();
        // Unit 3 values are multiplied by the element's resolved font size in fetchStyle. Under
        // the default size of 12, this top margin of 1 becomes 12.
        pMarginTopLength.setUnit(3);
        pMarginTopLength.setValue(1);
        pRule.setMarginTop(pMarginTopLength);
        Length pMarginBottomLength = new Length();
        pMarginBottomLength.setUnit(3);
        pMarginBottomLength.setValue(1);
        pRule.setMarginBottom(pMarginBottomLength);
        Length pMarginLeftLength = new Length();
        pMarginLeftLength.setUnit(1);
        pMarginLeftLength.setValue(0);
        pRule.setMarginLeft(pMarginLeftLength);
        Length pMarginRightLength = new Length();
        pMarginRightLength.setUnit(1);
        pMarginRightLength.setValue(0);
        pRule.setMarginRight(pMarginRightLength);
        // set selector of such rule for sorting
        pRule.generateSortKey(0, "p");
        ArrayList<Rule> pRuleList = new ArrayList<Rule>();
        pRuleList.add(pRule);
        this.rules.put("p", pRuleList);
        
        
        
        // a element
        Rule aRule = new Rule(parserContext);
        // Links get a blue text colour and an underline. A stylesheet "a:link" selector is stored
        // under the key "a" and is merged with this rule.
        aRule.setTextColor(Color.blue);
        aRule.setTextDecoration(StyleBase.TEXT_DECORATION_UNDER_LINE);
        // set selector of such rule for sorting
        aRule.generateSortKey(0, "a");
        ArrayList<Rule> aRuleList = new ArrayList<Rule>();
        aRuleList.add(aRule);
        this.rules.put("a", aRuleList);
        
        // b element
        Rule bRule = new Rule(parserContext);
        // The bold weight is set through the StyleBase constant. Stylesheet rules for "b" that set
        // no weight leave it in place when rules are merged.
        bRule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
        // set selector of such rule for sorting
        bRule.generateSortKey(0, "b");
        ArrayList<Rule> bRuleList = new ArrayList<Rule>();
        bRuleList.add(bRule);
        this.rules.put("b", bRuleList);
        
        // strong element
        Rule strongRule = new Rule(parserContext);
        strongRule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
        // set selector of such rule for sorting
        strongRule.generateSortKey(0, "strong");
        ArrayList<Rule> strongRuleList = new ArrayList<Rule>();
        strongRuleList.add(strongRule);
        this.rules.put("strong", strongRuleList);
        
        // i element
        Rule iRule = new Rule(parserContext);
        iRule.setFontStyle(StyleBase.FONT_STYLE_ITALIC);
        // set selector of such rule for sorting
        iRule.generateSortKey(0, "i");
        ArrayList<Rule> iRuleList = new ArrayList<Rule>();
        iRuleList.add(iRule);
        this.rules.put("i", iRuleList);

        // u element
        Rule uRule = new Rule(parserContext);
        uRule.setTextDecoration(StyleBase.TEXT_DECORATION_UNDER_LINE);
        // set selector of such rule for sorting
        uRule.generateSortKey(0, "u");
        ArrayList<Rule> uRuleList = new ArrayList<Rule>();
        uRuleList.add(uRule);
        this.rules.put("u", uRuleList);
        
        // sup element
        Rule supRule = new Rule(parserContext);
        supRule.setVerticalAlign(StyleBase.VERTICAL_ALIGN_SUPER);
        Length supElementFontSizeLength = new Length();
        // Unit 2 values are percentages of the inherited size. Under a parent size of 12, this
        // font size becomes 89 × 12 / 100 = 10.68.
        supElementFontSizeLength.setUnit(2);
        supElementFontSizeLength.setValue(89);
        supRule.setFontSize(supElementFontSizeLength);
        // set selector of such rule for sorting
        supRule.generateSortKey(0, "sup");
        ArrayList<Rule> supRuleList = new ArrayList<Rule>();
        supRuleList.add(supRule);
        this.rules.put("sup", supRuleList);
        
        // sub element
        Rule subRule = new Rule(parserContext);
        subRule.setVerticalAlign(StyleBase.VERTICAL_ALIGN_SUB);
        Length subElementFontSizeLength = new Length();
        subElementFontSizeLength.setUnit(2);
        subElementFontSizeLength.setValue(89);
        subRule.setFontSize(subElementFontSizeLength);
        // set selector of such rule for sorting
        subRule.generateSortKey(0, "sub");
        ArrayList<Rule> subRuleList = new ArrayList<Rule>();
        subRuleList.add(subRule);
        this.rules.put("sub", subRuleList);
        
        // h1 element
        Rule h1Rule = new Rule(parserContext);
        // fetchStyle resolves font size before margins, so the margins scale with the h1's own
        // size. A font size of 2 × 12 = 24 gives a top margin of 0.67 × 24 = 16.08.
        Length h1FontLength = new Length();
        h1FontLength.setUnit(3);
        h1FontLength.setValue(2);
        h1Rule.setFontSize(h1FontLength);
        Length h1MarginTopLength = new Length();
        h1MarginTopLength.setUnit(3);
        h1MarginTopLength.setValue(0.67f);
        h1Rule.setMarginTop(h1MarginTopLength);
        Length h1MarginBottomLength = new Length();
        h1MarginBottomLength.setUnit(3);
        h1MarginBottomLength.setValue(0.67f);
        h1Rule.setMarginBottom(h1MarginBottomLength);
        Length h1MarginLeftLength = new Length();
        h1MarginLeftLength.setUnit(1);
        h1MarginLeftLength.setValue(0);
        h1Rule.setMarginLeft(h1MarginLeftLength);
        Length h1MarginRightLength = new Length();
        h1MarginRightLength.setUnit(1);
        h1MarginRightLength.setValue(0);
        h1Rule.setMarginRight(h1MarginRightLength);
        h1Rule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
        // set selector of such rule for sorting
        h1Rule.generateSortKey(0, "h1");
        ArrayList<Rule> h1RuleList = new ArrayList<Rule>();
        h1RuleList.add(h1Rule);
        this.rules.put("h1", h1RuleList);
        
        // ul element
        Rule ulRule = new Rule(parserContext);
        Length ulMarginTopLength = new Length();
        ulMarginTopLength.setUnit(3);
        ulMarginTopLength.setValue(1);
        ulRule.setMarginTop(ulMarginTopLength);
        Length ulMarginBottomLength = new Length();
        ulMarginBottomLength.setUnit(3);
        ulMarginBottomLength.setValue(1);
        ulRule.setMarginBottom(ulMarginBottomLength);
        Length ulMarginLeftLength = new Length();
        ulMarginLeftLength.setUnit(1);
        // Left margins accumulate in fetchStyle. A ul inside body gets 6 + 30 = 36, and a nested
        // ul gets 36 + 30 = 66.
        ulMarginLeftLength.setValue(30);
        ulRule.setMarginLeft(ulMarginLeftLength);
        Length ulMarginRightLength = new Length();
        ulMarginRightLength.setUnit(1);
        ulMarginRightLength.setValue(0);
        ulRule.setMarginRight(ulMarginRightLength);
        // set selector of such rule for sorting
        ulRule.generateSortKey(0, "ul");
        ArrayList<Rule> ulRuleList = new ArrayList<Rule>();
        ulRuleList.add(ulRule);
        this.rules.put("ul", ulRuleList);
        
        // h2 element
        Rule h2Rule = new Rule(parserContext);
        Length h2FontLength = new Length();
        h2FontLength.setUnit(3);
        h2FontLength.setValue(1.5f);
        h2Rule.setFontSize(h2FontLength);
        Length h2MarginTopLength = new Length();
        h2MarginTopLength.setUnit(3);
        h2MarginTopLength.setValue(0.83f);
        h2Rule.setMarginTop(h2MarginTopLength);
        Length h2MarginBottomLength = new Length();
        h2MarginBottomLength.setUnit(3);
        h2MarginBottomLength.setValue(0.83f);
        h2Rule.setMarginBottom(h2MarginBottomLength);
        Length h2MarginLeftLength = new Length();
        h2MarginLeftLength.setUnit(1);
        h2MarginLeftLength.setValue(0);
        h2Rule.setMarginLeft(h2MarginLeftLength);
        Length h2MarginRightLength = new Length();
        h2MarginRightLength.setUnit(1);
        h2MarginRightLength.setValue(0);
        h2Rule.setMarginRight(h2MarginRightLength);
        h2Rule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
        // set selector of such rule for sorting
        h2Rule.generateSortKey(0, "h2");        
        ArrayList<Rule> h2RuleList = new ArrayList<Rule>();
        h2RuleList.add(h2Rule);
        this.rules.put("h2", h2RuleList);
 
        // h3 element
        Rule h3Rule = new Rule(parserContext);
        Length h3FontLength = new Length();
        h3FontLength.setUnit(3);
        h3FontLength.setValue(1.17f);
        h3Rule.setFontSize(h3FontLength);
        Length h3MarginTopLength = new Length();
        h3MarginTopLength.setUnit(3);
        h3MarginTopLength.setValue(1);
        h3Rule.setMarginTop(h3MarginTopLength);
        Length h3MarginBottomLength = new Length();
        h3MarginBottomLength.setUnit(3);
        h3MarginBottomLength.setValue(1);
        h3Rule.setMarginBottom(h3MarginBottomLength);
        Length h3MarginLeftLength = new Length();
        h3MarginLeftLength.setUnit(1);
        h3MarginLeftLength.setValue(0);
        h3Rule.setMarginLeft(h3MarginLeftLength);
        Length h3MarginRightLength = new Length();
        h3MarginRightLength.setUnit(1);
        h3MarginRightLength.setValue(0);
        h3Rule.setMarginRight(h3MarginRightLength);
        h3Rule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
        // set selector of such rule for sorting
        h3Rule.generateSortKey(0, "h3");
        ArrayList<Rule> h3RuleList = new ArrayList<Rule>();
        h3RuleList.add(h3Rule);
        this.rules.put("h3", h3RuleList);
        
        // h4 element
        Rule h4Rule = new Rule(parserContext);
        // h4 sets no font size, so it keeps the size inherited from its parent. Its 1.33 margins
        // therefore scale with that inherited size.
        Length h4MarginTopLength = new Length();
        h4MarginTopLength.setUnit(3);
        h4MarginTopLength.setValue(1.33f);
        h4Rule.setMarginTop(h4MarginTopLength);
        Length h4MarginBottomLength = new Length();
        h4MarginBottomLength.setUnit(3);
        h4MarginBottomLength.setValue(1.33f);
        h4Rule.setMarginBottom(h4MarginBottomLength);
        Length h4MarginLeftLength = new Length();
        h4MarginLeftLength.setUnit(1);
        h4MarginLeftLength.setValue(0);
        h4Rule.setMarginLeft(h4MarginLeftLength);
        Length h4MarginRightLength = new Length();
        h4MarginRightLength.setUnit(1);
        h4MarginRightLength.setValue(0);
        h4Rule.setMarginRight(h4MarginRightLength);
        h4Rule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
        // set selector of such rule for sorting
        h4Rule.generateSortKey(0, "h4");
        ArrayList<Rule> h4RuleList = new ArrayList<Rule>();
        h4RuleList.add(h4Rule);
        this.rules.put("h4", h4RuleList);
                
        // h5 element
        Rule h5Rule = new Rule(parserContext);
        Length h5FontLength = new Length();
        h5FontLength.setUnit(3);
        h5FontLength.setValue(0.83f);
        h5Rule.setFontSize(h5FontLength);
        Length h5MarginTopLength = new Length();
        h5MarginTopLength.setUnit(3);
        h5MarginTopLength.setValue(1.67f);
        h5Rule.setMarginTop(h5MarginTopLength);
        Length h5MarginBottomLength = new Length();
        h5MarginBottomLength.setUnit(3);
        h5MarginBottomLength.setValue(1.67f);
        h5Rule.setMarginBottom(h5MarginBottomLength);
        Length h5MarginLeftLength = new Length();
        h5MarginLeftLength.setUnit(1);
        h5MarginLeftLength.setValue(0);
        h5Rule.setMarginLeft(h5MarginLeftLength);
        Length h5MarginRightLength = new Length();
        h5MarginRightLength.setUnit(1);
        h5MarginRightLength.setValue(0);
        h5Rule.setMarginRight(h5MarginRightLength);
        h5Rule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
        // set selector of such rule for sorting
        h5Rule.generateSortKey(0, "h5");
        ArrayList<Rule> h5RuleList = new ArrayList<Rule>();
        h5RuleList.add(h5Rule);
        this.rules.put("h5", h5RuleList);
        
        // h6 element
        Rule h6Rule = new Rule(parserContext);
        Length h6FontLength = new Length();
        h6FontLength.setUnit(3);
        h6FontLength.setValue(0.67f);
        h6Rule.setFontSize(h6FontLength);
        Length h6MarginTopLength = new Length();
        h6MarginTopLength.setUnit(3);
        h6MarginTopLength.setValue(2.33f);
        h6Rule.setMarginTop(h6MarginTopLength);
        Length h6MarginBottomLength = new Length();
        h6MarginBottomLength.setUnit(3);
        h6MarginBottomLength.setValue(2.33f);
        h6Rule.setMarginBottom(h6MarginBottomLength);
        Length h6MarginLeftLength = new Length();
        h6MarginLeftLength.setUnit(1);
        h6MarginLeftLength.setValue(0);
        h6Rule.setMarginLeft(h6MarginLeftLength);
        Length h6MarginRightLength = new Length();
        h6MarginRightLength.setUnit(1);
        h6MarginRightLength.setValue(0);
        h6Rule.setMarginRight(h6MarginRightLength);
        h6Rule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
        // set selector of such rule for sorting
        h6Rule.generateSortKey(0, "h6");
        ArrayList<Rule> h6RuleList = new ArrayList<Rule>();
        h6RuleList.add(h6Rule);
        this.rules.put("h6", h6RuleList);

        // hr element
        Rule hrRule = new Rule(parserContext);
        Length hrMarginTopLength = new Length();
        hrMarginTopLength.setUnit(3);
        // hr uses half-font-size vertical margins and centres its text alignment. It sets no
        // horizontal margins, so those are inherited.
        hrMarginTopLength.setValue(0.5f);
        hrRule.setMarginTop(hrMarginTopLength);
        Length hrMarginBottomLength = new Length();
        hrMarginBottomLength.setUnit(3);
        hrMarginBottomLength.setValue(0.5f);
        hrRule.setMarginBottom(hrMarginBottomLength);
        hrRule.setTextAlign(StyleBase.TEXT_ALIGN_CENTER);
        // set selector of such rule for sorting
        hrRule.generateSortKey(0, "hr");
        ArrayList<Rule> hrRuleList = new ArrayList<Rule>();
        hrRuleList.add(hrRule);
        this.rules.put("hr", hrRuleList);
        
        // blockquote element
        Rule blockquoteRule = new Rule(parserContext);
        Length blockquoteMarginTopLength = new Length();
        blockquoteMarginTopLength.setUnit(3);
        blockquoteMarginTopLength.setValue(1);
        blockquoteRule.setMarginTop(blockquoteMarginTopLength);
        Length blockquoteMarginBottomLength = new Length();
        blockquoteMarginBottomLength.setUnit(3);
        blockquoteMarginBottomLength.setValue(1);
        blockquoteRule.setMarginBottom(blockquoteMarginBottomLength);
        Length blockquoteMarginRightLength = new Length();
        blockquoteMarginRightLength.setUnit(1);
        // blockquote sets absolute side margins of 30 on both sides. These are added to the
        // margins inherited from the parent.
        blockquoteMarginRightLength.setValue(30);
        blockquoteRule.setMarginRight(blockquoteMarginRightLength);
        Length blockquoteMarginLeftLength = new Length();
        blockquoteMarginLeftLength.setUnit(1);
        blockquoteMarginLeftLength.setValue(30);
        blockquoteRule.setMarginLeft(blockquoteMarginLeftLength);
        // set selector of such rule for sorting
        blockquoteRule.generateSortKey(0, "blockquote");
        ArrayList<Rule> blockquoteRuleList = new ArrayList<Rule>();
        blockquoteRuleList.add(blockquoteRule);
        this.rules.put("blockquote", blockquoteRuleList);
       
        // center element
        Rule centerRule = new Rule(parserContext);
        // center sets both the text alignment and the separate align property. Content that reads
        // either one sees centring.
        centerRule.setTextAlign(StyleBase.TEXT_ALIGN_CENTER);
        centerRule.setAlign(StyleBase.ALIGN_CENTER);
        // set selector of such rule for sorting
        centerRule.generateSortKey(0, "center");
        ArrayList<Rule> centerRuleList = new ArrayList<Rule>();
        centerRuleList.add(centerRule);
        this.rules.put("center", centerRuleList);
 
        // table element
        Rule tableRule = new Rule(parserContext);
        tableRule.setTextAlign(StyleBase.TEXT_ALIGN_LEFT);
        Length tableCellPadding= new Length();
        tableCellPadding.setUnit(1);
        tableCellPadding.setValue(1.0f);
        // The cell padding has unit 1 and is copied into the Style unchanged. A stylesheet or
        // attribute cellPadding that comes later in the sorted rule list replaces it.
        tableRule.setCellPadding(tableCellPadding);
        // set selector of such rule for sorting
        tableRule.generateSortKey(0, "table");
        ArrayList<Rule> tableRuleList = new ArrayList<Rule>();
        tableRuleList.add(tableRule);
        this.rules.put("table", tableRuleList);
        
        // th element
        Rule thRule = new Rule(parserContext);
        // th centres its text and makes it bold. No width is set here, so in fetchStyle a th with
        // no width from any rule ends with a null width.
        thRule.setTextAlign(StyleBase.TEXT_ALIGN_CENTER);
        thRule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
        // set selector of such rule for sorting
        thRule.generateSortKey(0, "th");
        ArrayList<Rule> thRuleList = new ArrayList<Rule>();
        thRuleList.add(thRule);
        this.rules.put("th", thRuleList);
    
        // parse runs after all built-in rules are in the map. addRule then appends stylesheet
        // rules to the built-in lists instead of those lists being replaced by later put calls.
        if(this.rootElements != null && this.rootElements.length > 0) {
        	// parse css file
        	parse();
        }
    }
    
    /**
     * data members getters/setters
     */
    public XmlElement[] getRootElement() {
        // Returns the stored array itself, not a copy.
        return rootElements;
    }

    public void setRootElement(XmlElement[] rootElements) {
        // Replacing the root elements does not re-parse them. parse must be called afterwards, and
        // it appends to the existing rule lists.
        this.rootElements = rootElements;
    }

    public ParserContext getParserContext() {
        return parserContext;
    }

    public void setParserContext(ParserContext parserContext) {
        // Replaces the context used by every later logger, stack and width lookup. Rules already
        // created keep the context they were built with.
        this.parserContext = parserContext;
    }

    /**
     * Parse css style information
     * @throws Exception
     */
    public void parse() throws Exception {
  
        // All root element texts are joined without a separator. A block may therefore span two
        // elements, and each element's text is read twice (once in the test, once in the append).
        String text = "";
        for (XmlElement el : rootElements) {
        	if(el.getText(false) != null)
        		text += el.getText(false);
        }
        text = text.replaceAll("(?s)/\\*.*?\\*/", "");
        // Each piece holds one selector list and its declarations. The text after the last '}'
        // becomes a final piece that is either blank or lacks a '{'.
        String[] cssblocks = text.trim().split(String.valueOf('}'));
        for(String cssblock : cssblocks) {
        	if(! cssblock.trim().isEmpty()) { // check whitespace as well
                // The text before the first '{' holds the selectors, and the text after it holds
                // the declarations. When a block has more than one '{', only the first two parts
                // are used.
                String[] cssTextParts = cssblock.split("\\{");
                if(cssTextParts.length >= 2) {
                    // Declarations are parsed once per block. parseSelectors then registers a
                    // separate clone for each selector, so every clone carries its own sort key.
                    Rule rule = parseAttributes(cssTextParts[1].trim());
                    parseSelectors(rule, cssTextParts[0].trim());
                }
        	}
        }
    }
    /**
     * Takes the first part of the background shorthand that is a valid color.
	 * @param value
	 * @param rule
	 */
	private void parseBackgroundShorthand(String value, Rule rule) {
		// Only a colour is taken from the background shorthand. Images, positions and repeat words
		// are ignored.
		if (value != null && !value.trim().isEmpty()) {
			if (rule != null) {
				// Splits on single spaces. With "none #ccc", the word "none" is tried first and
				// the colour is set from the first word that converts.
				String[] parts = value.trim().split(String.valueOf(SPACE));

				for (int partCounter = 0; partCounter < parts.length; partCounter++) {
					try {
						// Utility.convertToColor throwing means the word is not a colour, so the
						// loop moves on. The first success sets the background and returns at
						// once.
						rule.setBackgroundColor(Utility.convertToColor(parts[partCounter]));
						return;
					} catch (Exception e) {
						// Nothing to do in this case
					}
				}
			} else {
				// A null rule is only logged. Nothing is thrown and the rule is left unchanged.
				parserContext.getLogger().log(1, "Html-Renderer: rule  value is null ");
			}
		} else {
			parserContext.getLogger().log(1, "Html-Renderer : string value is null or empty");
		}
	}

	/**
	 * @param value
	 * @param rule
	 */
	private void parseBorderStyleShorthand(String value, Rule rule) {

		// All four sides start at -1, the value fetchStyle treats as unset. Each accepted value
		// count of one to four assigns all four sides.
		int intBorderBottomStyle = -1;
		int intBorderTopStyle = -1;
		int intBorderLeftStyle = -1;
		int intBorderRightStyle = -1;
		
		if (value != null && !value.trim().isEmpty()) {
			if (rule == null) {
				parserContext.getLogger().log(1, " Html-Renderer : rule  value is null ");
			} else {
				String[] parts = value.trim().split(String.valueOf(SPACE));
				// More than four words is ignored completely, and no side changes.
				if (parts.length > 4)
					return;
				// One code per word, in the order written. Java fills the array with 0 for every
				// slot not assigned below.
				int array[] = new int[parts.length] ;

				for (int j = 0; j < parts.length; j++) {

					// Codes are written as literals here instead of the StyleBase constants used
					// elsewhere. Words other than the four tested, such as "double" or "groove",
					// leave 0 in their slot.
					if (parts[j].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
						array[j] = 1;
					} else if (parts[j].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
						array[j] = 4;
					} else if (parts[j].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
						array[j] = 2;
					} else if (parts[j].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
						array[j] = 3;
					} 
				}
				// Follows the CSS rule for one to four values. For "solid none dashed", the top is
				// solid, the right and left are none, and the bottom is dashed.
				if (array.length == 4) {
					intBorderTopStyle = array[0];
					intBorderRightStyle = array[1];
					intBorderBottomStyle = array[2];
					intBorderLeftStyle = array[3];

				} else if (array.length == 3) {
					intBorderTopStyle = array[0];
					intBorderRightStyle = array[1];
					intBorderLeftStyle = array[1];
					intBorderBottomStyle = array[2];
				} else if (array.length == 2) {

					intBorderTopStyle = array[0];
					intBorderBottomStyle = array[0];

					intBorderRightStyle = array[1];
					intBorderLeftStyle = array[1];
				} else if (parts.length == 1) {

					intBorderTopStyle = array[0];
					intBorderBottomStyle = array[0];
					intBorderRightStyle = array[0];
					intBorderLeftStyle = array[0];
				}

				// All four sides are always written, including any 0 slots. This replaces any
				// border style set earlier on the same rule.
				rule.setBorderTopStyle(intBorderTopStyle);
				rule.setBorderRightStyle(intBorderRightStyle);
				rule.setBorderBottomStyle(intBorderBottomStyle);
				rule.setBorderLeftStyle(intBorderLeftStyle);
				
			}
		} else {
			parserContext.getLogger().log(1, "Html-Renderer : string value is null or empty");
		}
	}

	
	/**
	 * @param value 
	 * @return true if the value is a border width.
	 */
	private static boolean CheckIsWidthValue(String value){
		
		// A plain suffix test. "2px" and "0.5em" pass, while "2" fails, and the suffix test itself
		// is case-sensitive.
		boolean isWidth=false;
		
		// Suffixes are compared case-sensitively, but the three keywords below are compared
		// ignoring case.
		if (value.endsWith(STYLE_EM)) {
			isWidth = true;
		} else if (value.endsWith(STYLE_PX)) {
			isWidth = true;
		} else if (value.endsWith(STYLE_CM)) {
			isWidth =true;
		} else if (value.endsWith(STYLE_IN)) {
			isWidth = true;
		} else if (value.endsWith(STYLE_PT)) {
			isWidth = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM)) {
			isWidth = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THIN)) {
			isWidth = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THICK)) {
			isWidth = true;
		}
		return isWidth;
	}

	/**
	 * @param value
	 * @return true if the value is a border style.
	 */
	private static boolean CheckIsStyleValue(String value){
		
		// Recognises all ten border style words, ignoring case. parseBorderValues uses it to find
		// which word is the style.
		boolean isStyle=false;
		
		if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
			isStyle = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_HIDDEN)) {
			isStyle = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
			isStyle =true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
			isStyle = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
			isStyle = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE)) {
			isStyle = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_GROOVE)) {
			isStyle = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_RIDGE)) {
			isStyle = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_INSET)) {
			isStyle = true;
		} else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_OUTSET)) {
			isStyle = true;
		}
		
		return isStyle;
	}
	
	/**
	 * Splits a border shorthand value into style, width and color.
	 * @param value
	 * @return style, width and color
	 */
	private String[] parseBorderValues(String value){

		// Splits the shorthand into at most three words. The returned array always has three slots
		// holding style, width and colour, in that order.
		String[] parts = value.trim().trim().split(String.valueOf(SPACE));
		String[] arrComonents = new String[3];
		
		// Four or more words return three nulls, which makes every caller skip the declaration.
		if (parts.length > 3)
			return arrComonents;
	
		int nIndexOfStyle = -1;
		
		// The style position is the first word, from the left, that is a style keyword. When no
		// word is a style, all three slots stay null.
		if ( CheckIsStyleValue(parts[0])) {
			nIndexOfStyle = 0;
		} else if (parts.length >=2 && CheckIsStyleValue(parts[1])) {
			nIndexOfStyle = 1;
		}else if (parts.length ==3 && CheckIsStyleValue(parts[2])) {
			nIndexOfStyle = 2;
		}
		
		// With three words, the two words that are not the style are told apart by
		// CheckIsWidthValue. For "red 2px dashed", the style is at index 2, "red" is not a width,
		// so the width is "2px" and the colour is "red".
		if (parts.length == 3) {
			if (nIndexOfStyle == 0) {
				//arrComonents[0] is the style.
				arrComonents[0] = parts[0];
				
				// check parts element. if it's width arrComonents[1] width:parts[1] and arrComonents[2] color:parts[2]
				//else width:parts[2] and color:parts[1]
				if(CheckIsWidthValue(parts[1])){
					arrComonents[1] = parts[1];
					arrComonents[2] = parts[2];
				}else{
					arrComonents[1] = parts[2];
					arrComonents[2] = parts[1];				
				}
				
			} else if (nIndexOfStyle == 1) {
				//arrComonents[0] is the style.
				arrComonents[0] = parts[1];
								
				// check parts element. if it's width arrComonents[1] width:parts[0] and arrComonents[2] color:parts[2]
				//else width:parts[2] and color:parts[0]
				if(CheckIsWidthValue(parts[0])){
					arrComonents[1] = parts[0];
					arrComonents[2] = parts[2];
				}else{
					arrComonents[1] = parts[2];
					arrComonents[2] = parts[0];				
				}
			}else if (nIndexOfStyle == 2) {
				//arrComonents[0] is the style.
				arrComonents[0] = parts[2];
								
				// check parts element. if it's width arrComonents[1] width:parts[0] and arrComonents[2] color:parts[1]
				//else width:parts[1] and color:parts[0]
				if(CheckIsWidthValue(parts[0])){
					arrComonents[1] = parts[0];
					arrComonents[2] = parts[1];
				}else{
					arrComonents[1] = parts[1];
					arrComonents[2] = parts[0];				
				}
			}
		}
		
		// With two words, the missing part gets a default. "solid red" gives a medium width, which
		// becomes "3px", and colour red. "2px dotted" gives width "2px" and colour black.
		if (parts.length == 2) {
			if (nIndexOfStyle == 0) {
				//arrComonents[0] is the style.
				arrComonents[0] = parts[0];
				
				// check parts element. if it's width arrComonents[1] width:parts[1] and arrComonents[2] color:"black"
				//else width:"medium" and color:parts[1]
				if(CheckIsWidthValue(parts[1])){
					arrComonents[1] = parts[1];
					arrComonents[2] = STYLE_ATTRIBUTE_DEFAULT_BORDER_COLOR;
				}else{
					arrComonents[1] = STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM;
					arrComonents[2] = parts[1];				
				}
				
			} else if (nIndexOfStyle == 1) {
				//arrComonents[0] is the style.
				arrComonents[0] = parts[1];
				
				// check parts element. if it's width arrComonents[1] width:parts[0] and arrComonents[2] color:"black"
				//else width:"medium" and color:parts[0]
				if(CheckIsWidthValue(parts[0])){
					arrComonents[1] = parts[0];
					arrComonents[2] = STYLE_ATTRIBUTE_DEFAULT_BORDER_COLOR;
				}else{
					arrComonents[1] = STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM;
					arrComonents[2] = parts[0];				
				}
			} 
			
		}

		// A single word yields values only when it is "none". For "solid" alone, all three slots
		// stay null and callers change nothing.
		if(parts.length == 1 ){
			if(parts[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)){
				arrComonents[0] = parts[0];
				arrComonents[1] = STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM;
				arrComonents[2] = STYLE_ATTRIBUTE_DEFAULT_BORDER_COLOR;
			}	
		}
		
		// Width keywords become fixed pixel strings so that Utility.convertSizeToLength can read
		// them. For example, "thin" becomes "1px".
		if(arrComonents[1] != null){
			if (arrComonents[1].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM)) {
				arrComonents[1] = STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM_VALUE;
			} else if (arrComonents[1].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THICK)) {
				arrComonents[1] = STYLE_ATTRIBUTE_BORDER_WIDTH_THICK_VALUE;
			} else if (arrComonents[1].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THIN)) {
				arrComonents[1] = STYLE_ATTRIBUTE_BORDER_WIDTH_THIN_VALUE;
			} 
		}
		
		return arrComonents;
	}
	

	/**
	 * @param value
	 * @param rule
	 */
	private void parseBorderShorthand(String value, Rule rule) {

		Color borderColor;
		String[] eachComponent = null;
		Length length = null;
		if (value != null && !value.trim().isEmpty()) {
			if (rule == null) {
				parserContext.getLogger().log(1, " Html-Renderer : rule  value is null ");
			} else {
				
				// Any null style slot from parseBorderValues skips the whole block, so neither the
				// width nor the colour is applied.
				eachComponent = parseBorderValues(value) ;
				
				if (eachComponent[0] != null && !eachComponent[0].isEmpty()) {
					// Only five style words are applied to the sides. For "groove 2px red", no
					// style changes, but the width and colour below are still set.
					if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
						rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_NONE);
						rule.setBorderRightStyle(StyleBase.BORDER_STYLE_NONE);
						rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_NONE);
						rule.setBorderTopStyle(StyleBase.BORDER_STYLE_NONE);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
						rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_DASHED);
						rule.setBorderRightStyle(StyleBase.BORDER_STYLE_DASHED);
						rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_DASHED);
						rule.setBorderTopStyle(StyleBase.BORDER_STYLE_DASHED);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
						rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_DOTTED);
						rule.setBorderRightStyle(StyleBase.BORDER_STYLE_DOTTED);
						rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_DOTTED);
						rule.setBorderTopStyle(StyleBase.BORDER_STYLE_DOTTED);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
						rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_SOLID);
						rule.setBorderRightStyle(StyleBase.BORDER_STYLE_SOLID);
						rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_SOLID);
						rule.setBorderTopStyle(StyleBase.BORDER_STYLE_SOLID);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE)) {
						rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_DOUBLE);
						rule.setBorderRightStyle(StyleBase.BORDER_STYLE_DOUBLE);
						rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_DOUBLE);
						rule.setBorderTopStyle(StyleBase.BORDER_STYLE_DOUBLE);
					} 

					// One Length object is shared by all four sides of this rule.
					length = Utility.convertSizeToLength(eachComponent[1]);

					rule.setBorderBottomWidth(length);
					rule.setBorderTopWidth(length);
					rule.setBorderRightWidth(length);
					rule.setBorderLeftWidth(length);
				
					// A colour that fails to convert is logged. The side colours keep whatever
					// this rule held before.
					try {

						borderColor = Utility.convertToColor(eachComponent[2]);

						rule.setBorderLeftColor(borderColor);
						rule.setBorderRightColor(borderColor);
						rule.setBorderTopColor(borderColor);
						rule.setBorderBottomColor(borderColor);
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
				}
			
			}
		} else {
			parserContext.getLogger().log(1, "Html-Renderer : string value is null or empty");
		}
	}

	/**
	 * @param value
	 * @param rule
	 */
	private void parseBorderRightShorthand(String value, Rule rule) {

		Color borderRightColor;
		String[] eachComponent = null;

		
		if (value != null && !value.trim().isEmpty()) {
			if (rule == null) {
				parserContext.getLogger().log(1, " Html-Renderer : rule  value is null ");
			} else {
				
				// Same three-part parsing as the border shorthand, but only the right side's
				// style, width and colour are written.
				eachComponent = parseBorderValues(value) ;
				
				if (eachComponent[0] != null && !eachComponent[0].isEmpty()) {
					if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
						rule.setBorderRightStyle(StyleBase.BORDER_STYLE_NONE);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
						rule.setBorderRightStyle(StyleBase.BORDER_STYLE_DASHED);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
						rule.setBorderRightStyle(StyleBase.BORDER_STYLE_DOTTED);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
						rule.setBorderRightStyle(StyleBase.BORDER_STYLE_SOLID);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE)) {
						rule.setBorderRightStyle(StyleBase.BORDER_STYLE_DOUBLE);

					} 

					// The width is always written once a style word was found, even when it came
					// from a default such as "3px".
					Length length = Utility.convertSizeToLength(eachComponent[1]);
					rule.setBorderRightWidth(length);

					
					try {
						borderRightColor = Utility.convertToColor(eachComponent[2]);
						rule.setBorderRightColor(borderRightColor);
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
				}
			}		
		} else {
			parserContext.getLogger().log(1, "Html-Renderer : string value is null or empty");
		}
	}

	/**
	 * @param value
	 * @param rule
	 */
	private void parseBorderTopShorthand(String value, Rule rule) {

		Color borderTopColor = null;
		String[] eachComponent = null;


		if (value != null && !value.trim().isEmpty()) {
			if (rule == null) {
				parserContext.getLogger().log(1, " Html-Renderer : rule  value is null ");
			} else {
				
				// Top-side variant. Other sides of the rule are untouched, so this can follow a
				// full border declaration and override one side.
				eachComponent = parseBorderValues(value) ;
				
				if (eachComponent[0] != null && !eachComponent[0].isEmpty()) {
					if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
						rule.setBorderTopStyle(StyleBase.BORDER_STYLE_NONE);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
						rule.setBorderTopStyle(StyleBase.BORDER_STYLE_DASHED);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
						rule.setBorderTopStyle(StyleBase.BORDER_STYLE_DOTTED);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
						rule.setBorderTopStyle(StyleBase.BORDER_STYLE_SOLID);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE)) {
						rule.setBorderTopStyle(StyleBase.BORDER_STYLE_DOUBLE);

					} 
					
					Length length = Utility.convertSizeToLength(eachComponent[1]);
					rule.setBorderTopWidth(length);

					try {
						borderTopColor = Utility.convertToColor(eachComponent[2]);
						rule.setBorderTopColor(borderTopColor);
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
				}
				
			}
		} else {
			parserContext.getLogger().log(1, "Html-Renderer : string value is null or empty");
		}
	}

	/**
	 * @param value
	 * @param rule
	 */
	private void parseBorderBottomShorthand(String value, Rule rule) {

		Color borderBottomColor;
		String[] eachComponent = null;

		if (value != null && !value.trim().isEmpty()) {
			if (rule == null) {
				parserContext.getLogger().log(1, " Html-Renderer : rule  value is null ");
			} else {
				
				// Bottom-side variant. A style word outside the five handled ones leaves the
				// bottom style unchanged but still sets the width and colour.
				eachComponent = parseBorderValues(value) ;
				
				if (eachComponent[0] != null && !eachComponent[0].isEmpty()) {
					if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
						rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_NONE);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
						rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_DASHED);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
						rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_DOTTED);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
						rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_SOLID);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE)) {
						rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_DOUBLE);

					}

					Length length = Utility.convertSizeToLength(eachComponent[1]);
					rule.setBorderBottomWidth(length);

					try {
						borderBottomColor = Utility.convertToColor(eachComponent[2]);
						rule.setBorderBottomColor(borderBottomColor);
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
				}

			}
		} else {
			parserContext.getLogger().log(1, "Html-Renderer : string value is null or empty");
		}
	}

	/**
	 * @param value
	 * @param rule
	 */
	private void parseBorderLeftShorthand(String value, Rule rule) {
		Color borderLeftColor;
		String[] eachComponent = null;

		if (value != null && !value.trim().isEmpty()) {
			if (rule == null) {
				parserContext.getLogger().log(1, " Html-Renderer : rule  value is null ");
			} else {
				
				// Left-side variant. With fewer than two words, nothing is set unless the single
				// word is "none".
				eachComponent = parseBorderValues(value) ;
				
				if (eachComponent[0] != null && !eachComponent[0].isEmpty()) {
					if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
						rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_NONE);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
						rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_DASHED);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
						rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_DOTTED);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
						rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_SOLID);
					} else if (eachComponent[0].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE)) {
						rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_DOUBLE);

					}

					Length length = Utility.convertSizeToLength(eachComponent[1]);
					rule.setBorderLeftWidth(length);

					try {
						borderLeftColor = Utility.convertToColor(eachComponent[2]);
						rule.setBorderLeftColor(borderLeftColor);
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
				}
			}
		} else {
			parserContext.getLogger().log(1, "Html-Renderer : string value is null or empty");
		}

	}

	/**
	 * 
	 * @param value
	 * @param rule
	 */
	private void parsePaddingShorthand(String value, Rule rule) {

		if (value != null && !value.trim().isEmpty()) {
			if (rule == null) {
				parserContext.getLogger().log(1, "Html-Renderer : rule  value is null ");
			} else {

				// Single-space split. More than four values is ignored, following the CSS
				// shorthand limit.
				String[] parts = value.trim().split(String.valueOf(SPACE));
				if (parts.length > 4) {
					return;
				}

				// CSS one-to-four value order. "1px 2px 3px" gives a top of 1px, right and left of
				// 2px, and a bottom of 3px.
				if (parts.length == 4) {
					rule.setPaddingTop(Utility.convertSizeToLength(parts[0]));
					rule.setPaddingRight(Utility.convertSizeToLength(parts[1]));
					rule.setPaddingBottom(Utility.convertSizeToLength(parts[2]));
					rule.setPaddingLeft(Utility.convertSizeToLength(parts[3]));

				} else if (parts.length == 3) {
					rule.setPaddingTop(Utility.convertSizeToLength(parts[0]));
					rule.setPaddingRight(Utility.convertSizeToLength(parts[1]));
					rule.setPaddingLeft(Utility.convertSizeToLength(parts[1]));
					rule.setPaddingBottom(Utility.convertSizeToLength(parts[2]));
				} else if (parts.length == 2) {

					rule.setPaddingTop(Utility.convertSizeToLength(parts[0]));
					rule.setPaddingBottom(Utility.convertSizeToLength(parts[0]));

					rule.setPaddingRight(Utility.convertSizeToLength(parts[1]));
					rule.setPaddingLeft(Utility.convertSizeToLength(parts[1]));
				} else if (parts.length == 1) {
					// A single value goes to all four sides, and each side gets its own converted
					// Length.
					rule.setPaddingTop(Utility.convertSizeToLength(parts[0]));
					rule.setPaddingBottom(Utility.convertSizeToLength(parts[0]));
					rule.setPaddingRight(Utility.convertSizeToLength(parts[0]));
					rule.setPaddingLeft(Utility.convertSizeToLength(parts[0]));
				}

			}
		} else {
			parserContext.getLogger().log(1, "Html-Renderer : string value is null or empty");
		}

	}

	/**
	 * @param value
	 * @param rule
	 */
	private void parseMarginShorthand(String value, Rule rule) {

		if (value != null && !value.trim().isEmpty()) {
			if (rule == null) {
				parserContext.getLogger().log(1, " Html-Renderer : rule  value is null ");
			} else {
				// Unlike the margin-* longhands in parseAttributes, there is no unit or keyword
				// check here. Every word, including "0" or "auto", goes straight to
				// Utility.convertSizeToLength.
				String[] parts = value.trim().split(String.valueOf(SPACE));
				if (parts.length > 4) {
					return;
				}

				// Each word is converted separately, so "0 auto" passes "auto" to the converter
				// for the right and left margins.
				if (parts.length == 4) {

					rule.setMarginTop(Utility.convertSizeToLength(parts[0]));
					rule.setMarginRight(Utility.convertSizeToLength(parts[1]));
					rule.setMarginBottom(Utility.convertSizeToLength(parts[2]));
					rule.setMarginLeft(Utility.convertSizeToLength(parts[3]));

				} else if (parts.length == 3) {

					rule.setMarginTop(Utility.convertSizeToLength(parts[0]));
					rule.setMarginRight(Utility.convertSizeToLength(parts[1]));
					rule.setMarginLeft(Utility.convertSizeToLength(parts[1]));
					rule.setMarginBottom(Utility.convertSizeToLength(parts[2]));
				} else if (parts.length == 2) {

					rule.setMarginTop(Utility.convertSizeToLength(parts[0]));
					rule.setMarginBottom(Utility.convertSizeToLength(parts[0]));

					rule.setMarginRight(Utility.convertSizeToLength(parts[1]));
					rule.setMarginLeft(Utility.convertSizeToLength(parts[1]));
				} else if (parts.length == 1) {
					rule.setMarginTop(Utility.convertSizeToLength(parts[0]));
					rule.setMarginBottom(Utility.convertSizeToLength(parts[0]));
					rule.setMarginRight(Utility.convertSizeToLength(parts[0]));
					rule.setMarginLeft(Utility.convertSizeToLength(parts[0]));
				}
			}
		} else {
			parserContext.getLogger().log(1, " Html-Renderer : string value is null or empty");
		}
	}
	
	/**
	 * @param value
	 * @param rule
	 */
	private void parseFontShorthand(String value, Rule rule) {
		if (value != null && !value.trim().isEmpty()) {
			if (rule == null) {
				parserContext.getLogger().log(1, "Html-Renderer : rule  value is null ");
			} else {

				// Splits the value at commas. The first piece holds the optional style, weight,
				// size and line-height plus the first family, and the rest are further families.
				String[] tempArray = value.split(String.valueOf(COMMA));
				String FontFamilyLastValueFirstPart = "";
				String FontFamilyLastValueSecondPart = "";
				ArrayList<String> fontFamilyList = new ArrayList<String>();
				
				for(int i = 0; i < tempArray.length; i ++)
				{
					if(i == 0 ) // the first part holds the size and style info followed by the first family
					{
						// Scans the first piece from its end. Characters go to
						// FontFamilyLastValueSecondPart (the first family), and everything before
						// it becomes FontFamilyLastValueFirstPart (the size and style words).
						char[] familyChars = tempArray[i].toCharArray();
						Boolean foundDoubleQuotesOrSingleQuotes = false;
						for(int cIndex = familyChars.length -1; cIndex >=0; cIndex --)
						{
							if(foundDoubleQuotesOrSingleQuotes == false)
							{
								// A space ends the family only after at least one character was
								// collected, so trailing spaces after the family are skipped.
								if(familyChars[cIndex] == SPACE) // found the space between the font size and font family
								{
									if(FontFamilyLastValueSecondPart.length() > 0)
									{
										FontFamilyLastValueFirstPart = new String(familyChars, 0, cIndex);
										break;
									}
								} // find start double quote mark
								else  if(familyChars[cIndex] == DOUBLE_QUOTES || familyChars[cIndex] == SINGLE_QUOTES)
								{
									// After a quote is met, spaces belong to the name. For "12px
									// 'Times New Roman'", the whole name is collected and scanning
									// stops at the opening quote.
									foundDoubleQuotesOrSingleQuotes = true;
								}
								else
								{
									FontFamilyLastValueSecondPart = familyChars[cIndex] + FontFamilyLastValueSecondPart;
								}
							}
							else // find the end double quote or double quote
							{
								if(familyChars[cIndex] == DOUBLE_QUOTES || familyChars[cIndex] == SINGLE_QUOTES)
								{
									// The text before the opening quote, here "12px ", becomes the
									// size and style part, and it is trimmed below.
									FontFamilyLastValueFirstPart = new String(familyChars, 0, cIndex);
									break;
								}
								else
								{
									FontFamilyLastValueSecondPart = familyChars[cIndex] + FontFamilyLastValueSecondPart;
								}
							}	
						}
						// The first family is stored without quotes at index 0. Later families are
						// stored exactly as split, including their leading spaces.
						fontFamilyList.add(FontFamilyLastValueSecondPart);
					}
					else
					{
						fontFamilyList.add(tempArray[i]);
					}
				}
				
				// The list is later scanned by fetchStyle for a generic family name. Until a
				// family word is found, the font family is the scanned name.
				rule.setGenericFontFamilyList(fontFamilyList);
				
				// get first font family
				rule.setFontFamily(FontFamilyLastValueSecondPart);
				
				// get the size and the style info
				String[] sizeStringAttrArray = FontFamilyLastValueFirstPart.trim().split(String.valueOf(SPACE));
				
				boolean findFontWeightValue = false;
				boolean findFontStyleValue = false;
				boolean findFontSizeValue = false;
				if (sizeStringAttrArray.length > 0) {
					for(int aIndex = sizeStringAttrArray.length -1; aIndex >= 0; aIndex--)
					{
						// The rightmost word is taken as the size. findFontSizeValue forces the
						// next word left to be read as a size too, after a word turned out to be
						// part of the family name.
						if(aIndex == sizeStringAttrArray.length -1 || findFontSizeValue == true) // this value should be size value
						{
							String fontSize = sizeStringAttrArray[aIndex];
							if(!fontSize.trim().isEmpty())
							{
								// A slash separates size from line-height. "12px/30px" gives a
								// size of "12px" and a line height of "30px", which is converted
								// because it starts with a digit.
								String[] sizeAndLineHeightArray = fontSize.split("/");
								String sizeOrPercentage = fontSize;
								if(sizeAndLineHeightArray.length > 1) // find line height
								{
									sizeOrPercentage = sizeAndLineHeightArray[0];
									String lineHeighValue = sizeAndLineHeightArray[1];
									if(!Character.isDigit(lineHeighValue.charAt(0))) // it is predefined value
									{
										rule.setLineHeight(Utility.convertFontSizeToLength(lineHeighValue));
									}
									else
									{
										rule.setLineHeight(Utility.convertSizeToLength(lineHeighValue));
									}
								}
								// A size not starting with a digit is tried as a keyword size such
								// as "large". A null result means the word is not a size.
								if(!Character.isDigit(sizeOrPercentage.charAt(0))) // it is predefined value
								{
									Length fontSizeLength = Utility.convertFontSizeToLength(sizeOrPercentage);
									if(fontSizeLength != null)
									{
										rule.setFontSize(fontSizeLength);
										findFontSizeValue = false;
									}
									else // part of a family name containing spaces
									{
										// If Utility.convertFontSizeToLength returns null for
										// "Open" in "12px Open Sans", the family becomes "Open
										// Sans" and "12px" is then read as the size.
										String firstFamilyName = sizeOrPercentage  + " " + FontFamilyLastValueSecondPart;
										fontFamilyList.set(0, firstFamilyName);
										rule.setGenericFontFamilyList(fontFamilyList);
										rule.setFontFamily(firstFamilyName);
										findFontSizeValue = true;
									}
								}
								else
								{
									// A word starting with a digit is the size, and the flag is
									// cleared so that the remaining words are read as weight or
									// style.
									rule.setFontSize(Utility.convertSizeToLength(sizeOrPercentage));
									findFontSizeValue = false;
								}
							}
						}
						else 
						{
							if(!sizeStringAttrArray[aIndex].trim().isEmpty())
							{
								// Words to the left of the size are checked first as weight, then
								// as style. After one weight or style word is recognised, only a
								// style word is still accepted.
								if(findFontWeightValue == false) // check font weight value
								{
									if(isValidFontAttribute(sizeStringAttrArray[aIndex], STYLE_ATTRIBUTE_FONT_WEIGHT))
									{
										findFontWeightValue = true;
										// Bold unless the word is normal, lighter, or a number
										// from 0 to 599. "700" and "bolder" give bold, and "300"
										// gives normal. The digit test guards parseInt from words
										// like "bold".
										if(!sizeStringAttrArray[aIndex].equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT_NORMAL)
												&& !sizeStringAttrArray[aIndex].equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT_LIGHTER)
												&& (!Character.isDigit(sizeStringAttrArray[aIndex].charAt(0))
														|| Integer.parseInt(sizeStringAttrArray[aIndex]) < STYLE_ATTRIBUTE_FONT_WEIGHT_MIN_VALUE
														|| Integer.parseInt(sizeStringAttrArray[aIndex]) > STYLE_ATTRIBUTE_FONT_WEIGHT_MAX_VALUE_OF_NORMAL))
										{
											rule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
										}
										else
										{
											rule.setFontWeight(StyleBase.FONT_WEIGHT_NORMAL);
										}
									}
									else if(isValidFontAttribute(sizeStringAttrArray[aIndex], STYLE_ATTRIBUTE_FONT_STYLE)) // check font style value
									{
										// A style word found while still looking for a weight
										// marks both as found, so no weight word further left is
										// applied.
										findFontWeightValue = true;
										findFontStyleValue = true;
										// find font style value like italic normal oblique
										if(sizeStringAttrArray[aIndex].equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE_OBLIQUE))
										{
											// Oblique has no separate constant and is stored as
											// italic.
											rule.setFontStyle(StyleBase.FONT_STYLE_ITALIC);
										}
										else if(sizeStringAttrArray[aIndex].equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE_ITALIC))
										{
											rule.setFontStyle(StyleBase.FONT_STYLE_ITALIC);
										}
										else
										{
											rule.setFontStyle(StyleBase.FONT_STYLE_NORMAL);
										}
									}
								}
								else if(findFontStyleValue == false)
								{
									// A style word to the left of a weight word, as in "italic
									// bold 12px Arial", is handled here.
									if(isValidFontAttribute(sizeStringAttrArray[aIndex], STYLE_ATTRIBUTE_FONT_STYLE)) // check font style value
									{
										findFontStyleValue = true;
										// find font style value like italic normal oblique
										if(sizeStringAttrArray[aIndex].equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE_OBLIQUE))
										{
											rule.setFontStyle(StyleBase.FONT_STYLE_ITALIC);
										}
										else if(sizeStringAttrArray[aIndex].equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE_ITALIC))
										{
											rule.setFontStyle(StyleBase.FONT_STYLE_ITALIC);
										}
										else
										{
											rule.setFontStyle(StyleBase.FONT_STYLE_NORMAL);
										}
									}
								}
							}
						} 
					}
				}
			}
		} else {
			parserContext.getLogger().log(1, " Html-Renderer : string value is null or empty");
		}
	}
	
	/**
	 * @param value
	 * @param attribute
	 * @return true if the value is valid for the given font attribute
	 */
	private Boolean isValidFontAttribute(String value, String attribute)
	{
		// Parse failures are caught and return false. For example, "12px" starts with a digit but
		// makes Integer.parseInt throw, so it is never taken as a weight.
		Boolean isValid = false;
		try
		{
			if(attribute.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT))
			{
				if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT_NORMAL) 
						|| value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT_BOLD) 
						|| value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT_BOLDER) 
						|| value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT_LIGHTER) 
						|| (Character.isDigit(value.charAt(0))
								&& (Integer.parseInt(value) >= STYLE_ATTRIBUTE_FONT_WEIGHT_MIN_VALUE
										|| Integer.parseInt(value) <= STYLE_ATTRIBUTE_FONT_WEIGHT_MAX_VALUE)))
				{
					isValid = true;
				}
			}
			else if(attribute.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE))
			{
				// Style words are compared ignoring case. Any other word is not a font style.
				if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE_NORMAL) 
						|| value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE_ITALIC) 
						|| value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE_OBLIQUE))
				{
					isValid = true;
				}
			}
		}
		catch(Exception ex)
		{
			isValid = false;
		}
		return isValid;
	}
    /**
     * 
     * @param htmlTag
     * @throws CloneNotSupportedException
     */
    public void applyStyle(HtmlTag htmlTag) throws CloneNotSupportedException {

        // The null is logged before it is thrown, so the log shows which call failed.
        if(htmlTag == null) {
            parserContext.getLogger().log(1,"htmlTag is empty");
            throw new NullPointerException("htmlTag is empty");
        }

        Rule inlineRule, inlineAttributesRule;
        inlineRule = inlineAttributesRule = null;

        String inline = htmlTag.getInline();

        // The inline style text is parsed again on every call. It gets the fixed sort key (0,
        // "inline") and takes no part in selector matching.
        if(inline != null && inline.trim().length() > 0) {
            inlineRule = parseAttributes(inline.trim());
            inlineRule.generateSortKey(0, "inline");           
        }

        String inlineAttributes = htmlTag.getInlineAttributes();
        // Style-like HTML attributes such as cellPadding or bdoDirection come through here. They
        // get the sort key (1, "").
        if(inlineAttributes != null && inlineAttributes.trim().length() > 0) {
            inlineAttributesRule = parseAttributes(inlineAttributes.trim());
            inlineAttributesRule.generateSortKey(1, "");   
        }

        ArrayList<Rule> appliedRules = new ArrayList<Rule>();

        // Returns the matching stylesheet rules and the inline rules, sorted. The last one in the
        // list wins in fetchStyle.
        appliedRules = getAppliedRules(htmlTag, inlineRule, inlineAttributesRule);
        
        Style parentStyle = null;
        
        // The last element of the style stack is the nearest open ancestor, and it supplies the
        // inherited style. With an empty stack, fetchStyle starts from a new Style.
        if(parserContext.getStyleLifo() != null && parserContext.getStyleLifo().size()> 0) {
            parentStyle = parserContext.getStyleLifo().lastElement().get_style();
        }

        // fetchStyle can also change parentStyle's top margin and the context's running initial
        // top margin.
        Style resultStyle = fetchStyle(appliedRules, parentStyle,htmlTag);

        // The style is set before the tag is pushed. Later applyStyle calls then see this tag as
        // their parent until removeHtmlTagStyle pops it.
        htmlTag.set_style(resultStyle);

        addHtmlTagStyle(htmlTag);
    }
    
    /**
	 * pop style information
	 */
    public void removeHtmlTagStyle() {
    	// Looks at the most recent block content only, which is the last block emitted while this
    	// tag was open or before it.
    	if(parserContext.getPipeCache().getBlockContents()!=null &&parserContext.getPipeCache().getBlockContents().size() >0)
		{
			BlockContent blockContent = parserContext.getPipeCache().getBlockContents().get(parserContext.getPipeCache().getBlockContents().size()-1);
			// Only a paragraph can take spacing after. Other block types just lead to the pop
			// below.
			if(blockContent.getType()==BlockContent.TYPE_PARAGRAPH)
			{
				Paragraph paragraph = (Paragraph) blockContent.getContent();
				// peek returns the tag being closed, because applyStyle pushed it and nothing
				// after it is still open.
				Length marginBottom = parserContext.getStyleLifo().peek().get_style().getMarginBottom();
				Length paddingBottom = parserContext.getStyleLifo().peek().get_style().getPaddingBottom();
				// An explicit non-zero spacing after is kept. The bottom margin and padding are
				// added only when spacing is -1 or 0 and at least one of them exists. For example,
				// a margin of 12 and padding of 3 give 15.
				if((paragraph.getProps().getSpacingAfter()==-1||paragraph.getProps().getSpacingAfter()==0.0f)&&
				   					(marginBottom!=null||paddingBottom!=null))
				{
					float totalSpacingAfter = 0.0f;
					if(marginBottom!=null)
					{
						// Raw values are summed. fetchStyle has already turned unit 2 and 3 bottom
						// margins and paddings into unit 1 values.
						totalSpacingAfter+=marginBottom.getValue();
					}
					if(paddingBottom!=null)
					{
						totalSpacingAfter+=paddingBottom.getValue();
					}
					paragraph.getProps().setSpacingAfter(totalSpacingAfter);
				}
			}
				
		}
    	// Pops in every case. Each applyStyle must be matched by exactly one call here, or later
    	// tags inherit from the wrong parent.
    	parserContext.getStyleLifo().pop();
    }
    
    // push style information
    private void addHtmlTagStyle(HtmlTag htmlTag) {
       
        // Same null guard as applyStyle, which is the only caller, so an earlier failure never
        // pushes a null tag.
        if(htmlTag == null) {
            parserContext.getLogger().log(1,"htmlTag is empty");
            throw new NullPointerException("htmlTag is empty");
        }
       
        // After the push, this tag is the one getAppliedRules walks first when matching descendant
        // selectors for its children.
        parserContext.getStyleLifo().push(htmlTag);
        parserContext.getLogger().log(1,"add html tag style for" + htmlTag);
    }

    /**
     * add rule
     * @param key
     * @param rule
     */
    private void addRule(String key, Rule rule) {

        // Keys must be non-empty. A selector reduced to an empty key, such as a trailing comma,
        // throws here.
        if(key==null || key.isEmpty() || rule == null) {
            parserContext.getLogger().log(1,"key is empty or rule is empty");
            throw new NullPointerException("key is empty or rule is empty");
        }
        // Keys are lowercased so that class and id lookups, which are lowercased in
        // getAppliedRules, find them.
        key = key.toLowerCase();

        // A new key starts a list. An existing key, including a built-in tag key, gets the rule
        // appended after the rules already there.
        if(!rules.containsKey(key)) {
            ArrayList<Rule> resultRules = new ArrayList<Rule>();
            resultRules.add(rule);
            rules.put(key, resultRules);
        }
        else {
            rules.get(key).add(rule);
        }
    }
    
    /**
     * parse css declarations into a rule
     * @param content
     * @return the parsed rule
     */
    private Rule parseAttributes(String content) {
 
        // Each call builds a new Rule with every property unset. Only recognised declarations with
        // usable values set anything.
        Rule rule = new Rule(getParserContext());
        // A trailing ';' leaves an empty last element, which is skipped because it has no colon.
        String[] attributeList = content.split(String.valueOf(';'));
        for(String attribute : attributeList) {
            // Splits at every colon. For "a:b:c", the name is "a" and only "b" is used as the
            // value.
            String[] nameAndValue = attribute.trim().split(String.valueOf(COLON));
            if(nameAndValue.length > 1) {
                String name = nameAndValue[0].trim();
                String value = "";
                
                // parse background-color
                char[] valueChars = nameAndValue[1].trim().toCharArray();                
                // Names are compared in full, ignoring case, and the first matching branch wins.
                // Unknown names fall through every branch and are ignored.
                if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BACKGROUND_COLOR)) {
                    value = removeTextQoutes(valueChars);

                    // A value that Utility.convertToColor rejects is logged. The background colour
                    // stays unset on this rule.
                    try {
                    	rule.setBackgroundColor(Utility.convertToColor(value));
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
                }
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BACKGROUND)) { // shorthand attribute
                	// The raw value is passed so that the shorthand parser can split it into
                	// words.
                	parseBackgroundShorthand(nameAndValue[1], rule);
                }
                // parse border-bottom-color
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_BOTTOM_COLOR)) {
                    value = removeTextQoutes(valueChars);
                    
                    try {
						rule.setBorderBottomColor(Utility.convertToColor(value));
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
                }
                // parse border-bottom-style
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_BOTTOM_STYLE)) {
                    value = removeTextQoutes(valueChars);
                    
                    // Only five style words are handled. Others, such as "groove", leave the
                    // bottom style unset on this rule.
                    if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
                        rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_NONE);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
                        rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_DASHED);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
                        rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_DOTTED);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
                        rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_SOLID);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE)) {
                        rule.setBorderBottomStyle(StyleBase.BORDER_STYLE_DOUBLE);
                    }
                }
                // parse border-bottom-width
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_BOTTOM_WIDTH)) {
                    value = removeTextQoutes(valueChars);
                    
                    // Width keywords are mapped to pixel strings. Any other value goes straight to
                    // conversion, with no unit check, unlike the margin longhands.
                    if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM)) {
                        value = STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM_VALUE;
                    } else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THICK)) {
                    	value = STYLE_ATTRIBUTE_BORDER_WIDTH_THICK_VALUE;
                    } else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THIN)) {
                    	value = STYLE_ATTRIBUTE_BORDER_WIDTH_THIN_VALUE;
                    } 
                    rule.setBorderBottomWidth(Utility.convertSizeToLength(value));
                }
                // parse border-left-color
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_LEFT_COLOR)) {
                    value = removeTextQoutes(valueChars);
                    
                    try {
						rule.setBorderLeftColor(Utility.convertToColor(value));
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
                }
                // parse border-left-style
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_LEFT_STYLE)) {
                	value = removeTextQoutes(valueChars);

                	if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
                		rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_NONE);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
                		rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_DASHED);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
                		rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_DOTTED);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
                		rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_SOLID);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE)) {
                		rule.setBorderLeftStyle(StyleBase.BORDER_STYLE_DOUBLE);
                	}
                }
                // parse border-left-width
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_LEFT_WIDTH)) {
                    value = removeTextQoutes(valueChars);
                    
                    if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM)) {
                        value = STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM_VALUE;
                    } else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THICK)) {
                    	value = STYLE_ATTRIBUTE_BORDER_WIDTH_THICK_VALUE;
                    } else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THIN)) {
                    	value = STYLE_ATTRIBUTE_BORDER_WIDTH_THIN_VALUE;
                    } 
                    rule.setBorderLeftWidth(Utility.convertSizeToLength(value));
                }
                // parse border-right-color
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_RIGHT_COLOR)) {
                    value = removeTextQoutes(valueChars);
                    
                    try {
						rule.setBorderRightColor(Utility.convertToColor(value));
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
                }
                // parse border-right-style
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_RIGHT_STYLE)) {
                	value = removeTextQoutes(valueChars);

                	if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
                		rule.setBorderRightStyle(StyleBase.BORDER_STYLE_NONE);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
                		rule.setBorderRightStyle(StyleBase.BORDER_STYLE_DASHED);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
                		rule.setBorderRightStyle(StyleBase.BORDER_STYLE_DOTTED);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
                		rule.setBorderRightStyle(StyleBase.BORDER_STYLE_SOLID);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE)) {
                		rule.setBorderRightStyle(StyleBase.BORDER_STYLE_DOUBLE);
                	}
                }
                // parse border-right-width
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_RIGHT_WIDTH)) {
                    value = removeTextQoutes(valueChars);
                    
                    if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM)) {
                        value = STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM_VALUE;
                    } else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THICK)) {
                    	value = STYLE_ATTRIBUTE_BORDER_WIDTH_THICK_VALUE;
                    } else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THIN)) {
                    	value = STYLE_ATTRIBUTE_BORDER_WIDTH_THIN_VALUE;
                    } 
                    rule.setBorderRightWidth(Utility.convertSizeToLength(value));
                }
                // parse border-top-color
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_TOP_COLOR)) {
                   
                    value = removeTextQoutes(valueChars);
                    
                    try {
                    	rule.setBorderTopColor(Utility.convertToColor(value));
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
                }
                // parse border-top-style
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_TOP_STYLE)) {
                	value = removeTextQoutes(valueChars);

                	if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_NONE)) {
                		rule.setBorderTopStyle(StyleBase.BORDER_STYLE_NONE);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DASHED)) {
                		rule.setBorderTopStyle(StyleBase.BORDER_STYLE_DASHED);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOTTED)) {
                		rule.setBorderTopStyle(StyleBase.BORDER_STYLE_DOTTED);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_SOLID)) {
                		rule.setBorderTopStyle(StyleBase.BORDER_STYLE_SOLID);
                	}
                	else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE_DOUBLE)) {
                		rule.setBorderTopStyle(StyleBase.BORDER_STYLE_DOUBLE);
                	}
                }
                // parse border-top-width
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_TOP_WIDTH)) {
                    value = removeTextQoutes(valueChars);
                    
                    if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM)) {
                        value = STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM_VALUE;
                    } else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THICK)) {
                    	value = STYLE_ATTRIBUTE_BORDER_WIDTH_THICK_VALUE;
                    } else if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THIN)) {
                    	value = STYLE_ATTRIBUTE_BORDER_WIDTH_THIN_VALUE;
                    } 
                    rule.setBorderTopWidth(Utility.convertSizeToLength(value));
                } 
                // parse border-width
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH)) {
                    // Delegates the one-to-four value form. Non-width words in it become null
                    // sides.
                    parseBorderWidthShorthand(nameAndValue[1], rule);
                }
              
                // parse border-style
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_STYLE)) {
                	// Delegates the one-to-four value style form, which writes all four sides.
                	parseBorderStyleShorthand(nameAndValue[1], rule);
                }
                // parse border
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER)) {
                	// The full border shorthand sets style, width and colour on all four sides,
                	// provided parseBorderValues found a style word.
                	parseBorderShorthand(nameAndValue[1], rule);
                }
                
             // parse border left
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_LEFT)) {
                	parseBorderLeftShorthand(nameAndValue[1], rule);
                }
           
             // parse border right
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_RIGHT)) {
                	parseBorderRightShorthand(nameAndValue[1], rule);
                }
                // parse border bottom
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_BOTTOM)) {
                	parseBorderBottomShorthand(nameAndValue[1], rule);
                }
              
                // parse border top
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_TOP)) {
                	parseBorderTopShorthand(nameAndValue[1], rule);
                }
                // parse color
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_COLOR)) {
                    value = removeTextQoutes(valueChars);
                    
                    try {
                    	rule.setTextColor(Utility.convertToColor(value));
					} catch (Exception e) {
						parserContext.getLogger().log(1,
								"HTML RENDERER : Color is undefined, set the default color");
					}
                }
                // parse font-family
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_FAMILY)) {
                    value = removeTextQoutes(valueChars);
                    
                    // Only the first family is kept. For "'Arial', sans-serif", quote removal
                    // gives "Arial, sans-serif" and the split keeps "Arial". No generic family
                    // list is set from this property.
                    if(value.contains(",")) {
                        value = value.split(String.valueOf(COMMA))[0];
                    }
                    rule.setFontFamily(value);
                }
                // parse font-size
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_SIZE)) {
                    Length fontSizeLength = new Length();
                    value = removeTextQoutes(valueChars);
                    // The nine size keywords go to Utility.convertFontSizeToLength. Anything else,
                    // such as "14px" or "120%", goes to Utility.convertSizeToLength.
                    if(!(value.equalsIgnoreCase(STYLE_FONT_SIZE_XX_SMALL) 
                            || value.equalsIgnoreCase(STYLE_FONT_SIZE_X_SMALL)
                            || value.equalsIgnoreCase(STYLE_FONT_SIZE_SMALL)
                            || value.equalsIgnoreCase(STYLE_FONT_SIZE_MEDIUM)
                            || value.equalsIgnoreCase(STYLE_FONT_SIZE_LARGE)
                            || value.equalsIgnoreCase(STYLE_FONT_SIZE_X_LARGE)
                            || value.equalsIgnoreCase(STYLE_FONT_SIZE_XX_LARGE)
                            || value.equalsIgnoreCase(STYLE_FONT_SIZE_SMALLER)
                            || value.equalsIgnoreCase(STYLE_FONT_SIZE_LARGER)))
                    {
                        fontSizeLength = Utility.convertSizeToLength(value);
                    }
                    else // font size has predefined values
                    {
                        fontSizeLength = Utility.convertFontSizeToLength(value);
                    }
                    rule.setFontSize(fontSizeLength);
                }
                // parse font-style
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE)) {

                    value = removeTextQoutes(valueChars);
                    if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE_NORMAL))
                    {
                        rule.setFontStyle(StyleBase.FONT_STYLE_NORMAL);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE_ITALIC))
                    {
                        rule.setFontStyle(StyleBase.FONT_STYLE_ITALIC);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_STYLE_OBLIQUE))
                    {
                        rule.setFontStyle(StyleBase.FONT_STYLE_ITALIC);
                    }
                }
                // parse font-weight
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT)) {
                    value = removeTextQoutes(valueChars);
                    // Bold and bolder give bold. Normal, lighter or 0 to 599 give normal. 600 to
                    // 900 give bold. Anything else, such as "1000" or "heavy", sets nothing,
                    // because parseFontWeightValue returns -1.
                    if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT_BOLD))
                    {
                        rule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT_BOLDER))
                    {
                    	 rule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT_NORMAL) 
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT_WEIGHT_LIGHTER)
                            || (parseFontWeightValue(value) >= STYLE_ATTRIBUTE_FONT_WEIGHT_MIN_VALUE 
                                    && parseFontWeightValue(value) <= STYLE_ATTRIBUTE_FONT_WEIGHT_MAX_VALUE_OF_NORMAL))
                    {
                        rule.setFontWeight(StyleBase.FONT_WEIGHT_NORMAL);
                    }
                    else if((parseFontWeightValue(value) > STYLE_ATTRIBUTE_FONT_WEIGHT_MAX_VALUE_OF_NORMAL 
                                && parseFontWeightValue(value) <= STYLE_ATTRIBUTE_FONT_WEIGHT_MAX_VALUE))
                    {
                       rule.setFontWeight(StyleBase.FONT_WEIGHT_BOLD);
                    }
                }
                // parse font shorthand
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_FONT)) {
                    parseFontShorthand(nameAndValue[1], rule);
                }
                // parse line-height
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_LINE_HEIGHT)) {
                    Length lineHeightLength = new Length();
                    value = removeTextQoutes(valueChars);
                    // normal, initial and inherit leave line-height unset, so the parent's
                    // resolved line height is kept.
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_NORMAL) 
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)))
                    {
                        // A value with a unit suffix is converted by Utility.
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                        	rule.setLineHeight(Utility.convertSizeToLength(value));
                        }
                        else // number without unit is a factor, stored as percentage
                        {
                            // "1.5" becomes 150 with unit 2, which fetchStyle resolves as 150 × 12
                            // / 100 = 18 under a font size of 12. A value that is not a number
                            // makes Float.parseFloat throw out of this method.
                            lineHeightLength.setValue(Float.parseFloat(value) * 100);
                            lineHeightLength.setUnit(2);
                            rule.setLineHeight(lineHeightLength);
                        }
                    }
                }
                // parse margin-bottom
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_MARGIN_BOTTOM)) {
                    
                    Length marginBottomLength = new Length();
                    value = removeTextQoutes(valueChars);
                    // initial, inherit and auto are skipped. So are values without a unit suffix,
                    // such as "0", so the margin from an earlier rule or the built-in rule
                    // remains.
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_AUTO)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                        	rule.setMarginBottom(Utility.convertSizeToLength(value));
                        }
                    }
                }
                // parse margin-left
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_MARGIN_LEFT)) {
                    
                    Length marginLeftLength = new Length();
                    value = removeTextQoutes(valueChars);
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_AUTO)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                        	// The converted length is stored as it is. fetchStyle later resolves
                        	// its unit and adds it to the inherited left margin.
                        	rule.setMarginLeft(Utility.convertSizeToLength(value));
                        }
                    }
                }
                // parse margin-right
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_MARGIN_RIGHT)) {
                    
                    Length marginRightLength = new Length();
                    value = removeTextQoutes(valueChars);
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_AUTO)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                            marginRightLength = Utility.convertSizeToLength(value);
                            rule.setMarginRight(marginRightLength);
                        }
                    }
                }
                // parse margin-top
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_MARGIN_TOP)) {
                    
                    Length marginTopLength = new Length();
                    value = removeTextQoutes(valueChars);
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_AUTO)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                        	// The top margin from this rule is later added to the context's
                        	// running initial top margin in fetchStyle.
                        	rule.setMarginTop(Utility.convertSizeToLength(value));
                        }
                    }
                }
                // parse margin
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_MARGIN)) {
                    // The shorthand path converts every word without the keyword and unit filters
                    // used by the longhands above.
                    parseMarginShorthand(nameAndValue[1], rule);
                }    
                // parse padding-bottom
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_PADDING_BOTTOM)) {
                    Length paddingBottomLength = new Length();
                    value = removeTextQoutes(valueChars);
                    // Padding longhands follow the same filters as the margins. A bare number or
                    // keyword leaves the padding unset on this rule.
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_AUTO)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                            rule.setPaddingBottom(Utility.convertSizeToLength(value));
                        }
                    }
                }
                // parse padding-left
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_PADDING_LEFT)) {
                    
                    Length paddingLeftLength = new Length();
                    value = removeTextQoutes(valueChars);
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_AUTO)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                        	rule.setPaddingLeft(Utility.convertSizeToLength(value));
                        }
                    }
                }
                // parse padding-right
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_PADDING_RIGHT)) {
                    
                    Length paddingRightLength = new Length();
                    value = removeTextQoutes(valueChars);
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_AUTO)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                            paddingRightLength = Utility.convertSizeToLength(value);
                            rule.setPaddingRight(paddingRightLength);
                        }
                    }
                }
                // parse padding-top
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_PADDING_TOP)) {
                    
                    Length paddingTopLength = new Length();
                    value = removeTextQoutes(valueChars);
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_AUTO)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                            paddingTopLength = Utility.convertSizeToLength(value);
                            rule.setPaddingTop(paddingTopLength);
                        }
                    }
                }
                // parse padding
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_PADDING)) {
                    // One-to-four value padding, converted word by word.
                    parsePaddingShorthand(nameAndValue[1], rule);
                }
                // parse text-align
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_ALIGN)) {
                    value = removeTextQoutes(valueChars);
                    
                    // initial and inherit are skipped, and so is any word other than the four
                    // alignments.
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)))
                    {
                        if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_ALIGN_LEFT))
                        {
                            rule.setTextAlign(StyleBase.TEXT_ALIGN_LEFT);
                        }
                        else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_ALIGN_RIGHT))
                        {
                        	rule.setTextAlign(StyleBase.TEXT_ALIGN_RIGHT);
                        }
                        else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_ALIGN_CENTER))
                        {
                        	rule.setTextAlign(StyleBase.TEXT_ALIGN_CENTER);
                        }
                        else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_ALIGN_JUSTIFY))
                        {
                        	rule.setTextAlign(StyleBase.TEXT_ALIGN_JUSTIFY);
                        }
                    }
                }
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_DECORATION)) {
                    value = removeTextQoutes(valueChars);
                    
                    // overline is excluded along with initial and inherit, so it sets no
                    // decoration.
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_DECORATION_OVERLINE)))
                    {
                        if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_DECORATION_NONE))
                        {
                            rule.setTextDecoration(StyleBase.TEXT_DECORATION_NONE);
                        }
                        else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_DECORATION_UNDERLINE))
                        {
                            rule.setTextDecoration(StyleBase.TEXT_DECORATION_UNDER_LINE);
                        }
                        else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_DECORATION_LINE_THROUGH))
                        {
                            rule.setTextDecoration(StyleBase.TEXT_DECORATION_LINE_THROUGH);
                        }    
                    }
                    
                }
                // parse text indent
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_TEXT_INDENT)) {
                    value = removeTextQoutes(valueChars);
                    Length textIndentLength = new Length();
                    // Like margins, a text indent needs a unit suffix. "2em" is kept, and "0" or
                    // "inherit" is ignored.
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                        	rule.setTextIndent(Utility.convertSizeToLength(value));
                        }
                    }
                }
                // parse vertical align
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_VERTICAL_ALIGN)) {
                    // Six vertical-align keywords are recognised. Lengths and percentages for
                    // vertical-align set nothing.
                    value = removeTextQoutes(valueChars);
                    if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VERTICAL_ALIGN_TOP))
                    {
                        rule.setVerticalAlign(StyleBase.VERTICAL_ALIGN_TOP);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VERTICAL_ALIGN_MIDDLE))
                    {
                        rule.setVerticalAlign(StyleBase.VERTICAL_ALIGN_MIDDLE);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VERTICAL_ALIGN_BOTTOM))
                    {
                        rule.setVerticalAlign(StyleBase.VERTICAL_ALIGN_BOTTOM);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VERTICAL_ALIGN_SUB))
                    {
                        rule.setVerticalAlign(StyleBase.VERTICAL_ALIGN_SUB);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VERTICAL_ALIGN_SUPER))
                    {
                        rule.setVerticalAlign(StyleBase.VERTICAL_ALIGN_SUPER);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VERTICAL_ALIGN_BASELINE))
                    {
                        rule.setVerticalAlign(StyleBase.VERTICAL_ALIGN_BASELINE);
                    }
                }
                // parse width
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_WIDTH)) {
                    value = removeTextQoutes(valueChars);
                    
                    Length widthLength = new Length();
                    // Widths need a unit suffix. auto, initial and inherit are skipped, leaving
                    // the inherited width, or null for tables and cells in fetchStyle.
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_AUTO)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                            rule.setWidth(Utility.convertSizeToLength(value));
                        } 
                    }
                   
                }
                // parse height
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_HEIGHT)) {
                    value = removeTextQoutes(valueChars);

                    Length heightLength = new Length();
                    // Heights follow the same filters as widths.
                    if(!(value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INITIAL)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_INHERIT)
                            || value.equalsIgnoreCase(STYLE_ATTRIBUTE_VALUE_AUTO)))
                    {
                        if(value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                                || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                                || value.contains(STYLE_CM) || value.contains(STYLE_IN))
                        {
                            rule.setHeight(Utility.convertSizeToLength(value));
                        }
                    }
                   
                }
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_NOSHADE)) {
                    // The value is not read. Any declaration named noshade sets the flag.
                    rule.setHrNoShade(StyleBase.HR_NOSHADE);
                }
                // parse align
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_ALIGN)) {
                    value = removeTextQoutes(valueChars);

                    // Only four alignment words set align. It is separate from text-align and is
                    // copied into the Style as it is.
                    if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_ALIGN_LEFT))
                    {
                        rule.setAlign(StyleBase.ALIGN_LEFT);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_ALIGN_RIGHT))
                    {
                    	rule.setAlign(StyleBase.ALIGN_RIGHT);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_ALIGN_CENTER))
                    {
                    	rule.setAlign(StyleBase.ALIGN_CENTER);
                    }
                    else if(value.equalsIgnoreCase(STYLE_ATTRIBUTE_ALIGN_JUSTIFY))
                    {
                    	rule.setAlign(StyleBase.ALIGN_JUSTIFY);
                    }
                   
                }
                // check bdoDirection attribute 
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_BDO_DIRECTION)) {
                	
                    value = removeTextQoutes(valueChars);
                    // Two independent tests. A value can match at most one of them, since both
                    // compare the whole value.
                    if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BDO_DIRECTION_LEFT))
                    {
                        rule.setBdoDirection(StyleBase.BDO_DIRECTION_LEFT);
                    }
                    if (value.equalsIgnoreCase(STYLE_ATTRIBUTE_BDO_DIRECTION_RIGHT))
                    {
                        rule.setBdoDirection(StyleBase.BDO_DIRECTION_RIGHT);
                    }
                }
                // check cellPadding attribute 
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_CELL_PADDING)) {
                
                    value = removeTextQoutes(valueChars);
                    Length cellPaddingLength = new Length();
                    // The value must contain a unit suffix. An attribute value of "4" without a
                    // unit leaves the table's default of 1.0 in place.
                    if((value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                            || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                            || value.contains(STYLE_CM) || value.contains(STYLE_IN)))
                    {
                    	rule.setCellPadding(Utility.convertSizeToLength(value));
                    }
                   
                }
                // check cellSpacing attribute 
                else if(name.equalsIgnoreCase(STYLE_ATTRIBUTE_CELL_SPACING)) {
                    value = removeTextQoutes(valueChars);
                    Length cellSpacingLength = new Length();
                    if((value.contains(STYLE_PERCENTAGE) || value.contains(STYLE_PX) 
                            || value.contains(STYLE_PT) || value.contains(STYLE_EM)
                            || value.contains(STYLE_CM) || value.contains(STYLE_IN)))
                    {
                        // Cell spacing has no built-in default, so it is only ever set by a rule
                        // that contains a unit suffix.
                        rule.setCellSpacing(Utility.convertSizeToLength(value));
                    }
                }
            }
        }
        return rule;
    } 

    /** 
     * Register a copy of the rule under the key of each selector
     * @param rule
     * @param content
     * @throws Exception
     */
    private void parseSelectors(Rule rule, String content) throws Exception { 
        
        // Every comma-separated selector gets its own clone. Selectors after the first keep their
        // leading space.
        String[] selectors = content.split(",");
        for(String selector : selectors) {
 
            String key = "";
            // at-rules are skipped
            if(selector.contains(AT_VALUE)) {
                
            }
            else
            {
                // The key is the last compound selector, read backward up to a space, '#' or '.'.
                // For "div p.note" the key is ".note", for "ul li" it is "li", and for "p#x" it is
                // "#x".
                char[] selectorChars = selector.toCharArray();
                for(int i = selectorChars.length - 1; i >= 0; i--) {
                    if(selectorChars[i] == HASH) {
                        key =selectorChars[i] + key;
                        break;
                    }
                    else if(selectorChars[i] == DOT) {
                        key =selectorChars[i] + key;
                        break;
                    }
                    else if(selectorChars[i] == SPACE) {
                        break;
                    }
                    else {
                        key =selectorChars[i] + key;
                    }
                }
                // A key with a colon is a pseudo-class. Only "a:link" is kept, as the key "a".
                // Others, such as "a:hover", are dropped without using an order number.
                if(key.contains(COLON)) {
                    // only the a:link pseudo class is supported
                    if(key.equalsIgnoreCase("a:link")){
                        key = "a";
                    }
                    else
                        continue;
                }
                // Each accepted selector gets the next order number, so its position in the
                // stylesheet determines its place in the sort.
                currentOrder++;
                // generate sort key for such rule
                Rule cloned = (Rule)rule.clone();
                // Cloning gives each selector its own Rule, so generateSortKey does not overwrite
                // the key of a rule already registered under another selector.
                cloned.generateSortKey(currentOrder, selector);
                // Stores the clone under the key, lowercased by addRule. The full selector text
                // kept in the rule is checked later against the tag and its ancestors.
                addRule(key, cloned);
            }
        }
    }
    
    private String removeTextQoutes(char[] charArray)
    {
        // Drops every single or double quote anywhere in the value, not only at the ends.
        // "'Arial'" becomes "Arial", and "O'Neil" becomes "ONeil".
        String value = "";
        
        for(int i = 0 ; i < charArray.length ; i++) {
            if(charArray[i] == DOUBLE_QUOTES || charArray[i] == SINGLE_QUOTES)
                continue;
            else
                value += charArray[i];
        }
        
        return value;
    }
    
    /**
     * Returns the numeric font weight, or -1 when the value is not a plain number.
     */
    private static int parseFontWeightValue(String value)
    {
        // Surrounding spaces are trimmed. Any value that is not a plain integer returns -1, which
        // is below the minimum of 0 and so fails both font-weight ranges.
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
    /**
     * Returns the width that percentages resolve against: the inherited width, or the page
     * available width when there is none.
     */
    private float getPercentageBaseWidth(Style style)
    {
        // Percentages resolve against the element's current width. With no width, the page width
        // is used. For example, 10 against a base of 400 gives 40 before any inherited value is
        // added.
        return style.getWidth() != null ? style.getWidth().getValue() : parserContext.getPageAvailableWidth();
    }
    
    
    /**
     * get applied rules list in sorted order
     * @param htmlTag  the html tag
     * @param inlineRule  the style element
     * @param inlineAttributesRule  the style attributes
     * @return the applied rules
     */
    private ArrayList<Rule> getAppliedRules(HtmlTag htmlTag, Rule inlineRule, Rule inlineAttributesRule)
    {   
        
        // Candidate rules come from three lists: tag name, then each class, then id. They are then
        // filtered by full selector matching and sorted.
        ArrayList<Rule> appliedRules = new ArrayList<Rule>();
        ArrayList<Rule> rulesArray = new ArrayList<Rule>();
        
        // element node
        String htmlTagName = htmlTag.getTagName();
        // The tag name is used as given, while the keys are stored lowercase, so only lowercase
        // tag names find their rules.
        if(this.rules.get(htmlTagName) != null)
        {
            for(Rule rule : this.rules.get(htmlTagName))
            {
                rulesArray.add(rule);
            }
        }
        
        // class node
        String htmlTagClass  = htmlTag.get_class();
        if(htmlTagClass != null && !htmlTagClass.isEmpty()) {
            
            // Classes are split on single spaces. Each one is looked up as ".name" in lowercase.
            String classes[] = htmlTagClass.split(String.valueOf(SPACE));
            
            for(String className : classes) {
                className = DOT + className.toLowerCase();
                if(this.rules.get(className) != null)
                {
                    for(Rule rule : this.rules.get(className))
                    {
                        rulesArray.add(rule);
                    }
                }
            }
        }
        
        // id node
        String htmlTagID  = htmlTag.getId();
        if(htmlTagID != null && !htmlTagID.isEmpty()) {
            // The id is looked up as "#id" in lowercase. A tag has at most one id list to add.
            String hashID = HASH + htmlTagID.toLowerCase();
            if(this.rules.get(hashID) != null)
            {
                for(Rule rule : this.rules.get(hashID))
                {
                    rulesArray.add(rule);
                }
            }
        } 
        
        // find applied selector if it is valid
        for(Rule rule : rulesArray)
        {
            // The selector text stored by generateSortKey is what gets matched here. For built-in
            // rules this is just the tag name.
            String selector = rule.getSelector();

            String selectorWords[] = selector.split(String.valueOf(SPACE));
            int lastWordIndex = selectorWords .length - 1;
            // The last word must match the tag itself, including its own class and id parts.
            String lastWord = selectorWords[lastWordIndex];
            if(isValidSelector(htmlTag, lastWord)==false)
            {
                continue;
            }
            // A one-word selector matches once the tag itself matches, so no ancestors are
            // checked.
            if(lastWordIndex == 0)
            {
                appliedRules.add(rule);
            }
            else 
            {
                // Walks the open ancestors from the nearest outward. The current tag is not yet on
                // the stack, because applyStyle pushes it only after this.
                int styleLifoCounter = getParserContext().getStyleLifo().size() -1;
                lastWord = selectorWords[--lastWordIndex];
                for(;styleLifoCounter >= 0;styleLifoCounter--)
                {
                    // Ancestors need not be direct parents. For "div ul li" on an li inside a ul
                    // inside a div, the ul matches first, then the div matches, and the rule
                    // applies.
                    if(isValidSelector(getParserContext().getStyleLifo().get(styleLifoCounter), lastWord)==true)
                    {
                        if(lastWordIndex == 0)
                        {
                            appliedRules.add(rule);
                            break;
                        }
                        else
                            lastWord = selectorWords[--lastWordIndex];
                    }
                }
            }
        }
        // Inline rules are appended without selector checks, because they belong to this tag
        // alone.
        if(inlineAttributesRule != null)
        {
            appliedRules.add(inlineAttributesRule);
        }
        if(inlineRule != null)
        {
            appliedRules.add(inlineRule);
        }
           
        Rule[] rulesArr = new Rule[appliedRules.size()];
        rulesArr = appliedRules.toArray(new Rule[appliedRules.size()]);
        // Sorted by Rule's natural ordering, which generateSortKey sets up. Because fetchStyle
        // lets later rules override earlier ones, the sort decides precedence.
        Arrays.sort(rulesArr);

        return new ArrayList<Rule>(Arrays.asList(rulesArr));
        
    }
    
    private boolean isValidSelector(HtmlTag htmlTag,String lastWord) {
        
        // Checks one compound selector word against one tag. Class, id and tag name are all
        // compared ignoring case.
        String tagClass  = htmlTag.get_class();
        String tagName = htmlTag.getTagName();
        String tagID = htmlTag.getId();
        String[] classes = null;
        if(tagClass != null && !tagClass.isEmpty()) {
            classes = tagClass.split(String.valueOf(SPACE));
        }
        
        String word = "";

        char[] wordChararray = lastWord.toCharArray();
        
        // Reads the word from its end, collecting characters until a '#' or '.' shows which kind
        // of part was just read. For "p.note#x", "x" is checked as the id, "note" as a class, and
        // "p" as the tag name.
        for(int i = wordChararray.length-1;i>=0;i--) {
            if(wordChararray[i]==HASH)
            {
            	// A tag without an id never matches an id part, because equalsIgnoreCase(null) is
            	// false.
            	if(word.equalsIgnoreCase(tagID)==false)
            		return false;
            	else
            		word = "";
            }
            else if(wordChararray[i]==DOT)
            {      
            	boolean isValidClass = false;
            	// The collected part must equal one of the tag's classes. A tag with no class
            	// attribute fails every class part.
            	if(classes!=null)
            	{
            		for(String cls: classes) {
            			if(word.equalsIgnoreCase(cls)==true)
            			{
            				isValidClass=true;
            			}
            		}
            	}
            	if(isValidClass==false)
            		return false;
            	else
            		word = "";
        	            
            }
            else
                {word = wordChararray[i] + word;
                }
       }
       // A leftover colon means a pseudo-class that the matcher cannot test, so the word never
       // matches.
       if(word.contains(COLON)==true)
       {
           return false;
       }
       else
       {
    	   // An empty leftover means the word had no tag name part, as in ".note", so any tag name
    	   // passes.
    	   if(word.isEmpty()==false&&word.equalsIgnoreCase(tagName)==false)
    	   {
    		   return false;
    	   }
    	   else
    	   {
    		   return true;
    	   }
       }
    }
    
    private Style fetchStyle(ArrayList<Rule> appliedRules, Style parentStyle,HtmlTag htmlTag) throws CloneNotSupportedException {
        
        // Starts empty. It is replaced below by a clone of the parent style when there is one.
        Style resultStyle = new Style();
       
        if(appliedRules == null)
        {
            parserContext.getLogger().log(1, "HTML - Renderer : Style Manager parameters appliedRules is null ");
            throw new NullPointerException("HTML - Renderer : Style Manager parameters appliedRules is null ");
        }
        
        // combine applied rules
        Rule combinedRule = new Rule(getParserContext());
          
        // Merges in sorted order. Each property set by a later rule replaces the earlier value,
        // and null or -1 means the rule does not set that property.
        for(Rule rule : appliedRules)
        {

        	if(rule.getBackgroundColor()!=null)
        	{	
        		combinedRule.setBackgroundColor(rule.getBackgroundColor()); 
        	}
	         			
        	if(rule.getBorderBottomColor()!=null)
        	{
        		combinedRule.setBorderBottomColor(rule.getBorderBottomColor()); 
         	}
        	
        	// Integer properties use -1 as their unset marker. Any other value, including 0 from
        	// parseBorderStyleShorthand, counts as set.
        	if(rule.getBorderBottomStyle()!=-1)
        	{			        		
        		combinedRule.setBorderBottomStyle(rule.getBorderBottomStyle()); 			        						        	
         	}
        	
        	if(rule.getBorderBottomWidth()!=null)
    		{
    			combinedRule.setBorderBottomWidth(rule.getBorderBottomWidth()); 			        						
    		}
        	
        	if(rule.getBorderLeftColor()!=null)
    		{
        	
    			combinedRule.setBorderLeftColor(rule.getBorderLeftColor()); 			        			
    		}
        	
        	if(rule.getBorderLeftStyle()!=-1)
    		{			        		
        		combinedRule.setBorderLeftStyle(rule.getBorderLeftStyle()); 			        			
    		}
        	
        	if(rule.getBorderLeftWidth()!=null)
    		{
    			combinedRule.setBorderLeftWidth(rule.getBorderLeftWidth()); 			        			
    		}
        	
        	if(rule.getBorderRightColor()!=null)
    		{
    			combinedRule.setBorderRightColor(rule.getBorderRightColor()); 			        			
    		}
        	
        	if(rule.getBorderRightStyle()!=-1)
    		{
    			combinedRule.setBorderRightStyle(rule.getBorderRightStyle()); 			        			
    		}
        	
        	if(rule.getBorderRightWidth()!=null)
    		{
    			combinedRule.setBorderRightWidth(rule.getBorderRightWidth()); 			        			
    		}
        	
        	if(rule.getBorderTopColor()!=null)
    		{
    			combinedRule.setBorderTopColor(rule.getBorderTopColor()); 			        			
    		}
        	
        	if(rule.getBorderTopStyle()!=-1)
    		{	        		 			        		
        			combinedRule.setBorderTopStyle(rule.getBorderTopStyle()); 			        			
    		}
        	
        	if(rule.getBorderTopWidth()!=null)
    		{
    			combinedRule.setBorderTopWidth(rule.getBorderTopWidth()); 			        			
    		}
        	
        	if(rule.getFontFamily()!=null)
    		{
    			combinedRule.setFontFamily(rule.getFontFamily()); 			        			
    		}
        	if(rule.getGenericFontFamilyList()!=null)
    		{
    			combinedRule.setGenericFontFamilyList(rule.getGenericFontFamilyList()); 			        			
    		}
        	
        	if(rule.getFontSize()!=null)
    		{
    			combinedRule.setFontSize(rule.getFontSize()); 			        			
    		}
        	
        	if(rule.getFontStyle()!=-1)
        	{			        		

        		combinedRule.setFontStyle(rule.getFontStyle()); 			        			
        	}
        	
        	
        	if(rule.getFontWeight()!=-1)
    		{	        		 			        		
        			combinedRule.setFontWeight(rule.getFontWeight()); 			        			
    		}
        	
        	if(rule.getHeight()!=null)
    		{
    			combinedRule.setHeight(rule.getHeight()); 			        			
    		}
        	if(rule.getLineHeight()!=null)
    		{
    			combinedRule.setLineHeight(rule.getLineHeight()); 			        			
    		}
        	
        	if(rule.getMarginBottom()!=null)
    		{
    			combinedRule.setMarginBottom(rule.getMarginBottom()); 			        			
    		}
        	
        	if(rule.getMarginLeft()!=null)
    		{
    			combinedRule.setMarginLeft(rule.getMarginLeft()); 			        			
    		}
        	
        	if(rule.getMarginRight()!=null)
    		{
    			combinedRule.setMarginRight(rule.getMarginRight()); 			        			
    		}
        	
        	if(rule.getMarginTop()!=null)
    		{
    			combinedRule.setMarginTop(rule.getMarginTop()); 			        			
    		}
        	
        	if(rule.getPaddingBottom()!=null)
    		{
    			combinedRule.setPaddingBottom(rule.getPaddingBottom()); 			        			
    		}
        	
        	if(rule.getPaddingLeft()!=null)
    		{
    			combinedRule.setPaddingLeft(rule.getPaddingLeft()); 			        			
    		}
        	
        	if(rule.getPaddingRight()!=null)
    		{
    			combinedRule.setPaddingRight(rule.getPaddingRight()); 			        			
    		}
        	
        	if(rule.getPaddingTop()!=null)
    		{
    			combinedRule.setPaddingTop(rule.getPaddingTop()); 			        			
    		}
        	
        	if(rule.getTextAlign()!=-1)
    		{
    			combinedRule.setTextAlign(rule.getTextAlign()); 			        			
    		}
        	
        	if(rule.getTextColor()!=null)
    		{
    			combinedRule.setTextColor(rule.getTextColor()); 			        			
    		}
        	
        	if(rule.getTextDecoration()!=-1)
    		{
    			combinedRule.setTextDecoration(rule.getTextDecoration()); 			        			
    		}
        	
        	if(rule.getTextIndent()!=null)
    		{
    			combinedRule.setTextIndent(rule.getTextIndent()); 			        			
    		}
        	
        	if(rule.getVerticalAlign()!=-1)
    		{
    			combinedRule.setVerticalAlign(rule.getVerticalAlign()); 			        			
    		}
        	
        	if(rule.getWidth()!=null)
    		{
    			combinedRule.setWidth(rule.getWidth()); 			        			
    		}
        	if(rule.getHeight()!=null)
    		{
    			combinedRule.setHeight(rule.getHeight()); 			        			
    		}
        	if(rule.getHrNoShade()!=-1)
    		{
    			combinedRule.setHrNoShade(rule.getHrNoShade()); 			        			
    		}
        	if(rule.getAlign()!=-1)
    		{
    			combinedRule.setAlign(rule.getAlign()); 			        			
    		}
        	
        	if(rule.getBdoDirection()!=-1)
    		{
    			combinedRule.setBdoDirection(rule.getBdoDirection()); 			        			
    		}
        	
        	if(rule.getCellPadding()!=null)
    		{
    			combinedRule.setCellPadding(rule.getCellPadding()); 			        			
    		}
        	
        	if(rule.getCellSpacing()!=null)
    		{
    			combinedRule.setCellSpacing(rule.getCellSpacing()); 			        			
    		}
  
        }
        
        // get real style
        if(parentStyle != null)
          resultStyle = (Style)parentStyle.clone();
        /** set style **/
        
		if (combinedRule.getFontSize() != null) {
			// resultStyle is now a clone of the parent, so every property no rule sets is
			// inherited. Font size is resolved first, because the unit 3 lengths below multiply by
			// it.
			if (combinedRule.getFontSize().getUnit() == 3) {
				Length fontSizeLength = new Length();
				// Unit 3 multiplies the inherited size. A value of 2 under 12 gives 24, stored
				// with unit 1.
				fontSizeLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getFontSize().getValue());
				fontSizeLength.setUnit(1);
				resultStyle.setFontSize(fontSizeLength);
		
			} else if (combinedRule.getFontSize().getUnit() == 2) {
				Length fontSizeLength = new Length();
				// Unit 2 is a percentage of the inherited size. A value of 120 under 10 gives 12.
				fontSizeLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getFontSize().getValue()
						/ 100.0f);
				fontSizeLength.setUnit(1);
				resultStyle.setFontSize(fontSizeLength);
			} else {
				// Any other unit is stored unchanged. The same Length object as in the rule is
				// used.
				resultStyle.setFontSize(combinedRule.getFontSize());
			}
		}
		
        // set font family
        if(combinedRule.getFontFamily() != null)
        {
        	resultStyle.setFontFamily(combinedRule.getFontFamily());
        }
        
        // set generic family from the first generic name in the family list
        if(combinedRule.getGenericFontFamilyList() != null && combinedRule.getGenericFontFamilyList().size()>0)
        {
        	// The first generic family name in the list wins. For [" Georgia", " serif"], trimming
        	// lets " serif" match and its code is set. A list with no generic name leaves the
        	// inherited value.
        	for(Object listItem: combinedRule.getGenericFontFamilyList())
        	{
        		String item = (String) listItem;
        		if(item.trim().equalsIgnoreCase(STYLE_FONT_GENERIC_FONT_FAMILY_SERIF))
        		{
        			resultStyle.setGenericFontFamily(STYLE_FONT_GENERIC_FONT_FAMILY_SERIF_VALUE);
        			break;
        		}
        		else if(item.trim().equalsIgnoreCase(STYLE_FONT_GENERIC_FONT_FAMILY_SAN_SERIF))
        		{
        			resultStyle.setGenericFontFamily(STYLE_FONT_GENERIC_FONT_FAMILY_SAN_SERIF_VALUE);
        			break;
        		}
        		else if(item.trim().equalsIgnoreCase(STYLE_FONT_GENERIC_FONT_FAMILY_CURSIVE))
        		{
        			resultStyle.setGenericFontFamily(STYLE_FONT_GENERIC_FONT_FAMILY_CURSIVE_VALUE);
        			break;
        		}
        		else if(item.trim().equalsIgnoreCase(STYLE_FONT_GENERIC_FONT_FAMILY_FANTASY))
        		{
        			resultStyle.setGenericFontFamily(STYLE_FONT_GENERIC_FONT_FAMILY_FANTASY_VALUE);
        			break;
        		}
        		else if(item.trim().equalsIgnoreCase(STYLE_FONT_GENERIC_FONT_FAMILY_MONOSPACE))
        		{
        			resultStyle.setGenericFontFamily(STYLE_FONT_GENERIC_FONT_FAMILY_MONOSPACE_VALUE);
        			break;
        		}
        	}
        }
        
        if (combinedRule.getFontStyle() != -1) {
            // Font style, weight and colour are plain overrides with no unit resolution.
            resultStyle.setFontStyle(combinedRule.getFontStyle());        
        }  
       
        if (combinedRule.getFontWeight() != -1) {
            resultStyle.setFontWeight(combinedRule.getFontWeight());
        }  
  
        if (combinedRule.getTextColor() != null)
        {
            resultStyle.setTextColor(combinedRule.getTextColor());
        }
     
        if (combinedRule.getBorderTopWidth() != null)
        {
        	// Border widths in unit 3 scale with the element's own font size, so 0.1 under 20
        	// gives 2. Unit 1 is copied. Other units are not applied, so the inherited width
        	// stays.
        	if (combinedRule.getBorderTopWidth().getUnit() == 3) {
				Length borderTopWidthLength = new Length();
				borderTopWidthLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getBorderTopWidth().getValue());
				borderTopWidthLength.setUnit(1);
				resultStyle.setBorderTopWidth(borderTopWidthLength);
			} else if (combinedRule.getBorderTopWidth().getUnit() == 1) {
				resultStyle.setBorderTopWidth(combinedRule.getBorderTopWidth());
			}
        }

        if (combinedRule.getBorderRightWidth() != null){
        	if (combinedRule.getBorderRightWidth().getUnit() == 3) {
				Length borderRightWidthLength = new Length();
				borderRightWidthLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getBorderRightWidth().getValue());
				borderRightWidthLength.setUnit(1);
				resultStyle.setBorderRightWidth(borderRightWidthLength);
			} else if (combinedRule.getBorderRightWidth().getUnit() == 1) {
				resultStyle.setBorderRightWidth(combinedRule.getBorderRightWidth());
			}
        }

        if (combinedRule.getBorderBottomWidth() != null)
        {
        	if (combinedRule.getBorderBottomWidth().getUnit() == 3) {
				Length borderBottomWidthLength = new Length();
				borderBottomWidthLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getBorderBottomWidth().getValue());
				borderBottomWidthLength.setUnit(1);
				resultStyle.setBorderBottomWidth(borderBottomWidthLength);
			} else if (combinedRule.getBorderBottomWidth().getUnit() == 1) {
				resultStyle.setBorderBottomWidth(combinedRule.getBorderBottomWidth());
			}
        }

        if (combinedRule.getBorderLeftWidth() != null)
        {
        	if (combinedRule.getBorderLeftWidth().getUnit() == 3) {
				Length borderLeftWidthLength = new Length();
				borderLeftWidthLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getBorderLeftWidth().getValue());
				borderLeftWidthLength.setUnit(1);
				resultStyle.setBorderLeftWidth(borderLeftWidthLength);
			} else if (combinedRule.getBorderLeftWidth().getUnit() == 1) {
				resultStyle.setBorderLeftWidth(combinedRule.getBorderLeftWidth());
			}
        }

        if(combinedRule.getLineHeight() != null) {
            // Line height follows the same units as font size but uses the element's resolved
            // size. A percentage of 150 under 12 gives 18.
            if(combinedRule.getLineHeight().getUnit() == 3) {
                Length lineHeightLength = new Length();
                lineHeightLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getLineHeight().getValue());
                lineHeightLength.setUnit(1);
                resultStyle.setLineHeight(lineHeightLength);
            } else if(combinedRule.getLineHeight().getUnit() == 2) {
                Length lineHeightLength = new Length();
                lineHeightLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getLineHeight().getValue() / 100.0f);
                lineHeightLength.setUnit(1);
                resultStyle.setLineHeight(lineHeightLength);
            }
            else {
                resultStyle.setLineHeight(combinedRule.getLineHeight());
            }
        }
        
        if (combinedRule.getMarginRight() != null)
        {
        	// Right margins are added to the inherited right margin, because resultStyle already
        	// holds the parent's value. A unit 3 value of 1 under 12 with an inherited 6 gives 18.
        	if (combinedRule.getMarginRight().getUnit() == 3) {
				Length marginRightLength = new Length();
				float value = resultStyle.getFontSize().getValue() * combinedRule.getMarginRight().getValue();
				if(resultStyle.getMarginRight() != null)
				{
					value += resultStyle.getMarginRight().getValue();
				}
				marginRightLength.setValue(value);
				marginRightLength.setUnit(1);
				resultStyle.setMarginRight(marginRightLength);
			} else if (combinedRule.getMarginRight().getUnit() == 2) {
				Length marginRightLength = new Length();
				// Unit 2 margins take a percentage of the inherited width, not the font size. When
				// resultStyle has no width, the page available width is used. On 600 width with 5,
				// the result is 30 before the inherited
				// margin is added.
				float value = getPercentageBaseWidth(resultStyle) * combinedRule.getMarginRight().getValue()	/ 100.0f;
				if(resultStyle.getMarginRight() != null)
				{
					value += resultStyle.getMarginRight().getValue();
				}
				marginRightLength.setValue(value);
				marginRightLength.setUnit(1);
				resultStyle.setMarginRight(marginRightLength);
			} else {
				Length marginLefLength = new Length();
				// An absolute right margin is added too. 0 on a p under body keeps body's 6.
				float value = combinedRule.getMarginRight().getValue();
				if(resultStyle.getMarginRight() != null)
				{
					value += resultStyle.getMarginRight().getValue();
				}
				marginLefLength.setValue(value);
				marginLefLength.setUnit(1);
	            resultStyle.setMarginRight(marginLefLength);
			}
        }
        
        if (combinedRule.getMarginLeft() != null)
        {
        	// Left margins accumulate the same way. A ul under body gets 6 + 30 = 36 with unit 1.
        	if (combinedRule.getMarginLeft().getUnit() == 3) {
				Length marginLefLength = new Length();
				float value = resultStyle.getFontSize().getValue() * combinedRule.getMarginLeft().getValue();
				if(resultStyle.getMarginLeft() != null)
				{
					value += resultStyle.getMarginLeft().getValue();
				}
				marginLefLength.setValue(value);
				marginLefLength.setUnit(1);
				resultStyle.setMarginLeft(marginLefLength);
			} else if (combinedRule.getMarginLeft().getUnit() == 2) {
				Length marginLefLength = new Length();
				// Percentage left margins use the width base. A base of 400 with 10, plus an
				// inherited 6, gives 46.
				float value = getPercentageBaseWidth(resultStyle) * combinedRule.getMarginLeft().getValue()	/ 100.0f;
				if(resultStyle.getMarginLeft() != null)
				{
					value += resultStyle.getMarginLeft().getValue();
				}
				marginLefLength.setValue(value);
				marginLefLength.setUnit(1);
				resultStyle.setMarginLeft(marginLefLength);
			} else {
				Length marginLefLength = new Length();
				// Because absolute values are added, a margin-left of 0 never removes an
				// ancestor's indent.
				float value = combinedRule.getMarginLeft().getValue();
				if(resultStyle.getMarginLeft() != null)
				{
					value += resultStyle.getMarginLeft().getValue();
				}
				marginLefLength.setValue(value);
				marginLefLength.setUnit(1);
	            resultStyle.setMarginLeft(marginLefLength);
			}
        }
   
        if (combinedRule.getMarginTop() != null)
        {
        	// Top margins are not added to the parent's value. Instead, the resolved amount is
        	// added to the context's running initial top margin. A p with 1 under 12 adds 12.
        	if (combinedRule.getMarginTop().getUnit() == 3) {
				Length marginTopLength = new Length();
				marginTopLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getMarginTop().getValue());
				marginTopLength.setUnit(1);
				parserContext.setInitialMarginTop(parserContext.getInitialMarginTop() + marginTopLength.getValue());
				resultStyle.setMarginTop(marginTopLength);
			} else if (combinedRule.getMarginTop().getUnit() == 2) {
				Length marginTopLength = new Length();
				marginTopLength.setValue(getPercentageBaseWidth(resultStyle) * combinedRule.getMarginTop().getValue()	/ 100.0f);
				marginTopLength.setUnit(1);
				parserContext.setInitialMarginTop(parserContext.getInitialMarginTop() + marginTopLength.getValue());
				resultStyle.setMarginTop(marginTopLength);
			} else {
				// An absolute top margin is stored as the rule's own Length and is also added to
				// the running total.
				parserContext.setInitialMarginTop(parserContext.getInitialMarginTop() + combinedRule.getMarginTop().getValue());
				resultStyle.setMarginTop(combinedRule.getMarginTop());
			}
        }
        
        // After the child's values are computed, the parent style object's top margin is set to 0.
        // The child's clone, taken earlier, still holds the parent's value unless a rule replaced
        // it.
        if(parentStyle!=null)
        {
        	Length marginLength = new Length();
        	marginLength.setValue(0.0f);
        	marginLength.setUnit(1);
        	parentStyle.setMarginTop(marginLength); 
        }
      
              
        // Bottom margins are not accumulated. They resolve against the element's font size or the
        // width base.
        if (combinedRule.getMarginBottom() != null)
        {
        	if (combinedRule.getMarginBottom().getUnit() == 3) {
				Length marginBottomLength = new Length();
				marginBottomLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getMarginBottom().getValue());
				marginBottomLength.setUnit(1);
				resultStyle.setMarginBottom(marginBottomLength);
			} else if (combinedRule.getMarginBottom().getUnit() == 2) {
				Length marginBottomLength = new Length();
				marginBottomLength.setValue(getPercentageBaseWidth(resultStyle) * combinedRule.getMarginBottom().getValue()	/ 100.0f);
				marginBottomLength.setUnit(1);
				resultStyle.setMarginBottom(marginBottomLength);
			} else {
				 resultStyle.setMarginBottom(combinedRule.getMarginBottom());
			}
        }
        else {
        	// With no rule setting it, the bottom margin becomes 0 instead of being inherited,
        	// which removeHtmlTagStyle relies on when it adds spacing.
        	Length marginBottomLength = new Length();
        	marginBottomLength.setValue(0.0f);
        	marginBottomLength.setUnit(1);
			resultStyle.setMarginBottom(marginBottomLength);
        }
        
        if (combinedRule.getPaddingLeft() != null)
        {
        	// Left padding accumulates like the side margins. 1 with unit 3 under 12, plus an
        	// inherited 4, gives 16.
        	if (combinedRule.getPaddingLeft().getUnit() == 3) {
				Length paddingLeftLength = new Length();
				float value = resultStyle.getFontSize().getValue() * combinedRule.getPaddingLeft().getValue();
				if(resultStyle.getPaddingLeft() != null)
				{
					value += resultStyle.getPaddingLeft().getValue();
				}
				paddingLeftLength.setValue(value);
				paddingLeftLength.setUnit(1);
				resultStyle.setPaddingLeft(paddingLeftLength);
			} else if (combinedRule.getPaddingLeft().getUnit() == 2) {
				Length paddingLeftLength = new Length();

				float value = getPercentageBaseWidth(resultStyle) * combinedRule.getPaddingLeft().getValue()	/ 100.0f;
				
				if(resultStyle.getPaddingLeft() != null)
				{
					value += resultStyle.getPaddingLeft().getValue();
				}
				paddingLeftLength.setValue(value);
				paddingLeftLength.setUnit(1);
				resultStyle.setPaddingLeft(paddingLeftLength);
			} else {
				Length paddingLeftLength = new Length();
				float value = combinedRule.getPaddingLeft().getValue();
				if(resultStyle.getPaddingLeft() != null)
				{
					value += resultStyle.getPaddingLeft().getValue();
				}
				paddingLeftLength.setValue(value);
				paddingLeftLength.setUnit(1);
				resultStyle.setPaddingLeft(paddingLeftLength);
			}
        }
        else if(htmlTag.getTagName().equalsIgnoreCase("td"))
        {
        	// A td with no left padding from any rule gets null instead of an inherited value.
        	resultStyle.setPaddingLeft(null);
        }
        
        if (combinedRule.getPaddingRight() != null)
        {
        	// Right padding follows the same accumulation as left padding.
        	if (combinedRule.getPaddingRight().getUnit() == 3) {
				Length paddingRightLength = new Length();
				float value = resultStyle.getFontSize().getValue() * combinedRule.getPaddingRight().getValue();
				if(resultStyle.getPaddingRight() != null)
				{
					value += resultStyle.getPaddingRight().getValue();
				}
				paddingRightLength.setValue(value);
				paddingRightLength.setUnit(1);
				resultStyle.setPaddingRight(paddingRightLength);
			} else if (combinedRule.getPaddingRight().getUnit() == 2) {
				Length paddingRightLength = new Length();

				float value = getPercentageBaseWidth(resultStyle) * combinedRule.getPaddingRight().getValue()	/ 100.0f;
				
				if(resultStyle.getPaddingRight() != null)
				{
					value += resultStyle.getPaddingRight().getValue();
				}
				paddingRightLength.setValue(value);
				paddingRightLength.setUnit(1);
				resultStyle.setPaddingRight(paddingRightLength);
			} else {
				Length paddingRightLength = new Length();
				float value = combinedRule.getPaddingRight().getValue();
				if(resultStyle.getPaddingRight() != null)
				{
					value += resultStyle.getPaddingRight().getValue();
				}
				paddingRightLength.setValue(value);
				paddingRightLength.setUnit(1);
				resultStyle.setPaddingRight(paddingRightLength);
			}
        }
        else if(htmlTag.getTagName().equalsIgnoreCase("td"))
        {
        	// As with left padding, a td without a right padding rule clears it to null.
        	resultStyle.setPaddingRight(null);
        }

        
        if (combinedRule.getPaddingBottom() != null)
        {
        	// Bottom padding is not accumulated and resolves against the element's own font size
        	// or width base.
        	if (combinedRule.getPaddingBottom().getUnit() == 3) {
				Length paddingBottomLength = new Length();
				paddingBottomLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getPaddingBottom().getValue());
				paddingBottomLength.setUnit(1);
				resultStyle.setPaddingBottom(paddingBottomLength);
			} else if (combinedRule.getPaddingBottom().getUnit() == 2) {
				Length paddingBottomLength = new Length();
				paddingBottomLength.setValue(getPercentageBaseWidth(resultStyle) * combinedRule.getPaddingBottom().getValue()	/ 100.0f);
				paddingBottomLength.setUnit(1);
				resultStyle.setPaddingBottom(paddingBottomLength);
			} else {
				resultStyle.setPaddingBottom(combinedRule.getPaddingBottom());
			}
        }
        else if(htmlTag.getTagName().equalsIgnoreCase("td"))
        {
        	resultStyle.setPaddingBottom(null);
        }
        else
        {
        	// Non-td tags without a bottom padding rule get 0 rather than the parent's value.
        	Length paddingBottomLength = new Length();
        	paddingBottomLength.setValue(0.0f);
        	paddingBottomLength.setUnit(1);
			resultStyle.setPaddingBottom(paddingBottomLength);
        }
        
        if (combinedRule.getPaddingTop() != null)
        {
        	// Top padding is resolved like bottom padding, and it is also reset to 0 for non-td
        	// tags without a rule.
        	if (combinedRule.getPaddingTop().getUnit() == 3) {
				Length paddingTopLength = new Length();
				paddingTopLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getPaddingTop().getValue());
				paddingTopLength.setUnit(1);
				resultStyle.setPaddingTop(paddingTopLength);
			} else if (combinedRule.getPaddingTop().getUnit() == 2) {
				Length paddingTopLength = new Length();
				paddingTopLength.setValue(getPercentageBaseWidth(resultStyle) * combinedRule.getPaddingTop().getValue()	/ 100.0f);
				paddingTopLength.setUnit(1);
				resultStyle.setPaddingTop(paddingTopLength);
			} else {
				resultStyle.setPaddingTop(combinedRule.getPaddingTop());
			}
        }
        else if(htmlTag.getTagName().equalsIgnoreCase("td"))
        {
        	resultStyle.setPaddingTop(null);
        }
        else 
        {
        	Length paddingTopLength = new Length();
        	paddingTopLength.setValue(0.0f);
        	paddingTopLength.setUnit(1);
			resultStyle.setPaddingTop(paddingTopLength);
        }
        
        if (combinedRule.getTextIndent() != null)
        {
        	// Unit 3 text indents scale with the font size. Unit 2 uses resultStyle's width
        	// directly, without the page width fallback that getPercentageBaseWidth provides.
        	if (combinedRule.getTextIndent().getUnit() == 3) {
				Length textIndentLength = new Length();
				textIndentLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getTextIndent().getValue());
				textIndentLength.setUnit(1);
				resultStyle.setTextIndent(textIndentLength);
			} else if (combinedRule.getTextIndent().getUnit() == 2) {
				Length textIndentLength = new Length();
				textIndentLength.setValue(resultStyle.getWidth().getValue() * combinedRule.getTextIndent().getValue()	/ 100.0f);
				textIndentLength.setUnit(1);
				resultStyle.setTextIndent(textIndentLength);
			} else {
				resultStyle.setTextIndent(combinedRule.getTextIndent());
			}
        }
        
        if (combinedRule.getWidth() != null)
        {       	
        	// A percentage width uses the inherited width, or the page width when there is none.
        	// 50 under 600 gives 300. Unit 3 widths scale with the font size.
        	if (combinedRule.getWidth().getUnit() == 3) {
				Length widthLength = new Length();
				widthLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getWidth().getValue());
				widthLength.setUnit(1);
				resultStyle.setWidth(widthLength);
			} else if (combinedRule.getWidth().getUnit() == 2) {
				Length widthLength = new Length();
				float tempWidth;
				if(resultStyle.getWidth()!=null)
				{
					tempWidth = resultStyle.getWidth().getValue() * combinedRule.getWidth().getValue()	/ 100.0f;
				}
				else
				{
					tempWidth = parserContext.getPageAvailableWidth() * combinedRule.getWidth().getValue()	/ 100.0f;
				}
				widthLength.setValue(tempWidth);
				widthLength.setUnit(1);
				resultStyle.setWidth(widthLength);
			} else {
				resultStyle.setWidth(combinedRule.getWidth());
			}
        }
        else if(htmlTag.getTagName().equalsIgnoreCase("table")||htmlTag.getTagName().equalsIgnoreCase("td")||htmlTag.getTagName().equalsIgnoreCase("th"))
        {
        	// A table, td or th without a width rule gets a null width, not the width inherited
        	// from its parent.
        	resultStyle.setWidth(null);
        }
     	
        
        if (combinedRule.getHeight() != null)
        {
        	// A percentage height is resolved only when an inherited height exists. Otherwise the
        	// percentage Length is stored unresolved.
        	if (combinedRule.getHeight().getUnit() == 3) {
				Length heightLength = new Length();
				heightLength.setValue(resultStyle.getFontSize().getValue() * combinedRule.getHeight().getValue());
				heightLength.setUnit(1);
				resultStyle.setHeight(heightLength);
			} else if (combinedRule.getHeight().getUnit() == 2 && resultStyle.getHeight()!=null) {
				Length heightLength = new Length();
				heightLength.setValue(resultStyle.getHeight().getValue() * combinedRule.getHeight().getValue()	/ 100.0f);
				heightLength.setUnit(1);
				resultStyle.setHeight(heightLength);
			} else {
				resultStyle.setHeight(combinedRule.getHeight());
			}
        }
        
        // The remaining properties need no unit resolution. Each one set by any applied rule
        // overrides the inherited value.
        if (combinedRule.getAlign() != -1)
        {
    		resultStyle.setAlign(combinedRule.getAlign()); 	
        }
        
        if (combinedRule.getHrNoShade() != -1)
        {
    		resultStyle.setHrNoShade(combinedRule.getHrNoShade()); 	
        }
        // Background colour is inherited through the clone, so a child shows its parent's
        // background unless a rule sets another.
        if (combinedRule.getBackgroundColor() != null)
        {
    		resultStyle.setBackgroundColor(combinedRule.getBackgroundColor()); 	
        }
        
        if (combinedRule.getBorderBottomColor() != null)
        {
    		resultStyle.setBorderBottomColor(combinedRule.getBorderBottomColor()); 	
        }
        
        // Border styles and colours copy the merged rule's values. Widths were resolved separately
        // above.
        if (combinedRule.getBorderBottomStyle() != -1)
        {
    		resultStyle.setBorderBottomStyle(combinedRule.getBorderBottomStyle()); 	
        }
        
        if (combinedRule.getBorderLeftColor() != null)
        {
    		resultStyle.setBorderLeftColor(combinedRule.getBorderLeftColor()); 	
        }
        
        if (combinedRule.getBorderLeftStyle() != -1)
        {
    		resultStyle.setBorderLeftStyle(combinedRule.getBorderLeftStyle()); 	
        }
        
        if (combinedRule.getBorderRightColor() != null)
        {
    		resultStyle.setBorderRightColor(combinedRule.getBorderRightColor()); 	
        }
        
        if (combinedRule.getBorderRightStyle() != -1)
        {
    		resultStyle.setBorderRightStyle(combinedRule.getBorderRightStyle()); 	
        }
        
        if (combinedRule.getBorderTopColor() != null)
        {
    		resultStyle.setBorderTopColor(combinedRule.getBorderTopColor()); 	
        }
        
        if (combinedRule.getBorderTopStyle() != -1)
        {
    		resultStyle.setBorderTopStyle(combinedRule.getBorderTopStyle()); 	
        }
        
        // Alignment, decoration and vertical alignment are plain overrides. The -1 marker means no
        // applied rule set them.
        if (combinedRule.getTextAlign() != -1)
        {
    		resultStyle.setTextAlign(combinedRule.getTextAlign()); 	
        }
                
        if (combinedRule.getTextDecoration() != -1)
        {
    		resultStyle.setTextDecoration(combinedRule.getTextDecoration()); 	
        }
        
        if (combinedRule.getVerticalAlign() != -1)
        {
    		resultStyle.setVerticalAlign(combinedRule.getVerticalAlign()); 	
        }
        
        if (combinedRule.getBdoDirection() != -1)
        {
    		resultStyle.setBdoDirection(combinedRule.getBdoDirection()); 	
        }
        
        // Cell padding and spacing are copied with their units unresolved, unlike the paddings
        // above.
        if (combinedRule.getCellPadding() != null)
        {
    		resultStyle.setCellPadding(combinedRule.getCellPadding()); 	
        }
        
        if (combinedRule.getCellSpacing() != null)
        {
    		resultStyle.setCellSpacing(combinedRule.getCellSpacing()); 	
        }
       
        // The result belongs to this tag alone. applyStyle stores it on the tag and pushes the
        // tag, making it the parent style for nested tags.
        return resultStyle;
        
    }
    
    
    /**
     * Handles the one-to-four value border-width shorthand, mapping keywords to pixel strings
     * before conversion.
     */
    private void parseBorderWidthShorthand(String value,Rule rule) {
		if (value != null && !value.trim().isEmpty()) {
			if (rule == null) {
				parserContext.getLogger().log(1," Html-Renderer : rule  value is null ");
			} else {
				String[] parts = value.trim().split(String.valueOf(SPACE));
				// More than four words is ignored completely.
				if (parts.length > 4) {
					return;
				}
				// One slot per word. A word that is not a width, such as "red", leaves its slot
				// null.
				Length[] length = new Length[parts.length];

				boolean isWidthValue;
				for (int j = 0; j < parts.length; j++) {
					isWidthValue = false;

					// Only words with a unit suffix or one of the three keywords are converted.
					// "2" without a unit stays null.
					isWidthValue = CheckIsWidthValue(parts[j]);
					if (isWidthValue == true) {
						if (parts[j].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM)) {
							parts[j] = STYLE_ATTRIBUTE_BORDER_WIDTH_MEDIUM_VALUE;
						} else if (parts[j].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THICK)) {
							parts[j] = STYLE_ATTRIBUTE_BORDER_WIDTH_THICK_VALUE;
						} else if (parts[j].equalsIgnoreCase(STYLE_ATTRIBUTE_BORDER_WIDTH_THIN)) {
							parts[j] = STYLE_ATTRIBUTE_BORDER_WIDTH_THIN_VALUE;
						}
						length[j] = Utility.convertSizeToLength(parts[j]);
					}
				}
				// CSS one-to-four order, as in the padding shorthand. Null slots are written too,
				// clearing those sides' widths on this rule.
				if (length.length == 4) {
					rule.setBorderTopWidth(length[0]);
					rule.setBorderRightWidth(length[1]);
					rule.setBorderBottomWidth(length[2]);
					rule.setBorderLeftWidth(length[3]);

				} else if (length.length == 3) {
					rule.setBorderTopWidth(length[0]);
					rule.setBorderRightWidth(length[1]);
					rule.setBorderLeftWidth(length[1]);
					rule.setBorderBottomWidth(length[2]);
				} else if (length.length == 2) {
					rule.setBorderTopWidth(length[0]);
					rule.setBorderBottomWidth(length[0]);
					rule.setBorderRightWidth(length[1]);
					rule.setBorderLeftWidth(length[1]);
				} else if (parts.length == 1) {
					rule.setBorderTopWidth(length[0]);
					rule.setBorderBottomWidth(length[0]);
					rule.setBorderRightWidth(length[0]);
					rule.setBorderLeftWidth(length[0]);
				}

			}
		} else {
			parserContext.getLogger().log(1, "Html-Renderer : string value is null or empty");
		}
  
    }
}
