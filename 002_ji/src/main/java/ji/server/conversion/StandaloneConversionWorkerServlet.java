/*
 * Worker servlet for the standalone conversion service. It builds a
 * StandaloneConversionWorkerRequest for each HTTP request and starts a
 * StandaloneConversionWorkerThread for it. Later download queries are answered from the
 * ConversionState that the resource handler stores under a ConversionKey for the worker thread id.
 * The download name, content type and download URL all come from that state.
 */
package ji.server.conversion;

import com.ibm.dv.server.docbuilder.ProcessingMetadataKey;
import com.ibm.dv.server.uploader.Uploader;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.jiDocumentDataSource;
import ji.net.jiInvalidClientRequestException;
import ji.server.request.PayLoadSizeException;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.TicketedDocRetrieverFilter;
import ji.streamer.servlet.UnredactedDocRetrieverFilter;
import ji.streamer.servlet.UrlXMLResponseData;
import ji.streamer.servlet.ViewONERenderCreationRequest;
import ji.streamer.servlet.WorkerServlet;
import ji.streamer.servlet.WorkerThreadId;
import ji.streamer.servlet.XMLResponseData;
import ji.streamer.servlet.documents.DocInfoRetrieverBase;
import ji.util.jiURLUtils;

import valritor.logging.jiLogManager;
import valritor.res.jiMsgConstants;
import valritor.util.jiResourceLocationBaseUtils;

