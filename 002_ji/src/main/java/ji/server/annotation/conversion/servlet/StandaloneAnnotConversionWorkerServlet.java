/*
 * Servlet side of the sticky-note summary conversion: getViewONERequest turns each HTTP request
 * into a StandaloneAnnotConversionWorkerRequest, startWorkerThread hands it to a worker thread
 * under a WorkerThreadId, and finishWork later looks up that worker's stored state by the same id
 * to return a download URL. The filename and content type given here are the ones the worker
 * passes to the uploader.
 */
package ji.server.annotation.conversion.servlet;

import com.ibm.dv.server.uploader.Uploader;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.net.jiInvalidClientRequestException;
import ji.server.conversion.StandaloneConversionWorkerServlet;
import ji.server.request.PayLoadSizeException;
import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.UrlXMLResponseData;
import ji.streamer.servlet.ViewONERenderCreationRequest;
import ji.streamer.servlet.WorkerThreadId;
import ji.streamer.servlet.XMLResponseData;

public class StandaloneAnnotConversionWorkerServlet extends StandaloneConversionWorkerServlet {

  @Override
  protected String getWorkerPoolName() {
    return "annot-conversion-pool-"; //$NON-NLS-1$
  }

  @Override
  protected void startWorkerThread(HttpServletRequest req, ViewONERenderCreationRequest viewReq, WorkerThreadId threadId, Uploader uploader) throws Exception {
    // The cast expects the request built by getViewONERequest; any other request type fails with
    // ClassCastException.
    StandaloneAnnotConversionWorkerThread.startNewThread(this, (StandaloneAnnotConversionWorkerRequest) viewReq, threadId, uploader);
  }
  

  @Override
  public String getDownloadFilename(WorkerThreadId id) {
    return "StickyNoteSummary.html"; //$NON-NLS-1$
  }

  @Override
  public String getDownloadContentType(WorkerThreadId id) {
  	return "text/html;charset=UTF-8"; //$NON-NLS-1$
  }

  @Override
  public String getSessionIdBaseName() {
    return "AnnotConversionThreadId_"; //$NON-NLS-1$
  }
  @Override
  protected XMLResponseData finishWork(WorkerThreadId threadId) throws IOException {
    String downloadUrl = null;
    try {
      // Reads the entry that the worker's updateState writes under a key built from the same id.
      DocumentProcessingState metaData = getResourceHandler().getMetaData(new AnnotConversionProcessMetadataKey(threadId), this);
      if (metaData != null) {
        downloadUrl = metaData.getDownloadURL();
      }
    } catch (IOException e) {
        throw new IOException("Failed to get the download URL: " + e.getMessage());
    }
    
    XMLResponseData finishedData = null;
    // Null is returned while no state or no URL is stored yet, for example before the worker
    // reports FINISHED.
    if (downloadUrl != null) {
        finishedData = new UrlXMLResponseData(downloadUrl);
    }
    return finishedData;
  }

  @Override
  public jiViewONERequest getViewONERequest(HttpServletRequest req, HttpServletResponse res) throws jiInvalidClientRequestException, PayLoadSizeException {
    try {
      StandaloneAnnotConversionWorkerRequest request = new StandaloneAnnotConversionWorkerRequest(this, req, res, this);
      request.setTraceModule(isTraceModule());
      return request;
    } catch (PayLoadSizeException e) {
      throw e;
    } catch (jiInvalidClientRequestException e) {
      logError("Invalid client request: " + e.getMessage()); //$NON-NLS-1$
      logError("Request URI: " + req.getRequestURI() + "?" + req.getQueryString()); //$NON-NLS-1$ //$NON-NLS-2$
      throw e;
    } catch (Exception e) {
      throw new jiInvalidClientRequestException("When parsing conversion request", e); //$NON-NLS-1$
    }
  }

}
