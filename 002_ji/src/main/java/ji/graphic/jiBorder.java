/*
 * Keeps one border's style, insets, shade colors, join flags, origin offset and shadow width, and
 * uses them to paint the border, erase it or its interior, and report the rectangle left inside
 * it. Insets are derived from the style and shadow width in setDefaultInsets, which the
 * constructor, setBorderStyle and setShadowWidth all call, so values passed to setInsets last only
 * until the next of those calls. drawBorder fills any unset color from jiUtil2.getColors(username)
 * and records the style it drew, so a later switch to NONE erases the old border once. The
 * painting, clearing and area methods catch their own exceptions: they log them through
 * jiLogManager, except that getInsideArea returns an empty rectangle and drawBorder drops them.
 */
package ji.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import ji.util.jiUtil2;

import valritor.logging.jiLogManager;

/**
 * A class to encapsulate border information and painting.
 * <br>Note: This class does not extend any java.awt.* classes.
 */

public class jiBorder {
    /**
     * Style codes accepted by setBorderStyle, which checks the range 0 to 7, so adding a code
     * means widening that check as well as the style branches below.
     */
    public static final int NONE = 0;
    public static final int INSET = 1;
    public static final int RAISED = 2;
    public static final int ETCHED = 3;
    public static final int SHADOW = 4;
    public static final int SHADOWLOWERED = 5;
    public static final int SINGLE = 6;
    public static final int DOUBLE = 7;

    private int borderStyle = ETCHED;
    /**
     * Shared instance: getInsets returns this object itself, so a caller that edits the returned
     * Insets changes this border's insets, and setInsets writes into it rather than replacing it.
     */
    private Insets insets = new Insets(0, 0, 0, 0);
    /**
     * Null until set; while null, drawBorder takes the shade from jiUtil2.getColors(username) on
     * each call.
     */
    private Color darkShade;
    private Color lightShade;
    /**
     * The join flags are read only by the ETCHED branch of drawBorder.
     */
    private boolean joinTop = false;
    private boolean joinBottom = false;
    private boolean joinLeft = false;
    private boolean joinRight = false;
    /**
     * Thickness in pixels of the shadow strip for SHADOW and SHADOWLOWERED; it also feeds their
     * insets, inside areas and cleared strips.
     */
    private int shadowWidth = 3;
    /**
     * Origin offset added to every rectangle this class computes, paints or clears.
     */
    private int x = 0;
    private int y = 0;
    /**
     * Style painted by the last drawBorder call; it is -1 before any call, so the first draw with
     * NONE still clears.
     */
    private int lastBorder = -1;
    private Color borderColor = null;   // only used for single and double border

    /**
     * Default constructor
     */
    public jiBorder() {
        // The style is ETCHED here, so insets start at 2 on every side.
        setDefaultInsets();
    }

    public final void setInsets(Insets insets_) {
        // Copies the four values into the internal Insets; a null argument throws
        // NullPointerException, which is not caught here.
        setInsets(insets_.top, insets_.left, insets_.bottom, insets_.right);
    }

    public final void setBorderColor(Color color) {
      // used for single and double line borders
      borderColor = color;
    }

    public final void setInsets(int top, int left, int bottom, int right) {
        insets.top = top;
        insets.left = left;
        insets.bottom = bottom;
        insets.right = right;
    }

    public final Insets getInsets() {
        return insets;
    }

    /**
     * Sets the border style; values outside NONE..DOUBLE are ignored.
     */
    public final void setBorderStyle(int newBorderStyle) {
        // Even a valid code equal to the current style resets the insets to the defaults,
        // discarding any set through setInsets; an out-of-range code returns before that, leaving
        // style and insets as they were.
        if (newBorderStyle >= 0 && newBorderStyle <= 7) {
            borderStyle = newBorderStyle;
        } else return;
        setDefaultInsets();
    }

    /**
     * This method returns the value of the border constant
     */
    public final int getBorderStyle() {
        return borderStyle;
    }

