/*
 * Presents a ByteBufferProvider as both an InputStream and a jiRandomAccessExtended, tracking one
 * absolute position into the provider. An optional window, given as a start and a length, limits
 * reads and writes and makes seek, getFilePointer and length relative to the window start. Writing
 * needs the provider's write lock, which is fetched only when the stream is built as read-write;
 * otherwise the write methods throw. When encrypt is set, bytes pass through EncryptionUtils on
 * both read and write, in chunks of at most 10 KiB.
 */
package ji.document.datasource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;

import ji.io.jiRandomAccessExtended;
import ji.nio.ByteBufferProvider;
import ji.secure.EncryptionUtils;

/**
 * Class that allows a ByteBufferProvider to be used
 * like other forms of jiRandomAccessExtended.
 */
public class ByteBufferRandomAccessStreamHelper extends InputStream implements jiRandomAccessExtended {

    private final ByteBufferProvider provider;
    private final boolean encrypt;

    /**
     * Exclusive end of the window as an absolute offset; for start 10 and length 5 it is 15, and
     * null means no window.
     */
    private final Long fakeLastPosition;
    private final Long fakeStart;
    private final Long fakeLength;

    /**
     * Absolute offset into the provider, even when a window is set.
     */
    private long overallPos;

    private final Lock writeLock;

    /**
     * Set by close(), cleared by reopen().
     */
    private boolean closed = false;

    /**
     * A null length makes the stream unbounded, so startPos only moves the first read, and seek
     * and close then work from 0.
     */
    public ByteBufferRandomAccessStreamHelper(ByteBufferProvider provider,
            long startPos, Long length, boolean readwrite, boolean encrypt) {
        if (readwrite) {
            // Holding a non-null lock is what marks the stream as writable.
            writeLock = provider.getWriteLock();
        } else {
            writeLock = null;
        }
        this.overallPos = startPos;
        this.fakeLength = length;
        this.encrypt = encrypt;

        if (length == null) {
            this.fakeLastPosition = null;
            this.fakeStart = null;
        } else {
            this.fakeLastPosition = startPos + length;
            this.fakeStart = startPos;
        }

        this.provider = provider;
    }

    public ByteBufferRandomAccessStreamHelper(ByteBufferProvider provider, boolean readwrite, boolean encrypt) {
        this(provider, 0, null, readwrite, encrypt);
    }

    public boolean isWritable() {
        return writeLock != null;
    }

    @Override
    public void close() {
        closed = true;
        // Closing rewinds to the window start, so a stream reopened with reopen() reads from the
        // beginning again.
        if (fakeStart != null) {
            overallPos = fakeStart;
        } else {
            overallPos = 0;
        }
    }

    public void reopen() {
        closed = false;
    }

    @Override
    public void seek(long newPos) throws IOException {
        if (fakeStart != null) {
            // Positions are window-relative: with a window starting at 100, seek(5) moves to
            // absolute offset 105.
            overallPos = fakeStart + newPos;
        } else {
            overallPos = newPos;
        }
    }

    @Override
    public int read() throws IOException {
        ByteBuffer bb = provider.getBufferForByte(overallPos);
        overallPos++;
        // An exhausted or missing buffer means end of data.
        if (bb == null || (bb != null && !bb.hasRemaining())) {
            return -1;
        } else {
            if (fakeLastPosition != null) {
                // The position has already been advanced, so the check is against the next
                // position. With start 10 and length 2 (end 12), bytes 10 and 11 are returned and
                // the third call sees 13 > 12 and returns -1.
                if (overallPos > fakeLastPosition) {
                    return -1;
                }
            }
            // Masking turns the signed byte into the 0 to 255 range that InputStream.read()
            // requires.
            int i = ((int) bb.get()) & 0x000000FF;
            if (encrypt) {
                return EncryptionUtils.obfuscateByte(i);
            } else {
                return i;
            }
        }
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        if (b == null || b.length < len) {
            throw new UnsupportedOperationException("Invalid array for read operation.");
        }
        // chunk if necessary
        len = Math.min(len, b.length - off);
        int amountRead = 0;
        byte[] encryptBytes = null;
        if (encrypt) {
            encryptBytes = new byte[ 10 * 1024];
        }

        do {
            ByteBuffer bb = provider.getBufferForByte(overallPos);
            if (bb == null) {
                break;
            }

            // Each pass copies no more than the current buffer holds, and when encrypt is set no
            // more than the 10 KiB scratch array.
            int amount = Math.min(len, bb.remaining());
            if (encrypt) {
                amount = Math.min(amount, encryptBytes.length);
            }
            if (fakeLastPosition != null) {
                if (overallPos >= fakeLastPosition) {
                    break;
                }
                // Trims the last pass to the window end: at absolute position 95 with an end of
                // 100 and 20 bytes asked for, only 5 are read.
                if (overallPos + amount > fakeLastPosition) {
                    amount = (int) Math.min(fakeLastPosition - overallPos, amount);
                }
            }
            if (amount <= 0) {
                break;
            }
            if (encrypt) {
                bb.get(encryptBytes, 0, amount);
                EncryptionUtils.obfuscate(encryptBytes, 0, amount);
                System.arraycopy(encryptBytes, 0, b, off, amount);
            } else {
                bb.get(b, off, amount);
            }
            off += amount;
            len -= amount;
            overallPos += amount;
            amountRead += amount;
        } while (len > 0);
        // Returns -1 only when nothing could be read. A short read returns the count so far.
        if (amountRead == 0 && len != 0) {
            return -1;
        }
        return amountRead;
    }

