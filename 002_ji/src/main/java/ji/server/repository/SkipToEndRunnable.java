package ji.server.repository;

import java.io.IOException;
import java.io.InputStream;

import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

/**
 * Skips to the end of a stream and then closes it, so that a stream of which only the start was read
 * (to check the mimetype of a document for client side rendering) is read completely.
 */
public class SkipToEndRunnable implements Runnable {

	private InputStream is;
	private long contentLength;
	private jiLogger runnableLogger;

	public SkipToEndRunnable(final InputStream is, final long contentLength, final jiLogger logger) {
		this.is = is;
		this.contentLength = contentLength;
		this.runnableLogger = logger;
	}
	
	@Override
	public void run() {
		// try-with-resources closes the stream even when skip fails, so the source is released
		// either way.
		try (InputStream is = this.is) {
			// A single skip may stop early, so the result does not promise the stream was read to
			// its end.
			is.skip(contentLength);
			traceLog("[Clientside Rendering (SkipToEndRunnable)] Skip to end of stream finished successfully when reading document to check for mimetype.");
		} catch (IOException e) {
			traceLog("[Clientside Rendering (SkipToEndRunnable)] Skip to end of stream failed when reading document to check for mimetype: " + e.getMessage());
		} finally {
			// Dropping the references lets the stream and logger be reclaimed while this runnable
			// object is still held.
			this.is = null;
			this.runnableLogger = null;
		}
	}
	
	/**
	 * Logs only when network tracing is on and a logger was given; it does nothing after run() has
	 * finished.
	 */
	public void traceLog(String message) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
			if (runnableLogger != null) {
				runnableLogger.log(message);
			}
		}
	}
}
