package pdf.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;

/**
 * Random access storage that can make further storages of its kind and independent readers of
 * its content.
 */
public interface RandomAccessChildProvider extends RandomAccess
{
    /**
     * @return a new storage next to this one.
     * @throws IOException the storage could not be made.
     */
    RandomAccessChild createChild() throws IOException;

    /**
     * @return the lock that writers of this storage share.
     * @throws IOException the lock is not available.
     */
    Lock getWriteLock() throws IOException;

    /**
     * @param start first byte.
     * @param end the length of the range to read.
     * @return a stream over the range that does not move the position of this storage.
     * @throws IOException the stream could not be opened.
     */
    InputStream createIndependentInputStream(long start, long end) throws IOException;

    /**
     * @return the current position.
     * @throws IOException the position could not be read.
     */
    long getFilePointer() throws IOException;

    /**
     * @return the next line, or null at the end.
     * @throws IOException the line could not be read.
     */
    String readLine() throws IOException;

    /**
     * Position and file pointer are the same here, so implementers supply only getFilePointer.
     */
    @Override
    default long getPosition() throws IOException
    {
        return getFilePointer();
    }
}
