/*
 * Holds the logger and the progress listener that the PDF creators share, and logs only when a
 * logger was supplied.
 */
package ji.filter.output;

import ji.document.DocumentProgressListener;
import ji.logging.jiLogger;

public class AbstractPDFCreator {
	protected final jiLogger logger;
	/**
	 * Not final, so a caller can swap the listener through the setter between conversions.
	 * Subclasses call it without a null check, so it must be set before converting.
	 */
	protected DocumentProgressListener progressListener;

	public AbstractPDFCreator(jiLogger logger,
			DocumentProgressListener progressListener) {
		this.logger = logger;
		this.progressListener = progressListener;

	}

	/**
	 * A null logger makes logging a no-op instead of an error.
	 */
	protected void log(String message) {
		if (logger != null) {
			logger.log(message);
		}
	}

	protected void log(String message, Throwable t) {
		if (logger != null) {
			logger.log(message, t);
		}
	}

	public void setDocumentProgressListener(
			DocumentProgressListener documentProgressListener) {
		this.progressListener = documentProgressListener;
	}
}
