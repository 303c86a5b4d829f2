/*
 * Runs an HttpServlet in the same JVM on a thread of its own and exposes it through the
 * HttpURLConnection API, calling the servlet directly. The constructor wraps the caller's parent
 * request and response in jiGalranixServletRequest and jiGalranixServletResponse. connect() then
 * starts one non-daemon thread whose RequestRunnable passes those wrappers to servlet.service.
 * Data moves through the pipes the wrappers hold: bytes the caller writes to getOutputStream reach
 * the servlet as its request body, and what the servlet writes comes back from getInputStream.
 * Response getters block in the response wrapper until the servlet commits, and an exception from
 * service is kept in the runnable and reported as status 500 or an IOException.
 */
package ji.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valritor.logging.jiLogManager;

public class jiGalranixServletConnection  extends HttpURLConnection
{
	
	/**
	 * Both wrappers are built once in the constructor and then shared: the servlet thread fills
	 * them while the caller's thread reads them.
	 */
	private	jiGalranixServletRequest	request;
	private	jiGalranixServletResponse	response;
	
	private	HttpServlet			servlet;
	private HttpServletRequest	parentRequest;
	private HttpServletResponse	parentResponse;
	
	private Thread				thread;
	/**
	 * Null until connect() runs, so methods that dereference it call connect() first; once it is
	 * set, later connect() calls do nothing.
	 */
	private RequestRunnable		rt;
	
	private static final boolean	DEBUG = false;
	
	public jiGalranixServletConnection(HttpServlet servlet, HttpServletRequest parentRequest, HttpServletResponse parentResponse, URL url)
		throws IOException
	{
		super(url);
		this.servlet = servlet;
		this.parentRequest = parentRequest;
		this.parentResponse = parentResponse;
		
		response = new jiGalranixServletResponse(this.parentResponse);
		
		request = new jiGalranixServletRequest(this.url, this.parentRequest, parentRequest.getParameterMap());
	}

	@Override
	public int getResponseCode() throws IOException
	{
		// rt is only set by connect(), so connect first if that has not happened yet.
		// Any exception from the servlet is reported as status 500.
		connect();
		int code = response.getResponseCode();
		// Reading the code first waits for the response to commit. When service throws before
		// writing anything, the commit comes from clearBuffer in the finally block, which runs
		// after exception is stored, so this check sees the failure.
		if (rt.exception == null)
		{
		  return code;
		}
		else
		{
			return 500;
		}
	}

	@Override
	public String getResponseMessage() throws IOException
	{
		connect();
		String message = response.getResponseMessage();
		if (rt.exception == null)
		{
		  return message;
		}
		else
		{
			// For example, a servlet calling sendError(404, "Not Found") throws IOException("404
			// Not Found"), so the caller gets 500 from getResponseCode and "404 Not Found" here.
			return rt.exception.getMessage();
		}
	}

	@Override
	public void setRequestProperty(String key, String value)
	{
		// Headers go into the request object that the servlet thread reads, so set them before
		// connect() to be sure the servlet sees them.
		request.setHeader(key, value);
	}

	@Override
	public void addRequestProperty(String key, String value)
	{
		request.addHeader(key, value);
	}

	@Override
	public String getRequestProperty(String key)
	{
		return request.getHeader(key);
	}

	@Override
	public Map getRequestProperties()
	{
		return request.getHeaderMap();
	}

	@Override
	public void connect() throws IOException
	{
		if (servlet == null)
		{
			throw new IOException("not available");
		}
		
		// Only the first call starts a thread; later calls, including those made through the
		// getters, return at once.
		if (rt == null)
		{
			rt = new RequestRunnable(request, response, servlet);
			thread = new Thread(rt, "jiGalranixServletConnection");
			// Non-daemon, so a servlet call that is still running keeps the JVM alive until
			// service returns; the priority is copied from the calling thread.
			thread.setDaemon(false);
			thread.setPriority(Thread.currentThread().getPriority());
			thread.start();
			// connected becomes true as soon as the thread starts, not when the servlet finishes;
			// internalConnect checks only this flag.
			connected = true;
		}
	}
	
	private class RequestRunnable implements Runnable
	{
		private jiGalranixServletRequest	req;
		private HttpServlet				serv;
		private jiGalranixServletResponse	resp;
		/**
		 * Written by the servlet thread and read by the caller's thread, hence volatile.
		 */
		private volatile Exception		exception;
		
		RequestRunnable(jiGalranixServletRequest req, jiGalranixServletResponse resp, HttpServlet serv)
		{
			this.req = req;
			this.resp = resp;
			this.serv = serv;
		}

