/*
 * Adapts a pluggable decoder, obtained from an ExternalDecoderFactory for a decoder definition and
 * environment, to the viewer's filter interfaces. The decoder is created lazily, once, by either
 * the file type check or header loading. Header loading opens the file, picks a valid page, sizes
 * it from 72-per-inch page dimensions and chooses a render resolution, possibly lowered to stay
 * within a memory limit. Filling a DIB then renders the page in horizontal bands through a
 * buffered image whose pixels a grabber copies into the DIB. Search, text selection, fonts,
 * annotations, access information and direct rendering go to the decoder when it implements the
 * matching interface, and child filters share the parent's decoder, logger and lock.
 */
package ji.filter.external;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.api.jiExternalAnnotation;
import ji.annotate.api.jiExternalAnnotations;
import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotations;
import ji.document.DocumentAccessInfo;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.document.jiDocumentConfig;
import ji.filter.DelayedPageCountProvider;
import ji.filter.MissingFontDecoder;
import ji.filter.RenderingHintKey;
import ji.filter.SecureDocumentDecoder;
import ji.filter.TextRectangle;
import ji.filter.ViewoneFontFinder;
import ji.filter.jiAbort;
import ji.filter.jiAbstractFilter;
import ji.filter.jiChildFilter;
import ji.filter.jiDecoder;
import ji.filter.jiDecoderEnvironment;
import ji.filter.jiFilter;
import ji.filter.jiFilterContext;
import ji.filter.jiFilterHeader;
import ji.filter.jiFilterMessageProvider;
import ji.filter.jiFilterPartialPDFDecoder;
import ji.filter.jiFontUsageRecorder;
import ji.filter.jiJavaPDFDecoderDefinition;
import ji.filter.jiPartialDocumentDecoder;
import ji.filter.jiTextExtractableFilter;
import ji.filter.jiWrappedFilter;
import ji.filter.output.DirectRenderFilter;
import ji.filter.search.jiSearchCallback;
import ji.filter.search.jiSearchCriteria;
import ji.filter.search.jiSearchProvider;
import ji.font.jiPdfFontUtils;
import ji.image.Compression;
import ji.image.jiDIBWrite;
import ji.image.jiImageHeader;
import ji.image.jiImageHeaderInterface;
import ji.image.jiPixelGrabberToDIB;
import ji.io.jiFileRead;
import ji.io.jiModuleException;
import ji.io.jiPrefs;
import ji.logging.jiLogger;
import ji.res.jiMsg;
import ji.secure.jiItemSecurity;
import ji.util.ScaledValues;
import ji.util.jiCommonUtil;
import ji.util.jiConfig;
import ji.util.jiUtil;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

