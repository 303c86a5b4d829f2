/*
 * Adapts a toolkit to the splittable-document and conversion interfaces, mostly by delegating to
 * it. When an attachment is opened, the extracted file is first tried as a splittable PDF. If that
 * works, the content type becomes application/pdf and single-page saves go through the split PDF,
 * while the toolkit still does its own full open. Thumbnails, whole-document saves and transforms
 * to PDF go through the toolkit, which writes a temporary cache file that is copied to the
 * caller's stream and then deleted. Closing and releasing handle the split PDF first and then the
 * toolkit.
 */
package ji.streamer.splitter;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import ji.decoder.pdf.io.jiPdfRandomAccess;
import ji.document.DefaultDocumentProgressListener;
import ji.document.DocumentProgressListener;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocument;
import ji.filter.jiFilter;
import ji.filter.office.RenririxOfficeFontFinderImpl;
import ji.filter.output.DirectRenderFilter;
import ji.filter.output.PDFCreator;
import ji.filter.output.PDFCreatorForImage;
import ji.image.jiImageHeaderInterfaceExt;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileRandomWrapper;
import ji.io.jiIOUtil;
import ji.io.jiInputStreamWrapper;
import ji.logging.jiLogger;
import ji.server.conversion.ConversionDocument;
import ji.server.pdf.splitter.PDFParserXRefSplittable;
import ji.server.pdf.splitter.SplittablePDDocument;
import ji.server.pdf.splitter.scratchfile.ScratchFileProvidable;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.servlet.RenderInformation;
import ji.toolkit.jiToolkit;
import ji.util.jiConfig;
import ji.util.jiMimeTypes;

import pdf.io.RandomAccess;

import valritor.io.jiCacheFile;
import valritor.logging.jiLogManager;

/**
* Wraps a jiToolkit so that it can be used as a jiSplittableDocument.
* Attachments that parse as PDF are additionally loaded as a
* splittable PDF document, which is then used for saving pages.
*/
public class jiToolkitWrapper implements jiSplittableDocument, ConversionDocument {
    private final jiToolkit toolkit;
    private final jiSplittableDocumentPoolItem splittableDocumentPoolItem;
    /**
     * Set only when an attachment parses as PDF. While non-null it makes the wrapper count as
     * opened and takes over single-page saves; close and release clear it.
     */
    private SplittablePDDocument loadedDoc;
    private final jiLogger logger;
	/**
	 * Begins as a stub listener, so transforms can pass a listener along even if none was ever
	 * set.
	 */
	private DocumentProgressListener progressListener;
    
    /**
     * Create duck-typing facade
     * @param item A pool item created for this document
     * @param toolkit The toolkit that uses this pool item
     */
    public jiToolkitWrapper(final jiSplittableDocumentPoolItem item, final jiToolkit toolkit, jiLogger logger) throws FileNotFoundException, Exception {
        this.toolkit = toolkit;        
        this.splittableDocumentPoolItem = item;
        this.logger = logger;
		progressListener = DefaultDocumentProgressListener.getStubListener();
    }
    
	public jiToolkit getToolkit() {
		return toolkit;
	}
    
    @Override
	public void setDocumentProgressListener( final DocumentProgressListener listener ) {
		this.progressListener = listener;
	}
	
    /**
     * The split PDF is closed first, and its failures are logged rather than thrown; the field is
     * cleared either way. The toolkit's thumbnail size is then reset to a square of the configured
     * thumb width, if one is set. The finally block closes the toolkit even if those steps throw.
     */
    public void closeAlways() {
    	try {
	    	if(this.loadedDoc != null) {
	        	try {
					this.loadedDoc.close();
					this.loadedDoc.releaseResources();
	        	} catch(Throwable t) {
	        		jiLogManager.handleException(getParentId(), t);
	        	}
	        	this.loadedDoc = null;
	    	}
    		if(splittableDocumentPoolItem.defaults != null && splittableDocumentPoolItem.defaults.getThumbWidth() > 0) {
    			toolkit.setThumbnailSize(new Dimension(splittableDocumentPoolItem.defaults.getThumbWidth(), 
    					splittableDocumentPoolItem.defaults.getThumbWidth()));
	  		}
    	} finally {
    		toolkit.closeAlways();
    	}
    }
    
    @Override
	public void setOptions(final Properties options) {
    	// Options reach only the split PDF; with no PDF loaded they are dropped.
    	if(loadedDoc != null) {
    		loadedDoc.setOptions(options);
    	}
	}
    
