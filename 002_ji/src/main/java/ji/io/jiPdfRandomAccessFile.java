/*
 * Implements jiRandomAccessExtended over a java.io.RandomAccessFile opened read-only or
 * read-write, and passes seeks, reads and writes straight through to it. A writable file carries a
 * ReentrantLock returned by getWriteLock; a read-only file returns null there. Whether that lock
 * exists also decides if the length is cached. Independent streams and random-access copies reopen
 * the same filename, so each has its own file pointer and leaves this instance's position alone.
 */
package ji.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class jiPdfRandomAccessFile implements jiRandomAccessExtended {
    private final RandomAccessFile raf;
    private final String filename;
    /**
     * Non-null exactly when the file was opened writable; length() and the factory methods use
     * this to tell the two modes apart.
     */
    private final Lock writeLock;
    private Long length;

    public jiPdfRandomAccessFile(String filename, boolean writeable) throws IOException {
        this.filename = filename;
        if(writeable) {
            writeLock = new ReentrantLock();
        } else {
            writeLock = null;
        }
        raf = new RandomAccessFile(this.filename, writeable ? "rw" : "r");
    }

    @Override
    public void seek(long pos) throws IOException {
        raf.seek(pos);
    }

    @Override
    public long length() throws IOException {
        // A read-only file keeps its size, so its length is read once and cached. A writable file
        // is asked every time because writes may extend it.
        if(length!=null) {
            return length;
        }
        if(writeLock==null) {
            return (length=raf.length());
        }
        return raf.length();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return raf.read(buffer);
    }
    @Override
    public int read() throws IOException {
        return raf.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        return raf.read(buffer,offset,len);
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }

    @Override
    public void write(int b) throws IOException {
        raf.write(b);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        raf.write(bytes,offset,length);
    }

    @Override
    public long getFilePointer() throws IOException {
        return raf.getFilePointer();
    }

    @Override
    public Lock getWriteLock() throws IOException {
        return writeLock;
    }

    @Override
    public InputStream createIndependentInputStream(long offset, Long length) throws IOException {
        // With no length the stream covers the file from the offset to its end.
        if(length==null) {
            // A separate FileInputStream moved to the offset through its channel; reading it does
            // not move raf's pointer.
            FileInputStream in = new FileInputStream(filename);
            in.getChannel().position(offset);
            return in;
        } else {
            // Bounded window from offset to offset+length through a fresh instance in the same
            // mode; e.g. offset 100 and length 50 give an end of 150.
            return new jiIndexedInputStreamWrapper(new jiPdfRandomAccessFile(filename,writeLock!=null), offset, offset + length, false);
        }
    }

    @Override
    public jiRandomAccessExtended createIndependentRandomAccess() throws IOException {
        // A new instance has its own file pointer, so seeks on the copy never move this one.
        return new jiPdfRandomAccessFile(filename,writeLock!=null);
    }
}
