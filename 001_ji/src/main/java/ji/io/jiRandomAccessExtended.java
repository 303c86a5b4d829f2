/*
 * Adds writing, a file pointer query and a write lock to the read contract, and independent views
 * keep these write abilities.
 */
package ji.io;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

public interface jiRandomAccessExtended extends jiRandomAccess
{
    @Override
    void close() throws IOException;

    void write(int val) throws IOException;

    void write(byte[] data, int pos, int len) throws IOException;

    long getFilePointer() throws IOException;

    Lock getWriteLock() throws IOException;

    @Override
    jiRandomAccessExtended createIndependentRandomAccess() throws IOException;
}
