package com.renririx.wmf;

import com.renririx.util.api.MultiFormatImageDecoder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * A Windows metafile (WMF), drawn into an image: pens, brushes and fonts, lines, polygons,
 * rectangles, ellipses, arcs, text and device-independent bitmaps, in the window coordinates the
 * file sets up. The image size comes from the placeable header when there is one (at 96 pixels
 * per inch), else from the window extent.
 */
public class ImgWMF
{
    /**
     * A file starting with this key has a 22-byte placeable header, and the standard header
     * follows it. As a Java int literal, the key is negative.
     */
    private static final int PLACEABLE_KEY = 0x9AC6CDD7;
    /**
     * Neither side of the image exceeds this many pixels. Larger drawings are scaled down with
     * their aspect ratio kept.
     */
    private static final int MAX_SIDE = 2048;

    private final byte[] data;

    public ImgWMF(byte[] data)
    {
        this.data = data;
    }

    /**
     * Draws the metafile. Bitmaps in it are decoded with the given decoder when there is one,
     * else with ImageIO; imageId is handed to the decoder. Returns null for data that is not a
     * metafile.
     */
    public BufferedImage getImage(MultiFormatImageDecoder decoder, int imageId)
    {
        // Each call plays the data afresh with its own state, so calls share no objects, pens or
        // current point.
        Player p = new Player(decoder, imageId);
        return p.play();
    }

    private class Player
    {
        final MultiFormatImageDecoder decoder;
        final int imageId;
        int pos;
        /**
         * The window origin and extent are in logical units. An extent of 0 leaves drawing
         * unscaled.
         */
        int winOrgX, winOrgY, winExtX = 0, winExtY = 0;
        /**
         * The metafile's object table: a created object takes the lowest free slot, a deleted one
         * leaves null, and selection is by slot index.
         */
        final ArrayList<Object> objects = new ArrayList<Object>();
        Color penColor = Color.black;
        float penWidth = 1;
        boolean penNull;
        Color brushColor = Color.white;
        boolean brushNull;
        Font font = new Font("SansSerif", Font.PLAIN, 12);
        Color textColor = Color.black;
        int textAlign;
        boolean windingFill;
        double curX, curY;
        Graphics2D g;
        BufferedImage image;

        Player(MultiFormatImageDecoder decoder, int imageId)
        {
            this.decoder = decoder;
            this.imageId = imageId;
        }

        int u16(int p)
        {
            return (data[p] & 0xFF) | ((data[p + 1] & 0xFF) << 8);
        }

        int s16(int p)
        {
            return (short)u16(p);
        }

        int s32(int p)
        {
            // The high half is shifted into the sign bit, so a value with its top bit set becomes
            // a negative int, which the placeable key comparison depends on.
            return u16(p) | (u16(p + 2) << 16);
        }

        BufferedImage play()
        {
            if (data == null || data.length < 18)
                return null;
            int width = 0, height = 0;
            int start = 0;
            // The bounding box sits at offsets 6 to 13 and units per inch at 14; a zero unit count
            // is taken as 1440. Example: a 2880 by 1440 box at 1440 units per inch gives 192 by 96
            // pixels.
            if (s32(0) == PLACEABLE_KEY && data.length >= 40)
            {
                int left = s16(6), top = s16(8), right = s16(10), bottom = s16(12);
                int inch = u16(14);
                if (inch <= 0)
                    inch = 1440;
                winOrgX = left;
                winOrgY = top;
                winExtX = right - left;
                winExtY = bottom - top;
                width = (int)Math.round(Math.abs(winExtX) * 96.0 / inch);
                height = (int)Math.round(Math.abs(winExtY) * 96.0 / inch);
                start = 22;
            }
            // The standard header's size, in 16-bit words, must be 9 (18 bytes), and records begin
            // right after it.
            int headerWords = u16(start + 2);
            if (headerWords != 9)
                return null;
            pos = start + 18;
            // Without a usable box, the last window extent found in the records gives the size, at
            // one pixel per logical unit.
            if (width <= 0 || height <= 0)
            {
                scanWindow();
                width = Math.abs(winExtX);
                height = Math.abs(winExtY);
            }
            if (width <= 0 || height <= 0)
                return null;
            // Drawings are never enlarged. Example: 4096 by 1024 scales by 0.5 to 2048 by 512, and
            // each side stays at least 1.
            double scale = Math.min(1.0, (double)MAX_SIDE / Math.max(width, height));
            width = Math.max(1, (int)(width * scale));
            height = Math.max(1, (int)(height * scale));
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A record reading past the data throws. Drawing stops there, the partial image is
            // returned, and the graphics context is released either way.
            try
            {
                run(start + 18, width, height);
            }
            catch (RuntimeException e)
            {
                // a damaged record ends the drawing; what was drawn stays
            }
            finally
            {
                g.dispose();
            }
            return image;
        }

