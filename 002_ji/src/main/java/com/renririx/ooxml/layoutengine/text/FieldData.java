/*
 * Builds the font and a measurable text layout for a field-code run. The constructor keeps the
 * code and run properties only when the content is a field code, then calls parseProps, which
 * resolves a font through the rendering context's font finder. getLayout later measures text in
 * that font, and SegmentContent uses the result as the width of a field segment.
 */
package com.renririx.ooxml.layoutengine.text;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;

public class FieldData {

    protected String code;

    protected Font font;

    protected RunProperties rProps;

    private final RenderingContext renderingContext;


    public FieldData (RunContent cont, RunProperties props, RenderingContext renderingContext) {
        this.renderingContext = renderingContext;
        // For any other content type the constructor returns here, leaving code, rProps and font
        // null.
        if (cont.getType() != RunContent.TYPE_FIELD_CODE) return;

        code = (String) cont.getContent();
        rProps = props;
        parseProps();
    }


    protected TextLayout getLayout() {

        // The layout measures this fixed two-character string, not the field code, so every field
        // segment in a given font gets the same advance.
        AttributedString as = new AttributedString("??");
        as.addAttribute(TextAttribute.FONT, font);

        // Identity transform, with antialiasing and fractional metrics turned on.
        TextLayout layout = new TextLayout(as.getIterator(), new FontRenderContext(null, true, true));

        return layout;
    }

    private void parseProps() {
        String fontName = rProps.getAsciiFontName();
        int fontSize = rProps.getFontSize();
        boolean isBold = rProps.isBold();
        boolean isItalic = rProps.isItalic();
        int fontFamily = rProps.getFontFamily();

        String path = renderingContext.getFontFinder().getExactFontPath(fontName, isBold, isItalic, null);
        String fontPath = null;

        if (path != null) {
            // An exact face was found for the requested weight and slant, so the flags are cleared
            // and the derived style below stays PLAIN instead of asking for bold or italic a
            // second time.
            isBold = false;
            isItalic = false;
            fontPath = path;
        }
        else {
            fontPath = renderingContext.getFontFinder().getFontPath(fontName, null, fontFamily);
        }

        Font baseFont = renderingContext.getFontFinder().getFont(fontPath, fontSize);

        // Falls back to the logical serif font when the finder yields nothing.
        if (baseFont == null)
            baseFont = new Font("serif", Font.PLAIN, fontSize);

        int fontStyle = Font.PLAIN;

        // PLAIN is 0, BOLD 1 and ITALIC 2, so bold plus italic sums to 3, the same value as BOLD |
        // ITALIC.
        if (isBold) fontStyle += Font.BOLD;
        if (isItalic) fontStyle += Font.ITALIC;
        font = renderingContext.getFontFinder().getDerivedFont(baseFont, fontStyle, 0, 1.0f);
    }
}