public class jiFilterExternal extends jiAbstractFilter 
	implements jiWrappedFilter, jiTextExtractableFilter, jiLogger, jiFontUsageRecorder, DirectRenderFilter, SecureDocumentDecoder {
	
	/**
	 * Resolution of the decoder's page units: page widths and heights are treated as sizes at 72
	 * per inch, and the header's original resolution is set to this value.
	 */
	private final static double BASE_RESOLUTION = 72.0;

	private final jiDecoderDefinition filterDef;
	private final jiDecoderEnvironment decoderEnv;
	/**
	 * Created lazily by createRenderer and then reused; createChild copies this reference into
	 * child filters, whose close leaves it open.
	 */
	protected jiDecoder decoder;
	/**
	 * Optional logger set through setLogger; when null, log messages go to jiLogManager under this
	 * filter's name.
	 */
	protected jiLogger logger;
	private boolean fileOpen;
	private jiFontUsageRecorder fontRecorder;
	private String versionClass;

	private static final String LIBRARY_SUB_DIR="pdf";

	/**
	 * Only stores the definition and environment; no decoder exists until createRenderer runs from
	 * isFileType or loadImageHeaderInternal.
	 */
	public jiFilterExternal(jiDecoderDefinition filterDef, jiDecoderEnvironment decoderEnv) {
		this.filterDef = filterDef;
		this.decoderEnv = decoderEnv;
	}

	@Override
	public String getFilterName() {
		return filterDef.getFilterName();
	}
	
	
	@Override
	protected jiImageHeader loadImageHeaderInternal(final jiFilterHeader filterInfo) throws Exception {
		// Ensures the decoder exists; createRenderer throws if the factory cannot supply one, so
		// nothing below runs with a null decoder.
		createRenderer(filterInfo.statusListener, filterInfo.parent);

		if (decoder instanceof jiPartialDocumentDecoder){
			jiFilterPartialPDFDecoder.createPartialPDFHeader(filterInfo,parentId, this);
		}
		
		// The two-page view mode is not treated as a thumbnail even when the thumbnail flag is set.
		final boolean isThumb = filterInfo.thumbnail && (filterInfo.viewMode != jiDocument.TWO_PAGE);
		
		// Font resource checks run before the file is opened, with a jiConfig flag telling whether
		// the document itself should also be checked for resources.
		if (decoder instanceof MissingFontDecoder){
			loadMissingFontResources(filterInfo, jiConfig.isSet(
				jiConfig.PDF_FONT_RESOURCES_SUPPLIED, parentId));
		}

		Object stateInfo = null;
		
		log("Opening "+filterInfo.localFilename.getLoggingName());
		
		// The decoder gets the local file plus an identifier: the source path text when one is
		// given, otherwise the local file's unique identifier. A false result makes the method log
		// and return null instead of a header.
		if (decoder.openFile(filterInfo.localFilename, filterInfo.sourcePath==null ? filterInfo.localFilename.getUniqueIdentifier() : 
			filterInfo.sourcePath.toString())) {
			final jiImageHeader header = new jiImageHeader();
						
			header.filterFullMimeType = decoder.getMimeType();
			
			// Clamps the requested page against the decoder's page count through the header;
			// everything after this reads header.validPage rather than the requested number.
			updateValidPageNumber(decoder, filterInfo.pageNumber, filterInfo.sourcePath,header,
				filterInfo.parent.isMultipleFilesMode());
			final int selectedPage = header.validPage;		
			
			final double width;
			final double height;
			final int rotation = decoder.getRotation(selectedPage);
			// A page rotated by a quarter turn swaps its axes, e.g. a 612 x 792 page with rotation
			// 90 gives a header 792 wide and 612 high; rotations 0 and 180 keep the decoder's
			// sizes.
			if ((rotation==90) ||
				(rotation==270)){
				height = decoder.getPageWidth(selectedPage);
				width = decoder.getPageHeight(selectedPage);
			}
			else {
				width = decoder.getPageWidth(selectedPage);
				height = decoder.getPageHeight(selectedPage);
			}
			header.setOriginalSize((int)width, (int)height);
			header.xOrigResolution = BASE_RESOLUTION;
			header.yOrigResolution = BASE_RESOLUTION;

			final jiPrefs prefs = filterInfo.parent.getPrefs();
			
			// Fixed at 24, so the memory branch below always applies its multipliers.
			final int bitsPerPixel=24;
			
			final boolean autoLimitResolution = prefs.getAutoLimitPDFMemory(jiUtil.defaultAutoLimitPDFMemory);
			
			double newResolution = getResolution();
						
			// With auto-limit on, the estimated pixel count at the chosen resolution is compared
			// with the configured limit, after the pixel count is multiplied by 4 and the limit by
			// 2.
			if (autoLimitResolution){
				header.setSupportsResolutionChange(true);
				long limitPDFMem = prefs.getAutoLimitPDFMemoryValue(jiUtil.defaultAutoLimitPDFMemoryValue);
				long requiredMem = ScaledValues.getScaledValue(width, BASE_RESOLUTION, newResolution) * 
					ScaledValues.getScaledValue(height, BASE_RESOLUTION, newResolution);
				
				if (bitsPerPixel > 8){
					requiredMem *= 4;
					limitPDFMem *= 2;
				}
				
				if (requiredMem > limitPDFMem){
					 // Pixel count grows with the square of the resolution, so the resolution is
					 // divided by the square root of the overshoot: if requiredMem is 4 times
					 // limitPDFMem, a resolution of 200 becomes round(200 / 2) = 100.
					 newResolution = Math.round(newResolution / Math.sqrt((double)requiredMem / limitPDFMem));
				}
			}
			
			// Records both the possibly reduced resolution and the user's setting; this happens
			// before the thumbnail override, so a thumbnail header still reports the full-size
			// preferred value.
			if (supportsResolutionChange()){
				header.preferredResolution = newResolution;
				header.userSelectedResolution = getResolution();
			}

			// Thumbnails always render at 36 per inch, half the page unit resolution, regardless
			// of the limit above.
			if (isThumb){
				newResolution = 36;
			}
			
			
			final double scaledWidth = width;
			final double scaledHeight = height;
				
			// The factor passed is newResolution / 72, e.g. 2.0 at 144 per inch; plotToDIB later
			// derives its render scale from the header width over the original width.
			header.setScaledWidth(scaledWidth,newResolution/BASE_RESOLUTION);
			header.setScaledHeight(scaledHeight,newResolution/BASE_RESOLUTION);
			header.setXResolution(newResolution);
			header.setYResolution(newResolution); 
			
			header.format = decoder.getFormatName();
			// The header always describes 24-bit output with three 8-bit samples, matching the
			// TYPE_INT_RGB band buffer used by plotToDIB.
			header.bitsPerSample = 8;
			header.samplesPerPixel = 3;
			header.pixelDepth = 24;
			header.properties = new HashMap<>();
			header.fileLength = filterInfo.ras.getLength(parentId);
			header.localFilename = filterInfo.localFilename;
			header.setImageType(jiImageHeaderInterface.ImageType.PDF);
			header.mimeType = decoder.getMimeExtension();
			header.fullMimeType = decoder.getMimeType();
			header.hasNativeAnnotations = decoder.hasAnnotations();
			
			return header;
		} else {
			log("Unable to open file");
		}
		return null;
	}
	
	
	/**
	 * Synchronized so concurrent first calls from isFileType and header loading create at most one
	 * decoder; after the first success it returns at once. A null decoder from the factory becomes
	 * an exception and leaves the field null, so a later call tries again.
	 */
	private synchronized void createRenderer(jiStatusListener statusEvent, jiFilterContext context) throws Exception {
		
		if (decoder != null) {
			return ;
		}

		decoder = new ExternalDecoderFactory(this).getDecoder(filterDef, decoderEnv, context,
			statusEvent, context);
		
		if (decoder==null){
			throw new Exception("Unable to create renderer");
		}
	}
			
	@Override
	public jiDIBWrite fillDibInternal(jiDIBWrite dib, jiFilterHeader filterInfo) throws Exception {
		// Requires that the decoder was created earlier by header loading or the file type check.
		if (decoder == null){
			throw new IllegalStateException();
		}
		
		final jiStatusListener statusEvent = filterInfo.statusListener;

		final jiImageHeader header = filterInfo.imageHeader;
		final int selectedPage = header.validPage;

		try {
			final int maxBandSize = filterDef.getMaxDIBBandSize();

			// A page entity status message is only fired for jiDocument parents, and only when the
			// header carries a page entity type other than -1.
			if (filterInfo.parent instanceof jiDocument){
				final int pageType = header.getPageEntity();
				if (pageType != -1){
					final String pageTypeStr = ((jiDocument)filterInfo.parent).getPageEntityStringFromType(pageType);
					fireStatus(statusEvent, new jiStatusEvent(this,9,
										jiMsg.strRes(jiMsgConstants.documentGenerate, parentId,new Object[]{pageTypeStr}),0), filterInfo);
				}
			}
						
			// Renders into the DIB in bands no larger than the definition's maximum band size;
			// this filter serves as both the abort checker and the logger.
			plotToDIB(parentId, this, decoder, dib, filterInfo.printing,
				header, selectedPage, maxBandSize,this);
			
			
		} catch (Exception e) {
			// Failures are reported to the log manager and rethrown, and the finally block still
			// fires the completion status.
			jiLogManager.handleException(parentId, e);
			throw e;
		} finally {

			log("Finished Filling Dib");

			fireStatus(statusEvent,  new jiStatusEvent(this,10), filterInfo);
		}
		return dib;
	}

	/**
	 * Static so it can be called without a filter instance: it sizes the DIB to the header, calls
	 * renderStart, renders the page top to bottom one band at a time into a buffered image whose
	 * pixels are grabbed into the DIB, and always calls renderEnd. Any failure is logged and
	 * wrapped in a jiModuleException.
	 */
	public static void plotToDIB(String parentId, jiAbort filter, jiDecoder decoder,
		jiDIBWrite dib, boolean printing, jiImageHeader header,
		int selectedPage, int maxBandSize,jiLogger logger)
		throws Exception, jiModuleException {

		boolean traceFilter = jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER);

		// Render scale is output pixels per page unit, e.g. a header 1224 wide for a page 612 wide
		// gives 2.0.
		final float scale = (float)header.getWidth()/header.getOriginalWidth();

		if (traceFilter){logger.log("Scale Factor = "+scale);}

		Graphics2D g = null;
		jiPixelGrabberToDIB ipg = null;
		
		// The band buffer is as wide as the output and at least 10 rows high; its actual height,
		// which may be smaller than asked if memory ran short, sets the band size.
		BufferedImage bufImage = createBufferedImageForBand(maxBandSize, header.getHeight(),10, header.getWidth(), BufferedImage.TYPE_INT_RGB);
		int bandSize = bufImage.getHeight();


		if (traceFilter){
			if (bandSize != header.getHeight()){
				logger.log("Plotting bands of "+bandSize+" for a height of "+header.getHeight());
			}
		}

		try {
			dib.setSize(header.getWidth(), header.getHeight()); 

			dib.setCompressionFromPixelGrabber(Compression.C_24BIT, false);
			ipg = new jiPixelGrabberToDIB(parentId, header,null,
				bufImage, 0, 0, bufImage.getWidth(),
				bufImage.getHeight(), 0, dib, 1);


			int y = 0;

			if (traceFilter){
				logger.log("renderStart: "+selectedPage);
			}

			// Must precede the band loop; the matching renderEnd runs in the finally block even
			// after a failure or abort.
			decoder.renderStart(selectedPage,scale);

			final Rectangle rect = new Rectangle(0, 0, header.getWidth(), bandSize);
			// Page-unit rectangle for the current band; its x range covers the whole original
			// width and its y range is set per band.
			final Rectangle rect72 = new Rectangle(0,0,header.getOriginalWidth(),0);

			final float scaleInv = 1/scale;

			while(y < header.getHeight()) {

				// An abort stops the loop early and leaves the rest of the DIB unfilled, but
				// renderEnd and cleanup still run.
				if (filter.isAborted(header, parentId)){
					break;
				}
				int currentBandSize = bandSize;
				// The last band is cut to the remaining rows, e.g. a height of 1100 with bands of
				// 500 gives 500, 500 and 100.
				if (y + currentBandSize > header.getHeight()){
					currentBandSize = header.getHeight() - y;
				}
				
				rect.height = currentBandSize;
				rect72.y = (int)Math.floor(y*scaleInv);
				// We are adding a little to ensure that we get any descenders or ascenders for scaled text extracts.
				int heightAdjustment = Math.max(1,(int)Math.ceil(scale));
				// Band rows map back to page units by dividing by the scale; with scale 2.0 and a
				// 500 row band at y 500, rect72.y is 250 and, with an adjustment of 2, its height
				// is ceil(502 / 2) = 251.
				rect72.height = (int)Math.ceil((rect.height+heightAdjustment)*scaleInv);
								
				// A fresh Graphics per band, shifted up by y so the decoder draws in full-page
				// pixel coordinates and only the current band lands in the buffer.
				g = bufImage.createGraphics();
				
				g.translate(0, -y);

				ipg.resetGrabbing();
				if (printing) {
					g.setRenderingHint(RenderingHintKey.PRINTING, Boolean.TRUE);
				}
				if (traceFilter){
					logger.log("render: "+rect);
					logger.log("render 72: "+rect72);
				}

				// The pixel band is passed as a copy in a rendering hint, alongside the page-unit
				// viewport given to render.
				g.setRenderingHint(RenderingHintKey.BAND_RECTANGLE,new Rectangle(rect));

				decoder.render(g, selectedPage, scale, rect72);

				ipg.grabPixels(0, true);

				// Moves the grabber's DIB target down by one band for the next pass; the loop ends
				// after the short last band, so no pass follows it.
				ipg.translate(0, bandSize);

				y += rect.height;
				g.dispose();
			}
			
			if (ipg.is24Bit()) {
				header.pixelDepth = 24;
			}
			if (traceFilter){
				logger.log("renderEnd: "+selectedPage);
			}
		} catch (final Throwable ex) {
				logger.log("Exception in plotToDIB",ex);
				throw new jiModuleException(ex);
		} finally {
			// Nested finally blocks make each cleanup step run even if an earlier one throws:
			// dispose the last Graphics if the loop left it open, end rendering, then flush the
			// band buffer.
			try {
				if (g != null) {
					g.dispose();
				}
			} finally {
				try {
					decoder.renderEnd();
				} finally {
					if (bufImage != null) {
						bufImage.flush();
					}
				}
			}
		}
	}

	@Override
	public void close(jiImageHeader header, jiFilterContext context) {
		// Children share the parent's decoder, so only the parent closes it and releases the
		// definition and environment.
		if (this instanceof jiChildFilter){
			return;
		}
		
		fileOpen = false;

		if (decoder != null){
			decoder.close();
		}
		if(filterDef != null) {
			filterDef.releaseResources();
		}
		if(decoderEnv!=null){
			decoderEnv.releaseResources();
		}
	}

	@Override
	public int[] getPalette(final jiFileRead ras, final jiImageHeader header,final String password) throws Exception {
		return null;
	}

	@Override
	public void find(final jiSearchCriteria criteria,final jiFilterContext filterContext, final jiSearchCallback currentMatchListener,
		 final jiImageHeader header, final String password,
		int sourcePageNum) throws Exception
	{
		// Search is forwarded only when the decoder implements jiSearchProvider; otherwise the
		// match callback is never called.
		if (decoder instanceof jiSearchProvider){
			((jiSearchProvider)decoder).find(criteria,currentMatchListener); 
		}
	}

	@Override
	public String[] extractTextInRectangle(int sourcePageNum,int x1,int y1,int x2,int y2){
		// Index 0 holds the text extracted with the flag true and index 1 with the flag false, the
		// same pair the selection method stores as formatted and plain text; both stay null when
		// the decoder cannot search.
		final String[] rv = new String[2];
		if (decoder instanceof jiSearchProvider){
			rv[0] = ((jiSearchProvider)decoder).extractTextInRectangle(sourcePageNum, x1, y1, x2, y2,true);
			rv[1] = ((jiSearchProvider)decoder).extractTextInRectangle(sourcePageNum, x1, y1, x2, y2,false);
		}
		return rv;
	}

	@Override
	public ArrayList<TextRectangle> getTextAreasForPage(int page){
		// Returns null, not an empty list, when the decoder cannot search.
		if (decoder instanceof jiSearchProvider){
			return ((jiSearchProvider)decoder).getTextAreasForPage(page, false);
		}
		return null;
	}

	@Override
	public ArrayList<TextRectangle> getTextRectanglesForSelection(int page,int x1,int y1,int x2,int y2, boolean findOverlap)
	{
		//handle inverses
		if (x2 < x1) {
			// Corners are normalized so x1,y1 is the top-left: a drag from (50,80) to (10,20)
			// becomes (10,20) to (50,80).
			int tm=x1;
			x1=x2;
			x2=tm;
		}
		if (y2 < y1) {
			int tm=y1;
			y1=y2;
			y2=tm;
		}

		// ss and se are the selection's start and end corners, used to trim the first and last
		// matching text rectangles.
		Point ss=new Point(x1,y1);
		Point se=new Point(x2,y2);
		Rectangle selectRect=new Rectangle(x1,y1,x2-x1,y2-y1);

		// The decoder must implement jiSearchProvider here, as reported by supportsFind; there is
		// no fallback.
		ArrayList<TextRectangle> browseRects = ((jiSearchProvider)decoder).getTextAreasForPage(page, false);
		ArrayList<TextRectangle> results=new ArrayList<>();

		Iterator<TextRectangle> browseIt = browseRects.iterator();
		while (browseIt.hasNext() == true) {
			TextRectangle currBrowse = browseIt.next();
			Rectangle currRect = currBrowse.getRectangle();

			//first, cut down only the rectangles that are on the same line as our selection block
			if (selectRect.intersects(currRect) || selectRect.contains(currRect) ||
					(currRect.y >= y1 && currRect.y <= y2)) {
				// A text rectangle is kept when it overlaps the selection or its top edge lies
				// between y1 and y2, so whole lines crossed by the selection are included.
				TextRectangle outArea=new TextRectangle();
				Rectangle trimmedRect=new Rectangle(currRect.x,currRect.y,currRect.width,currRect.height);

				//trim first and last to match our selection rectangle

			    if (trimmedRect.contains(ss)) { //first
					// Clips the left edge to the start point, e.g. a rectangle at x 0 with width
					// 100 and a start at x 30 becomes x 30, width 70.
					int xtrim=ss.x-trimmedRect.x;
					trimmedRect.x = ss.x;
					trimmedRect.width -= xtrim;
				}

				if (trimmedRect.contains(se)) {
					// Clips the right edge to the end point: for x 30, width 70 and an end at x
					// 80, xtrim is 100 - 80 = 20 and the width becomes 50.
					int xtrim = (trimmedRect.x + trimmedRect.width) - se.x;
					trimmedRect.width -= xtrim;
				}

				outArea.setRectangle(trimmedRect);
				results.add(outArea);
			}


		}


		//now, if we want to also select text just as a preview showing overlap, we need to homogenize the
		//results

		if (findOverlap) {
			// Beyond 50 rectangles the results are collapsed into the first rectangle, one merged
			// block covering all middle rectangles, and the last rectangle.
			if (results.size() > 50) {
				//if the text gets longer than a certain length, only overlay the height of the oncoming lines
				//so that if someone paint selects a paragraph, we'll get only the first line highlighted

				ArrayList<TextRectangle> collapseResults=new ArrayList<>();

				boolean done1stLine=false;
				Rectangle collapseRect=null;
				int firstTextRightBound=-1;

				//for every rectangle in the text we intersect

				int firstLeft=-1;
				// The first pass computes, in effect, a left edge at the smallest x and a width
				// reaching the largest right edge; e.g. rectangles spanning 10 to 30, 5 to 15 and
				// 40 to 50 give left 5 and width 45.
				int firstWidth=-1;
				Iterator<TextRectangle> sizeIt = results.iterator();
				while (sizeIt.hasNext()) {
					TextRectangle currBrowse = sizeIt.next();
					Rectangle currRect=currBrowse.getRectangle();

					if (firstLeft == -1 || (currRect.x < firstLeft)) {
						//the beginning of the width is further to the left
						//thus we know we have a new right edge
						firstLeft=currRect.x;

						//record our very first right edge
						if (firstTextRightBound==-1) {
							firstTextRightBound = currRect.x + currRect.width;
						} else {
							if (firstTextRightBound > currRect.x + currRect.width) //new restricted right hand margin
							{
								firstWidth=firstTextRightBound - currRect.x;
							}
						}
					}

					if (firstWidth==-1 || (currRect.x + currRect.width > firstTextRightBound)) {
						firstTextRightBound=currRect.x + currRect.width;
						firstWidth = firstTextRightBound - firstLeft;
					}
				}

				//now for every item in the results, find ones that don't match up to the first scale
				Iterator<TextRectangle> collapseIt = results.iterator();
				while (collapseIt.hasNext() == true) {
					TextRectangle currBrowse = collapseIt.next();
					Rectangle currRect = currBrowse.getRectangle();

					// The first result is copied unchanged; the merged block starts at the second
					// result's y and uses the left edge and width found above.
					if (done1stLine==false) {
						collapseResults.add(currBrowse);
						done1stLine=true;
					} else {
						// The merged block grows downward to the bottom of the lowest middle
						// rectangle, while the final result is added as it is.
						if (collapseIt.hasNext()) {
							if (collapseRect==null) {
								TextRectangle newColRect = new TextRectangle();
								newColRect.setTextDirection(currBrowse.getTextDirection());
								collapseRect = new Rectangle(firstLeft, currRect.y, firstWidth, currRect.height);
								newColRect.setRectangle(collapseRect);
								collapseResults.add(newColRect);
							}

							//adjust the collapsed rectangle when a rectangle reaches past its bottom
							if ((currRect.y + currRect.height) > (collapseRect.y+collapseRect.height))
								collapseRect.height = (currRect.y + currRect.height) - collapseRect.y;
						} else {
							//the last result
							collapseResults.add(currBrowse);
						}
					}
				}

				results = collapseResults;

			}

			Iterator<TextRectangle> it = results.iterator();
			while (it.hasNext() == true) {
				TextRectangle currRect = it.next();
				Rectangle selectRectangle = currRect.getRectangle();
				//widen the area slightly so that characters on the edges are included
				int left = selectRectangle.x - 1;
				// Text is read from a box one pixel wider on each side and two pixels lower, e.g.
				// a rectangle at 10,20 of size 40 x 12 is read from 9,20 to 51,34.
				int top = selectRectangle.y;
				int right = left + selectRectangle.width + 2;
				int bottom = top + selectRectangle.height + 2;
				String overlayText = ((jiSearchProvider)decoder).extractTextInRectangle(page, left,
					top,
					right,
					bottom,true);
				String rawText=((jiSearchProvider)decoder).extractTextInRectangle(page, left,
					top,
					right,
					bottom,false);

				currRect.setFormattedText(overlayText);
				currRect.setText(rawText);
			}
		}
		return results;
	}


	@Override
	public boolean supportsFind(){
		// True only when the decoder exists and implements jiSearchProvider, which the text
		// selection method relies on.
		return decoder instanceof jiSearchProvider;
	}

	

	@Override
	public boolean supportsResolutionChange() {
		return this.filterDef.supportResolutionChange();
	}
	
	private final void updateValidPageNumber(jiDecoder decoder,int selectedPage,final Object sourcePath,
		jiImageHeader header,boolean multipleFiles){

		// Does nothing when either argument is null, leaving the header's valid page as it was.
		if ((decoder == null) || (header == null)) return;

		header.updateValidPageNumber(decoder.getPageCount(),selectedPage,sourcePath,multipleFiles,parentId);
	}

	@Override
	public int getResolution() {
		// Without resolution change support the default resolution is reported and setResolution
		// has no effect.
		if (supportsResolutionChange()){
			return filterDef.getResolution();
		}	
		return jiUtil.defaultResolution;
	}
	@Override
	public void setResolution(int resolution) {
		if (supportsResolutionChange()){
			filterDef.setResolution(resolution);
		}
	}
	
	@Override
	public void setAutoLimitResolution(boolean limitResolution){
		 filterDef.setAutoLimitResolution(limitResolution);
	}
	@Override
	public boolean getAutoLimitResolution(){
		return filterDef.getAutoLimitResolution();
	}
	
	/**
	 * Status events are suppressed for printing and thumbnail work and when no filter header is
	 * given.
	 */
	protected final void fireStatus(jiStatusListener listener,jiStatusEvent event, jiFilterHeader filterInfo) {
		if (filterInfo == null){
			return;
		}
		if (filterInfo.printing || filterInfo.thumbnail) {
			return;
		}
		if (listener != null){
			listener.statusChanged(event);
		}
	}
	
	@Override
	public void log(String text){
		// Plain messages are written only under filter tracing, either to the attached logger or
		// to jiLogManager with the filter name as a prefix.
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){
			if (logger!=null){
				logger.log(text);
			} else {
				jiLogManager.logText(parentId, filterDef.getFilterName() + ": " + text);
			}
		}
	}
	
	@Override
	public void log(String text, Throwable t){
		// An attached logger receives every exception message regardless of tracing; without one,
		// the exception always goes to the log manager and the text only under tracing.
		if (logger!=null){
			logger.log(text,t);
		} else {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){
				jiLogManager.logText(parentId, filterDef.getFilterName()+": "+ text);
			}
			jiLogManager.handleException(parentId,t);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int isFileType(jiFileRead ras, String trueFilename, String password,
		jiFilterContext context, boolean doXMLParse, String uid,
		LocalDocumentSource embedded, jiStatusListener statusEvent,
		boolean dicomDir) {
		
		try {
			// A zero from the definition's fast check ends the test at once; an exception there is
			// only logged, and the full decoder check still runs.
			final int i = filterDef.isValidFiletype(ras);//fast check
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){
				jiLogManager.logText(parentId, filterDef.getFilterName() + ": Fast Filetype check: "+i);
			}
			if (i==0){
				return i;
			}
		} catch (final Exception e) {
			jiLogManager.handleException(parentId, e);
		}

		try {
			// The full check needs the decoder, so the file type test may create it; if creation
			// fails the result is FILETYPE_UNCHECKABLE_ERROR.
			createRenderer(statusEvent, context);
		} catch (final Exception e1) {
			log("Exception in isFileType",e1);
			return jiDecoder.FILETYPE_UNCHECKABLE_ERROR;
		}

		if (decoder != null) {
			return decoder.isValidFileType(ras);
		}
		return jiDecoder.FILETYPE_UNCHECKABLE_ERROR;
	}

	@Override
	public boolean isLicensed(final String filterId) {
		return filterDef.isLicensed(filterId);
	}

	@Override
	public void setLogger(final jiLogger logger){
		this.logger = logger;
	}
	
	@Override
	public void setMessageProvider(jiFilterMessageProvider messageProvider) {		
	}
	
	@Override
	public boolean isAllowMultithreading(){
		return true; 
	}

	@Override
	public Map<String, String> getFontsUsed() {
		// Font usage comes from the decoder when it records fonts; null otherwise.
		if (decoder instanceof jiFontUsageRecorder){
			return ((jiFontUsageRecorder)decoder).getFontsUsed();
		}
		return null;
	}

	@Override
	public boolean addFontSubstitute(String fontName,
			String substitutionFontName, String fontDirectoryList, int encoding) {
		return false;
	}

	@Override
	public Map<String, String> getFontSubstitutes() {
		return null;
	}

	@Override
	public String getUnsupportedFontsList() {
		return null;
	}
	@Override
	public Map<String, String> getUnsupportedFonts() {
		return null;
	}
	
	public jiFilter createChild(){
		// The child is a separate wrapper but shares the parent's decoder, logger and parent id;
		// because it is a jiChildFilter its close does nothing, so the parent stays responsible
		// for releasing the decoder.
		jiFilterExternalChild filter = new jiFilterExternalChild(filterDef, decoderEnv,this);
		filter.decoder = decoder;
		filter.logger = logger;
		filter.parentId = parentId;
		return filter;
	}
	
	/**
	 * Created only by createChild; getLock returns the parent filter's lock, so parent and child
	 * use the same lock object.
	 */
	private class jiFilterExternalChild extends jiFilterExternal implements jiChildFilter{
		
		private final jiAbstractFilter parentFilter;
		
		public jiFilterExternalChild(jiDecoderDefinition filterDef, jiDecoderEnvironment decoderEnv,
			jiAbstractFilter filter) {
			super(filterDef,decoderEnv);
			parentFilter = filter;
		}

		public String getLogPrefix(){
			return "[MSWordT]";
		}
		
		@Override
		public Lock getLock(){
			return parentFilter.getLock();
		}
	}
	
	@Override
	public jiAnnotations getAnnotations(jiFileRead ras, final jiAnnotations annotations, final jiImageHeader imageHeader,
			jiStatusListener statusEvent, jiAnnotationParseHelper prefs, String filename, int subDocumentId, boolean readOnly, int index)
			throws Exception {
		
		// Without a decoder the passed collection is returned unchanged.
		if (decoder!=null){

			jiExternalAnnotations externalAnnotations = new jiExternalAnnotations(){

				@Override
				public void addAnnotation(jiExternalAnnotation annotation) throws Exception {
					// Each native annotation from the decoder is sized to the header's scaled page
					// and resolution, added to the collection with the parse helper, then stripped
					// of delete, modify and security rights.
					jiAnnotationItem annotationItem = (jiAnnotationItem) annotation.getInternalAnnotation();

					int pageWidth=imageHeader.getWidth();
					int pageHeight=imageHeader.getHeight();

					int actualPageHeight = imageHeader.getOriginalHeight();
					int actualPageWidth = imageHeader.getOriginalWidth();
					

					((ji.annotate.jiAnnotationItem) annotationItem).setPageSize(new Dimension(pageWidth,pageHeight),imageHeader.getXResolution(),imageHeader.getYResolution(),imageHeader.getImageType());
					annotations.addAnnotation(annotationItem,prefs);
					
					//native annotations are read-only
					jiItemSecurity itemSecurity = annotationItem.getItemSecurity();
					itemSecurity.setDelete(false);
					itemSecurity.setModify(false);
					itemSecurity.setModifySecurity(false);
					itemSecurity.setOverrideSecurity(false);
				}

				
			};

			int pageNumber = imageHeader.validPage;

			// Only annotations for the header's valid page are requested.
			decoder.getAnnotations(ras,externalAnnotations,imageHeader,pageNumber);
		}
		return annotations;
	}	
	
	/**
	 * Static caches shared by all instances; once either one is non-null, later documents skip
	 * font resource detection.
	 */
	private static String[] installedCmaps;
	private static String[] installedFonts;

	private void loadMissingFontResources(jiFilterHeader filterInfo, boolean checkDocForRes){
		
		// Font checks run only when the PDF pre-scan document setting is on.
		if (jiDocumentConfig.isSet(parentId, jiDocumentConfig.PDF_PRE_SCAN)){

			if (installedCmaps!=null || installedFonts!=null){
				/*
				 * the font resources have already been detected, skip this
				 * and assume the document contains the same set of fonts
				 */
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){
					log("Already checked for installed font resources...");
				}
			} else {
				Component comp = (filterInfo.parent == null) ? null : filterInfo.parent.getComponent();

				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){
					log("Checking for installed font resources...");
				}
				// Lists the installed cmaps and fonts for the pdf library folder; an empty font
				// list, as opposed to null, triggers loading the base font archive.
				installedCmaps = jiPdfFontUtils.loadInstalledCmaps(LIBRARY_SUB_DIR,parentId);

				installedFonts = jiPdfFontUtils.loadInstalledFonts(LIBRARY_SUB_DIR,parentId);

				if (installedFonts!=null){
					if (installedFonts.length==0){
						if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){
							log("Loading base fonts...");
						}
						jiPdfFontUtils.loadAdditionalFontResources(comp, parentId, filterInfo.statusListener,
							filterInfo.printing, filterInfo.thumbnail, "basefonts.zip", null);
					}
				}

				// The document itself is checked for missing resources only when the caller's flag
				// is set.
				if (checkDocForRes){
					if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){
						log("Checking document for missing font resources...");
					}
					jiPdfFontUtils.loadFontResourcesList(filterInfo.statusListener, comp, parentId,
						jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER));
				}

				if (decoder instanceof jiFontUsageRecorder){
					// The decoder must also implement jiLogger for this cast. A true result from
					// populateFontsUsed makes both installed lists load again, so the caches are
					// refreshed.
					if (jiPdfFontUtils.populateFontsUsed(filterInfo, checkDocForRes, comp, parentId,
								(jiLogger)decoder,
								installedCmaps, installedFonts,
								(jiFontUsageRecorder)decoder,LIBRARY_SUB_DIR,null)){
						installedCmaps = jiPdfFontUtils.loadInstalledCmaps(LIBRARY_SUB_DIR,parentId);

						installedFonts = jiPdfFontUtils.loadInstalledFonts(LIBRARY_SUB_DIR,parentId);
					}
				}
			}
		} else {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER)){
				log("PDF font recording and resource upload disabled");
			}
		}
	}
	
	@Override
	public void abortInternal(jiImageHeader header) {
		super.abortInternal(header);
		// Aborts are forwarded to the decoder as well as recorded by the base class;
		// clearAbortInternal undoes both the same way.
		if (decoder != null) {
			decoder.abort();
		}
	}
	
	@Override
	public float getPageHeight(int pageNumber){
		// A value of -1 signals that no decoder has been created yet.
		if (decoder != null){
			return decoder.getPageHeight(pageNumber);
		}
		return -1;
	}
	@Override
	public float getPageWidth(int pageNumber){
		if (decoder != null){
			return decoder.getPageWidth(pageNumber);
		}
		return -1;
	}
	
	@Override
	public boolean isDirectRenderSupported(){
		// Direct rendering is offered for every decoder definition except
		// jiJavaPDFDecoderDefinition.
		if (filterDef instanceof jiJavaPDFDecoderDefinition){
			return false;
		}
		return true;
	}
	@Override
	public int render(Graphics2D g,int pageNumber,float scale,Rectangle viewport){
		// Any error thrown by the decoder, like a missing decoder, yields -1 instead of
		// propagating.
		if (decoder!=null){
			try {
				return decoder.render(g,pageNumber,scale,viewport);
			} catch (Throwable e) { 
				return -1;
			}
		}
		return -1;
	}
	
	@Override
	public void clearAbortInternal(jiImageHeader header, String password) {
		super.clearAbortInternal(header, password);
		if (decoder != null) {
			decoder.clearAbort();
		}
	}

	@Override
	public ViewoneFontFinder getFontFinder() {
		if (decoder!=null){
			return decoder.getFontFinder();
		}
		return null;
	}

	@Override
	public void addFontUsed(String fontName, String fontDescName) {
		
	}

	private static BufferedImage createBufferedImageForBand(int maxAllowedSize, int height, int minHeight, int width, int bufImageType) {

		// Rows that fit in maxAllowedSize at 4 bytes per pixel, clamped to height and then raised
		// to minHeight: 4,000,000 for width 1000 gives 1000 rows, cut to 800 for an 800 row page;
		// if height is below minHeight, minHeight wins.
		int bandSize = maxAllowedSize / (width*4);

		if (bandSize > height) {
			bandSize = height;
		}
		
		if (bandSize < minHeight) {
			bandSize = minHeight;
		}
		
		try {
			// Heap dumps are turned off while trying allocations that may fail, and restored in
			// the finally block.
			jiCommonUtil.disableHeapDumps();
			while (true) {
				try {
					return new BufferedImage(width, bandSize, bufImageType);
				} catch (OutOfMemoryError e) {
					// On OutOfMemoryError the band is halved but kept at least minHeight, e.g.
					// 1000, 500, 250, 125, 62, 31, 15, 10; a failure at minHeight rethrows the
					// error.
					if (bandSize > minHeight) {
						bandSize = bandSize / 2;
						if (bandSize < minHeight){
							bandSize = minHeight; 
						}
					} else {
						throw e;
					}
				}
			}
		} finally {
			jiCommonUtil.resetDumpOptions();
		}
	}

	@Override
	public DocumentAccessInfo getDocumentAccessInfo() {
		// Decoders without access information yield a new default DocumentAccessInfo.
		if (decoder instanceof SecureDocumentDecoder) {
			return ((SecureDocumentDecoder)decoder).getDocumentAccessInfo();
		}
		return new DocumentAccessInfo();
	}

	@Override
	public DelayedPageCountProvider getDelayedPageCountProvider() {
		// Requires the decoder to have been created.
		return decoder.getDelayedPageCountProvider();
	}

	
}
