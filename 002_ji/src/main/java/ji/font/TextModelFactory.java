/*
 * Lays out a string as rows of glyph bitmaps for a text annotation, then either returns the
 * geometry of each character or renders the text into a line image. Both public entry points pass
 * the same arguments to one shared method. That method works in three passes. It places every code
 * point and wraps lines against the annotation and window bounds. It shifts lines for right or
 * centred alignment. When painting, it copies glyph bytes line by line into the image. The
 * caller's position, width, height and key arrays and its frame and size objects are filled in
 * place, and positions and sizes are finally scaled by the mirror scale factor.
 * calculateRectanglesToWrap adjusts the wrap test for rotated items, and showPercent reports
 * rendering progress.
 */
package ji.font;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import ji.annotate.jiAnnotationParseHelper;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.document.jiAbstractConfig;
import ji.document.jiDocumentConfig;
import ji.image.RamLineBytesInterface;
import ji.res.jiBidi;
import ji.res.jiMsg;
import ji.util.LineBreakUtil;
import ji.util.jiConfig;
import ji.util.jiUtilSimple;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

public class TextModelFactory {

    /**
     * Public and mutable, so a change applies to every later layout. Example: a font width of 40
     * gives a margin of max(40 / 4, 4) = 10, while a font width of 8 gives max(2, 4) = 4. Half the
     * margin is the left and top inset of the first character.
     */
    public static int borderZone = 4;    // divisor and minimum for the margin around the text bitmap

    /**
     * Passed to the font source as the highlight colour for the selected span when a whole line
     * run is rendered dynamically. The selection is reset as soon as the font item has been
     * returned.
     */
    private static final int RGB_SELECTION_MASK      = new Color(23, 63, 109).getRGB(); // for text selection

    /**
     * Values for the lr argument. Only ALIGNMENT_RIGHT changes the layout; any other value leaves
     * the text left-aligned unless extended alignment overrides it.
     */
    public static final int ALIGNMENT_LEFT  = 0;
    public static final int ALIGNMENT_RIGHT = 1;

    /**
     * Values for the crop argument, read only when the document config supports extended
     * annotation text alignment. A right-to-left config swaps the meaning of left and right.
     */
    public static final int EXTENDED_ALIGNMENT_LEFT  = 0;
    public static final int EXTENDED_ALIGNMENT_RIGHT = 1;
    public static final int EXTENDED_ALIGNMENT_CENTER = 2;


    /**
     * Returns only the character geometry. With doPaint false the shared method wraps the filled
     * arrays in a TextModel. With doPaint true its result holds an image, and this method returns
     * null. It also returns null when the font source is null.
     */
    public static final TextModel getTextModel(
            RamLineBytesInterface memoryLines, String text, ji.font.api.jiFontResource source,
            int angle, int flags, double mirrorScaleFactor,
            Dimension updateSize, // out fontitem: size
            Dimension updateScaledSize,
            Rectangle frame, // in: x offset; out: bounds of all characters
            Rectangle modelFrame, // out if requested: unscaled frame

            boolean isV5Bitmap,          // border flag of the line image
            int[] characterX,               // x-positions of text in bitmap
            int[] characterY,               // y-positions of text in bitmap
            int[] characterWidths,          // widths of characters in bitmap
            int[] characterHeights,
            String[] characterKeys,

            int selFrom,
            int selTo,
            boolean forceLines, // render into the line image
            jiStatusListener listener, // for showing progress

            jiAnnotationParseHelper helper, String config, boolean useCacheTile,
            Dimension clientSize, double zoom, jiDimension winSize,
            double vbWidth,
            double vbHeight, jiDimension realWinSize,

            TextModelAnnotationItem textModelItem,
            int fliprot,
            double xFactor, double yFactor,
            boolean useUnderOverline, boolean antialias, int lr, int crop, boolean doPaint, RamLineBytesFactory memoryLinesFactory) throws Exception {

        TextModelOrImage textImageOrModel = getTextImageOrModel(memoryLines, text, source, angle, flags, mirrorScaleFactor, updateSize, updateScaledSize, frame, modelFrame, isV5Bitmap, characterX, characterY, characterWidths, characterHeights, characterKeys, selFrom, selTo, forceLines, listener, helper, config, useCacheTile, clientSize, zoom, winSize, vbWidth, vbHeight, realWinSize, textModelItem, fliprot, xFactor, yFactor, useUnderOverline, antialias, lr, crop, doPaint, memoryLinesFactory);
        return textImageOrModel == null ? null : textImageOrModel.model;
    }

    /**
     * Counterpart of getTextModel that returns the rendered line image. The result is null unless
     * doPaint is true, since otherwise the shared method carries only a model.
     */
    public static final RamLineBytesInterface getTextImage(
            RamLineBytesInterface memoryLines, String text, ji.font.api.jiFontResource source,
            int angle, int flags, double mirrorScaleFactor,
            Dimension updateSize, // out fontitem: size
            Dimension updateScaledSize,
            Rectangle frame, // in: x offset; out: bounds of all characters
            Rectangle modelFrame, // out if requested: unscaled frame

            boolean isV5Bitmap,          // border flag of the line image
            int[] characterX,               // x-positions of text in bitmap
            int[] characterY,               // y-positions of text in bitmap
            int[] characterWidths,          // widths of characters in bitmap
            int[] characterHeights,
            String[] characterKeys,

            int selFrom,
            int selTo,
            boolean forceLines, // render into the line image
            jiStatusListener listener, // for showing progress

            jiAnnotationParseHelper helper, String config, boolean useCacheTile,
            Dimension clientSize, double zoom, jiDimension winSize,
            double vbWidth,
            double vbHeight, jiDimension realWinSize,

            TextModelAnnotationItem textModelItem,
            int fliprot,
            double xFactor, double yFactor,
            boolean useUnderOverline, boolean antialias, int lr, int crop, boolean doPaint, RamLineBytesFactory memoryLinesFactory) throws Exception {

        TextModelOrImage textImageOrModel = getTextImageOrModel(memoryLines, text, source, angle, flags, mirrorScaleFactor, updateSize, updateScaledSize, frame, modelFrame, isV5Bitmap, characterX, characterY, characterWidths, characterHeights, characterKeys, selFrom, selTo, forceLines, listener, helper, config, useCacheTile, clientSize, zoom, winSize, vbWidth, vbHeight, realWinSize, textModelItem, fliprot, xFactor, yFactor, useUnderOverline, antialias, lr, crop, doPaint, memoryLinesFactory);
        return textImageOrModel == null ? null : textImageOrModel.image;
    }

    /**
     * Carries exactly one of the two results. Each constructor sets the other field to null, and
     * each public wrapper reads the field it needs.
     */
    private static class TextModelOrImage {

        protected final RamLineBytesInterface image;
        protected final TextModel model;

        private TextModelOrImage(TextModel model) {
            this.model = model;
            image = null;
        }

        private TextModelOrImage(RamLineBytesInterface image) {
            this.image = image;
            model = null;
        }
    }