        /** Finds the window extent when there is no placeable header. */
        void scanWindow()
        {
            // Each record's size, in 16-bit words, comes first. A size below 3 or function number
            // 0 ends the scan, and later origin or extent records overwrite earlier ones.
            int p = pos;
            while (p + 6 <= data.length)
            {
                int size = s32(p);
                int fn = u16(p + 4);
                if (size < 3 || fn == 0)
                    break;
                if (fn == 0x020C && p + 10 <= data.length)
                {
                    winExtY = s16(p + 6);
                    winExtX = s16(p + 8);
                }
                else if (fn == 0x020B && p + 10 <= data.length)
                {
                    winOrgY = s16(p + 6);
                    winOrgX = s16(p + 8);
                }
                p += size * 2;
            }
        }

        /**
         * Maps the window onto the image: the window origin lands at pixel 0,0 and the extent
         * fills the image. Example: an extent of 1000 by 500 on a 200 by 100 image scales by 0.2.
         * A negative extent flips that axis.
         */
        void setTransform(int width, int height)
        {
            AffineTransform t = new AffineTransform();
            if (winExtX != 0 && winExtY != 0)
            {
                t.scale((double)width / winExtX, (double)height / winExtY);
                t.translate(-winOrgX, -winOrgY);
            }
            g.setTransform(t);
        }

