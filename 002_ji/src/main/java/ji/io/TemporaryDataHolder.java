package ji.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Runnable, so the cache handler can schedule it; it is also closable and can be reopened.
 */
public interface TemporaryDataHolder extends Runnable,Closeable {

    void delete()throws IOException;

    long getLength()throws IOException;

    /**
     * Writes the buffer's content from its current position at the given file offset.
     */
    void writeChunk(ByteBuffer memory, long offset) throws IOException;

    ByteBuffer getAllData() throws IOException;

    boolean isEmpty();

    void replaceContents(InputStream in) throws IOException;

    ByteBuffer getBufferForByte(long location) throws IOException;

    void flush()throws IOException;

    boolean isClosed();

    void reopen() throws IOException;
}