    public final void setXY(int x_, int y_) {
        x = x_;
        y = y_;
    }

    /**
     * Uses the same formulas as getInsideArea on a given size; with x and y at 0 and size 100x40,
     * ETCHED gives (2, 2, 96, 36), SHADOW with shadowWidth 3 gives (1, 1, 95, 35), and
     * SHADOWLOWERED gives (2, 2, 95, 35) because 3 / 2 is 1 in integer division.
     */
    public final Rectangle getDrawArea(Dimension size) {

        // Fallback returned when the computation throws, as with a null size: a 10 by 10 rectangle
        // at 0,0.
        Rectangle area = new Rectangle(10, 10);
        try {
        if (borderStyle == jiBorder.ETCHED) {
            area = new Rectangle(x + 2, y + 2, size.width - 4, size.height - 4);
        } else if (borderStyle == jiBorder.SHADOW) {
            area = new Rectangle(x + 1, y + 1, size.width - 2 - shadowWidth,
                                 size.height - 2 - shadowWidth);
        } else if (borderStyle == jiBorder.SHADOWLOWERED) {
            area = new Rectangle(x + 1 + shadowWidth / 2, y + 1 + shadowWidth / 2,
                                 size.width - 2 - shadowWidth,
                                 size.height - 2 - shadowWidth);
        } else if (borderStyle == jiBorder.NONE) {
            area = new Rectangle(x, y, size.width, size.height);
        } else {
            area = new Rectangle(x + 1, y + 1, size.width - 2, size.height - 2);
        }
        } catch (Exception e) {
            jiLogManager.handleException("", e);
        }

        return area;
    }

    /**
     * Same geometry as getDrawArea, but taken from the component's current size; any failure, such
     * as a null component, yields an empty rectangle without logging.
     */
    public final Rectangle getInsideArea(Component c) {
        try {
            Dimension size = c.getSize();

            if (borderStyle == jiBorder.ETCHED) {
                return new Rectangle(x + 2, y + 2, size.width - 4, size.height - 4);
            } else if (borderStyle == jiBorder.SHADOW) {
                return new Rectangle(x + 1, y + 1, size.width - 2 - shadowWidth,
                                     size.height - 2 - shadowWidth);
            } else if (borderStyle == jiBorder.SHADOWLOWERED) {
                return new Rectangle(x + 1 + shadowWidth / 2, y + 1 + shadowWidth / 2,
                                     size.width - 2 - shadowWidth,
                                     size.height - 2 - shadowWidth);
            } else if (borderStyle == jiBorder.NONE) {
                return new Rectangle(x, y, size.width, size.height);
            } else {
                return new Rectangle(x + 1, y + 1, size.width - 2, size.height - 2);
            }
        } catch (Exception e) {
            return new Rectangle(0, 0, 0, 0);
        }
    }

    /**
     * Fills the area that getInsideArea would return with the component's background, then
     * restores the previous Graphics color; a null Graphics returns at once.
     */
    public final void clearInsideBorder(Component c, Graphics g) {
        if (g == null) return;
        try {
            Color saveColor = g.getColor();
            g.setColor(c.getBackground());
            Dimension size = c.getSize();
            if (borderStyle == jiBorder.ETCHED) {
                g.fillRect(x + 2, y + 2, size.width - 4, size.height - 4);
            } else if (borderStyle == jiBorder.SHADOW) {
                g.fillRect(x + 1, y + 1, size.width - 2 -
                           shadowWidth, size.height - 2 - shadowWidth);
            } else if (borderStyle == jiBorder.SHADOWLOWERED) {
                g.fillRect(x + 1 + shadowWidth / 2, y + 1 + shadowWidth / 2,
                           size.width - 2 - shadowWidth,
                           size.height - 2 - shadowWidth);
            } else if (borderStyle == jiBorder.NONE) {
                g.fillRect(x, y, size.width, size.height);
            } else {
                g.fillRect(x + 1, y + 1, size.width - 2, size.height - 2);
            }
            g.setColor(saveColor);
        } catch (Exception e) { jiLogManager.handleException("", e); }
    }

