package ji.decode;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Inverts every byte read (0 becomes 255), turning samples of an inverted photometric
 * interpretation into the normal one; packed 4 bit samples are inverted together.
 */
public class BytePhotometricInputStream extends FilterInputStream {

	public BytePhotometricInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		return b < 0 ? b : 0xFF - b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		// At end of stream n is -1 and the loop does nothing.
		for (int i = off; i < off + n; i++) {
			// For a byte ~b equals 0xFF - b, so both read paths agree: 0x30 becomes 0xCF.
			b[i] = (byte) ~b[i];
		}
		return n;
	}
}
