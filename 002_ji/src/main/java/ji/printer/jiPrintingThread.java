/*
 * Runs a print request as a worker using render-based printing. runWorker reads the page labels,
 * marks the config for PDF-to-PDF burning when embedded printing is supported, and fetches the
 * render info. It then calls print, which calls printRenderedDocument to build the toolkit, choose
 * a server-side printer or PDF output, print, and then upload the result or return the file.
 * Progress and outcome are merged into a DocumentProcessingState kept under this worker's id. The
 * static createPrinterThread picks the worker class and attaches the helper for its request.
 */
package ji.printer;

import com.ibm.dv.server.uploader.Uploader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import ji.document.jiDocumentConfig;
import ji.image.jiPrintThread12;
import ji.io.jiFile;
import ji.io.jiIOUtil;
import ji.logging.TraceLogger;
import ji.printer.annotations.EmbeddedPrintSupportHelper;
import ji.streamer.cache.DocumentProcessingMetadataKey;
import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.servlet.DocumentProgressWorkerThread;
import ji.streamer.servlet.RenderInformation;
import ji.streamer.servlet.StandalonePrintWorkerServlet;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.ViewONEPrintingCreationRequest;
import ji.streamer.servlet.WorkerState;
import ji.streamer.servlet.WorkerThreadId;
import ji.streamer.servlet.documents.RepositoryAccessException;
import ji.streamer.splitter.HTMLViewerToolkitDefaults;
import ji.streamer.splitter.jiSplittableDocument;
import ji.toolkit.jiToolkit;
import ji.util.jiURLUtils;
import ji.util.jiUtilSimple;

import valritor.logging.TraceLoggerImpl;
import valritor.logging.jiLogManager;

public class jiPrintingThread extends DocumentProgressWorkerThread {
    protected final ViewONEPrintingCreationRequest ajaxRequest;
    protected final WorkerThreadId id;
    protected final Uploader uploader;

    /**
     * The active print target. It stays null until printRenderedDocument picks one, and cancel and
     * updateState check it for null first.
     */
    private jiPrintThread12 printNonThread;

    /**
     * Parsed from the document metadata URL when there is one, otherwise left null. It is passed
     * to HeaderFooterWorker for PDF output.
     */
    protected Map<String, String> pageLabels;
    /**
     * Static and reassigned by every createPrinterThread call; workers created there keep their
     * own request's helper.
     */
    protected static EmbeddedPrintSupportHelper embeddedPrintHelper;
    /**
     * Reassigned by every createPrinterThread call, like embeddedPrintHelper.
     */
    protected static TraceLogger embeddedPrintLogger;
    private RenderedPrintHelper printHelper;
    /**
     * Set by createPrinterThread after construction and preferred by getEmbeddedPrintHelper over
     * the static field.
     */
    private EmbeddedPrintSupportHelper requestPrintHelper;
    protected Integer totalPageCount;

    public jiPrintingThread(ViewONEPrintingCreationRequest request, StandalonePrintWorkerServlet servlet, WorkerThreadId id, Uploader uploader) {
        super(servlet, request);
        this.ajaxRequest = request;
        this.id = id;
        this.uploader = uploader;
    }

    /**
     * A null page count is stored as -1 pages done. If the stored state cannot be read, the
     * IOException is logged and a fresh state is used. The percentage is set to 0 for
     * WAITING_FOR_DOCUMENT, to getProgress once a STARTED print target exists, and to 100 for
     * FINISHED, and is left unchanged otherwise.
     */
    protected void updateState(WorkerState state, Integer numPages, String downloadURL) {
        int pagesDone = -1;
        if (numPages != null) {
            pagesDone = numPages;
        }

        DocumentProcessingState docState = null;
        DocumentProcessingMetadataKey key = new DocumentProcessingMetadataKey(id);
        try {
            docState = servlet.getResourceHandler().getMetaData(key, servlet);
        } catch(IOException ioe) {
            jiLogManager.handleException(servlet.getParentId(), ioe);
        }

        if(docState == null) {
            docState = new DocumentProcessingState();
        }

        // The state stored is the provider's state after the merge, so it can differ from the
        // argument.
        workerStateProvider.updateToWorseState(state);
        docState.setState(workerStateProvider.getState());
        docState.setNumPagesDone(pagesDone);

        if(state == WorkerState.WAITING_FOR_DOCUMENT) {
            docState.setPercentComplete(0.0);
        } else if(state == WorkerState.STARTED && printNonThread != null) {
            docState.setPercentComplete(getProgress());
        } else if(state == WorkerState.FINISHED) {
            docState.setPercentComplete(100.0);
        }

        // A null URL keeps whatever download URL the stored state already holds.
        if(downloadURL != null) {
            docState.setDownloadURL(downloadURL);
        }

        setCurrentState(null, docState, new DocumentProcessingMetadataKey(id));
    }

