package ji.document;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPOutputStream;

import ji.io.jiIOUtil;
import ji.net.cookie.jiCookieHandler;
import ji.net.jiNetCache;
import ji.net.jiURLConnectionUtil;
import ji.parser.xml.jiParser;
import ji.util.jiConnectionUtil;
import ji.util.jiURLParameterUtil;
import ji.util.jiUtil;
import ji.worker.CompleteWorkerStatus;
import ji.worker.ErrorWorkerStatus;
import ji.worker.WorkerStatus;
import ji.worker.WorkerStatusHandler;

import valritor.logging.jiLogManager;

/**
 * Connect and poll method of creating worker threads and returning a
 * response.
 *
 */
public abstract class PollingWorkerClient implements Runnable{
	
	protected final URL url;
	protected final String parentId;
	
	public PollingWorkerClient(URL url, String parentId){
		this.url = url;
		this.parentId = parentId;
	}
	
	/**
	 * If true then the work is repeated after each iteration.
	 */
	protected abstract boolean isLoop();

	/**
	 * Called before the first iteration of the loop
	 */
	protected abstract void before();
	
	/**
	 * Called after the last iteration of the loop.
	 */
	protected abstract void guaranteedAfter();

	
	/**
	 * Called before each iteration of the loop.
	 */
	protected abstract void beforeEach();

	
	/**
	 * Full stop with an error type. Note, if status is null, then an
	 * exception occurred while doing the work.
	 */
	protected abstract void error(ErrorWorkerStatus status);

	
	/**
	 * Opportuity for subclasses to add request properties to the connection.
	 * Send occurs after this method is called.
	 */
	protected abstract void addRequestProperties(URLConnection connection);

	/**
	 * Should the data send be GZipped
	 */
	protected abstract boolean isGZip();
	
	/**
	 * Full stop with a success type, response should give all the information
	 * needed.
	 */
	protected abstract void success(CompleteWorkerStatus status) throws Exception;
	
	/**
	 * Get the data we will be needing to send to the server.
	 */
	protected abstract InputStream getDataToSend()
			throws Exception;

	protected abstract int getReadTimeout();
	
	/**
	 * Some type of status information received that should be passed on
	 * as feedback.
	 */
	protected abstract void sendFeedback(WorkerStatus status);

	/**
	 * guaranteedAfter runs even when before or a work iteration throws.
	 */
	public void run(){
		try{
			before();
			
			do{
				doWork();
			}while(isLoop());	
		}finally{
			guaranteedAfter();
		}
	}

	/**
	 * One start-then-poll cycle: sends the data with sub_op=start, then polls sub_op=status until
	 * a complete or error status, or a null status, ends it.
	 */
	protected void doWork(){
		try
		{
			beforeEach();
			
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
				jiLogManager.logText(parentId, "PollingWorkerClient: connecting to " + url + " to start polling...");

			InputStream istream = getDataToSend();
			boolean gzip = isGZip();
			String surl = jiURLParameterUtil.addParameter(url.toExternalForm(), "sub_op", "start");
			surl = jiURLParameterUtil.addParameter(surl, "X-CId", parentId);
			surl = jiURLParameterUtil.addParameter(surl, "cl", "a");

			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
				jiLogManager.logText(parentId, "PollingWorkerClient: Start connection to " + surl);

			URLConnection ucon = jiConnectionUtil.connectURLSendDataAllowed(
					new URL(surl), false,parentId, getReadTimeout());
			String contentType = "text/xml";
			jiURLConnectionUtil.setClientConnectionHeaders(ucon, gzip, contentType, parentId);
			
			addRequestProperties(ucon);
			
			OutputStream ustream = ucon.getOutputStream();
			if (gzip) 
				ustream = new GZIPOutputStream(ustream);
			
			try
			{
				// Data is sent before the response is read; both streams are closed even if the
				// pipe fails.
				jiIOUtil.pipe(istream, ustream, 20480, true);
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
					jiLogManager.logText(parentId, "PollingWorkerClient: finished sending data to " + surl);
			}
			finally
			{
				jiIOUtil.closeQuietly(istream);
				jiIOUtil.closeQuietly(ustream);
			}

			// Now read the return data
			
			// The first response carries the worker id
			jiCookieHandler.storeCookiesFromConnection(ucon, parentId);
			// "-1" means no worker id is known yet; the first response supplies it.
			String id = "-1";
			WorkerStatus response = getStatus(ucon, "-1");
			long startTime = System.currentTimeMillis();
			
			// While returning status updates, continue to wait for complete
			// or error status updates
			while (response != null)
			{
				// Take the id from the first response and use 
				// it in subsequent status requests.
				if ("-1".equals(id))
				{
					id = response.getId();	
				}
				
				// Send the feedback to the observer
				sendFeedback(response);
				
				// Are we complete or in error?
				if (response instanceof CompleteWorkerStatus)
				{
					break;
				}
				else if (response instanceof ErrorWorkerStatus)
				{
					break;
				}

				// Nope, so let's sleep a bit and then send a status request
				pollingSleep(startTime);
				
				// The status request uses the id of the first response
				surl = jiURLParameterUtil.addParameter(url.toExternalForm(), "sub_op", "status");
				surl = jiURLParameterUtil.addParameter(surl, "X-CId", parentId);
				surl = jiURLParameterUtil.addParameter(surl, "cl", "a");
				if (!"-1".equals(id))
				{
					// Add in the worker id if we have it
					surl = jiURLParameterUtil.addOrReplaceParameter(surl, "workerid", id);
				}
				URLConnection connection = null;
				try
				{
					connection = jiConnectionUtil.connectURLRetrieveDataOnly(new URL(surl), false,parentId, getReadTimeout());
				}
				catch (Exception ex)
				{
					jiLogManager.handleException(parentId, ex);
					// A failed status connection becomes an error status with the same shape as a
					// server error, so the loop ends and error is called.
					response = new ErrorWorkerStatus(ex.getMessage(), "-1");
					continue;
				}
				response = getStatus(connection, id);
			}
			
			// And handle the response according to type.
			if (response instanceof CompleteWorkerStatus)
			{
				CompleteWorkerStatus complete = (CompleteWorkerStatus)response;
				success(complete);
			}
			else if (response instanceof ErrorWorkerStatus)
			{
				error((ErrorWorkerStatus)response);
			}
		} catch (SilentPollingWorkerException ex) {
		} catch (Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
			error(null);
		}

	}

