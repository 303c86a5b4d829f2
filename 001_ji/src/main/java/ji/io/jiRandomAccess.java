package ji.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Analogous to java.io.RandomAccessFile, with support for creating independent
 * random access views and input streams over the same data.
 */
public interface jiRandomAccess extends Closeable
{
    /**
     * Moves the position used by the following read calls.
     */
    void seek(long pos) throws IOException;

    long length() throws IOException;

    int read(byte[] data) throws IOException;

    int read() throws IOException;

    int read(byte[] data, int pos, int len) throws IOException;

    /**
     * The new view shares the data but keeps its own position, so seeking one does not move the
     * other.
     */
    jiRandomAccess createIndependentRandomAccess() throws IOException;

    /**
     * len may be null, unlike pos, since it is a boxed Long.
     */
    InputStream createIndependentInputStream(long pos, Long len) throws IOException;
}
