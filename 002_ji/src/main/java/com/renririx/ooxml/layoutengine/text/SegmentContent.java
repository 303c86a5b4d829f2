/*
 * One positioned piece of a laid-out line, and its constructor picks one of five kinds: text from
 * a TextLayout, an inline graphic, a field code measured by FieldData, a shade span or an
 * underline span. Each kind records a start x, a width and an inclusive character range. Shade and
 * underline spans carry no characters (-1) and take their position from the text piece passed to
 * them.
 */
package com.renririx.ooxml.layoutengine.text;

import com.renririx.ooxml.flowmodel.RunContent;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

public class SegmentContent {

    public static final int TYPE_TEXT = 1;

    public static final int TYPE_INLINE = 2;

    public static final int TYPE_FIELD_CODE = 3;

    public static final int TYPE_SHADE = 4;

    public static final int TYPE_UNDERLINE = 5;

    protected int type = -1;

    protected double x = -1;
    protected double width = -1;
    /**
     * Stays -1 unless the justifying text constructor supplies a width.
     */
    protected double justifyWidth = -1;


    /**
     * Inclusive indices into the text; inline and field pieces occupy a single index.
     */
    protected int beginCharIndex = -1;
    protected int endCharIndex = -1;

    protected TextLayout textlayout = null;

    protected RunContent inlineContent = null;

    protected double inlineHeight = -1;

    protected FieldData fieldData = null;

    protected Color shadeColor;

    protected double ascent;
    Font font;
    protected Color underlineColor;

    public SegmentContent(RunContent cont, double startX, int  beginCharIndex) {
        type = TYPE_INLINE;
        textlayout = null;
        inlineContent = cont;
        fieldData = null;
        x = startX;
        this.beginCharIndex = beginCharIndex;
        this.endCharIndex = beginCharIndex;

        // getInlineRect returns null unless the content is an inline graphic object, so only such
        // content may be passed here.
        Rectangle2D.Float rect = InlineHelper.getInlineRect(cont);

        inlineHeight = rect.getHeight();
        width = rect.getWidth();
        justifyWidth = -1;
    }

    public SegmentContent(TextLayout layout, double startX, int beginCharIndex) {
        type = TYPE_TEXT;
        textlayout = layout;
        inlineContent = null;
        fieldData = null;
        x = startX;
        this.beginCharIndex = beginCharIndex;
        // Inclusive end: a layout of 5 characters starting at index 10 ends at 14.
        this.endCharIndex = beginCharIndex + layout.getCharacterCount() - 1;
        width = layout.getAdvance();

        justifyWidth = -1;
    }

    public SegmentContent(TextLayout layout, double startX, int beginCharIndex, double justifyWidth) {
        type = TYPE_TEXT;
        textlayout = layout;
        inlineContent = null;
        fieldData = null;
        x = startX;
        this.beginCharIndex = beginCharIndex;
        this.endCharIndex = beginCharIndex + layout.getCharacterCount() - 1;
        width = layout.getAdvance();

        this.justifyWidth = justifyWidth;
    }

    public SegmentContent(FieldData fld, double startX, int beginCharIndex) {
        type = TYPE_FIELD_CODE;
        // The width comes from FieldData's layout, not from the characters of the code.
        textlayout = fld.getLayout();
        inlineContent = null;
        fieldData = fld;
        x = startX;
        this.beginCharIndex = beginCharIndex;
        this.endCharIndex = beginCharIndex;
        width = textlayout.getAdvance();

        justifyWidth = -1;
    }

    public SegmentContent(Color color, double endX, SegmentContent nextContent) {
        type = TYPE_SHADE;
        textlayout = null;
        inlineContent = null;
        fieldData = null;

        beginCharIndex = -1;
        endCharIndex = -1;

        justifyWidth = -1;

        shadeColor = color;

        // When the given piece is not text, the span is left unplaced, with x and width still -1.
        if (nextContent.type != SegmentContent.TYPE_TEXT) return;

        TextLayout layout = nextContent.textlayout;
        // The height covers one full text line: ascent plus descent plus leading.
        inlineHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();
        ascent = layout.getAscent();
        // The span starts at the given piece's right edge and runs to endX: a piece at x 20 with
        // width 30 and endX 80 gives x 50 and width 30.
        x = nextContent.x + nextContent.width;
        width = endX - x;
    }

    public SegmentContent(Font font, Color underlineColor, double endX, SegmentContent nextContent) {
        type = TYPE_UNDERLINE;
        textlayout = null;
        inlineContent = null;
        fieldData = null;

        beginCharIndex = -1;
        endCharIndex = -1;

        justifyWidth = -1;

        shadeColor = null;

        // As with shading, a non-text piece leaves x, width, font and colour unset.
        if (nextContent.type != SegmentContent.TYPE_TEXT) return;

        TextLayout layout = nextContent.textlayout;
        inlineHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();
        ascent = layout.getAscent();
        x = nextContent.x + nextContent.width;
        width = endX - x;

        this.font = font;
        this.underlineColor = underlineColor;
    }


}
