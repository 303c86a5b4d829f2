/*
 * Writes one cached resource to a temporary file. When told it is done, it either discards the
 * file or renames it into place, and then reports to the owning handler. get may be called only
 * once, and finished then closes out the write. waitForCompletion lets another thread block until
 * finished has run.
 */
package com.ibm.dv.server.cache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.ListIterator;

import ji.logging.jiLogger;
import ji.streamer.cache.Encoding;
import ji.streamer.cache.OutputStreamProvider;
import ji.streamer.cache.ResourceKey;

class FileOutputStreamProvider implements OutputStreamProvider {

	private final File tempFile;
	private FileResourceHandler resourceHandler;
	private String mimeType;
	private boolean outputCreated;
	private final List<Encoding> encodings;
	private ResourceKey resKey;
	private final jiLogger logger;
	private boolean finished;

	FileOutputStreamProvider(File tempFile, ResourceKey resKey, FileResourceHandler resourceHandler, jiLogger logger2) {
		this.logger = logger2;
		this.tempFile = tempFile;
		this.resKey = resKey;
		this.encodings = resKey.getEncodings();
		this.resourceHandler = resourceHandler;
	}

	public synchronized OutputStream get() throws IOException {
		if (outputCreated) {
			throw new IOException("Cannot get output stream multiple times");
		}
		outputCreated = true;
		OutputStream out = new FileOutputStream(tempFile);
		// Wraps from the last encoding to the first, so the first listed encoding is outermost.
		// For [A, B] the result is A(B(file)), and written bytes pass through A, then B, then into
		// the file.
		ListIterator<Encoding> iterator = encodings.listIterator(encodings
				.size());
		while (iterator.hasPrevious()) {
			Encoding encoding = iterator.previous();
			out = encoding.encodingOutputStream(out);
		}
		return new BufferedOutputStream(out);
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	private synchronized void finished() { 
		finished = true;
		 notifyAll();
	}
	
	/**
	 * Waits in one-second slices. If a second or more has passed and get was never called, it
	 * throws, because nothing would ever finish the write. An interrupt is logged and ends the
	 * wait early.
	 */
	synchronized void waitForCompletion() { 
		try {
			long startTime = System.currentTimeMillis();
			while (! finished) { 
				wait(1000);
				if ( (System.currentTimeMillis() - startTime) >= 1000 && (!outputCreated && !finished) ) { 
					throw new IllegalStateException("Can't wait for completion of a stream that was never created");
				}
			}
		} catch ( InterruptedException t ) { 
			logger.log("", t);
		}
	}

	String getMimeType() {
		return mimeType;
	}

	public void finished(boolean cancelled) throws IOException {
		if ( finished ) { 
			throw new IllegalStateException("Cannot call finished twice on file resource handler.");
		}
		try { 
			if (cancelled) {
				tempFile.delete();
			} else {
				// The final file sits beside the temporary one and is named from the resource key.
				File outputFile = new File(tempFile.getParentFile(), FileResourceHandler.getFilenameOnly(resKey));
				FileResourceHandler.renameOnAssumptionIfItFails(tempFile, outputFile, false, false);
			}
		} finally {
			// The nested finally blocks make the handler notification and the wake-up of waiters
			// run even when deleting or renaming throws.
			try { 
				resourceHandler.finishedWriting(resKey, mimeType);
			} finally { 
				finished();			
			}
		}
	}
}
