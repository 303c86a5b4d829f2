/*
 * Runs one document conversion request on a worker thread and publishes its progress as a
 * ConversionState, stored in the servlet's resource handler under a ConversionKey built from the
 * worker id. runWorker resolves render information, then takes either the multi-source path, where
 * PageNSaveThread builds a PDF attachment, or the single-source path, which writes converted
 * output into a stream from the resource handler, re-reads it and hands it to the Uploader. Every
 * status change, including progress updates and cancellation, goes through the private
 * setCurrentState, which merges into the stored state. runWorker temporarily overrides the
 * streaming font substitution flag on the shared document config and restores it when it finishes.
 */
package ji.server.conversion;

import com.ibm.dv.server.uploader.Uploader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import ji.document.DefaultDocumentProgressListener;
import ji.document.datasource.LocalDocumentSource;
import ji.document.jiDocumentConfig;
import ji.io.jiFile;
import ji.io.jiFileRead;
import ji.io.jiIOUtil;
import ji.pool.jiPoolItem;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.cache.ResourceKey;
import ji.streamer.cache.UploadMetadataKey;
import ji.streamer.client.RequestType;
import ji.streamer.servlet.DocumentProgressWorkerThread;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.TicketedDocRetrieverFilter;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.WorkerState;
import ji.streamer.servlet.WorkerThreadId;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.streamer.servlet.documents.RepositoryAccessException;
import ji.streamer.servlet.jiAbstractStreamerServlet;
import ji.streamer.splitter.jiSplittableDocPoolItemCriteria;
import ji.streamer.splitter.jiSplittableDocumentPoolItem;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;
import valritor.util.jiResourceLocationBaseUtils;

/**
 * Worker created per conversion request and handed to the servlet's executor by startNewThread.
 */
public class StandaloneConversionWorkerThread extends DocumentProgressWorkerThread {

	
	/**
	 * Identifies this conversion; it keys the published ConversionState and numbers generated
	 * download filenames.
	 */
	protected final WorkerThreadId id;
	/**
	 * Receives the finished output; its upload ticket and download URL go into the metadata and
	 * the FINISHED state.
	 */
	protected final Uploader uploader;
	protected final StandaloneConversionWorkerRequest request;
	
    public StandaloneConversionWorkerThread(StandaloneConversionWorkerServlet docUtilConversionServlet, StandaloneConversionWorkerRequest req, WorkerThreadId id, Uploader uploader) throws IOException {
        super(docUtilConversionServlet, req);
        this.request = req;
        this.id = id;
        this.uploader = uploader;
        // Publishes an initial entry so a client polling by id finds a state before the worker
        // actually runs.
        setCurrentState(WorkerState.NOT_STARTED, 0, null, null, null);
    }

	@Override
	public void runWorker() throws TimeoutException, InterruptedException {
        Object conversionState = null;
        Boolean streamingFontSubstitutions = null;
        jiDocumentConfig docConfig = request.getDocumentConfig();
        try {
            DocInfoRetrieverBase.DocRetrieverFilter docRetrievalFilter = servlet.createDocRetrievalFilter(request.getDocumentDataSource());
        	
            RenderInformation renderInformation = null;
            try {
                renderInformation = servlet.getDocInfos().getRenderInfo(request, docRetrievalFilter);
            } catch (RepositoryAccessException e) {
                jiLogManager.handleException(servlet.getParentId(), e);
                // A 404 from the repository is reported as DOCUMENT_NOT_FOUND; any other
                // repository error code becomes ERROR_OCCURRED.
                if (e.getErrorCode() == 404) {
                    setCurrentState(WorkerState.DOCUMENT_NOT_FOUND, -1, null, null, null);
                    return;
                }
                setCurrentState(WorkerState.ERROR_OCCURRED, -1, null, null, null);
                return;
            }
            
            ResourceHandler resourceHandler = renderInformation.getResourceHandler();
            
         // Remember the streaming font substitution setting so it can be restored afterwards
            streamingFontSubstitutions = docConfig.isSet(jiDocumentConfig.ALLOW_STREAMING_FONT_SUBSTITUTIONS);
            
            // Multi-source requests only support ORIGINAL output; all other handling is in the
            // single-source path.
            if (request.getDocumentDataSource().isMultiSource()) {
                multiSourceConversionWorker(resourceHandler, renderInformation);
            } else {
                singleSourceConversionWorker(resourceHandler, renderInformation, docRetrievalFilter, docConfig);
            }
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            // The message always names pdf, whatever format was requested.
            jiLogManager.handleException(servlet.getParentId() + ": Cannot convert full document to " + "pdf" + " format.", e);
            setCurrentState(WorkerState.ERROR_OCCURRED, -1, null, null, null);
            return;
        } finally {
        	try {
            	// Null means the exception came before the flag was read at the start, so the
            	// config is left untouched; otherwise the flag changed in
            	// singleSourceConversionWorker is put back.
            	if (streamingFontSubstitutions != null) {
            		docConfig.setBoolean(jiDocumentConfig.ALLOW_STREAMING_FONT_SUBSTITUTIONS, streamingFontSubstitutions);
            	}
        	}
        	catch (Throwable t) {
        		
        	}
            log("[DocTransformationThread] Document transformation completed");
        }
	}

