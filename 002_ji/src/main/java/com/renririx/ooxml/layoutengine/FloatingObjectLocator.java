/*
 * Computes where a floating graphic object lands on a page and the wrap frame around it. The
 * constructor copies the page's outer and inner rectangles, the anchor positions from PositionInfo
 * and the object's offsets, size, alignment and wrap distances into fields, and derives four
 * margin strips from the two page rectangles. getNewObjectRect turns those fields into a placed
 * rectangle, either by adding an offset to a base chosen by the relative code or by aligning the
 * object against a rectangle or anchor value. getObjectFrameRect and getObjectFrameRectForTable
 * then widen a placed rectangle by the wrap distances. Apart from setPositionInfo, no method
 * changes the fields after construction, and every result is a new rectangle.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.flowmodel.GraphicObject;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;

import java.awt.geom.Rectangle2D;

public class FloatingObjectLocator {
	private PositionInfo positionInfo;
	private int pageNum;
	private float paragraphYLine;
	private float lineYLine;
	private float characterX;
	private GraphicObjectProperties floatingObjectProp = null;
	private GraphicObject floatingObject = null;
	/**
	 * An hAlign of 1 or a vAlign of 7 selects offset mode in getNewObjectRect; any other value is
	 * passed to the align helpers, and the relative codes pick the base or container.
	 */
	int hAlign, vAlign, hRelativeTo, vRelativeto, layerType;
	float xOffset, yOffset;
	Rectangle2D.Float outerRect = new Rectangle2D.Float();
	Rectangle2D.Float innerRect = new Rectangle2D.Float();
	Rectangle2D.Float objectRect = new Rectangle2D.Float();
	Rectangle2D.Float leftMarginRect = new Rectangle2D.Float();
	Rectangle2D.Float rightMarginRect = new Rectangle2D.Float();
	Rectangle2D.Float topMarginRect = new Rectangle2D.Float();
	Rectangle2D.Float bottomMarginRect = new Rectangle2D.Float();
	private float distanceTop = 0;
	private float distanceBottom = 0;
	/**
	 * Left and right keep these defaults when the properties report -1, while top and bottom are
	 * copied as given, so they can be -1 and are then skipped by the frame methods.
	 */
	private float distanceLeft = 9;
	private float distanceRight = 9;

	/**
	 * The floating object is independent of indent, inline or paragraph
	 * alignment properties and is positioned solely by its horizontal and
	 * vertical alignment properties.
	 * 
	 * @param positionInfo
	 * @param floatingObject
	 */
	public FloatingObjectLocator(PositionInfo positionInfo,
			GraphicObject floatingObject) {
		// Needs a PositionInfo with a drawing surface and an object with properties; the page
		// rectangles fetched here replace the empty ones from the field initialisers.
		setPositionInfo(positionInfo);
		this.floatingObject = floatingObject;
		this.floatingObjectProp = floatingObject.getProps();
		outerRect = positionInfo.getDrawingSurface().getOuterRect();
		innerRect = positionInfo.getDrawingSurface().getInnerRect();
		pageNum = positionInfo.getPageNum();
		layerType = floatingObjectProp.getLayerType();
		paragraphYLine = positionInfo.getParagraphYLine();
		lineYLine = positionInfo.getLineYLine();
		characterX = positionInfo.getCharacterX();
		xOffset = floatingObjectProp.getXOffset();
		yOffset = floatingObjectProp.getYOffset();
		// The size and top-left from the properties are written into the rectangle that
		// getObjectRect returns, so that instance is changed here; later only its width and height
		// are read.
		objectRect = this.floatingObject.getObjectRect();
		objectRect.width = floatingObjectProp.getWidth();
		objectRect.height = floatingObjectProp.getHeight();
		objectRect.x = floatingObjectProp.getLeft();
		objectRect.y = floatingObjectProp.getTop();
		// type 2 takes its offsets from left and top
		if (this.floatingObject.getType() == GraphicObject.TYPE_VML) {
			xOffset = floatingObjectProp.getLeft();
			yOffset = floatingObjectProp.getTop();

		}

		// Margin strips span the gap between outer and inner rects; with outer x 0 width 612 and
		// inner x 72 width 468, the left strip is 0 to 72 and the right strip is 540 to 612, both
		// of full outer height.
		leftMarginRect.setRect(outerRect.x, outerRect.y, innerRect.x
				- outerRect.x, outerRect.height);
		rightMarginRect.setRect(innerRect.getMaxX(), outerRect.y, outerRect
				.getMaxX()
				- innerRect.getMaxX(), outerRect.height);
		topMarginRect.setRect(outerRect.x, outerRect.y, outerRect.width,
				innerRect.y - outerRect.y);
		bottomMarginRect.setRect(outerRect.x, innerRect.getMaxY(),
				outerRect.width, outerRect.getMaxY() - innerRect.getMaxY());

		// related properties
		distanceTop = floatingObjectProp.getDistanceTop();
		distanceBottom = floatingObjectProp.getDistanceBottom();
		// -1 from the properties means unset, so the default of 9 stays.
		if (floatingObjectProp.getDistanceLeft() != -1) {
			distanceLeft = floatingObjectProp.getDistanceLeft();
		}
		if (floatingObjectProp.getDistanceRight() != -1) {
			distanceRight = floatingObjectProp.getDistanceRight();
		}
		hAlign = floatingObjectProp.getHAlign();
		vAlign = floatingObjectProp.getVAlign();

		hRelativeTo = floatingObjectProp.getHAlignRel();
		vRelativeto = floatingObjectProp.getVAlignRel();

	}

	/**
	 * 
	 * 
	 * @param adjusted
	 *            whether a column relative offset is shifted by 5
	 * @return The new object rect. It could result in negative X and/or Y
	 *         values when it is not clamped to the outer rect.
	 */
	public Rectangle2D.Float getNewObjectRect(boolean adjusted) {

		// Only the size is taken from objectRect; x and y start at 0 and stay there if no relative
		// code below matches.
		Rectangle2D.Float newRect = new Rectangle2D.Float();
		newRect.width = objectRect.width;
		newRect.height = objectRect.height;
		float x = 0;
		float y = 0;

		// horizontal
		if (hAlign == 1) {
			// here xoffset relates to actual position of x
			if (hRelativeTo == 2) {
				// Offset mode adds xOffset to a base; with relative code 3, inner x 72, offset 10
				// and adjusted true, x is 10 + 72 + 5 = 87, and without adjustment 82.
				x = xOffset + outerRect.x;

			} else if (hRelativeTo == 1) {
				x = xOffset + innerRect.x;

			} else if (hRelativeTo == 3) {
				if (adjusted) {
					x = xOffset + innerRect.x + 5;
				} else {
					x = xOffset + innerRect.x;
				}

			} else if (hRelativeTo == 4) {
				x = xOffset + characterX;
			} else if (hRelativeTo == 5) {
				x = xOffset + outerRect.x;
			} else if (hRelativeTo == 6) {
				x = xOffset + (float) innerRect.getMaxX();
			} else if (hRelativeTo == 7) {
				// Codes 7 and 8 pick the outer left edge or the inner right edge by page parity in
				// opposite ways, so even and odd pages mirror each other.
				if (pageNum % 2 == 0) {
					x = xOffset + outerRect.x;
				} else {
					x = xOffset + (float) innerRect.getMaxX();
				}
			} else if (hRelativeTo == 8) {
				if (pageNum % 2 == 0) {
					x = xOffset + (float) innerRect.getMaxX();
				} else {
					x = xOffset + outerRect.x;
				}
			}
		} else {
			// the hAlign will need a base:
			// base = {left,center,right,inside margin,outside margin}
			if (hRelativeTo == 2) {
				// Alignment mode ignores xOffset and the adjusted flag; codes 1 and 3 both align
				// within the inner rect, e.g. align 3 with inner x 72 width 468 and an object 100
				// wide gives 306 - 50 = 256.
				x = alignObjectToRect(hAlign, outerRect, objectRect);

			} else if (hRelativeTo == 1) {
				x = alignObjectToRect(hAlign, innerRect, objectRect);

			} else if (hRelativeTo == 3) {
				x = alignObjectToRect(hAlign, innerRect, objectRect);
			} else if (hRelativeTo == 4) {
				x = alignObjectToValue(hAlign, characterX, objectRect);
			} else if (hRelativeTo == 5) {
				x = alignObjectToRect(hAlign, leftMarginRect, objectRect);

			} else if (hRelativeTo == 6) {
				x = alignObjectToRect(hAlign, rightMarginRect, objectRect);

			} else if (hRelativeTo == 7) {
				if (pageNum % 2 == 0) {
					x = alignObjectToRect(hAlign, leftMarginRect, objectRect);
				} else {
					x = alignObjectToRect(hAlign, rightMarginRect, objectRect);
				}

			} else if (hRelativeTo == 8) {
				if (pageNum % 2 == 0) {
					x = alignObjectToRect(hAlign, rightMarginRect, objectRect);
				} else {
					x = alignObjectToRect(hAlign, leftMarginRect, objectRect);
				}
			}
		}
		newRect.x = x;

		// vertical
		if (vAlign == 7) {
			// Vertical offset mode adds yOffset to a page edge, the paragraph Y line (code 8) or
			// the line Y line (code 3); codes 6 and 7 switch between outer top and outer bottom by
			// page parity.
			if (vRelativeto == 2) {
				y = yOffset + outerRect.y;

			} else if (vRelativeto == 1) {
				y = yOffset + innerRect.y;
			} else if (vRelativeto == 8) {
				y = yOffset + paragraphYLine;
			} else if (vRelativeto == 3) {
				y = yOffset + lineYLine;
			} else if (vRelativeto == 4) {
				y = yOffset + outerRect.y;
			} else if (vRelativeto == 5) {
				y = yOffset + (float) innerRect.getMaxY();
			} else if (vRelativeto == 6) {
				if (pageNum % 2 == 0) {
					y = yOffset + (float) outerRect.getMaxY();
				} else {
					y = yOffset + outerRect.y;
				}
			} else if (vRelativeto == 7) {
				if (pageNum % 2 == 0) {
					y = yOffset + outerRect.y;
				} else {
					y = yOffset + (float) outerRect.getMaxY();
				}
			}

		} else {
			if (vRelativeto == 2) {
				// Vertical alignment mode uses the page rects, the margin strips or the two Y
				// lines; codes 6 and 7 swap the top and bottom strips by page parity.
				y = alignObjectToRect(vAlign, outerRect, objectRect);
			} else if (vRelativeto == 1) {
				y = alignObjectToRect(vAlign, innerRect, objectRect);
			} else if (vRelativeto == 8) {
				y = alignObjectToValue(vAlign, paragraphYLine, objectRect);
			} else if (vRelativeto == 3) {
				y = alignObjectToValue(vAlign, lineYLine, objectRect);
			} else if (vRelativeto == 4) {
				y = alignObjectToRect(vAlign, topMarginRect, objectRect);
			} else if (vRelativeto == 5) {
				y = alignObjectToRect(vAlign, bottomMarginRect, objectRect);
			} else if (vRelativeto == 6) {
				if (pageNum % 2 == 0) {
					y = alignObjectToRect(vAlign, topMarginRect, objectRect);
				} else {
					y = alignObjectToRect(vAlign, bottomMarginRect, objectRect);
				}

			} else if (vRelativeto == 7) {
				if (pageNum % 2 == 0) {
					y = alignObjectToRect(vAlign, bottomMarginRect, objectRect);
				} else {
					y = alignObjectToRect(vAlign, topMarginRect, objectRect);
				}
			}

		}
		newRect.y = y;

		// keep the object inside the outer rect when the layer type is 0 and
		// the object is not of type 3
		boolean isAdjustable = ((layerType == 0) & (floatingObject.getType() != GraphicObject.TYPE_FRAME));
		// The left and top clamps run before the right and bottom ones, so an object wider than
		// the outer rect ends up right-aligned: with outer 0 to 612 and width 700, x goes to 0 and
		// then to 612 - 700 = -88.
		if (isAdjustable) {
			if (newRect.x < outerRect.x) {
				newRect.x = outerRect.x;
			}
			if (newRect.getMaxX() > outerRect.getMaxX()) {
				newRect.x = (float) outerRect.getMaxX() - newRect.width;

			}
			if (newRect.y < outerRect.y) {
				newRect.y = outerRect.y;
			}
			if (newRect.getMaxY() > outerRect.getMaxY()) {
				newRect.y = (float) outerRect.getMaxY() - newRect.height;
			}

		}

		return newRect;
	}

	private float alignObjectToRect(int align, Rectangle2D.Float containerRect,
			Rectangle2D.Float objectRect) {
		// Codes 2 to 6 place an x and 8 to 12 place a y; any other code returns 0, so the caller
		// must pass a code that matches the axis it is computing.
		float position = 0;
		if (align == 2) {
			position = containerRect.x;
		} else if (align == 3) {
			position = (float) containerRect.getCenterX()
					- (float) (objectRect.getWidth() / 2);
		} else if (align == 4) {
			position = (float) containerRect.getMaxX()
					- (float) objectRect.getWidth();
		} else if (align == 5) {
			// Codes 5 and 6 (and 11 and 12 below) choose the far or near edge by page parity, with
			// 5 and 6 giving opposite results on the same page.
			if (pageNum % 2 == 0) {
				position = (float) containerRect.getMaxX()
						- (float) objectRect.getWidth();
			} else {
				position = containerRect.x;
			}
		} else if (align == 6) {
			if (pageNum % 2 == 0) {
				position = containerRect.x;
			} else {
				position = (float) containerRect.getMaxX()
						- (float) objectRect.getWidth();
			}
		}

		// vertical alignment
		else if (align == 8) {
			position = containerRect.y;
		} else if (align == 9) {
			position = (float) containerRect.getCenterY()
					- (float) (objectRect.getHeight() / 2);
		} else if (align == 10) {
			position = (float) containerRect.getMaxY()
					- (float) objectRect.getHeight();
		} else if (align == 11) {
			if (pageNum % 2 == 0) {
				position = (float) containerRect.getMaxY()
						- (float) objectRect.getHeight();
			} else {
				position = containerRect.y;
			}
		} else if (align == 12) {
			if (pageNum % 2 == 0) {
				position = containerRect.y;
			} else {
				position = (float) containerRect.getMaxY()
						- (float) objectRect.getHeight();
			}
		}
		return position;
	}

	private float alignObjectToValue(int align, float value,
			Rectangle2D.Float objectRect) {
		// Works like alignObjectToRect but against a single coordinate, so centring subtracts half
		// the object size from it; only codes 2 to 4 and 8 to 12 have branches and any other code
		// returns 0.
		float position = 0;
		if (align == 2) {
			position = value;
		} else if (align == 3) {
			position = value - (float) (objectRect.getWidth() / 2);
		} else if (align == 4) {
			position = value - (float) objectRect.getWidth();

		} else if (align == 8) {
			position = value;
		}

		else if (align == 9) {
			position = value - (float) (objectRect.getHeight() / 2);
		} else if (align == 10) {
			position = value - (float) objectRect.getHeight();
		} else if (align == 11) {
			if (pageNum % 2 == 0) {
				position = value - (float) objectRect.getHeight();
			} else {
				position = value;

			}
		} else if (align == 12) {
			if (pageNum % 2 == 0) {
				position = value;
			} else {
				position = value - (float) objectRect.getHeight();
			}
		}

		return position;
	}

	/**
	 * Follows from getNewObjectRect() and adjusts the height and width
	 * 
	 * @param objectRect
	 * @return the object rect widened by the wrap distances
	 */
	public Rectangle2D.Float getObjectFrameRect(Rectangle2D.Float objectRect) {
		// Starts as a copy, so the argument is not modified; with x 100, y 200, width 50, height
		// 40, left and right 9 and top and bottom 0, the frame is x 91, y 200, width 68, height
		// 40.
		Rectangle2D.Float frameRect = new Rectangle2D.Float();
		frameRect.setRect(objectRect);

		if (distanceLeft != -1) {
			frameRect.x = objectRect.x - distanceLeft;
		}
		if (distanceTop != -1) {
			frameRect.y = objectRect.y - distanceTop;
		}
		if (distanceRight != -1) {
			frameRect.width = objectRect.width + distanceLeft + distanceRight;
		}
		if (distanceBottom != -1) {
			frameRect.height = objectRect.height + distanceTop + distanceBottom;
		}

		// cut the frame off at the bottom of the inner rect
		float deltaY = (float) (frameRect.getMaxY() - innerRect.getMaxY());
		// A frame reaching 750 against an inner bottom of 720 loses 30 from its height, so it
		// stops at the inner rect's bottom; frame-type objects are never cut.
		boolean isAdjustable = ((deltaY > 0f) & (floatingObject.getType() != GraphicObject.TYPE_FRAME));
		if (isAdjustable) {
			frameRect.height = frameRect.height - deltaY;
		}

		// wrap type 3 takes the full width of the inner rect
		if (floatingObjectProp.getWrapType() == GraphicObjectProperties.WRAP_TYPE_TOP_BOTTOM) {
			// The frame's x and height stay from the steps above; only its horizontal extent is
			// replaced.
			frameRect.width = innerRect.width;
			frameRect.x = innerRect.x;
		}

		return frameRect;
	}

	/**
	 * Same as getObjectFrameRect() without the wrap type adjustment
	 * 
	 * @param objectRect
	 * @return the object rect widened by the wrap distances
	 */
	public Rectangle2D.Float getObjectFrameRectForTable(Rectangle2D.Float objectRect) {
		// Result is a fresh copy with the same distance and bottom cut steps as
		// getObjectFrameRect, so the two must be changed together to stay consistent.
		Rectangle2D.Float frameRect = new Rectangle2D.Float();
		frameRect.setRect(objectRect);

		if (distanceLeft != -1) {
			frameRect.x = objectRect.x - distanceLeft;
		}
		if (distanceTop != -1) {
			frameRect.y = objectRect.y - distanceTop;
		}
		if (distanceRight != -1) {
			frameRect.width = objectRect.width + distanceLeft + distanceRight;
		}
		if (distanceBottom != -1) {
			frameRect.height = objectRect.height + distanceTop + distanceBottom;
		}

		// cut the frame off at the bottom of the inner rect
		float deltaY = (float) (frameRect.getMaxY() - innerRect.getMaxY());
		boolean isAdjustable = ((deltaY > 0f) & (floatingObject.getType() != GraphicObject.TYPE_FRAME));
		if (isAdjustable) {
			frameRect.height = frameRect.height - deltaY;
		}

	
		return frameRect;
	}

	/**
	 * @return the positionInfo
	 */
	public PositionInfo getPositionInfo() {
		return positionInfo;
	}

	/**
	 * @param positionInfo
	 *            the positionInfo to set
	 */
	public void setPositionInfo(PositionInfo positionInfo) {
		// Only stores the reference; the page rects, page number and anchor values copied in the
		// constructor are not refreshed, so a later call does not move the object.
		this.positionInfo = positionInfo;
	}

}
