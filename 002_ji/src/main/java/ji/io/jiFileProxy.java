/*
 * Stands in for a jiFile described by a path, a write flag, a cache flag, a cache size and a
 * parent id. It builds the real object through jiFileFactory only when a method first needs it.
 * Each interface method forwards through get, which creates the object on demand and keeps it for
 * all later calls. Delete, close, reopen, temporarilyClose and seek to zero create nothing while
 * no real object exists, so closing an unused proxy builds nothing.
 */
package ji.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;

import ji.document.datasource.LocalDocumentSource;

/**
 * Creates the underlying file lazily on first use.
 */
public class jiFileProxy implements jiFile {
    /**
     * Null until the first call that needs the real file; get only assigns it while it is null, so
     * it is never replaced.
     */
    private jiFile proxy;
    private final String filename;
    private final String parentId;
    /**
     * Passed by position as the factory's create argument.
     */
    private final boolean forWrite;
    private final boolean fileBuffered;
    private final int bufferSize;

    /**
     * Only stores the settings and opens nothing, so any failure from the factory surfaces on
     * first use rather than here.
     */
    public jiFileProxy(String path, boolean write, boolean cache, int defaultCacheSize, String parentId) {
        this.filename = path;
        this.parentId = parentId;
        this.forWrite = write;
        this.fileBuffered = cache;
        this.bufferSize = defaultCacheSize;
    }

    private jiFile get() {
        if (proxy == null) {
            try {
                // Uses the five-argument path overload of jiFileFactory.
                proxy = jiFileFactory.get().createInstance(filename, forWrite, fileBuffered, bufferSize, parentId);
            } catch (Exception e) {
                // Wrapping turns creation failures into unchecked exceptions, even in methods that
                // declare IOException. Because proxy stays null, a later call tries creation
                // again.
                throw new RuntimeException(e);
            }
        }
        return proxy;
    }

    /**
     * delete, close, reopen and temporarilyClose do nothing before first use, nor does seek to
     * position zero, instead of creating the file just to act on it.
     */
    @Override
    public void delete(String file) throws IOException {
        if (proxy != null) {
            get().delete(file);
        }
    }

    @Override
    public void setEncryptedTempState(boolean b) {
        get().setEncryptedTempState(b);
    }

    @Override
    public void seek(long position) throws IOException {
        if (proxy != null || position != 0) {
            get().seek(position);
        }
    }

    @Override
    public long length() throws IOException {
        // Length, like the other queries below, forces creation, since there is no stored answer
        // for an unopened file.
        return get().length();
    }

    @Override
    public boolean isWriteable() {
        return get().isWriteable();
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return get().read(bytes);
    }

    @Override
    public void flush() throws IOException {
        get().flush();
    }

    @Override
    public String getFilename() {
        return get().getFilename();
    }

    @Override
    public int read() throws IOException {
        return get().read();
    }

    @Override
    public int read(byte[] bytes, int offset, int len) throws IOException {
        return get().read(bytes, offset, len);
    }

    @Override
    public void write(byte[] line) throws IOException {
        get().write(line);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        get().write(bytes, offset, length);
    }

    @Override
    public void write(int[] ints) throws IOException {
        get().write(ints);
    }

