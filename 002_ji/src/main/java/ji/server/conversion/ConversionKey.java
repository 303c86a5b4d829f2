/*
 * Keys conversion metadata by worker thread id; createChild ignores the hash and returns this key,
 * so child lookups share the parent's ConversionState.
 */
package ji.server.conversion;

import com.ibm.dv.server.docbuilder.ProcessingMetadataKey;

import ji.streamer.cache.ResourceHandlerHash;
import ji.streamer.servlet.WorkerThreadId;

public class ConversionKey extends ProcessingMetadataKey<ConversionState> {
	private static final long serialVersionUID = 1L;

	public ConversionKey(WorkerThreadId id) {
		super(id);
	}

	@Override
	public ConversionKey createChild(ResourceHandlerHash hash) {
		return this;
	}
}
