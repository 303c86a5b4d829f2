/*
 * Describes one run of styled text: the text itself, a horizontal alignment code, and an XFontInfo
 * built from a CSS-like style string. The style string is a list of name:value declarations
 * separated by semicolons. Font family, weight, size, colour and text alignment are recognised by
 * comparing the hash code of each name with the constants. The plain constructor starts from a
 * copy of the given font. The stack-aware constructor starts from the font of the style just below
 * the top of the stack, resolved against the default font, and then applies its own declarations.
 */
package com.fenrevia.pdf.acroforms.xfa;

import java.util.Stack;

import org.jpedal.color.PdfColor;

public class XFAStyle {

    /**
     * Starts as the passed hAlign. A text-align declaration with left, center or right replaces
     * it, and any other value keeps it.
     */
    private int textAlign;
    private StringBuilder styleData = new StringBuilder();
    private final XFontInfo fontInfo;

    // hash codes of the css property names
    private static final int FONTFAMILYCSS = 108532386, FONTWEIGHTCSS = 598800822, FONTSIZECSS = -1586082113, LETTERSPACINGCSS = -1988401764,
            TEXTALIGNCSS = 746232421, COLORCSS = 94842723;

    public XFAStyle(String styleString, XFontInfo xFontInfo, String data, int hAlign) {
        textAlign = hAlign;
        styleData.append(data);
        // A new XFontInfo is built from the caller's values, so the setters below never change the
        // caller's object. The PdfColor reference stays shared until a colour declaration replaces
        // it.
        fontInfo = new XFontInfo(xFontInfo.getTypeFace(), xFontInfo.getSize(), xFontInfo.getWeight(), xFontInfo.getPosture(), xFontInfo.getColor());
        if (styleString != null) {
            String[] styles = styleString.split(";");
            for (String s : styles) {
                // Each declaration is split at colons: part 0 is the name, part 1 is the value,
                // and any further parts are ignored. Nothing is trimmed, so a space after a
                // semicolon or colon leaves the name or value unmatched.
                String[] temp = s.split(":");
                String attr = temp[0];
                String value = temp[1];
                switch (attr.hashCode()) {
                    case FONTFAMILYCSS:
                        fontInfo.setTypeFace(value);
                        break;
                    case FONTWEIGHTCSS:
                        // Weight codes are normal 0, bold 1 and italic 2. Italic is stored as a
                        // weight here, not as a posture, and any other value keeps the inherited
                        // weight.
                        switch (value) {
                            case "normal":
                                fontInfo.setWeight(0);
                                break;
                            case "bold":
                                fontInfo.setWeight(1);
                                break;
                            case "italic":
                                fontInfo.setWeight(2);
                                break;
                        }
                        break;
                    case FONTSIZECSS:
                        // Converted to points and rounded to the nearest whole point, so 10.6
                        // points becomes 11.
                        double fs = Math.round(XFAUtils.convertToPoints(value));
                        fontInfo.setSize((int) fs);
                        break;
                    case TEXTALIGNCSS:
                        // alignment is stored as the hash code of its name
                        switch (value) {
                            case "left":
                                textAlign = 3317767;
                                break;
                            case "center":
                                textAlign = -1364013995;
                                break;
                            case "right":
                                textAlign = 108511772;
                                break;
                        }
                        break;
                    case COLORCSS:
                        // A null result keeps the current colour.
                        PdfColor pdfColor = XFAUtils.getPdfColorFromStyle(value);
                        if (pdfColor != null) {
                            fontInfo.setColor(pdfColor);
                        }
                }
            }
        }
    }

