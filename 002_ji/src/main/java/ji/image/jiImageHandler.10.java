package ji.image;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotateUtils;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.awt.jiPolygon;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.image.dib.jiDIBCache;
import ji.net.jiNetCache;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Panel that shows one page image and its annotations, handling redraw, printing scale and
 * annotation moves; most failures are logged through jiLogManager rather than thrown.
 */
public class jiImageHandler extends jiPanel implements AdjustmentListener,
		jiStatusListener, ActionListener, jiDispatchListener,
		jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {

	public jiDIBCache dibCache;
	private int magFactor = 3;

	private jiImageHeader imageHeader;
	protected final Rectangle displayBounds = new Rectangle();

	private int page;
	private boolean dragging;
	private final jiRectangle lastRenderedPageRectangle = new jiRectangle();
	private final jiRectangle lastRenderedPageBounds = new jiRectangle();

	private ImageStub imageStub;
	private final jiBorder imageBorder = new jiBorder();
	private boolean clearImageArea = true;
	private boolean magOutline;
	private boolean drawingMag;
	private boolean overlayAnnotsOnly;
	private boolean testedAnnotations;

	private boolean draggingAnnotation;
	protected Rectangle visRect;
	private jiAnnotationItem annotationInDraw;
	private jiDIBRead readOnlyDIB;

	private final jiDocument parent;
	private boolean printing;
	private double printerImageRatio = 1.0;
	private jiRectangle printArea = new jiRectangle(0L, 0L, 0L, 0L);
	private jiNetCache netCache;
	private boolean printHiRes;
	private boolean annotRefreshEnabled = true;
	private boolean printVisibleOnly;
	private double scaleFactor = 1.0;

	private jiRectangle dar;
	private jiRectangle dBounds;

	private boolean canRepaintImage;

	protected jiAnnotate annotationProcessor;
	private final jiDrawZone drawZone;

	private String annotationEncoding;
	private boolean showPrintStatusText = true;

	private boolean userAdmin;

	private String userId; // The User

	private final ClearImage clearImage = new ClearImage();

	public final void flushDIBs() {
		try {
			flushRenderedImage();
			closeDIB();
			// A temp worker skips emptying the shared cache but still clears down and reloads.
			if (!isTempWorker())
				dibCache.emptyCache(parentId);
			clearDownDibAndReload();
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Flush the rendered image and reload when no image header is loaded
	 */
	public final void resetCurrentPage() {
		try {
			flushRenderedImage();
			// Reload only when no header is loaded or its width is zero; otherwise the current DIB
			// is kept.
			boolean flush = (imageHeader == null);
			if (!flush)
				flush = (imageHeader.getWidth() == 0);
			if (flush)
				clearDownDibAndReload();
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Flush the rendered image from memory
	 */
	public final void flushRenderedImage() {
		try {
			abortForReal(true);
			flushTempImage();
			if (readOnlyDIB != null) {
				dibCache.remove(readOnlyDIB.getKey(), parentId);
				// Cleared so a later flush does not remove the same key again.
				readOnlyDIB = null;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	private final void clearImage(Graphics graphics) {
		try {
			if (graphics != null) {
				if (!isThumbnail()) {
					clearMagImage();
					// Bounds grow by one pixel right and down before clearing inside the border.
					final Rectangle dOuter = new Rectangle(displayBounds);
					dOuter.width++;
					dOuter.height++;
					if (!isThumbnail()) {
						imageStub.setBounds(dOuter);
						if (imageStub instanceof java.awt.Component)
							imageBorder.clearInsideBorder(
									(java.awt.Component) imageStub, graphics);
					}
				}
				// Reset whenever graphics are supplied, thumbnails included.
				magOutline = false;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public final void clearImage() {
		flushTempImage();
		clearImageArea = true;
		clearAll(getDrawZoneGraphics());
	}

	private final void clearAll(final Graphics graphics) {
		try {
			if (graphics != null) {
				// No clearing while dragging the image or an annotation, or while printing.
				if (!dragging && !isPrinting()) {
					if (!draggingAnnotation) {
						clearSelectedAnnotations(true);
						if (!isThumbnail()) {
							imageStub.setBounds(displayBounds);
							if (imageStub instanceof java.awt.Component)
								imageBorder.clearAll(
										(java.awt.Component) imageStub, graphics);
						}
						clearAroundImage(graphics);
					}
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/**
	 * Returns the annotation items for the given display type and page.
	 * 
	 * @param dType
	 * @param page
	 * @return
	 */
	private final jiAnnotationItem[] getAnnotationItems(final int dType,
			final int page) {
		initAnnotationProcessor();
		return jiAnnotate.getAnnotationItems(getAnnotations(), dType, page, 0);
	}

	public final int getNumAnnotations(final int page, final int dType) {
		jiAnnotationItem[] items = getAnnotationItems(dType, page);
		// The item being drawn is still in the list. It is left out of the count, which never
		// drops below zero.
		if (annotationInDraw != null) {
			// Exclude the annotation currently being drawn
			return Math.max(items.length - 1, 0);
		}
		return items.length;
	}

	public final jiAnnotationItem getAnnotationOnLabel(final String label) {
		initAnnotationProcessor();
		return jiAnnotate.getAnnotationOnLabel(getAnnotations(), label, parentId);
	}

	private final boolean annotEditSecurity(
			final jiAnnotationItem annotationItem) {
		initAnnotationProcessor();
		final boolean editSecurity = annotationProcessor.editSecurity(
				annotationItem, netCache, parent, this, parentId);
		// Refresh is re-enabled whatever the security check returns.
		annotRefreshEnabled = true;
		return editSecurity;
	}

	private final long getAnnotId(final jiAnnotationItem annotationItem) {
		initAnnotationProcessor();
		return annotationProcessor.getId(annotationItem);
	}

	private final int getAnnotScaledLineSize(
			final jiAnnotationItem annotationItem) {
		initAnnotationProcessor();
		return annotationProcessor.scaledLineSize(annotationItem, imageHeader,
				parent);
	}

	protected final jiRectangle getAnnotBoundingBox(
			final jiAnnotationItem annotationItem) {
		initAnnotationProcessor();
		final jiRectangle boundingBox = annotationItem.getBoundingBox();
		final jiRectangle annotScanBox = annotationProcessor
				.getItemScreenBounds(annotationItem, imageHeader);
		if (boundingBox != null && annotScanBox != null) {
			// For item types other than 9 and 7 the result is the union of the item's own box and
			// its screen bounds. Box (10,10,20,20) and screen (15,5,20,10) give (10,5,25,25).
			if (annotationItem.getType() != 9
					&& annotationItem.getType() != 7) {
				final int newX = Math.min((int) boundingBox.x,
						(int) annotScanBox.x);
				final int newY = Math.min((int) boundingBox.y,
						(int) annotScanBox.y);
				final int newRight = Math.max(
						(int) (boundingBox.x + boundingBox.width),
						(int) (annotScanBox.x + annotScanBox.width));
				final int newBottom = Math.max(
						(int) (boundingBox.y + boundingBox.height),
						(int) (annotScanBox.y + annotScanBox.height));
				annotScanBox.x = newX;
				annotScanBox.y = newY;
				annotScanBox.width = newRight - newX;
				annotScanBox.height = newBottom - newY;
			}
		}
		// This is the processor's rectangle, widened in place; null when the processor gives none.
		return annotScanBox;
	}

	public final void setShowPrintStatus(final boolean showStatus) {
		showPrintStatusText = showStatus;
	}

	public final void setAnnotationEncoding(String value) {
		annotationEncoding = value;
	}

	private final void setAnnotReferencePoly(
			final jiAnnotationItem annotationItem, final jiPolygon poly) {
		initAnnotationProcessor();
		annotationProcessor.setReferencePoly(annotationItem, poly);
	}

	public void setAnnotRefSizeW(final jiAnnotationItem annotationItem,
			final double width) {
		initAnnotationProcessor();
		annotationProcessor.setReferenceSizeW(annotationItem, width);
	}

	public void setAnnotRefSizeH(final jiAnnotationItem annotationItem,
			final double height) {
		initAnnotationProcessor();
		annotationProcessor.setReferenceSizeH(annotationItem, height);
	}

	public double getAnnotRefSizeW(final jiAnnotationItem annotationItem) {
		initAnnotationProcessor();
		return annotationProcessor.getReferenceSizeW(annotationItem);
	}

	public double getAnnotRefSizeH(final jiAnnotationItem annotationItem) {
		initAnnotationProcessor();
		return annotationProcessor.getReferenceSizeH(annotationItem);
	}

	private final boolean clearAnnotSelectedArea(
			final jiAnnotationItem annotationItem) {
		initAnnotationProcessor();
		return annotationProcessor.clearSelectedArea(annotationItem);
	}

	protected final boolean getAnnotActive(
			final jiAnnotationItem annotationItem) {
		return false;
	}

	private final jiPolygon getRefPoly(final jiAnnotationItem annotationItem) {
		initAnnotationProcessor();
		return annotationProcessor.getRefPoly(annotationItem);
	}

	private final void setAnnotationPositions() {
		setAnnotationPositions(getAnnotations());
	}

	private final void setAnnotationPositions(final jiAnnotations annots) {
		try {
			// Does nothing until both the processor and the annotations exist. The print ratio and
			// scroll position are set before positions are scaled.
			if (annotationProcessor != null && annots != null) {
				annotationProcessor.setPrintImageRatio(printerImageRatio);
				setAnnotScrollPosition();
				annotationProcessor.setScaledPositions(this, annots,
						getAnnotScale(), getFullImageRotation(),
						getFullImageFlip(), page, imageHeader, parent);
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	public final void setPrintVisHighRes(final boolean value) {
		printHiRes = value;
	}

	public final boolean isPrintVisHighRes() {
		return printHiRes;
	}

	private final double getAnnotScale() {
		double scale = jiAnnotateUtils.getAnnotScale(imageHeader,
				getFullImageRotation(), displayBounds.getSize(), new Dimension(
						imageHeader.renderWidth, imageHeader.renderHeight));
		// Steps run in order. Magnifying first, e.g. base 0.5 with magFactor 3 gives 1.5.
		if (drawingMag)
			scale *= magFactor;
		if (printing) {
			if (overlayAnnotsOnly && printerImageRatio < 1.0) {
				scale *= printerImageRatio;
			}

			// Printing only the visible area replaces the scale outright, dropping the magnifier
			// and overlay factors applied above.
			if (printVisibleOnly) {
				if (printHiRes)
					scale = printerImageRatio;
				else
					scale = 1.0;
			}
		}
		return scale;
	}

	private final void getAnnotationParams() {
		// Ratio of rendered width to full render width, e.g. 400 / 800 = 0.5. Both are divided as
		// doubles, so a zero renderWidth yields infinity or NaN rather than an exception.
		scaleFactor = (double) lastRenderedPageBounds.width
				/ imageHeader.renderWidth;
		dar = new jiRectangle(lastRenderedPageRectangle);
		// visRect is read even when printArea replaces it below, so it must be set before this
		// runs.
		int clipX = visRect.x;
		int clipY = visRect.y;
		if (printing && printVisibleOnly) {
			dar = new jiRectangle(printArea);
			clipX = (int) printArea.x;
			clipY = (int) printArea.y;
		}
		// Shifts the drawn area by the clip origin in rotated coordinates; any rotation other than
		// 0, 90, 180 or 270 leaves it unshifted.
		int imageRotate = getFullImageRotation();
		if (imageRotate == 0) {
			dar.x -= clipX;
			dar.y -= clipY;
		} else if (imageRotate == 180) {
			dar.x += clipX;
			dar.y += clipY;
		} else if (imageRotate == 90) {
			dar.x -= clipY;
			dar.y += clipX;
		} else if (imageRotate == 270) {
			dar.x += clipY;
			dar.y -= clipX;
		}
		// Quarter turns swap the page's width and height.
		if (imageRotate == 90 || imageRotate == 270) {
			dBounds = new jiRectangle(0L, 0L, lastRenderedPageBounds.height,
					lastRenderedPageBounds.width);
		} else {
			dBounds = new jiRectangle(0L, 0L, lastRenderedPageBounds.width,
					lastRenderedPageBounds.height);
		}
		if (annotationProcessor != null) {
			if (printing && printVisibleOnly)
				annotationProcessor.setScreenParameters(new jiRectangle(
						printArea));
			else
				annotationProcessor.setScreenParameters(new jiRectangle(
						visRect));
		}
	}

	public final Graphics getDrawZoneGraphics() {
		final Graphics g = drawZone.getGraphics();
		drawZone.setMyClipping(g);
		return g;
	}

	private final void moveAnnotation(final jiAnnotationItem annotationItem,
			final int deltaX, final int deltaY, final int screenX,
			final int screenY) {
		moveAnnotation(annotationItem, deltaX, deltaY, screenX, screenY, true);
	}

	private final void moveAnnotation(final jiAnnotationItem annotationItem,
			final int deltaX, final int deltaY, final int screenX,
			final int screenY, final boolean fire) {
		final Dimension delta = new Dimension(deltaX, deltaY);
		if (annotationItem != null) {
			try {
				// Items the user may not edit are left unmoved, with no event.
				if (jiAnnotationParser.isAnnotationEditable(annotationItem,
						userId, userAdmin, parent)) {
					annotationItem.clearLastKeyTime();
					annotationItem.clearLastResizeTime();
					annotationItem.setMoved(true);
					canRepaintImage = true;
					getDrawZoneGraphics();
					boolean flipH = isFullImageFlipHorizontal();
					// Under a flipped image a screen move goes the opposite way in image space.
					if (flipH)
						delta.width = -delta.width;
					boolean flipV = isFullImageFlipVertical();
					if (flipV)
						delta.height = -delta.height;
					boolean toXor = true;
					checkTextAnnotOutOfBound(annotationItem, delta);
					if (toXor) {
						// Forces the annotations to be tested again after the move.
						testedAnnotations = false;
						// The reference polygon and update event follow only when the translation
						// is accepted.
						if (annotationItem.translateDelta(imageHeader,
								delta.width, delta.height)) {
							final jiPolygon poly = getRefPoly(annotationItem);
							if (poly != null) {
								poly.translate(delta.width, delta.height);
							}
							// Callers pass false to move without firing an update.
							if (fire)
								fireAnnotationUpdated(annotationItem);
						}
					}
				}
			} catch (final Exception e) {
				jiLogManager.handleException(parentId, e);
			}
		}
	}
}
