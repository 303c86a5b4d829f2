/*
 * Runs a standalone redaction as if it were an HTTP GET, inside this process and without a network
 * round trip. processRequest connects, locates the registered redaction servlet, adds session,
 * parameter and header data to the in-memory request, and then runs the redaction worker in the
 * calling thread. That worker writes its output to a temporary uploader. waitForCompletion then
 * reads the worker state and turns it into the response status and headers. getInputStreamInternal
 * serves the temporary file, and disconnect expires the worker and deletes that file. The executed
 * and errored flags ensure the work runs at most once and that polling is skipped after a failed
 * connect.
 */
package ji.server.burner;

import com.ibm.dv.server.ViewOnePlatformService;
import com.ibm.dv.server.uploader.TemporaryFileUploader;
import com.ibm.dv.servlet.InternalURLConnection;
import com.ibm.dv.servlet.ReadOnlyHttpSessionStub;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import ji.info.LicenseInfo;
import ji.io.Entitlement;
import ji.net.jiInvalidClientRequestException;
import ji.server.control.jiHostedServletProxy;
import ji.server.util.jiServerUtil;
import ji.streamer.cache.DocumentProcessingMetadataKey;
import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.cache.ResourceHandler;
import ji.streamer.servlet.StandaloneRedactionWorkerServlet;
import ji.streamer.servlet.UploadServletMetadata;
import ji.streamer.servlet.WorkerState;
import ji.streamer.servlet.WorkerThreadId;
import ji.util.jiURLUtils;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

public class RedactionURLConnection extends InternalURLConnection {
	/**
	 * Assigned in redact; disconnect only expires the worker and deletes the output file when this
	 * is non-null.
	 */
	private WorkerThreadId workerId;
	private StandaloneRedactionWorkerServlet servlet;
	/**
	 * Set when no redaction servlet is found, so waitForCompletion returns at once.
	 */
	private boolean errored;
	private final TemporaryFileUploader redactionOutputTemp = new TemporaryFileUploader(viewonePlatformService.getParentId());
	private final ReadOnlyHttpSessionStub session;
	/**
	 * Guards both processRequest and redact, so a second call does nothing.
	 */
	private boolean executed;
	private final Map<String, String> viewoneConfig;
	
	public RedactionURLConnection(URL url, ViewOnePlatformService viewonePlatformService, Map<String, Serializable> sessionAttributes, Map<String, String> viewoneConfig) throws IOException {
		super(url, viewonePlatformService);
		session = new ReadOnlyHttpSessionStub(null, sessionAttributes);
		this.viewoneConfig = viewoneConfig;
	}
	
	@Override
	public void doConnect() throws IOException {
		// Only GET is accepted; any other method fails before the servlet lookup.
		if (!"GET".equals(getRequestMethod())) {
			throw new IOException("Unsupported request method");
		}
		
		jiHostedServletProxy proxy = viewonePlatformService.getServletProxyFor("standalone_redaction");
		if (proxy != null) {
			HttpServlet sub = proxy.getServlet();
			
			if (sub instanceof StandaloneRedactionWorkerServlet) {
				servlet = (StandaloneRedactionWorkerServlet)sub;
			}
		}
		
		if (servlet == null) {
			// The 404 status is recorded on the in-memory response before the IOException is
			// thrown.
			myResponse.setStatus(HttpServletResponse.SC_NOT_FOUND, "Redaction service not found");
			errored = true;
			throw new IOException("Connection failed:  Redaction service not initialised.");
		} else {
			myRequest.setHttpSession(session);
			myRequest.addParameter("op", "standalone_redaction");
			// Calls the superclass directly because this class's own setRequestProperty rejects
			// every key except "method".
			super.setRequestProperty("X-CId", "daejaredact");
			super.setRequestProperty("cl", "v");
			if (viewoneConfig != null) {
				// Each config entry becomes its own X-DocumentConfig header of the form key=value;
				// for example an entry zoom to 2 adds "zoom=2".
				for (Map.Entry<String, String> entry : viewoneConfig.entrySet()) {
					super.addRequestProperty("X-DocumentConfig", entry.getKey() + "=" + entry.getValue());
				}
			}
		}
	}
	
	@Override
	public void setRequestProperty(String key, String val) {
		// The key is compared case-insensitively, so "Method" and "METHOD" are also allowed, and
		// every other key throws IllegalArgumentException.
		if ("method".equals(jiUtil.toLowerCase(key))) {
			super.setRequestProperty(key, val);
		} else {
			throw new IllegalArgumentException("Request properties are not supported");
		}
	}
	
	@Override
	protected InputStream getInputStreamInternal() throws IOException { 
		// Reads the redaction output from offset 0, after the worker has written it to the
		// temporary file.
		InputStream outIn = redactionOutputTemp.getFile().createIndependentInputStream(0L, null);
		
		return outIn;
	}
	
	@Override
	public void disconnect() {
		super.disconnect();
		// Invalidates the stub session that carried the caller's attributes.
		if (session != null) {
			session.invalidate();
		}
		if (workerId != null) {
			try {
				workerId.expire();
			} catch (IOException e) {
				jiLogManager.handleException(viewonePlatformService.getParentId(), e);
			}
			try {
				redactionOutputTemp.getFile().delete(viewonePlatformService.getParentId());
			} catch (IOException e) {
				jiLogManager.handleException(viewonePlatformService.getParentId(), e);
			}
		}
	}
	
