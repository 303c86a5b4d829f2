/*
 * A typed processing-metadata key for DocumentProcessingState, bound to a worker thread id handed
 * straight to the parent constructor.
 */
package ji.streamer.cache;

import com.ibm.dv.server.docbuilder.ProcessingMetadataKey;

import ji.streamer.servlet.WorkerThreadId;

public class DocumentProcessingMetadataKey extends ProcessingMetadataKey<DocumentProcessingState> {

	private static final long serialVersionUID = 1L;
	
	public DocumentProcessingMetadataKey(WorkerThreadId threadId) {
		super(threadId);
	}

}