        void run(int p, int width, int height)
        {
            setTransform(width, height);
            // Only pen, brush, font and text colour are pushed; a restore with nothing saved is
            // ignored.
            ArrayList<Object[]> saved = new ArrayList<Object[]>();
            while (p + 6 <= data.length)
            {
                int size = s32(p);
                int fn = u16(p + 4);
                // A size below 3 words cannot hold the 6-byte record header, so it ends the walk,
                // as does function 0.
                if (size < 3 || fn == 0)
                    break;
                int a = p + 6;
                switch (fn)
                {
                    // Window records give y before x. Each change rebuilds the transform at once
                    // so that later records use it.
                    case 0x020B: winOrgY = s16(a); winOrgX = s16(a + 2); setTransform(width, height); break;
                    case 0x020C: winExtY = s16(a); winExtX = s16(a + 2); setTransform(width, height); break;
                    case 0x02FA: // CREATEPENINDIRECT: style, width (point), colour
                        add(new Object[] { "pen", Integer.valueOf(u16(a)), Integer.valueOf(s16(a + 2)), color(a + 6) });
                        break;
                    case 0x02FC: // CREATEBRUSHINDIRECT: style, colour, hatch
                        add(new Object[] { "brush", Integer.valueOf(u16(a)), color(a + 2) });
                        break;
                    case 0x02FB: // CREATEFONTINDIRECT
                        add(new Object[] { "font", makeFont(a, size * 2 - 6) });
                        break;
                    // These records also create objects. A placeholder keeps the slot numbers in
                    // step with the file, though selecting one changes nothing.
                    case 0x00F7: case 0x01F9: case 0x06FF: case 0x0142: case 0x01FA:
                        add(new Object[] { "other" });
                        break;
                    case 0x012D: select(u16(a)); break;
                    // A deleted slot is reused by the next created object. An index past the table
                    // is ignored.
                    case 0x01F0: { int i = u16(a); if (i < objects.size()) objects.set(i, null); break; }
                    case 0x0209: textColor = color(a); break;
                    case 0x012E: textAlign = u16(a); break;
                    // Mode 2 selects non-zero winding and anything else even-odd, for paths built
                    // afterwards.
                    case 0x0106: windingFill = u16(a) == 2; break;
                    case 0x001E: saved.add(new Object[] { penColor, Float.valueOf(penWidth), Boolean.valueOf(penNull), brushColor, Boolean.valueOf(brushNull), font, textColor }); break;
                    case 0x0127:
                        if (!saved.isEmpty())
                        {
                            Object[] s = saved.remove(saved.size() - 1);
                            penColor = (Color)s[0]; penWidth = ((Float)s[1]).floatValue(); penNull = ((Boolean)s[2]).booleanValue();
                            brushColor = (Color)s[3]; brushNull = ((Boolean)s[4]).booleanValue(); font = (Font)s[5]; textColor = (Color)s[6];
                        }
                        break;
                    case 0x0214: curY = s16(a); curX = s16(a + 2); break;
                    case 0x0213:
                    {
                        double y = s16(a), x = s16(a + 2);
                        GeneralPath gp = new GeneralPath();
                        gp.moveTo(curX, curY);
                        gp.lineTo(x, y);
                        stroke(gp);
                        curX = x;
                        curY = y;
                        break;
                    }
                    case 0x0325: stroke(poly(a + 2, u16(a), false)); break;
                    case 0x0324: fillAndStroke(poly(a + 2, u16(a), true)); break;
                    // A polygon count comes first, then each polygon's point count, then all the
                    // points, 4 bytes each. Example: polygons of 3 and 4 points start at a + 6 and
                    // a + 18.
                    case 0x0538:
                    {
                        int n = u16(a);
                        GeneralPath gp = new GeneralPath(windingFill ? GeneralPath.WIND_NON_ZERO : GeneralPath.WIND_EVEN_ODD);
                        int q = a + 2 + 2 * n;
                        for (int i = 0; i < n; i++)
                        {
                            int count = u16(a + 2 + 2 * i);
                            gp.append(poly(q, count, true), false);
                            q += 4 * count;
                        }
                        fillAndStroke(gp);
                        break;
                    }
                    case 0x041B: fillAndStroke(rect(a)); break;
                    case 0x0418:
                    {
                        Rectangle2D r = rect(a);
                        fillAndStroke(new Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
                        break;
                    }
                    case 0x061C:
                    {
                        double h = s16(a), w = s16(a + 2);
                        Rectangle2D r = rect(a + 4);
                        fillAndStroke(new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), w, h));
                        break;
                    }
                    case 0x0817: case 0x081A: case 0x0830: arc(fn, a); break;
                    case 0x0521:
                    {
                        int len = u16(a);
                        String s = ansi(a + 2, len);
                        // The string bytes are padded to an even count, then y comes before x; for
                        // example, length 5 puts y at a + 8.
                        int q = a + 2 + ((len + 1) & ~1);
                        text(s, s16(q + 2), s16(q));
                        break;
                    }
                    case 0x0A32:
                    {
                        int y = s16(a), x = s16(a + 2), len = u16(a + 4), opts = u16(a + 6);
                        // When option bit 0x2 or 0x4 is set, 8 more bytes precede the string.
                        int q = a + 8 + (((opts & 0x6) != 0) ? 8 : 0);
                        text(ansi(q, len), x, y);
                        break;
                    }
                    case 0x0F43: // STRETCHDIB: rop, usage, src h, w, y, x, dest h, w, y, x, DIB
                        // The DIB length is the record's byte size less the 6-byte record header
                        // and the 22 bytes of fixed arguments.
                        bitmap(a + 22, size * 2 - 28, s16(a + 20), s16(a + 18), s16(a + 16), s16(a + 14));
                        break;
                    case 0x0B41: // DIBSTRETCHBLT: rop, src h, w, y, x, dest h, w, y, x, DIB
                        // A record no longer than its fixed arguments carries no bitmap and is
                        // skipped.
                        if (size * 2 - 6 > 20)
                            bitmap(a + 20, size * 2 - 26, s16(a + 18), s16(a + 16), s16(a + 14), s16(a + 12));
                        break;
                    case 0x0940: // DIBBITBLT: rop, src y, x, dest h, w, y, x, DIB
                        if (size * 2 - 6 > 18)
                            bitmap(a + 16, size * 2 - 22, s16(a + 14), s16(a + 12), s16(a + 10), s16(a + 8));
                        break;
                    default:
                        break;
                }
                // Every record, known or not, is skipped by its size in words.
                p += size * 2;
            }
        }

