package ji.annotate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.graphic.jiGraphicsObject;
import ji.image.jiImageHandler;
import ji.image.jiImageHeader;
import ji.net.jiNetCache;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;

/**
 * Draws the annotations that are shown as images (text annotations and stamps, which the item
 * renders itself) and the text of notes, and resizes text boxes by their selection points. It
 * also keeps the state of the text edit bar of the annotation being drawn.
 */
public class jiAnnotateText {

    /** Smallest size of a text box side, in page pixels, when it is resized. */
    private static final int MIN_TEXT_SIZE = 20;

    private final String parentId;
    private final String userId;
    private final boolean userAdmin;
    private final jiImageHandler parent;
    private final boolean textEditable;

    /**
     * Volatile, so isBusy sees the latest value when it is read from another thread.
     */
    private volatile boolean busy = false;
    private boolean allowEditBar = true;
    private boolean editBarHidden = false;
    /** Id of the text annotation the edit bar belongs to, -1 when there is none. */
    private long editBarItemId = -1;
    /** Union of the screen areas drawn since the last clear, null when nothing was drawn. */
    private jiRectangle lastDrawRect = null;

    public jiAnnotateText(String parentId, String userId, boolean userAdmin, jiImageHandler parent,
            boolean isTextAnnotEditable) {
        this.parentId = parentId;
        this.userId = userId;
        this.userAdmin = userAdmin;
        this.parent = parent;
        this.textEditable = isTextAnnotEditable;
    }

    /**
     * Draws a text annotation or a stamp: the item renders its image at the display scale and
     * the image is drawn at the item's scaled, scrolled position.
     */
    public void drawImage(jiImageHeader header, jiGraphicsObject graph, jiAnnotationItem item,
            jiAnnotationParseHelper helper, jiStatusListener listener, jiNetCache cache, int page, jiAnnotate frame,
            String parentId, jiRectangle visRect, boolean printing, int flip, double scaleFactor, double scaledScale,
            int drawingAnnotation, long drawingAnnotationId, int fnSystem, boolean thumbnail, boolean generatingPage,
            boolean hideAnnotations, boolean allowHideAll, boolean invert, double printImageRatio, boolean clipCopy,
            int rotation, boolean semiTrans, boolean displayAll, int action) throws Exception {
        if (graph == null || item == null || frame == null) {
            return;
        }
        // Hidden annotations: with hiding of non-editable annotations allowed, only the ones the
        // user may edit stay visible.
        if (hideAnnotations && allowHideAll && !displayAll && !item.isCanEdit(userId, userAdmin)) {
            return;
        }
        // The flag is set only after the early returns, and the finally block always clears it,
        // even when rendering throws.
        busy = true;
        try {
            double imageScale = scaleFactor;
            if (printing && printImageRatio > 0) {
                imageScale *= printImageRatio;
            }
            Graphics g = graph.getGraphics();
            int bitLevel = frame.getPrintingBitLevel(g);
            Image img = item.getImage(page, helper, header, rotation, flip, invert, imageScale, listener, imageScale,
                    false, item.getFontType(), false, false, bitLevel, !printing || bitLevel > 1, rotation, flip,
                    null, null, frame);
            if (img == null) {
                return;
            }
            int iw = img.getWidth(null);
            int ih = img.getHeight(null);
            // An empty image leaves the item's earlier screen bounds and the draw area untouched.
            if (iw <= 0 || ih <= 0) {
                return;
            }
            jiRectangle r = frame.scaledRectangle(item.getRectangle(), item, header);
            r = frame.scrolledRectangle(r, graph, item);
            // The old transparency is restored in the finally block, so a failed draw cannot leave
            // later annotations semi-transparent.
            boolean oldTransparency = graph.hasTransparency();
            if (semiTrans) {
                graph.setTransparency(true);
            }
            try {
                graph.drawImage(img, (int) r.x, (int) r.y);
            } finally {
                graph.setTransparency(oldTransparency);
            }
            // The screen bounds come from the rendered image size, so hit testing matches what was
            // drawn.
            item.setItemScreenBounds(r.x, r.y, iw, ih);
            item.setActualImageRectangle(new Rectangle((int) r.x, (int) r.y, iw, ih));
            addDrawRect(new jiRectangle(r.x, r.y, iw, ih));

            // The edit bar follows the text annotation being drawn out by an editing user.
            boolean editing = drawingAnnotationId >= 0 && item.getId() == drawingAnnotationId;
            if (editing && textEditable && allowEditBar && !printing && !thumbnail && !generatingPage
                    && item.getDrawType() == ji.annotate.api.jiAnnotationItem.TEXT) {
                editBarItemId = item.getId();
            } else if (item.getId() == editBarItemId && !editing) {
                editBarItemId = -1;
            }
        } finally {
            busy = false;
        }
    }

