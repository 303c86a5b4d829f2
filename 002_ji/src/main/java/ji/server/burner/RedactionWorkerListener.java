/*
 * Callback contract a redaction worker uses to report progress, success, failure and required user
 * input. It also exposes its thread id and routes exceptions to a servlet-level handler.
 */
package ji.server.burner;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import ji.streamer.client.jiViewONERequest;
import ji.streamer.servlet.WorkerThreadId;
import ji.util.jiException;

public interface RedactionWorkerListener {
	
	void burnUpdate(jiBurnerEvent event);
	
	void setCompletedSuccessfully() throws IOException;
	
	void setCompletedFailure(int errorCode, String errorMsg) throws IOException;
	
	void logToClient(String message);

	WorkerThreadId getThreadId();

	boolean sendInputRequired(Exception e) throws IOException;

	boolean handleException(HttpServletResponse res, jiViewONERequest info, jiException e) throws IOException;
}
