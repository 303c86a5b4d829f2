/*
 * Static AWT painting helpers: they narrow or widen a Graphics clip, fill rectangles with a linear
 * colour gradient one line at a time (onto a Graphics or into an int pixel array), draw dotted
 * rectangle outlines, and free what an Image holds. The gradient fillers use one formula: step i
 * along the fade axis gets start + i*difference/delta per channel. Here delta is the rectangle's
 * extent, or the extent of a larger faded object when one is given. The methods keep no state.
 */
package ji.graphic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.ImageProducer;

import ji.render.jiRenderFile;
import ji.util.HasResources;

import valritor.logging.jiLogManager;

public class jiGraphicsUtils
{
	/** Add a clipping rectangle to the graphics auxiliary clipping rectangle
	 * @param g The graphics context
	 * @param r The clipping rectangle
	 */
	public static final void addClip(Graphics g, Rectangle r)
	{
		// A null Graphics is ignored. The new clip is r intersected with the current clip. If the
		// current clip is absent or has zero size, r replaces it. Example: current (0,0,100,100)
		// and r (50,50,100,100) give (50,50,50,50).
		if(g != null) {
			Rectangle old = g.getClipBounds();
			Rectangle n = new Rectangle(r);
			if(old != null && (old.width>0 || old.height>0))
				n = n.intersection(old);
			g.setClip(n.x, n.y, n.width, n.height);
		}
	}

	/** Extend the clipping region with some pixels
	 */
	public static final void extendClip(Graphics g, int dx, int dy)
	{
		if(g != null) {
			Rectangle r = g.getClipBounds();
			// getClipBounds gives null when no clip is set, and then nothing changes. Example:
			// (10,10,20,20) with dx=dy=2 becomes (8,8,24,24); negative values shrink the clip.
			if(r != null) {
				r.x -= dx;
				r.y -= dy;
				r.width += 2*dx;
				r.height += 2*dy;
				g.setClip(r.x, r.y, r.width, r.height);
			}
		}
	}

	/** Fill a faded rectangle on the g Graphic within the boundaries specified
	 * by rc parameter. The color of fade goes from cStart to cEnd.
	 * If vertical=true then the vertical fade is drawn, other - horizontal
	 */
	public static final void fillFadedRectangle(Graphics g, Rectangle rc, Color cStart, Color cEnd, boolean vertical)
	{
		fillFadedRectangle(g, rc, null, null, cStart, cEnd, vertical);
	}