	/**
	 * Polling slows down as the job runs: every 500 ms for the first 2 s, then 2 s, then 5 s after
	 * 10 s.
	 */
	private void pollingSleep(long startTime){
		long duration = System.currentTimeMillis() - startTime;
		long wait;
		if (duration > 10000)
			wait = 5000;
		else if (duration > 2000)
			wait = 2000;
		else
			wait = 500;
		try
		{
			Thread.sleep(wait);
		}
		catch (InterruptedException ex)
		{
			// It has been interrupted, so let's just continue on...
		}
	}
	
	/**
	 * An X-Error header, or a content type other than XML, becomes an ErrorWorkerStatus without
	 * reading the body. A missing content type is treated as XML.
	 */
	private WorkerStatus getStatus(URLConnection connection, String id){
		
	    String repLine = connection.getHeaderField(0);
	    String fullContentType = connection.getHeaderField("Content-Type");
	    String contentType = fullContentType;
	    int index;
	    if (contentType != null){
	    	index = contentType.indexOf(';');
	    	if (index > -1){
	    		contentType = contentType.substring(0, index);
	    	}
	    }

	    if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_BURN))
			jiLogManager.logText(parentId, repLine);

	    String xError = connection.getHeaderField("X-Error");
		if (!jiUtil.isEmpty(xError))
		{
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
				jiLogManager.logText(parentId, "jiServerException pre-decoding: " + xError);
			xError = jiNetCache.decodeHTTPHeaderValue(xError);
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
				jiLogManager.logText(parentId, "jiServerException post-decoding: " + xError);
		}
		else
		{
			// Fail if the response is not XML.
			if (!(contentType == null || contentType.equals("text/xml") || contentType.equals("application/xml")))
			{
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE) || jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
					jiLogManager.logText(parentId, "Invalid mimetype: "+ contentType + " - contenttype: " + fullContentType);
				xError = "Invalid return data";
			}
		}
		if (!jiUtil.isEmpty(xError))
			return new ErrorWorkerStatus(xError, id);
		
		WorkerStatusHandler handler = new WorkerStatusHandler(url);
		try
		{
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try
			{
				if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
				{
					// The body is copied as it is parsed, so it can be logged when net tracing is
					// on.
					reader = new LogReader(reader);
				}
				jiParser.parse(handler, reader);
			}
			finally
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			
			if (reader instanceof LogReader)
			{
				jiLogManager.logText(parentId, "Response XML Returned: " + ((LogReader)reader).toString());
			}
			// Can be null if the XML held no status, which ends the polling loop with neither
			// success nor error called.
			return handler.status;
		}
		catch (Exception ex)
		{
			jiLogManager.handleException(parentId, ex);
			return new ErrorWorkerStatus(ex.getMessage(), id);
		}
	}

	/**
	 * Reader wrapper that keeps every character read so toString returns the full text seen.
	 */
	protected static class LogReader extends Reader{
		
		CharArrayWriter writer = new CharArrayWriter();
		Reader source;
		
		LogReader(Reader source){
			this.source = source;
		}

		public void close() throws IOException	{
			source.close();
		}

		public int read(char[] cbuf, int off, int len) throws IOException{
			int read = source.read(cbuf, off, len);
			if (read > 0)
				for (int i=off;i<read + off;i++){
					writer.append(cbuf[i]);
				}
			return read;
		}
		
		public String toString(){
			return writer.toString();
		}
	}
}
