/*
 * Runs one sticky-note summary conversion on the servlet's worker pool. startNewThread builds the
 * thread and submits it; runWorker builds the summary from the request, writes the HTML as UTF-8
 * to a temporary file, uploads it and removes the file. Each step reports progress through
 * updateState, which merges the state into the DocumentProcessingState stored under this worker's
 * id, where the servlet's finishWork looks for the download URL.
 */
package ji.server.annotation.conversion.servlet;

import com.ibm.dv.server.uploader.Uploader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import ji.io.jiFile;
import ji.io.jiFileUtils;
import ji.io.jiIOUtil;
import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.servlet.DocumentProgressWorkerThread;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.WorkerState;
import ji.streamer.servlet.WorkerThreadId;

import valritor.logging.jiLogManager;

/**
 * A WorkerThread that builds the sticky note summary page and stores the resulting file via the Uploader.
 */
public class StandaloneAnnotConversionWorkerThread extends DocumentProgressWorkerThread {
  protected final WorkerThreadId id;
  protected final Uploader uploader;
  protected final StandaloneAnnotConversionWorkerRequest request;
  
  public StandaloneAnnotConversionWorkerThread(StandaloneAnnotConversionWorkerServlet servlet, StandaloneAnnotConversionWorkerRequest request, WorkerThreadId id, Uploader uploader2) throws IOException {
    super(servlet, request);
    this.request = request;
    this.id = id;
    this.uploader = uploader2;
    setCurrentState(WorkerState.NOT_STARTED, null, null);
  }

  @Override
  public void runWorker() {
	String tempFileExtension = "html";
	jiFile tempFile=null;
	try
	{
		tempFile=jiFileUtils.createTemporaryFile(servlet.getParentId(),tempFileExtension,10240L,false);
	}	
	catch(IOException e)
	{
		jiLogManager.handleException(servlet.getParentId(), e);
	}
	if (tempFile == null) { 
		jiLogManager.logText(servlet.getParentId(), "Temporary file creation failed"); 
	}
	
	updateState(WorkerState.STARTED,null,null);
	StickyNoteSummaryPage annotationReport = new StickyNoteSummaryPage(request,servlet.getParentId());
	
	// Creating annotations in memory
	annotationReport.processAnnotations();
	
	if (!annotationReport.hasAnnotations()) {
		updateState(WorkerState.ERROR_OCCURRED, null, null);	
	}
	
	String htmlOutput = annotationReport.getAnnotationSummaryPage();		
	
	if(jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_ANNOT)) {
		jiLogManager.logText(servlet.getParentId(),"HTML Note Annotations Summary page :"+htmlOutput);
	}
	
	ByteArrayInputStream is = null;
	try {
		is = new ByteArrayInputStream(htmlOutput.getBytes("UTF-8"));
		jiIOUtil.pipe(is, tempFile, 1024);
		
		// Filename and content type are the servlet's fixed values for this conversion, looked up
		// by this worker's id.
		UploadServletMetadata metadata = new UploadServletMetadata(uploader.getUploadTicket(), 
		                servlet.getDownloadFilename(id),
		                servlet.getDownloadContentType(id), 
		                UploadServletMetadata.NO_AUTO_REDACTION_URI, null, null, null);
		uploader.upload(tempFile, servlet.getDocInfos(), metadata, servlet);
	} catch (IOException e) {
		jiLogManager.handleException(servlet.getParentId(), e);
		updateState(WorkerState.ERROR_OCCURRED, null, null);
		return;
	} finally {
		// Stream and temporary file are closed and the file deleted on both success and failure; a
		// failed delete is only logged.
		jiIOUtil.closeQuietly(is);
		jiIOUtil.closeQuietly(tempFile);
		
		if (tempFile != null) {	
			try
			{
				tempFile.delete(servlet.getParentId());				
			} 
			catch (IOException e) 
			{
				jiLogManager.handleException(servlet.getParentId(), e);
			}				
		}
	}
    
    // Reached only when the write and upload did not fail, so FINISHED is reported with the URL the
    // uploader gives.
    updateState(WorkerState.FINISHED, 1, uploader.getDownloadURL()); //pages done gets set to 1
  }

public WorkerThreadId getId() {
	return id;
}

  
  public static WorkerThreadId startNewThread(StandaloneAnnotConversionWorkerServlet rServlet,
		  StandaloneAnnotConversionWorkerRequest request, WorkerThreadId threadId, Uploader uploader) throws Exception { 
  	StandaloneAnnotConversionWorkerThread workerThread = new StandaloneAnnotConversionWorkerThread(rServlet, request, threadId, uploader);
    // The thread runs under the caller's id, which is also returned, so the servlet can later find
    // the state stored for it.
    rServlet.submit(threadId, workerThread);
    return threadId;
}

  @Override
  public void cancel() {
	  // not supporting this 
  }

  @Override
  protected void setTimeoutState() {
    setCurrentState(WorkerState.TIMEOUT, null, null);
  }
  
  protected void updateState(WorkerState state,Integer doneValue,String url) {
	// -1 stands for pages done when the caller passes none; only FINISHED passes 1.
	int pagesDone=-1;  
	if(doneValue!=null)  
		pagesDone=doneValue;
	AnnotConversionProcessMetadataKey key = new AnnotConversionProcessMetadataKey(id);
	DocumentProcessingState docProcessingState = null;
	try {
		// Starting from the stored state keeps fields from earlier calls, such as a download URL;
		// a read failure is logged and a fresh state is used instead.
		docProcessingState = servlet.getResourceHandler().getMetaData(key, servlet);
	} catch (IOException e) {
		jiLogManager.handleException(servlet.getParentId(), e);
	}
	if(docProcessingState==null)
		docProcessingState = new DocumentProcessingState();
	// The stored state is whatever workerStateProvider reports after being given the new state,
	// not necessarily the state passed in.
	workerStateProvider.updateToWorseState(state);
	docProcessingState.setState(workerStateProvider.getState());
	docProcessingState.setNumPagesDone(pagesDone);
	// Percent complete is set only for WAITING_FOR_DOCUMENT (0), STARTED (current progress) and
	// FINISHED (100); any other state keeps the stored value, or the fresh object's default.
	if(state==WorkerState.WAITING_FOR_DOCUMENT)
		docProcessingState.setPercentComplete(0.0);
	else if(state==WorkerState.STARTED)
		docProcessingState.setPercentComplete(getProgress());
	else if(state==WorkerState.FINISHED)
		docProcessingState.setPercentComplete(100.0);
	if(url!=null)
		docProcessingState.setDownloadURL(url);
    // The merged state goes to setCurrentState with a new key for the same id, the key finishWork
    // reads.
    setCurrentState(null, docProcessingState, new AnnotConversionProcessMetadataKey(id));
  }

}
