/*
 * A piped input stream whose close either really closes it, or, when built with allowClose false,
 * only wakes waiting threads and leaves the pipe open.
 */
package ji.server.http;

import java.io.IOException;
import java.io.PipedInputStream;

public class jiPipedInputStream extends PipedInputStream
{
	private boolean allowClose;
	
	public jiPipedInputStream(boolean allowClose)
	{
		this.allowClose = allowClose;
	}

	public String toString()
	{
		return "jiPipedInputStream:  " + (allowClose ? "response" : "request");
	}
	
	public void close() throws IOException
	{
		if (allowClose)
		{
		  super.close();
		}
		else
		{
			// Don't allow this input stream to close. 
			synchronized (this)
			{

				this.notifyAll();
			}
		}
	}
}
