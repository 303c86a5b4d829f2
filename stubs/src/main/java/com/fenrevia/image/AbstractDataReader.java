// Stand-in for the outside image library's (JDeli) data readers: shared byte order handling.
package com.fenrevia.image;

import java.io.IOException;

abstract class AbstractDataReader implements DataReader {

	private final boolean bigEndian;

	AbstractDataReader(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	/** The next byte, or -1 at the end. */
	protected abstract int readByte() throws IOException;

	private int next() throws IOException {
		int b = readByte();
		if (b < 0) {
			throw new IOException("Read past the end of the data");
		}
		return b;
	}

	public int getU8() throws IOException {
		return next();
	}

	public int getU16() throws IOException {
		int a = next();
		int b = next();
		return bigEndian ? (a << 8) | b : (b << 8) | a;
	}

	public int getU32() throws IOException {
		int a = getU16();
		int b = getU16();
		return bigEndian ? (a << 16) | b : (b << 16) | a;
	}
}
