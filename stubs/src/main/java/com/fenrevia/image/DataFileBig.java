// Stand-in for the outside image library's (JDeli) big-endian file reader.
package com.fenrevia.image;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DataFileBig extends AbstractDataReader {

	private final RandomAccessFile file;

	public DataFileBig(File file) throws IOException {
		super(true);
		this.file = new RandomAccessFile(file, "r");
	}

	@Override
	protected int readByte() throws IOException {
		return file.read();
	}

	public int read(byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = file.read(buffer, total, buffer.length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	public void skip(int count) throws IOException {
		file.seek(file.getFilePointer() + count);
	}

	public void moveTo(int position) throws IOException {
		file.seek(position);
	}

	public int getPosition() throws IOException {
		return (int) file.getFilePointer();
	}

	public long getLength() throws IOException {
		return file.length();
	}

	public void close() throws IOException {
		file.close();
	}
}
