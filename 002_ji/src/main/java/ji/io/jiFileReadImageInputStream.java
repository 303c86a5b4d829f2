/*
 * Exposes a jiFileRead as an ImageIO ImageInputStream. Reads and seeks go straight to the wrapped
 * file, and streamPos is kept equal to its pointer, so the inherited ImageInputStreamImpl methods
 * see the right position. Each read and seek clears bitOffset, as that class requires.
 */
package ji.io;

import java.io.IOException;

import javax.imageio.stream.ImageInputStreamImpl;

public class jiFileReadImageInputStream extends ImageInputStreamImpl {

    private jiFileRead raf;

    public jiFileReadImageInputStream(jiFileRead raf) {
        super();

        if (raf == null) {
            throw new IllegalArgumentException("raf cannot be null");
        }

        this.raf = raf;
    }

    public int read() throws IOException {
        checkClosed();
        bitOffset = 0;
        int val = raf.read();
        if (val != -1) {
            ++streamPos;
        }
        return val;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        checkClosed();

        bitOffset = 0;
        int nbytes = raf.read(b, off, len);
        if (nbytes != -1) {
            // On end of data, streamPos stays as it is; otherwise it moves on by the bytes
            // actually read.
            streamPos += nbytes;
        }

        return nbytes;
    }

    /**
     * Only this stream is closed and the reference dropped; the wrapped jiFileRead itself is not
     * closed here.
     */
    public void close() throws IOException {
        super.close();
        raf = null;
    }

    public void seek(long pos) throws IOException {
        checkClosed();

        // Positions before flushedPos are refused, as ImageInputStreamImpl requires.
        if (pos < flushedPos) {
            throw new IndexOutOfBoundsException("pos < flushedPos");
        }

        bitOffset = 0;

        raf.seek(pos);
        // streamPos is taken back from the file, not from pos, so both agree on where the file
        // really stopped.
        streamPos = raf.getFilePointer();
    }
    
    /**
     * A closed stream or a failing length both give -1, which ImageIO treats as an unknown length.
     */
    public long length() {
        try {
            checkClosed();
            return raf.length();
        } catch (IOException e) {
            return -1L;
        }
    }
}