    /*
     * Worker method to handle multisource formats. 
     */
    private void multiSourceConversionWorker(ResourceHandler resourceHandler, RenderInformation renderInformation) throws IOException {
        ResourceHandler handler = resourceHandler;
        
        // A request whose format could not be determined fails immediately.
        if (request.getFormat() == null) {
            setCurrentState(WorkerState.ERROR_OCCURRED, -1, null, null, null);
            return;
        }
        
        // For any format other than ORIGINAL this method does nothing, and the state stays as it
        // was.
        if (request.getFormat() == OutputConversionFormat.ORIGINAL) {
            setCurrentState(WorkerState.WAITING_FOR_DOCUMENT, 0, null, renderInformation.getDocInfo().getFilename(), request.getFormat());

            PageNSaveThread pageSaveThread = new PageNSaveThread(servlet, request, id);

            setCurrentState(WorkerState.STARTED, 0, null, null, null);
            jiFile attachment = pageSaveThread.multiSourceConversionWorker(null, resourceHandler, renderInformation, request.getUserId(), request.isUserAdmin());

            // PageNSaveThread signals failure by returning null instead of an attachment.
            boolean success = (attachment == null) ? false : true;

            try {
                // The first document source URI identifies the upload in the metadata.
                URI id = request.getDocumentDataSource().getDocumentSource().get(0);
                Map rawConfig = request.getRawConfig();
                // With a worker id number of 7 the uploaded file is named PageNSaved7.pdf.
                String filename = "PageNSaved" + this.id.getIdNumber() + ".pdf";
                String mimeType = "application/pdf";

                if (success) {
                    UploadServletMetadata metaData;
                    metaData = new UploadServletMetadata(uploader.getUploadTicket(),
                                                         filename, mimeType, id, renderInformation.getOriginalMimeType(),
                                                         null, rawConfig);
                    uploader.upload(attachment, servlet.getDocInfos(), metaData, servlet);
                    setCurrentState(WorkerState.FINISHED, 0, uploader.getDownloadURL(), renderInformation.getDocInfo().getFilename(), request.getFormat());
                } else {
                    setCurrentState(WorkerState.ERROR_OCCURRED, 0, null, null, null);
                }

            } finally {
                // Runs even when the upload throws, so PageNSaveThread's resources and the
                // attachment are always released.
                pageSaveThread.clearResources(handler);
                jiIOUtil.closeQuietly(attachment);
            }
        }
    }
    
