/*
 * Presents several byte arrays as one continuous stream on top of ByteArrayInputStream. The first
 * array becomes buf, the rest wait in list, and count holds the total length of all of them. pos
 * stays an absolute position over the whole sequence, while relativePos is the absolute offset
 * where the current buf begins. Arrays are dropped from the front as reading passes them, so
 * earlier data cannot be read again.
 */
package ji.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ComposedByteArrayInputStream extends ByteArrayInputStream {

    /**
     * Arrays not yet reached, in reading order; workOutArray takes them from the front.
     */
    ArrayList<byte[]> list = new ArrayList<byte[]>();

    /**
     * Absolute offset of buf's first byte, so buf[pos - relativePos] is the current byte.
     */
    private int relativePos;

    public ComposedByteArrayInputStream(byte[]...arrays) {
        // At least one array is required, because arrays[0] is read unconditionally.
        super(arrays[0]);

        for (int i=1; i<arrays.length; i++) {
            list.add(arrays[i]);
            count+=arrays[i].length;
        }
    }

    /**
     * Arrays exhausted at pos are replaced first. For example, with arrays of length 3 and 2 and
     * pos 3, 3 - 0 + 1 > 3 holds, so relativePos becomes 3 and buf[0] of the second array is read.
     * The loop also skips empty arrays.
     */
    @Override
    public synchronized int read() {
        while (pos-relativePos+1 > buf.length && list.size()>0) workOutArray();
        return (pos < count) ? (buf[pos++-relativePos] & 0xff) : -1;
    }

    private void workOutArray() {
        if (list.size()>0) {
            // Advances by the length of the array being dropped, before buf is replaced.
            relativePos+=buf.length;
            buf = list.remove(0);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        list.clear();
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 ||
                       len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (pos >= count) {
            return -1;
        }

        if (len == 0) {
            return 0;
        }

        // Copies min(remaining, len) bytes one at a time through read(), so reads that span array
        // boundaries switch arrays correctly.
        int end = count - pos < len ? count - pos : len;
        for (int i=0; i<end; i++) {
            b[off+i] = (byte) read();
        }
        return end;
    }

    public synchronized byte[] readAllBytes() {
        // Sized to the bytes still unread across all arrays.
        byte[] result = new byte[count - pos];
        read(result, 0, result.length);
        return result;
    }

    public synchronized long transferTo(OutputStream out) throws IOException {
        byte[] b = readAllBytes();
        out.write(b);
        return b.length;
    }

    @Override
    public boolean markSupported() {
        // A reset could not restore arrays that have already been removed from list.
        return false;
    }
}
