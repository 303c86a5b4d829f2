package com.ibm.dv.filter.html.model.style;

import java.awt.Color;

/**
 * Holds the style properties of one element or rule. Int properties take the constants below and
 * stay -1 until set; Color, Length and String properties stay null until set. The setters check
 * nothing and store any value given.
 */
public class StyleBase implements Cloneable {

    // Border Style
    public final static int BORDER_STYLE_NONE           = 0x01;

    /**
     * Every constant group starts at 1, so neither 0 nor -1 is a defined value. Numbers repeat
     * across groups, so a value only has meaning together with its property.
     */
    public final static int BORDER_STYLE_SOLID          = 0x02;

    public final static int BORDER_STYLE_DASHED         = 0x03;

    public final static int BORDER_STYLE_DOTTED         = 0x04;

    public final static int BORDER_STYLE_DOUBLE         = 0x05;

    // Font Style
    public final static int FONT_STYLE_NORMAL           = 0x01;

    public final static int FONT_STYLE_ITALIC           = 0x02;

    // Font Weight
    public final static int FONT_WEIGHT_NORMAL          = 0x01;

    public final static int FONT_WEIGHT_BOLD            = 0x02;

    // Line Height
    public final static int LINE_HEIGHT_UNIT_PT         = 0x01;

    public final static int LINE_HEIGHT_UNIT_PERCENTAGE = 0x02;

    // Text Align
    public final static int TEXT_ALIGN_LEFT             = 0x01;

    public final static int TEXT_ALIGN_RIGHT            = 0x02;

    public final static int TEXT_ALIGN_CENTER           = 0x03;

    public final static int TEXT_ALIGN_JUSTIFY          = 0x04;

    // Text Decoration
    public final static int TEXT_DECORATION_NONE        = 0x01;

    public final static int TEXT_DECORATION_UNDER_LINE  = 0x02;

    public final static int TEXT_DECORATION_LINE_THROUGH= 0x03;

    // Vertical Align
    public final static int VERTICAL_ALIGN_MIDDLE       = 0x01;

    public final static int VERTICAL_ALIGN_TOP          = 0x02;

    public final static int VERTICAL_ALIGN_BOTTOM       = 0x03;

    public final static int VERTICAL_ALIGN_SUB          = 0x04;

    public final static int VERTICAL_ALIGN_SUPER        = 0x05;

    public final static int VERTICAL_ALIGN_BASELINE     = 0x06;

    /**
     * The only constant for hrNoShade, which otherwise stays at -1.
     */
    public final static int HR_NOSHADE                  = 0x01;

    // Align
    public final static int ALIGN_LEFT                  = 0x01;

    /**
     * ALIGN_* repeat the numbers of TEXT_ALIGN_* in the same order.
     */
    public final static int ALIGN_RIGHT                 = 0x02;

    public final static int ALIGN_CENTER                = 0x03;

    public final static int ALIGN_JUSTIFY               = 0x04;

    // Bdo
    public final static int BDO_DIRECTION_LEFT          = 0x01;

    public final static int BDO_DIRECTION_RIGHT         = 0x02;

    /**
     * Color fields are null until set.
     */
    private Color           backgroundColor;

    private Color           borderBottomColor;

    /**
     * -1 marks an unset style, distinct from every BORDER_STYLE_* value; the same holds for the
     * other three border sides.
     */
    private int             borderBottomStyle           = -1;

    /**
     * Length fields are null until set.
     */
    private Length          borderBottomWidth;

    private Color           borderLeftColor;

    private int             borderLeftStyle             = -1;

    private Length          borderLeftWidth;

    private Color           borderRightColor;

    private int             borderRightStyle            = -1;

    private Length          borderRightWidth;

    private Color           borderTopColor;

    private int             borderTopStyle              = -1;

    private Length          borderTopWidth;

    private Color           textColor;

    private String          fontFamily;

    /**
     * -1 until a BDO_DIRECTION_* value is set.
     */
    private int             bdoDirection                = -1;

    private Length          fontSize;

    /**
     * -1 until a FONT_STYLE_* value is set.
     */
    private int             fontStyle                   = -1;

    /**
     * -1 until a FONT_WEIGHT_* value is set.
     */
    private int             fontWeight                  = -1;

    private Length          lineHeight;

    private Length          marginBottom;