    /**
     * Fills the whole component area from the offset with its background; there is no null check
     * on g here, so a null Graphics ends up caught and logged.
     */
    public final void clearAll(Component c, Graphics g) {
        try {
           Color saveColor = g.getColor();
            g.setColor(c.getBackground());
            Dimension size = c.getSize();
            g.fillRect(x, y, size.width, size.height);
            g.setColor(saveColor);
        } catch (Exception e) { jiLogManager.handleException("", e); }
    }

    public final void clearBorder(Component c, Graphics g) {
        try {
            // Passes on the component's size and background; a null component is caught and logged
            // here.
            clearBorder(c.getSize(), c.getBackground(), g);
        } catch (Exception e) { jiLogManager.handleException("", e); }
    }

    /**
     * Paints four background strips over the border ring, each delta pixels thick (2, or
     * shadowWidth for the shadow styles), and leaves the Graphics color set to background. For
     * size 100x40 at 0,0 with delta 2, width and height become 99 and 39, giving top (0, 0, 99,
     * 2), left (0, 0, 3, 39), right (97, 0, 3, 40) and bottom (0, 37, 99, 3).
     */
    public final void clearBorder(Dimension size, Color background, Graphics g) {
        try {
            int width = size.width - 1;
            int height = size.height - 1;
            int delta = 2;
            if (borderStyle == jiBorder.SHADOW || borderStyle == jiBorder.SHADOWLOWERED) {
                delta = shadowWidth;
            }
            // A null Graphics is skipped silently rather than logged.
            if (g != null) {
                g.setColor(background);
                g.fillRect(x, y, width, delta);
                g.fillRect(x, y, delta + 1, height);
                g.fillRect(x + width - delta, y, delta + 1, height + 1);
                g.fillRect(x, y + height - delta, width, delta + 1);
            }
        } catch (Exception e) { jiLogManager.handleException("", e); }
    }

    /**
     * These methods are valid only for jiBorder.ETCHED.
     * Join means not leaving any space for that side of the border.
     * <br>e.g., When using setJoinTop() for a button within a toolbar.
     */
    public final void setJoinTop(boolean join) {
        // Only stored; the change shows at the next drawBorder call.
        joinTop = join;
    }

    public final boolean getJoinTop() {
        return joinTop;
    }

    public final void setJoinBottom(boolean join) {
        joinBottom = join;
    }

    public final boolean getJoinBottom() {
        return joinBottom;
    }

    public final void setJoinLeft(boolean join) {
        joinLeft = join;
    }

    public final boolean getJoinLeft() {
        return joinLeft;
    }

    public final void setJoinRight(boolean join) {
        joinRight = join;
    }

    public final boolean getJoinRight() {
        return joinRight;
    }

    /**
     * These methods allow users to set the darkShade and lightShade.
     */
    public final Color getDarkShade() {
        return darkShade;
    }

    public final void setDarkShade(Color newShade) {
        // Setting null brings back the jiUtil2 colors at the next draw; a non-null dark shade also
        // makes the shadow color derive from it through getShadow(darkShade_).
        darkShade = newShade;
    }

    public final Color getLightShade() {
        return lightShade;
    }

    public final void setLightShade(Color newShade) {
        lightShade = newShade;
    }