    /**
     * Resolves a style string to a font the same way the constructors do, but ignores text-align.
     * It returns a new object, so defaultFontInfo is left unchanged; the second constructor uses
     * it to rebuild the parent style's font.
     */
    private static XFontInfo getFontInfoFromStyle(String styleString, XFontInfo defaultFontInfo) {
        XFontInfo curFontInfo = new XFontInfo(defaultFontInfo.getTypeFace(), defaultFontInfo.getSize(), defaultFontInfo.getWeight(), defaultFontInfo.getPosture(), defaultFontInfo.getColor());
        if (styleString != null) {
            String[] styles = styleString.split(";");
            for (String s : styles) {
                String[] temp = s.split(":");
                String attr = temp[0];
                String value = temp[1];
                switch (attr.hashCode()) {
                    case FONTFAMILYCSS:
                        curFontInfo.setTypeFace(value);
                        break;
                    case FONTWEIGHTCSS:
                        switch (value) {
                            case "normal":
                                curFontInfo.setWeight(0);
                                break;
                            case "bold":
                                curFontInfo.setWeight(1);
                                break;
                            case "italic":
                                curFontInfo.setWeight(2);
                                break;
                        }
                        break;
                    case FONTSIZECSS:
                        double fs = Math.round(XFAUtils.convertToPoints(value));
                        curFontInfo.setSize((int) fs);
                        break;
                    case COLORCSS:
                        PdfColor pdfColor = XFAUtils.getPdfColorFromStyle(value);
                        if (pdfColor != null) {
                            curFontInfo.setColor(pdfColor);
                        }
                }
            }
        }
        return curFontInfo;
    }

    public XFAStyle(String styleString, XFontInfo defaultFontInfo, String data, int hAlign, Stack<String> styleStack) {
        textAlign = hAlign;
        styleData.append(data);

        // With two or more entries, the entry just below the top is the base. For a stack [outer,
        // inner], outer is resolved against defaultFontInfo. With zero or one entries, the default
        // font is copied instead.
        if (!styleStack.isEmpty() && styleStack.size() > 1) {
            String tempStyleStr = styleStack.get(styleStack.size() - 2);
            XFontInfo tempFontInfo = getFontInfoFromStyle(tempStyleStr, defaultFontInfo);
            fontInfo = new XFontInfo(tempFontInfo.getTypeFace(), tempFontInfo.getSize(), tempFontInfo.getWeight(), tempFontInfo.getPosture(), tempFontInfo.getColor());
        } else {
            fontInfo = new XFontInfo(defaultFontInfo.getTypeFace(), defaultFontInfo.getSize(), defaultFontInfo.getWeight(), defaultFontInfo.getPosture(), defaultFontInfo.getColor());
        }

        if (styleString != null) {
            String[] styles = styleString.split(";");
            for (String s : styles) {
                String[] temp = s.split(":");
                String attr = temp[0];
                String value = temp[1];
                switch (attr.hashCode()) {
                    case FONTFAMILYCSS:
                        fontInfo.setTypeFace(value);
                        break;
                    case FONTWEIGHTCSS:
                        switch (value) {
                            case "normal":
                                fontInfo.setWeight(0);
                                break;
                            case "bold":
                                fontInfo.setWeight(1);
                                break;
                            case "italic":
                                fontInfo.setWeight(2);
                                break;
                        }
                        break;
                    case FONTSIZECSS:
                        double fs = Math.round(XFAUtils.convertToPoints(value));
                        fontInfo.setSize((int) fs);
                        break;
                    case TEXTALIGNCSS:
                        // alignment is stored as the hash code of its name
                        switch (value) {
                            case "left":
                                textAlign = 3317767;
                                break;
                            case "center":
                                textAlign = -1364013995;
                                break;
                            case "right":
                                textAlign = 108511772;
                                break;
                        }
                        break;
                    case COLORCSS:
                        PdfColor pdfColor = XFAUtils.getPdfColorFromStyle(value);
                        if (pdfColor != null) {
                            fontInfo.setColor(pdfColor);
                        }
                }
            }
        }
    }

    public String getStyleData() {
        return styleData.toString();
    }

    /**
     * Replaces the whole text rather than appending to it.
     */
    public void setStyleData(String data) {
        this.styleData = new StringBuilder(data);
    }

    public int getTextAlign() {
        return textAlign;
    }

    public XFontInfo getFontInfo() {
        return fontInfo;
    }

}
