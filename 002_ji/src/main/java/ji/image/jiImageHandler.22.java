package ji.image;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.image.ColorModel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import ji.annotate.jiAnnotate;
import ji.annotate.jiAnnotationFontNotFoundException;
import ji.annotate.jiAnnotationItem;
import ji.annotate.jiAnnotations;
import ji.awt.jiDimension;
import ji.awt.jiRectangle;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.jiFilter;
import ji.filter.output.ImageGetter;
import ji.graphic.jiScrollbar;
import ji.image.dib.jiDIBCache;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRead;
import ji.net.jiNetCache;
import ji.render.jiImage;
import ji.render.jiRender;
import ji.render.jiRenderSettings;
import ji.util.CommonUtil;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.util.jiUtil2;
import ji.v1base.jiPanel;
import ji.v1event.jiDispatchListener;
import ji.v1event.jiJavaScriptFirer;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;
import valritor.logging.jiLogManager;

/**
 * Displays a single image view. Also handles printing as needed.
 */
public class jiImageHandler extends jiPanel 
                        implements AdjustmentListener, jiStatusListener, ActionListener,
															  jiDispatchListener, jiJavaScriptFirer, ji.image.api.jiImageHandler, ImageGetter {
   
	/**
	 * Allocates, caches and re-uses dibs for display and printing
	 */
	public jiDIBCache dibCache;
  
	private boolean jsEnabled = true;
	
	private jiViewState states;
  
	/**
	 * Get read access to the filename
	 */
	private final jiFileFactory fileFactory = jiFileFactory.get();
	
	private jiFileRead ras;
	
	/**
	 * The first page number we have ever accessed in this images file
	 */
	private int initialRasPage = 1;
	
	private jiFilter fileFilter;

	private jiImageHeader imageHeader;
	
	/**
	 * This is the bounds rectangle that specifies which region in the
	 * actual image to extract and display in the panel
	 */
	protected final Rectangle displayBounds = new Rectangle();

  private boolean setPageFirstCall = true;

	private int page;

	private final jiRectangle lastRenderedPageRectangle = new jiRectangle();
	private final jiRectangle lastRenderedPageBounds = new jiRectangle();
  private final jiRectangle lastRenderedRectangle = new jiRectangle();
	protected final jiRectangle lastRenderedBounds = new jiRectangle();
	
	private boolean forceRenderFileCaching;
  
  private jiScrollbar nScroll;

  private int initialPage;

	private int pagesArrayLength;
	
  private boolean drawingMag;

	private boolean printProcessor;
	
	String documentFilename;
	
	private boolean doAnnotations;
	private boolean testedAnnotations;

	private boolean setScrollValue = true;
	
  boolean nScrollNeeded;

	/**
	 * Used to replace the text images with images with text substitutions
	 */
	private boolean useTextSubstitutions;
	
  private final ImageWrapper tempImage = new ImageWrapper();
	private SingleImageWrapper renderImageWrapper = null;

  private String filename;
  
	/**
	 * If true we're in the process of actually opening an image
	 * set at the beginning of setDocument and false at the end
	 * of setDocument
	 */
  private boolean openingDoc;


	/**
	 * Transforms source data into displayable images
	 */
	private jiRender renderer;
	
	private final jiRenderSettings renderSettings = new jiRenderSettings();
	
	private jiDIBRead readOnlyDIB;
	
  /**
   * If true draw actual image otherwise draw blank image
   */
	private boolean drawActualImage = true;

	private final jiDimension lastPageSize = new jiDimension(0L,0L);

	private boolean lastPageDiffAspect;

	private LocalDocumentSource localFilename;

	/**
	 * Our jiDocument object
	 */
	private final jiDocument parent;

	/**
	 * True if we're printing
	 */
	private boolean printing;

	private boolean showPageLabels;

	private Object[] currentPages;

	private Object[] fullPages;

	private Object fullFilename;

	private jiNetCache netCache;

  /**
	 * Total number of pages in the document
	 */
	private int numPages;

	/**
	 * This flag is set when we're acting as a thumbnail component
	 */
	private boolean thumbnail;

	private jiPageHeader[] pageHeaders;
	/**
	 * Image headers by page number
	 */
	private final Map<Integer,jiImageHeader> imageHeaders = new ConcurrentHashMap<Integer,jiImageHeader>();
	
	private int browserPrint;
	
	/**
	 * If true combine partial images into a single page images
	 */
	private boolean combineImages;

	private final boolean tempWorker;
	
	/**
	 * Used to store the selected pages
	 */
	private boolean[] selectedPages;

	private boolean docIsLocal;
   
	/**
	 * The annotation processor assigned to this document
	 */
	protected jiAnnotate annotationProcessor;
   
	private jiAnnotations annotations;
	
	/**
	 * If true we're doing a clipboard copy operation
	 */
	private boolean clipCopy;
	
	/**
	 * True if we should render thumbnails as separate elements
	 */
	private boolean separateThumbnails;
	
	/**
	 * The custom page count
	 */
	private int customPageCount;
	
	private boolean retrieveCustomThumbs;
	
	private boolean fireOpenedEventOnPaint;

  /**
   * Color to set image background to, default is white
   */
	private Color imageBackColor = Color.WHITE;

	private int pageFocus = -1;

	private Object document;

	private long sourceLength;

	private String serverVersion;
	private String serverUserVersion;

	private String serverError;

	private boolean updatingPageCount;

	/**
   * Describes the characteristics of this image or page if this is
   * a multiple page document, eg, width and height
   */
	private class jiPageHeader {

		int width;
		int height;
		int pixelDepth;
		boolean firstTime;

		jiPageHeader() {
			width = 0;
			height = 0;
			pixelDepth = 0;
			firstTime = true;
		}

	}
	
   
	//----------------------------------------------------------------------
	//
	//-------------------- CONSTANTS ---- ----------------------------------
	//
	//----------------------------------------------------------------------
	private static final Cursor cursorCross = new Cursor(Cursor.CROSSHAIR_CURSOR);
	private static Cursor oldCursor;
	
	/**
	 * Will render the image into an ImageProducer for printing or graphics
	 */
	private Image createImage(final jiImage producer,
			final int x, final int y, final int width, final int height,
			final ColorModel cm, final jiRamLineInts lineInts, final boolean draw, 
			final ColorInfo colorInfo)
	throws Exception {
		final Rectangle anXY = new Rectangle(x, y, width, height);
    
		// The print-area adjustment is reset before any annotations are drawn for this image.
		initAnnotationProcessor();
		if (annotationProcessor != null) {
			annotationProcessor.setPrintAreaAdjust(0,0);
		}
		
		/* Initialize annotations */
		if (canAnnotateThisImage(false) && hasSomeAnnotations()) {
			getAnnotations().checkPagesSizes(page, imageHeader, parent, thumbnail);

			if (lineInts.isUsingFile()) {

				saveAnnotationRects();
				saveAnnotationPageRects();

				// Lines are read back from the file in bands and annotations drawn band by band
				final int bandHeight = Math.min(Math.max((int) getBandBytesTrigger(printing, clipCopy, tempWorker) / width, 1), height);

				final int[] drawPixels;
				// A clipboard copy asks for a quarter of the band height, so it uses a smaller
				// buffer than display or printing.
				if (clipCopy) {
					drawPixels = allocateIntBuffer((bandHeight/4) * width, width, 1);
				} else {
					drawPixels = allocateIntBuffer(bandHeight * width, width, 1);
				}	
      
				// The band size comes from the length of the buffer actually returned, not from
				// bandHeight. Every seek and read below follows that size.
				final int bandLines = (int) Math.floor(drawPixels.length / width);

				int i = 0;
				int n = 0;

				lineInts.setParameters(0, 0, 1.0, 1.0, 0, 0);
      
				final String filename = lineInts.getFilename();
				final jiFile fd = fileFactory.createInstance(filename, false, false, 0, false, parentId);
				try {
					while (i < height) {

						// The last band holds only the lines that are left. With a height of 1,000
						// and 300-line bands, the bands are 300, 300, 300 and 100 lines.
						if (i + bandLines > height) {
							n = height - i;
						} else {
							n = bandLines;
						}

						// This is the byte offset of line i. Each line is getLineWidth() ints of 4
						// bytes, so line 300 at a width of 1,000 starts at byte 1,200,000.
						fd.seek(i * lineInts.getLineWidth() * 4);
          
						fd.read(drawPixels);

						// i is advanced before the band is used, so from here i - n is the band's
						// first line and y - i + n is y minus that line.
						i += n;
					
						if (!isPrinting()) {
							// The progress is the percentage of lines read so far. For example,
							// 300 of 1,000 lines reports 30.
							setStatus(new jiStatusEvent(this, 4, String.valueOf(100*i/(height))));
						}
					
						// The magnifier passes negated offsets, as the whole-image calls below
						// also do.
						if (drawingMag) {
							tempImage.workingRender4.getImage().setParameters(cm, isInvert(), drawPixels, -x, -(y - i  + n),
							width, n, this, isUseDithering(), getPrintBitLevel(),
							imageHeader.pixelDepth);
						} else {
							tempImage.workingRender4.getImage().setParameters(cm, isInvert(), drawPixels, x, y - i  + n,
							width, n, this, isUseDithering(), getPrintBitLevel(),
							imageHeader.pixelDepth);
						}
	          if (clipCopy) setPAScroll(x, (y - i  + n));
          
	          // The saved annotation rectangles are narrowed to this band before drawing, then
	          // moved down by n lines so the next band lines up. saveAnnotationRects and
	          // saveAnnotationPageRects above, with the restores after the loop, undo these
	          // changes.
	          lastRenderedBounds.height = n;
	          lastRenderedPageBounds.height = n;
	          lastRenderedRectangle.height = n;
	          lastRenderedPageRectangle.height = n;

						drawAnnotations(tempImage.workingRender4.getImage(), anXY,
							colorInfo);

	          lastRenderedBounds.y += n;
	          lastRenderedPageBounds.y += n;
	          lastRenderedRectangle.y += n;
	          lastRenderedPageRectangle.y += n;
          
						// The band with annotations drawn on it is written back into lineInts at
						// its first line.
						lineInts.setLinesInts(i - n, drawPixels, width, n);

					}
				} finally {
					fd.close();
	        jiUtil2.deleteFileIfUnused(filename, parentId);
				}
      
				if (!isPrinting()) {
	          setStatus(new jiStatusEvent(this, 4,
						"" + 0));
				}
				restoreAnnotationRects();
				restoreAnnotationPageRects();
      
				if (drawingMag) {
					producer.setParameters(cm, isInvert(), lineInts, -x, -y, width,height,
					this, printing, clipCopy, tempWorker,
					isUseDithering(), getPrintBitLevel(), imageHeader.pixelDepth);
				} else {
					producer.setParameters(cm, isInvert(), lineInts, x, y, width,height,
					this, printing, clipCopy, tempWorker,
					isUseDithering(), getPrintBitLevel(), imageHeader.pixelDepth);
				}
			} else {
				if (drawingMag) {
					producer.setParameters(cm, isInvert(), lineInts,
					-x, -y, width,
					height, this, printing, clipCopy, tempWorker,
					isUseDithering(), getPrintBitLevel(), imageHeader.pixelDepth);
				} else {
					producer.setParameters(cm, isInvert(), lineInts, x, y,
					width,
					height, this, printing, clipCopy, tempWorker, 
					isUseDithering(),
					getPrintBitLevel(), imageHeader.pixelDepth);
				}
				if(draw) {
					drawAnnotations(producer, anXY, colorInfo);
				}
			}
		} else if (drawingMag) {
			producer.setParameters(cm, isInvert(), lineInts,
			-x, -y, width,
			height, this, printing, clipCopy, tempWorker,
			isUseDithering(), getPrintBitLevel(), imageHeader.pixelDepth);
		} else {
			producer.setParameters(cm, isInvert(), lineInts, x, y,
			width,
			height, this, printing, clipCopy, tempWorker, 
			isUseDithering(),
			getPrintBitLevel(), imageHeader.pixelDepth);
		}
    
		// The trial logo is embedded only on a server, only for a trial, and only when the
		// document is not being burned.
		if(CommonUtil.isServer() && jiUtil.isTrial(parentId)
		&& !getParentDocument().isBurning()) {
			embedTrialLogo(producer, false, width, height);
		}

    return producer.createImage(forceRenderFileCaching);
	}
  
	/**
	 * The result is worked out once and then cached until setDocument clears testedAnnotations.
	 * The server flag is looked at only on that first call. While printing, annotations also need
	 * PRINT_ANNOTATIONS.
	 */
	private boolean canAnnotateThisImage(boolean server) {
		if (!testedAnnotations) {
			doAnnotations = false;
			if (!server || jiUtil2.isAnnotateAllowed(parentId)) {
				if (printing) {
					if (parent.isSet(jiConfig.PRINT_ANNOTATIONS)) {
						doAnnotations = true;
					}
				} else {
					doAnnotations = true;
				}
			}
			testedAnnotations = true;
		}
		return doAnnotations;
	}

	private Image createImage(final jiImage producer, final jiRamLineBytes imageBytes, final Rectangle anXY, final ImageWrapper wrapper, final ColorInfo colorInfo) throws Exception {
		// This waits for annotations to load before the null check, so a null source still waits.
		// The int variant below returns first.
		waitForAnnotationLoad();

		try {
			if (imageBytes == null) return null;
			flushTempImage();
			renderSettings.setCombine(combineImages);
			renderSettings.setBackColor(imageBackColor);
			renderSettings.setForeColor(getImageForeColorForThisImage());
			renderSettings.setGrayscale(isImageGrayscale());
			renderer.setRenderSettings(renderSettings);
			final Image pageImage = createImage(producer, displayBounds.x,
			displayBounds.y, anXY.width, anXY.height, renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()), 
					imageBytes, true, colorInfo);
			
			if(wrapper != null) {
				wrapper.setTempImage(pageImage);
			}
			
			return pageImage;
		} catch(final jiAnnotationFontNotFoundException e) {
			throw e;
		}
	}

	private Image createImage(final jiImage producer, final jiRamLineInts imageInts, final Rectangle anXY, final ImageWrapper wrapper, final ColorInfo colorInfo) throws Exception {
		if (imageInts == null) return null;
		waitForAnnotationLoad();

		flushTempImage();

		final Image pageImage = createImage(producer, displayBounds.x,
				displayBounds.y, anXY.width, anXY.height, renderer.getColorModel(isInvert(), readOnlyDIB.getPalette()), 
				imageInts,
				true, colorInfo);
		
		if(wrapper != null) {
			wrapper.setTempImage(pageImage);
		}

		return pageImage;
	}

	@Override
	public final void selectPage(final int pageNo, final boolean select) {
		try {
			// A page outside selectedPages throws, and the exception is logged rather than passed
			// on. The label stays shown if the page is selected or page labels are on.
			selectedPages[getPage0base(pageNo)] = select;
			if (select) {
				displayLabel();
			} else if (!showPageLabels) {
				hideLabel();
			} else {
				displayLabel();
			}
		} catch (final Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	@Override
	public final void selectPageFocus(final int pageNo) {
		pageFocus = pageNo;
	}

	@Override
	public final int getSelectPageFocus() {
		return pageFocus;
	}

	@Override
	public final void selectPages(final boolean[] selectedPages1) {
		try {      	
			boolean somethingChanged = false;
			// Only the overlap of the two arrays is copied, and extra entries on either side are
			// ignored. The label is updated only on a change, according to the current page.
			for (int i = 0; i < selectedPages1.length && i < selectedPages.length;
			i++) {
				if (selectedPages[i] != selectedPages1[i]) {
					somethingChanged = true;
					selectedPages[i] = selectedPages1[i];
				}
			}
			if (somethingChanged) {
				if (selectedPages[getPage0base(page)]) {
					displayLabel();
				} else {
					hideLabel();
				}
			}
		} catch (final Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	@Override
	public final void clearSelection() {
		try {      	
			for (int i = 0; i < selectedPages.length; i++) {
				selectedPages[i] = false;
			}
			hideLabel();
			repaint();
		} catch (final Exception ex) {
			jiLogManager.handleException(parentId, ex);
		}
	}

	private final void setTextMode() {
		if (isText() && isTextLimited()) {
			setAreaAction(false, 1);
		}
	}

	@Override
	public final void setUseCustomThumbs(final boolean useCustomThumbnails) {
		retrieveCustomThumbs = useCustomThumbnails;
		if(useCustomThumbnails) {
			parent.setSeparateThumbnails(useCustomThumbnails);
		}
	}

	@Override
	public final void setUseCustomPageCount(final int customNumPages, final boolean accurate) {
		try {
			customPageCount = customNumPages;
			// An inaccurate count marks the page count as still updating. A count of zero or less
			// is stored but leaves numPages as it is.
			if (accurate) {
				updatingPageCount = false;
			} else {
				updatingPageCount = true;
			}
			if (customNumPages > 0) {
				numPages = customNumPages;
				if (imageHeader != null) {
					imageHeader.setNumPages(customNumPages);
					imageHeader.customNumPages = customNumPages;
					initPages();
				}
			}
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	private final void initPages() {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)) jiLogManager.logText(parentId, "page count init " + numPages);

		// This replaces the page header array, so every entry starts out null and is sized from
		// numPages.
		pageHeaders = new jiPageHeader[numPages];

		nScrollNeeded = false;
		if (imageHeader != null) {
			lastPageSize.width = getImageWidth();
			lastPageSize.height = getImageHeight();
			int oldPage = getPage();
			if (oldPage < 1) {
				oldPage = 1;
			} else if (oldPage > getNumPages()) {
				oldPage = getNumPages();
			}
			
      // Without accurate page count support, nScroll is used with no null check. With it, nScroll
      // is checked for null and updated while holding its own lock.
      if (!jiConfig.isSet(jiConfig.ACCURATE_PAGE_COUNT_SUPPORT, parentId)) {
				nScroll.setMaximum(getNumPages());
				nScroll.setVisibleAmount(1);
				nScrollNeeded = false;
			} else {
				if(nScroll != null) {
					synchronized(nScroll) {
						nScroll.setMaximum(getNumPages());
						nScroll.setVisibleAmount(1);
						nScrollNeeded = false;
					}
				}
			}
		}
	}

	@Override
  public final boolean isDocLocal() {
		return docIsLocal;
	}

	@Override
	public final void setDocument(final jiFileRead ras, final String xfilename,
			final Object fullFilename, final LocalDocumentSource localDocumentSource,
			final Object[] currentPages, final Object[] fullPages, final boolean separateThumbnails, final jiFilter fileFilter,
			final jiImageHeader xImageHeader, final jiNetCache netCache,
			final String annotationLabel, final Object document,
			final boolean docIsLocal, final boolean hadError) throws Exception {
    
    // Temp workers and printing use getReferenceCopy(printing) of the header they are given. The
    // field writes further down go to that object.
    setPageFirstCall = true;

		jiImageHeader imageHeader = xImageHeader;
		if((tempWorker || printing) && imageHeader != null) {
			imageHeader = imageHeader.getReferenceCopy(printing);
		}
		try {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) jiLogManager.logText(parentId, "Setting document...");

			try {
				this.docIsLocal = docIsLocal;
				drawActualImage = true;
				openingDoc = true;
				
				boolean reload = true;
				testedAnnotations = false;
				if(currentPages != null) pagesArrayLength = currentPages.length;
				else pagesArrayLength = 0;
				// The document is the explicit one if given, otherwise the first of fullPages,
				// otherwise the first of currentPages. An empty array throws, and when all three
				// are null the previous document is kept.
				if (document != null) {
					this.document = document;
				} else if (fullPages != null) {
					this.document = fullPages[0];
				} else if (currentPages != null) {
					this.document = currentPages[0];
				}

				this.separateThumbnails = separateThumbnails;

				/*
				 * Allocate the working RAM image
				 */
				tempImage.initialize(parentId);
				renderImageWrapper = new SingleImageWrapper(parentId, parent.isEmbeddedImageDocument());

				if (imageHeader != null) {
					this.sourceLength = imageHeader.sourceLength;
					this.serverVersion = imageHeader.serverVersion;
					this.serverUserVersion = imageHeader.serverUserVersion;
					this.serverError = imageHeader.serverError;
					// Reopening the same file skips the DIB teardown below.
					if (documentFilename != null && imageHeader.filename != null && documentFilename.equals(imageHeader.filename)) {
						reload = false;
					}
				}

				initialiseCache(parent);

				close();

				if (reload) {
					closeDIB();
					// Only the main viewer empties the shared DIB cache, so temp workers and
					// thumbnails leave it untouched.
					if (!isTempWorker() && !isThumbnail()) {
						dibCache.emptyCache(parentId);
					}
				}
				registerDocument(xfilename);

				if (printProcessor) {
					// The print processor starts with initialRasPage set to -1.
					initialPage = -1;
				}
				initialRasPage = initialPage;
				this.ras = ras;

				this.filename = xfilename;
				this.localFilename = localDocumentSource;
				this.fileFilter = fileFilter;

				this.imageHeader = imageHeader;
				if (imageHeader != null) {
					documentFilename = imageHeader.filename;
				} else {
					documentFilename = xfilename;
				}

				this.currentPages = currentPages;
				this.fullPages = fullPages;
				this.netCache = netCache;
				this.fullFilename = fullFilename;
				if (imageHeader != null) {
					useTextSubstitutions = imageHeader.useTextSubstitutions;
					if(imageHeader.localFilename == null) {
						imageHeader.localFilename = localDocumentSource;
					}
					imageHeader.thumbnail = thumbnail;
					jsEnabled = true;
				}
				setupPages(true);
        if (imageHeader != null) {
          // The header is registered under its page number after setupPages has run.
          imageHeaders.put(imageHeader.pageNumber, imageHeader);
        }
        
				lastPageDiffAspect = false;
				if(renderer != null) {
					renderer.useNewColorModel();
				}
				browserPrint = 0;

				setScrollValue = true;
				resetImage();
				getSizes();

				setTextMode();

				if (states != null) {
					useHeaderTags(true);
					processStates(page);
				} else {
					useHeaderTags(false);
				}
        
        if(isAreaAction(1)) {
        	setCursor(cursorCross);
					// oldCursor is static, so this clears it for every handler.
					oldCursor = null;
        }

				// The opened event waits for the next paint. It is raised only for reloads in a
				// non-thumbnail viewer, and after an error only when FIRE_OPENDOC_ON_ERROR is set.
				if(reload && filename != null
        && imageHeader != null && !isThumbnail()
				&& !thumbnail) {
					if(!hadError) {
						fireOpenedEventOnPaint = true;
					} else {
						if(parent.isSet(jiDocumentConfig.FIRE_OPENDOC_ON_ERROR)) {
							fireOpenedEventOnPaint = true;
						}
					}
				}
       
			} finally {
				// openingDoc is cleared even if opening throws.
				openingDoc = false;
			}

			try {
				final jiAnnotations annotations = getAnnotations();
				if(annotationLabel != null
				&& annotations != null) {
					final ji.annotate.api.jiAnnotationItem item = annotations.getAnnotationByLabel(annotationLabel);
					if(item != null) {
						moveToAnnotation((jiAnnotationItem) item);
					}
				}
			} catch(final Exception e) {
				jiLogManager.handleException(parentId, e);
			}

			boolean oldLoadingAnnotations = false;
			boolean changedLoadingAnnotations = false;
			final jiAnnotations annotations = getAnnotations();
			// The loading flag stays set while all annotations are checked. Its previous value is
			// put back only if this code set it.
			try {
				if(annotations != null) {
					oldLoadingAnnotations = annotations.setLoadingAnnotations(true);
					changedLoadingAnnotations = true;
				}
				checkAllAnnotations();
			} finally {
				if(changedLoadingAnnotations && annotations != null) {
					annotations.setLoadingAnnotations(oldLoadingAnnotations);
				}
			}
		} finally {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_TIME)) jiLogManager.logText(parentId, "Set document.");
		}
	}
	
	private final void updatePerformanceLog(final jiImageHeader imageHeader) {
		try {
			if (imageHeader != null) {
				jiUtil.perfLog.pixelDepth = imageHeader.pixelDepth;
				jiUtil.perfLog.mimeType = imageHeader.fullMimeType;
				jiUtil.perfLog.format = imageHeader.format;
				jiUtil.perfLog.width = imageHeader.getWidth();
				jiUtil.perfLog.height = imageHeader.getHeight();
				jiUtil.perfLog.xResolution = imageHeader.getXResolution();
				jiUtil.perfLog.yResolution = imageHeader.getYResolution();
				jiUtil.perfLog.fileLength = imageHeader.fileLength;
				jiUtil.perfLog.networkLength = imageHeader.networkLength;
				// maxFilePointer keeps the largest value seen across calls rather than the latest
				// one.
				jiUtil.perfLog.maxFilePointer = Math.max(jiUtil.perfLog.maxFilePointer, imageHeader.maxFilePointer);
				if (imageHeader.fileFilter != null) {
					jiUtil.perfLog.filterId = "" + imageHeader.fileFilter;
				}

				jiUtil.perfLog.pageNum = getPage();
				jiUtil.perfLog.rotation = getRotation();
				if (imageHeader.timeType != null) {
					jiUtil.perfLog.timeType = imageHeader.timeType;
				}
			}
		} catch (final Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	private final void updatePerformanceSettings() {
		try {
			jiUtil.perfLog.zoom = getZoom();
			jiUtil.perfLog.xScroll = 0;
			jiUtil.perfLog.yScroll = 0;

			if (displayBounds != null) {
				if (displayBounds.height != 0) {
					// Scroll positions are logged as percentages. For example, y = 500 with a
					// height of 2,000 gives 25. A zero size leaves the value at 0 and so avoids
					// dividing by zero.
					jiUtil.perfLog.yScroll = Math.abs(100 * displayBounds.y / displayBounds.height);
				}
				if (displayBounds.width != 0) {
					jiUtil.perfLog.xScroll = Math.abs(100 * displayBounds.x / displayBounds.width);
				}
			}
		} catch (final Exception e) {
			jiLogManager.handleException(parentId, e);
		}
	}
	
}
