package ji.image;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiScrollbar;
import ji.util.jiConfig;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiDisplayEvent;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel implements AdjustmentListener,
        jiStatusListener, ActionListener, jiDispatchListener,
        jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {
	
	private int scale = 2;
	private double zoomRateIn = 25.0;
	private double zoomRateOut = 25.0;

	private static final Cursor cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Static, so it is shared by all handlers.
	 */
	private static Cursor oldCursor;

	private boolean showingHighLight, showingXORHighLight;

	private jiFilter fileFilter;
	private jiImageHeader imageHeader;
	
	protected final Rectangle displayBounds = new Rectangle(); // Image on screen
	private double zoom = 1.0;
	private int page;
	private final Dimension imageSides = new Dimension(0, 0);
	private boolean zooming;

	private jiScrollbar vScroll;
	private jiScrollbar hScroll;
	
	private boolean allowAnnotRedraw = true;

	private boolean delayedPaint;

	private boolean setScrollValue = true;

	private boolean renderUpdates = true;

	protected Rectangle visRect;

	// START Temp store for resize or repaint
	private final ImageWrapper tempImage = new ImageWrapper();
	// END Temp store for resize or repaint
	
	private int selectedAreaAction = 0;
	private Point dragRectangleOrigin = new Point(0, 0);

	// Used to hold the area highlighted as the result of Area Select/Copy/etc.
	private Rectangle areaHighlight;
	private boolean allowHighLightInPaint = true;

	// Holds the last area highlighted on the screen, for when pane is repainted, etc.
	private Rectangle lastAreaHighlight;
	private boolean highlightDrawn;
	private Image highlightOffscreen;
	
	private double maxZoom = 1.0;
	private double minZoom = 0.0;

	private boolean keepScroll, keepScrollPercent;
	private int hScrollPercent = -1;
	private int vScrollPercent = -1;
	private final jiDocument parent;
	private boolean printing;
	private boolean printPageLabels = true;
	private boolean thumbnail;
	private boolean hideNextRenderProgress;
	/**
	 * Whether or not to draw text if possible.
	 */
	private boolean renderText = true;
	
	private boolean zoomTo100;

	private final boolean tempWorker;
	
	// Draw zone information
	private final jiDrawZone drawZone;

	private boolean maintainHighlight;

	/**
	 * Draws the area highlight on the draw zone, either directly in XOR mode
	 * or through the offscreen image.
	 */
	private void showAreaHighlight(int x, int y, int width, int height, boolean updateArea, boolean forceHide) {
		// Does nothing while tiles are being drawn, and for limited text.
		if (!showingXORHighLight && (!isText() || !isTextLimited())) {
			try {
				// Keeps paint from drawing the highlight while it is being changed here; both
				// flags are reset in finally.
				allowHighLightInPaint = false;
				showingHighLight = true;
				getDisplayParameters();
				if (updateArea) {
					// Clipped to the image on screen. A selection outside it yields a non-positive
					// size, and the highlight becomes null below.
					areaHighlight = displayBounds.intersection(new Rectangle(x, y, width, height));
				}
				Graphics g = getDrawZoneGraphics();
				if (g != null && !isPrinting()) {
					if (!jiConfig.isOffscreenXOR()) {
						// In direct XOR mode a second XOR would add to the old highlight, so the
						// old one is always hidden first.
						hideAreaHighlight(true);
					} else if (lastAreaHighlight != null) {
						boolean hide = forceHide;
						// Hide the old highlight when the new one shrinks or does not overlap it
						if (areaHighlight.width >= lastAreaHighlight.width
								&& areaHighlight.height >= lastAreaHighlight.height) {
							if (areaHighlight.x + areaHighlight.width <= lastAreaHighlight.x) {
								hide = true;
							}
							if (areaHighlight.y + areaHighlight.height <= lastAreaHighlight.y) {
								hide = true;
							}
							if (lastAreaHighlight.x + lastAreaHighlight.width <= areaHighlight.x) {
								hide = true;
							}
							if (lastAreaHighlight.y + lastAreaHighlight.height <= areaHighlight.y) {
								hide = true;
							}
						} else {
							hide = true;
						}
						if (hide) {
							hideAreaHighlight(true);
						}
					}
					if (!jiConfig.isOffscreenXOR()) {
						g.setColor(getBackground().brighter().brighter());
					}
					Color selectBackground = getSelectBackground();
					if (areaHighlight.width > 0 && areaHighlight.height > 0) {
						if (selectBackground != null || isAreaAction()) {
							if (areaHighlight.width > 0 && areaHighlight.height > 0) {
								if (!jiConfig.isOffscreenXOR()) {
									g.setXORMode(getSelectBorder());
									g.drawRect(areaHighlight.x, areaHighlight.y, areaHighlight.width,
											areaHighlight.height);
									g.setColor(getBackground().brighter().brighter());
									if (selectBackground != null) {
										g.setXORMode(selectBackground);
										if (isAreaAction(1)) {
											g.fillRect(areaHighlight.x, areaHighlight.y,
													areaHighlight.width, areaHighlight.height);
										}
									}
									g.setPaintMode();
								} else {
									drawXORRect(g, areaHighlight, drawZone, selectBackground,
											getSelectBorder());
								}
								// A copy, so later changes to areaHighlight leave the remembered
								// area unchanged.
								lastAreaHighlight = new Rectangle(areaHighlight);
								highlightDrawn = true;
							} else {
								areaHighlight = null;
							}
						}
					} else {
						areaHighlight = null;
					}
				}
			} catch (Throwable e) {
				return;
			} finally {
				showingHighLight = false;
				allowHighLightInPaint = true;
			}
		}
	}

	private void getOffscreenImage() {
		if (highlightOffscreen == null) {
			highlightOffscreen = createImage(200, 200);
		}
	}

	/**
	 * Draws the highlight rectangle tile by tile through the offscreen image,
	 * filling with the background color and framing with the border color.
	 */
	private void drawXORRect(Graphics g, Rectangle rect, jiDrawZone zone, Color fillColor, Color borderColor) {
		try {
			showingXORHighLight = true;
			if (zone != null && rect != null) {
				getOffscreenImage();
				int tileWidth = highlightOffscreen.getWidth(null);
				int tileHeight = highlightOffscreen.getHeight(null);
				Graphics offG = highlightOffscreen.getGraphics();
				// Tiles through the 200x200 offscreen image. For rect.width = 450 the columns
				// start at 0, 200 and 400, with widths 200, 200 and 50.
				for (int tx = 0; tx < rect.width; tx += tileWidth) {
					for (int ty = 0; ty < rect.height; ty += tileHeight) {
						int partWidth = tileWidth;
						int partHeight = tileHeight;
						if (tx + partWidth > rect.width) {
							partWidth = rect.width - tx;
						}
						if (ty + partHeight > rect.height) {
							partHeight = rect.height - ty;
						}
						// The previous tile may have left XOR mode on, so paint mode is restored
						// before clearing.
						offG.setPaintMode();
						offG.setColor(getBackground());
						// Clears the whole tile so leftovers from the previous tile do not show in
						// a partial tile.
						offG.fillRect(0, 0, tileWidth, tileHeight);
						// Shifts the tile so that drawing at absolute screen coordinates lands at
						// the tile origin. For example, with rect.x = 50 and tx = 200, the area
						// starting at x = 250 is drawn at tile x = 0.
						offG.translate(-rect.x - tx, -rect.y - ty);
						// Forces immediate drawing into the tile; the saved value is restored in
						// the finally block even if drawing throws.
						boolean savedDelayedPaint = this.delayedPaint;
						try {
							this.delayedPaint = false;
							if (isTempImageNull()) {
								drawImageArea(offG,
										new Rectangle(rect.x + tx, rect.y + ty, partWidth + 1, partHeight + 1), true);
							} else {
								offG.drawImage(tempImage.getTempImage(), visRect.x, visRect.y, null);
							}
						} finally {
							this.delayedPaint = savedDelayedPaint;
						}
						offG.translate(rect.x + tx, rect.y + ty);
						offG.setColor(getBackground().brighter().brighter());
						if (fillColor != null) {
							offG.setXORMode(fillColor);
						}
						if (fillColor != null) {
							offG.fillRect(0, 0, partWidth, partHeight);
						}
						offG.setColor(getSelectBorder());
						int rightEdge = 0;
						int bottomEdge = 0;
						if (tx == 0) {
							// offG is still in XOR mode when fillColor is set, so each border
							// pixel must be drawn exactly once, or a second pass would cancel it.
							// On the first row the left edge starts at y = 1 because the top edge
							// already covers the corner.
							offG.fillRect(0, ty == 0 ? 1 : 0, 1, ty == 0 ? partHeight - 1 : partHeight);
						}
						if (ty == 0) {
							offG.fillRect(0, 0, partWidth, 1);
						}
						int cols = rect.width / tileWidth;
						int colRest = rect.width % tileWidth;
						int rows = rect.height / tileHeight;
						int rowRest = rect.height % tileHeight;
						// With more than one column (two or more, or one full column plus a
						// remainder), only the last column draws the right edge. The last column
						// is either the partial tile or the one ending exactly at rect.width. With
						// a single column, every tile is the last one.
						if (cols != 0 && (cols != 1 || colRest != 0)) {
							if (partWidth < tileWidth) {
								rightEdge = 1;
							} else if (tx + partWidth == rect.width) {
								rightEdge = 1;
							}
							if (rightEdge != 0) {
								// A full-height tile that is not the last row runs the edge its
								// whole height; otherwise the edge is shortened by one.
								if (partHeight >= tileHeight && ty + partHeight != rect.height) {
									offG.fillRect(partWidth - 1, ty == 0 ? 1 : 0, 1, ty == 0 ? partHeight - 1 : partHeight);
								} else {
									// Stops one pixel short of the bottom so the bottom edge alone
									// covers the bottom-right corner.
									offG.fillRect(partWidth - 1, ty == 0 ? 1 : 0, 1, ty == 0 ? partHeight - 2 : partHeight - 1);
								}
							}
						} else if (partHeight >= tileHeight && ty + partHeight != rect.height) {
							offG.fillRect(partWidth - 1, ty == 0 ? 1 : 0, 1, ty == 0 ? partHeight - 1 : partHeight);
						} else {
							offG.fillRect(partWidth - 1, ty == 0 ? 1 : 0, 1, ty == 0 ? partHeight - 2 : partHeight - 1);
						}
						if (rows != 0 && (rows != 1 || rowRest != 0)) {
							if (partHeight < tileHeight) {
								bottomEdge = 1;
							} else if (ty + partHeight == rect.height) {
								bottomEdge = 1;
							}
							if (bottomEdge != 0) {
								// Starts at x = 1 in the first column because the left edge
								// already covers the bottom-left corner.
								offG.fillRect(tx == 0 ? 1 : 0, partHeight - 1, tx == 0 ? partWidth - 1 : partWidth, 1);
							}
						} else {
							offG.fillRect(tx == 0 ? 1 : 0, partHeight - 1, tx == 0 ? partWidth - 1 : partWidth, 1);
						}
						int destX = tx + rect.x;
						int destY = ty + rect.y;
						// Clips to the rectangle plus its border so the unused part of a partial
						// tile is not copied to the screen.
						g.setClip(rect.x, rect.y, rect.width + 1, rect.height + 1);
						g.drawImage(highlightOffscreen, destX, destY, null);
					}
				}
				offG.dispose();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// Cleared in finally; showAreaHighlight skips its work while this flag is set.
			showingXORHighLight = false;
		}
	}

	private final Color getSelectBackground() {
		if (maintainHighlight) {
			return parent.getColor(jiDocumentConfig.HIGHLIGHT_COLOR);
		}
		// A null result means no fill, only a border.
		if (isAreaAction(1)) {
			return parent.getColor(jiDocumentConfig.HIGHLIGHT_COLOR);
		}
		return null;
	}

	private final Color getSelectBorder() {
		if (isAreaAction(1)) {
			return Color.red;
		}
		return Color.black;
	}

	@Override
	public final void setRenderText(boolean renderText) {
		this.renderText = renderText;
	}

	private final boolean isSelect() {
		if (isText() && isTextLimited()) {
			return false;
		}
		return isAreaAction();
	}

	private final void fireSaveAnnotations() {
		try {
			if (getAnnotations() != null) {
				fireDisplayUpdate(new jiDisplayEvent(this, 25, page));
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	private final void fireAreaEndAreaSelect(boolean fire) {
		try {
			if (fire && !isPrinting()) {
				clearAreaHighlight();
				selectedAreaAction = 0;
				setCursor(cursorDefault);
				oldCursor = null;
				fireDisplayUpdate(new jiDisplayEvent(this, 4, page));
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	private final void fireJSAreaEndAreaSelect(boolean fire) {
		try {
			if (fire && !isPrinting()) {
				jiRectangle rect = new jiRectangle(areaHighlight);
				// The corners are reported in rotated image coordinates relative to displayBounds.
				Point topLeft = getRotatedImagePoint((int) rect.x, (int) rect.y, displayBounds);
				Point bottomRight = getRotatedImagePoint((int) (rect.x + rect.width),
						(int) (rect.y + rect.height), displayBounds);
				String statusText = "areaselected: page " + getPage() + " of " + getNumPages() + ", " + topLeft.x + ":"
						+ topLeft.y + ":" + bottomRight.x + ":" + bottomRight.y;
				fireJSEvent(35,
						"p1(" + topLeft.x + ":" + topLeft.y + "), p2(" + bottomRight.x + ":"
						+ bottomRight.y + ")");
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	private final void fireJSAreaEndAreaDragRect(boolean fire, MouseEvent event, int endStatus) {
		try {
			if (fire) {
				Point origin = getDragRectangleOrigin();
				Object source = null;
				Point point;
				if (event != null) {
					point = event.getPoint();
				} else {
					// Without a mouse event the end point is rebuilt from the origin plus the
					// stored size.
					point = new Point(origin.x + getDragRectangle().width,
							origin.y + getDragRectangle().height);
				}
				// The stored rectangle is in unrotated image coordinates.
				Point unrotatedPoint = getUnrotatedImagePoint(point.x, point.y, displayBounds);
				setDragRectangle(unrotatedPoint.x - origin.x,
						unrotatedPoint.y - origin.y);
				setDragRectangleEndStatus(endStatus);
				showStatus(" O (" + origin.x + ", " + origin.y + "), P ("
						+ unrotatedPoint.x + ", " + unrotatedPoint.y + ") = Rect(" + getDragRectangle().width
						+ ", " + getDragRectangle().height + ")...");
				// The script event needs an event source, so it fires only with a mouse event.
				if (event != null) {
					parent.fireJSEvent(event.getSource(), 71, "draggingRectangleEnd", getPage(), getNumPages(), point.x,
							point.y);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	@Override
	public final void setHScroll(int hScrollPercent) {
		if (hScrollPercent >= 0) {
			try {
				this.hScrollPercent = hScrollPercent;
				// Converts a percent to a scrollbar value; with a maximum of 2000, 25 gives 500.
				// Negative values, including the default -1, are ignored.
				hScroll.setValue((int) Math.round(hScroll.getMaximum() / 100.0 * hScrollPercent));
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
	}

	@Override
	public final int getHScroll() {
		try {
			// Double division, so a maximum of zero does not throw here.
			return (int) Math.round(100.0 * hScroll.getValue() / hScroll.getMaximum());
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return 0;
		}
	}

	@Override
	public final double getHScrollAbs() {
		try {
			// The offset as a percent of the display width; a zero width gives a non-finite result
			// rather than an exception.
			return 100.0 * displayBounds.x / displayBounds.width;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return 0.0;
		}
	}

	@Override
	public final void setVScroll(int vScrollPercent) {
		if (vScrollPercent >= 0) {
			try {
				this.vScrollPercent = vScrollPercent;
				vScroll.setValue((int) Math.round(vScroll.getMaximum() / 100.0 * vScrollPercent));
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
	}

	@Override
	public final int getVScroll() {
		try {
			return (int) Math.round(100.0 * vScroll.getValue() / vScroll.getMaximum());
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return 0;
		}
	}

	@Override
	public final double getVScrollAbs() {
		try {
			return 100.0 * displayBounds.y / displayBounds.height;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return 0.0;
		}
	}

	@Override
	public final void setZoom(double newZoom) {
		// Non-positive values are ignored.
		if (newZoom <= 0.0) {
			return;
		}
		clearAnnotationsCopy();
		// Outside scale 3 only the direction of newZoom is used: zoomIn or zoomOut steps by the
		// zoom rate, not to the requested value.
		if (scale != 3) {
			if (newZoom > getZoom()) {
				zoomIn();
			} else if (newZoom < getZoom()) {
				zoomOut();
			}
		} else {
			double zoomBounds = getZoomBounds(newZoom);
			hideNextRenderProgress = false;
			// Nothing is redrawn when the bounded zoom equals the current one.
			if (zoomBounds != zoom) {
				// Annotations are saved before the display geometry changes.
				saveAnnotation(false);
				if (imageHeader != null) {
					if (imageHeader.imageIsTransparent) {
						clearIfTransparent();
					}
				} else {
					clearIfSmall();
				}
				zoom = zoomBounds;
				if (scale == 3) {
					flushTempImage();
					getCenterPoint();
					setDisplayBounds(false);
					setScrollValue = true;
					setScrollPositions();
					recenterDocument();
				}
				repaint();
			}
		}
	}

	@Override
	public final double getZoom() {
		if (scale != 3) {
			getSizes();
			if (displayBounds != null && imageSides != null) {
				if (imageSides.width != 0) {
					// Outside scale 3 the zoom is derived from sizes; a display width of 1200 over
					// an image width of 600 gives 2.0.
					return (double) displayBounds.width / imageSides.width;
				}
				return zoom;
			}
			return zoom;
		}
		return zoom;
	}

	@Override
	public final boolean isTransparent() {
		if (imageHeader != null) {
			return imageHeader.imageIsTransparent;
		}
		return false;
	}

	@Override
	public final void setKeepScroll(boolean keepScroll) {
		this.keepScroll = keepScroll;
	}

	@Override
	public final boolean isKeepScroll() {
		return keepScroll;
	}

	@Override
	public final void setKeepScrollPercent(boolean keepScrollPercent) {
		this.keepScrollPercent = keepScrollPercent;
	}

	@Override
	public final boolean isKeepScrollPercent() {
		return keepScrollPercent;
	}

	public final boolean isCacheDecomp() {
		if (!parent.isAjax()) {
			return false;
		}
		// Requires Ajax mode, a loaded header, no printing or temp worker, and a pro setup.
		if (!printing && !tempWorker && (!parent.isBurning() || parent.isAjax()) && imageHeader != null
				&& jiUtil2.isPro(parentId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sets whether page labels are printed.
	 *
	 * @param printLabels
	 */
	@Override
	public final void setPrintLabels(boolean printLabels) {
		printPageLabels = printLabels;
	}
	
	@Override
	public final boolean isPrintLabels() {
		return printPageLabels;
	}
	
	/**
	 * Sets whether render progress updates are shown.
	 *
	 * @param show
	 */
	@Override
	public final void setShowProgress(boolean show) {
		renderUpdates = show;
	}
	
	/**
	 * Zooms to 100% through zoomIn().
	 *
	 * @return whether the zoom changed
	 */
	@Override
	public final boolean zoom100() {
		boolean result = false;
		if (!zooming) {
			// Only true for the duration of this call; zoomIn reads it to target 100%.
			this.zoomTo100= true;
			try {
				result = zoomIn();
			} finally {
				this.zoomTo100 = false;
			}
		}
		return result;
	}
	
	@Override
	public final void setZoomRate(double rate) {
		// Non-positive rates are ignored; both directions are set to the same rate.
		if (rate > 0) {
			zoomRateIn = rate;
			zoomRateOut = rate;
		}
	}
	
	@Override
	public final double getZoomRate() {
		return zoomRateIn;
	}
	
	/**
	 * Zooms in by the zoom rate, or to 100% when zoomTo100 is set;
	 * may snap to best fit when the new size is close to it.
	 *
	 * @return whether the zoom changed
	 */
	@Override
	public final boolean zoomIn() {
		boolean result = false;
		// Guards against re-entry; zooming and allowAnnotRedraw are reset in finally.
		if (!zooming) {

			try {
				allowAnnotRedraw = false;

				if (maintainHighlight) {
					clearAreaHighlight();
				}

				saveAnnotation(false);

				zooming = true;
				// Waits for rendering before sizes are read.
				waitForGenerateDIBAndRender();

				getSizes();

				if (imageSides.width > 0) {

					if (imageHeader == null) {
						clearIfSmall();
					}

					try {
						getSizes();

						// zoom in the image
						setScrollValue = true;

						int targetZoom = 0;
						double targetZoomFactor = 1.0;
						if (true || zoomTo100) {
							boolean zoomParOverview = false;
							// A rate of 25 gives a factor of 1.25.
							double newZoomRate = (100.0 + this.zoomRateIn)/100;
							if (zoomTo100) {
								if (!parent.isBurning() && fileFilter.isFixedZoomFormat()) {
									// Fixed-zoom formats scale by resolution; a resolution of 200
									// gives 0.5.
									targetZoomFactor = 100.0/ fileFilter.getResolution();
								} else {
									targetZoomFactor = 1.0;
									if (parent.isBurning() && fileFilter.isFixedZoomFormat() && jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN)) {
										jiLogManager.logText(parentId, "Setting zoom level to 1.0");
									}
								}
							} else {
								double targetZoomOffset = (double) displayBounds.width;
								// For example, display width 800, image width 1000 and rate 1.25
								// give a factor of 1.0.
								targetZoomFactor = targetZoomOffset * newZoomRate  / (imageSides.width);

								if (jiConfig.isSet(jiConfig.SNAP_BEST_FIT_ON_ZOOM, parentId)) {
									Rectangle bestFitRectangle = getBFBounds(true);
									// Snaps when the zoomed width is within 5% of the best-fit
									// width; for a best-fit width of 1000 that is within 50
									// pixels.
									if (Math.abs(newZoomRate * displayBounds.width - bestFitRectangle.width) < bestFitRectangle.width / 20.0) {
										if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_RENDER)) {
											jiLogManager.logText(parentId, this.thumbnail + ":Adjusting zoomIn to snap to best-fit.");
										}
										zoomParOverview = true;
									}
								}
							}

							if (zoomParOverview) {
								result = true;
								// Uses scale 2 and best-fit bounds instead of an explicit factor.
								scale = 2;
								setImageBounds(true);
							} else {
								// maxZoom caps only when above 1.0, so the default of 1.0 imposes
								// no cap. minZoom always applies.
								if (maxZoom > 1.0) {
									targetZoomFactor = Math.min(targetZoomFactor, maxZoom);
								}
								targetZoomFactor = Math.max(targetZoomFactor, minZoom);

								if (targetZoomFactor != zoom || scale != 3) {

									result = true;
									// Set to 3 before calling setZoom so that setZoom applies the
									// factor directly instead of calling zoomIn again.
									scale = 3;

									clearIfTransparent();
									setZoom(targetZoomFactor);
								}
							}
						}
					} catch (Exception e) {
						jiLogManager.handleException(parentId, e);
					}
				}
				// A zoom change needs the image reset; otherwise a repaint is enough.
				if (result) {
					resetImage();
				} else {
					repaint();
				}

			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			} finally {
				zooming = false;
				allowAnnotRedraw = true;
			}
		}
		return result;
	}

}
