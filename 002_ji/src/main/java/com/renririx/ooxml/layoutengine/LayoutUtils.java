package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.layoutengine.text.LanguageDetector;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;

public class LayoutUtils {

    /**
     * Calculate the max possible font size for a text to fit in the input
     * rectangle
     *
     * @param fontName the text font
     * @param plainText The text
     * @param rect Rectangle
     * @param context Rendering context
     * @return Max possible font size
     */
    public static int getMaxPossibleFontSize(String fontName, String plainText, Rectangle2D rect, RenderingContext context) {
        // Search starts at 256 and walks down, so the first size that fits is the largest one
        // tried; below 8 it gives up and returns -1.
        int possibleFontSize = 256;
        // One run carrying the whole text, with every script font slot set to the same name, so
        // the measured height depends only on the font size.
        RunContent runContent = new RunContent(RunContent.TYPE_TEXT_STRING, plainText);
        RunProperties runProps = new RunProperties();
        runProps.setAsciiFontName(fontName);
        runProps.setComplexScriptFontName(fontName);
        runProps.setEastAsianFontName(fontName);
        runProps.setHighAnsiFontName(fontName);
        Run run = new Run();
        run.setProps(runProps);
        ArrayList runContents = new ArrayList();
        runContents.add(runContent);
        run.setContent(runContents);
        Paragraph paragraph = new Paragraph();
        paragraph.add2Runs(run);
        paragraph.setProps(new ParagraphProperties());
        Story story = new Story();
        story.add(paragraph);

        do {
            // Both the regular and complex script sizes are set so that text of any script is
            // measured at the candidate size.
            runProps.setFontSize(possibleFontSize);
            runProps.setCsFontSize(possibleFontSize);

            // Height is truncated to int before the comparison, and the test is strict, so a story
            // exactly as tall as the rectangle is still treated as not fitting.
            int required = (int) getSorytHeight(story, (float) rect.getWidth(), context);
            if (required < rect.getHeight()) {
                return possibleFontSize;
            } else {
                // Shrinks by 5% per step, e.g. 256 -> 243 -> 230; once 95% no longer changes the
                // integer value the step falls back to 1.
                int del = possibleFontSize * 95 / 100;
                // For small sizes integer division can give back the same value (e.g. 0 * 95 /
                // 100), and without the decrement the loop would never end.
                if (possibleFontSize != del) {
                    possibleFontSize = del;//for optimization
                } else {
                    possibleFontSize--;
                }
            }
        } while (possibleFontSize > 8);
        return -1;

    }

    /**
     * Calculate story height based on the width.It is not changeable based on
     * text page.
     *
     * @param story The story to be processed
     * @param width The total width to fit story width
     * @param context Rendering context
     * @return The story height
     */
    public static float getSorytHeight(Story story, float width, RenderingContext context) {
        // The height of 0xFFFF (65535) is taken as unbounded, so layout never stops early for lack
        // of vertical space.
        int largeValue = 0xFFFF;
        Rectangle2D.Float bound = new Rectangle2D.Float(0, 0, width, largeValue);
        DrawingSurface bodySurface = new DrawingSurface(bound, bound);
        ProcessedStory processedStory = new StroyProcessor(story, bound, bodySurface, ParagraphProcessor.MODE_BODY, 0, largeValue, context).process();

        // The height includes floating elements, not just the text lines.
        return processedStory.getHeightWithFloating();
    }