	private void waitForCompletion() {
		if (errored) {
			return;
		}
		// poll the worker state every 500 ms until it finishes or fails
		
		if (!completed) {
			// When the servlet returns no worker object, each pass asks the servlet for the state
			// instead, and a null answer counts as NOT_VALID.
			StandaloneRedactionWorkerThread worker = (StandaloneRedactionWorkerThread)servlet.getWorkerThread(workerId);
			
			ResourceHandler resourceHandler = null;
			try {
				resourceHandler = servlet.getResourceHandler();
			} catch (IOException e) {
				jiLogManager.handleException(viewonePlatformService.getParentId(), e);
			}
			
			boolean keepWaiting = true;
			while (keepWaiting) {
				WorkerState state = WorkerState.NOT_VALID;
				if (worker != null) {
					state = worker.getState();
				} else {
					state = servlet.getWorkerState(workerId);
					if (state == null) {
						state = WorkerState.NOT_VALID;
					}
				}
				
				// The three in-progress states keep the loop going, FINISHED and ERROR_OCCURRED
				// set the status, and any other state ends the loop without setting a status.
				switch (state) {
					case NOT_STARTED:
					case STARTED:
					case WAITING_FOR_DOCUMENT:
						break;
					
					case FINISHED:
						keepWaiting = false;
						myResponse.setStatus(HttpServletResponse.SC_OK, "Ok");
						if (resourceHandler != null) {
							UploadServletMetadata meta = redactionOutputTemp.getMetadata();
							if (meta != null) {
								String filename = jiURLUtils.encodeURLEscape(meta.getFilename());
								String contentType = meta.getContentType();
								
								myResponse.setContentType(contentType);
								myResponse.addHeader("Content-Disposition", "attachment; filename="+filename);
							}
							
							// A length that is unknown, failed to read or exceeds int range is
							// sent as -1; for example a 3,000,000,000 byte file is larger than
							// Integer.MAX_VALUE, so it gets -1.
							long length = -1;
							try {
								length = redactionOutputTemp.getFile().getLength(viewonePlatformService.getParentId());
							} catch (IOException e) {
								jiLogManager.handleException(viewonePlatformService.getParentId(), e);
							}
							if (length != -1 && length <= Integer.MAX_VALUE) {
								myResponse.setContentLength((int)length);
							} else {
								myResponse.setContentLength(-1);
							}
						}
						break;
					case ERROR_OCCURRED:
						// Stays empty unless the worker's metadata holds a message, such as the
						// "code: message" text set on failure.
						String statusMsg = "";
						keepWaiting = false;
						if (resourceHandler != null) {
							DocumentProcessingState errorState = resourceHandler.getMetaData(new DocumentProcessingMetadataKey(workerId), servlet);
							if (errorState != null) {
								statusMsg = errorState.getMessage();
							}
						}
						
						myResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, statusMsg);
						
						break;
					
					default:
						keepWaiting = false;
				}
				
				if (keepWaiting) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						jiLogManager.handleException(viewonePlatformService.getParentId(), e);
					}
				}
			}
			completed = true;
		}
	}
	
	private void redact() throws IOException {
		if (executed) {
			return;
		}
		// executed is set after checkUsable but before the work, so a failure part way through is
		// not retried by a later call.
		checkUsable();
		
		executed = true;
		
		try {
			StandaloneRedactionRequest request = new StandaloneRedactionRequest(servlet, myRequest, myResponse, viewonePlatformService, true);
			
			workerId =  servlet.initNewWorkerThreadId();
			
			// An unlicensed or trial BURN module is rejected before any work starts.
			LicenseInfo info = servlet.getLicense(request).getLicensedModuleInfo(Entitlement.Module.BURN);
			if (!info.isLicensed() || info.isTrial()) { 
				throw new jiInvalidClientRequestException(jiServerUtil.clientLocalize(1684, (String) null, servlet.getParentId()));
			}
			
			// Runs the worker synchronously in this thread instead of submitting it to the
			// servlet, writing its output into redactionOutputTemp.
			StandaloneRedactionWorkerThread.runInCurrentThread(servlet, request, workerId, redactionOutputTemp);
		} catch (jiInvalidClientRequestException e) {
			// Both handlers log the cause and report it to the caller as the same IOException
			// message.
			jiLogManager.handleException(viewonePlatformService.getParentId(), e);
			throw new IOException("Invalid redaction request");
		} catch (Exception e) {
			jiLogManager.handleException(viewonePlatformService.getParentId(), e);
			throw new IOException("Invalid redaction request");
		}
	}
	
	@Override
	protected void processRequest() throws IOException {
		if (executed) {
			return;
		}
		
		checkUsable();
		
		// connect must come first so that servlet, session and headers are in place before the
		// body is checked.
		connect();
		outputStreamClosed = true;
		// An empty request body gets a 500 status and no redaction runs.
		if (requestData.size() == 0) {
			myResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No redaction XML supplied");
			return;
		}
		
		redact();
		waitForCompletion();
	}
}
