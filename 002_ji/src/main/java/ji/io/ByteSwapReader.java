/*
 * Serves reads from an in-memory byte array through a single cursor, pos, that readByte,
 * readInternal and seek share. Bulk reads are clamped to both the remaining source bytes and the
 * room left in the target array.
 */
package ji.io;

import java.io.IOException;

public class ByteSwapReader extends AbstractSwapReader {
    private byte[] bytes;
    private int pos;

    /**
     * The array is used directly as the source, and ssif becomes the initial swap flags.
     */
    public ByteSwapReader(byte[] bytes, int ssif) {
        this.bytes = bytes;
        this.pos = 0;
        swapFlags = ssif;
    }

    @Override
    public void close() throws IOException {
        // After close, the source is gone, so any later read fails with a NullPointerException.
        bytes = null;
        pos = 0;
    }

    @Override
    public int readByte() throws IOException {
        // Past the end this throws ArrayIndexOutOfBoundsException instead of returning -1.
        return bytes[pos++] & 255;
    }

    @Override
    protected int readInternal(byte[] b, int offset, int len) throws IOException {
        if (len == 0) return 0;
        // An offset past the target's last index is rejected, even when len would otherwise allow
        // zero bytes.
        if (offset > b.length-1) throw new ArrayIndexOutOfBoundsException();
        // Example: with a source of length 10, pos 8, len 5, target length 20 and offset 0, the
        // first clamp gives 2 and 2 bytes are copied.
        int thisSize = len;
        if ((pos+thisSize) > bytes.length) {
            thisSize = bytes.length - pos;
        }
        if ((thisSize + offset) > b.length) {
            thisSize = b.length - offset;
        }
        System.arraycopy(bytes, pos, b, offset, thisSize);
        pos+= thisSize;
        return thisSize;
    }

    @Override
    protected int readInternal(byte[] b) throws IOException {
        // Fills as much of b as the remaining source allows; at the end of the source this copies
        // 0 bytes and returns 0, not -1.
        int thisSize = b.length;
        if ((pos+thisSize) > bytes.length) {
            thisSize = bytes.length - pos;
        }
        System.arraycopy(bytes, pos, b, 0, thisSize);
        pos+= thisSize;
        return thisSize;
    }

    @Override
    public void seek(long where) throws IOException {
        // Valid positions are 0 to length-1, so seeking to exactly the end throws.
        if (where >= 0 && where < bytes.length) {
            pos = (int)where;
        } else {
            throw new IOException();
        }
    }

    @Override
    public long getFilePointer() throws IOException {
        return pos;
    }

    @Override
    public long length() throws IOException {
        return bytes.length;
    }

}