    @Override
    public void runWorker() throws TimeoutException, InterruptedException {
        ResourceHandler resourceHandler = null;
        RenderInformation renderInfo = null;
        try {
            log("About to start jiPrintingThread");
            URL metaDataURI = ajaxRequest.getDocumentDataSource().getDocumentMetaData();
            if(metaDataURI != null) {
                
                this.pageLabels = jiURLUtils.parseMetaDataURI(metaDataURI.toExternalForm(), servlet);
            }

            // Uses the seven-argument check, so there is no multi-source test here. The flag is
            // set before the render info is fetched, and only when a document config exists.
            if(getEmbeddedPrintHelper().isPrintWithEmbeddedSupported(ajaxRequest.getPrintSettings(), ajaxRequest.getAnnotationData(),
                    ajaxRequest.getDocumentDataSource(), ajaxRequest.getParentId(), ajaxRequest.getUserId(), ajaxRequest.isUserAdmin(), servlet) &&
                ajaxRequest.getDocumentConfig() != null) {
                ajaxRequest.getDocumentConfig().setBoolean(jiDocumentConfig.ANNOTATION_BURN_PDF_TO_PDF, true);
            }

            try {
                renderInfo = servlet.getDocInfos().getRenderInfo(ajaxRequest, null);
            } catch(RepositoryAccessException rae) {
                jiLogManager.handleException(servlet.getParentId(), rae);
                // A 404 from the repository becomes DOCUMENT_NOT_FOUND, and any other code becomes
                // ERROR_OCCURRED. The worker then stops without printing.
                if(rae.getErrorCode() == 404) {
                    updateState(WorkerState.DOCUMENT_NOT_FOUND, -1, null);
                } else {
                    updateState(WorkerState.ERROR_OCCURRED, -1, null);
                }
                return;
            }

            updateState(WorkerState.WAITING_FOR_DOCUMENT, 0, null);
            resourceHandler = renderInfo.getResourceHandler();

            print(resourceHandler, renderInfo);
        } catch(CancellationException ce) {
            // Rethrow the cancellation so the caller can handle it.
            throw ce;
        } catch(Exception e) {
            jiLogManager.handleException(servlet.getParentId(), e);
            updateState(WorkerState.ERROR_OCCURRED, -1, null);
        }

    }
    
    /**
     * Catches Throwable, not just Exception, so errors also end as ERROR_OCCURRED. Resources are
     * released on every path.
     */
    protected void print(ResourceHandler resourceHandler, RenderInformation renderInfo) {
        try {
            printRenderedDocument(resourceHandler, renderInfo, ajaxRequest.getPrintSettings(), true);
        } catch(Throwable e) {
            jiLogManager.handleException(servlet.getParentId(), e);
            updateState(WorkerState.ERROR_OCCURRED, -1, null);
            return;
        } finally {
            releaseResources();
        }
    }