    /**
     * Moves selection point i of a text box (0 top left, 1 top right, 2 bottom right, 3 bottom
     * left; 999 scales from the centre) by dx, dy screen pixels, kept inside the rendered page.
     */
    public void moveSelectionPoint(jiAnnotationItem ai, int i, int dx, int dy, int rotation, int flip,
            int renderWidth, int renderHeight) {
        if (ai == null) {
            return;
        }
        // At 90 or 270 degrees the screen axes run across the page rectangle, so the screen deltas
        // are swapped before they are applied to page coordinates.
        int viewRotation = jiUtil.getValidRotation(ai.getDisplayRotation() + ai.getRotation());
        if (viewRotation == 90 || viewRotation == 270) {
            int t = dx;
            dx = dy;
            dy = t;
        }
        if ((flip & 1) != 0) {
            dx = -dx;
        }
        if ((flip & 2) != 0) {
            dy = -dy;
        }
        jiRectangle r = ai.getRectangle();
        long x1 = r.x;
        long y1 = r.y;
        long x2 = r.x + r.width;
        long y2 = r.y + r.height;
        switch (i) {
        case 0:
            x1 += dx;
            y1 += dy;
            break;
        case 1:
            x2 += dx;
            y1 += dy;
            break;
        case 2:
            x2 += dx;
            y2 += dy;
            break;
        case 3:
            x1 += dx;
            y2 += dy;
            break;
        // Opposite edges move apart by dx and dy each, so the centre stays put and each side
        // changes by twice the delta. A box 100 wide with dx = 5 becomes 110 wide.
        case 999:
            x1 -= dx;
            x2 += dx;
            y1 -= dy;
            y2 += dy;
            break;
        default:
            return;
        }
        int maxW = renderWidth;
        int maxH = renderHeight;
        // The page bounds are swapped for the same rotations as the deltas, so both are in page
        // axes.
        if (viewRotation == 90 || viewRotation == 270) {
            maxW = renderHeight;
            maxH = renderWidth;
        }
        // Corners are clamped to 0..max only when a render size is known. A size of 0 or less
        // leaves that axis unclamped. With maxW = 800, an x2 dragged to 850 stays at 800.
        if (maxW > 0) {
            x1 = Math.max(0, Math.min(x1, maxW));
            x2 = Math.max(0, Math.min(x2, maxW));
        }
        if (maxH > 0) {
            y1 = Math.max(0, Math.min(y1, maxH));
            y2 = Math.max(0, Math.min(y2, maxH));
        }
        // A box narrower or shorter than MIN_TEXT_SIZE rejects the whole move and leaves the
        // rectangle as it was. A negative difference also fails this test, so dragging a corner
        // past the opposite one never turns the box inside out.
        if (x2 - x1 < MIN_TEXT_SIZE || y2 - y1 < MIN_TEXT_SIZE) {
            return;
        }
        ai.setRectangle(x1, y1, x2 - x1, y2 - y1);
        if (ai.isAllowTextRubberband()) {
            ai.textRubberBandWidth = x2 - x1;
            ai.textRubberBandHeight = y2 - y1;
        }
        ai.setResized(true);
        // The cached text image is cleared so the next draw renders at the new size.
        ai.clearTextImage();
    }