    /**
     * Returns the maximum line width of the text plus a small margin.(text will
     * be calculated based on 1-infinity layout)
     *
     * @param story the client story
     * @param context the rendering context
     * @return Maximum line width
     */
    public static float getMaxLineWidth(Story story, RenderingContext context) {
        // Width and height are both 0xFFFF, so lines only break at explicit breaks; each line then
        // shows its natural unwrapped width.
        int largeValue = 0xFFFF;
        Rectangle2D.Float bound = new Rectangle2D.Float(0, 0, largeValue, largeValue);
        DrawingSurface bodySurface = new DrawingSurface(bound, bound);
        ProcessedStory processedStory = new StroyProcessor(story, bound, bodySurface, ParagraphProcessor.MODE_BODY, 0, largeValue, context).process();
        ArrayList<ProcessedBlockContent> processedContent = processedStory.getProcessedBlockContents();
        ArrayList<TextLine> allTextLines = new ArrayList();
        //create text lines list to process
        for (int i = 0; i < processedContent.size(); i++) {
            ProcessedBlockContent processedBlockContent = processedContent.get(i);
            int type = processedBlockContent.getType();
            // Only type 1 (paragraph) blocks carry text lines; every other block type is skipped.
            if (type == 1) {
                ProcessedParagraph prcessedParagraph = (ProcessedParagraph) processedBlockContent;
                allTextLines.addAll(prcessedParagraph.getTextLines());
            }
        }
        float maxWidth = 0;
        //get maximum width
        for (int i = 0; i < allTextLines.size(); i++) {
            TextLine textLine = allTextLines.get(i);
            // An empty line has no first or last element and would throw on get(0), so it is
            // skipped.
            if (textLine.getElements().size() == 0) {
                continue;
            }
            Element firstElement = textLine.getElements().get(0);
            Element lastElement = textLine.getElements().get(textLine.getElements().size() - 1);
            // Line width runs from the left edge of the first element to the right edge of the
            // last, so any space between elements is included.
            float x = firstElement.getRect().x;
            float maxX = (float) lastElement.getRect().getMaxX();
            if (maxWidth < (maxX - x)) {
                maxWidth = (maxX - x);
            }
        }
        // Adds a fixed margin of 5 so that text laid out at exactly this width does not wrap
        // again.
        return maxWidth + 5;
    }