    /**
     * With upload true, the output is uploaded, FINISHED is set and null is returned. With upload
     * false, the output file is returned. Null is also returned when render printing is refused.
     */
    protected jiFile printRenderedDocument(ResourceHandler resourceHandler, RenderInformation renderInfo, jiPrintSettings printSettings, boolean upload) throws Exception {
        jiFile returnFile = null;
        // Refusal happens only for a single-source PDF with PDF_PRINT_PASSTHROUGH_ONLY set, as
        // decided by isRenderSupported.
        if(getEmbeddedPrintHelper().isRenderSupported(renderInfo.getOriginalMimeType(), ajaxRequest.getDocumentDataSource())) {
            log("Attempting to print to PDF via render-based printing mechanism.");
        } else {
            log("ERROR: Render-based printing is disabled.");
            updateState(WorkerState.ERROR_OCCURRED, -1, null);
            return null;
        }

        if (resourceHandler != null) {
            log("Got resourceHandler");
        } else {
            log("Failed to get resourceHandler");
        }

        printHelper = new RenderedPrintHelper(renderInfo, resourceHandler, ajaxRequest, servlet);
        jiSplittableDocument splittableDoc = printHelper.getSplittableDoc();

        jiToolkit toolKit = printHelper.getToolKit(splittableDoc);
        // This count sizes the header and footer worker and the PDF print target below.
        totalPageCount = toolKit.getNumPages(true);

        workerStateProvider.interruptIfRequired();

        jiUtilSimple.resetNoteCounter(toolKit.getParentId());

        // set input document
        log("Got document");
        updateState(WorkerState.STARTED, 0, null);

        String annotationData = ajaxRequest.getAnnotationData();
        log("Request data:\n" + annotationData);

        printHelper.setAnnotations(annotationData, ajaxRequest.getUserId(), ajaxRequest.isUserAdmin());
        printHelper.setVisualProperties(ajaxRequest.getEnhanceMode(), ajaxRequest.getInvert());

        OutputStream outputStream = printHelper.openOutputStream("printtemp");
        try {
            boolean allPages = printSettings.isPrintAllPages();
            // Stays empty when all pages are printed. Otherwise it holds the per-page selection
            // from the settings.
            boolean pageNums[] = new boolean[0];
            if (!allPages)
                pageNums = printSettings.getPagesToPrint();

            boolean visibleArea = printSettings.getPrintVisibleArea();

            String printerName = printSettings.getPrinterName();
            // A printer name selects a server-side printer by exact name match. No match throws
            // IllegalArgumentException, which print turns into ERROR_OCCURRED.
            if(printerName != null) {
                log("Attempting to print to server-side printer " + printerName);
                PrintService[] printServiceList = lookupPrintServices();
                final int printServiceListLength = printServiceList.length;
                for(int i=0; i<printServiceListLength; i++) {
                    if(printerName.equals(printServiceList[i].getName())) {
                        log("Found server-side printer");
                        printNonThread = new JavaxPrintNonThread(printServiceList[i], printSettings);
                        break;
                    }
                }
                if(printNonThread == null) {
                    throw new IllegalArgumentException("Invalid printer specified");
                }
            } else {
                log("Attempting to print to PDF");
                HeaderFooterWorker headerFooterWorker = new HeaderFooterWorker(ajaxRequest.getDocumentConfig(), pageLabels, totalPageCount, 2.0f);
                printNonThread = new jiPrintPdfNonThread(outputStream, printSettings, headerFooterWorker, this, totalPageCount);
            }

            toolKit.setShowAnnots(ajaxRequest.isShowAnnotationsOnPrint());
            log("Got toolkit");
            printHelper.printUsingThread(toolKit, printNonThread, allPages, pageNums, visibleArea);
            log("Printed using toolkit");
        } finally {
            // Closing happens before the abort check, even when printing throws.
            jiIOUtil.closeQuietly(outputStream);
        }

        // An aborted target is recorded as CANCELLED with 0 pages and skips the upload.
        if(printNonThread.isAborting()) {
            // assume this means the print was cancelled
            updateState(WorkerState.CANCELLED, 0, null);
        } else if(upload == true) {
            log("Print should be completed, uploading"); 
            UploadServletMetadata uploadServletMetadata = new UploadServletMetadata(uploader.getUploadTicket(),
                    servlet.getDownloadFilename(id),
                    servlet.getDownloadContentType(id),
                    UploadServletMetadata.NO_AUTO_REDACTION_URI,
                    null, null, ajaxRequest.getRawConfig());

            uploader.upload(printHelper.getOutputFile(), servlet.getDocInfos(), uploadServletMetadata, servlet);
            log("Upload complete");

            // FINISHED carries the page progress and the URL that the uploader reports after the
            // upload.
            updateState(WorkerState.FINISHED, getPageProgress(), uploader.getDownloadURL());
            log("Finish state set");
        } else if(upload == false) {
            returnFile = printHelper.getOutputFile();
        }
        
        return returnFile;
    }

