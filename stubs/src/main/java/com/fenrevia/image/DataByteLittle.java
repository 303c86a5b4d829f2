// Stand-in for the outside image library's (JDeli) little-endian byte array reader.
package com.fenrevia.image;

import java.io.IOException;

public class DataByteLittle extends AbstractDataReader {

	private final byte[] data;
	private int position;

	public DataByteLittle(byte[] data) {
		super(false);
		this.data = data;
	}

	@Override
	protected int readByte() {
		return position < data.length ? data[position++] & 0xff : -1;
	}

	public int read(byte[] buffer) {
		int count = Math.max(0, Math.min(buffer.length, data.length - position));
		System.arraycopy(data, position, buffer, 0, count);
		position += count;
		return count;
	}

	public void skip(int count) {
		position += count;
	}

	public void moveTo(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public long getLength() {
		return data.length;
	}

	public void close() throws IOException {
	}
}