    /**
     * Writes the text of a note inside its drawn area, word-wrapped, inside the note border and
     * turned with the page.
     */
    public void drawNoteString(jiGraphicsObject go, jiAnnotationItem item, double scaleFactor, jiImageHeader iHeader,
            Component component, jiAnnotate frame, jiRectangle visRect, jiPolygon areaPolyDrawn, int noteBorderWidth,
            boolean printing, int rotation) {
        if (go == null || item == null || areaPolyDrawn == null) {
            return;
        }
        String text = item.getText();
        Graphics g0 = go.getGraphics();
        if (text == null || text.length() == 0 || g0 == null) {
            return;
        }
        Rectangle area = areaPolyDrawn.getBounds();
        int border = Math.max(noteBorderWidth, 1);
        // A copy is used so the rotation, clip, font and colour do not reach the caller's
        // graphics. It is disposed in the finally block, which also covers the early return.
        Graphics2D g = (Graphics2D) g0.create();
        try {
            int rot = jiUtil.getValidRotation(rotation);
            int width = area.width - 2 * border;
            int height = area.height - 2 * border;
            if (rot != 0) {
                AffineTransform t = new AffineTransform();
                t.rotate(Math.toRadians(rot), area.getCenterX(), area.getCenterY());
                g.transform(t);
                // After a quarter turn the text box has swapped sides around the same centre. An
                // area 200 x 100 centred at (150, 100) becomes x 100, y 0, 100 x 200, which the
                // rotation lays back over the note.
                if (rot == 90 || rot == 270) {
                    int cx = (int) area.getCenterX();
                    int cy = (int) area.getCenterY();
                    area = new Rectangle(cx - area.height / 2, cy - area.width / 2, area.height, area.width);
                    width = area.width - 2 * border;
                    height = area.height - 2 * border;
                }
            }
            // A border that uses up the whole area draws nothing and adds no draw area.
            if (width <= 0 || height <= 0) {
                return;
            }
            Shape oldClip = g.getClip();
            g.clipRect(area.x + border, area.y + border, width, height);
            Font base = item.getActualFont();
            if (base == null) {
                base = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
            }
            // The font follows the display scale, and a scale of 0 or less counts as 1. The size
            // is never below MINIMUM_FONT_HEIGHT: 12 at scale 0.5 gives 6, or the minimum if that
            // is larger.
            float size = (float) Math.max(ji.annotate.api.jiAnnotationItem.MINIMUM_FONT_HEIGHT,
                    base.getSize2D() * (scaleFactor > 0 ? scaleFactor : 1.0));
            g.setFont(base.deriveFont(size));
            g.setColor(textColourOn(item.getFillColor()));
            FontMetrics fm = g.getFontMetrics();
            int y = area.y + border + fm.getAscent();
            for (String line : wrap(text, fm, width)) {
                // Drawing stops once a line's top is below the inner bottom. A partly visible last
                // line is still drawn and clipped.
                if (y - fm.getAscent() > area.y + border + height) {
                    break;
                }
                g.drawString(line, area.x + border, y);
                y += fm.getHeight();
            }
            g.setClip(oldClip);
            Rectangle drawn = areaPolyDrawn.getBounds();
            // The draw area records the whole note outline, not just the inner text box.
            addDrawRect(new jiRectangle(drawn.x, drawn.y, drawn.width, drawn.height));
        } finally {
            g.dispose();
        }
    }

    /** Black on light notes, white on dark ones. */
    private static Color textColourOn(Color fill) {
        if (fill == null) {
            return Color.black;
        }
        // These are the BT.601 luma weights. Yellow (255, 255, 0) gives 225, so black text. Dark
        // blue (0, 0, 128) gives 14, so white text.
        int lum = (fill.getRed() * 299 + fill.getGreen() * 587 + fill.getBlue() * 114) / 1000;
        return lum < 128 ? Color.white : Color.black;
    }

    /** The text split at its line breaks and wrapped at word boundaries to the width. */
    private static List<String> wrap(String text, FontMetrics fm, int width) {
        List<String> out = new ArrayList<String>();
        // CRLF and lone CR both become LF. The -1 limit keeps trailing empty strings, so blank
        // lines and a final break give empty lines.
        for (String para : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            // Runs of spaces split into empty words and are joined back with single spaces, so the
            // spacing is kept.
            for (String word : para.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // The length check puts a word that is wider than the box on a line of its own,
                // unbroken; the clip cuts it off.
                if (line.length() > 0 && fm.stringWidth(candidate) > width) {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(candidate);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    private void addDrawRect(jiRectangle r) {
        if (lastDrawRect == null) {
            lastDrawRect = r;
        } else {
            lastDrawRect = lastDrawRect.combine(r);
        }
    }

    /** The screen area drawn since the last clear, or null. */
    public final jiRectangle getLastDrawRect() {
        // A new rectangle is returned, so callers cannot change the stored union.
        return lastDrawRect == null ? null : new jiRectangle(lastDrawRect);
    }

    public final void clearLastDrawRect() {
        lastDrawRect = null;
    }

    /** True while an annotation is being drawn. */
    public final boolean isBusy() {
        return busy;
    }

    public final void setAllowEditBar(boolean allow) {
        allowEditBar = allow;
        if (!allow) {
            editBarItemId = -1;
        }
    }

    /**
     * Hides (or shows again) the edit bar of the text annotation being edited.
     *
     * @return true when there was an edit bar, which is now hidden or shown as asked
     */
    public final boolean hideEditBar(boolean hide) {
        // This is the state before the call. Showing again does not bring back the bar's item; the
        // next drawImage sets it.
        boolean hadBar = editBarItemId >= 0 && allowEditBar;
        editBarHidden = hide;
        if (hide) {
            editBarItemId = -1;
        }
        return hadBar;
    }

    public final boolean isEditBarHidden() {
        return editBarHidden;
    }

    /**
     * The edit bar permission and the hidden flag are kept.
     */
    public void releaseResources() {
        lastDrawRect = null;
        editBarItemId = -1;
        busy = false;
    }
}