    /**
     * Fills characterX, characterY, characterWidths and characterHeights in place, one slot per
     * code point in store order. When doPaint is true, the last slot of each array is overwritten
     * with the pen position after the final character. Sizes stay unscaled until the final scaling
     * step. frame.x is read as an input offset before frame is overwritten with the bounds.
     * Returns null when source is null.
     */
    protected static final TextModelOrImage getTextImageOrModel(

            RamLineBytesInterface memoryLines, String text, ji.font.api.jiFontResource source,
            int angle, int flags, double mirrorScaleFactor,
            Dimension updateSize, // out fontitem: size
            Dimension updateScaledSize,
            Rectangle frame, // in: x offset; out: bounds of all characters
            Rectangle modelFrame, // out if requested: unscaled frame

            boolean isV5Bitmap,          // border flag of the line image
            int[] characterX,               // x-positions of text in bitmap
            int[] characterY,               // y-positions of text in bitmap
            int[] characterWidths,          // widths of characters in bitmap
            int[] characterHeights,
            String[] characterKeys,

            int selFrom,
            int selTo,
            boolean forceLines, // render into the line image
            jiStatusListener listener, // for showing progress

            jiAnnotationParseHelper helper, String config, boolean useCacheTile,
            Dimension clientSize, double zoom, jiDimension winSize,
            double vbWidth,
            double vbHeight, jiDimension realWinSize,

            TextModelAnnotationItem textModelItem,
            int fliprot,
            double xFactor, double yFactor,
            boolean useUnderOverline, boolean antialias, int lr, int crop, boolean doPaint, RamLineBytesFactory memoryLinesFactory) throws Exception {

        // The incoming x offset is kept here because frame is reused as the output for the bounds
        // at the end. The offset is added to each pen position in the off-screen test.
        int frameX = frame.x;
        jiRectangle frameClipping = textModelItem.getRectangle();
        boolean useDynamicTextCreation = jiMsg.isUseDynamicTextCreation(config);
        // Letter wrapping lets a word break between any two letters when no break position is
        // found. It is turned off only for dynamic text creation without LETTER_WRAP_DYNAMIC_TEXT.
        boolean wrapOnLetter = true;
        if (jiMsg.isUseDynamicTextCreation(config) && !jiConfig.isSet(jiDocumentConfig.LETTER_WRAP_DYNAMIC_TEXT, config)) {
            wrapOnLetter = false;
        }

        double fontScale = jiFontUtilsBase.getAdjustFontScale();
        // New or dynamic fonts always take the dynamic path, whatever the config says. That path
        // measures and renders whole line runs instead of single characters.
        if (source != null && (source.isNewFont() || source.isDynamic())) {
            useDynamicTextCreation = true;
        }

        // For a page angle of 90 or 270 the window sizes are transposed, so the layout works along
        // the text direction. This writes into the passed jiDimension objects, so the caller also
        // sees them swapped.
        switch (angle) {
            case 90:
            case 270:
                // swap values
                if (winSize != null) {
                    long hh = winSize.width;
                    winSize.width = winSize.height;
                    winSize.height = hh;
                }
                if (realWinSize != null) {
                    long hh = realWinSize.width;
                    realWinSize.width = realWinSize.height;
                    realWinSize.height = hh;
                }
                break;
        }

        // This second swap builds new objects, so it changes only the local view. When both the
        // angle and the text rotation are 90 or 270, the locals end up back in their original
        // orientation while the caller's objects stay swapped.
        if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)) {
            switch (textModelItem.getTextRotation()) {
                case 90:
                case 270:
                    // swap values
                    if (winSize != null) {
                        winSize = new jiDimension(winSize.height, winSize.width);
                    }
                    if (realWinSize != null) {
                        realWinSize = new jiDimension(realWinSize.height, realWinSize.width);
                    }
                    break;
            }
        }

        // A positive global font scale is multiplied into the scale. That scale is used for every
        // later comparison against the window and for the final scaling of positions.
        if (fontScale > 0) {
            mirrorScaleFactor = mirrorScaleFactor * fontScale;
        }

        // Collects the result size, text and image. Its lines field is the image that the painting
        // pass writes into.
        jiFontItem updateItem = new jiFontItem();

        // An empty string is laid out as a single space, so the model still gets one character
        // with a height. onScreen gets one slot more than the text for the end position written
        // after the first pass.
        if (jiBaseUtil.isEmpty(text)) {
            text = " ";
        }
        boolean[] onScreen = null;
        boolean[] newLine = null;
        if (!jiBaseUtil.isEmpty(text)) {
            onScreen = new boolean[text.length() + 1];
        }
        // Without a font source nothing can be measured, so neither a model nor an image is
        // produced.
        if (jiBaseUtil.isEmpty(text) || source == null) {
            return null;
        }

        // Bit 0 of flags marks a flipped item. A flipped item skips the right-edge off-screen test
        // and may force right alignment below.
        boolean flip = (flags & 1) > 0;
        if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)) {
            flip = ((flags & 1) > 0 || (textModelItem.getFlip() & 1) > 0);
        }

        // With LINEWRAP_ONSPACES_ONLY set, newLine stays null. The backward search for a break
        // position then falls back to space characters.
        if (!jiConfig.isSet(jiDocumentConfig.TEXTANNOTATION_LINEWRAP_ONSPACES_ONLY, config)) {
            newLine = LineBreakUtil.findLineBreaks(text, jiUtilSimple.getCurrentLocale(config), false, config);
        }

        int maxw = 0;
        int lineWidth = 0;
        int textLengthInStoreOrder;
        int[] unicodeTextCharsInStoreOrder;
        // The dynamic path and the bidi path can yield a different order and count of code points.
        // So every later loop runs over textLengthInStoreOrder and indexes the store-order array,
        // not the String.
        if (useDynamicTextCreation) {
            textLengthInStoreOrder = jiBaseUtil.getTextLengthInStoreOrder(text);
            unicodeTextCharsInStoreOrder = jiBaseUtil.getUnicodeTextCharsInStoreOrder(text);
        } else {
            unicodeTextCharsInStoreOrder = jiBidi.getCharArray(text, config, false);
            textLengthInStoreOrder = unicodeTextCharsInStoreOrder.length;
        }

        StringBuilder sbSel = new StringBuilder();
        int cw = 0;
        int margin = Math.max(source.getFontWidth() / borderZone, borderZone);
        // textHeight starts as one line plus the margin and grows by one font height per line
        // break or wrap. It becomes the unscaled image height.
        int textHeight = source.getFontHeight() + margin;

        int hx = margin / 2; // x
        int hy = margin / 2; // y

        boolean handleDefaultWordwrap = jiConfig.isSet(jiDocumentConfig.ANNOT_AUTO_WRAP, config);
        // wrapped marks characters that start a new line because of a wrap. Alignment and painting
        // treat them as line starts, and the backward break search stops at them.
        boolean[] wrapped = new boolean[unicodeTextCharsInStoreOrder.length];

        // Every width from getWidths is reduced by 4 before use. widthSlack is a quarter of the
        // reduced width of "W" and is added to the tested line width, so a line wraps a little
        // before the edge. fonth is the same fraction of the font height. Example: "W" measured at
        // 44 gives (44 - 4) / 4 = 10.
        int widthSlack = (source.getWidths(helper, "W", false, listener) - 4) / 4;
        int fonth = (source.getFontHeight() - 4) / 4;

        // The difference between the page rotation and the text rotation is brought to a
        // non-negative value. Only whether it is zero matters below.
        int itemRotation = fliprot - textModelItem.getTextRotation();
        while (itemRotation < 0) {
            itemRotation += 360;
        }

        // Without a window size, automatic wrapping is kept only for unrotated items. Any text
        // rotation, relative rotation or item rotation turns it off.
        if (winSize == null) {
            if (textModelItem.getTextRotation() != 0.0) {
                handleDefaultWordwrap = false;
            }
            if (itemRotation != 0) {
                handleDefaultWordwrap = false;
            }
            if (textModelItem.getRotation() != 0) {
                handleDefaultWordwrap = false;
            }
        }

        // These are working copies. The wrap test may replace the visible rectangle with a
        // transposed one from calculateRectanglesToWrap, and that replacement is kept for later
        // characters without touching the item's own rectangle.
        jiRectangle myFrameClipping = null;
        if (frameClipping != null) {
            myFrameClipping = new jiRectangle(frameClipping);
        }
        jiRectangle myVisibleFrameClipping = null;
        // The visible area in document units: the client size times the x and y factors, anchored
        // at the origin. Example: a client width of 800 with xFactor 1.5 gives a width of 1200.
        if (clientSize != null) {
            myVisibleFrameClipping = new jiRectangle(0L, 0L,
                    (int) (clientSize.width * xFactor),
                    (int) (clientSize.height * yFactor));
        }

        // canExpandOnRight lets the restart for a 270-degree text rotation happen at most once.
        // expandTop counts the empty lines that restart adds above the text. expandBottom and
        // expandWidth shift characters right for a 180-degree text rotation.
        boolean canExpandOnRight = true;
        int rotation = helper.getRotation();
        int irot = textModelItem.getRotation();
        int trot = textModelItem.getTextRotation();
        int expandTop = 0;
        boolean expandBottom = false;
        int expandWidth = 0;

        // First pass: places each code point at the pen position (hx, hy), measures it and wraps
        // lines. A wrap can move idx back to a break position, so the characters after the break
        // are placed again on the new line.
        for (int idx = 0; idx < textLengthInStoreOrder; idx++) {
            onScreen[idx] = true;
            if (idx < characterHeights.length) {
                characterHeights[idx] = source.getFontHeight();
            }
            if (idx < characterX.length) {
                characterX[idx] = hx;
            }
            if (idx < characterY.length) {
                characterY[idx] = hy;
            }
            try {
                // A character counts as off screen in two cases. Either its zoomed top lies below
                // the real window height, unless the item may grow its height, or, for an
                // unflipped item, its zoomed left edge plus the frame offset lies past the scaled
                // client width. Any exception here is logged, and the character stays on screen.
                if ((winSize != null) && (realWinSize != null) && (vbWidth > 0) && (vbHeight > 0)) {
                    int icropbot = (int) Math.ceil(hy * zoom);
                    if (!textModelItem.isAllowTextRubberbandHeightAdjust() && icropbot > realWinSize.height) {
                        onScreen[idx] = false;
                    } else if (!flip && (int) (Math.ceil(hx * zoom) + frameX) > clientSize.width * xFactor) {
                        onScreen[idx] = false;
                    }
                }
            } catch (Exception ue) {
                jiLogManager.handleException(config, ue);
            }
            // Code points 10 and 13 are line feed and carriage return. Each starts a new line on
            // its own, so a CR LF pair advances two lines.
            if ((unicodeTextCharsInStoreOrder[idx] != 10) && (unicodeTextCharsInStoreOrder[idx] != 13)) {
                sbSel.setLength(0);
                sbSel.appendCodePoint(unicodeTextCharsInStoreOrder[idx]);
                cw = source.getWidths(helper, sbSel.toString(), useDynamicTextCreation, listener) - 4;

                // The frame wrap test needs auto wrap, a frame rectangle and a client size. The
                // first character of the text is tested only in the 180 and 270 degree text
                // rotation case for unrotated items with resizable rotated annotations.
                if (handleDefaultWordwrap && frameClipping != null && clientSize != null
                        && (idx > 0
                        || (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)
                        && rotation == 0 && irot == 0.0
                        && (trot == 270 || trot == 180)))) {

                    int wrapLine = 0;
                    boolean expandTopNow = false;

                    // The candidate rectangle starts at the frame origin. Zoomed, it spans the
                    // current line plus this character plus the slack, and the current text height
                    // plus one more line plus fonth. If the visible area clips it anywhere, the
                    // text no longer fits as it is.
                    jiRectangle rpclip = new jiRectangle(myFrameClipping.x, myFrameClipping.y,
                            (long) (zoom * (lineWidth + cw + widthSlack)),
                            (long) (zoom * (textHeight + source.getFontHeight() + fonth)));

                    jiRectangle[] rects = new jiRectangle[]{myVisibleFrameClipping, rpclip};

                    calculateRectanglesToWrap(config, clientSize, realWinSize, textModelItem, xFactor, yFactor, rotation, irot, trot, rects);

                    myVisibleFrameClipping = rects[0];
                    rpclip = rects[1];
                    jiRectangle clippedIn =
                            myVisibleFrameClipping.intersection(rpclip);
                    // A changed x or y after the intersection means the candidate starts outside
                    // the visible area. For a rotated item with either resize option set, this
                    // does not force a wrap.
                    if (clippedIn.x != rpclip.x) {
                        wrapLine = 1;
                        if (irot != 0) {
                            if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION) || jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT)) {
                                wrapLine = 0;
                            }
                        }
                    }
                    if (clippedIn.y != rpclip.y) {
                        wrapLine = 1;
                        if (irot != 0) {
                            if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION) || jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT)) {
                                wrapLine = 0;
                            }
                        }
                    }
                    // A narrower intersection means the line runs past the visible edge. For
                    // unrotated items with resizable rotated annotations, 90-degree text keeps the
                    // line, 270 restarts the text lower by expandTop lines, and 180 moves
                    // characters right by the overflow. Example for 270: an overflow of 30 with
                    // font height 20 and zoom 1 gives (int)(30 / 20 + 1.0) = 2 lines.
                    if (clippedIn.width != rpclip.width) {
                        wrapLine = 1;
                        if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)) {
                            if (irot == 0.0 && trot == 90) {
                                wrapLine = 0;
                            } else if (rotation == 0 && irot == 0.0 && trot == 270) {
                                wrapLine = 0;
                                expandTopNow = true;
                                expandTop = (int) ((rpclip.width - clippedIn.width) / (source.getFontHeight() * zoom) + 1.0);
                            } else if (rotation == 0 && irot == 0.0 && trot == 180) {
                                wrapLine = 0;
                                expandBottom = true;
                                expandWidth = (int) ((rpclip.width - clippedIn.width) / zoom);
                            }
                            if (irot != 0 || (rotation != 0 && trot != 0)) {
                                if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION) || jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT)) {
                                    wrapLine = 0;
                                }
                            }
                        }
                    }

                    // The shift is bounded by the unscaled window width. A character that would
                    // end at or past winSize.width / mirrorScaleFactor wraps instead. Example: a
                    // window of 100 at scale 0.5 gives a limit of 200.
                    if (expandBottom) {
                        if (mirrorScaleFactor != 0.0 && winSize.width / mirrorScaleFactor > 0.0) {
                            maxw = (int) (winSize.width / mirrorScaleFactor);
                        }
                        if (characterX[idx] + expandWidth + cw < maxw) {
                            characterX[idx] += expandWidth;
                        } else {
                            wrapLine = 1;
                        }
                    }

                    if (wrapLine == 1) {
                        // search backwards for a break position within the current line
                        int reinbreakcharpos = -1;
                        // Walks back from the previous character to index 1. A break is an entry
                        // in the line-break table where the table covers the index, or otherwise a
                        // space or a zero code point. The walk stops at a wrapped character or a
                        // line feed, which marks the start of the current line. Index 0 is never a
                        // break.
                        for (int ii = idx - 1; ii > 0; ii--) {
                            if (newLine != null && newLine.length > ii) {
                                if (newLine[ii]) {
                                    reinbreakcharpos = ii + 1;
                                    break;
                                }
                            } else if ((unicodeTextCharsInStoreOrder[ii] == 32) || (unicodeTextCharsInStoreOrder[ii] == 0)) {
                                reinbreakcharpos = ii + 1;
                                break;
                            }
                            if (wrapped[ii] || unicodeTextCharsInStoreOrder[ii] == 10) {
                                break;
                            }
                        }
                        // The character after the break becomes the first of the new line and is
                        // measured again. The characters between it and the old position are laid
                        // out again in the following iterations.
                        if (reinbreakcharpos > 0) {
                            idx = reinbreakcharpos;
                            sbSel.setLength(0);
                            sbSel.appendCodePoint(unicodeTextCharsInStoreOrder[idx]);
                            cw = source.getWidths(helper, sbSel.toString(), useDynamicTextCreation, listener) - 4;
                        }
                        // Without letter wrapping and without a break, the character stays on the
                        // current line and overflows it. The exception is when there is no real
                        // window size.
                        if (wrapOnLetter || (reinbreakcharpos > 0) || (realWinSize == null)) {
                            lineWidth = 0;
                            hy += source.getFontHeight();
                            hx = margin / 2;
                            characterY[idx] = hy;
                            characterX[idx] = hx;
                            wrapped[idx] = true;
                            // Growth of textHeight is limited only when the item may not grow its
                            // height. In that case, for new-font items, a line starting at or
                            // below the real window height adds no height. Otherwise every wrap
                            // adds one font height.
                            if (!textModelItem.isAllowTextRubberbandHeightAdjust() && realWinSize != null) {
                                if (hy < realWinSize.height) {
                                    onScreen[idx] = true;
                                    textHeight += source.getFontHeight();
                                } else if (!textModelItem.isNewFont()) {
                                    textHeight += source.getFontHeight();
                                }
                            } else {
                                if (textModelItem.isNewFont()) {
                                    onScreen[idx] = true;
                                }
                                textHeight += source.getFontHeight();
                            }
                        }
                    }

                    // Restarts the layout at the first character, moved down by expandTop lines,
                    // which leaves empty lines above the text. This happens at most once. The rest
                    // of this iteration then works on slot 0, and the loop continues with index 1.
                    if (expandTopNow && canExpandOnRight) {
                        idx = 0;
                        hx = margin / 2;
                        hy += expandTop * source.getFontHeight();
                        characterX[idx] = hx;
                        characterY[idx] = hy;
                        wrapped[idx] = true;
                        lineWidth = 0;

                        if (!textModelItem.isAllowTextRubberbandHeightAdjust() && realWinSize != null) {
                            if (hy < realWinSize.height) {
                                onScreen[idx] = true;
                                textHeight += expandTop * source.getFontHeight();
                            } else if (!textModelItem.isNewFont()) {
                                textHeight += expandTop * source.getFontHeight();
                            }
                        }
                        canExpandOnRight = false;
                    }
                }

                // The window wrap test works in scaled units and does not need a frame rectangle.
                // As in the frame test, the first character is tested only in the 270-degree case.
                if (handleDefaultWordwrap && winSize != null && (vbWidth > 0)
                        && (idx > 0
                        || (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)
                        && rotation == 0 && irot == 0.0
                        && trot == 270))) {

                    // New-font items subtract a sixteenth of the character width from the tested
                    // width, so a line holds slightly more. Example: cw 32 gives dpix 2.
                    int dpix = 0;
                    if (textModelItem.isNewFont()) {
                        dpix = cw / 16;
                    }
                    // A wrap happens when the scaled line width exceeds the window. For example,
                    // factor 0.5, line 180, char 30, widthSlack 10 gives (int)(0.5 * 215) = 107, which
                    // wraps in a window of width 100.
                    if ((int) (mirrorScaleFactor * (lineWidth + cw + widthSlack / 2 - dpix)) > (int) winSize.width) {
                        // search backwards for a break position within the current line
                        int reinbreakcharpos = -1;
                        // The same walk as in the frame test, except that a zero code point does
                        // not count as a break here.
                        for (int ii = idx - 1; ii > 0; ii--) {
                            if (newLine != null && newLine.length > ii) {
                                if (newLine[ii]) {
                                    reinbreakcharpos = ii + 1;
                                    break;
                                }
                            } else if (unicodeTextCharsInStoreOrder[ii] == 32) {
                                reinbreakcharpos = ii + 1;
                                break;
                            }
                            if (wrapped[ii] || unicodeTextCharsInStoreOrder[ii] == 10) {
                                break;
                            }
                        }
                        if (reinbreakcharpos > 0) {
                            idx = reinbreakcharpos;
                            sbSel.setLength(0);
                            sbSel.appendCodePoint(unicodeTextCharsInStoreOrder[idx]);
                            cw = source.getWidths(helper, sbSel.toString(), useDynamicTextCreation, listener) - 4;
                        }
                        // Unlike the frame test, a missing real window size does not allow a wrap
                        // without a break position here.
                        if (wrapOnLetter || (reinbreakcharpos > 0)) {
                            lineWidth = 0;
                            hy += source.getFontHeight();
                            hx = margin / 2;
                            characterY[idx] = hy;
                            characterX[idx] = hx;
                            if (!textModelItem.isAllowTextRubberbandHeightAdjust() && realWinSize != null) {
                                if (hy < realWinSize.height) {
                                    onScreen[idx] = true;
                                    textHeight += source.getFontHeight();
                                } else if (!textModelItem.isNewFont()) {
                                    textHeight += source.getFontHeight();
                                }
                            } else {
                                if (textModelItem.isNewFont()) {
                                    onScreen[idx] = true;
                                }
                                textHeight += source.getFontHeight();
                            }
                            wrapped[idx] = true;
                            // A space that opens a wrapped line takes no width, so the new line
                            // starts flush at the margin.
                            if (unicodeTextCharsInStoreOrder[idx] == 32) {
                                cw = 0;
                            }
                        }
                    }
                }

                // Every write is bounded by the array's length. A shorter array simply loses the
                // later entries while layout goes on.
                if (idx < characterWidths.length) {
                    characterWidths[idx] = cw;
                }
                hx += cw;
                lineWidth += cw;
            } else {
                // A line feed or carriage return keeps width 0 and moves the pen to the margin of
                // the next line. It is not marked wrapped; alignment and painting recognise it by
                // its code point.
                lineWidth = 0;
                textHeight += source.getFontHeight();
                hy += source.getFontHeight();
                hx = margin / 2;
                if (idx < characterWidths.length) {
                    characterWidths[idx] = 0;
                }
            } // if cr/lf
            // maxw is the widest line so far, in unscaled units. It sets the image width unless
            // right or centre alignment replaces it.
            maxw = Math.max(maxw, lineWidth);
        } // for all characters
        // The last slot receives the final pen position with zero width, which the alignment pass
        // uses to shift the last line. A failure is printed, and the method continues.
        if (doPaint) {
            try {
                characterX[characterX.length - 1] = hx;
                characterY[characterX.length - 1] = hy;
                characterHeights[characterX.length - 1] = source.getFontHeight();
                characterWidths[characterX.length - 1] = 0;
            } catch (Exception ue) {
                ue.printStackTrace();
            }
        }
        try {
            // The end slot is marked off screen when the pen has moved below the real window
            // height.
            if ((winSize != null) && (realWinSize != null) && (vbWidth > 0) && (vbHeight > 0) && (hy > realWinSize.height)) {
                onScreen[characterX.length - 1] = false;
            }
        } catch (Exception ue) {
            ue.printStackTrace();
        }
        int leftMargin = margin / 2;
        int alignRight = ALIGNMENT_LEFT;
        boolean alignCenter = false;

        // A flipped item in a rotated document is right-aligned whatever lr says. Extended
        // alignment below may still override this.
        if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) && flip) {
            lr = ALIGNMENT_RIGHT;
        }

        switch (lr) {
            case ALIGNMENT_RIGHT:
                alignRight = ALIGNMENT_RIGHT;
                break;
            default:
                break;
        }

        // When extended alignment is supported, a crop value of left, right or centre overrides
        // lr. A right-to-left config, or painting a flipped item in a rotated document, mirrors
        // left and right. Any other crop value keeps the lr result.
        if (jiUtilSimple.isAnnotationTextAlignmentSupport(helper.getDocumentConfig())) {
            switch (crop) {
                case EXTENDED_ALIGNMENT_LEFT:
                    if (jiMsg.isRightToLeft(config)) {
                        alignRight = ALIGNMENT_RIGHT;
                    } else if (doPaint && (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) && flip)) {
                        alignRight = ALIGNMENT_RIGHT;
                    } else {
                        alignRight = ALIGNMENT_LEFT;
                    }
                    alignCenter = false;
                    break;
                case EXTENDED_ALIGNMENT_RIGHT:
                    if (jiMsg.isRightToLeft(config)) {
                        alignRight = ALIGNMENT_LEFT;
                    } else if (doPaint && (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT) && flip)) {
                        alignRight = ALIGNMENT_LEFT;
                    } else {
                        alignRight = ALIGNMENT_RIGHT;
                    }
                    alignCenter = false;
                    break;
                case EXTENDED_ALIGNMENT_CENTER:
                    alignCenter = true;
                    alignRight = ALIGNMENT_LEFT;
                    break;
                default:
                    break;
            }
        }
        // maxi is the window width in unscaled units. It also gives the start x for a line that
        // begins at the last slot during painting. Example: a window of 300 at scale 1.5 gives
        // 200.
        int maxi = 0;
        if ((winSize != null) && (winSize.width != 0L) && (mirrorScaleFactor != 0.0)) {
            maxi = (int) (winSize.width / mirrorScaleFactor);
        }
        // Right and centre alignment measure each line against a target width. The target is the
        // window width when known, or the visible part of the frame when the visible area clips
        // it.
        if ((alignRight == ALIGNMENT_RIGHT) || alignCenter) {
            if (maxi > 0) {
                maxw = maxi;
            }
            if (realWinSize == null) {
                realWinSize = new jiDimension(frameClipping.width, frameClipping.height);
            }
            jiRectangle rpclip = new jiRectangle(frameClipping.x, frameClipping.y,
                    realWinSize.width, realWinSize.height);
            jiRectangle clippedIn = myVisibleFrameClipping == null ? rpclip
                    : myVisibleFrameClipping.intersection(rpclip);
            if (clippedIn.width != rpclip.width) {
                // Example: a clipped width of 150, vbWidth 2 and scale 1.5 give a target of
                // (int)(150 * 2 / 1.5) = 200.
                maxw = (mirrorScaleFactor == 0.0) ? 0 : (int) ((clippedIn.width * vbWidth) / mirrorScaleFactor);
            }

            // Shifts each finished line. A line ends at a line feed or carriage return itself, or
            // just before a wrapped character. Example: target 200, last character at x 100 with
            // width 20, left margin 5 gives a shift of 75, or 37 when centred. Positions that
            // would turn negative are clamped to 0.
            int startofs = 0;
            for (int i = 0; i < characterX.length - (doPaint ? 1 : 0); i++) {
                boolean newl = (unicodeTextCharsInStoreOrder[i] == 10) || (unicodeTextCharsInStoreOrder[i] == 13);

                if (newl || wrapped[i]) {
                    int lineEnd = i;
                    if (wrapped[i]) {
                        lineEnd = i - 1;
                    }
                    int shift = maxw - (characterX[lineEnd] + characterWidths[lineEnd]) - leftMargin;
                    if (alignCenter) {
                        shift = shift / 2;
                    }
                    for (int c = lineEnd; c >= startofs; c--) {
                        characterX[c] = characterX[c] + shift;
                        if (characterX[c] < 0) {
                            characterX[c] = 0;
                        }
                    }
                    // A wrapped character opens the next line itself. A newline belongs to the
                    // line it ends, so the next line starts one slot later.
                    startofs = i;
                    if (newl) {
                        startofs++;
                    }
                }
            }

            // The last line has no terminator, so it is shifted using the last slot. In paint mode
            // that slot holds the end position with zero width.
            if (characterX != null && characterX.length > 0) {
                int shift = maxw - (characterX[characterX.length - 1] + characterWidths[characterX.length - 1]) - leftMargin;
                if (alignCenter) {
                    shift = shift / 2;
                }
                for (int c = characterX.length - 1; c >= startofs; c--) {
                    characterX[c] = characterX[c] + shift;
                    if (characterX[c] < 0) {
                        characterX[c] = 0;
                    }
                }
            }
        }

        // The image width is the widest line plus the margin plus 2. Example: maxw 180 and margin
        // 10 give 192. New-font items get one more font width.
        int progressFrameWidth = maxw + margin + 2;
        int texty = textHeight;
        // For a new-font item without a window size, a window is derived from the scaled frame, so
        // the clamping below applies to it too.
        if (winSize == null && textModelItem.isNewFont()) {
            vbWidth = (int) (progressFrameWidth * mirrorScaleFactor);
            vbHeight = (int) (textHeight * mirrorScaleFactor);
            winSize = new jiDimension((int) vbWidth, (int) vbHeight);
            progressFrameWidth = progressFrameWidth + source.getFontWidth();
        } else if (textModelItem.isNewFont()) {
            progressFrameWidth = progressFrameWidth + source.getFontWidth();
        }
        // maxRowLength keeps the unclamped width. It is the row stride of the row cache and the
        // width passed for each written line, while the image itself may be narrower after
        // clamping.
        int maxRowLength = progressFrameWidth;
        // Clamps the width to the window in unscaled units, with a minimum of 1. Unless the item
        // may grow its height, the height is clamped the same way. texty is the height the
        // painting pass may fill; a line reaching past it is cut.
        if ((winSize != null) && (vbWidth > 0) && (vbHeight > 0)) {
            progressFrameWidth = Math.max(Math.min(progressFrameWidth, (int) (winSize.width / mirrorScaleFactor)), 1);
            if (!textModelItem.isAllowTextRubberbandHeightAdjust()) {
                Math.min(maxw, (int) (winSize.width / mirrorScaleFactor));
                texty = Math.max(Math.min(textHeight, (int) (winSize.height / mirrorScaleFactor)), 1);
                textHeight = texty;
            }
        }

        // These sizes are unscaled. Only updateScaledSize later receives the scaled and rotated
        // size.
        if (modelFrame != null) {
            modelFrame.width = progressFrameWidth;
            modelFrame.height = textHeight;
        }
        updateItem.width = progressFrameWidth;
        updateItem.height = textHeight;
        updateItem.text = text;
        updateSize.width = updateItem.width;
        updateSize.height = updateItem.height;

        int wpos = 0;
        int lineY = 0;
        RamLineBytesInterface handler = null;
        int lastpos = 0;

        byte[] rowCache = null;
        byte[] cachedLineBytesCopy = null;
        int lastrowlen = maxRowLength * source.getFontHeight();
        // A passed-in image is used as it is and turns off forceLines, so no glyph bytes are
        // copied into it. It still gets the border flag and the scale parameters.
        if (doPaint) {
            if (memoryLines != null) {
                updateItem.lines = memoryLines;
                forceLines = false;
            }
            if (forceLines) {
                if ((updateItem.lines == null)) {
                    // The factory creates an image of the final unscaled height and width. The
                    // cropped flag is reset here and set again if a line is cut during painting.
                    updateItem.lines = memoryLinesFactory.createRamLineBytes(textHeight, progressFrameWidth, 1024 * 1024, config, useCacheTile, 1, false);
                }
                textModelItem.setTextCropped(false);
            }
            if (updateItem.lines != null) {
                updateItem.lines.setBorder(isV5Bitmap);
            }
            // For items that are not new-font items, each text line is assembled in rowCache
            // before it is written: fontHeight rows of maxRowLength bytes. cachedLineBytesCopy is
            // never written and is copied over rowCache to clear it after each line. Example: row
            // length 192 and font height 20 give 3840 bytes.
            if (!textModelItem.isNewFont()) {
                rowCache = new byte[lastrowlen];
                cachedLineBytesCopy = new byte[lastrowlen];
            }
        }

        // lineStartX is the x where the current line starts, and drawX is the pen for the next
        // glyph. Both begin at the aligned position of the first character.
        int lineStartX;
        if (characterX.length > 0) {
            lineStartX = characterX[0];
        } else {
            lineStartX = leftMargin;
        }
        int drawX = lineStartX;

        // Second pass, drawing. The current line is flushed to the image whenever a line feed,
        // carriage return or wrapped character is reached, and once more after the loop.
        for (int idx = 0; idx < textLengthInStoreOrder; idx++) {
            if (characterX[idx] >= 0 && characterY[idx] >= 0) {

                // The selection is inclusive at both ends: selFrom 2 and selTo 4 select three
                // characters.
                boolean isselected = (idx >= selFrom) && (idx <= selTo);
                int charcode;
                if (idx >= textLengthInStoreOrder) {
                    charcode = 32;
                } else {
                    boolean reinbreakcharactersingleLineString = (unicodeTextCharsInStoreOrder[idx] == 10) || (unicodeTextCharsInStoreOrder[idx] == 13);

                    if (!reinbreakcharactersingleLineString && !wrapped[idx]) {
                        charcode = unicodeTextCharsInStoreOrder[idx];
                    } else {
                        handler = null;
                        // At a line end, the next line starts at the x of the character after a
                        // newline, or at the wrapped character itself. At the last slot the start
                        // is measured back from the window width maxi.
                        int finishedLineStartX = lineStartX;
                        if (reinbreakcharactersingleLineString) {
                            if (idx == characterX.length - 1) {
                                lineStartX = maxi - characterX[idx];
                            } else {
                                lineStartX = characterX[idx + 1];
                            }
                        } else if (idx == characterX.length - 1) {
                            lineStartX = maxi - characterX[idx];
                        } else {
                            lineStartX = characterX[idx];
                        }
                        drawX = lineStartX;

                        if (forceLines) {
                            // flush the finished line into the line image
                            try {
                                boolean strikeThroughOrUnderline = useUnderOverline;

                                if (textModelItem.isNewFont()) {
                                    strikeThroughOrUnderline = false;
                                }

                                if (strikeThroughOrUnderline) {
                                    // The bar covers rows fontHeight / 2 - isize up to, but not
                                    // including, fontHeight / 2 + isize, across the finished line
                                    // up to the last drawn column. Example: font height 60 gives
                                    // isize 2 and rows 28 to 31. Heights below 30 give isize 0 and
                                    // no bar.
                                    int isize = (int) (source.getFontHeight() / 30.0);
                                    int fromRow = source.getFontHeight() / 2 - isize;
                                    int toRow = source.getFontHeight() / 2 + isize;
                                    int lastCol = lastpos - 1;
                                    for (int alignx = fromRow; alignx < toRow; alignx++) {
                                        int rasx = alignx * maxRowLength;
                                        for (int iax0 = finishedLineStartX; iax0 < lastCol; iax0++) {
                                            rowCache[iax0 + rasx] = 1;
                                        }
                                    }
                                }
                                if ((winSize != null) && (vbHeight > 0)) {
                                    try {
                                        if (rowCache != null || handler != null) {
                                            int remHeight;
                                            // A line may be cut at texty, and the item is marked
                                            // cropped when the line overflows it by more than half
                                            // a font height. Example: with texty 100 and font
                                            // height 20, lineY 90 writes ten rows without the
                                            // mark, while lineY 95 writes five rows and marks the
                                            // item cropped.
                                            if (lineY + source.getFontHeight() > texty + source.getFontHeight() / 2) {
                                                textModelItem.setTextCropped(true);
                                                remHeight = texty - lineY;
                                            } else if (lineY + source.getFontHeight() > texty) {
                                                remHeight = texty - lineY;
                                            } else {
                                                remHeight = source.getFontHeight();
                                            }
                                            if (rowCache != null) {
                                                updateItem.lines.setLinesBytes(lineY, rowCache, maxRowLength, remHeight);
                                            } else if (handler != null) {
                                                byte[] lineBytes = null;

                                                // Handler rows are copied one by one. They are
                                                // shifted right by lineStartX when the line does not
                                                // start at 0, and progress is reported for each row.
                                                for (int ktemp = 0; ktemp < remHeight; ktemp++) {
                                                    if (lineStartX > 0) {
                                                        byte[] bytes = handler.getLineBytes(ktemp);
                                                        if (lineBytes == null) {
                                                            lineBytes = new byte[Math.max(bytes.length, maxRowLength) + lineStartX];
                                                        }
                                                        System.arraycopy(bytes, 0, lineBytes, lineStartX, bytes.length);
                                                        updateItem.lines.setLinesBytes(lineY + ktemp, lineBytes, maxRowLength, 1);
                                                    } else {
                                                        updateItem.lines.setLinesBytes(lineY + ktemp, handler.getLineBytes(ktemp), maxRowLength, 1);
                                                    }
                                                    showPercent(listener, 100 * ktemp / remHeight, helper);
                                                }
                                            }
                                        }
                                    } catch (Exception tmpe) {
                                        jiLogManager.handleException(config, tmpe);
                                    }
                                } else if (rowCache != null) {
                                    updateItem.lines.setLinesBytes(lineY, rowCache, maxRowLength, source.getFontHeight());
                                }
                                if (rowCache != null) {
                                    // reset the row cache for the next line
                                    System.arraycopy(cachedLineBytesCopy, 0, rowCache, 0, lastrowlen);
                                }
                            } catch (Exception exc) {
                                jiLogManager.handleException(config, exc);
                            }
                        } // forcelines

                        // lastpos restarts for the new line. lineY moves down one font height, or
                        // by expandTop heights at the first character when the 270-degree restart
                        // added empty lines above the text.
                        lastpos = 0;

                        if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)) {
                            if (rotation == 0 && irot == 0.0 && trot == 270
                                    && expandTop != 0 && idx == 0) {
                                wpos += maxRowLength * source.getFontHeight() * expandTop;
                                lineY += source.getFontHeight() * expandTop;
                            } else {
                                wpos += maxRowLength * source.getFontHeight();
                                lineY += source.getFontHeight();
                            }
                        } else {
                            wpos += maxRowLength * source.getFontHeight();
                            lineY += source.getFontHeight();
                        }

                        // A newline has nothing to draw, so the loop moves on. A wrapped character
                        // is drawn as the first glyph of its new line.
                        if (reinbreakcharactersingleLineString || !wrapped[idx]) {
                            continue;
                        }
                        charcode = unicodeTextCharsInStoreOrder[idx];
                    }
                }
                int charWidth = 0;
                StringBuilder setselSb = null;
                boolean hasChars = false;
                int fromb = -1;
                int tob = -1;

                if (useDynamicTextCreation) {
                    // collect the rest of the line into one string
                    setselSb = new StringBuilder();
                    setselSb.appendCodePoint(unicodeTextCharsInStoreOrder[idx]);
                    int charCount = 0;
                    if (idx >= selFrom && idx <= selTo) {
                        fromb = charCount;
                    }
                    charCount++;

                    if (onScreen[idx]) {
                        hasChars = true;
                    }
                    // The run ends before the next newline or wrapped character, and idx is left
                    // on its last character. Off-screen characters are skipped. fromb and tob are
                    // the first and last selected positions within the appended run; a single
                    // selected character gets tob equal to fromb.
                    while (idx + 1 < textLengthInStoreOrder && unicodeTextCharsInStoreOrder[idx + 1] != 10
                            && unicodeTextCharsInStoreOrder[idx + 1] != 13 && !wrapped[idx + 1]) {
                        idx++;

                        if (onScreen[idx]) {
                            if (idx >= selFrom && idx <= selTo) {
                                if (fromb < 0) {
                                    fromb = charCount;
                                } else {
                                    tob = charCount;
                                }
                            }

                            setselSb.appendCodePoint(unicodeTextCharsInStoreOrder[idx]);
                            hasChars = true;
                            charCount++;
                        }
                    }
                    if (fromb > -1 && tob < 0) {
                        tob = fromb;
                    }
                    if (hasChars) {
                        // The run is measured as one string, so charWidth is the width of the
                        // whole line segment, not of a single character.
                        charWidth = source.getWidths(helper, setselSb.toString(), true, true, listener);
                    }
                } else {
                    hasChars = true;
                    // A character whose stored width is 0 is not measured and adds no width.
                    if (characterWidths[idx] != 0) {
                        sbSel.setLength(0);
                        sbSel.appendCodePoint(charcode);
                        charWidth = source.getWidths(helper, sbSel.toString(), false, listener);
                    } else {
                        charWidth = 0;
                    }
                }

                // ptw is the drawn width after removing the same 4 as in layout. Glyph rows are
                // read with stride charWidth, but only ptw bytes of each row are copied.
                int ptw = charWidth - 4;
                if (forceLines) {
                    int fhi = source.getFontHeight();
                    byte[] cids = null;
                    if (useDynamicTextCreation) {
                        if (hasChars) {
                            // The selection is set on the shared font source for this one request
                            // and reset once an item is returned, so later items render without
                            // it.
                            source.setSelection(RGB_SELECTION_MASK, fromb, tob);
                            jiFontItem iret = source.getItem(helper, setselSb.toString(), true, useUnderOverline, antialias, true, listener);

                            if (iret == null) {
                                jiLogManager.logText(config, "*** HELP! *** no font item!");
                            } else {
                                source.setSelection(RGB_SELECTION_MASK, -1, -1);
                                // An item supplies either an image handler or a byte array. A byte
                                // array is copied into cids and read from there.
                                if (iret.memBytes != null) {
                                    handler = iret.memBytes;
                                } else if (iret.bytes != null) {
                                    byte[] bytes = iret.bytes;
                                    cids = new byte[bytes.length];
                                    System.arraycopy(bytes, 0, cids, 0, bytes.length);
                                }
                            }
                        }
                    } else {
                        sbSel.setLength(0);
                        sbSel.appendCodePoint(charcode);
                        jiFontItem iret = source.getItem(helper, sbSel.toString(), false, useUnderOverline, antialias, false, listener);

                        if (iret != null) {
                            if (iret.memBytes != null) {
                                handler = iret.memBytes;
                            } else {
                                cids = new byte[iret.bytes.length];
                                System.arraycopy(iret.bytes, 0, cids, 0, cids.length);
                            }
                        }
                    } // if dynamic

                    if (hasChars) {
                        // Selected characters on the single-character path are copied row by row
                        // into the row cache at drawX. Every 0 byte in the copied span then
                        // becomes -56, which leaves the glyph pixels intact. A failed copy is
                        // logged, and the row is still filled.
                        if (isselected && !useDynamicTextCreation) {
                            for (int k = 0; k < fhi; k++) {
                                int rpidx = k * charWidth;
                                int rpidx2 = k * maxRowLength + drawX;
                                try {
                                    System.arraycopy(cids, rpidx, rowCache, rpidx2, ptw);
                                } catch (Exception ue) {
                                    jiLogManager.handleException(config, ue);
                                }
                                for (int l = 0; l < ptw; l++) {
                                    if (rowCache[rpidx2 + l] == 0) {
                                        rowCache[rpidx2 + l] = -56; // selection background
                                    }
                                }
                            }
                        } else {
                            // A failing copy, for example when cids is null or has fewer rows,
                            // stops copying this glyph.
                            if (rowCache != null) {
                                for (int k = 0; k < fhi; k++) {
                                    try {
                                        System.arraycopy(cids, k * charWidth, rowCache, k * maxRowLength + drawX, ptw);
                                    } catch (Exception e) {
                                        break;
                                    }
                                }
                            } else if (handler != null) {
                                // A glyph handler writes its rows straight into the image at
                                // lineY. Each row is widened by lineStartX when the line starts to
                                // the right of 0.
                                byte[] lineBytes = null;

                                for (int k = 0; k < fhi; k++) {
                                    if (lineStartX > 0) {
                                        byte[] bytes = handler.getLineBytes(k);
                                        if (lineBytes == null) {
                                            lineBytes = new byte[bytes.length + lineStartX];
                                        }
                                        System.arraycopy(bytes, 0, lineBytes, lineStartX, bytes.length);
                                        updateItem.lines.setLinesBytes(lineY + k, lineBytes, charWidth + lineStartX, 1);
                                    } else {
                                        updateItem.lines.setLinesBytes(lineY + k, handler.getLineBytes(k), charWidth, 1);
                                    }
                                    showPercent(listener, 100 * k / fhi, helper);
                                }
                            } // handler
                        }
                    }
                    // lastpos is the right end of the drawn glyphs. It bounds the bar, the blank
                    // rows and the width of the final flush. A character measured at 4 or less
                    // takes no room.
                    if (charWidth > 4) {
                        lastpos = Math.max(lastpos, drawX + ptw);
                    }
                } // forceLines
                if (charWidth > 4) {
                    drawX += ptw;
                }
            } // all x,y
        }

        // flush the remaining line
        if (forceLines && lastpos > 0 && (rowCache != null || handler != null)) {
            // Runs only when the last line drew something. Blank rows, at most one font height,
            // are first written below the last line, as far as textHeight leaves room; the
            // expandTop lines are subtracted when the 270-degree restart added them. Example:
            // textHeight 110, lineY 60 and font height 20 give 30, limited to 20 rows.
            try {
                int diffh;
                if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION) && (expandTop != 0)) {
                    diffh = textHeight - lineY - source.getFontHeight() * expandTop;
                } else {
                    diffh = textHeight - lineY - source.getFontHeight();
                }
                int blankRows = Math.min(diffh, source.getFontHeight());
                if (cachedLineBytesCopy != null) {
                    updateItem.lines.setLinesBytes(lineY + source.getFontHeight(), cachedLineBytesCopy, lastpos, blankRows);
                } else {
                    byte[] emptyLineBytes = new byte[lastpos];

                    for (int postwo = 0; postwo < blankRows; postwo++) {
                        updateItem.lines.setLinesBytes(lineY + source.getFontHeight() + postwo, emptyLineBytes, lastpos, 1);
                    }
                }
            } catch (Exception exc) {
                jiLogManager.handleException(config, exc);
            }
            try {
                boolean strikeThroughOrUnderline = useUnderOverline;

                if (textModelItem.isNewFont()) {
                    strikeThroughOrUnderline = false;
                }
                if (strikeThroughOrUnderline) {
                    int isize = (int) (source.getFontHeight() / 30.0);
                    // At scales below 0.16 with SMALLSCALE_STRIKETHRU set, the bar grows to a
                    // tenth of the font height. Example: font height 60 gives isize 3 and rows 27
                    // to 32 instead of 28 to 31.
                    if (jiConfig.isSet(jiDocumentConfig.TEXTANNOTATION_SMALLSCALE_STRIKETHRU, config) && (mirrorScaleFactor < 0.16)) {
                        isize = (int) (source.getFontHeight() / 10.0 / 2.0);
                    }
                    int fromRow = source.getFontHeight() / 2 - isize;
                    int toRow = source.getFontHeight() / 2 + isize;
                    int lastCol = lastpos - 1;
                    for (int alignx = fromRow; alignx < toRow; alignx++) {
                        int rasx = alignx * maxRowLength;
                        for (int iax0 = lineStartX; iax0 < lastCol; iax0++) {
                            rowCache[iax0 + rasx] = 1;
                        }
                    }
                }
                if ((winSize != null) && (vbHeight > 0)) {
                    try {
                        int remHeight;
                        // The same crop rule as for each finished line: the item is marked cropped
                        // only when the overflow passes texty by more than half a font height.
                        if (lineY + source.getFontHeight() > texty + source.getFontHeight() / 2) {
                            textModelItem.setTextCropped(true);
                            remHeight = texty - lineY;
                        } else if (lineY + source.getFontHeight() > texty) {
                            remHeight = texty - lineY;
                        } else {
                            remHeight = source.getFontHeight();
                        }
                        if (rowCache != null) {
                            updateItem.getLines().setLinesBytes(lineY, rowCache, maxRowLength, remHeight);
                        } else if (handler != null) {
                            byte[] lineBytes = null;

                            for (int ktemp = 0; ktemp < remHeight; ktemp++) {
                                if (lineStartX > 0) {
                                    byte[] bytes = handler.getLineBytes(ktemp);
                                    if (lineBytes == null) {
                                        lineBytes = new byte[bytes.length + lineStartX];
                                    }
                                    System.arraycopy(bytes, 0, lineBytes, lineStartX, bytes.length);
                                    // Handler rows of the last line are written with width lastpos
                                    // rather than the full row length.
                                    updateItem.lines.setLinesBytes(lineY + ktemp, lineBytes, lastpos, 1);
                                } else {
                                    updateItem.lines.setLinesBytes(lineY + ktemp, handler.getLineBytes(ktemp), lastpos, 1);
                                }
                                showPercent(listener, remHeight == 0 ? 0 : 100 * ktemp / remHeight, helper);
                            }
                        }
                    } catch (Exception tmpe) {
                        jiLogManager.handleException(config, tmpe);
                    }
                } else if (rowCache != null) {
                    updateItem.lines.setLinesBytes(lineY, rowCache, maxRowLength, source.getFontHeight());
                } else if (handler != null) {
                    // Without a window, all font-height rows of the last line are written from the
                    // handler.
                    int remHeight = source.getFontHeight();
                    byte[] lineBytes = null;

                    for (int ktemp = 0; ktemp < remHeight; ktemp++) {
                        if (lineStartX > 0) {
                            byte[] bytes = handler.getLineBytes(ktemp);
                            if (lineBytes == null) {
                                lineBytes = new byte[bytes.length + lineStartX];
                            }
                            System.arraycopy(bytes, 0, lineBytes, lineStartX, bytes.length);
                            updateItem.lines.setLinesBytes(lineY + ktemp, lineBytes, lastpos, 1);
                        } else {
                            updateItem.lines.setLinesBytes(lineY + ktemp, handler.getLineBytes(ktemp), lastpos, 1);
                        }
                        showPercent(listener, remHeight == 0 ? 0 : 100 * ktemp / remHeight, helper);
                    }
                }
            } catch (Exception exc) {
                jiLogManager.handleException(config, exc);
            }
        } // lastpos != 0 forcelines
        try {
            // Scales the unscaled layout to output size by rounding. The character arrays are
            // scaled in full, including any end slot. Example: width 192 at scale 0.5 gives 96,
            // and x 37 gives Math.round(18.5) = 19.
            if (mirrorScaleFactor != 0.0) {
                if (updateItem.width > 1 && updateItem.height > 1) {
                    int w = (int) Math.round(updateItem.width * mirrorScaleFactor);
                    int h = (int) Math.round(updateItem.height * mirrorScaleFactor);
                    for (int i = 0; i < characterX.length; i++) {
                        characterX[i] = (int) Math.round(mirrorScaleFactor * characterX[i]);
                        characterY[i] = (int) Math.round(mirrorScaleFactor * characterY[i]);
                        characterWidths[i] = (int) Math.round(mirrorScaleFactor * characterWidths[i]);
                        characterHeights[i] = (int) Math.round(mirrorScaleFactor * characterHeights[i]);
                    }
                    updateItem.width = w;
                    updateItem.height = h;
                    // After scaling, the output size is swapped for 90 and 270 degrees. updateSize
                    // keeps the unscaled, unswapped size.
                    if ((angle == 90) || (angle == 270)) {
                        int lw = updateItem.width;
                        updateItem.width = updateItem.height;
                        updateItem.height = lw;
                    }
                } else if ((angle == 90) || (angle == 270)) {
                    int w = updateItem.width;
                    updateItem.width = updateItem.height;
                    updateItem.height = w;
                }
                updateScaledSize.width = updateItem.width;
                updateScaledSize.height = updateItem.height;
            }

            // An item with a width or height of 1 or less gets scale 1.0 on its image, unless the
            // scale is below 1.
            if (updateItem.lines != null) {
                if (updateItem.width > 1 && updateItem.height > 1) {
                    updateItem.lines.setParameters(angle, flags, mirrorScaleFactor);
                } else if (mirrorScaleFactor < 1.0) {
                    updateItem.lines.setParameters(angle, flags, mirrorScaleFactor);
                } else {
                    updateItem.lines.setParameters(angle, flags, 1.0);
                }
            }
            if (updateItem.lines != null) {
                // updateItem.bytes takes the image's bytes. In paint mode resetBytes runs before
                // the image is returned.
                updateItem.bytes = updateItem.lines.getBytes();
            }
        } catch (Exception e) {
            jiLogManager.handleException(config, e);
        }
        try {
            // bounds of all characters and their cache keys
            if (characterX.length > 0) {
                // Bounds start from the first slot and take in every slot, including an end slot.
                // They are in scaled units.
                int minx = characterX[0];
                int maxx = characterX[0] + characterWidths[0];
                int miny = characterY[0];
                int maxy = characterY[0] + characterHeights[0];
                for (int i = 0; i < characterX.length; i++) {
                    minx = Math.min(minx, characterX[i]);
                    maxx = Math.max(maxx, characterX[i] + characterWidths[i]);
                    miny = Math.min(miny, characterY[i]);
                    maxy = Math.max(maxy, characterY[i] + characterHeights[i]);
                    if (characterKeys != null) {
                        if ((i < characterKeys.length) && (i < unicodeTextCharsInStoreOrder.length)) {
                            try {
                                // A key joins the low 8 bits of the code point with the scaled x,
                                // y, width and height, with no separators. Selected characters get
                                // "1002" appended. Example: code point 65 at x 10, y 5 with width
                                // 12 and height 20 gives "651051220". Slots past the text get a
                                // random number instead.
                                characterKeys[i] = "" + (unicodeTextCharsInStoreOrder[i] & 0xFF) + characterX[i] + characterY[i] + characterWidths[i] + characterHeights[i];
                                if (i >= selFrom && i <= selTo) {
                                    characterKeys[i] = characterKeys[i] + "1002";
                                }
                            } catch (Exception ue) {
                                characterKeys[i] = "" + Math.random() * 10000.0;
                            }
                        } else {
                            characterKeys[i] = "" + Math.random() * 10000.0;
                        }
                    }
                } // for x
                // frame now holds the bounds in place of the input offset read at the start.
                frame.x = minx;
                frame.y = miny;
                frame.width = maxx - minx;
                frame.height = maxy - miny;
            } else {
                // With empty arrays the bounds collapse to an empty rectangle at the origin.
                frame.x = 0;
                frame.y = 0;
                frame.width = 0;
                frame.height = 0;
            }
        } catch (Exception e) {
            jiLogManager.handleException(config, e);
        }
        // Without painting, only the geometry is returned, wrapped in a TextModel.
        if (!doPaint) {
            return new TextModelOrImage(new TextModel(characterX, characterY, characterWidths, characterHeights, characterKeys));
        } else {
            // In paint mode the item's byte array is reset, and the font source's index is updated
            // after rendering. Progress is then reported as 0.
            updateItem.resetBytes();

            if (forceLines) {
                source.updateIndex();
            }

            if (listener != null) {
                listener.statusChanged(new jiStatusEvent(helper, jiStatusEvent.PROGRESS, "0"));
            }
            return new TextModelOrImage(updateItem.getLines());
        }
    }

    /**
     * Adjusts the wrap test for rotated items. rects[0] is the visible area and rects[1] the
     * candidate line rectangle; each is replaced with a new rectangle in the array, never edited.
     * Nothing changes unless ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT is set, or when irot is not
     * 0, 90, 180 or 270.
     */
    protected static void calculateRectanglesToWrap(String config, Dimension clientSize, jiDimension realWinSize,
            TextModelAnnotationItem textModelItem, double xFactor, double yFactor,
            int rotation, int irot,
            int trot,
            jiRectangle[] rects) {

        if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ANNOTATION_ROTATED_DOCUMENT)) {
            // For an unrotated item with 270 or 180 degree text, the candidate keeps its origin
            // but takes the item's text border size instead of the growing line size.
            if (irot == 0.0) { // no annotation rotation
                if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)) {
                    if (trot == 270) {
                        rects[1] = new jiRectangle(rects[1].x, rects[1].y,
                                textModelItem.getTextBorderWidth(),
                                textModelItem.getTextBorderHeight());
                    } else if (trot == 180) {
                        rects[1] = new jiRectangle(rects[1].x, rects[1].y,
                                textModelItem.getTextBorderWidth(),
                                textModelItem.getTextBorderHeight());
                    }

                }
            } else if (irot == 90.0) {
                // For a 90-degree item the visible area is transposed: client height times yFactor
                // becomes its width. In a document not at 0 or 180 degrees, the candidate's x and
                // y trade places, with the new y reduced by the real window width. For 90 or 270
                // degree text with resizable rotated annotations, its size is transposed as well.
                if (rotation != 0 && rotation != 180) {
                    rects[0] = new jiRectangle(0L, 0L, (int) (clientSize.height * yFactor), (int) (clientSize.width * xFactor));
                    if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)) {
                        if (trot == 270 || trot == 90) {
                            rects[1] = new jiRectangle(rects[1].y, rects[1].x - realWinSize.width, rects[1].height, rects[1].width);
                        } else {
                            rects[1] = new jiRectangle(rects[1].y, rects[1].x - realWinSize.width, rects[1].width, rects[1].height);
                        }
                    } else {
                        rects[1] = new jiRectangle(rects[1].y, rects[1].x - realWinSize.width, rects[1].width, rects[1].height);
                    }
                } else {
                    // In a document at 0 or 180 degrees, the candidate moves left by the real
                    // window height. With resizable rotated annotations it is also transposed for
                    // 0 or 180 degree text; for other text angles it takes the border width and
                    // moves left by that width instead.
                    rects[0] = new jiRectangle(0L, 0L, (int) (clientSize.height * yFactor), (int) (clientSize.width * xFactor));

                    if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)) {
                        if (trot == 0 || trot == 180) {
                            rects[1] = new jiRectangle(rects[1].x - realWinSize.height, rects[1].y, rects[1].height, rects[1].width);
                        } else {
                            rects[1] = new jiRectangle(rects[1].x - textModelItem.getTextBorderWidth(), rects[1].y, textModelItem.getTextBorderWidth(), rects[1].height);
                        }
                    } else {
                        rects[1] = new jiRectangle(rects[1].x - realWinSize.height, rects[1].y, rects[1].width, rects[1].height);
                    }
                }
            } else if (irot == 180.0) {
                // For a 180-degree item in a document at 90 or 270 degrees, the candidate moves
                // left by the real window height. Otherwise it moves left and up by the real
                // window size. For 90 or 270 degree text with resizable rotated annotations, it
                // instead moves left by the border width and up by the window height, and is
                // transposed.
                if (rotation == 90 || rotation == 270) {
                    rects[1] = new jiRectangle(rects[1].x - realWinSize.height, rects[1].y, rects[1].width, rects[1].height);

                } else if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)) {
                    if (trot != 270 && trot != 90) {
                        rects[1] = new jiRectangle(rects[1].x - realWinSize.width, rects[1].y - realWinSize.height, rects[1].width, rects[1].height);
                    } else {
                        rects[1] = new jiRectangle(rects[1].x - textModelItem.getTextBorderWidth(), rects[1].y - realWinSize.height, rects[1].height, rects[1].width);
                    }
                } else {
                    rects[1] = new jiRectangle(rects[1].x - realWinSize.width, rects[1].y - realWinSize.height, rects[1].width, rects[1].height);
                }
            } else if (irot == 270.0) {
                // For a 270-degree item in a document not at 90 or 270 degrees, the visible area
                // is transposed. With resizable rotated annotations, 0 or 180 degree text uses the
                // border size and other text angles keep the candidate as it is. Without that
                // option the candidate moves up by the real window width.
                if (rotation != 90 && rotation != 270) {
                    rects[0] = new jiRectangle(0L, 0L, (int) (clientSize.height * yFactor), (int) (clientSize.width * xFactor));
                    if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)) {
                        if (trot == 180 || trot == 0) {
                            rects[1] = new jiRectangle(rects[1].x, rects[1].y, textModelItem.getTextBorderWidth(), textModelItem.getTextBorderHeight());
                        } else {
                            rects[1] = new jiRectangle(rects[1].x, rects[1].y, rects[1].width, rects[1].height);
                        }
                    } else {
                        rects[1] = new jiRectangle(rects[1].x, rects[1].y - realWinSize.width, rects[1].width, rects[1].height);
                    }
                } else {
                    // In a document at 90 or 270 degrees, the candidate's x and y trade places,
                    // with the new x reduced by the real window height. The exception is 90 or 270
                    // degree text with resizable rotated annotations, which keeps the origin and
                    // takes the border size.
                    rects[0] = new jiRectangle(0L, 0L, (int) (clientSize.height * yFactor), (int) (clientSize.width * xFactor));

                    if (jiAbstractConfig.isSet(config, jiDocumentConfig.ALLOW_RESIZE_ROTATED_ANNOTATION)) {
                        if (trot != 270 && trot != 90) {
                            rects[1] = new jiRectangle(rects[1].y - realWinSize.height, rects[1].x, rects[1].width, rects[1].height);
                        } else {
                            rects[1] = new jiRectangle(rects[1].x, rects[1].y, textModelItem.getTextBorderWidth(), textModelItem.getTextBorderHeight());
                        }
                    } else {
                        rects[1] = new jiRectangle(rects[1].y - realWinSize.height, rects[1].x, rects[1].width, rects[1].height);
                    }
                }
            }

        }

    }

    /**
     * Sends the percentage as a decimal string in a PROGRESS event with helper as the source. It
     * does nothing without a listener. Example: row 5 of 20 is reported as "25".
     */
    public static final void showPercent(jiStatusListener listener, int percent, Object helper) {
        if (listener != null) {
            listener.statusChanged(new jiStatusEvent(helper, jiStatusEvent.PROGRESS, "" + percent));
        }
    }

    /**
     * Supplies the image only in paint mode, with forceLines set and no image passed in.
     * getTextImageOrModel calls it with a size value of 1024 * 1024, encoding 1 and no rebuild.
     */
    protected interface RamLineBytesFactory {

        /**
         * Creates the line image the text is rendered into.
         *
         * @param height height in pixels of the image
         * @param width width in pixels of the image
         * @return the constructed instance
         */
        public RamLineBytesInterface createRamLineBytes(int height, int width, long size, String config, boolean useCacheTile, int useEncoding, boolean rebuild);
    }
}
