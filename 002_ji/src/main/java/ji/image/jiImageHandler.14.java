package ji.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import ji.awt.jiPolygon;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.output.ImageGetter;
import ji.graphic.jiBorder;
import ji.graphic.jiGraphicsUtils;
import ji.graphic.jiScrollbar;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.render.jiRender;
import ji.render.jiRenderSettings;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusListener;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

public class jiImageHandler extends jiPanel 
implements AdjustmentListener, jiStatusListener, 
ActionListener, jiDispatchListener, jiJavaScriptFirer,
ji.image.api.jiImageHandler, ImageGetter
{
	private jiCacheFile fileCache;
	private final jiFileFactory fileFactory = jiFileFactory.get();
	private jiImageHeader imageHeader;
	protected final Rectangle displayBounds = new Rectangle();
	private boolean printWithSettings;
	private int page;
	private boolean dragging;
	private boolean noAbort;
	private int labelExtra;
	private ImageStub imageStub;
	private boolean forceRenderFileCaching;
	private final jiBorder imageBorder = new jiBorder();
	private jiScrollbar hScroll;
	private boolean verticalBar;
	private boolean horizontalBar;
	private int scrollbarWidth = 18;
	private Image magAreaImage;
	private boolean magOutline;
	private boolean overlayAnnotsOnly;
	private String imageStatus;
	private boolean drawImage;
	private boolean renderUpdates = true;
	private Rectangle displayArea;
	private boolean aborted;
	private boolean scrolling;
	private String filename;
	private jiRender renderer;
	private final jiRenderSettings renderSettings = new jiRenderSettings();
	private jiDIBRead readOnlyDIB;
	private String pageLabelNullifier;
	private final jiDocument parent;
	private boolean printing;
	private String[] pageLabels;
	private Color[] labelColors;
	private boolean showStatusEnabled = true;
	private boolean showPageLabels;
	private boolean thumbnail;
	private boolean netCacheAborted;
	private int extraRender;
	private boolean hideNextRenderProgress;
	private boolean trialPicAdded;
	private Image trialImage;
	private double nsRatio = 1.0;
	private int paScrollX;
	private int paScrollY;
	private boolean cachePrintedPage;
	private boolean printedCacheWrite;
	private String printedCachedFilename;
	private jiFile printedCachedFile;
	private int printedPageWidth;
	private int printedPageHeight;
	private int printedPageDestWidth;
	private int printedPageDestHeight;
	private boolean numVis;
	private boolean tempVis;
	private boolean mouseDown;
	private String strCombinedStatus = "";
	private boolean combineImages;
	private final boolean tempWorker;
	private boolean printingBitStream = true;
	private boolean[] selectedPages;
	private Rectangle labelArea;
	private Rectangle temporaryLabelArea;
	private Rectangle lastTemporaryLabelArea;
	private boolean printVisibleOnly;
	private boolean renderHihRes;
	private final Object drawAreaLock1 = new Object();
	private boolean drawingAnnotation;
	private boolean clipCopy;
	jiRamLineInts tempIntLines;
	jiRamLineBytes tempByteLines;
	private Color imageBackColor = Color.WHITE;
	private String strTempraryLabel;
	
	/**
	 * Draws the page label in the bottom-right corner. It is skipped while the mouse is down or
	 * while scrolling, and while dragging unless evenIfDragging is set. The temporary label is
	 * drawn afterwards either way, except when an early return leaves the method first.
	 */
	private final void displayLabel(Graphics var_display, boolean evenIfDragging) {
		if ((!this.mouseDown) && (!this.scrolling) && ((!this.dragging) || (evenIfDragging))) {
			try {
				// Cleared first, so labelArea stays null whenever no label ends up drawn.
				this.labelArea = null;
				if (this.filename != null) {
					// Pages are 1-based here, and getPage0base converts them for array indexing. A
					// page below 1 returns from the whole method, so the temporary label is not
					// drawn either.
					if (this.page < 1) {
						return;
					}
					String strLabelDisplay = null;

					boolean pageSelected = false;
					try {
						if (this.selectedPages != null) {
							int var_page = getPage0base(this.page);
							pageSelected = (var_page < this.selectedPages.length) && (this.selectedPages[var_page]);
						}
					} catch (Exception exception) {
						jiLogManager.handleException(this.parentId, exception);
					}

					if (((this.showPageLabels) || (pageSelected)) && (this.imageStatus == null)) {
						strLabelDisplay = "" + this.page;
						try {
							if (this.pageLabels != null) {
								// A pageLabels array shorter than the page count also leaves the
								// method, again skipping the temporary label.
								if (this.pageLabels.length < this.page) {
									return;
								}
								if (this.pageLabels[getPage0base(this.page)] != null) {
									strLabelDisplay = jiUtil.getNulledPageLabel(this.pageLabels[getPage0base(this.page)], this.pageLabelNullifier);
								}

							}

						} catch (Exception exception) {
							jiLogManager.handleException(this.parentId, exception);
						}

						// A null result means no label is drawn for this page.
						if (strLabelDisplay == null) {
							return;
						}

						int maxWidth = 0;
						if (var_display == null) {
							var_display = getDrawZoneGraphics();
						}

						// Each '\n' or '\r' adds one line height, so "\r\n" counts as two. For
						// example, "A\nB" gives a height of 2h + labelExtra and a width of the
						// wider line plus 2.
						int h = var_display.getFontMetrics().getHeight();
						int height = h + this.labelExtra;

						char[] displayLabelArray = strLabelDisplay.toCharArray();
						String display = "";
						for(int i = 0; i < displayLabelArray.length; i++) {
							if ((displayLabelArray[i] != '\n') && (displayLabelArray[i] != '\r')) {
								display = display + displayLabelArray[i];
							} else {
								height += h;
								maxWidth = Math.max(maxWidth, var_display.getFontMetrics().stringWidth(display));
								display = "";
							}
						}

						int width = Math.max(maxWidth, var_display.getFontMetrics().stringWidth(display));
						width += 2;
						// The box sits 5 px from the right edge and 2 px from the bottom, and is
						// moved inward by any visible scrollbar.
						int xPos = getSize().width - width - 5;
						int yPos = getSize().height - height - 2;

						if (this.verticalBar) {
							xPos -= this.scrollbarWidth;
						}

						if (this.horizontalBar)	{
							yPos -= this.hScroll.getSize().height;
						}

						try {
							// If selectedPages is null or shorter than the page, the exception
							// path picks the exceptional label colour.
							if (this.selectedPages[getPage0base(this.page)]) {
								var_display.setColor(jiUtil2.getColors(this.parentId).getSelectedlLabel());
							} else if (this.labelColors != null) {
								if (this.labelColors.length >= this.page) {
									if (this.labelColors[getPage0base(this.page)] != null) {
										var_display.setColor(this.labelColors[getPage0base(this.page)]);
									} else {
										var_display.setColor(jiUtil2.getColors(this.parentId).getDefaultLabel());
									}
								} else {
									var_display.setColor(jiUtil2.getColors(this.parentId).getDefaultLabel());
								}
							} else {
								var_display.setColor(jiUtil2.getColors(this.parentId).getDefaultLabel());
							}
						} catch (Exception exception) {
							var_display.setColor(jiUtil2.getColors(this.parentId).getExceptionalLabel());
						}

						this.labelArea = new Rectangle(xPos, yPos, width + 2, height + 1);
						this.numVis = false;
						fillRect(var_display, xPos + 1, yPos + 1, width + 3, height);
						var_display.setColor(jiUtil2.getColors(this.parentId).getLabelBorder());
						drawRect(var_display, xPos + 1, yPos + 1, width + 3, height);
						var_display.setColor(jiUtil2.getColors(this.parentId).getLabelText());
						display = "";
						// The first baseline is a fixed 14 px below yPos, not derived from the
						// font ascent.
						int yShift = 10 + yPos + 4;

						for(int i = 0; i < displayLabelArray.length; i++) {
							if ((displayLabelArray[i] != '\n') && (displayLabelArray[i] != '\r')) {
								display = display + displayLabelArray[i];
							} else {
								var_display.drawString(display, xPos + 4, yShift);
								yShift += h;
								width = Math.max(width, var_display.getFontMetrics().stringWidth(display));
								display = "";
							}
						}

						// The last line has no terminator, so it is drawn after the loop. A
						// trailing newline leaves nothing to draw here.
						if (display.length() > 0) {
							var_display.drawString(display, xPos + 4, yShift);
						}
					}
				}

			} catch (Exception Error) {
				jiLogManager.handleException(this.parentId, Error);
			}
		}
		
		displayTemporaryLabel(var_display);
	}

    private final void displayTemporaryLabel(Graphics var_display) {
    	displayTemporaryLabel(null, this.drawingAnnotation);
    }
    
    @Override
    public final void clearTemporaryLabel(){
    	hideTempraryLabel();
    	strTempraryLabel = null;
    	lastTemporaryLabelArea = null;
    	temporaryLabelArea = null;
    }

	/**
	 * The temporary label is drawn at a fixed (10,10) in the tool-tip colours. It is skipped while
	 * scrolling, and when there is no file, no valid page or an empty label text.
	 */
	private final void displayTemporaryLabel(Graphics var_display,boolean drawingAnnotation) {
		if (this.scrolling) {
			return;
		}
		try {
			this.temporaryLabelArea = null;
			if (this.filename == null) {
				return;
			}
			if (this.page < 1) {
				return;
			}
			String strLabelDisplay = null;

			if (jiUtil.isEmpty(this.strTempraryLabel)) {
				return;
			}
			strLabelDisplay = this.strTempraryLabel;

			if (var_display == null) {
				var_display = getDrawZoneGraphics();
			}

			int width = var_display.getFontMetrics().stringWidth(strLabelDisplay) + 2;
			int h = var_display.getFontMetrics().getHeight();
			int height = h + this.labelExtra;

			int xPos = 10;
			int yPos = 10;
			Color textFore = this.parent.getColor(jiDocumentConfig.TOOL_TIPS_FOREGROUND);
			Color textBack = this.parent.getColor(jiDocumentConfig.TOOL_TIPS_BACKGROUND);
			Color borderFore = textFore;

			var_display.setColor(textBack);
			this.temporaryLabelArea = new Rectangle(xPos, yPos, width + 2, height + 1);
			// Grow the area to also cover the previous label, so both are repainted together
			if ((this.lastTemporaryLabelArea != null) && (!this.temporaryLabelArea.equals(this.lastTemporaryLabelArea))) {
				jiPolygon bounds = new jiPolygon();
				bounds.addPoint(xPos, yPos);
				// This is the union of both rectangles' corners. For example, the current area
				// (10,10,50,20) and the last area (10,10,80,20) give (10,10,80,20).
				bounds.addPoint(xPos+ this.temporaryLabelArea.width, yPos + this.temporaryLabelArea.height);
				bounds.addPoint(this.lastTemporaryLabelArea.x, this.lastTemporaryLabelArea.y);
				bounds.addPoint(this.lastTemporaryLabelArea.x+ this.lastTemporaryLabelArea.width, this.lastTemporaryLabelArea.y+ this.lastTemporaryLabelArea.height);
				this.temporaryLabelArea = bounds.getBounds();
			}

			// The union is what gets stored, so the area only grows until clearTemporaryLabel
			// resets it.
			this.lastTemporaryLabelArea = new Rectangle(this.temporaryLabelArea);


			// false means the label is on screen and not yet hidden, and hideTempraryLabel checks
			// this flag.
			this.tempVis = false;
			fillRect(var_display, this.temporaryLabelArea.x + 1,
					this.temporaryLabelArea.y + 1,
					this.temporaryLabelArea.width + 1,
					this.temporaryLabelArea.height);
			var_display.setColor(borderFore);
			drawRect(var_display, this.temporaryLabelArea.x + 1,
					this.temporaryLabelArea.y + 1,
					this.temporaryLabelArea.width + 1,
					this.temporaryLabelArea.height);

			var_display.setColor(textFore);
			var_display.drawString(strLabelDisplay, xPos + 4, yPos + 10 + 4);
		} catch (Exception Error) {
			jiLogManager.handleException(this.parentId, Error);
		}
	}

	/**
	 * Erases the temporary label by painting the background and redrawing the image beneath it.
	 * Rendering is awaited before and after.
	 */
	private boolean hideTempraryLabel() {
		boolean clear = false;
		if (this.temporaryLabelArea != null) {
			try {
				waitForRender();
				Graphics display = getDrawZoneGraphics();

				if ((display != null)
						&& (!this.tempVis)
						&& (this.drawImage)) {
					setNotAborted();
					Rectangle clearArea = new Rectangle(this.temporaryLabelArea);

					// The label is filled and outlined at +1 offsets with width + 1, so the extra
					// margin on every side covers the border's last pixels.
					clearArea.x -= 1;
					clearArea.y -= 1;
					clearArea.width += 6;
					clearArea.height += 5;

					display.setColor(getBackground());

					fillRect(display, clearArea.x, clearArea.y, clearArea.width, clearArea.height);

					// Only the part inside displayArea is re-rendered from the image. The rest
					// stays as background.
					Rectangle areaInView = clearArea.intersection(this.displayArea);
					try {
						// This lets renderImageAction run even after an abort. The finally block
						// always resets it.
						this.noAbort = true;
						if ((areaInView.width > 0)
								&& (areaInView.height > 0)) {
							drawImageArea(
									display,
									areaInView,
									true);
						}
					} catch (Exception Error) {
						jiLogManager.handleException(this.parentId, Error);
					} finally {
						this.noAbort = false;
					}

					// The clearing may have painted over the image border, so the border is
					// redrawn.
					if (!isThumbnail()) {
						this.imageStub.setBounds(this.displayBounds);
						this.imageBorder.setXY(this.displayBounds.x, this.displayBounds.y);
						this.imageBorder.drawBorder(this.parentId, this.imageStub.getSize(),
								this.imageStub.getBackground(), display);
					}

					// Both flags are reset so that repeated calls do nothing until a new label is
					// drawn.
					this.temporaryLabelArea = null;
					this.tempVis = true;
				}
			} catch (Exception Error) {
				jiLogManager.handleException(this.parentId, Error);
			}
		}
		waitForRender();
		return (clear);
	}
	
	private final void clearMagImage() {
		try	{
			if (this.magAreaImage != null) {
				jiGraphicsUtils.releaseImage(this.magAreaImage);
				this.magAreaImage = null;
			}
			this.magOutline = false;
		} catch (Exception Error) {
			jiLogManager.handleException(this.parentId, Error);
		}
	}



	private boolean displayTrial(Graphics var_display)
	{
		boolean clear = false;
		// Nothing is drawn during mouse, scroll or drag interaction. The method returns true only
		// when the trial image was drawn.
		if ((this.mouseDown) || (this.scrolling) || (this.dragging)) {
			return clear;
		}
		try
		{
			if ((jiUtil.isTrial(this.parentId)) && (this.trialPicAdded)) {
				if (var_display == null)
					var_display = getDrawZoneGraphics();
				if (var_display != null) {
					var_display.drawImage(this.trialImage, 2, 1, null);
				}
				clear = true;
			}
			showAnnoyingTrialMessage();
		}
		catch (Exception Error) {
			jiLogManager.handleException(this.parentId, Error);
		}
		return clear;
	}

	private final Rectangle rotatedROI(Rectangle var_roi) {
		return rotatedROI(var_roi, this.displayArea);
	}
	
	// Maps a region of interest through the current full-image rotation and flips
	private final Rectangle rotatedROI(Rectangle var_roi, Rectangle areaBounds) {
		Rectangle roi = new Rectangle(var_roi);

		switch (getFullImageRotation()) {
		case 0:
			if (isFullImageFlipHorizontal()) {
				roi.x = (areaBounds.width - var_roi.x - var_roi.width);
			}

			if (isFullImageFlipVertical()) {
				roi.y = (areaBounds.height - var_roi.y - var_roi.height);
			}

			break;
		case 90:
			if (isFullImageFlipHorizontal()) {
				roi.x = (areaBounds.height - var_roi.y - var_roi.height);
			} else {
				roi.x = var_roi.y;
			}

			if (isFullImageFlipVertical()) {
				roi.y = var_roi.x;
			} else {
				roi.y = (areaBounds.width - var_roi.x - var_roi.width);
			}

			roi.width = var_roi.height;
			roi.height = var_roi.width;
			break;
		case 180:
			// At 180 degrees a flip cancels the mirror on its axis, so only the unflipped axis is
			// mirrored.
			if (!isFullImageFlipVertical()) {
				roi.y = (areaBounds.height - var_roi.y - var_roi.height);
			}
			if (!isFullImageFlipHorizontal()) {
				roi.x = (areaBounds.width - var_roi.x - var_roi.width);
			}
			// Only the 180 case clamps negative coordinates to 0.
			roi.y = Math.max(roi.y, 0);
			roi.x = Math.max(roi.x, 0);

			break;
		case 270:
			if (isFullImageFlipVertical()) {
				roi.y = (areaBounds.width - var_roi.x - var_roi.width);
			} else {
				roi.y = var_roi.x;
			}

			if (isFullImageFlipHorizontal()) {
				roi.x = var_roi.y;
			} else {
				roi.x = (areaBounds.height - var_roi.y - var_roi.height);
			}

			roi.width = var_roi.height;
			roi.height = var_roi.width;
			break;
		}

		return roi;
	}
	
	@Override
	public final void setRenderHihRes(boolean renderHihRes) {
		this.renderHihRes=renderHihRes;
	}

	private final boolean renderImage(Rectangle var_roi, Rectangle displayClipArea, Rectangle displayDrawArea) throws Exception {
		boolean drawn = false;
		try {
			// Line buffers from the previous render are released before new ones are allocated.
			if (this.tempByteLines != null) {
				this.tempByteLines.releaseResources(7);
				this.tempByteLines = null;
			}
			if (this.tempIntLines != null) {
				this.tempIntLines.releaseResources();
				this.tempIntLines = null;
			}
			// The roi is made relative to the draw area and clamped at 0. Hi-res rendering instead
			// keeps the absolute roi and skips rotation mapping.
			Rectangle roi = new Rectangle(
					Math.max(var_roi.x - displayDrawArea.x, 0),
					Math.max(var_roi.y - displayDrawArea.y, 0),
					var_roi.width, var_roi.height);

			if (this.renderHihRes) {
				roi = new Rectangle(var_roi);
			}
			if ((this.printing) && (!this.printVisibleOnly)) {
				// For example, a roi height of 100 with extraRender 20 and displayBounds.height
				// 110 gives 110.
				roi.height = Math.min(roi.height + this.extraRender, this.displayBounds.height);
			}

			// With no header nothing is rendered and false is returned.
			if (null != this.imageHeader) {
				// Depths above 8 bits, or combining, need int lines, and depths of 8 bits or less
				// need byte lines. Combining at 8 bits or less allocates both.
				if ((this.imageHeader.pixelDepth > 8)
						|| (this.combineImages)) {
					this.tempIntLines = new jiRamLineInts(roi.height,
							roi.width,
							jiUtil.getLineBytesTrigger(this.printing,this.clipCopy,this.tempWorker, this.parentId),
							this.parentId,
							this.printing,this.imageHeader.pixelDepth,
							this.forceRenderFileCaching);
				}
				if (this.imageHeader.pixelDepth <= 8) {
					this.tempByteLines = new jiRamLineBytes(roi.height,
							roi.width,
							jiUtil.getLineBytesTrigger(this.printing,this.clipCopy,this.tempWorker, this.parentId),
							this.parentId,
							this.printing,this.imageHeader.pixelDepth,
							this.forceRenderFileCaching);
				}
				setIPHints();

				if (!this.netCacheAborted) {
					if (this.renderHihRes) {
						drawn = renderImageAction(roi,
								true,
								displayClipArea);
					}else{
						drawn = renderImageAction(rotatedROI(roi),
								true,
								displayClipArea);
					}

				}

			}

		} catch (Exception e) {
			jiLogManager.handleException(this.parentId, e);
			drawn = false;
		}
		return (drawn);
	}
	
	private final boolean renderImageAction(Rectangle roi, boolean useCacheIn, Rectangle displayDrawArea) throws Exception {
		boolean drawn = false;

		boolean trace = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PAINT);
		if (trace) {
			jiLogManager.logText(this.parentId, "render image action roi=" + roi + ", " + 
					"annotRect=" + displayDrawArea + ", useCacheIn=" + useCacheIn);
		}
		if (!this.netCacheAborted) {
			try {
				if (trace) {
					jiLogManager.logText(this.parentId, this.thumbnail + ":RIA1");
				}
				// An aborted render still proceeds while noAbort is set, as it is during
				// hideTempraryLabel.
				if ((!this.aborted) || (this.noAbort)) {
					if (trace) {
						jiLogManager.logText(this.parentId, this.thumbnail + ":RIA2/" + this.combineImages);
					}
					this.renderSettings.setCombine(this.combineImages);
					this.renderSettings.setBackColor(this.imageBackColor);
					this.renderSettings.setForeColor(getImageForeColorForThisImage());
					this.renderSettings.setGrayscale(isImageGrayscale());
					if (this.renderer != null) {
						this.renderer.clearAbort();
						this.renderer.useNewColorModel();
					}
					if (trace) {
						jiLogManager.logText(this.parentId, this.thumbnail + ":RIA3");
					}

					// Non-combined images of 8 bits or less use the byte lines. Everything else
					// uses the int lines allocated in renderImage.
					if ((this.imageHeader.pixelDepth <= 8) 
							&& (!this.combineImages)) {

						try {
							if (trace) {
								jiLogManager.logText(this.parentId, this.thumbnail + ":RIA7");
							}
							if (this.readOnlyDIB != null) {
								drawn = renderImageNow(this.readOnlyDIB,
										roi,
										this.tempByteLines,
										this.renderer.getColorModel(isInvert(), this.readOnlyDIB.getPalette()),
										displayDrawArea,
										null);
							}
							if (trace) {
								jiLogManager.logText(this.parentId, this.thumbnail + ":RIA8");
							}
						} catch (Exception Error) {
							jiLogManager.handleException(this.parentId, Error);
						}
					} else {
						if (trace) {
							jiLogManager.logText(this.parentId, this.thumbnail + ":RIA4");
						}
						if ((this.combineImages) && (this.renderUpdates) && (this.showStatusEnabled) && (!this.scrolling) && (!this.hideNextRenderProgress) && (!isPrinting())) {
							showStatus(strRes(403) + "...");
						}
						if (trace) {
							jiLogManager.logText(this.parentId, this.thumbnail + ":RIA5");
						}
						if (this.readOnlyDIB != null) {
							drawn = renderImageNow(this.readOnlyDIB,
									roi,
									this.tempIntLines,
									this.renderer.getColorModel(isInvert(), this.readOnlyDIB.getPalette()),
									displayDrawArea, null);
						}
						if (trace) {
							jiLogManager.logText(this.parentId, this.thumbnail + ":RIA6");
						}
						if ((this.combineImages) && (!isPrinting()) && (!jiUtil.isEmpty(this.strCombinedStatus))) {
							showStatus("(" + this.strCombinedStatus + ")");
						}
					}
				}
			} catch (Exception Error) {
				jiLogManager.handleException(this.parentId, Error);

				if (trace) {
					jiLogManager.logText(this.parentId, this.thumbnail + ":AbortRender1A " + Error);
				}
				drawn = false;
			}
		}
		// The combined-status text is cleared whether or not rendering succeeded.
		if ((this.combineImages) && (!isPrinting())) {
			showStatus("");
		}
		return drawn;
	}

	@Override
	public void drawImageArea(Graphics var_display, Rectangle drawArea, boolean updateImage) {
		// The lock order is the paint lock, then drawAreaLock1. Calling drawImageAreaWorker
		// directly takes only drawAreaLock1.
		synchronized(getPaintLock()) {
			drawImageAreaWorker(var_display, drawArea, updateImage);
		}
	}

	private final boolean isBitStreamPrintingPossible(){
		// Only 1-bit, unrotated, non-combined images printed whole and without print settings
		// qualify.
		return ((this.printingBitStream)  && (this.imageHeader.pixelDepth < 2) 
		&& (!this.combineImages)
		&& (!this.printVisibleOnly)
		&& (!this.printWithSettings)
		&& (getFullImageRotation() == 0) );
	}

	public void setOverlayAnnotsOnly(boolean var_overlayAnnotsOnly){
		this.overlayAnnotsOnly=var_overlayAnnotsOnly;
	}

	public boolean getOverlayAnnotsOnly()
	{
		return (this.overlayAnnotsOnly);
	}

	@Override
	public void drawImageAreaWorker(Graphics var_display, Rectangle drawArea, boolean updateImage) {
		synchronized(this.drawAreaLock1) {
			if (this.printing) {
				if (1 != 0) {
					drawImageAreaAction(var_display, drawArea, updateImage, false, false);
				}
			} else {
				drawImageAreaAction(var_display, drawArea, updateImage, false, false);
			}
		}
	}

	@Override
	public final void setNSRatio(double nsRatio) {
		this.nsRatio = nsRatio;
	}

	@Override
	public final double getNSRatio() {
		return (this.nsRatio);
	}

	@Override
	public final void setPAScroll(int paScrollX, int paScrollY) {
		this.paScrollX = paScrollX;
		this.paScrollY = paScrollY;
	}

	@Override
	public final int getPAScrollX() {
		return (this.paScrollX);
	}

	@Override
	public final int getPAScrollY() {
		return (this.paScrollY);
	}

	@Override
	public final void setCachePrintedPage(boolean cachePrintedPage, Dimension destSize) {
		try {
			this.cachePrintedPage = cachePrintedPage;
			if (this.cachePrintedPage) {
				// destSize is read only when caching is enabled. The printed sizes start at 0 and
				// are set as the page is written.
				this.printedPageDestWidth = destSize.width;
				this.printedPageDestHeight = destSize.height;
				this.printedPageWidth = 0;
				this.printedPageHeight = 0;
				this.printedCachedFilename = this.fileCache.getTempFilename();
				// Any earlier cache file is closed before a new one replaces it.
				if (this.printedCachedFile != null) {
					this.printedCachedFile.close();
				}
				this.printedCachedFile = this.fileFactory.createInstance(this.printedCachedFilename, true, false, 0, false, this.parentId);
				this.printedCacheWrite = true;
			} else {
				clearCachedPrintedPage();
			}
		} catch (Exception e) {
			// Failures go to stderr rather than the log, and can leave the fields partly updated.
			e.printStackTrace();
		}
	}

}
