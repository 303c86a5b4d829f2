package com.renririx.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies all bytes from an InputStream to an OutputStream.
 */
public class StreamCopier  
{

	public static void copy(InputStream isin, OutputStream osout) throws IOException
	{
		if(isin==null)
		{
			throw new IOException("StreamCopier.copy(InputStream,OutputStream) :InputStream is Null ");
		}
		
		if(osout==null)
		{
			throw new IOException("StreamCopier.copy(InputStream,OutputStream) :OutputStream is Null ");
		}
		
		
	
		
		// Both streams are locked for the whole copy, so other code synchronizing on them cannot
		// interleave their reads or writes.
		synchronized (isin)
		{
			synchronized (osout)
			{

				// Copy bytes from in to out
				byte[] buffer = new byte[256];
				
				int b;
				
				// The streams are left open; closing them is the caller's job.
				while ((b = isin.read(buffer)) != -1)
				{
					osout.write(buffer, 0, b);
				}
			
	
	        }
        
		}
		
		
	}
}
