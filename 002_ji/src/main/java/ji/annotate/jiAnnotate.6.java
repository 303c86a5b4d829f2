package ji.annotate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import ji.awt.jiKeyEnumeration;
import ji.awt.jiPoint;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.graphic.jiGraphicsObject;
import ji.image.jiImageHeader;
import ji.render.jiImage;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiAnnotate
	{
	private final jiAnnotateText textAnnotation;
	private final String 		 userId;

	private int					 rotation;

	private jiImageHeader	   ih;

	private double					scaledScale;
	private int					  scaledFlip;
	private int					  scaledRotation;
	private int					  scaledPage;
	private int					  scaledImageWidth;
	private int					  scaledImageHeight;

	private long					 scrolledX;
	private long					 scrolledY;

	private final String 		 parentId;

	private boolean				   thumbnail;

	private boolean				   generatingPage;

	private double					   printImageRatio = 1.0;

	private final jiPolygon scrolledPolygon(jiPolygon p, jiGraphicsObject go)
		{
		return scrolledPolygon(p, go.getGraphics());
		}

	private final jiPolygon scrolledPolygon(jiPolygon p, Graphics g)
		{
		// A null input gives an empty polygon.
		jiPolygon r = new jiPolygon();
		if (p != null)
			{
			int max = p.getNumPoints();

			for (int i = 0; i < max; i++)
				{
				r.addPoint(scrolledPoint(p.getPoint(i), g));
				}
			}
		return r;
		}

	/**
	 * In thumbnails the length is rescaled to the header size, using the width ratio, or the
	 * height ratio only when the widths match. Example: 100 * 0.5 = 50, and with a page width of
	 * 2000 and a header width of 200 this gives 50*200/2000 = 5. Multiplying before dividing keeps
	 * precision.
	 */
	public final long scaledLength(long l, jiAnnotationItem item, jiImageHeader header)
		{
		long r = (long) (l * scaledScale);
		Dimension d = null;

		if (thumbnail)
			{
			if (item != null)
				{
				d = item.getPageSize();
				}
			if (d != null && header != null)
				{
				if (d.width != header.getWidth())
					{
					r = r * header.getWidth() / d.width;
					}
				else
					{
					if (d.height != header.getHeight())
						{
						r = r * header.getHeight() / d.height;
						}
					}
				}
			}
		return r;
		}

	public final void setScaledPosition(jiStatusListener listener, jiAnnotationItem item,
																 double scale, int rotation,
																 int flip, int cPage, jiImageHeader header, jiDocument doc) throws Exception
		{
		if (isNewScaledPositions(scale, rotation, flip, cPage, header) || item.isMoved())
			{
			setScaledPosition(listener, item, header, doc);
			}
		}

	protected final void setScaledPosition(jiStatusListener listener, jiAnnotationItem item,
	 																			jiImageHeader header, jiAnnotationParseHelper helper) throws Exception
		{
		jiImageHeader[] headers;
		if (item != null && item.isEnabled() && (item.getPageNumber(scaledPage) == scaledPage))
			{
			// The index is valid only when scaledPage is at least 1. isNewScaledPositions clamps
			// it to at least 1 when it updates it.
			headers = new jiImageHeader[scaledPage];
			headers[scaledPage - 1] = header;
			item.finishParse(new AnnotationParserHelperImageHeaderDelegate(helper, headers), listener, scaledPage, userId);
			}
		}

	public final void setScrollPosition(long x, long y)
		{
		scrolledX = x;
		scrolledY = y;
		}

	public final void setScaledPositions(jiStatusListener listener, jiAnnotations list,
	 																		double scale, int rotation,
																			int flip, int cPage, jiImageHeader header, jiAnnotationParseHelper helper)
		{
		// Any exception is printed and swallowed. Items after the failing one in the enumeration
		// are not positioned.
		try
			{
			jiKeyEnumeration keys;

			if (list != null && header != null && isNewScaledPositions(scale,
																																 rotation,
																																 flip,
																																 cPage,
																																 header) && (list.getCount() > 0))
				{
				// set relative positions of the annotations...
				keys = list.getKeys();
				while (keys.hasMoreElements())
					{
					setScaledPosition(listener,
													 (jiAnnotationItem) list.getAnnotation(keys.nextElement()),
													 header,
													 helper);
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	public final boolean isNewScaledPositions(double scale, int rotation, int flip, int cPage,
	 																				 jiImageHeader header)
		{
		int sw, sh;
		boolean isNew;

		isNew = false;
		try
			{
			if (header != null)
				{
				// Along the axis with the higher resolution, the larger of the render size and the
				// image size is used.
				if (header.getXResolution() >= header.getYResolution())
					{
					sh = Math.max(header.renderHeight, header.getHeight());
					sw = header.getWidth();
					}
				else
					{
					sh = header.getHeight();
					sw = Math.max(header.renderWidth, header.getWidth());
					}
				if (scaledScale != scale
				 || scaledRotation != rotation
				 || scaledFlip != flip
				 || scaledPage != cPage
				 || scaledImageWidth != sw
				 || scaledImageHeight != sh)
					{
					isNew = true;
					scaledScale = scale;
					scaledRotation = rotation;
					scaledFlip = flip;
					scaledPage = Math.max(cPage, 1);
					scaledImageWidth = sw;
					scaledImageHeight = sh;
					}
				}
			}
		catch (Exception e)
			{
			jiLogManager.handleException(parentId, e);
			}
		return true;
		}

	public static final Color translateColor(jiAnnotationItem item, boolean clear, jiAnnotationParseHelper helper, int shade, boolean darken)
		{
		return jiAnnotationDefaultUtils.translateColorShade(item.getColor(), clear || item.isTransparent(), shade, darken);
		}

	public static final Color translateFillColor(jiAnnotationItem item, boolean clear, jiAnnotationParseHelper helper, int shade, boolean darken)
		{
		// When clear is set, the fill becomes the configured transparent redaction color, so
		// helper must be non-null in that case.
		Color returnColor = item.getFillColor();
		if (clear)
			{
			returnColor = helper.getDocumentConfig().getColor(jiDocumentConfig.TRANSPARENT_REDACTION_COLOR);
			}
		return jiAnnotationDefaultUtils.translateColorShade(returnColor, clear || item.isTransparent(), shade, darken);
		}

	public final void setPrintImageRatio(double printImageRatio)
		{
		this.printImageRatio = printImageRatio;
		}

	protected final int getPrintingBitLevel(Graphics g)
		{
		// This is the default when g is not a jiImage.
		int bits = 24;
		if (g != null
		 && g instanceof jiImage)
			{
			bits = ((jiImage) g).getPrintingBitLevel();
			}
		return bits;
		}

	public final void clearLastDrawRect()
		{
		if (textAnnotation != null)
			{
			textAnnotation.clearLastDrawRect();
			}
		}

	private final void drawRectangle(jiImageHeader header, jiGraphicsObject go,
																			 jiAnnotationItem item, jiAnnotationParseHelper helper,
																			 jiStatusListener listener,
																			 boolean printing) throws Exception
		{
		jiPolygon coords;
		jiRectangle bounds;
		boolean fill;
		int lw;

		// Visibility is switched off only while a page is being generated, and never for
		// thumbnails.
		if (isShapeVisible(item.getRectangle(), item, go, header))
			{
			if (!thumbnail)
				{
				item.setNowVisible(true);
				}
			coords = getScrollAnnotationCoordinates(go, item);
			bounds = new jiRectangle();
			lw = scaledLineSize(item, header, helper);
			fill = item.isFilled();

			drawFinalPolygon(go, coords, item, item.isCloseLoop(),
											 fill, helper, lw, false, bounds, null, 0, printing, printing);

			item.setBoundingBox(bounds);
			}
		else
			{
			if (generatingPage && !thumbnail)
				{
				item.setNowVisible(false);
				}
			}
		}

	public final int scaledLineSize(jiAnnotationItem item, jiImageHeader header, double scale, boolean print, jiAnnotationParseHelper helper)
		{
		double imageScale;
		imageScale = scaleNonImagePageSize(item, header, helper.isSeparateThumbnails(), helper);
		// The result is truncated. For example, a width of 3 at scale 0.25 and image scale 1.0
		// gives 0.
		return (int) (item.getLineWidth() * imageScale * scale);
		}

  private jiPolygon getScrollAnnotationCoordinates(jiGraphicsObject go, jiAnnotationItem item)
    {
    jiRectangle r;
		jiPoint ul, ur, br, bl; // upper right, lower left etc.
    jiPolygon c;
		int nr = jiUtil.getValidRotation(rotation + item.getRotation());

		r = item.getRectangle();
		r = scaledRectangle(r, item, ih);
		r = scrolledRectangle(r, go, item);

		c = new jiPolygon();

		ul = new jiPoint(r.x, r.y);
		ur = new jiPoint(r.x + r.width, r.y);
		br = new jiPoint(r.x + r.width, r.y + r.height);
		bl = new jiPoint(r.x, r.y + r.height);

		// Rotating the rectangle shifts which corner comes first, keeping the clockwise order. Any
		// rotation other than 90, 180 or 270 uses the unrotated order.
		switch (nr)
			{
			case 90:
				{
				c.addPoint(ur);
				c.addPoint(br);
				c.addPoint(bl);
				c.addPoint(ul);
				break;
				}
			case 180:
				{
				c.addPoint(br);
				c.addPoint(bl);
				c.addPoint(ul);
				c.addPoint(ur);
				break;
				}
			case 270:
				{
				c.addPoint(bl);
				c.addPoint(ul);
				c.addPoint(ur);
				c.addPoint(br);
				break;
				}
			default:
				{
				c.addPoint(ul);
				c.addPoint(ur);
				c.addPoint(br);
				c.addPoint(bl);
				}
			}
    return c;
    }

	private final void drawLine(jiImageHeader header, jiGraphicsObject go,
	 													 jiAnnotationItem item, jiAnnotationParseHelper helper,
														 jiStatusListener listener,
														 boolean printing)
			throws Exception
		{
		jiPoint p1, p2,
						sp1, sp2,
						sp3, sp4,
						sp5, sp6, sp7, sp8;
		jiPoint s3, s4, s5;
		jiPolygon v, v2 = null, v3,
						  v4, v5 = null, sc1,
							bl, bnds;
		jiRectangle r, rcrd2, sb, rr;
		Rectangle rr1, rr2;
		boolean lineVisible, shapeVisible;
		boolean state;

		// the current real coordinates
		p1 = item.getXY();
		p2 = item.getXY2();

		// the shifted coordinates...
		sp1 = scrolledPoint(scaledPoint(item.getXY(), item, header), go);
		sp2 = scrolledPoint(scaledPoint(item.getXY2(), item, header), go);

		lineVisible = true;

		// A zero-length line is treated as invisible. This also keeps the angle calculation below
		// defined.
		if (p1.x == p2.x && p1.y == p2.y)
			{
			lineVisible = false;
			}
		r = item.getBoundingBox();
		if (lineVisible && r != null)
			{
			lineVisible = isShapeVisible(r, item, go, header);
			}

		// if there is a mark up line to draw...
		if (lineVisible)
			{
			if (!thumbnail)
				{
				item.setNowVisible(true);
				}
			item.clearItemScreenBounds();

			v = new jiPolygon();
			v.addPoint(sp1);
			v.addPoint(sp2);
			v3 = v.getCopy(); // Copy of original points for col detect...
			// arrow heads and rulers only
			if (item.getDrawType() != 5 && !item.isRuler())
				{
				v.getCopy();
				}
			else
				{
				sc1 = new jiPolygon();
				sc1.addPoint(sp1);
				v2 = new jiPolygon();

				double a, width = 0.4363323129985824;
				int dX, dY;
				int arrowLength;

				dX = (int) (p2.x - p1.x);
				dY = (int) (p2.y - p1.y);

				// atan only spans -PI/2..PI/2, so the quadrant fixes below add PI to point "a" the
				// right way, then wrap to at most 2*PI. The (double) cast makes dX == 0 give an
				// infinite quotient and atan of PI/2 instead of an exception. dX and dY are never
				// both zero here, because a zero-length line is not drawn.
				a = (3 * Math.PI / 2) - Math.atan((double) dY / dX);

				if (dX > 0 && dY > 0)
					{
					a += Math.PI;
					}
				if (dX > 0 && dY < 0)
					{
					a += Math.PI;
					}

				if (dX == 0 && dY != 0)
					{
					a += Math.PI;
					}

				if (dY == 0 && dX > 0)
					{
					a += Math.PI;
					}

				if (a > (2 * Math.PI))
					{
					a -= (2 * Math.PI);
					}

				arrowLength = item.getArrowHeadSize();

				// FileNet: double the arrow head, reduced again at low resolutions
				if (helper.getDocumentConfig().isSet(jiConfig.FILENET))
					{
					arrowLength *= 2;
					if (header.getXResolution() <= 100)
						{ // 125 = 100%
						arrowLength = (100 * arrowLength / 125);
						}
					}

				arrowLength *= (2 * item.getLineWidth());
				if (!thumbnail)
					{
					arrowLength += 15;
					}

				// Each barb sits "width" radians either side of "a". For a line running right (dX
				// > 0, dY == 0), a = 3*PI/2 + PI - 2*PI = PI/2, so the barbs lie at p2.x -
				// L*cos(width), p2.y +/- L*sin(width), pointing back toward p1.
				int b = (int) (arrowLength * Math.cos(a + width));
				int d = (int) (arrowLength * Math.sin(a + width));
				int e = (int) (arrowLength * Math.cos(a - width));
				int f = (int) (arrowLength * Math.sin(a - width));

				// Original points in real world co-ordinates...
				sp3 = new jiPoint(p2.x, p2.y);
				sp4 = new jiPoint(p2.x - d, p2.y - b);
				sp5 = new jiPoint(p2.x - f, p2.y - e);

				v4 = new jiPolygon();

				if (!item.isRuler())
					{
					v4.addPoint(p1);
					// The shaft stops half an arrow length short of p2, so it ends inside the
					// head. cos(PI/2 - a) is sin(a), which matches the direction used for the
					// barbs.
					v4.addPoint((int) (p2.x - (arrowLength / 2) * Math.cos(Math.PI / 2 - a)),
											(int) (p2.y - (arrowLength / 2) * Math.sin(Math.PI / 2 - a)));
					}
				else // ruler...
					{
					v4.addPoint(p1);
					v4.addPoint(p2);
					}
				// screen bound points before scrolling...
				v = scrolledPolygon(scaledPolygon(v4, item, header), go);

				s3 = scrolledPoint(scaledPoint(sp3, item, header), go);
				s4 = scrolledPoint(scaledPoint(sp4, item, header), go);
				s5 = scrolledPoint(scaledPoint(sp5, item, header), go);

				v2.addPoint(s3);
				v2.addPoint(s4);
				v2.addPoint(s5);

				v3.addPoint(s3);
				v3.addPoint(s4);
				v3.addPoint(s5);

				sc1.addPoint(s3);

				rr1 = v2.getBoundingBox();
				rr2 = v3.getBoundingBox();

				// The head is flagged too small when its box is at least as large as the box of
				// the shaft plus head.
				if (rr1.width * rr1.height >= rr2.width * rr2.height)
					{
					item.setTooSmall(true);
					}
				else
					{
					item.setTooSmall(false);
					}

				if (item.isRuler())
					{
					jiPoint pp;
					pp = new jiPoint(p1.x, p1.y);
					sp6 = scrolledPoint(scaledPoint(pp, item, header), go);

					pp = new jiPoint(p1.x + d, p1.y + b);
					sp7 = scrolledPoint(scaledPoint(pp, item, header), go);

					pp = new jiPoint(p1.x + f, p1.y + e);
					sp8 = scrolledPoint(scaledPoint(pp, item, header), go);

					v5 = new jiPolygon();
					v5.addPoint(sp6);
					v5.addPoint(sp7);
					v5.addPoint(sp8);

					v3.addPoint(sp6);
					v3.addPoint(sp7);
					v3.addPoint(sp8);

					sc1.addPoint(sp6);

					try
						{
						jiPoint rp1 = v4.getPoint(0);
						jiPoint rp2 = v4.getPoint(1);
						// The ruler value is the unscaled distance from p1 to p2. For example,
						// lx=3 and ly=4 give 5.
						long lx = rp2.x - rp1.x;
						long ly = rp2.y - rp1.y;
						item.setRulerValue(Math.sqrt((lx * lx) + (ly * ly)));

						} catch (Exception e2)
						{
						jiLogManager.handleException(parentId, e2);
						}
					} // if ruler ...
				}

			bl = new jiPolygon(v);

			if (v2 != null)
				{
				for (int i = 0; i < v2.getNumPoints(); i++)
					{
					bl.addPoint(v2.getPoint(i));
					}
				}
			if (v5 != null)
				{
				for (int i = 0; i < v5.getNumPoints(); i++)
					{
					bl.addPoint(v5.getPoint(i));
					}
				}

			// This pre-draw box covers the shaft and every head and is only used for the
			// visibility test. After drawing it is replaced by the box of what was drawn.
			r = new jiRectangle(bl.getBounds());
			shapeVisible = isShapeVisible(r, item, go, header);
			item.setBoundingBox(r);

			if (shapeVisible)
				{
				state = true;
				rcrd2 = null;
				sb = null;

				if (v2 != null)
					{
					if (rcrd2 == null)
						{
						rcrd2 = new jiRectangle();
						}

					// Ruler ends are drawn as two one-pixel strokes from the tip, not as a filled
					// head.
					if (item.isRuler())
						{
						bnds = new jiPolygon();
						bnds.addPoint(v2.getPoint(0));
						bnds.addPoint(v2.getPoint(1));
						drawFinalPolygon(go, bnds, item, false, false,
														 helper, 1, false, rcrd2, null, 0, printing, printing);

						bnds = new jiPolygon();
						bnds.addPoint(v2.getPoint(0));
						bnds.addPoint(v2.getPoint(2));
						drawFinalPolygon(go, bnds, item, false, false,
 														 helper, 1, false, rcrd2, null, 0, printing, printing);
						}
					else
						{
						drawFinalPolygon(go, v2, item, true, true,
														 helper, 1, false, rcrd2, null, 0, printing, printing);

						if (v.getNumPoints() == 2)
							{
							int xs[] = v.xpoints;
							int ys[] = v.ypoints;
							jiPoint r1, r2, res;
							r1 = v.getPoint(0);
							r2 = v.getPoint(1);

							// If both ends of the shaft lie inside the head, the shaft is skipped.
							// Otherwise the end inside the head is moved to where the shaft
							// crosses the head's back edge (points 1 and 2). xs and ys are v's own
							// arrays, so this edits v in place.
							if (v2.contains(r1.x, r1.y)
							 && v2.contains(r2.x, r2.y))
								{
								state = false;
								}
							else
								{
								res = getIntersection (v2.getPoint(1), v2.getPoint(2), r1, r2);

								if (res != null)
									{
									if (v2.contains(r1.x, r1.y))
										{
										xs[0] = (int) res.x;
										ys[0] = (int) res.y;
										}
									else
										{
										xs[1] = (int) res.x;
										ys[1] = (int) res.y;
										}
									}
								}
							}
						}
					sb = item.getItemScreenBounds();
					}

				if (v5 != null)
					{
					if (rcrd2 == null)
						{
						rcrd2 = new jiRectangle();
						}

					if (item.isRuler())
						{
						bnds = new jiPolygon();
						bnds.addPoint(v5.getPoint(0));
						bnds.addPoint(v5.getPoint(1));
						drawFinalPolygon(go, bnds, item, false, false,
														 helper, 1, false, rcrd2, null, 0, printing, printing);

						bnds = new jiPolygon();
						bnds.addPoint(v5.getPoint(0));
						bnds.addPoint(v5.getPoint(2));
						drawFinalPolygon(go, bnds, item, false, false,
														 helper, 1, false, rcrd2, null, 0, printing, printing);
						}
					sb = item.getItemScreenBounds();
					}

				r = new jiRectangle();

				if (state)
					{
					// The main line
					drawFinalPolygon(go, v, item, false, true,
													 helper, scaledLineSize(item, header, helper),
													 false, r, null, 0, printing,
													 printing && item.getType() != 4 && item.getType() != 5);
					}
				if (sb != null)
					{
					rr = item.getItemScreenBounds().combine(sb);
					item.setItemScreenBounds(rr.x, rr.y, rr.width, rr.height);
					}
				// Final bounds join the head bounds with the shaft bounds, but only if the shaft
				// was drawn.
				if (rcrd2 != null)
					{
					bl = new jiPolygon();
					bl.addPoint((int) rcrd2.x, (int) rcrd2.y);
					bl.addPoint((int) (rcrd2.x + rcrd2.width),
											(int) (rcrd2.y + rcrd2.height));
					if (state)
						{
						bl.addPoint((int) r.x, (int) r.y);
						bl.addPoint((int) (r.x + r.width),
												(int) (r.y + r.height));
						}

					r = new jiRectangle(bl.getBounds());
					}
				item.setBoundingBox(r);
				}
			} else
				{
				if (generatingPage && !thumbnail)
					{
					item.setNowVisible(false);
					}
				} // if line drawable...
		}

	}