    @Override
    public jiImageHeaderInterfaceExt getImageHeader(final int page) {
        return toolkit.getImageHeader(page, true);
    }

    /**
     * The split PDF is released and forgotten before the toolkit releases its own resources.
     */
    public void releaseResources() {
    	if(this.loadedDoc != null) {
    		this.loadedDoc.releaseResources();
    		this.loadedDoc = null;
    	}
        toolkit.releaseResources();
    }

    public boolean isDocOpened() {
		// A loaded split PDF counts as opened even when the toolkit's own open failed.
		if(this.loadedDoc != null) {
			return true;
		}
        return toolkit.isDocOpened();
    }
	
	public void openLocal(final LocalDocumentSource localDocumentSource, final String fileExtension, String contentType, final boolean attachment,
		RenderInformation ri) throws Exception {
	    // Stays null unless the pool item has a document source list, in which case the first
	    // entry's string form is used.
	    String sourceUrl = null;
	    if( attachment ) {
	        if(splittableDocumentPoolItem.getDataSource() != null && splittableDocumentPoolItem.getDataSource().getDocumentSource() != null) {
	        	sourceUrl = splittableDocumentPoolItem.getDataSource().getDocumentSource().get(0).toString();
	        }
            LocalDocumentSource attachmentFile = getAttachmentFile(sourceUrl, localDocumentSource);
		    // The attachment's own MIME type replaces the given content type and is saved into the
		    // render information, when that is present.
		    if(attachmentFile.getMimeType() != null) {
            	contentType = attachmentFile.getMimeType();
            	if(ri != null) {
            		ri.getDocInfo().setContentType(contentType);
            		ri.getDocInfo().save(logger);
            	}
            }
            // Becomes application/pdf only if the PDF parse succeeds; otherwise the type passes
            // through unchanged.
            contentType = parseFileForSplitting(attachmentFile, contentType);
		}

    	try {
    		log("Trying complete open");
    		// These per-document config values are set before the toolkit opens, so the open sees
    		// them.
    		jiConfig.set(getParentId(), jiConfig.ALLOW_ANNOTATION_ROTATION_ON_TAGS, true);
    		jiConfig.set(getParentId(), jiConfig.ROTATE_ANNOTATIONS_WITH_VIEW, false);
        	toolkit.openLocal(localDocumentSource, fileExtension, contentType, attachment, null);
    		log("Finished complete open");
		} catch (Exception e) {
			if(loadedDoc != null) {
				log("Can't do complete open, using partial.");
			} else {
				throw e;
			}
		}
    	if(!isDocOpened()) { 
    		log("Error opening #2");
    	}
    	// With neither the toolkit nor a split PDF open, closeAlways also closes the toolkit so
    	// nothing is left half-open.
    	if(!isDocOpened() && loadedDoc == null) {
    		if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
    			log("Tidying up document");
    		}
    		closeAlways();
    	}
    }
    
    protected String parseFileForSplitting(final LocalDocumentSource attachmentFile, String contentType) throws Exception {
    	// Supplies the parser with scratch files placed in this document's cache.
    	ScratchProvider scratchProvider = new ScratchProvider();

    	try {//check whether the file can be parsed as PDF
    		if(loadedDoc != null) {
    		}
    		// The content type changes only after load returns; an IOException from here on is
    		// caught below and leaves it unchanged.
    		loadedDoc = PDFParserXRefSplittable.load(new jiPdfRandomAccess(attachmentFile.getRandomAccess()), scratchProvider, splittableDocumentPoolItem);
        	contentType = "application/pdf";
    		Properties props = new Properties();
    		// A value in the document config overrides each default. For example,
    		// onlySplitWhenNeeded=false in the config puts "false" into props; without that key it
    		// is "true".
    		updateConfig(props, "preProcess", "true");
    		updateConfig(props, "stripResources", "true");
    		updateConfig(props, "onlySplitWhenNeeded", "true");
    		updateConfig(props, "calculatePixelDepth", "false");
    		if(this.splittableDocumentPoolItem.defaults != null) {
    			props.put("tokenParsingTimeout", this.splittableDocumentPoolItem.defaults.getTokenParsingTimeout() + "");
    		}
    		loadedDoc.setOptions(props);
    		// A page count of -1 on an encrypted PDF is treated as pages being unreadable.
    		// Decryption is tried once, and failures are only logged, so the loaded document is
    		// kept either way.
    		if(loadedDoc.isEncrypted() && loadedDoc.getNumberOfPages() == -1) {
    			log("Unable to parse pages in PDF, trying decryption");
    			try {
    				loadedDoc.decryptDocument();
    				if(loadedDoc.getNumberOfPages() == -1) {
    					log("Unable to parse pages in PDF, even after decryption");
    				}
    			} catch (Exception e) {
    				log("Cannot decrypt the streams in this document", e);
    			}
    		}
    		log("acquired3 " + getParentId());
    	} catch (IOException e) {
    		log("Can't parse file as PDF (" + e.getMessage() + ")");
    		log("Retrying as TIFF");
    	}
    	return contentType;
	}
    
    private void log(String message, Exception e) {
    	logger.log(message, e);
	}

	/**
	 * Takes the value from the document config of the pool item's defaults when the key is
	 * present, else the default given.
	 */
	private void updateConfig(Properties props, String key, String defaultValue) {
    	if(this.splittableDocumentPoolItem.defaults.getDocConfig().containsKey(key)) {
    		props.put(key, this.splittableDocumentPoolItem.defaults.getDocConfig().get(key));
    	} else {
    		props.put(key, defaultValue);
    	}
	}

	@Override
    public boolean savePage(	final int page, 
    						final OutputStream bout, 
    						final ResourceHandler stitchInMap) {
    	// Single page, not a thumbnail, with no size.
    	return savePage(page, bout, stitchInMap, false, -1, false);
    }
    
	@Override
	public boolean saveAllPages(final OutputStream bout) {
		// The page number 0 is only passed to setPage; the all flag makes the toolkit save every
		// page.
		return savePage(0, bout, null, false, -1, true);
	}

	@Override
    public boolean saveThumbnail(	final int page, 
    								final OutputStream bout,  
    								final ResourceHandler stitchInMap, int size) {
    	// Thumbnails always take the toolkit path, even when a split PDF is loaded.
    	return savePage(page, bout, stitchInMap, true, size, false);
    }

	private boolean savePage(final int page, final OutputStream bout, final ResourceHandler stitchInMap, boolean isThumb, int thumbsize, boolean all) {
    	boolean result = false;
    	// Single-page saves of a loaded PDF go through the split document and never fall back to
    	// the toolkit, even on error; thumbnails and whole-document saves always use the toolkit.
    	if(loadedDoc != null && !isThumb && !all) {
			try {
				loadedDoc.savePage(page, bout, stitchInMap);
				return true;
			} catch (Exception e) {
				logger.log("Error saving PDF split page " + page, e);
			}
			return false;
    	}
        try {
        	// The temporary target is encrypted or plain according to the pool item's defaults.
        	jiCacheFile cf = jiCacheFile.getCacheFile(getParentId());
        	String targetFilename = null;
        	if(splittableDocumentPoolItem.defaults.getEncrypted()) {
        		targetFilename = cf.getTempFilename("tmp", true, 0, "svpg");
        	} else {
        		targetFilename = cf.getTempFilenameUncrypted();
        	}
        	// Sizes of 20 or less leave the current thumbnail size unchanged. For example, 16
        	// keeps it, while 128 sets 128x128.
        	if(isThumb && thumbsize > 20) {
	    		toolkit.setThumbnailSize(new Dimension(thumbsize, thumbsize));
	    	}
        	// The page is set even for whole-document saves.
        	toolkit.setPage(page);
        	
        	boolean pageSaveSuccess = false;
        	if(isThumb) {
        		pageSaveSuccess = toolkit.saveThumbs(targetFilename);
        	} else if(all) {
        		pageSaveSuccess = toolkit.saveAllPagesAs(targetFilename, null);
        	} else {
        		pageSaveSuccess = toolkit.savePageAs(targetFilename);
        	}
        	if(pageSaveSuccess) {
        		jiFile pictureFile = jiFileFactory.get().createInstance(targetFilename, false, false, 0, false, getParentId(), false);
        	    try {
        	    	// Bytes are copied only when the toolkit reports no save error and the file
        	    	// exists and is non-empty.
        	    	if(toolkit.getSaveError() == null && pictureFile.exists(getParentId()) && pictureFile.length() > 0) {
	        	        jiInputStreamWrapper is = new jiInputStreamWrapper(pictureFile);
	        	        try {
		        	        // Copies in 10 KB chunks.
		        	        jiIOUtil.pipe(is, bout, 10 * 1024);
	        	        } finally {
		        		    is.close();
	        	        }
        	    	}
        	    } finally {
		            pictureFile.close();
			        // The temporary file is closed and deleted in the finally block whether or not
			        // copying succeeded.
			        pictureFile.delete(getParentId());//delete output file
        	    }
        	}
        	// Success needs both the save call's result and no recorded save error.
        	result = pageSaveSuccess && toolkit.getSaveError() == null;
    	} catch (Throwable e) {
    		jiLogManager.handleException(getParentId(), e);
    		result = false;
    	}
    	return result;
	}

    
    private String getParentId() {
    	return toolkit.getParentId();
	}

	@Override 
    public boolean isRenderable() {
        // Only the toolkit is consulted, so a document opened only as a split PDF is reported as
        // not renderable.
        boolean renderable;
        if(!toolkit.isDocOpened()) {
        	log("Document type is not renderable.");
        	renderable = false;
        } else if(toolkit.isText()) {
        	log("Document type is not renderable.");
        	renderable = false;
        } else {
            renderable = true;
        }
        return renderable;
    }
    
    private void log(String message) {
    	logger.log(message);
    }

	@Override
	public void transformWholeDocTo(OutputStream os) throws Exception {
		// Page -1 stands for the whole document, as the trace message in transformTo shows.
		transformTo( os , -1 ); 
	}

	@Override
	public void transformTo(final OutputStream outputStream, final int page) throws Exception {
		// A direct-render filter goes to the PDF creator along with the page number. Any other
		// transformable filter goes to the image creator, which converts without a page argument.
		// A filter that cannot be transformed ends in an exception.
		final jiFilter filter = toolkit.getFullPageFileFilter();
        if(jiMimeTypes.isTransformable(filter)) {
        	if (filter instanceof DirectRenderFilter) {
				RenririxOfficeFontFinderImpl fontfinder = new RenririxOfficeFontFinderImpl(((DirectRenderFilter) filter).getFontFinder());
        		PDFCreator pdfCreator = new PDFCreator((DirectRenderFilter) filter, logger, fontfinder, progressListener );
				pdfCreator.convert(outputStream, page);
        	} else {
        		PDFCreatorForImage pdfCreator = new PDFCreatorForImage(filter, logger, toolkit, progressListener);
        		pdfCreator.setDocumentProgressListener(progressListener);
        		pdfCreator.convertImage(outputStream);
        	}
        	if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER)) {
            	log("[transformTo] Transformation complete for " + (page == -1 ? " whole document" : " page " + page));
            }
        	return;
        }
        if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER)) {
        	log("[transformTo] Not a transformable document: "+filter.getFilterName());
        }
        throw new Exception("Transformation failed - unable to transform to pdf : " + filter.getFilterName() + " is not supported for transform");
	}

	@Override
	public int getNumPages() {
		return toolkit.getNumPages();
	}
	
	@Override
    public LocalDocumentSource getAttachmentFile(String documentUrl, LocalDocumentSource inputSource) throws Exception {
		// Pure delegation; openLocal relies on it to get the file it tries to parse as PDF.
		return toolkit.getAttachmentFile(documentUrl, inputSource);
    }

	public void open(jiDocument.PageLocator[] pages) throws Exception {
		this.toolkit.open(pages);
	}
	
	/**
	 * Each call makes a new cache temp file with the "tksc" suffix, encrypted according to the
	 * pool item's defaults. A name that already exists, or a file that cannot be created, gives an
	 * IOException. Failures while wrapping the file as random access are rethrown as IOException,
	 * so the parser sees a single exception type.
	 */
	private class ScratchProvider implements ScratchFileProvidable {
		@Override
		public RandomAccess createScratchFile() throws IOException {
			jiCacheFile cacheFile = jiCacheFile.getCacheFile(getParentId());
			File scratchFile = new File(cacheFile.getTempFilename("tmp", splittableDocumentPoolItem.defaults.getEncrypted(), 0, 
					"tksc"));
			if(scratchFile.exists()) {
				throw new IOException("Unable to create scratch file due to clash");
			}
			boolean fileCreated = scratchFile.createNewFile();
			if(fileCreated) {
				try {
					jiFile scratch = jiFileFactory.get().createInstance(scratchFile.getAbsolutePath(), true, false, 0, false, false, getParentId(), false , splittableDocumentPoolItem.defaults.getEncrypted(), false);
					pdf.io.RandomAccess ra = new jiFileRandomWrapper(scratch, getParentId(), true);
					return ra;
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
			throw new IOException("Unable to create scratch file");
		}
	}

}