    private Length          marginLeft;

    private Length          marginRight;

    private Length          marginTop;

    private Length          paddingBottom;

    private Length          paddingLeft;

    private Length          paddingRight;

    private Length          paddingTop;

    /**
     * -1 until a TEXT_ALIGN_* value is set.
     */
    private int             textAlign                   = -1;

    /**
     * -1 until a TEXT_DECORATION_* value is set.
     */
    private int             textDecoration              = -1;

    private Length          textIndent;

    /**
     * -1 until a VERTICAL_ALIGN_* value is set.
     */
    private int             verticalAlign               = -1;

    private Length          width;

    private Length          height;

    private int             hrNoShade                   = -1;

    /**
     * -1 until an ALIGN_* value is set.
     */
    private int             align                       = -1;

    private Length          cellPadding;

    private Length          cellSpacing;

    /**
     * All fields keep their declared defaults: -1 for int properties, null for the rest.
     */
    public StyleBase() {

        super();
    }

    @Override
    public void finalize() throws Throwable {

    }

    /**
     * @return the backgroundColor
     */
    public Color getBackgroundColor() {

        return backgroundColor;
    }

    /**
     * @param backgroundColor
     *        the backgroundColor to set
     */
    public void setBackgroundColor(Color backgroundColor) {

        this.backgroundColor = backgroundColor;
    }

    /**
     * @return the borderBottomColor
     */
    public Color getBorderBottomColor() {

        return borderBottomColor;
    }

    /**
     * @param borderBottomColor
     *        the borderBottomColor to set
     */
    public void setBorderBottomColor(Color borderBottomColor) {

        this.borderBottomColor = borderBottomColor;
    }

    /**
     * @return the borderBottomStyle
     */
    public int getBorderBottomStyle() {

        return borderBottomStyle;
    }

    /**
     * @param borderBottomStyle
     *        the borderBottomStyle to set
     */
    public void setBorderBottomStyle(int borderBottomStyle) {

        // Any int is stored; nothing checks it against BORDER_STYLE_*.
        this.borderBottomStyle = borderBottomStyle;
    }

    /**
     * @return the bdoDirection
     */
    public int getBdoDirection() {

        return bdoDirection;
    }

    /**
     * @param bdoDirection
     *        the bdoDirection to set
     */
    public void setBdoDirection(int bdoDirection) {

        // Any int is stored; nothing checks it against BDO_DIRECTION_*.
        this.bdoDirection = bdoDirection;
    }

    /**
     * @return the borderBottomWidth
     */
    public Length getBorderBottomWidth() {

        return borderBottomWidth;
    }

    /**
     * @param borderBottomWidth
     *        the borderBottomWidth to set
     */
    public void setBorderBottomWidth(Length borderBottomWidth) {

        this.borderBottomWidth = borderBottomWidth;
    }

    /**
     * @return the borderLeftColor
     */
    public Color getBorderLeftColor() {

        return borderLeftColor;
    }

    /**
     * @param borderLeftColor
     *        the borderLeftColor to set
     */
    public void setBorderLeftColor(Color borderLeftColor) {

        this.borderLeftColor = borderLeftColor;
    }

    /**
     * @return the borderLeftStyle
     */
    public int getBorderLeftStyle() {

        return borderLeftStyle;
    }

    /**
     * @param borderLeftStyle
     *        the borderLeftStyle to set
     */
    public void setBorderLeftStyle(int borderLeftStyle) {

        this.borderLeftStyle = borderLeftStyle;
    }

    /**
     * @return the borderLeftWidth
     */
    public Length getBorderLeftWidth() {

        return borderLeftWidth;
    }

    /**
     * @param borderLeftWidth
     *        the borderLeftWidth to set
     */
    public void setBorderLeftWidth(Length borderLeftWidth) {

        this.borderLeftWidth = borderLeftWidth;
    }

    /**
     * @return the borderRightColor
     */
    public Color getBorderRightColor() {

        return borderRightColor;
    }

    /**
     * @param borderRightColor
     *        the borderRightColor to set
     */
    public void setBorderRightColor(Color borderRightColor) {

        this.borderRightColor = borderRightColor;
    }

    /**
     * @return the borderRightStyle
     */
    public int getBorderRightStyle() {

        return borderRightStyle;
    }