    /**
     * Paints the current style at the offset, using the size minus one as the far edge so lines
     * land on the last pixel column and row; a 100x40 size draws up to x + 99 and y + 39.
     */
    public final void drawBorder(String username, Dimension size, Color background,
                                 Graphics g) {
        try {
            int width = size.width - 1;
            int height = size.height - 1;
            Color darkShade_ = getDarkShade();
            Color borderColor_ = borderColor;
            Color lightShade_ = getLightShade();
            Color shadow = null;

            // An unset dark shade takes both itself and the shadow color from
            // jiUtil2.getColors(username); a set one uses those colors only to derive the shadow.
            if (darkShade_ == null) {
                darkShade_ = jiUtil2.getColors(username).getDarkBorder();
                shadow = jiUtil2.getColors(username).getShadow();
            } else {
                shadow = jiUtil2.getColors(username).getShadow(darkShade_);
            }
            // SINGLE and DOUBLE paint with borderColor, falling back to the resolved dark shade.
            if (borderColor_ == null) borderColor_ = darkShade_;

            if (lightShade_ == null) {
                lightShade_ = jiUtil2.getColors(username).getLightBorder();
            }
            switch (borderStyle) {
              case jiBorder.NONE :
                // Clears only when the previous draw used another style, so an existing border is
                // erased once when the style turns to NONE rather than on every repaint.
                if (lastBorder != borderStyle) clearBorder(size, background, g);
                break;
              case jiBorder.INSET :
                // Dark top and left edges with light right and bottom edges; RAISED below swaps
                // the two colors.
                g.setColor(darkShade_);
                g.drawLine(x, y, x + width - 1, y);
                g.drawLine(x, y, x, y + height - 1);
                g.setColor(lightShade_);
                g.drawLine(x + width, y, x + width, y + height);
                g.drawLine(x, y + height, x + width, y + height);
                break;
              case jiBorder.RAISED:
                g.setColor(lightShade_);
                g.drawLine(x, y, x + width - 1, y);
                g.drawLine(x, y, x, y + height - 1);
                g.setColor(darkShade_);
                g.drawLine(x + width, y, x + width, y + height);
                g.drawLine(x, y + height, x + width, y + height);
                break;
              case jiBorder.ETCHED:
                // Each edge is a pair of adjacent dark and light lines; the join flags move line
                // ends by one pixel or add single-pixel dots at the corners.
                g.setColor(darkShade_);
                g.drawLine(x, y, x + width - 1, y);
                g.setColor(lightShade_);
                if (joinLeft)
                    g.drawLine(x - 1, y + 1, x + width - 1, y + 1);
                else
                    g.drawLine(x, y + 1, x + width - 1, y + 1);
                if (joinTop)
                    g.drawLine(x + width, y, x + width, y);
                // With joinRight, the dark top line is redrawn one pixel longer, to x + width,
                // over the light pixel that joinTop placed there, so the order of these two steps
                // decides that pixel's color.
                if (joinRight) {
                    g.setColor(darkShade_);
                    g.drawLine(x, y, x + width, y);
                }
                g.setColor(darkShade_);
                if (joinLeft)
                    g.drawLine(x, y + 2, x, y + height - 1);
                else
                    g.drawLine(x, y + 1, x, y + height - 1);
                g.setColor(lightShade_);
                if (joinBottom)
                    g.drawLine(x + 1, y + 1, x + 1, y + height);
                if (joinTop)
                    g.drawLine(x + 1, y, x + 1, y + height - 1);
                else
                    g.drawLine(x + 1, y + 1, x + 1, y + height - 1);
                g.setColor(darkShade_);
                if (joinRight)
                    g.drawLine(x + width - 1, y + 2, x + width - 1,
                               y + height - 1);
                else
                    g.drawLine(x + width - 1, y + 1, x + width - 1,
                               y + height - 1);
                g.setColor(lightShade_);
                g.drawLine(x + width, y + 1, x + width, y + height - 1);
                g.setColor(lightShade_);
                if (joinLeft)
                    g.drawLine(x, y + height, x + width, y + height);
                else
                    g.drawLine(x + 1, y + height, x + width, y + height);
                if (joinBottom) {
                    g.setColor(darkShade_);
                    g.drawLine(x + width - 1, y + height, x + width - 1,
                               y + height);
                }

                g.setColor(darkShade_);
                // Inner dark bottom line: it runs full length to x + width with joinRight, starts
                // one pixel later at x + 2 with joinBottom alone, and otherwise runs from x + 1 to
                // x + width - 1.
                if (joinRight)
                    g.drawLine(x + 1, y + height - 1, x + width, y + height - 1);
                else if (joinBottom)
                    g.drawLine(x + 2, y + height - 1, x + width - 1,
                               y + height - 1);
                else
                    g.drawLine(x + 1, y + height - 1, x + width - 1,
                               y + height - 1);
                if (joinBottom)
                    g.drawLine(x, y + height, x, y + height);
                break;
              case jiBorder.SHADOW:
                g.setColor(darkShade_);
                // Outline shrunk by shadowWidth, then two shadow bars along its right and bottom.
                // For size 100x40 with shadowWidth 3, width 99 and height 39 give the outline
                // drawRect(0, 0, 96, 36), the right bar fillRect(97, 3, 3, 37) and the bottom bar
                // fillRect(3, 37, 96, 3).
                g.drawRect(x, y, width - shadowWidth, height - shadowWidth);

                g.setColor(shadow);
                g.fillRect(x + width - shadowWidth + 1, y + shadowWidth,
                           shadowWidth, height + 1 - shadowWidth);
                g.fillRect(x + shadowWidth, y + height - shadowWidth + 1,
                           width - shadowWidth, shadowWidth);
                break;
              case jiBorder.SHADOWLOWERED:
                // As for SHADOW, but the outline is moved right and down by shadowWidth / 2 in
                // integer division, which is 1 for width 3; the right bar's x and the bottom bar's
                // y include the same half offset.
                g.setColor(darkShade_);
                g.drawRect(x + shadowWidth / 2, y + shadowWidth / 2,
                           width - shadowWidth, height - shadowWidth);

                g.setColor(shadow);
                g.fillRect(x + width - shadowWidth + 1 + shadowWidth / 2,
                           y + shadowWidth,
                           shadowWidth, height + 1 - shadowWidth / 2);
                g.fillRect(x + shadowWidth,
                           y + height - shadowWidth + 1 + shadowWidth / 2,
                           width - shadowWidth, shadowWidth);
                break;
              case jiBorder.SINGLE:
                g.setColor(borderColor_);
                // drawRect covers width + 1 by height + 1 pixels, so with the size minus one this
                // outlines the full size exactly; DOUBLE adds a second outline one pixel inside.
                g.drawRect(x, y, width, height);
                break;
              case jiBorder.DOUBLE:
                g.setColor(borderColor_);
                g.drawRect(x, y, width, height);
                g.drawRect(x + 1, y + 1, width - 2, height - 2);
                break;
              default:

            }
        } catch (Throwable e) {}
        // Recorded even when painting threw, because the catch above swallows every Throwable
        // without logging it.
        lastBorder = borderStyle;
    }