	/**
	 * When dimFadedObjectDimension is given, it sets the full length of the fade, and
	 * ptFadedObjectStartPoint says where rc starts inside that object. Adjoining pieces painted
	 * separately therefore line up into one gradient. A missing colour paints nothing, and any
	 * exception is printed and swallowed.
	 */
	public static final void fillFadedRectangle(Graphics g, Rectangle rc,
		Dimension dimFadedObjectDimension, Point ptFadedObjectStartPoint,
		Color cStart, Color cEnd, boolean vertical)
	{
		try {
			if((cStart == null) || (cEnd == null))
				return;
			int r0 = cStart.getRed();
			int g0 = cStart.getGreen();
			int b0 = cStart.getBlue();
			int r1 = cEnd.getRed();
			int g1 = cEnd.getGreen();
			int b1 = cEnd.getBlue();
			int dr = r1-r0;
			int dg = g1-g0;
			int db = b1-b0;

			int x = rc.x;
			int y = rc.y;
			if(vertical) {
				int r = rc.x + rc.width;
				int b = rc.y + rc.height;
				int delta = b-y;
				int yStart = 0;
				if(dimFadedObjectDimension != null) {
					// A zero object height returns here, before any division by zero. A negative
					// start offset is treated as 0.
					delta = dimFadedObjectDimension.height;
					if(delta==0)
						return;
					if(ptFadedObjectStartPoint != null)
						yStart = ptFadedObjectStartPoint.y;
					if(yStart<0)
						yStart = 0;
				}
				for(int row = y;row<b; row++) {
					// i is the row's position within the whole faded object. Example: red runs
					// from 0 to 200 with delta 100 and yStart 50, so rc's first row gets
					// 0+50*200/100 = 100. colorRGBClip keeps the result within 0..255 when i
					// passes delta.
					int i = (row-y) + yStart;
					g.setColor(new Color(
						colorRGBClip(r0 + i*dr/delta),
						colorRGBClip(g0 + i*dg/delta),
						colorRGBClip(b0 + i*db/delta)));
					g.drawLine(x, row, r, row);
				}
			}
			else {
				int r = rc.x + rc.width;
				int b = rc.y + rc.height;
				int delta = r-x;
				int xStart = 0;
				if(dimFadedObjectDimension != null) {
					delta = dimFadedObjectDimension.width;
					if(delta==0)
						return;
					if(ptFadedObjectStartPoint != null)
						xStart = ptFadedObjectStartPoint.x;
					if(xStart<0)
						xStart = 0;
				}
				for(int col = x; col<r; col++) {
					int i = (col-x) + xStart;
					g.setColor(new Color(
						colorRGBClip(r0 + i*dr/delta),
						colorRGBClip(g0 + i*dg/delta),
						colorRGBClip(b0 + i*db/delta)));
					g.drawLine(col, y, col, b);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The geometry matches the plain fade. In the vertical case, the rows in rc's top half use a
	 * quarter of the colour difference and the rest use all of it, which leaves a visible step at
	 * the middle. The horizontal case is a plain fade. Null colours are not checked here; the
	 * resulting exception is printed.
	 */
	public static final void fillGlassRectangle(Graphics g, Rectangle rc,
		Dimension dimFadedObjectDimension, Point ptFadedObjectStartPoint,
		Color cStart, Color cEnd, boolean vertical)
	{
		try {
			int r0 = cStart.getRed();
			int g0 = cStart.getGreen();
			int b0 = cStart.getBlue();
			int r1 = cEnd.getRed();
			int g1 = cEnd.getGreen();
			int b1 = cEnd.getBlue();
			int dr = r1-r0;
			int dg = g1-g0;
			int db = b1-b0;

			int x = rc.x;
			int y = rc.y;
			if(vertical) {
				int r = rc.x + rc.width;
				int b = rc.y + rc.height;
				int delta = b-y;
				int yStart = 0;
				if(dimFadedObjectDimension != null) {
					delta = dimFadedObjectDimension.height;
					if(delta==0)
						return;
					if(ptFadedObjectStartPoint != null)
						yStart = ptFadedObjectStartPoint.y;
					if(yStart<0)
						yStart = 0;
				}
				Color cNew;
				// The upper half fades with a quarter of the color difference
				int iMid = (b-y)/2;
				int iRemainer = b - iMid;
				int dr4 = dr/4;
				int dg4 = dg/4;
				int db4 = db/4;
				int dr1 = dr;
				int dg1 = dg;
				int db1 = db;
				// The loop starts at row y, so only rows inside rc are painted.
				for(int row = y;row<b; row++) {
					int i = (row-y) + yStart;
					// The half boundary is counted from rc's top, while i includes yStart.
					// Example: with delta 100, dr 200 and i 40, a top-half row gets r0+40*50/100 =
					// r0+20.
					if(row - y < iMid)
						cNew = new Color(
							colorRGBClip(r0 + i*dr4/delta),
							colorRGBClip(g0 + i*dg4/delta),
							colorRGBClip(b0 + i*db4/delta));
					else
						cNew = new Color(
							colorRGBClip(r0 + i*dr1/delta),
							colorRGBClip(g0 + i*dg1/delta),
							colorRGBClip(b0 + i*db1/delta));
					g.setColor(cNew);
					g.drawLine(x, row, r, row);
				}
			}
			else {
				int r = rc.x + rc.width;
				int b = rc.y + rc.height;
				int delta = r-x;
				int xStart = 0;
				if(dimFadedObjectDimension != null) {
					delta = dimFadedObjectDimension.width;
					if(delta==0)
						return;
					if(ptFadedObjectStartPoint != null)
						xStart = ptFadedObjectStartPoint.x;
					if(xStart<0)
						xStart = 0;
				}
				for(int col = x; col<r; col++) {
					int i = (col-x) + xStart;
					g.setColor(new Color(
						colorRGBClip(r0 + i*dr/delta),
						colorRGBClip(g0 + i*dg/delta),
						colorRGBClip(b0 + i*db/delta)));
					g.drawLine(col, y, col, b);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps a channel to the 0..255 range that Color accepts, so -5 gives 0 and 300 gives 255.
	 */
	public static final int colorRGBClip(int i)
	{
		if(i<0)
			return 0;
		if(i>255)
			return 255;
		return i;
	}

	private static final void drawDashedHLine(Graphics g, int x0, int x1, int y, int interval)
	{
		int dx = interval;
		// Dashes are interval pixels long with one-pixel gaps, and the last dash is cut at x1.
		// With interval 1 each dash is a single pixel, so every second pixel is drawn.
		for(int x = x0; x <= x1; x += dx+1)
			g.drawLine(x, y, Math.min(x+dx-1, x1), y);
	}

	private static final void drawDashedVLine(Graphics g, int y0, int y1, int x, int interval)
	{
		int dy = interval;
		for(int y = y0; y <= y1; y += dy+1)
			g.drawLine(x, y, x, Math.min(y+dy-1, y1));
	}

	public static final void drawDashedRect(Graphics g, int x, int y, int dx, int dy)
	{
		drawDashedRect(g, x, y, dx, dy, 1);
	}

	public static final void drawDashedRect(Graphics g, int x, int y, int dx, int dy, int interval)
	{
		drawDashedHLine(g, x, x+dx, y, interval);
		drawDashedHLine(g, x, x+dx, y+dy, interval);
		drawDashedVLine(g, y, y+dy, x, interval);
		drawDashedVLine(g, y, y+dy, x+dx, interval);
	}

	public static void releaseImage(Image img)
	{
		// A BufferedImage whose tile (0,0) buffer implements HasResources releases that buffer. A
		// jiRenderFile producer releases its resources, and flush then drops cached image data. A
		// null image does nothing.
		if(img instanceof BufferedImage) {
			DataBuffer dataBuffer = ((BufferedImage)img).getTile(0, 0).getDataBuffer();
			if(dataBuffer instanceof HasResources)
				((HasResources)dataBuffer).releaseResources();
		}
		if(img != null) {
			ImageProducer producer = img.getSource();
			if(producer instanceof jiRenderFile)
				((jiRenderFile)producer).releaseResources();
		}
		if(img != null)
			img.flush();
	}

	/**
	 * Writes opaque ARGB pixels into a row-major array with row stride rc.width. rc.x and rc.y are
	 * the start column and row, and rc.width and rc.height are the end ones. Channels are not
	 * clamped. Example: black to white with y 0 and height 4 gives rows of grey 0, 63, 127 and
	 * 191.
	 */
	public static final void fillFadedRectangle(int[] tiIntTile, Rectangle rc, Color cStart, Color cEnd, boolean vertical)
	{
		try {
			int r0 = cStart.getRed();
			int g0 = cStart.getGreen();
			int b0 = cStart.getBlue();
			int r1 = cEnd.getRed();
			int g1 = cEnd.getGreen();
			int b1 = cEnd.getBlue();
			int dr = r1-r0;
			int dg = g1-g0;
			int db = b1-b0;

			int x = rc.x;
			int y = rc.y;

			if(vertical) {
				int rx = rc.width;
				int ry = rc.height;
				int delta = ry-y;
				for(int row = y;row<ry; row++) {
					int rOff = row * rc.width;
					int i = row - y;
					int c = 0xFF000000 | (r0 + i*dr/delta) << 16 | (g0 + i*dg/delta) << 8 | b0 + i*db/delta;
					for(int col = x; col<rx; col++) {
						tiIntTile[col + rOff] = c;
					}
				}
			}
			else {
				int rx = rc.width;
				int ry = rc.height;

				int delta = rx-x;
				for(int col = x; col<rx; col++) {
					int i = col - x;
					int c = 0xFF000000 | (r0 + i*dr/delta) << 16 | (g0 + i*dg/delta) << 8 | b0 + i*db/delta;
					for(int row = y;row<ry; row++) {
						tiIntTile[row * rc.width + col] = c;
					}
				}
			}
		}
		catch(Exception e) {
			jiLogManager.handleException(null, e);
		}
	}
}
