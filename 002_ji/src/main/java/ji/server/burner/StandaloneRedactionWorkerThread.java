/*
 * Runs one redaction burn and records its progress in the servlet's resource handler metadata,
 * keyed by the worker thread id. It can run either as a submitted task or directly in the caller's
 * thread. The burn reports back through the RedactionWorkerListener callbacks, and each callback
 * updates the shared progress and message fields and then stores them with saveState. Pollers such
 * as RedactionURLConnection read that stored state. On failure, the message is stored as "code:
 * message" under ERROR_OCCURRED.
 */
package ji.server.burner;

import com.ibm.dv.server.uploader.Uploader;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import ji.conversation.control.jiInputRequiredException;
import ji.io.Entitlement;
import ji.net.jiInvalidClientRequestException;
import ji.streamer.cache.DocumentProcessingMetadataKey;
import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.client.jiViewONEBurnerRequest;
import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.AbstractWorkerThread;
import ji.streamer.servlet.StandaloneRedactionWorkerServlet;
import ji.streamer.servlet.WorkerState;
import ji.streamer.servlet.WorkerThreadId;
import ji.util.jiException;

import valritor.logging.jiLogManager;

/**
 * Worker thread that runs standalone redaction request
 *
 */
public class StandaloneRedactionWorkerThread extends
		AbstractWorkerThread implements RedactionWorkerListener {
	/**
	 * Last reported percentage, written to stored state on every save and returned by getProgress.
	 */
	private double percentComplete;
	/**
	 * Holds progress text, the "code: message" failure text, or a conversation id when input is
	 * required.
	 */
	private String stateMessage;
	private final WorkerThreadId threadId;
	private final jiViewONEBurnerRequest config;
	private final Entitlement license;
	private final RedactionWorker worker;

	public StandaloneRedactionWorkerThread(
			StandaloneRedactionWorkerServlet servlet,
			jiViewONEBurnerRequest config, WorkerThreadId workerThreadId,
			Entitlement entitlement, Uploader output) {
		super(servlet, config);
		
		this.config = config;
		this.threadId = workerThreadId;
		this.license = entitlement;
		
		// The servlet is passed to the RedactionWorker in two argument positions.
		worker = new RedactionWorker(servlet, output, servlet);
	}

	public static void startNewThread(StandaloneRedactionWorkerServlet servlet, jiViewONEBurnerRequest config, WorkerThreadId workerThreadId, Uploader output) throws jiInvalidClientRequestException {
		// Hands the worker to the servlet to run, instead of running it in the caller's thread as
		// runInCurrentThread does.
		servlet.submit(workerThreadId, new StandaloneRedactionWorkerThread(servlet, config, workerThreadId, servlet.getLicense(config), output));
	}
	
	public static void runInCurrentThread(StandaloneRedactionWorkerServlet servlet, jiViewONEBurnerRequest config, WorkerThreadId workerThreadId, Uploader output) throws jiInvalidClientRequestException {
		StandaloneRedactionWorkerThread th = new StandaloneRedactionWorkerThread(servlet, config, workerThreadId, servlet.getLicense(config), output);
		th.run();
	}
	
	@Override
	public void runWorker() {
		// STARTED is stored before the burn begins, so a poller sees progress even before the
		// first update.
		saveState(WorkerState.STARTED);
		try {
			worker.doBurn(config, this, license);
		} catch (jiBurnFailedException ex) {
			servlet.log("Burn failed", ex);
			try {
				// A burn failure is stored with code -100 and the request's localized message, for
				// example "-100: <message>".
				setCompletedFailure(-100, config.getLocalizedErrMsg(config.getParentId()));
			} catch (IOException e) {
				// Ignore
			}
		}
	}
	
	@Override
	protected void setTimeoutState() {
		saveState(WorkerState.TIMEOUT);
	}
	
	@Override
	public void cancel() {
		worker.cancel();
	}

	@Override
	public void burnUpdate(jiBurnerEvent event) {
		WorkerState state = null;
		// 100 maps to FINISHED, values from just above 0 up to below 100 map to STARTED, and 0 or
		// less leaves the state null, so only progress and text are refreshed.
		if (event.getPercent() == 100) {
			state = WorkerState.FINISHED;
		} else if (event.getPercent() > 0) {
			state = WorkerState.STARTED;
		}
		percentComplete = event.getPercent();
		stateMessage = event.getText();
		
		saveState(state);
	}
	
	/**
	 * Loads the existing metadata for this thread, or starts a new record. It passes the new state
	 * through updateToWorseState, stores the state the provider then reports, and writes progress
	 * and message with it.
	 */
	private void saveState(WorkerState state) {
		DocumentProcessingMetadataKey key = new DocumentProcessingMetadataKey(threadId);
		
		DocumentProcessingState docState = null;
		try {
			docState = servlet.getResourceHandler().getMetaData(key, servlet);
		} catch (IOException e) {
			jiLogManager.handleException(servlet.getParentId(), e);
		}
		if (docState == null) {
			docState = new DocumentProcessingState();
		}
		
		// A null state skips the provider update, so the stored state stays whatever the provider
		// already held.
		if (state != null) {
			workerStateProvider.updateToWorseState(state);
		}
		docState.setState(workerStateProvider.getState());
		
		docState.setPercentComplete(percentComplete);
		docState.setMessage(stateMessage);
		
		setCurrentState(null, docState, key);
	}
	
	@Override
	public void setCompletedSuccessfully() throws IOException {
		percentComplete = 100;
		stateMessage = null;
		saveState(WorkerState.FINISHED);
	}

	@Override
	public void setCompletedFailure(int errorCode, String errorMsg)
			throws IOException {
		percentComplete = 100;
		// Built by string concatenation; for example code 12 with "bad page" becomes "12: bad
		// page".
		stateMessage = ""+errorCode+": "+errorMsg;
		saveState(WorkerState.ERROR_OCCURRED);
	}

	@Override
	public void logToClient(String message) {
		// Nothing is sent to the client
	}

	@Override
	public Double getProgress() {
		return percentComplete;
	}

	@Override
	public String getStatusMessage() {
		return stateMessage;
	}

	@Override
	public WorkerThreadId getThreadId() {
		return threadId;
	}

	@Override
	public boolean handleException(HttpServletResponse res, jiViewONERequest info, jiException e) throws IOException {
		return servlet.handleException(res, info, e);
		
	}

	@Override
	public boolean sendInputRequired(Exception e)
			throws IOException {
		// Only jiInputRequiredException is handled; false tells the caller to deal with the
		// exception itself.
		if (!(e instanceof jiInputRequiredException)) {
			return false;
		}
		
		// The conversation id is stored as the status message so a poller can continue the
		// conversation.
		stateMessage = ((jiInputRequiredException)e).getConversationId();
		percentComplete = 100;
		saveState(WorkerState.ERROR_USERINPUT_REQUIRED);
		return true;
	}
}