		public void run()
		{
			try
			{
				try
				{
					// Delays the service call by 100 ms; an interrupt is only logged and the call
					// still goes ahead.
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					jiLogManager.handleException("", e);
				}
			   serv.service(req, resp);
			}
			catch (Exception e)
			{
				exception = e;
				// Closes the writing ends of both pipes. The request's reading end stays open,
				// because its close only wakes waiting threads.
				resp.abandon();
				req.abandon();
			}
			finally
			{
			   // Runs on success and on failure alike, so the commit inside flushBuffer always
			   // releases any getters that are waiting.
			   clearBuffer();
			}
		}
		
		void checkException()
			throws IOException
		{
			// An IOException is rethrown as it is; any other exception becomes a new IOException
			// that carries only its message.
			if (exception != null)
			{
				if (exception instanceof IOException)
				{
					throw (IOException) exception;
				}
				else
				{
					throw new IOException(exception.getMessage());
				}
			}
		}

		private void clearBuffer()
		{
			try
			{
				resp.flushBuffer();
				// After a failure, abandon has already closed this pipe, so it is closed here only
				// after a successful run.
				if (this.exception == null)
				{
					resp.outStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Lazily starts the servlet for the response getters. On a connect failure no servlet will
	 * commit the response, so it is committed here and the getters answer with no value instead
	 * of waiting.
	 */
	private void internalConnect()
	{
		try
		{
			if (! connected)
			{
			  this.connect();
			}
		}
		catch (IOException exc)
		{
			exc.printStackTrace();
			try
			{
				response.flushBuffer();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getContentLength() 
	{
		// Unlike the methods that call connect(), these getters cannot throw IOException: a failed
		// connect is printed, and they go on to read the response.
		this.internalConnect();
		return response.getContentLength();
	}

	@Override
	public String getContentType() 
	{
		this.internalConnect();
		return response.getContentType();
	}

	@Override
	public String getContentEncoding() 
	{
		this.internalConnect();
		return response.getContentEncoding();
	}

	@Override
	public long getDate() 
	{
		// URLConnection.getDate reads the date header through getHeaderFieldDate, which this class
		// answers with the default, so the result is 0.
		return super.getDate();
	}

	@Override
	public long getExpiration() 
	{
		return -1;
	}

	@Override
	public long getLastModified() 
	{
		this.internalConnect();
		return response.getLastModified();
	}

	@Override
	public String getHeaderField(String name) 
	{
		this.internalConnect();
		return response.getHeader(name);
	}

	@Override
	public Map getHeaderFields() 
	{
		this.internalConnect();
		// The response keeps each header's values in an array; they are given as lists, as
		// URLConnection's contract asks.
		Map fields = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		// Keys that differ only in case collapse into one entry, and the later one wins.
		for (Object e : response.getHttpHeaders().entrySet())
		{
			fields.put(((Map.Entry) e).getKey(), Arrays.asList((String[]) ((Map.Entry) e).getValue()));
		}
		return fields;
	}

	@Override
	public int getHeaderFieldInt(String name, int Default)
	{
		this.internalConnect();
		return response.getHeaderFieldInt(name, Default);
	}

	@Override
	public long getHeaderFieldDate(String name, long Default)
	{
		// Date headers are never parsed; the caller's default is returned unchanged.
		return Default;
	}

	@Override
	public String getHeaderFieldKey(int n)
	{
		this.internalConnect();
		return response.getHeaderFieldKey(n);
	}

	@Override
	public String getHeaderField(int n)
	{
		this.internalConnect();
		return response.getHeaderField(n);
	}

	@Override
	public Object getContent() throws java.io.IOException
	{
		return null;
	}

	@Override
	public Object getContent(Class [] t) throws java.io.IOException
	{
		return null;
	}

	@Override
	public Permission getPermission() throws IOException
	{
		return null;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		connect();
		// Blocks until the servlet commits the response; bytes then arrive as the servlet writes
		// them.
		return response.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		// rt is only set by connect(), so connect first if that has not happened yet.
		connect();
		// Reports a servlet failure that has already happened before the caller starts writing the
		// request body.
		rt.checkException();
		return request.getOutputStream();
	}

	@Override
	public String toString()
	{
		return servlet.getServletInfo();
	}

	@Override
	public void disconnect()
	{
		 try
		{
			// The request's input pipe ignores close and only wakes threads waiting on it, so this
			// neither closes the pipe nor stops the servlet thread.
			request.inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean usingProxy()
	{
		return true;
	}

	}