    /*
     * Worker method to handle single source formats.
     */
    private void singleSourceConversionWorker(ResourceHandler resourceHandler, RenderInformation renderInformation, DocInfoRetrieverBase.DocRetrieverFilter docRetrievalFilter, jiDocumentConfig docConfig) throws IOException, TimeoutException, InterruptedException {
    	jiPoolItem poolItem = null;
    	ConversionDocument doc = null;
        try {
	        // Criteria for fetching a splittable document from the servlet's pool; a thumbnail
	        // flag and whether a split-page-with-count request was made affect which pool item
	        // matches.
	        jiSplittableDocPoolItemCriteria criteria = new jiSplittableDocPoolItemCriteria(renderInformation,
	                                                                                               renderInformation.getResourceHandler(),
	                                                                                               jiAbstractStreamerServlet.isThumbnail(request),
	                                                                                               request.getRequestType() == RequestType.REQUEST_SPLIT_PAGE_WITH_PAGECOUNT,
	                                                                                               request.getRenderHash(), request.getDocumentDataSource());
	
	        if (request.getFormat() == null) {
	            setCurrentState(WorkerState.ERROR_OCCURRED, -1, null, null, null);
	            return;
	        } else if (request.getFormat() == OutputConversionFormat.ORIGINAL && docRetrievalFilter instanceof TicketedDocRetrieverFilter) {
	            // check that the original document has not been uploaded by the user.
	            String documentId = renderInformation.getDocInfo().getDocumentId();
	            ResourceHandler uploaderResourceHandler = servlet.getDocInfos().getUploadResourceHandler(documentId);
	            try {
	                LocalDocumentSource source = uploaderResourceHandler.getDocumentSource(ResourceKey.DOCUMENT);
	                if (uploaderResourceHandler.getMetaData(UploadMetadataKey.createUploadMetadataKey(documentId), servlet).isUserUpload()) {
	                    // user uploaded document
	                    log("Saving user uploaded document is not supported.");
	                    setCurrentState(WorkerState.OPERATION_NOT_SUPPORTED_FOR_DOCUMENT, 0, null, null, null);
	                    return;
	                }
	            } finally {
	                // Releases the document source obtained above, even when the user-upload check
	                // returns early.
	                uploaderResourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
	            }
	        }
	        
	        OutputStream outputStream = null;
	        boolean success = false;
	        boolean downloadedOriginal = false;
	        // The provider is chosen by output format; its finished call below reports whether the
	        // written output failed.
	        OutputStreamProvider streamProvider = resourceHandler.getOutputStreamProvider(request.getFormat(), servlet);
	        
	        try {
	            outputStream = streamProvider.get();
	
	            // set the state to WAITING_FOR_DOCUMENT
	            if (isTraceModule())
	                log("[DocConverionThread] Waiting for document " + renderInformation.getDocInfo().getFilename());
	            setCurrentState(WorkerState.WAITING_FOR_DOCUMENT, 0, null, renderInformation.getDocInfo().getFilename(), request.getFormat());
	
	            // With no stream, no conversion or pool item is needed; both flags are set so the
	            // upload step reads the handler's existing source for this format and renames it
	            // with the original extension.
	            if (outputStream == null) {
	                success = true;
	                downloadedOriginal = true;
	            } else {
	                poolItem = servlet.getDocPoolItem(criteria, -1);
	                
	                // Set the Output Streaming font Substitution
	                boolean substitutions = docConfig.isSet(jiDocumentConfig.ALLOW_CONVERSION_FONT_SUBSTITUTIONS);
	        		// Copies the conversion font substitution setting into the streaming flag;
	        		// runWorker restores the previous value afterwards.
	        		docConfig.setBoolean(jiDocumentConfig.ALLOW_STREAMING_FONT_SUBSTITUTIONS, substitutions);

	        		// A request resolution of 300 overrides the default; -1 or lower keeps
	        		// jiUtil.defaultResolution.
	        		int resolution = jiUtil.defaultResolution;
	        		
	        		if (request.getRenderXResolution() > -1) {
	        			resolution = request.getRenderXResolution();
	        		}
	        			
                    doc = (ConversionDocument) ((jiSplittableDocumentPoolItem) poolItem).getDocument(servlet.getLicense(request), docConfig, resolution, true, renderInformation, null, request.getLanguage());
	
	                if (doc != null) {
	                    // The document reports progress back to this worker until the listener is
	                    // reset in the outer finally.
	                    doc.setDocumentProgressListener(this);
	                    // The page count drives progress: setProgress values below are measured in
	                    // pages.
	                    setNumPages(doc.getNumPages());
	                    if (isTraceModule())
	                        log("[DocConversionThread] Page count complete - converting " + getNumPages() + " pages");
	                    setCurrentState(WorkerState.STARTED, 0, null, null, null);
	
	                    switch (request.getFormat()) {
	
	                        case PDF:
	                            // PDF is marked successful whenever the transform returns without
	                            // throwing; TIF takes success from saveAllPages.
	                            doc.transformWholeDocTo(outputStream);
	                            success = true;
	                            break;
	
	                        case TIF:
	                            success = doc.saveAllPages(outputStream);
	                            break;
	
	                        case ORIGINAL:
	                        case ORIGINAL_ATTACHMENT: {
	                            // Held for the copy and released in the finally, so the handler's
	                            // document source is not left acquired when piping fails.
	                            LocalDocumentSource source = resourceHandler.getDocumentSource(ResourceKey.DOCUMENT);
	                            try {
                                    LocalDocumentSource file = doc.getAttachmentFile(renderInformation.getDocInfo().getDocumentId(), source);
                                    InputStream inputStream = file.getInputStream();
	                                try {
	                                    // Progress is reported in two steps, e.g. 5 then 10 for a
	                                    // 10-page document, since a plain copy gives no per-page
	                                    // progress.
	                                    setProgress(getNumPages() / 2);
	                                    // Copies the attachment bytes with a 16 KiB buffer.
	                                    jiIOUtil.pipe(inputStream, outputStream, 16 * 1024);
	                                    file.getMimeType();
	                                    setProgress(getNumPages());
	                                    success = true;
	                                    downloadedOriginal = true;
	                                } finally {
	                                    if (inputStream != null) {
	                                        inputStream.close();
	                                    }
	                                }
	                            } finally {
	                                resourceHandler.releaseDocumentSource(ResourceKey.DOCUMENT);
	                            }
	                            break;
	                        }
	                        // Other formats leave success false, so nothing is uploaded and no
	                        // FINISHED state is set.
	                        default:
	                            break;
	                    }
	                } else {
	                    setCurrentState(WorkerState.ERROR_OCCURRED, 0, null, null, null);
	                }
	            }
	        } catch (CancellationException e) {
	            throw e;
	        } catch (TimeoutException e) {
	            throw e;
	        } catch (InterruptedException e) {
	            throw e;
	        } catch (Throwable e) {
	            jiLogManager.handleException(servlet.getParentId(), e);
	            setCurrentState(WorkerState.ERROR_OCCURRED, 0, null, null, null);
	        } finally {
	            // The stream is closed before the provider is told the outcome; finished receives
	            // true when the output failed.
	            jiIOUtil.closeQuietly(outputStream);
	            streamProvider.finished(!success);
	        }
			// Upload step: the output just written, or the existing source when no stream was
			// given, is read back from the handler for this format.
			if (success) {
	            OutputConversionFormat format = request.getFormat();
	            LocalDocumentSource documentSource = resourceHandler.getDocumentSource(format);
	            try {
	                jiFileRead file = documentSource.getJIFile(false, true, 2048, servlet.getParentId(), false, false, false);
	                try {
	                    URI id = request.getDocumentDataSource().getDocumentSource().get(0);
	                    Map rawConfig = request.getRawConfig();
	                    String filename = servlet.getDownloadFilename(this.id);
						// The original may not share the generated name's extension, so only the
						// name body is kept and the extension from the original MIME type is
						// appended.
						if (downloadedOriginal) {
						    // Have to reset the extension because it might be different
							String name = jiResourceLocationBaseUtils.getFileNameBodyOnly(filename);
                            String ext = renderInformation.getOriginalMimeTypeForfileExt();
							filename = name + ext;
	                    }
	                    String mimeType = servlet.getDownloadContentType(this.id);
	                    // Originals are uploaded with their own MIME type; other formats use the
	                    // servlet's download content type for this id.
	                    switch (request.getFormat()) {
	                        case ORIGINAL, ORIGINAL_ATTACHMENT -> {
	                            mimeType = renderInformation.getOriginalMimeType();
	                        }
	                        default -> {}
	                    }
	                    UploadServletMetadata metadata = new UploadServletMetadata(uploader.getUploadTicket(), filename, mimeType, id, renderInformation.getOriginalMimeType(), null, rawConfig);
	                    
	                    uploader.upload(file, servlet.getDocInfos(), metadata, servlet);
	                } finally {
	                    jiIOUtil.closeQuietly(file);
	                }
	            } finally {
	                resourceHandler.releaseDocumentSource(format);
	            }
	            // Only reached after a successful upload, since upload exceptions propagate; the
	            // state then carries the uploader's download URL.
	            setCurrentState(WorkerState.FINISHED, 0, uploader.getDownloadURL(), renderInformation.getDocInfo().getFilename(), request.getFormat());
	        }
        } finally {
            // The pooled document outlives this worker, so its listener is replaced with the stub
            // before the item is returned.
            if (doc != null) {
                doc.setDocumentProgressListener(DefaultDocumentProgressListener.getStubListener());
            }
            // Runs on every exit, including early returns where no pool item was taken.
            servlet.returnToPool(poolItem);
        }
    }
    
