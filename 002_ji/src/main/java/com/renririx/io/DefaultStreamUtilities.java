/*
 * Copies an input stream to its end into a new temporary file opened in "rwd" mode, and returns
 * that file positioned at its start.
 */
package com.renririx.io;

import com.renririx.io.api.StreamUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;


public class DefaultStreamUtilities implements StreamUtilities
{
	
	

	@Override
	public RandomAccessFile toRandomAccessFile(InputStream inputStream) throws IOException {
		 	
		File tmpFile = File.createTempFile("isc", "tmp");
	    RandomAccessFile randomAccessFile = new RandomAccessFile(tmpFile, "rwd");
	    	    
	    byte[] buffer = new byte[2048];
	    int bytesRead = 0;
	    
	    while( (bytesRead = inputStream.read(buffer)) != -1) 
	    {
	    	randomAccessFile.write(buffer, 0, bytesRead);
	    }
	    // Rewinds so callers read the copied bytes from the first one.
	    randomAccessFile.seek(0);
	    
		return randomAccessFile;
	}
}
