package ji.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.util.concurrent.atomic.AtomicBoolean;
import ji.awt.jiThread;
import ji.awt.jiThreadFactory;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.graphic.jiGraphicsUtils;
import ji.graphic.jiScrollbar;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel implements AdjustmentListener,
		jiStatusListener, ActionListener, jiDispatchListener,
		jiJavaScriptFirer, ji.image.api.jiImageHandler,
		ImageGetter {

	// Variables
	private boolean docVisible;
	private jiFilter fileFilter;
	private jiImageHeader imageHeader;
	protected final Rectangle displayBounds = new Rectangle();
	private int labelExtra;
	private final jiBorder imageBorder = new jiBorder();
	private jiScrollbar vScroll;
	private jiScrollbar hScroll;
	private boolean verticalBar;
	private boolean allowRepaint = true;
	private boolean allowRepaintOverride = true;
	private boolean horizontalBar;
	private int scrollbarWidth = 18;
	private boolean scrollBars = true;
	private boolean clearImageArea = true;
	private boolean drawImage;
	private boolean setScrollValue = true;
	private boolean vScrollAdded;
	private boolean hScrollAdded;
	private boolean enabled = true;
	protected Rectangle visRect;
	private Rectangle displayArea;
	private boolean imageDrawnOnce = false;
	private boolean imageDrawn;
	private boolean scrolling;
	private String filename;
	private String pageLabelNullifier;
	private String[] pageLabels;
	private Color[] labelColors;
	private boolean showPageLabels;
	private boolean thumbnail;
	private AtomicBoolean trialVis = new AtomicBoolean();
	private int browserPrint;
	private jiThread boundsThread;
	private boolean processingBounds;
	private boolean imageDrawingClipped;
	private boolean imageDrawingClippedClear;
	private boolean justChangedMode;
	private long lastProcessedBounds;
	private int boundsTimer;

	// The drawing area for image drawing
	private final jiDrawZone drawZone;

	private boolean maintainHighlight;

	boolean forceShowPrintAbort;

	public boolean scrollImage(int moveX, int moveY) {

		if (!enabled)
			return false;
		if (!imageDrawn)
			return false;

		if (maintainHighlight) {
			clearAreaHighlight();
		}

		boolean redraw = false;
		int rotation = getFullImageRotation();
		if (moveX != 0 || moveY != 0)
			try {
				// Finish any pending render before aborting, so the copied pixels hold a complete
				// frame.
				waitForRender();

				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT))
					jiLogManager.logText(parentId,
							thumbnail + ":SI1");

				abortRender();

				clearSelectedAnnotations(true);

				drawImage = false;

				Graphics g = getDrawZoneGraphics();
				if (g == null) {
					return redraw;
				}

				// Display parameters are computed before and after the shift so the exposed strips
				// use the new position.
				getDisplayParameters();

				// A positive move shifts the image left and up, toward its right and bottom parts.
				displayBounds.x -= moveX;
				displayBounds.y -= moveY;

				getDisplayParameters();

				Rectangle rV = null;
				Rectangle rH = null;
				int scrollH = 0;
				int scrollV = 0;

				// New image section
				if (moveY != 0) {

					Rectangle rect;

					// A positive moveY shifts displayBounds up, which exposes a strip at the
					// bottom. The strip is at least displayArea.height / image height + 2 high and
					// one pixel taller than that. Example: moveY = 10 on a 600x400 component gives
					// (0, 390, 600, 11) when that minimum is below 10.
					if (moveY > 0) {
						int height = moveY;
						// At 90 and 270 degrees the image axes are swapped, so the vertical strip
						// is sized from the image width.
						if (rotation == 0 || rotation == 180) {
							if (displayArea.height / getImageHeight() + 2 > height)
								height = (int) (displayArea.height / getImageHeight()) + 2;
						}
						else {
							if (displayArea.height / getImageWidth() + 2 > height)
								height = (int) (displayArea.height / getImageWidth()) + 2;
						}

						rect = new Rectangle(0, getSize().height - height,
								getSize().width, height + 1);
						// Keep the strip above a visible horizontal scrollbar, but never above the
						// top edge.
						if (horizontalBar && hScrollAdded)
							rect.y = Math.max(rect.y - scrollbarWidth, 0);
					}

					else {
						int height = -moveY;
						if (rotation == 0 || rotation == 180) {
							if (displayArea.height / getImageHeight() + 2 > height)
								height = (int) (displayArea.height / getImageHeight()) + 2;
						}
						else {
							if (displayArea.height / getImageWidth() + 2 > height)
								height = (int) (displayArea.height / getImageWidth()) + 2;
						}
						rect = new Rectangle(0, 0, getSize().width, height);
					}
					// Clip to the visible rectangle; an empty result is skipped before drawing.
					rV = rect.intersection(visRect);
				}

				if (moveX != 0) {
					Rectangle rect;

					if (moveX > 0) {
						int width = moveX;
						if (rotation == 0 || rotation == 180) {
							if (displayArea.width / getImageWidth() + 2 > width)
								width = (int) (displayArea.width / getImageWidth()) + 2;
						}
						else {
							if (displayArea.width / getImageHeight() + 2 > width)
								width = (int) (displayArea.width / getImageHeight()) + 2;
						}

						rect = new Rectangle(getSize().width - width, 0,
								width + 1, getSize().height);
						if (verticalBar && vScrollAdded)
							rect.x = Math.max(rect.x - scrollbarWidth, 0);
					}

					else {
						int width = -moveX;
						if (rotation == 0 || rotation == 180) {
							if (displayArea.width / getImageWidth() + 2 > width)
								width = (int) (displayArea.width / getImageWidth()) + 2;
						}
						else {
							if (displayArea.width / getImageHeight() + 2 > width)
								width = (int) (displayArea.width / getImageHeight()) + 2;
						}
						rect = new Rectangle(0, 0, width, getSize().height);
					}
					rH = rect.intersection(visRect);
				}

				// Copy the still-valid pixels only when the move is smaller than the component in
				// both directions; a larger jump leaves nothing reusable, so only the exposed
				// strips are drawn.
				if (!(Math.abs(moveY) >= getSize().height || Math.abs(moveX) >= getSize().width)) {
					int vScrollWidth = drawZone.getSize().width;
					int vScrollHeight = drawZone.getSize().height;

					// For a positive move the copy source starts at the move offset and shrinks by
					// move + 1. Example: moveY = 10 on a 400 high zone copies rows 10 to 398 up by
					// 10 pixels.
					if (moveY > 0) {
						scrollV = moveY;
						vScrollHeight = vScrollHeight - moveY - 1;

						if (rV != null) {
							// Grow the exposed strip 2 pixels into the copied region so the seam
							// between copied and freshly drawn pixels is redrawn.
							rV.y -= 2;
							rV.height += 2;
						}
					}

					if (moveX > 0) {
						scrollH = moveX;
						vScrollWidth = vScrollWidth - moveX - 1;

						if (rH != null) {
							rH.x -= 2;
							rH.width += 2;
						}
					}

					if (!imageDrawingClipped) {
						g.copyArea(scrollH, scrollV, vScrollWidth,
								vScrollHeight, -moveX, -moveY);
					}
				}

				if (!imageDrawingClipped) {
					if (rV != null && rV.width > 0 && rV.height > 0) {
						redraw = true;
						drawImageArea(g, rV, true);
					}
					if (rH != null && rH.width > 0 && rH.height > 0) {
						redraw = true;
						drawImageArea(g, rH, true);
					}
				}

				flushTempImage();

				getCenterPoint();

				// A clipped drawing cannot be shifted by copying, so the whole display area is
				// redrawn. The clipped state ends only when imageDrawingClippedClear is set.
				if (imageDrawingClipped) {

					drawImageArea(g, displayBounds, true);
					if (imageDrawingClippedClear) {
						imageDrawingClipped = false;
					}
				}

				// Convert the screen pointer position to component coordinates so hover feedback
				// follows the scrolled content.
				Point p = MouseInfo.getPointerInfo().getLocation();
				Point pd = getLocationOnScreen();
				p = new Point(p.x - pd.x, p.y - pd.y);
				mouseHoveredAnnotation(p, true, true);
			} catch (Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		// The magnifier and border are refreshed only when a strip was drawn. After an exception,
		// or when only the clipped redraw ran, they are left as they are.
		if (redraw) {
			updateMagnifier();
			drawImageBorder(getDrawZoneGraphics());
		}

		return redraw;
	}

	/**
	 * Waits for DIB generation and render first, then for any rendering still running.
	 */
	public final void waitUntilNotBusy() {
		waitForGenerateDIBAndRender();

		waitForRendering();
	}

	public final void scrollNorth() {
		try {

			if (!enabled)
				return;

			waitForRender();
			waitForRendering();
			// The value changes only while the bar is shown, but scrolling is cleared either way.
			if (verticalBar)
				vScroll.setValue(vScroll.getValue()
						+ vScroll.getUnitIncrement());
			scrolling = false;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public final void scrollSouth() {
		try {

			if (!enabled)
				return;

			waitForRender();
			waitForRendering();

			if (verticalBar)
				vScroll.setValue(vScroll.getValue()
						- vScroll.getUnitIncrement());
			scrolling = false;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public final void scrollWest() {
		try {

			if (!enabled)
				return;

			waitForRender();
			waitForRendering(); // block wait

			if (horizontalBar)
				hScroll.setValue(hScroll.getValue()
						+ hScroll.getUnitIncrement());
			scrolling = false;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public final void scrollEast() {
		try {

			if (!enabled)
				return;

			waitForRender();
			waitForRendering();

			if (horizontalBar)
				hScroll.setValue(hScroll.getValue()
						- hScroll.getUnitIncrement());
			scrolling = false;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Guarded by trialVis so concurrent callers draw at most once. The flag stays set until
	 * displayTrial reports success.
	 */
	public final void drawTrialLogo() {
		synchronized (trialVis) {
			if (trialVis.get()) {
				trialVis.set(!displayTrial(null));
			}
		}
	}

	public final boolean setScrollBars() {
		return scrollBars;
	}

	final boolean isHorizontalBar() {
		return horizontalBar;
	}

	private final void setScrollVisibility() {
	}

	public final void setForceShowPrintAbort(boolean forceShowPrintAbort) {
		this.forceShowPrintAbort = forceShowPrintAbort;
		setScrollPositions();
	}

	private final void setScrollPositions() {

	}

	private final boolean setControlBounds(Component control, int xLoc,
										   int yLoc, int width, int height) {
		return jiUtil2.setControlBounds(control, xLoc, yLoc, width, height);
	}

	/**
	 * originalFormat takes precedence over the current format. The match is a case-insensitive
	 * substring test, and the method falls back to isPDF when no original is recorded.
	 */
	public final boolean isOriginalPDF() {
		try {
			if (imageHeader == null)
				return false;
			else if (imageHeader.originalFormat != null)
				return imageHeader.originalFormat.toLowerCase().indexOf(
						"pdf") >= 0;
			else
				return isPDF();
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	public final boolean isPDF() {
		try {
			if (imageHeader == null || imageHeader.format == null)
				return false;
			else
				return imageHeader.format.toLowerCase().indexOf("pdf") >= 0;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	public final boolean isOriginalDOCX() {
		try {
			if (imageHeader == null)
				return false;
			else if (imageHeader.originalFormat != null)
				return imageHeader.originalFormat.toLowerCase().indexOf(
						"word") >= 0;
			else
				return isDOCX();
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	public final boolean isDOCX() {
		try {
			if (imageHeader == null || imageHeader.format == null)
				return false;
			else
				return imageHeader.format.toLowerCase().indexOf("word") >= 0;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	public final boolean isOriginalPPTX() {
		try {
			if (imageHeader == null)
				return false;
			else if (imageHeader.originalFormat != null)
				return imageHeader.originalFormat.toLowerCase().indexOf(
						"powerpoint") >= 0;
			else
				return isPPTX();
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	public final boolean isPPTX() {
		try {
			if (imageHeader == null || imageHeader.format == null)
				return false;
			else
				return imageHeader.format.toLowerCase().indexOf("powerpoint") >= 0;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	final boolean supportsResolutionChange() {
		try {
			if (fileFilter == null)
				return false;
			else {
				return fileFilter.supportsResolutionChange();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	final boolean supportsColorDepthChange() {
		try {
			if (fileFilter == null)
				return false;
			else {
				return fileFilter.supportsColorDepthChange();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	final boolean currentViewHasAttachments() {
		try {
			if (fileFilter == null)
				return false;
			else {
				return fileFilter.isAttachmentAvailable();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return false;
		}
	}

	public final void updateAnnotationBurnMode() {
		saveAnnotation(false, false);
		updateAnnotationView();
	}

	private void enableTools(boolean enable) {
		enableTools(enable, false);
	}

	private void enableTools(boolean enable, boolean imageHandlerHidden) {
	}

	public void actionPerformed(ActionEvent ae) {

	}

	public final String[] getPageLabels() {
		return pageLabels;
	}

	public final Color[] getPageLabelColors() {
		return labelColors;
	}

	public final void setPageLabelNullifier(String pageLabelNullifier) {
		this.pageLabelNullifier = pageLabelNullifier;
	}

	public final String getPageLabelNullifier() {
		return pageLabelNullifier;
	}

	/**
	 * Colors are copied into new Color objects, so later changes to the caller's array do not
	 * reach the stored labels. A failing entry is logged and left null, and the loop continues.
	 */
	public final void setLabels(String[] labels, Color[] colors) {
		try {
			if (colors != null) {
				labelColors = new Color[colors.length];
				for (int i = 0; i < colors.length; i++) {
					try {
						if (colors[i] != null) {
							labelColors[i] = new Color(colors[i].getRGB());
						}
						else {
							labelColors[i] = null;
						}
					} catch (Exception ex) {
						jiLogManager.handleException(parentId, ex);
					}
				}
			}
			else {
				labelColors = null;
			}
			if (labels != null) {
				pageLabels = new String[labels.length];
				for (int i = 0; i < labels.length; i++) {
					pageLabels[i] = labels[i];

					// The page label line-feed marker is replaced with real newlines.
					pageLabels[i] =
							jiUtil.strReplace(pageLabels[i], jiUtil.getPageLabelLF(), "\n");
				}
				// Label display follows configuration only when labels are given; null labels
				// always hide them.
				showPageLabels = jiConfig.isSet(jiConfig.DISPLAY_PAGE_LABELS, parentId);
			}
			else {
				clearPageLabels();
			}
			labelExtra = 0;
			repaint();
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Entries are nulled before the array is dropped. The array is the one getPageLabelColors
	 * hands out, so callers still holding it see nulls.
	 */
	private final void clearPageLabels() {
		try {
			if (labelColors != null) {
				for (int i = 0; i < labelColors.length; i++) {
					labelColors[i] = null;
				}
			}
			labelColors = null;
			pageLabels = null;
			showPageLabels = false;
			labelExtra = 0;
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public final void setVisible(boolean visible) {
		super.setVisible(visible);
		fireAreaActionEnd();
	}

	public final void resetBounds() {
	}

	/**
	 * The scroll is reverted and the image reset before the new bounds apply, so validation starts
	 * from a fresh scroll value.
	 */
	public final void setBounds(Rectangle rect) {

		revertScroll();
		setScrollValue = true;
		resetImage();

		super.setBounds(rect);

		validateAction(false);
	}


	/**
	 * True once 500 ms have passed since the last setBounds call.
	 */
	private boolean isUserNotResizing() {
		return System.currentTimeMillis() - lastProcessedBounds > 500;
	}

	public void setBounds(int x, int y, int width, int height) {

		// The time is recorded before the size check, so rejected calls still count as resize
		// activity for isUserNotResizing.
		lastProcessedBounds = System.currentTimeMillis();

		if (width < 0 || height < 0)
			return;

		Rectangle test = new Rectangle(x, y, width, height);
		boolean sameBounds = false;
		try {
			if (test.equals(getBounds()))
				sameBounds = true;
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}

		// Was the image smaller previous to resize?
		boolean isImageSmaller = isImageSmaller();

		if (jiConfig.isSet(jiConfig.DELAY_REPAINT, parentId)) {
			if (!sameBounds) {
				// Each change pushes the delay back to 350. At most one bounds thread runs, and it
				// starts only after the image has been drawn once. Until then this branch does not
				// apply the bounds at all.
				boundsTimer = 350;

				if (boundsThread == null && imageDrawnOnce) {

					processingBounds = true;

					boundsThread = jiThreadFactory.createAndStart(parentId, new jiSetBoundsThread(x, y, width,
							height, isImageSmaller));
				}
			}
		}

		else {
			justChangedMode = false;

			// A full validation runs only when the bounds changed and a file is set; otherwise
			// only the scroll positions are updated.
			if (!sameBounds && filename != null) {


				super.setBounds(x, y, width, height);
				validateAction(false);

				processingBounds = false;
			}
			else {
				super.setBounds(x, y, width, height);
				setScrollPositions();
			}
		}
	}

	public final void setOuterBorderStyle(int style) {
		// The image is reset only on an actual style change, avoiding a needless redraw.
		if (super.getBorderStyle() != style) {
			super.setBorderStyle(style);
			resetImage();
			repaint();
		}
	}

	public final int getOuterBorderStyle() {
		return super.getBorderStyle();
	}

	public final void setBorderStyle(int style) {
		if (imageBorder.getBorderStyle() != style) {
			imageBorder.setBorderStyle(style);
		}
	}

	public final int getBorderStyle() {
		return imageBorder.getBorderStyle();
	}

	public final void setShadowWidth(int width) {
		imageBorder.setShadowWidth(width);
		resetImage();
		repaint();
	}

	public final int getShadowWidth() {
		return imageBorder.getShadowWidth();
	}

	public final void setDocumentVisible(boolean visible) {
		try {
			docVisible = visible;
			setScrollValue = true;
			setDisplayBounds(true);

			// Repainting is held back while browserPrint is nonzero.
			if (browserPrint == 0)
				repaint();
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public final boolean getDocumentVisible() {
		return docVisible;
	}

	private final void clearAroundImage(Graphics g) {
		try {
			if (isOpaque() && g != null && !isPrinting()) {
				g.setColor(getBackground());
				Dimension aSize = getSize();

				if (docVisible) {

					// Fill each band outside the image. The bottom and right bands reach past the
					// component, and the extra is clipped away.
					if (displayBounds.y > 0)
						fillAroundImageRect(g, 0, 0, aSize.width,
								displayBounds.y);
					if (displayBounds.x > 0)
						fillAroundImageRect(g, 0, 0, displayBounds.x,
								aSize.height);
					if (displayBounds.y + displayBounds.height < aSize.height)
						fillAroundImageRect(g, 0, displayBounds.y
										+ displayBounds.height, aSize.width,
								aSize.height);
					if (displayBounds.x + displayBounds.width < aSize.width)
						fillAroundImageRect(g, displayBounds.x
										+ displayBounds.width, 0, aSize.width,
								aSize.height);

					// Border styles 4 and 5 also fill the corner squares left beside the shadow.
					// Style 5 additionally covers half the shadow width along the top and left.
					if (imageBorder.getBorderStyle() == 4) {
						fillAroundImageRect(g, displayBounds.x + displayBounds.width
										- imageBorder.getShadowWidth(),
								displayBounds.y, imageBorder.getShadowWidth(),
								imageBorder.getShadowWidth());
						fillAroundImageRect(g, displayBounds.x, displayBounds.y
										+ displayBounds.height
										- imageBorder.getShadowWidth(),
								imageBorder.getShadowWidth(),
								imageBorder.getShadowWidth());

					} else if (imageBorder.getBorderStyle() == 5) {
						if (displayBounds.y >= -imageBorder.getShadowWidth())
							fillAroundImageRect(g, 0, 0, aSize.width,
									displayBounds.y
											+ imageBorder.getShadowWidth() / 2);
						if (displayBounds.x >= -imageBorder.getShadowWidth())
							fillAroundImageRect(g, 0, 0, displayBounds.x
									+ imageBorder.getShadowWidth() / 2, aSize.height);
						fillAroundImageRect(g, displayBounds.x + displayBounds.width
										- imageBorder.getShadowWidth(),
								displayBounds.y, imageBorder.getShadowWidth(),
								imageBorder.getShadowWidth());
						fillAroundImageRect(g, displayBounds.x, displayBounds.y
										+ displayBounds.height
										- imageBorder.getShadowWidth(),
								imageBorder.getShadowWidth(),
								imageBorder.getShadowWidth());
					}
				} else {
					fillAroundImageRect(g, 0, 0, aSize.width, aSize.height);

				}
				g.setColor(getForeground());
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	private final void fillAroundImageRect(Graphics g, int x, int y, int w,
										   int h) {
		// The gradient fill is narrowed by the left border inset.
		if (doGradient) {
			jiGraphicsUtils.fillFadedRectangle(g, new Rectangle(x, y, w
							- imageBorder.getInsets().left, h), getSize(), new Point(x, y),
					jiUtil2.getColors(parentId).getGradientTop(parentId),
					jiUtil2.getColors(parentId).getGradientBottom(parentId), true);
		} else {
			fillRect(g, x, y, w, h);
		}
	}

	private final void clearImageArea(Graphics g) {
		try {
			if (g != null && !isPrinting()) {
				g.setColor(getBackground());
				Dimension aSize = getSize();
				fillRect(g, 0, 0, aSize.width, aSize.height);
				g.setColor(getForeground());
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Non-positive sizes and printing are skipped, so callers may pass unchecked extents.
	 */
	private void fillRect(Graphics g, int x, int y, int w, int h) {
		if (g != null && w > 0 && h > 0 && !isPrinting()) {
			g.fillRect(x, y, w, h);
		}
	}

	private void drawRect(Graphics g, int x, int y, int w, int h) {
		if (g != null && w > 0 && h > 0 && !isPrinting()) {
			g.drawRect(x, y, w, h);
		}
	}

	public final void setAllowRepaint(boolean repaint) {
		allowRepaintOverride = repaint;
	}

	public void repaint() {

		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
			jiLogManager.logText(parentId,
					"repaint called: " + allowRepaint + ", "
							+ allowRepaintOverride + ", " + isTempImageNull(false));
		}
		try {
			// Both the internal flag and the setAllowRepaint override must allow it. The repaint
			// goes to the draw zone, not to this panel.
			if (allowRepaint && allowRepaintOverride) {
				drawZone.repaint();
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public void paint(Graphics g) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT)) {
			jiLogManager.logText(parentId,
					"imageHandler paint called");
		}
		paintComponent(g);


	}
}