    public WorkerThreadId getId() {
        return id;
    }
    
    /*
     * Convenience method for starting the threads
     */
    public static WorkerThreadId startNewThread(StandaloneConversionWorkerServlet servlet, 
                                                StandaloneConversionWorkerRequest request,
                                                WorkerThreadId id,
                                                Uploader uploader) throws Exception {
        // The worker is registered under its id, so callers can poll state with the same id that
        // is returned.
        servlet.submit(id, new StandaloneConversionWorkerThread(servlet, request, id, uploader));
        return id;
    }

	@Override
	protected void setTimeoutState() {
    	// Called by the base class when the worker times out; published like any other state
    	// change.
    	setCurrentState(WorkerState.TIMEOUT, 0, null, null, null);
	}

    /*
     * Set the current worker state.  Download URL, filename and format are used if set to non-null.
     */
    private void setCurrentState(WorkerState state, int numPagesDone, String downloadURL, String filename, OutputConversionFormat format) {
        // Reads the stored state for this id; a read failure is logged and a fresh ConversionState
        // is used, dropping earlier URL, filename and format.
        ConversionKey key = new ConversionKey(id);
        ConversionState currentState = null;
        try {
            currentState = servlet.getResourceHandler().getMetaData(key, servlet);
        } catch (IOException e) {
            jiLogManager.handleException(servlet.getParentId(), e);
        }
        if (currentState == null) {
            currentState = new ConversionState();
        }
        // Null arguments keep the stored values, so progress updates do not erase the download
        // URL, filename or format set earlier.
        if (downloadURL != null) {
            currentState.setDownloadURL(downloadURL);
        }
        if (filename != null) {
            currentState.setFilename(filename);
        }
        if (format != null) {
            currentState.setFormat(format);
        }
        // The requested state goes through updateToWorseState, and the stored state is whatever
        // the provider then reports, not necessarily the argument; a null state only refreshes
        // page and percent counts.
        if (state != null) {
            workerStateProvider.updateToWorseState(state);
        }
        currentState.setState(workerStateProvider.getState());
        // numPagesDone is overwritten on every call, so most state changes here reset it to 0 or
        // -1.
        currentState.setNumPagesDone(numPagesDone);
        currentState.setPercentComplete(this.getProgress());
        // Writes the merged state back under the same key to the shared resource handler.
        this.setCurrentState(null, currentState, key);
    }
    
	@Override
	public void cancel() {
    	// Records CANCELLED; this method does not stop the work itself.
    	setCurrentState(WorkerState.CANCELLED, 0, null, null, null);
	}

    
    private boolean isTraceModule() {
    	return servlet.isTraceModule();
    }
	
    private void log(String msg) {
    	servlet.logInfo("Conversion logger thread:" + msg);
    }
    
    /**
     * Maps a requested MIME type to a format, e.g. "Application/PDF" is lowercased and compared
     * with each format's MIME type; unknown values fall back to PDF, and a null argument throws
     * NullPointerException.
     */
    public static OutputConversionFormat parseFormat(String outputFormat) {
    	for(OutputConversionFormat format : OutputConversionFormat.values()) {
    		// Locale.ENGLISH keeps lowercasing independent of the default locale, such as the
    		// Turkish dotted and dotless i.
    		if (format.getMimeType().equals(outputFormat.toLowerCase(Locale.ENGLISH))) {
    			return format;
    		}
    	}
    	return OutputConversionFormat.PDF;
    }
    
	@Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // Every progress update is also published, with the progress value stored as pages done.
        setCurrentState(null, progress, null, null, null);
    }
    
}
