/*
 * Adapts a ResourceHandler to ResourceWriter: a resource needs writing only when no resource is
 * available under its PageResourceKey, and each output stream reports to its provider whether the
 * write succeeded or was aborted.
 */
package ji.server.pdf.splitter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ji.logging.jiLogger;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.PageResourceKey;
import ji.streamer.cache.ResourceHandler;

import pdf.splitter.ResourceWriter;

/**
 * Supplies output streams for page resources through a ResourceHandler.
 */
public class WriterResourceHandler implements ResourceWriter {

	private final ResourceHandler resourceHandler;

	private final jiLogger logger;

	public WriterResourceHandler(ResourceHandler resourceHandler,
								 final jiLogger logger) {

		this.resourceHandler = resourceHandler;
		// The provider receives this forwarding wrapper rather than the caller's logger.
		this.logger = new jiLogger() {
			public void log(String message) {
				logger.log(message);
			}

			public void log(String message, Throwable throwable) {
				logger.log(message, throwable);
			}
		};
	}

	public boolean pageResourceNeedsWriting(String key) throws IOException {
		return !resourceHandler.hasResourceAvailable(new PageResourceKey(key));
	}

	public OutputStream getPageResourceOutputStream(String key) throws IOException {
		final OutputStreamProvider provider = resourceHandler.getOutputStreamProvider(new PageResourceKey(key), logger);
		OutputStream out = null;
		try {
			out = provider.get();
			if (out == null) return null;
			out = new FilterOutputStream(out) {
				boolean closedAlready;

				// finished(false) is called once, even if close is repeated or the underlying
				// close throws.
				public synchronized void close() throws IOException {
					try {
						super.close();
					}
					finally {
						if (!closedAlready)
							provider.finished(false);
						closedAlready = true;
					}
				}
			};
			return out;
		}
		finally {
			// Also runs after a null from get and after an exception from it, so the provider is
			// always told that an unfinished write was aborted.
			if (out == null) {//something went wrong, abort write
				provider.finished(true);
			}
		}
	}
}
