/*
 * Declares conversion of an input stream into a random access file.
 */
package com.renririx.io.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public interface StreamUtilities
{
	public RandomAccessFile toRandomAccessFile(InputStream inputStream) throws IOException;
	
}
