/*
 * Contract for writing one resource: get the stream, write to it, then call finished to commit or
 * abort.
 */
package ji.streamer.cache;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputStreamProvider {
	public OutputStream get() throws IOException;
	public void finished(boolean aborted) throws IOException;
	public void setMimeType(String mimeType);
}
