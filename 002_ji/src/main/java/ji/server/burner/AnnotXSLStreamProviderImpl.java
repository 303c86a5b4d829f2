package ji.server.burner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import ji.logging.TraceLogger;

public class AnnotXSLStreamProviderImpl implements AnnotXSLStreamProvider
{
	private String annotXSLPath;
	
	public AnnotXSLStreamProviderImpl(String p_annotXSLPath)
	{
		annotXSLPath = p_annotXSLPath;
	}

	@Override
	public InputStream getAnnotXSLFileStream(TraceLogger p_logger) throws IOException
	{
		p_logger.traceLog(()->"Attempting to locate annotation XSL at " + (annotXSLPath == null? "<none>":annotXSLPath));
		
		if (annotXSLPath == null) {
			return null;
		}
		
		Object xslFileWasURL = null;
		
		try
		{
			p_logger.traceLog(()->"Trying as URL");
			
			// A plain file path such as "C:\x.xsl" or "/x.xsl" throws MalformedURLException here
			// and falls through to the file branch.
			URL xslURL = new URL(annotXSLPath);
			
			try
			{
				return xslURL.openStream();
			}
			catch(IOException ioe)
			{
				throw new IOException("Failure to open annotation XSL as URL");
			}
		}
		catch(MalformedURLException mue)
		{
			// If the URL is malformed then this is OK. Check that the file path is OK
		}
		
		p_logger.traceLog(()->"Trying as file");
			
		// Try to open annotation XSL as file
		
		File xslFile = new File(annotXSLPath);
		
		// Directories are rejected as well as missing paths.
		if (!xslFile.exists() || !xslFile.isFile())
		{
			throw new IOException("Unable to locate annotation XSL");
		}
						
		try
		{
			return new FileInputStream(xslFile);
			
		}
		catch(FileNotFoundException fnfe)
		{
			// This should mean that the file is no longer available, since we have already checked if it exists
			throw new IOException("Unable to create annotation XSL stream");
		}
	}
}
