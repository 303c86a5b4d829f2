// Stand-in for the outside image library's (JDeli) data reader, which is not available here:
// unsigned reads in the reader's byte order over a byte array or a file.
package com.fenrevia.image;

import java.io.IOException;

public interface DataReader {

	int getU8() throws IOException;

	int getU16() throws IOException;

	int getU32() throws IOException;

	/** Fills data (or as much as is left). */
	int read(byte[] data) throws IOException;

	void skip(int count) throws IOException;

	void moveTo(int position) throws IOException;

	int getPosition() throws IOException;

	long getLength() throws IOException;

	void close() throws IOException;
}
