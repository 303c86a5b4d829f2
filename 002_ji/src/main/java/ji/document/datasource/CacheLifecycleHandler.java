package ji.document.datasource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import ji.nio.ByteBufferProvider;

/**
 * Interface for common behaviour required by ByteBufferLocalSource classes.
 * Mostly they care about deleting an origin file location where the local copy
 * was derived from, replacing the contents of a ByteBufferProvider's data,
 * or disposing of a ByteBufferProvider altogether.
 *
 */
public interface CacheLifecycleHandler extends Closeable {

    /**
     * Delete the origin of the document represented by the source.
     * @throws IOException if the origin cannot be removed.
     */
    public void deleteOrigin() throws IOException;
    
    /**
     * Replace the bytes of the ByteBufferProvider with a new array of bytes
     */
    public void replaceContents(InputStream stream, Boolean useGZip, String newMimetype) throws IOException;
    
    /**
     * Get the underlying ByteBufferProvider that this handler is managing
     */
    public ByteBufferProvider getByteBufferProvider();
    
    /**
     * Query the original source of the data held in the ByteBufferProvider.
     */
    public String getOriginalSource();

    /**
     * Flush any pending changes.
     */
    public void flush() throws IOException;
}
