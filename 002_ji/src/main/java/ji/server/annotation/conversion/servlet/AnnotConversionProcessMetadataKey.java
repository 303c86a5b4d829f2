/*
 * Typed key for one worker's DocumentProcessingState; the worker thread writes it and the servlet
 * reads it, each building a key from the same WorkerThreadId.
 */
package ji.server.annotation.conversion.servlet;

import com.ibm.dv.server.docbuilder.ProcessingMetadataKey;

import ji.streamer.cache.DocumentProcessingState;
import ji.streamer.servlet.WorkerThreadId;

public class AnnotConversionProcessMetadataKey extends ProcessingMetadataKey<DocumentProcessingState> {
	private static final long serialVersionUID = 1L;
	
	public AnnotConversionProcessMetadataKey(WorkerThreadId id) {
		super(id);
	}

}
