package ji.printer.annotations;

import com.ibm.dv.server.docbuilder.AnnotationRotationHandler;

import java.awt.Dimension;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import ji.annotate.api.jiAnnotationItem;
import ji.annotate.api.jiAnnotations;
import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotationParser;
import ji.document.jiDocumentConfig;
import ji.logging.TraceLogger;
import ji.printer.annotations.ratiocache.PdfNativePageRatio;
import ji.printer.annotations.ratiocache.RatioCache;
import ji.server.annotation.AnnotationParseHelper;
import ji.streamer.servlet.WorkerServlet;
import ji.streamer.servlet.jiPageInfo;
import ji.util.Rotation;
import ji.util.jiUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import valritor.logging.LogLineGenerator;

/**
 * This class controls the entry point to embedding annotations into PDF documents
 * as actual native annotation types.  It will receive the annotation string, parse
 * it into individual annotations, navigate through the annotations and:
 * <ul>
 * <li>create the associated PDFBox PDAnnotation type per annotation type and add them to the page.
 * <li>position and draw image stamp annotations on the PDF sheet
 * </ul>
 */
public class PdfNativeAnnotationTranslator {
	
	/**
	 * One cache per translator, shared by every page and annotation it processes.
	 */
	private final RatioCache ratioCache = new RatioCache();
	
	/**
	 * Created lazily on the first parse and then reused, so later calls keep the first document
	 * id, session and stamp flag.
	 */
	jiAnnotationParseHelper parseHelper = null;

	TraceLogger logger = null;

	jiDocumentConfig config = null;

	/**
	 * This is the constructor for this class where we pass in the necessary parts for transforming/translating
	 * the annotations.
	 * @param logger					the logger used for outputting any debug messages
	 * @param config					the server configuration
	 */
	public PdfNativeAnnotationTranslator(TraceLogger logger, jiDocumentConfig config) {
		this.logger = logger;
		this.config = config;
	}

	/**
	 * Parses the given annotation data and sets the translated annotations on each page of the
	 * given document, embedding image stamps into the page content.
	 *
	 * @param document						the PDF document to embed the annotations into
	 * @param excludedPages					any pages to exclude from embedding annotations, such as blank pages
	 * @param imageStampAnnotationData		the raw annotation string
	 * @param annotationInputFormatHelper	describes the format of the annotation data
	 * @param annotationFontFinderHelper	the object that will collaborate with the cache to get the right fonts
	 * @param imageStampStreamGetter		the object used to retrieve an InputStream to an image stamp
	 * @param sessionId						the session
	 * @param pdfStampProvisioning			passed on to the annotation parsing
	 * @param worker						the WorkerServlet object
	 * 
	 */
	public void embedPDFAnnotations(PDDocument document, boolean[] excludedPages, 
									String  imageStampAnnotationData,
									AnnotationInputFormatHelper annotationInputFormatHelper,
									AnnotationFontFinderHelper  annotationFontFinderHelper,
									ImageStampUrlResolver imageStampStreamGetter,
									String sessionId,
									boolean pdfStampProvisioning,
									WorkerServlet worker) throws Exception {

		String			parentId		= annotationFontFinderHelper.getParentId();

		jiAnnotations annotationList = parseAnnotationData(
				imageStampAnnotationData, 
				parentId,
				this.config,
				sessionId, 
				pdfStampProvisioning,
				worker
				);
		//if we can't transform any annotation, don't bother doing anything else
		if (annotationList == null || annotationList.getCount() <= 0) {
			return;
		}
		
		PDPageTree pages = document.getDocumentCatalog().getPages();
		int outputPageIndex;
		int pageCount = pages.getCount();
		// previousExcludedPage carries the last input page used, so each output page is matched to
		// the next non-excluded input page in order.
		for (int pageIndex = 0, previousExcludedPage = -1; pageIndex < pageCount; pageIndex++) {
			PDPage currentPage = pages.get(pageIndex);
			int inputPageNumber  = pageIndex;

			//if there are excluded pages in the job, we need to track both a pagenumber
			//for the output document as well as for the input
			if (excludedPages != null && excludedPages.length != 0) {
				// Returns -1 once the flags run out, which skips the remaining output pages.
				inputPageNumber = findNextAnnotationPageInRange(excludedPages, previousExcludedPage);
				previousExcludedPage = inputPageNumber;
			}
			
			//make sure we're not skipping this page due to it being at the end of the range and in the excludedpages list
			if (inputPageNumber > -1) {
				// Annotation page numbers are 1-based while input page indexes are 0-based.
				outputPageIndex = inputPageNumber + 1;
				List<PDAnnotation> annotations = currentPage.getAnnotations();
				List<PDAnnotation> targetAnnotations = translateAnnotationsForPage(
						annotations, 
						outputPageIndex, 
						currentPage, 
						annotationList, 
						document, 
						annotationInputFormatHelper,
						this.parseHelper,
						imageStampStreamGetter,
						annotationFontFinderHelper,
						this.logger
						);
				// The list returned is the page's existing list with the translated annotations
				// appended.
				currentPage.setAnnotations(targetAnnotations);
			}
		}
	}