    @Override
    public void write(int[] ints, int offset, int length) throws IOException {
        get().write(ints, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (proxy != null) {
            get().close();
        }
    }

    @Override
    public void write(long[] longs) throws IOException {
        get().write(longs);
    }

    @Override
    public void writeByte(byte b) throws IOException {
        get().writeByte(b);
    }

    @Override
    public void writeInt(int i) throws IOException {
        get().writeInt(i);
    }

    @Override
    public boolean eof() throws IOException {
        return get().eof();
    }

    @Override
    public long getFilePointer() throws IOException {
        return get().getFilePointer();
    }

    @Override
    public void writeLong(long l) throws IOException {
        get().writeLong(l);
    }

    @Override
    public long getLengthExcludingExtension() throws IOException {
        return get().getLengthExcludingExtension();
    }

    @Override
    public void writeShort(int i) throws IOException {
        get().writeShort(i);
    }

    @Override
    public long getMaxFilePointer() {
        return get().getMaxFilePointer();
    }

    @Override
    public void write(short[] shorts, int offset, int length) throws IOException {
        get().write(shorts, offset, length);
    }

    @Override
    public String getParentId() {
        return get().getParentId();
    }

    @Override
    public boolean isExtended() {
        return get().isExtended();
    }

    @Override
    public boolean isOpen() {
        // Unlike close and reopen, isOpen is not guarded, so asking whether an untouched proxy is
        // open creates the file first.
        return get().isOpen();
    }

    @Override
    public boolean isTemporarilyClosed() {
        return get().isTemporarilyClosed();
    }

    @Override
    public int read(int[] ints) throws IOException {
        return get().read(ints);
    }

    @Override
    public int read(int[] ints, int offset, int length) throws IOException {
        return get().read(ints, offset, length);
    }

    @Override
    public int read(long[] longs) throws IOException {
        return get().read(longs);
    }

    @Override
    public int read(long[] longs, int offset, int length) throws IOException {
        return get().read(longs, offset, length);
    }

    @Override
    public byte readByte() throws IOException {
        return get().readByte();
    }

    @Override
    public int readInt() throws IOException {
        return get().readInt();
    }

    @Override
    public String readLine() throws IOException {
        return get().readLine();
    }

    @Override
    public String readLineASCII() throws IOException {
        return get().readLineASCII();
    }

    @Override
    public String readLineASCII(int hKey) throws IOException {
        return get().readLineASCII(hKey);
    }

    @Override
    public long readLong() throws IOException {
        return get().readLong();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return get().readUnsignedByte();
    }

    /**
     * Not guarded by the null check, so calling it before first use creates the file and then
     * releases it.
     */
    @Override
    public void releaseResources() {
        get().releaseResources();
    }

    @Override
    public void reopen() {
        if (proxy != null) {
            get().reopen();
        }
    }

    @Override
    public void seekEnd() throws IOException {
        get().seekEnd();
    }

    @Override
    public void setRead(boolean b) {
        get().setRead(b);
    }

    @Override
    public void skip(int i) throws IOException {
        get().skip(i);
    }

    @Override
    public void temporarilyClose() {
        if (proxy != null) {
            get().temporarilyClose();
        }
    }

    @Override
    public short readShort() throws IOException {
        return get().readShort();
    }

    @Override
    public int read(short[] shorts, int offset, int length) throws IOException {
        return get().read(shorts, offset, length);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return get().skipBytes(n);
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return get().readUnsignedShort();
    }

    @Override
    public int readByteAsInt() throws IOException {
        return get().readByteAsInt();
    }

    @Override
    public jiFileRead readOnlyCopy() throws IOException {
        return get().readOnlyCopy();
    }

    @Override
    public boolean exists(String file) {
        // The argument goes to the real object, but the check still creates this proxy's own file
        // first.
        return get().exists(file);
    }

    @Override
    public long getLength(String file) throws IOException {
        return get().getLength(file);
    }

    @Override
    public String getUniqueIdentifier() {
        // Identity comes from the real file, so reading it forces creation.
        return get().getUniqueIdentifier();
    }

    @Override
    public void showCheckSum(String additionalInfo, String origin) throws IOException {
        get().showCheckSum(additionalInfo, origin);
    }

    @Override
    public LocalDocumentSource getDocumentSource() {
        return get().getDocumentSource();
    }

    @Override
    public String getLoggingName() {
        return get().getLoggingName();
    }

    @Override
    public jiRandomAccessExtended createIndependentRandomAccess() throws IOException {
        return get().createIndependentRandomAccess();
    }

    @Override
    public void write(int i) throws IOException {
        get().write(i);
    }

    @Override
    public Lock getWriteLock() throws IOException {
        // Returns the real file's lock, creating the file if needed; the proxy has no lock of its
        // own.
        return get().getWriteLock();
    }

    @Override
    public InputStream createIndependentInputStream(long maxReadOffset, Long relativeMaxPosition) throws IOException {
        // Streams and random accesses come from the real file, and the proxy plays no further part
        // in them.
        return get().createIndependentInputStream(maxReadOffset, relativeMaxPosition);
    }
}
