package ji.image;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.image.ColorModel;
import java.util.concurrent.locks.ReentrantLock;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.awt.jiRectangle;
import ji.document.jiDocument;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.graphic.jiGraphicsUtils;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;
import ji.net.jiNetCache;
import ji.render.jiImage;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel implements AdjustmentListener, jiStatusListener, ActionListener, jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {
    private final jiFileFactory fileFactory = jiFileFactory.get();
	private jiImageHeader imageHeader;
	protected final Rectangle displayBounds = new Rectangle();
	private int page;
	private String pageImageFilename;
	private ji.image.ImageStub imageStub;
	private boolean forceRenderFileCaching;
	private final jiBorder imageBorder = new jiBorder();
	protected Rectangle visRect;
	private final ImageWrapper tempImage = new ImageWrapper();
	private final jiDocument parent;
	private boolean printing;
	private jiNetCache netCache;
	private boolean drawingAnns1;
	private final Object drawAnnWaitLock = new Object();
    private final boolean tempWorker;
	private double scaleFactor = 1.0;
    private jiRectangle dar, dBounds;
	protected jiAnnotate annotationProcessor;
	private jiAnnotations annotations;
	private final ReentrantLock settingPage = new ReentrantLock();
	private boolean clipCopy;
	private boolean processingExposed;
	private jiRamLineInts intLines;
	private String userId;

	/**
	 * Draws one annotation. It returns without drawing when a draw is already in progress or a
	 * page change holds settingPage, so calls made during either are dropped rather than queued.
	 */
	private final void drawAnnotationAction(Graphics g, ji.annotate.jiAnnotationItem a, boolean drawText, boolean drawBackground, boolean drawOutlines, boolean allowHandles, final boolean ignoreHidden, int state) {
		Graphics g2 = null;
		synchronized (drawAnnWaitLock) {
			if (!drawingAnns1 && !settingPage.isLocked()) {
				try {
					if (a != null) {				// CHECK FOR VALID ANNOTATION
						drawingAnns1 = true;
						jiAnnotations annots = getAnnotations();
						if (annots != null && !printing) {															// IF ANNOTATIONS
							drawLoop: {
								// An annotation from another page is skipped; the finally block
								// still clears drawingAnns1.
								if (a.getPageNumber(page) != page)
									return;
								initAnnotationProcessor();
								getAnnotationParams();																			// INITIALISE ANNOTATION DRAWING PARAMS
								a.finishParse(parent, this, page, userId);													// FINISH PARSING ANNOTATION
								boolean drawOnCopy = false;
								// A clipped copy is used so the visRect clip does not stay on the
								// caller's Graphics.
								if (g != null && !(g instanceof ji.render.jiImage)) {								// CLIP DRAWING LOCATION IF REQD
									g2 = g.create();
									jiGraphicsUtils.addClip(g2, visRect);
								} else
									g2 = g;
								setAnnotScrollPosition();
								annotationProcessor.setScaledPosition(this, a, getAnnotScale(), getFullImageRotation(), getFullImageFlip(), page, imageHeader, parent);		// SET ANNOTATION POSITION DATA ON SCREEN
								if (g2 != null && g2 instanceof jiImage) {													// IF DRAWING TO AN IMAGE
									jiImage source = (jiImage)g2;
									ColorModel model = source.getColorModel();
									jiRamLineInts linesIn;
									if (source.getIntLines() == null)
										source.convertTo24bit();
									linesIn = source.getIntLines();
									String originalFile = null;
									if (linesIn == null)
										originalFile = pageImageFilename != null && jiFileUtils.exists(pageImageFilename) ? pageImageFilename : null;
									else if (linesIn.isUsingFile()) {
										originalFile = linesIn.getFilename();
										linesIn.setParameters(0, 0, 1.0, 1.0, 0, 0);
									}
									Rectangle srcBounds = tempImage.getPageRender().getRect();
									if (originalFile != null) {
										// Band height is the band-bytes trigger divided by the row
										// width, clamped to 1..height rows. For example, a trigger
										// of 4,000,000 with width 1000 gives 4000 rows, which a
										// 3000-row page cuts to 3000, so 3,000,000 ints.
										int[] lineBuff = allocateIntBuffer(Math.min(Math.max((int)jiUtil.getBandBytesTrigger(printing, clipCopy, tempWorker, parentId) / srcBounds.width, 1), srcBounds.height) * srcBounds.width, srcBounds.width, 1);
										int bandLines = (int)Math.floor(lineBuff.length / srcBounds.width);
										int linesDone = 0;
										int startLine = 0;
										Rectangle destBounds = new Rectangle(srcBounds);
										jiFile fRead = fileFactory.createInstance(originalFile, false, false, 0, false, parentId);
                                        jiRectangle dar2d = dar;
										try {
											while (linesDone < srcBounds.height) {
												// The last band is shortened so the loop never reads
												// past the page height.
												if (startLine + bandLines > srcBounds.height)
													bandLines = srcBounds.height - startLine;
												// Each pixel is one 4-byte int, so at a line width
												// of 1000, row 500 starts at byte 2,000,000.
												fRead.seek(linesDone * linesIn.getLineWidth() * 4);
												fRead.read(lineBuff);
												tempImage.workingRender2.getImage().setParameters(model, isInvert(), lineBuff, destBounds.x, destBounds.y, destBounds.width, bandLines, this, isUseDithering(), getPrintBitLevel(), imageHeader.pixelDepth);
												annotationProcessor.drawAnnotation(imageHeader, tempImage.workingRender2.getImage(), a, annots, scaleFactor, getFullImageRotation(), getFullImageFlip(), isInvert(), dBounds, dar2d, getFadePercent(), printing, parent, new jiRectangle(visRect), getAnnotRenderSize(), dar2d, drawText, drawBackground, drawOutlines, displayBounds.x, displayBounds.y, page, this, netCache, allowHandles, ignoreHidden, state, forceRenderFileCaching, parent.isEnhance(), parent.getEnhanceState());
												linesDone += bandLines;
												destBounds.y += bandLines;
												// The annotated band is written back into the source
												// lines at the same rows it was read from.
												linesIn.setLinesInts(startLine, lineBuff, srcBounds.width, bandLines);
												startLine += bandLines;
											}
											// After banded drawing, this skips the single draw
											// below.
											break drawLoop;
										} finally {
											fRead.close();
											// The file is closed and released even if a band fails
											// part way.
											jiUtil2.deleteFileIfUnused(originalFile, parentId);
										}
									}
									drawOnCopy = true;
								} else
									drawOnCopy = true;
								if (drawOnCopy)
									annotationProcessor.drawAnnotation(imageHeader, g2, a, annots, scaleFactor, getFullImageRotation(), getFullImageFlip(), isInvert(), dBounds, dar, getFadePercent(), printing, parent, new jiRectangle(visRect), getAnnotRenderSize(), dar, drawText, drawBackground, drawOutlines, displayBounds.x, displayBounds.y, page, this, netCache, allowHandles, ignoreHidden, state, forceRenderFileCaching, parent.isEnhance(), parent.getEnhanceState());
							}
						}
					}
				} catch (Exception ex) {
					jiLogManager.handleException(parentId, ex);
				} finally {
					drawingAnns1 = false;
					if (g2 != null)
						g2.dispose();
				}
			}
		}
	}

	private final jiRectangle getExposedImageArea(jiAnnotationItem annot) {
		return getExposedImageArea(annot, true);
	}

	/**
	 * processingExposed stops re-entry, since drawAnnotation can call back here; a nested call
	 * returns null.
	 */
	private final jiRectangle getExposedImageArea(jiAnnotationItem annot, boolean includeBorders) {
		jiRectangle retVal = null;
		if(processingExposed)
			return null;
		try {
			processingExposed = true;
			if (annot == null)
				return null;
			if (retVal == null)
				retVal = getAnnotBoundingBox(annot);
			if (retVal == null) {
				try {
					// When no box is known yet, the annotation is laid out with graphics drawing
					// turned off, only to compute its bounding box; drawing is turned back on
					// afterwards.
					annotationProcessor.setAllowGraphicsDraw(false);
					drawAnnotation(getDrawZoneGraphics(), annot, true, true);
				} finally {
					annotationProcessor.setAllowGraphicsDraw(true);
				}
				retVal = getAnnotBoundingBox(annot);
			}	
			if (retVal != null) {
				// Negative sizes are normalised, so x=50 with width=-20 becomes x=30 with
				// width=20.
				if(retVal.width < 0) {
					retVal.x += retVal.width;
					retVal.width = Math.abs(retVal.width);
				}
				if (retVal.height < 0) {
					retVal.y += retVal.height;
					retVal.height = Math.abs(retVal.height);
				}
				if (includeBorders) {
					// The padding is the scaled line size plus 2 on each side. A line size of 3
					// pads by 5 and grows the width by 10.
					int alineSize = getAnnotScaledLineSize(annot) + 2;
					retVal.x	-= alineSize;
					retVal.y	-= alineSize;
					retVal.width	+= (2 * alineSize);
					retVal.height	+= (2 * alineSize);
					// Type 8 grows only the width and height, by a scaled length of 10, so the
					// extra space goes to the right and bottom.
					if (annot.getType() == 8) {										// IF HOTSPOT
						long size = annotationProcessor.scaledLength(10L, annot, imageHeader);
						retVal.width += size;
						retVal.height += size;
					}
					annot.setActiveImageBorder(alineSize);
				}
			}
		} finally {
			processingExposed = false;
		}
		return retVal;
	}

	private final void drawImageBorder(Graphics g) {
		try {
			if (g != null && !isThumbnail()) {
				setScrollPositions();
				imageStub.setBounds(displayBounds);
				imageBorder.setXY(displayBounds.x, displayBounds.y);
				imageBorder.drawBorder(parentId, imageStub.getSize(), imageStub.getBackground(), g);
				clearAroundImage(getDrawZoneGraphics());
			}
		} catch (Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	private final void displayImage(Graphics g, boolean outsideThread) {
		// Holding the paint lock keeps this from overlapping other painting that uses the same
		// lock.
		synchronized(getPaintLock()) {
			displayImageAction(g, outsideThread);
		}	
	}
}