	/**
	 * This method parses an annotation string, sets up the parse helper, and actually 
	 * parses them into an object of jiAnnotations.
	 *
	* @param documentAnnotationText				the annotation string
	* @param documentId							the id of the document
	* @param config								the server configuration
	* @param sessionId							the session
	* @param showStamps							passed on to the parse helper and the parser
	* @param worker								the WorkerServlet object
	* @return the jiAnnotations object that contains the parsed annotations, or null if there is no annotation string
	*/
	protected jiAnnotations parseAnnotationData(String  	documentAnnotationText,
									  			String  	documentId,
									  			jiDocumentConfig config,
									  			String 		sessionId,
									  			boolean 	showStamps,
									  			WorkerServlet worker 
								                ) {
		jiAnnotations retVal = null;
		// A null annotation string yields null, which the caller treats as nothing to embed.
		if(documentAnnotationText != null) {
			String[]            annotationLineArray = jiUtil.convertToLines(documentAnnotationText);

			//if arguments are complete, set up our parse helper
			if ( this.parseHelper == null ) {
				this.parseHelper = new AnnotationParseHelper(
						documentId, 
						config, 
						sessionId, 
						showStamps,
						worker
						);
			}

			int fileNetSystemId  = parseHelper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM);
			jiAnnotationParser annotationParser     = new jiAnnotationParser(documentId, 
	                												fileNetSystemId, sessionId, showStamps, parseHelper, null, new SimpleDateFormat());
			retVal = annotationParser.parseAnnotationLines(parseHelper, null, annotationLineArray, true, true, false, null, false);				

		}
		return retVal;
	}


	/**
	 * Checks and applies any rotations to the annotation objects to match the respective PDPage object.
	 * Otherwise, the annotations in PDF will be placed incorrectly.
	 * @param originalAnnotations		the annotations of the page
	 * @param page						the page whose rotation is applied
	 * @param parseHelper				the annotation parse helper
	 * @param pageIndex					the page number
	 * @param doc						the PDF document
	 * @param imageStampStreamGetter	used to get the image stamps in order to determine their sizes
	 * @param parentId					the parent id
	 * @return the rotated annotations, or the original ones if the page is not rotated
	 */
	private jiAnnotations applyPageRotations (jiAnnotations originalAnnotations,
											  PDPage page,
											  jiAnnotationParseHelper parseHelper,
											  int pageIndex,
											  PDDocument doc,
											  ImageStampUrlResolver imageStampStreamGetter,
											  String parentId
											 ) throws Exception {
		jiAnnotations retVal = originalAnnotations;
		int degrees = page.getRotation();
		// 0 and 360 both mean an unrotated page, so the annotations are returned unchanged.
		if (degrees != 0 && degrees != 360) {
			jiPageInfo pageInfo = new jiPageInfo(pageIndex);
			PDRectangle originalSize = page.getCropBox();
			pageInfo.setHeight((int)originalSize.getHeight());
			pageInfo.setWidth((int)originalSize.getWidth());
			int normalizedRotation;
			// Converts the page rotation into the opposite direction within 0..360; e.g. 90 gives
			// 270, and 450 gives (1+1)*360-450 = 270.
			if (degrees > 360) {
				normalizedRotation = ((degrees / 360) + 1) * 360 - degrees;
			} else {
				normalizedRotation = 360 - degrees;
			}
			// Quarter turns swap the page's width and height so the handler sees the page as
			// displayed.
			if (normalizedRotation == 90 || normalizedRotation == 270) {
				pageInfo.setWidth((int)originalSize.getHeight());
				pageInfo.setHeight((int)originalSize.getWidth());
			}

			AnnotationRotationHandler rotationHandler = new AnnotationRotationHandler();
			retVal = rotationHandler.transformAnnotation(
					  (ji.annotate.jiAnnotations) originalAnnotations, 
					  Rotation.fromDegrees(normalizedRotation), 
					  parseHelper, 
					  pageInfo, 
					  pageIndex,
					  new ImageStampSizeResolverImpl(doc, imageStampStreamGetter, parentId)
					);
		}
		return retVal;
	}
	
	/**
	 * Gets the x and y ratio depending on our wrapping environment, so that the annotation can be scaled.
	 * 
	 * @param page
	 * @param annotationItem
	 * @param inputFormatHelper
	 * @return an instance of PdfNativePageRatio that contains the x and y ratio, or if the ratio could
	 * not be determined, one in which both values are set to 1.0
	 */
	private PdfNativePageRatio getPageRatios( PDPage page, 
											  jiAnnotationItem annotationItem,
											  AnnotationInputFormatHelper inputFormatHelper ) {
		// For FileNet data only non-text image stamps (type 9) are scaled; every other FileNet
		// type keeps a 1.0 ratio.
		boolean processRatio = !(inputFormatHelper.isFileNet() && (annotationItem.getType() != jiAnnotationItem.STAMP || annotationItem.isTextResource()));
		if (processRatio) {
			Dimension ratioPageSize = annotationItem.getPageSize();
			// Without a recorded page size no ratio can be derived, so the default of 1.0 is used.
			if (ratioPageSize != null) {
				float pdfSheetHeight = page.getCropBox().getHeight();
				float pdfSheetWidth = page.getCropBox().getWidth();

				return this.ratioCache.getRatio(ratioPageSize, pdfSheetHeight, pdfSheetWidth);
			}
		}
		return new PdfNativePageRatio();
	}

	/**
	 * Translates the annotations of the given page and adds them to the existing annotations of the page;
	 * image stamps are drawn into the page content instead.
	 * @param existingAnnotations				the annotations already on the page
	 * @param pageNumberToConvert				the page number
	 * @param page								the page
	 * @param annotations						all parsed annotations
	 * @param pdf								the PDF document
	 * @param annotationInputFormatHelper		describes the format of the annotation data
	 * @param annotationParseHelper				the annotation parse helper
	 * @param imageStampStreamGetter			the object used to retrieve an InputStream to an image stamp
	 * @param fontFinderHelper					the object that will collaborate with the cache to get the right fonts
	 * @param logger							the object for tracing down bugs
	 * @return the list of annotations for the page
	 */
	private List<PDAnnotation> translateAnnotationsForPage(List<PDAnnotation > existingAnnotations,
			  int pageNumberToConvert,
			  PDPage page,
			  jiAnnotations annotations,
			  PDDocument pdf,
			  AnnotationInputFormatHelper annotationInputFormatHelper,
			  jiAnnotationParseHelper annotationParseHelper,
			  ImageStampUrlResolver imageStampStreamGetter,
			  AnnotationFontFinderHelper fontFinderHelper,
			  TraceLogger logger
			 ) throws Exception{
		PDPageContentStream contentStream = null;

		// A null annotation set passes through rotation unchanged and then fails at the ordering
		// call below.
		jiAnnotations annotationList = (annotations != null ? annotations.getAnnotations(pageNumberToConvert, annotationParseHelper) : null);
		annotationList = applyPageRotations(
				annotationList, 
				page, 
				annotationParseHelper, 
				pageNumberToConvert, 
				pdf,
				imageStampStreamGetter,
				annotationParseHelper.getParentId()
				);
		SortedMap<Integer,jiAnnotationItem> pageAnnotations = null;
		// Map order sets the draw order, so later entries land above earlier ones.
		if (annotationInputFormatHelper.isFileNet()) {//when the embed data is in FileNet format, sort them in the FileNet z-order
			pageAnnotations = annotationList.getAnnotationsFilenetZOrder(pageNumberToConvert, null);
		} else {//otherwise, just sort them normally
			pageAnnotations = annotationList.getAnnotationsOrdered     (pageNumberToConvert, null);    
		}
		List<PDAnnotationSet> imageStampAnnotationsForLaterProcessing = new ArrayList<PDAnnotationSet>();
		if(pageAnnotations != null && pageAnnotations.size() > 0) {
			try {
				//translate and set annotations; these will be set on the page later, when they can be mapped to PDAnnotation objects
				for(jiAnnotationItem currentAnnotation : pageAnnotations.values()) {
					if(!currentAnnotation.isDrawableType()) {
						continue;
					}

					//since our annotation types are dependent on the parse finishing,
					//(otherwise, they will not know what their annotation type is), 
					//call this here.  Allow it to replace any images as necessary
					currentAnnotation.finishParse(annotationParseHelper, null, pageNumberToConvert, annotationParseHelper.getUserId());
					
					// Non-text image stamps are drawn straight into the page content instead of
					// being added as annotations.
					if (currentAnnotation.getType() == jiAnnotationItem.STAMP && !currentAnnotation.isTextResource()) {
						//image stamps are not added as native pdf annotations but drawn into the page content
						if (contentStream == null) {
							// Opened once per page and only when a stamp needs it; APPEND with
							// reset keeps the existing content and draws on top with a clean
							// graphics state.
							contentStream = new PDPageContentStream(pdf,
									  							    page, 
									  							    PDPageContentStream.AppendMode.APPEND, 
									  							    true);
						}
						this.embedImageStamp(
								currentAnnotation, 
								contentStream, 
								pdf, 
								page, 
								annotationInputFormatHelper, 
								imageStampStreamGetter, 
								annotationParseHelper.getParentId()
								);
					} else {
						PDAnnotationSet currentPDAnnotation = this.translateAnnotation(
								currentAnnotation, 
								page, 
								pdf, 
								annotationInputFormatHelper, 
								annotationParseHelper, 
								fontFinderHelper,
								logger);
						if (currentPDAnnotation != null) {
							if (currentPDAnnotation.isAlwaysOnTop() == true) {
								//mark this for later processing and add at the end of the annotation list
								imageStampAnnotationsForLaterProcessing.add(currentPDAnnotation);
							} else {
								addAnnotSetToList(currentPDAnnotation, existingAnnotations);
							}
						}
					}
				}
			} finally {
				// Close failures are swallowed so they cannot hide an exception from the loop.
				try {
					if (contentStream != null) {
						contentStream.close();
					}
				} catch (Exception e) {}
			}
			//now go through the annotations that we need to always be on top and add them to the annotation.
			for (PDAnnotationSet l : imageStampAnnotationsForLaterProcessing) {
				addAnnotSetToList(l, existingAnnotations);
			}
		}
		return existingAnnotations;
	}
	
	/**
	 * Gets the native image stamp and embeds it
	 * @throws IOException 
	 */
	private void embedImageStamp( jiAnnotationItem currentAnnotation, 
								  PDPageContentStream contentStream,
								  PDDocument doc,
								  PDPage page,
								  AnnotationInputFormatHelper annotationInputFormatHelper, 
								  ImageStampUrlResolver imageStampStreamGetter, 
								  String parentId ) throws IOException {
		PdfNativePageRatio pageRatio = getPageRatios(page, currentAnnotation, annotationInputFormatHelper);
		PdfNativeImageStamp imageStamp = PdfNativeAnnotationTypeFactory.getImageStamp(
				currentAnnotation, 
				new float[] {pageRatio.getXRatio(),pageRatio.getYRatio()}, 
				contentStream, 
				doc, 
				page, 
				annotationInputFormatHelper, 
				imageStampStreamGetter, 
				parentId
				);
		imageStamp.embedImage();
	}

	/**
	 * Iterates through a set of PDAnnotation objects and adds them to the target list.  This occurs 
	 * because there is no one to one mapping between some JI annotations and PDF ones.
	 * @param setToAdd
	 * @param listToAddTo
	 */
	private void addAnnotSetToList(PDAnnotationSet setToAdd, List<PDAnnotation> listToAddTo) {
		// Null entries in a set are skipped, so one set can add zero or more annotations.
		for (int a = 0; a < setToAdd.size(); a++) {
			PDAnnotation l = setToAdd.get(a);
			if (l != null) {
				listToAddTo.add(l);
			}
		}
	}


	/**
	 * Given a jiAnnotationItem, we will determine the type of annotation and call the 
	 * appropriate translation method to set it on the passed in page.
	 * @param currentAnnotation 					the annotation item from the parsed list
	 * @param page 								the PDPage object that we'll manipulate
	 * @param pdf								the parent PDDocument object
	 * @param annotationInputFormatHelper		whether or not we're wrapping FileNet data
	 * @param annotationParseHelper				the annotation parse helper used for parsing the annotation data
	 * @param annotationFontFinderHelper		the object that will collaborate with the cache to get the right fonts
	 * @param logger							the object for tracing down bugs
	 */
	private PDAnnotationSet translateAnnotation(
		jiAnnotationItem currentAnnotation, 
		PDPage page,
		PDDocument pdf,
		AnnotationInputFormatHelper annotationInputFormatHelper,
		jiAnnotationParseHelper annotationParseHelper,
		AnnotationFontFinderHelper annotationFontFinderHelper,
		TraceLogger logger
		) throws Exception {
		PdfNativePageRatio pageRatio = getPageRatios(page, currentAnnotation, annotationInputFormatHelper);
		float xRatio = pageRatio.getXRatio();
		float yRatio = pageRatio.getYRatio();
		
		return PdfNativeAnnotationTypeFactory.translateAnnotation(
				currentAnnotation, 
				new float[] {xRatio, yRatio}, 
				page, 
				pdf, 
				annotationInputFormatHelper,
				annotationFontFinderHelper,
				logger
				);
	}

	/**
	 * Goes through a range of pages to search for the next non-blank one that needs to be found
	 * and embedded with annotations.  This is required because the page number might not correspond
	 * exactly to the PDF document object model.
	 * @param arrayToFilter		flags for the pages, true for a page that is excluded
	 * @param afterPage			the page after which to search
	 * @return the page that needs to be embed with annotations, or -1 if there is none
	 */
	protected int findNextAnnotationPageInRange(boolean[] arrayToFilter, int afterPage) {
		// Searches strictly after afterPage; pass -1 to start from the first page.
		for (int current = afterPage + 1; current < arrayToFilter.length; current++) {
			if (arrayToFilter[current] == false) {
				return current;
			}
		}
		return -1;
	}

    /**
     * Builds the line lazily, only when the logger asks for it.
     */
    protected void log(String msg) {
    	if (this.logger!=null) {
    		this.logger.traceLog(new LogLineGenerator() {
    			
    			@Override
    			public String generateLogLine() {
    				return msg;
    			}
    		});
    	}
    }
}
