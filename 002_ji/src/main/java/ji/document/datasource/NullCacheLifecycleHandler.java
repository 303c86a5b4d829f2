package ji.document.datasource;

import java.io.IOException;
import java.io.InputStream;

import ji.nio.ByteBufferProvider;

/**
 * A lifecycle handler whose lifecycle operations deliberately do nothing; it
 * only hands out the original source and the byte buffer provider.
 */
public class NullCacheLifecycleHandler implements ji.document.datasource.CacheLifecycleHandler {
	/**
	 * Lifecycle operations do nothing here, so this source's origin is never flushed, replaced or
	 * deleted.
	 */
	private final String originalSource;
	private final ByteBufferProvider bbp;
	
	public NullCacheLifecycleHandler(String originalSource, ByteBufferProvider bbp) {
		this.bbp = bbp;
		this.originalSource = originalSource;
	}
	
	@Override
	public void close() throws IOException {
		// Deliberately no-op
	}

	@Override
	public void deleteOrigin() throws IOException {
		// Deliberately no-op
	}

	@Override
	public void flush() throws IOException {
		// Deliberately no-op
	}

	@Override
	public void replaceContents(InputStream in, Boolean deleteOld,
			String context) throws IOException {
		// Deliberately no-op
	}

	@Override
	public String getOriginalSource() {
		return originalSource;
	}

	@Override
	public ByteBufferProvider getByteBufferProvider() {
		return bbp;
	}
}