    /**
     * @param borderRightStyle
     *        the borderRightStyle to set
     */
    public void setBorderRightStyle(int borderRightStyle) {

        this.borderRightStyle = borderRightStyle;
    }

    /**
     * @return the borderRightWidth
     */
    public Length getBorderRightWidth() {

        return borderRightWidth;
    }

    /**
     * @param borderRightWidth
     *        the borderRightWidth to set
     */
    public void setBorderRightWidth(Length borderRightWidth) {

        this.borderRightWidth = borderRightWidth;
    }

    /**
     * @return the borderTopColor
     */
    public Color getBorderTopColor() {

        return borderTopColor;
    }

    /**
     * @param borderTopColor
     *        the borderTopColor to set
     */
    public void setBorderTopColor(Color borderTopColor) {

        this.borderTopColor = borderTopColor;
    }

    /**
     * @return the borderTopStyle
     */
    public int getBorderTopStyle() {

        return borderTopStyle;
    }

    /**
     * @param borderTopStyle
     *        the borderTopStyle to set
     */
    public void setBorderTopStyle(int borderTopStyle) {

        this.borderTopStyle = borderTopStyle;
    }

    /**
     * @return the borderTopWidth
     */
    public Length getBorderTopWidth() {

        return borderTopWidth;
    }

    /**
     * @param borderTopWidth
     *        the borderTopWidth to set
     */
    public void setBorderTopWidth(Length borderTopWidth) {

        this.borderTopWidth = borderTopWidth;
    }

    /**
     * @return the textColor
     */
    public Color getTextColor() {

        return textColor;
    }

    /**
     * @param textColor
     *        the textColor to set
     */
    public void setTextColor(Color textColor) {

        this.textColor = textColor;
    }

    /**
     * @return the fontFamily
     */
    public String getFontFamily() {

        return fontFamily;
    }

    /**
     * @param fontFamily
     *        the fontFamily to set
     */
    public void setFontFamily(String fontFamily) {

        this.fontFamily = fontFamily;
    }

    /**
     * @return the fontSize
     */
    public Length getFontSize() {

        return fontSize;
    }

    /**
     * @param fontSize
     *        the fontSize to set
     */
    public void setFontSize(Length fontSize) {

        this.fontSize = fontSize;
    }

    /**
     * @return the fontStyle
     */
    public int getFontStyle() {

        return fontStyle;
    }

    /**
     * @param fontStyle
     *        the fontStyle to set
     */
    public void setFontStyle(int fontStyle) {

        // Any int is stored; nothing checks it against FONT_STYLE_*.
        this.fontStyle = fontStyle;
    }

    /**
     * @return the fontWeight
     */
    public int getFontWeight() {

        return fontWeight;
    }

    /**
     * @param fontWeight
     *        the fontWeight to set
     */
    public void setFontWeight(int fontWeight) {

        // Any int is stored; nothing checks it against FONT_WEIGHT_*.
        this.fontWeight = fontWeight;
    }

    /**
     * @return the lineHeight
     */
    public Length getLineHeight() {

        return lineHeight;
    }

    /**
     * @param lineHeight
     *        the lineHeight to set
     */
    public void setLineHeight(Length lineHeight) {

        this.lineHeight = lineHeight;
    }

    /**
     * @return the marginBottom
     */
    public Length getMarginBottom() {

        return marginBottom;
    }

    /**
     * @param marginBottom
     *        the marginBottom to set
     */
    public void setMarginBottom(Length marginBottom) {

        this.marginBottom = marginBottom;
    }

    /**
     * @return the marginLeft
     */
    public Length getMarginLeft() {

        return marginLeft;
    }

    /**
     * @param marginLeft
     *        the marginLeft to set
     */
    public void setMarginLeft(Length marginLeft) {

        this.marginLeft = marginLeft;
    }

    /**
     * @return the marginRight
     */
    public Length getMarginRight() {

        return marginRight;
    }

    /**
     * @param marginRight
     *        the marginRight to set
     */
    public void setMarginRight(Length marginRight) {

        this.marginRight = marginRight;
    }

    /**
     * @return the marginTop
     */
    public Length getMarginTop() {

        return marginTop;
    }

    /**
     * @param marginTop
     *        the marginTop to set
     */
    public void setMarginTop(Length marginTop) {

        this.marginTop = marginTop;
    }