    public final void setShadowWidth(int width) {
        // Recomputes the insets for every style, so custom insets are replaced even when the
        // current style has no shadow.
        shadowWidth = width;
        setDefaultInsets();
    }

    public final int getShadowWidth() {
        return shadowWidth;
    }

    private void setDefaultInsets() {
        int width = 0;

        // setInsets takes its arguments in the order top, left, bottom, right.
        switch (borderStyle) {
          case NONE:
            setInsets(0, 0, 0, 0);
            break;
          case INSET:
          case RAISED:
            setInsets(1, 1, 1, 1);
            break;
          case ETCHED:
            setInsets(2, 2, 2, 2);
            break;
          case SINGLE:
            setInsets(1, 1, 1, 1);
            break;
          case DOUBLE:
            setInsets(2, 2, 2, 2);
            break;
          case SHADOW:
            // The shadow sits only on the right and bottom: shadowWidth 3 gives insets of 1 on top
            // and left and 4 on bottom and right.
            width = 1 + getShadowWidth();
            setInsets(1, 1, width, width);
            break;
          case SHADOWLOWERED:
            // The outline is offset by half the shadow: width 3 gives 1 + 1 = 2 on top and left
            // and 1 + 1 + 1 = 3 on bottom and right.
            width = getShadowWidth();
            setInsets(1 + (width / 2), 1 + (width / 2), 1 + 1 + (width / 2),
                      1 + 1 + (width / 2));
            break;
          default:
            break;
        }
    }

}
