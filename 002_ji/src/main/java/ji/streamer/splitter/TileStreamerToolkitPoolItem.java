package ji.streamer.splitter;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;

import ji.annotate.jiAnnotationParseHelper;
import ji.annotate.jiAnnotationParser;
import ji.annotate.jiAnnotations;
import ji.document.jiDocumentConfig;
import ji.image.ImageOutputStreamGetter;
import ji.io.jiFileFormatException;
import ji.streamer.servlet.RenderInformation;
import ji.toolkit.jiToolkit;

import valritor.logging.jiLogManager;

public class TileStreamerToolkitPoolItem extends jiSplittableDocumentPoolItem {


	public TileStreamerToolkitPoolItem(HTMLViewerToolkitDefaults defaults) { 
		super(defaults);
	}

	/**
	 * Items of the toolkit pool type are always streamable.
	 */
	public boolean isStreamable() {
		return true;
	}

	public void setAnnotations(String title, String encoding, String userId, boolean isUserAdmin) throws Exception {
        jiToolkit toolkit = getToolkit();
	    toolkit.setAnnotationEncoding(encoding);
	    toolkit.setUserId(userId);
	    toolkit.setUserAdmin(isUserAdmin );
	    // A null title clears any loaded annotations and turns burning off; the check skips the
	    // work when nothing was loaded.
	    if (title == null) {
	        if (toolkit.getAnnotationsSource() != null) {
	            toolkit.setAnnotationsSource(null);
	            toolkit.setBurning(false);
	            toolkit.setAnnotations(null);
	        }
	    } else {
	        Object atitle = toolkit.getAnnotationsSource();
	        // Annotations are reloaded only when the source changes, so repeating the same title
	        // keeps the current set.
	        if (atitle == null || !atitle.equals(title)) {
	            toolkit.setAnnotationsSource(title);
	            toolkit.setBurning(true);
	            toolkit.reloadAnnotations();
	        }
	    }
	    
	}

	public void setPDFResolution(double pdfResolution, double pdfScale) {
        getToolkit().setAutoLimitPDFResolution(false);
        // The resolution is rounded up after scaling, e.g. 96 times 1.5 gives 144 and 100 times
        // 1.25 gives 125.
        getToolkit().setPDFResolution((int) Math.ceil(pdfResolution * pdfScale));
	}

	public void resizeScalarDocument(int width, int height) {
        getToolkit().setDisplayBounds(width, height);
	}

	public void setEnhanceStateAndMode(boolean enhance, int enhanceMode) {
	    getToolkit().setEnhanceStateAndMode(enhance, enhanceMode);
	}

	/**
	 * File splitting is not supported for this pool type.
	 */
	public boolean parseFileForSplitting() {
		return false;
	}

	/**
	 * Switches the toolkit to AJAX mode and initialises it before loading;
	 * the document is always loaded as not converted.
	 */
	protected void loadDocInternal(boolean isConverted, RenderInformation renderInfo, String docName) throws jiFileFormatException, jiSplitPageGenerationException, FileNotFoundException, Exception {
		// AJAX mode and init must come before the super load, which uses the toolkit as configured
		// here.
		getToolkit().setAjax(true);
		getToolkit().init(jiDocumentConfig.JAVA_PDF_DECODER_ENABLED, true);
		
		super.loadDocInternal(false, renderInfo, docName);
	}

	/**
	 * Check if a mime type supports streaming of tiles.
	 * For now, just return true
	 * @param mimeType The mime type we wish to check
	 * @return true if the mimeType supports streaming
	 */
	protected boolean isSplittableType(String mimeType) {
		return true;
	}
	
	/**
	 * Get the current display size that is set.
	 * @return A Rectangle representing the current display size
	 */
	public Rectangle getDisplayBounds(){
		return getToolkit().getDisplayBounds();
	}
	
	/**
	 * Save a rectangular area of the current page to a stream as an image file.
	 * @param imageGetter A callback that returns an output stream to write the image data to.
	 * @param region A Rectangle representing the area of the image that should be saved.
	 * @param bkgColor The background colour to use for invisible portions of the image
	 * @throws Exception if an error occurs while rendering the image
	 */
	public void saveAreaToImage(ImageOutputStreamGetter imageGetter, Rectangle region, Color bkgColor) throws Exception{
		getToolkit().saveAreaToImage(imageGetter, region, bkgColor);
	}


	/**
	 * Moves to the given page.
	 * @param pageNum
	 * @return true if the toolkit is now on that page
	 */
	public boolean setPage(int pageNum){
		try {
			getToolkit().setPage(pageNum);
			// Returns false when the toolkit ends on another page, for example after the page
			// number was clamped, or when setPage throws.
			return getToolkit().getPage() == pageNum;
		} catch (Exception e) {
			jiLogManager.handleException(this.myId, e);
		}
		return false;
	}
	
	public void setZoomAndScale(double zoomFactor){
		getToolkit().setZoomAndScale(zoomFactor);
	}

	public jiToolkit getToolkit() {
		return super.getItem();
	}

	public void setInvert(boolean onOff) {
		// Calls setInvert only when the state changes, avoiding needless toolkit work.
		if(getToolkit().isInvert() != onOff){
			getToolkit().setInvert(onOff);
		}
	}

	public void setAnnotationsString(String annotationsString, String encoding, String userId, boolean isUserAdmin) throws Exception{
		if(annotationsString != null){
			// Input is split on CRLF only, so text using bare LF line breaks arrives as a single
			// line.
			jiAnnotations ancs = (jiAnnotations) getAnnotationsFromString(annotationsString.split("\r\n"),encoding, userId, isUserAdmin);
			getToolkit().setAnnotations(ancs);
		}
	}
	
	public ji.annotate.api.jiAnnotations getAnnotationsFromString(String[] dataToParse, String encoding, String userId, boolean isUserAdmin) throws Exception{
		ji.annotate.api.jiAnnotations ancs = null;
		if(dataToParse != null){
	        jiToolkit toolkit = getToolkit();
	        toolkit.setUserId(userId);
	        toolkit.setUserAdmin(isUserAdmin );
	        final jiAnnotationParseHelper hlpr = (jiAnnotationParseHelper)toolkit;
	        // The toolkit is cast to the parse helper, so getToolkit must return an object that
	        // implements jiAnnotationParseHelper.
	        jiAnnotationParser ap = new jiAnnotationParser(toolkit.getParentId(), hlpr.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM),userId,isUserAdmin,hlpr, null, new SimpleDateFormat());
			ancs = ap.parseAnnotationLines(hlpr, null, dataToParse, true, true, false, null, false);
		}
		return ancs;
	}

}