    /**
     * @return the paddingBottom
     */
    public Length getPaddingBottom() {

        return paddingBottom;
    }

    /**
     * @param paddingBottom
     *        the paddingBottom to set
     */
    public void setPaddingBottom(Length paddingBottom) {

        this.paddingBottom = paddingBottom;
    }

    /**
     * @return the paddingLeft
     */
    public Length getPaddingLeft() {

        return paddingLeft;
    }

    /**
     * @param paddingLeft
     *        the paddingLeft to set
     */
    public void setPaddingLeft(Length paddingLeft) {

        this.paddingLeft = paddingLeft;
    }

    /**
     * @return the paddingRight
     */
    public Length getPaddingRight() {

        return paddingRight;
    }

    /**
     * @param paddingRight
     *        the paddingRight to set
     */
    public void setPaddingRight(Length paddingRight) {

        this.paddingRight = paddingRight;
    }

    /**
     * @return the paddingTop
     */
    public Length getPaddingTop() {

        return paddingTop;
    }

    /**
     * @param paddingTop
     *        the paddingTop to set
     */
    public void setPaddingTop(Length paddingTop) {

        this.paddingTop = paddingTop;
    }

    /**
     * @return the textAlign
     */
    public int getTextAlign() {

        return textAlign;
    }

    /**
     * @param textAlign
     *        the textAlign to set
     */
    public void setTextAlign(int textAlign) {

        // Any int is stored; nothing checks it against TEXT_ALIGN_*.
        this.textAlign = textAlign;
    }

    /**
     * @return the textDecoration
     */
    public int getTextDecoration() {

        return textDecoration;
    }

    /**
     * @param textDecoration
     *        the textDecoration to set
     */
    public void setTextDecoration(int textDecoration) {

        // Any int is stored; nothing checks it against TEXT_DECORATION_*.
        this.textDecoration = textDecoration;
    }

    /**
     * @return the textIndent
     */
    public Length getTextIndent() {

        return textIndent;
    }

    /**
     * @param textIndent
     *        the textIndent to set
     */
    public void setTextIndent(Length textIndent) {

        this.textIndent = textIndent;
    }

    /**
     * Null until set.
     */
    public Length getWidth() {

        return width;
    }

    /**
     * @param width
     *        the width to set
     */
    public void setWidth(Length width) {

        this.width = width;
    }

    /**
     * @return the verticalAlign
     */
    public int getVerticalAlign() {

        return verticalAlign;
    }

    /**
     * @param verticalAlign
     *        the verticalAlign to set
     */
    public void setVerticalAlign(int verticalAlign) {

        // Any int is stored; nothing checks it against VERTICAL_ALIGN_*.
        this.verticalAlign = verticalAlign;
    }

    /**
     * @return the height
     */
    public Length getHeight() {

        return height;
    }

    /**
     * @param height
     *        the height to set
     */
    public void setHeight(Length height) {

        this.height = height;
    }

    /**
     * @return the hrNoShade
     */
    public int getHrNoShade() {

        return hrNoShade;
    }

    /**
     * @param hrNoShade
     *        the hrNoShade to set
     */
    public void setHrNoShade(int hrNoShade) {

        this.hrNoShade = hrNoShade;
    }

    /**
     * @return the align
     */
    public int getAlign() {

        return align;
    }

    /**
     * @param align
     *        the align to set
     */
    public void setAlign(int align) {

        // Any int is stored; nothing checks it against ALIGN_*.
        this.align = align;
    }

    /**
     * @return the cellPadding
     */
    public Length getCellPadding() {

        return cellPadding;
    }

    /**
     * @param cellPadding
     *        the cellPadding to set
     */
    public void setCellPadding(Length cellPadding) {

        this.cellPadding = cellPadding;
    }

    /**
     * @return the cellSpacing
     */
    public Length getCellSpacing() {

        return cellSpacing;
    }

    /**
     * @param cellSpacing
     *        the cellSpacing to set
     */
    public void setCellSpacing(Length cellSpacing) {

        this.cellSpacing = cellSpacing;
    }

    /**
     * Shallow copy by Object.clone: ints are copied, while Color, Length and String fields share
     * references with the original, so a copy needs its own Length objects before any of them is
     * altered in place.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        return super.clone();
    }

}
