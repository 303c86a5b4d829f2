/*
 * Presents a writable file view over the byte buffer inherited from jiFileReadOnlyByteBuffer. Each
 * typed write is encoded to bytes and handed to the inherited helper in one call. Int, long and
 * short arrays are packed most significant byte first, and the single-value writers wrap their
 * argument in a one-element array and reuse the array paths. Flushing and origin deletion go to
 * the inherited cache handler, and close flushes before the superclass closes.
 */
package ji.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ji.document.datasource.CacheLifecycleHandler;

public abstract class jiFileByteBuffer extends jiFileReadOnlyByteBuffer implements jiFile {
    /**
     * One lock per instance, handed out by getWriteLock; no method in this class acquires it, so
     * callers that coordinate writes must lock it themselves.
     */
    Lock lock = new ReentrantLock();

    public jiFileByteBuffer(String filename, boolean read, CacheLifecycleHandler cacheHandler) {
        super(filename, read, cacheHandler, true);
    }

    /**
     * Read mode is fixed for this buffer, so the flag is ignored.
     */
    @Override
    public void setRead(boolean b) {
        // do nothing
    }

    @Override
    public void setEncryptedTempState(boolean encryptedTemp) {
        // Only a request to turn encryption on is rejected; false is accepted and changes nothing.
        if (encryptedTemp) {
            throw new UnsupportedOperationException("Cannot change encryption state in " + getClass().getSimpleName());
        }
    }

    @Override
    public boolean isWriteable() {
        return true;
    }

    @Override
    public void flush() throws IOException {
        cacheHandler.flush();
    }

    @Override
    public void close() throws IOException {
        // Flushing the cache handler before the superclass closes lets pending data reach the
        // cache while it is still open.
        flush();
        super.close();
    }

    @Override
    public String getFilename() {
        // Always throws, so no caller can use the name of this buffer for logging or
        // identification.
        throw new UnsupportedOperationException("No file name in " + getClass().getSimpleName());
    }

    @Override
    public void write(byte[] line) throws IOException {
        // A null array is skipped rather than passed on.
        if (line != null) {
            write(line, 0, line.length);
        }
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        helper.write(bytes, offset, length);
    }

    @Override
    public void write(int[] ints) throws IOException {
        if (ints != null) {
            write(ints, 0, ints.length);
        }
    }

    @Override
    public void write(int[] ints, int offset, int length) throws IOException {
        // The element count is capped at the array length, and each int becomes four bytes, most
        // significant first: 258 is written as 0, 0, 1, 2.
        int total = Math.min(length, ints.length);
        byte[] b = new byte[4 * total];
        int i = 0;
        for (int j = 0; j < total; j++) {
            int k = ints[j + offset];
            b[i++] = (byte) (k >> 24);
            b[i++] = (byte) ((k >> 16) & 255);
            b[i++] = (byte) ((k >> 8) & 255);
            b[i++] = (byte) (k & 255);
        }
        helper.write(b, 0, b.length);
    }

    @Override
    public void write(long[] longs) throws IOException {
        if (longs != null) {
            write(longs, 0, longs.length);
        }
    }

    public void write(long[] longs, int offset, int length) throws IOException {
        // The same big-endian packing with eight bytes per long: 1L becomes seven zero bytes
        // followed by 1.
        int total = Math.min(length, longs.length);
        byte[] b = new byte[8 * total];
        int i = 0;
        for (int j = 0; j < total; j++) {
            long l = longs[j + offset];
            b[i++] = (byte) (l >> 56);
            b[i++] = (byte) ((l >> 48) & 255);
            b[i++] = (byte) ((l >> 40) & 255);
            b[i++] = (byte) ((l >> 32) & 255);
            b[i++] = (byte) ((l >> 24) & 255);
            b[i++] = (byte) ((l >> 16) & 255);
            b[i++] = (byte) ((l >> 8) & 255);
            b[i++] = (byte) (l & 255);
        }
        helper.write(b, 0, b.length);
    }

    public void write(short[] shorts) throws IOException {
        if (shorts != null) {
            write(shorts, 0, shorts.length);
        }
    }

    @Override
    public void write(short[] shorts, int offset, int length) throws IOException {
        int total = Math.min(length, shorts.length);
        byte[] b = new byte[2 * total];
        int i = 0;
        for (int j = 0; j < total; j++) {
            // The short is sign-extended into a long, but only its low 16 bits reach the output:
            // -2 is written as 255, 254.
            long l = shorts[j + offset];
            b[i++] = (byte) (l >> 8);
            b[i++] = (byte) (l & 255);
        }
        helper.write(b, 0, b.length);
    }

    @Override
    public void writeByte(byte b) throws IOException {
        // Single values reuse the array writers, so they share their byte order and their single
        // helper call.
        write(new byte[]{b}, 0, 1);
    }

    @Override
    public void writeInt(int i) throws IOException {
        write(new int[]{i}, 0, 1);
    }

    @Override
    public void writeLong(long l) throws IOException {
        write(new long[]{l}, 0, 1);
    }

    @Override
    public void writeShort(int i) throws IOException {
        write(new short[]{(short) i}, 0, 1);
    }

    @Override
    public void delete(String filenameToDelete) throws IOException {
        // The argument is ignored; deletion always targets the origin held by the cache handler.
        cacheHandler.deleteOrigin();
    }

    @Override
    public void write(int i) throws IOException {
        // Only the low eight bits of the int are written: 257 writes the byte 1.
        writeByte((byte) i);
    }

    @Override
    public Lock getWriteLock() throws IOException {
        return lock;
    }

    @Override
    public InputStream createIndependentInputStream(long maxReadOffset, Long relativeMaxPosition) throws IOException {
        // Independent streams and random access come from the helper; they do not use this
        // object's lock.
        return helper.createIndependentInputStream(maxReadOffset, relativeMaxPosition);
    }

    @Override
    public jiRandomAccessExtended createIndependentRandomAccess() throws IOException {
        return helper.createIndependentRandomAccess();
    }
}