        void add(Object obj)
        {
            for (int i = 0; i < objects.size(); i++)
            {
                if (objects.get(i) == null)
                {
                    objects.set(i, obj);
                    return;
                }
            }
            objects.add(obj);
        }

        void select(int index)
        {
            if (index >= objects.size() || objects.get(index) == null)
                return;
            Object[] o = (Object[])objects.get(index);
            if ("pen".equals(o[0]))
            {
                // Pen style 5 draws nothing. Widths below 1 become 1 logical unit, so a zero-width
                // pen still shows.
                penNull = ((Integer)o[1]).intValue() == 5;
                penWidth = Math.max(1, ((Integer)o[2]).intValue());
                penColor = (Color)o[3];
            }
            else if ("brush".equals(o[0]))
            {
                // Brush style 1 fills nothing.
                brushNull = ((Integer)o[1]).intValue() == 1;
                brushColor = (Color)o[2];
            }
            else if ("font".equals(o[0]))
                font = (Font)o[1];
        }

        Color color(int p)
        {
            // Colours are stored red, green, blue; the fourth byte is not read.
            return new Color(data[p] & 0xFF, data[p + 1] & 0xFF, data[p + 2] & 0xFF);
        }

        Font makeFont(int a, int len)
        {
            // A negative height counts by its magnitude, and a weight of 600 or more is bold. The
            // face is at most 32 bytes from offset 18, cut at the first zero; an empty face falls
            // back to SansSerif.
            int height = Math.abs(s16(a));
            int weight = s16(a + 8);
            boolean italic = data[a + 10] != 0;
            String face = ansi(a + 18, Math.max(0, Math.min(32, len - 18)));
            int nul = face.indexOf('\0');
            if (nul >= 0)
                face = face.substring(0, nul);
            int style = (weight >= 600 ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : 0);
            return new Font(face.length() > 0 ? face : "SansSerif", style, Math.max(1, height));
        }

        String ansi(int p, int len)
        {
            StringBuilder sb = new StringBuilder();
            // Each byte maps to the char of the same value, 0 to 255. Reading stops at the end of
            // the data.
            for (int i = 0; i < len && p + i < data.length; i++)
                sb.append((char)(data[p + i] & 0xFF));
            return sb.toString();
        }

        GeneralPath poly(int p, int count, boolean close)
        {
            GeneralPath gp = new GeneralPath(windingFill ? GeneralPath.WIND_NON_ZERO : GeneralPath.WIND_EVEN_ODD);
            for (int i = 0; i < count; i++)
            {
                double x = s16(p + 4 * i), y = s16(p + 4 * i + 2);
                if (i == 0)
                    gp.moveTo(x, y);
                else
                    gp.lineTo(x, y);
            }
            if (close && count > 0)
                gp.closePath();
            return gp;
        }

