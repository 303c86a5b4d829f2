/*
 * Adds writing to jiFileSwap with the same swapFlags, so data it writes comes back in its original
 * form when read through the same settings. Values go through swapShort or swapInt before the
 * wrapped jiFile writes them, and byte arrays are bit-reversed into a new array. The same jiFile
 * is also what reads go through.
 */
package ji.io;

public class jiFileSwapWritable extends jiFileSwap {
	private final jiFile writable;

	public jiFileSwapWritable(jiFile writable) throws Exception {
		super(writable);
		this.writable = writable;
	}

	public jiFileSwapWritable(jiFile writable, int swapFlags) throws Exception {
		super(writable, swapFlags);
		this.writable = writable;
	}

	/**
	 * swapShort is applied before writeShort, so with flag 1, 0x1234 is written as if it were
	 * 0x3412.
	 */
	public final void writeShort(int n) throws Exception {
		if ((swapFlags & swapWordsAndLongs) > 0)
			writable.writeShort(swapShort(n));
		else
			writable.writeShort(n);
	}

	public final void writeInt(int n) throws Exception {
		if ((swapFlags & swapWordsAndLongs) > 0)
			writable.writeInt(swapInt(n));
		else
			writable.writeInt(n);
	}

	/**
	 * Writes a bit-reversed copy, so the caller's array is left as it was, unlike the in-place
	 * swap on reads.
	 */
	public final void write(byte[] buf) throws Exception {
		if ((swapFlags & swapBitsInByteStreams) > 0)
			writable.write(swappedBits(buf));
		else
			writable.write(buf);
	}

	public final void write(byte[] buf, int off, int len) throws Exception {
		if ((swapFlags & swapBitsInByteStreams) > 0)
			writable.write(swappedBits(buf, off, len));
		else
			writable.write(buf, off, len);
	}

	private final byte[] swappedBits(byte[] originalBuf) {
		byte[] buf = new byte[originalBuf.length];
		for (int i = 0; i < originalBuf.length; i++)
			buf[i] = BIT_SWAP[originalBuf[i] & 0xff];
		return buf;
	}

	/**
	 * The new array holds only the len bytes from off onward, so it is written whole, starting at
	 * index zero.
	 */
	private final byte[] swappedBits(byte[] orig, int off, int len) {
		byte[] newBuf = new byte[len];
		for (int i = off; i < off + len; i++)
			newBuf[i - off] = BIT_SWAP[orig[i] & 0xff];
		return newBuf;
	}
}
