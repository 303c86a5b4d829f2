/*
 * Serves standalone print jobs on the WorkerServlet framework. Each request is parsed into a
 * StandalonePrintingWorkerRequest, and a printing thread is then started for it with the servlet's
 * toolkit defaults. When the work is done, the download URL stored in the resource handler's
 * metadata under the worker thread id is returned, and expiring the thread removes that entry. The
 * other overrides supply fixed names, the PDF file name and content type, and message ids for the
 * progress states.
 */
package ji.streamer.servlet;

import com.ibm.dv.server.uploader.Uploader;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.net.jiInvalidClientRequestException;
import ji.printer.jiPrintingThread;
import ji.server.request.PayLoadSizeException;
import ji.streamer.cache.DocumentProcessingMetadataKey;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.splitter.HTMLViewerToolkitDefaults;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;

/**
 * Servlet for standalone printing.
 */
public class StandalonePrintWorkerServlet extends WorkerServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getWorkerPoolName() {
        return "print-pool-";
    }

    @Override
    protected String getServerLicenseName() {
        return "Standalone Printing Service";
    }

    @Override
    public jiViewONERequest getViewONERequest(HttpServletRequest request, HttpServletResponse response)
            throws jiInvalidClientRequestException, PayLoadSizeException {
        StandalonePrintingWorkerRequest zrequest;
        try {
            // The servlet is passed twice, once as the logger and once as the document handling
            // servlet.
            zrequest = new StandalonePrintingWorkerRequest(request, response, this, this);
            zrequest.setTraceModule(isTraceModule());
            return zrequest;
        } catch (PayLoadSizeException e) {
            throw e;
        } catch (jiInvalidClientRequestException e) {
            logError("Invalid client request: " + e.getMessage());
            logError("Request URI: " + request.getRequestURI() + "?" + request.getQueryString());
            throw e;
        } catch (Exception e) {
            logError("When parsing print request", e);
            throw new jiInvalidClientRequestException("When parsing print request", e);
        }
    }

    @Override
    protected boolean hasClientConfigError(HttpServletRequest request, HttpServletResponse response, ViewONERenderCreationRequest creationRequest)
            throws ServletException, IOException {
        // Always false, so no client config check stops a print request.
        return false;
    }

    @Override
    protected void startWorkerThread(HttpServletRequest request, ViewONERenderCreationRequest creationRequest, WorkerThreadId newThreadId, Uploader uploader)
            throws Exception {
        // The cast needs the request to implement ViewONEPrintingCreationRequest, as
        // StandalonePrintingWorkerRequest does.
        jiPrintingThread.startNewPrintingThread((ViewONEPrintingCreationRequest) creationRequest, this, newThreadId, uploader, getDefaults());
    }

    public HTMLViewerToolkitDefaults getDefaults() {
        return (HTMLViewerToolkitDefaults) defaults;
    }

    private String getDownloadURL(WorkerThreadId workerThreadId) {
        try {
            // A read failure is logged and gives null, which finishWork treats as a missing URL.
            return getResourceHandler().getMetaData(new DocumentProcessingMetadataKey(workerThreadId), this).getDownloadURL();
        } catch (IOException e) {
            jiLogManager.handleException(parentId, e);
            return null;
        }
    }

    @Override
    protected double getQueuingPercentDone() {
        return 10.0;
    }

    @Override
    public String getDownloadFilename(WorkerThreadId workerThreadId) {
        // For example, a worker id number of 42 gives print_42.pdf.
        return "print_" + workerThreadId.getIdNumber() + ".pdf";
    }

    @Override
    public String getDownloadContentType(WorkerThreadId workerThreadId) {
        return "application/pdf";
    }

    @Override
    protected int getMessageId(MessagesIdentifers identifier) {
        // Any identifier not listed here gives -1.
        switch (identifier) {
        case START_FAILED:
            return jiMsgConstants.printFailedStart;
        case WAITING_QUEUE:
            return jiMsgConstants.printWaitingQueue;
        case PREPARING_FILE:
            return jiMsgConstants.printPreparingFile;
        case PREPARING_PAGEN:
            return jiMsgConstants.printPreparingPages;
        case PREPARATION_COMPLETE:
            return jiMsgConstants.printPreparationComplete;
        case ABORTED:
            return jiMsgConstants.printAborted;
        case CANCELLED:
            return jiMsgConstants.printCancelled;
        case TIMEOUT:
            return jiMsgConstants.internalProcessTimeout;
        }
        return -1;
    }

    @Override
    public String getSessionIdBaseName() {
        return "printThreadId_";
    }

    @Override
    protected XMLResponseData finishWork(WorkerThreadId workerThreadId) throws IOException {
        String url = getDownloadURL(workerThreadId);
        // With no URL, the error is logged and null is returned in place of a response.
        if (url != null) {
            return new UrlXMLResponseData(url);
        }

        logError("Download URL not specified even though process is complete");
        return null;
    }

    @Override
    public boolean isTraceModule() {
        return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_PRINT);
    }

    @Override
    public void expireThread(WorkerThreadId threadId) throws IOException {
        // The parent's expiry runs first, and then the stored metadata for this print job is
        // dropped.
        super.expireThread(threadId);
        getResourceHandler().remove(new DocumentProcessingMetadataKey(threadId));
    }

}
