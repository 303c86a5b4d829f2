/*
 * Reads from a jiFileRead with two optional changes, chosen by swapFlags. Flag 1 reverses the byte
 * order of 16- and 32-bit values, and flag 2 reverses the bit order within each byte of bulk
 * reads. Shorts and ints are built from unsigned single bytes, while reads into byte arrays are
 * changed in place after the underlying read.
 */
package ji.io;

import java.io.IOException;

import valritor.logging.jiLogManager;

public class jiFileSwap implements SwapFileReadInterface {

	/**
	 * Maps each byte to its bit-reversed value, so the lowest bit becomes the highest: 0x01 maps
	 * to 0x80 and 0x06 to 0x60.
	 */
	protected static final byte[] BIT_SWAP;

	static {
		byte[] table = new byte[256];
		if (table != null) {
			int a, b, c, d, e, f, g, h;
			for (int i = 0; i < 256; ++i) {
				a = i & 1;
				b = (i >> 1) & 1;
				c = (i >> 2) & 1;
				d = (i >> 3) & 1;
				e = (i >> 4) & 1;
				f = (i >> 5) & 1;
				g = (i >> 6) & 1;
				h = i >> 7;
				table[i] = (byte) ((a << 7) + (b << 6) + (c << 5) + (d << 4)
						+ (e << 3) + (f << 2) + (g << 1) + h);
			}
		}

		BIT_SWAP = table;
	}

	/**
	 * Bit flags that can be combined; 3 turns on both swaps.
	 */
	public static final int swapWordsAndLongs = 1;
	public static final int swapBitsInByteStreams = 2;

	/**
	 * Can be changed at any time through setSwap, which affects all later reads.
	 */
	protected int swapFlags = 0;
	private final jiFileRead ras;

	public jiFileSwap(jiFileRead ras) {
		this(ras, 0);
	}

	public jiFileSwap(jiFileRead ras, int swapFlags) {
		if (ras == null)
			throw new NullPointerException("RAS cannot be null");
		this.ras = ras;
		this.swapFlags = swapFlags;
	}

	@Override
	public final void close() {}

	@Override
	public final void setSwap(int swapFlags) {
		this.swapFlags = swapFlags;
	}

	@Override
	public final int getSwap() {
		return swapFlags;
	}

	/**
	 * Returns 0–255, not a signed byte.
	 */
	@Override
	public final int readByte() throws IOException {
		return ras.readUnsignedByte();
	}

	/**
	 * Bytes 0x12 0x34 give 0x1234 normally, or 0x3412 with swapWordsAndLongs set.
	 */
	@Override
	public final int readShort() throws IOException {
		return (swapFlags & swapWordsAndLongs) > 0 ? ras.readUnsignedByte()
				+ (ras.readUnsignedByte() << 8) : (ras.readUnsignedByte() << 8)
				+ ras.readUnsignedByte();
	}

	private final int readShortNoSwap() throws IOException {
		return (readByte() << 8) + readByte();
	}

	@Override
	public final int readInt() throws IOException {
		// The int is read big-endian first and reversed only afterwards: bytes 11 22 33 44 give
		// 0x11223344, or 0x44332211 when swapped.
		int n = (readShortNoSwap() << 16) + readShortNoSwap();
		if ((swapFlags & swapWordsAndLongs) > 0)
			n = swapInt(n);
		return n;
	}

	/**
	 * The bit swap changes the caller's buffer in place. When the read returns -1, the swap loop
	 * runs zero times.
	 */
	@Override
	public final int read(byte[] buf, int off, int len) throws IOException {
		try {
			int read = ras.read(buf, off, len);
			// The swap covers only the bytes just read.
			if((swapFlags & swapBitsInByteStreams) > 0)
			swapBits(buf, off, read);
			// A count of -1 is passed on as is, after any swap.
			return read;
		} catch (Exception e) {
			// Any failure is passed on to the caller as an IOException.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	@Override
	public final int read(byte[] buf) throws IOException {
		try {
			int read = ras.read(buf);
			if((swapFlags & swapBitsInByteStreams) > 0)
			swapBits(buf, 0, read);
			return read;
		} catch (Exception e) {
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	@Override
	public final void seek(long pos) throws IOException {
		try {
			ras.seek(pos);
		} catch (Exception e) {
			// A failed seek is logged and then passed on to the caller.
			jiLogManager.handleException(null, e);
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	@Override
	public final long getFilePointer() throws IOException {
		return ras.getFilePointer();
	}

	@Override
	public final long length() throws IOException {
		return ras.length();
	}

	/**
	 * Swaps the two low bytes: 0x1234 becomes 0x3412. This assumes n fits in 16 bits.
	 */
	public final int swapShort(int n) {
		return ((n & 0xff) << 8) + (n >> 8);
	}

	/**
	 * Swaps each half, then exchanges the halves, so the four bytes come out in reverse order.
	 */
	protected final int swapInt(int n) {
		return ((swapShort(n & 0xffff)) << 16) + swapShort((n >> 16) & 0xffff);
	}

	private final void swapBits(byte[] buf, int off, int len) {
		for (int i = off; i < off + len; i++)
			buf[i] = BIT_SWAP[buf[i] & 0xff];
	}

}