        Rectangle2D rect(int a)
        {
            // Rectangles are stored bottom, right, top, left. min and abs accept the corners in
            // either order; for example, left 10 and right 4 give x 4 and width 6.
            double bottom = s16(a), right = s16(a + 2), top = s16(a + 4), left = s16(a + 6);
            return new Rectangle2D.Double(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
        }

        void arc(int fn, int a)
        {
            double yEnd = s16(a), xEnd = s16(a + 2), yStart = s16(a + 4), xStart = s16(a + 6);
            Rectangle2D r = rect(a + 8);
            double cx = r.getCenterX(), cy = r.getCenterY();
            // Angles are measured from the centre with y negated, as Arc2D expects. An extent of 0
            // or less gets 360 added, so equal points draw the full ellipse. Example: a start at
            // 90 and an end at 0 give -90, which becomes 270.
            double start = Math.toDegrees(Math.atan2(cy - yStart, xStart - cx));
            double end = Math.toDegrees(Math.atan2(cy - yEnd, xEnd - cx));
            double extent = end - start;
            if (extent <= 0)
                extent += 360;
            int type = fn == 0x081A ? Arc2D.PIE : fn == 0x0830 ? Arc2D.CHORD : Arc2D.OPEN;
            Arc2D.Double arc = new Arc2D.Double(r, start, extent, type);
            if (type == Arc2D.OPEN)
                stroke(arc);
            else
                fillAndStroke(arc);
        }

        void stroke(Shape s)
        {
            // The pen width is in logical units, so it scales with the drawing.
            if (penNull)
                return;
            g.setColor(penColor);
            g.setStroke(new BasicStroke(penWidth));
            g.draw(s);
        }

        void fillAndStroke(Shape s)
        {
            // The fill is drawn first so that the outline stays on top.
            if (!brushNull)
            {
                g.setColor(brushColor);
                g.fill(s);
            }
            stroke(s);
        }

        void text(String s, double x, double y)
        {
            if (s.length() == 0)
                return;
            g.setFont(font);
            g.setColor(textColor);
            float drawX = (float)x;
            // TA_CENTER 6, TA_RIGHT 2; TA_BASELINE 24 draws at the baseline, otherwise y is the top
            int w = g.getFontMetrics().stringWidth(s);
            // Centre is tested first, since its bits include the right bit.
            if ((textAlign & 6) == 6)
                drawX -= w / 2f;
            else if ((textAlign & 2) == 2)
                drawX -= w;
            float drawY = (float)y;
            if ((textAlign & 24) != 24)
                drawY += g.getFontMetrics().getAscent();
            g.drawString(s, drawX, drawY);
        }

        void bitmap(int p, int len, int destX, int destY, int destW, int destH)
        {
            // Bitmaps of 40 bytes or less, or ones running past the metafile's end, are not drawn.
            if (len <= 40 || p + len > data.length)
                return;
            BufferedImage img = decodeDib(p, len);
            if (img != null)
                g.drawImage(img, destX, destY, destW, destH, null);
        }

        BufferedImage decodeDib(int p, int len)
        {
            // a DIB becomes a BMP file by putting the 14-byte file header in front of it
            int headerSize = s32(p);
            int bitCount = u16(p + 14);
            // The table has clrUsed entries, or 2^bitCount when clrUsed is 0 and the depth is 8 or
            // less; compression 3 with a 40-byte header gives three entries. Example: an 8-bit DIB
            // with a 40-byte header gives an offset of 14 + 40 + 256 * 4 = 1078.
            int clrUsed = headerSize >= 36 ? s32(p + 32) : 0;
            int colours = clrUsed != 0 ? clrUsed : (bitCount <= 8 ? 1 << bitCount : 0);
            int compression = headerSize >= 20 ? s32(p + 16) : 0;
            if (compression == 3 && headerSize == 40)
                colours = 3;
            int offset = 14 + headerSize + colours * 4;
            byte[] bmp = new byte[14 + len];
            bmp[0] = 'B';
            bmp[1] = 'M';
            put32(bmp, 2, bmp.length);
            put32(bmp, 10, offset);
            System.arraycopy(data, p, bmp, 14, len);
            try
            {
                // The decoder is tried first. A null result or any exception falls back to
                // ImageIO, and an ImageIO failure gives null, so the bitmap is skipped.
                if (decoder != null)
                {
                    BufferedImage img = decoder.getBufferedImage(new ByteArrayInputStream(bmp), imageId, MultiFormatImageDecoder.IMAGE_MIME_TYPE_BMP, null);
                    if (img != null)
                        return img;
                }
            }
            catch (Exception e)
            {
                // fall back to ImageIO
            }
            try
            {
                return ImageIO.read(new ByteArrayInputStream(bmp));
            }
            catch (Exception e)
            {
                return null;
            }
        }

        void put32(byte[] b, int p, int v)
        {
            b[p] = (byte)v;
            b[p + 1] = (byte)(v >> 8);
            b[p + 2] = (byte)(v >> 16);
            b[p + 3] = (byte)(v >> 24);
        }
    }
}