    /**
     * The static helper is used only by threads that createPrinterThread did not set up.
     */
    protected EmbeddedPrintSupportHelper getEmbeddedPrintHelper() {
        return requestPrintHelper != null ? requestPrintHelper : embeddedPrintHelper;
    }

    /**
     * Does nothing until printRenderedDocument has created the render helper.
     */
    public void releaseResources() {
        if(printHelper != null) {
            printHelper.releaseResources();
        }
    }

    /**
     * Writes only when TRACE_PRINT tracing is on.
     */
    protected void log(String msg) {
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT)) {
            servlet.log(msg);
        }
    }

    /**
     * Lists the services that accept JavaxPrintNonThread's pageable flavor, with no attribute
     * filter.
     */
    public static PrintService[] lookupPrintServices() {
        return PrintServiceLookup.lookupPrintServices(JavaxPrintNonThread.PAGEABLE_DOCFLAVOR, null);
    }

    @Override
    protected void setTimeoutState() {
        // A null page count means the stored pages done becomes -1.
        updateState(WorkerState.TIMEOUT, null, null);
    }

    /**
     * Submits the worker under the given id and returns that same id.
     */
    public static WorkerThreadId startNewPrintingThread(ViewONEPrintingCreationRequest request, StandalonePrintWorkerServlet servlet, WorkerThreadId id, Uploader uploader, HTMLViewerToolkitDefaults htmlToolkitDefaults) throws Exception {
        jiPrintingThread printingThread = createPrinterThread(request, servlet, id, uploader, htmlToolkitDefaults);

        servlet.submit(id, printingThread);
        return id;
    }

    /**
     * Publishes the new logger and helper to the static fields before choosing a class. An
     * EmbeddedPrintingThread is chosen when the seven-argument check passes, a
     * DocumentPrintingThread when the servlet uses new worker code, and this class otherwise.
     * Every choice then gets the request's own helper.
     */
    public static jiPrintingThread createPrinterThread(ViewONEPrintingCreationRequest request,
                                             StandalonePrintWorkerServlet servlet,
                                             WorkerThreadId id,
                                             Uploader uploader,
                                             HTMLViewerToolkitDefaults htmlToolkitDefaults) throws Exception {

        TraceLogger printLogger = new TraceLoggerImpl(servlet, "Embedded-Print: ", jiLogManager.TraceParameter.TRACE_PRINT);
        EmbeddedPrintSupportHelper printSupportHelper = new EmbeddedPrintSupportHelper(request.getDocumentConfig(), servlet, printLogger);
        embeddedPrintLogger = printLogger;
        embeddedPrintHelper = printSupportHelper;
        jiPrintingThread printingThread;
        if(printSupportHelper.isPrintWithEmbeddedSupported(request.getPrintSettings(), request.getAnnotationData(), request.getDocumentDataSource(),
                request.getParentId(), request.getUserId(), request.isUserAdmin(), servlet)) {
            printingThread = new EmbeddedPrintingThread(request, servlet, id, uploader, printLogger);
        } else if(servlet.useNewWorkerCode()) {
            printingThread = new DocumentPrintingThread(request, servlet, id, uploader, htmlToolkitDefaults);
        } else {
            printingThread = new jiPrintingThread(request, servlet, id, uploader);
        }

        printingThread.requestPrintHelper = printSupportHelper;
        return printingThread;
    }
    
    @Override
    public void cancel() {
        // Aborts the print target only if one has been chosen, and always records CANCELLED with 0
        // pages.
        if(printNonThread != null) {
            printNonThread.abortPrinting();
        }
        updateState(WorkerState.CANCELLED, 0, null);
    }
    
    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        updateState(WorkerState.STARTED, progress, null);
    }
}