public class StandaloneConversionWorkerServlet extends WorkerServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getWorkerPoolName() {
		return "conversion-pool-";
	}

	@Override
	protected String getServerLicenseName() {
		return "Standalone Conversion Service";
	}

	@Override
	public jiViewONERequest getViewONERequest(HttpServletRequest request, HttpServletResponse response) throws jiInvalidClientRequestException, PayLoadSizeException {
		try {
			// The servlet itself is passed as the request's logger.
			StandaloneConversionWorkerRequest convReq = new StandaloneConversionWorkerRequest (this, request, response, this);
			convReq.setTraceModule(isTraceModule());
			return convReq;
		}
		catch (PayLoadSizeException e) {
			// Payload-size errors and invalid-request errors are rethrown unchanged; the latter
			// are logged first with the request URI and query string.
			throw e;
		}
		catch (jiInvalidClientRequestException e) {
			this.logError("Invalid client request: " + e.getMessage());
			this.logError("Request URI: " + request.getRequestURI() + "?" + request.getQueryString());
			throw e;
		}
		catch (Exception e) {
			// Any other parsing failure is wrapped as an invalid client request.
			throw new jiInvalidClientRequestException("When parsing conversion request", e);
		}
	}

	@Override
	protected boolean hasClientConfigError(final HttpServletRequest request, final HttpServletResponse response, final ViewONERenderCreationRequest renderRequest) throws ServletException, IOException {
		return false; // nothing to do here.
	}

	@Override
	protected void startWorkerThread(final HttpServletRequest request, final ViewONERenderCreationRequest viewONERequest, final WorkerThreadId threadId, Uploader uploader) throws Exception {
		// The cast relies on the request having been built by getViewONERequest above.
		StandaloneConversionWorkerThread.startNewThread(this, (StandaloneConversionWorkerRequest)viewONERequest, threadId, uploader);
	}

	/**
	 * @return the info for this conversion request.
	  */
	private ConversionState getProcessingState (WorkerThreadId workerThreadId) throws IOException {
		// A new key is built on each call from the thread id, and the state stored under it is
		// returned, which may be null.
		final ProcessingMetadataKey<ConversionState> metaKey = new ConversionKey(workerThreadId);
		return this.getResourceHandler().getMetaData(metaKey, this);
	}

	@Override
	protected double getQueuingPercentDone() {
		return 25;
	}

	@Override
	public String getDownloadFilename(WorkerThreadId workerThreadId) {
		String downloadFilename = null;
		try {
			ConversionState processingState = getProcessingState(workerThreadId);
			if (processingState != null) {
				// The name is the filename body and the format's raw string joined by a dot, for
				// example "report" with PDF gives "report.pdf"; if either part is missing the
				// result is null.
				final String extension = processingState.getFormat() != null ? processingState.getFormat().getRawFormat() : null;
				String nameMinusExt = processingState.getFilename();
				if (nameMinusExt != null) {
					nameMinusExt = jiResourceLocationBaseUtils.getFileNameBodyOnly(processingState.getFilename());
				}
				if (extension != null && nameMinusExt != null) {
					downloadFilename = nameMinusExt + '.' + extension;
				}
			}
		}
		catch (Throwable e) {
			this.logError("Unable to generate conversion download filename",e);
		}
		return downloadFilename;
	}

	@Override
	public String getDownloadContentType(WorkerThreadId workerThreadId) {
		try {
			ConversionState processingState = getProcessingState(workerThreadId);
			// A missing state or format gives a null content type.
			if (processingState == null) return null;
			final OutputConversionFormat format = processingState.getFormat();
			if (format == null) return null;
			return format.getMimeType();
		}
		catch (IOException e) {
			this.logError("Unable to generate conversion download content type", e);
			return null;
		}
	}

	@Override
	protected int getMessageId(MessagesIdentifers id) {
		// The preparation messages reuse print message ids; an identifier not listed maps to -1.
		switch (id) {
		case START_FAILED:
			return jiMsgConstants.conversionFailedStart;
		case WAITING_QUEUE:
			return jiMsgConstants.conversionWaitingQueue;
		case PREPARING_FILE:
			return jiMsgConstants.printPreparingFile;
		case PREPARING_PAGEN:
			return jiMsgConstants.printPreparingPages;
		case PREPARATION_COMPLETE :
			return jiMsgConstants.printPreparationComplete;
		case ABORTED:
			return jiMsgConstants.conversionAborted;
		case TIMEOUT :
			return jiMsgConstants.internalProcessTimeout;
		default:
			return -1;
		}
	}

	@Override
	public String getSessionIdBaseName() {
		return "ConversionThreadId_";
	}

	@Override
	protected XMLResponseData finishWork(final WorkerThreadId workerThreadId) throws IOException {
		String downloadURL = getDownloadURL(workerThreadId);
		// Without a download URL no response data is returned.
		if (downloadURL != null) {
			return new UrlXMLResponseData(downloadURL);
		}
		return null;
	}

	/**
	 * @param workerThreadId - worker thread Id
	 * @return the download URL of the conversion file
	 */
	private String getDownloadURL(WorkerThreadId workerThreadId){
		try {
			ConversionState processingState = getProcessingState(workerThreadId);
			return processingState.getDownloadURL();
		} catch (IOException e) {
			// A failed metadata lookup gives a null URL, so finishWork returns null.
			return null;
		}
	}

	@Override
	public boolean isTraceModule() {
		return jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_CONVERSION);
	}

	@Override
	public void expireThread(WorkerThreadId threadId) throws IOException {
		super.expireThread(threadId);
	}
	
	@Override
	public DocInfoRetrieverBase.DocRetrieverFilter createDocRetrievalFilter(jiDocumentDataSource docDataSource) {
		try {
			// Only the first source URI decides the filter: a ticketed URI that is not an
			// attachment URL gets the ticketed filter, and any other URI gets the unredacted
			// filter.
			URI uri = docDataSource.getDocumentSource().get(0);
			
			if (TicketedDocRetrieverFilter.isTicketedUri(uri) && !jiURLUtils.isAttachmentUrl(uri.toString())) {
				return new TicketedDocRetrieverFilter(this.getClass());
			}
			else {
				return new UnredactedDocRetrieverFilter(this.getClass());
			}
	
		} catch (Exception e) {
			// If choosing the filter fails, the error is logged and null is returned.
			this.logError("Failed to create a document retriever filter: ",e);
			return null;
		}
	}

}