    /**
     * Reduce text size to fit text to rectangle
     *
     * @param story The story for reduce size
     * @param ratio Reduce ratio
     * @param contentReduceLevel Reduce level; paragraph spacing is always
     * reduced, font sizes only when the level is above 4
     */
    public static void reduceTextSize(Story story, float ratio, int contentReduceLevel) {
        // Changes the story in place; the paragraph and run properties are modified, not copied.
        for (int i = 0; i < story.getContent().size(); i++) {
            BlockContent content = story.getContent().get(i);
            if (content.getType() == BlockContent.TYPE_PARAGRAPH) {
                Paragraph textBody = (Paragraph) content.getContent();
                ParagraphProperties props = textBody.getProps();
                if (props != null) {
                    // Line spacing is scaled only when the line rule is 1; other rules keep their
                    // spacing unchanged.
                    if (props.getLineRule() == 1) {
                        float tempDouble = props.getSpacingLine();
                        // -1 marks an unset value, and scaling it would turn it into a real
                        // spacing value.
                        if (tempDouble != -1) {
                            props.setSpacingLine(ratio * tempDouble);
                        }
                    }
                    if (props.getSpacingAfter() != -1) {
                        props.setSpacingAfter(ratio * props.getSpacingAfter());
                    }
                    if (props.getSpacingBefore() != -1) {
                        props.setSpacingBefore(ratio * props.getSpacingBefore());
                    }
                }
                // Font sizes are reduced only at levels above 4; at lower levels only spacing
                // shrinks.
                if (contentReduceLevel > 4) {
                    ArrayList runs = textBody.getRuns();
                    for (int j = 0; j < runs.size(); j++) {
                        Run run = (Run) runs.get(j);
                        RunProperties runProperties = run.getProps();
                        if (run.getProps() != null) {
                            if (runProperties.getFontSize() != -1) {
                                // When rounding leaves the size unchanged (e.g. 10 * 0.97 rounds
                                // to 10), the size is reduced by 1 so each call still makes the
                                // text smaller.
                                if (runProperties.getFontSize() == Math.round(runProperties.getFontSize() * ratio)) {
                                    runProperties.setFontSize(runProperties.getFontSize() - 1);
                                } else {
                                    runProperties.setFontSize(Math.round(runProperties.getFontSize() * ratio));
                                }
                            }
                            if (runProperties.getCsFontSize() != -1)//complex script font
                            {
                                // As for the regular size, a size that rounding leaves
                                // unchanged is reduced by 1.
                                if (runProperties.getCsFontSize() == Math.round(runProperties.getCsFontSize() * ratio)) {
                                    runProperties.setCsFontSize(runProperties.getCsFontSize() - 1);
                                } else {
                                    runProperties.setCsFontSize(Math.round(runProperties.getCsFontSize() * ratio));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflate input rectangle with input size.Inflated margin are same for all
     * edges.
     *
     * @param rect input rectangle
     * @param size inflate size
     * @return inflated rectangle
     */
    public static Rectangle2D.Float inflateRect(Rectangle2D.Float rect, float size) {
        // Pushes every edge outward by the same amount, so width and height each grow by 2 * size.
        return inflateRect(rect, size, size, size, size);
    }

    /**
     * Inflate the input rectangle with left, right, top and bottom sizes of
     * inflation.
     *
     * @param rect Input rectangle
     * @param inflateLeft left side inflate size
     * @param inflateRight right side inflate size
     * @param inflateTop top side inflate size
     * @param inflateBottom bottom side inflate size
     * @return Inflated rectangle
     */
    public static Rectangle2D.Float inflateRect(Rectangle2D.Float rect, float inflateLeft, float inflateRight, float inflateTop, float inflateBottom) {
        // Left and top grow by moving the origin, so x and y drop by the left and top amounts.
        float x2 = rect.x - inflateLeft;
        float y2 = rect.y - inflateTop;
        float width2 = rect.width + inflateLeft + inflateRight;
        float height2 = rect.height + inflateTop + inflateBottom;
        return new Rectangle2D.Float(x2, y2, width2, height2);
    }

    /**
     * Deflate the input rectangle with margin size
     *
     * @param rect input rectangle
     * @param margin margin size to deflate
     * @return Deflated rectangle
     */
    public static Rectangle2D.Float deflateRect(Rectangle2D.Float rect, float margin) {
        return deflateRect(rect, margin, margin, margin, margin);
    }

    /**
     * Deflation of a rectangle with left,top,right and bottom margins.
     *
     * @param rect Input rectangle
     * @param leftMargin left side margin size
     * @param rightMargin right side margin size
     * @param topMargin top side margin size
     * @param bottomMargin bottom side margin size
     * @return Deflated rectangle
     */
    public static Rectangle2D.Float deflateRect(Rectangle2D.Float rect, float leftMargin, float rightMargin, float topMargin, float bottomMargin) {
        // Nothing is clamped: margins larger than the rectangle give a negative width or height.
        float x2 = rect.x + leftMargin;
        float y2 = rect.y + topMargin;
        float width2 = rect.width - leftMargin - rightMargin;
        float height2 = rect.height - topMargin - bottomMargin;
        return new Rectangle2D.Float(x2, y2, width2, height2);
    }

    /**
     * Reduce text size using a ratio.
     *
     * @param textBody input parameter
     * @param redusePercent reduce ratio
     */
    public static void reduceFontSize(TextBody textBody, float redusePercent) {

        int id = -1;

        ArrayList textBodyParagraphs = textBody.getParagraphs();

        for (int i = 0; i < textBodyParagraphs.size(); i++) {
            Paragraph paragraph = (Paragraph) textBodyParagraphs.get(i);
            ArrayList paragraphRuns = paragraph.getRuns();
            for (int j = 0; j < paragraphRuns.size(); j++) {
                Run run = (Run) paragraphRuns.get(j);
                RunProperties props = run.getProps();
                // Truncates to int, so repeated calls keep going down (e.g. 11 * 0.95 = 10.45
                // becomes 10); an unset size of -1 stays unset. Every run must have properties,
                // or this throws.
                if (props.getFontSize() != -1) {
                    props.setFontSize((int) (props.getFontSize() * redusePercent));
                }
            }
        }
    }

    /**
     * Return text content height based on input location (including
     * floating elements)
     *
     * @param textBody The textbody
     * @param boundsWidth location bounds width
     * @param context The rendering context that control rendering resource such
     * as fonts
     * @return The text height
     */
    static public float getTextHeight(TextBody textBody, float boundsWidth, RenderingContext context) {
        // The same Paragraph objects go into a temporary story, so the height is measured on the
        // real text body content.
        Story story = new Story();
        for (int i = 0; i < textBody.getParagraphs().size(); i++) {
            story.add(textBody.getParagraphs().get(i));
        }
        return getSorytHeight(story, boundsWidth, context);
    }

    /**
     * Return max word width
     *
     * @param story The client text
     * @param context The rendering context that control rendering resource such
     * as fonts
     * @return The max word width
     */
    static public float getMaxWordWidth(Story story, RenderingContext context) {
        float maxWidth = 0;
        // Falls back to these font names when the run gives none, or when its font cannot show the
        // text.
        String defaultFontName = "Arial";
        String unicodeFontName = "Arial Unicode MS";
        int defaultFontSize = 10;
        // Anti-aliased, fractional-metrics context with no transform, the same settings used in
        // getStringWidth and getStringBounds.
        FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
        Font font;
        String fontName;
        ArrayList elements = story.getContent();
        for (int i = 0; i < elements.size(); i++) {
            Object element = (BlockContent) elements.get(i);
            int elementType = ((BlockContent) element).getType();
            if (elementType != 1) {
                continue;
            }
            Paragraph paragraph = (Paragraph) ((BlockContent) element).getContent();
            for (int j = 0; j < paragraph.getRuns().size(); j++) {
                font = null;

                Run run = paragraph.getRuns().get(j);
                RunProperties props = run.getProps();
                int fontFamily = props.getFontFamily();
                for (int k = 0; k < run.getContent().size(); k++) {
                    RunContent content = run.getContent().get(k);
                    if (content.getType() == RunContent.TYPE_TEXT_STRING) {
                        String textContent = (String) content.getContent();
                        if (textContent == null || textContent.length() == 0) {
                            continue;
                        }
                        int fontStyle = 0;
                        fontName = null;
                        LanguageDetector languageDetector = new LanguageDetector(textContent);
                        // obtain the font for the text
                        if (languageDetector.isAscii()) {
                            fontName = props.getAsciiFontName();
                        } else if (languageDetector.isComplexScript()) {
                            fontName = props.getComplexScriptFontName();
                        } else if (languageDetector.isHighAnsi()) {
                            fontName = props.getHighAnsiFontName();
                        } else if (languageDetector.isEastAsian()) {
                            fontName = props.getEastAsianFontName();
                        }
                        // Complex script text never falls back to the ASCII font; it goes straight
                        // to the default font.
                        if (fontName == null && !languageDetector.isComplexScript()) {
                            fontName = props.getAsciiFontName();
                        }
                        if (fontName == null) {
                            fontName = defaultFontName;
                        }

                        int fontSize = props.getFontSize();
                        // Sizes below 1, including an unset -1, are measured at 10.
                        if (fontSize < 1) {
                            fontSize = defaultFontSize;
                        }

                        boolean isBold = props.isBold();
                        boolean isItalic = props.isItalic();
                        // obtain the exact font for text
                        String fontPath = context.getFontFinder().getExactFontPath(fontName, isBold, isItalic, null);
                        if (fontPath != null) {
                            font = context.getFontFinder().getFont(fontPath, fontSize);
                            // An exact face that already matches bold and italic must not be
                            // styled again, so the flags are cleared; a face that cannot show all
                            // the text is dropped instead.
                            if (font != null && font.canDisplayUpTo(textContent) == -1) {
                                isBold = false;
                                isItalic = false;
                            } else {
                                fontPath = null;
                            }
                        }
                        // obtain the required font from the font family, if
                        // map does not contain it
                        if (fontPath == null) {
                            fontPath = context.getFontFinder().getFontPath(fontName, null, fontFamily);
                            // Complex script text is never measured in italic when the family
                            // lookup is used.
                            if (languageDetector.isComplexScript()) {
                                isItalic = false;
                            }
                            font = context.getFontFinder().getFont(fontPath, fontSize);
                            // If the family font cannot show every character, the Unicode font is
                            // tried instead.
                            if (font != null && font.canDisplayUpTo(textContent) != -1) {
                                fontPath = context.getFontFinder().getFontPath(unicodeFontName, null, fontFamily);
                                font = context.getFontFinder().getFont(fontPath, fontSize);
                            }
                        }
                        if (font == null) {
                            // Final fallback so measurement always has a font; it uses plain style
                            // here, and bold or italic is added later through the derived font.
                            font = new Font("serif", fontStyle, fontSize);
                        }

                        //set Superscript
                        int superSubScriptConstant = 0;
                        if (props.getSuperscript() != 0) {
                            if (props.getSuperscript() == 1) {
                                superSubScriptConstant = TextAttribute.SUPERSCRIPT_SUPER;
                            } else {
                                superSubScriptConstant = TextAttribute.SUPERSCRIPT_SUB;
                            }
                        }
                        if (isBold) {
                            fontStyle += Font.BOLD;
                        }
                        if (isItalic) {
                            fontStyle += Font.ITALIC;
                        }

                        //get words
                        String[] words = textContent.split(" ");
                        for (int h = 0; h < words.length; h++) {
                            String word = words[h];
                            if (word == null || word.length() == 0) {
                                continue;
                            }
                            AttributedString aString = new AttributedString(word);
                            // The derived font carries the style and super/subscript, so the width
                            // reflects how the word is actually rendered.
                            Font derivedFont = context.getFontFinder().getDerivedFont(font, fontStyle, superSubScriptConstant, 1.0F);
                            aString.addAttribute(TextAttribute.FONT, derivedFont, 0, word.length());
                            Rectangle2D rect = derivedFont.getStringBounds(aString.getIterator(), 0, word.length(), fontRenderContext);
                            if (maxWidth < rect.getWidth()) {
                                maxWidth = (float) rect.getWidth();
                            }
                        }
                    }
                }
            }
        }
        return maxWidth;
    }

    /**
     * Return the width of string value which is rendered based on input font
     * parameters
     *
     * @param strValue The text value
     * @param font The font value
     * @param fontStyle The font style
     * @param superSubScriptConstant The constant for superscript or subscript
     * value
     * @param context The rendering context
     * @return The width of text
     */
    static public float getStringWidth(String strValue, Font font, int fontStyle, int superSubScriptConstant, RenderingContext context) {
        FontRenderContext frc = new FontRenderContext(null, true, true);
        AttributedString textAtrrString = new AttributedString(strValue);
        Font derivedFont = context.getFontFinder().getDerivedFont(font, fontStyle, superSubScriptConstant, 1.0F);
        textAtrrString.addAttribute(TextAttribute.FONT, derivedFont, 0, strValue.length());
        return (float) derivedFont.getStringBounds(textAtrrString.getIterator(), 0, strValue.length(), frc).getWidth();
    }

    /**
     * Return the font height
     *
     * @param props The run properties
     * @param context The rendering context
     * @return The font height
     */
    static public float getFontHeight(RunProperties props, RenderingContext context) {
        return (float) getStringBounds(" ", props, context).getHeight();
    }

    /**
     * Return the bounds of text due to specified properties
     *
     * @param strValue The text value
     * @param props The run properties
     * @param context The rendering context
     * @return The string bounds based on the specified properties
     */
    static public Rectangle2D getStringBounds(String strValue, RunProperties props, RenderingContext context) {
        String fontName = props.getAsciiFontName();
        int fontFamily = props.getFontFamily();
        int fontSize = props.getFontSize();
        int fontStyle = 0;
        Font font = null;
        boolean isBold = props.isBold();
        boolean isItalic = props.isItalic();
        String fontPath = context.getFontFinder().getExactFontPath(fontName, isBold, isItalic, null);
        if (fontPath != null) {
            font = context.getFontFinder().getFont(fontPath, fontSize);
            // A null font sends the lookup to the font family path below.
            if (font != null) {
                isBold = false;
                isItalic = false;
            } else {
                fontPath = null;
            }
        }
        if (fontPath == null) {
            fontPath = context.getFontFinder().getFontPath(fontName, null, fontFamily);
            font = context.getFontFinder().getFont(fontPath, fontSize);
        }

        if (isBold) {
            fontStyle += Font.BOLD;
        }
        if (isItalic) {
            fontStyle += Font.ITALIC;
        }
        Font derivedFont = context.getFontFinder().getDerivedFont(font, fontStyle, 0, 1.0f);

        // The derived font carries the style, so the bounds reflect bold and italic.
        return derivedFont.getStringBounds(strValue, new FontRenderContext(null, true, true));
    }
}
