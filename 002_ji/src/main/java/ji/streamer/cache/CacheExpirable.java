/*
 * Declares the use flag, last-access time, byte size and timestamp refresh that cached objects
 * expose.
 */
package ji.streamer.cache;

import java.io.IOException;

public interface CacheExpirable {
	
	public boolean isInUse();

	public long getLastAccessed() throws IOException;

	public Long getByteSize() throws IOException;
	
	public void updateTimestamp() throws IOException;
}