    @Override
    public long length() throws IOException {
        if (fakeLastPosition != null) {
            // A windowed stream reports its window length, not the provider length.
            return fakeLength;
        } else {
            return provider.getLength();
        }
    }

    @Override
    public void write(int b) throws IOException {
        if (writeLock == null) {
            throw new UnsupportedOperationException();
        }
        writeLock.lock();
        try {
            ByteBuffer bb = provider.getBufferForByte(overallPos);
            if (bb == null) {
                throw new EOFException();
            }
            if (!bb.hasRemaining()) {
                // An exhausted buffer has its limit raised to overallPos + 1, capped at capacity,
                // so that one more byte can fit.
                bb.limit((int) Math.min(bb.capacity(), overallPos + 1));
            }
            overallPos++;
            if (!bb.hasRemaining()) {
                throw new IOException("Not enough space to write.");
            } else if (fakeLastPosition != null) {
                if (overallPos >= fakeLastPosition) {
                    throw new IOException("Not enough space to write.");
                }
            }
            if (encrypt) {
                bb.put((byte) EncryptionUtils.obfuscateByte(b));
            } else {
                bb.put((byte) b);
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        if (writeLock == null) {
            throw new UnsupportedOperationException();
        }

        if (b == null) {
            return;
        }

        writeLock.lock();
        try {
            // chunk if necessary
            len = Math.min(len, b.length - off);
            do {
                ByteBuffer bb = provider.getBufferForByte(overallPos);
                if (bb == null) {
                    throw new EOFException();
                }
                // no ability at present to write past the capacity of the existing buffer

                if (!bb.hasRemaining()) {
                    // An exhausted buffer has its limit raised toward overallPos + len, up to its
                    // capacity, making room for the remaining bytes.
                    bb.limit((int) Math.min(bb.capacity(), overallPos + len));
                }

                // write as much as needed to reach len, or as much as permitted to bb
                byte[] encryptBytes = null;
                if (encrypt) {
                    encryptBytes = new byte[ 10 * 1024];
                }

                // Each pass writes no more than the buffer's room allows, and when encrypt is set
                // no more than the 10 KiB scratch array.
                int amount = Math.min(len, bb.remaining());
                if (encrypt) {
                    amount = Math.min(encryptBytes.length, amount);
                }
                if (fakeLastPosition != null) {
                    if (overallPos >= fakeLastPosition) {
                        // At position 95 with a window end of 100 and 20 bytes to write, the first
                        // pass writes 5 and the next pass throws here.
                        throw new EOFException("Cannot write beyond " + fakeLastPosition);
                    }
                    // resize if needed after correcting for overallPos to ensure not go beyond end of stream
                    amount = (int) Math.min(fakeLastPosition - overallPos, amount);
                }
                if (amount <= 0) {
                    break;
                }
                if (encrypt) {
                    // The caller's array is copied before processing, so b is left unchanged.
                    System.arraycopy(b, off, encryptBytes, 0, amount);
                    EncryptionUtils.obfuscate(encryptBytes, 0, amount);
                    bb.put(encryptBytes, 0, amount);
                } else {
                    bb.put(b, off, amount);
                }
                off += amount;
                len -= amount;
                overallPos += amount;
            } while (len > 0);
            // A pass that could write nothing leaves len above zero, and that is reported as
            // EOFException.
            if (len > 0) {
                throw new EOFException();
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public long getFilePointer() throws IOException {
        // Relative to the window start, like seek.
        return fakeStart != null ? overallPos - fakeStart : overallPos;
    }

    @Override
    public Lock getWriteLock() throws IOException {
        if (writeLock == null) {
            throw new UnsupportedOperationException();
        }

        return writeLock;
    }

    @Override
    public InputStream createIndependentInputStream(long startpos, Long len) throws IOException {
        // startpos is used as an absolute provider offset and is not shifted by this stream's
        // window start.
        return new ByteBufferRandomAccessStreamHelper(provider, startpos, len, false, encrypt);
    }

    @Override
    public jiRandomAccessExtended createIndependentRandomAccess() {
        // The copy is read-only, covers the same window and starts at its beginning, independent
        // of this stream's position.
        return new ByteBufferRandomAccessStreamHelper(provider, fakeStart == null ? 0 : fakeStart,
                fakeLength, false, encrypt);
    }

    public boolean eof() throws IOException {
        if (fakeLastPosition != null) {
            // Checks against the window end when set, otherwise against the provider's total
            // length.
            return overallPos >= fakeLastPosition;
        }
        return overallPos >= provider.getLength();
    }

    public boolean isClosed() {
        // A stream built with a null provider counts as closed even before close() is called.
        return closed || provider == null;
    }
}
