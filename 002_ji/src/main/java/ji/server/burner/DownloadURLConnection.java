package ji.server.burner;

import com.ibm.dv.server.ViewOnePlatformService;
import com.ibm.dv.servlet.FakeHttpServletRequest;
import com.ibm.dv.servlet.FakeHttpServletResponse;
import com.ibm.dv.servlet.ReadOnlyHttpSessionStub;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import ji.io.jiFile;
import ji.io.jiFileUtils;
import ji.io.jiOutputStreamWrapper;
import ji.secure.EncryptionFilterInputStream;
import ji.server.control.jiHostedServletProxy;
import ji.streamer.servlet.jiInternalDefaultStreamerServlet;
import ji.util.jiURLParameterUtil;
import ji.util.jiURLUtils;
import ji.util.jiUtil;

/**
 * This class can be used to convert a URL to an InputStream. It is a subclass of HttpURLConnection with overriding logic.
 * An instance of the streamer servlet is obtained in the webapp and a fake HttpServletRequest and response are passed to it.
 * 
 * Content-Type and other relevant headers from the servlet are conveyed to the caller using getInputStream(), and getHeaderField().
 * The objects in this class are not reusable from a HTTP spec/API standpoint.
 * 
 * The input stream is backed by a local temp file, which is deleted when the connection is closed.
 */
public class DownloadURLConnection extends HttpURLConnection
{
	/**
	 * Returned once the request has run, so any later write fails.
	 */
	private static final OutputStream ERROR_OUTPUT_STREAM =
			new OutputStream() {
		@Override
		public void write(int b) throws IOException
		{
			throw new IOException("Connection has been closed and cannot be reused.");
		}
	};
	private final ViewOnePlatformService viewonePlatformService;
	
	private jiInternalDefaultStreamerServlet servlet;	
	private FakeHttpServletRequest myRequest;
	private FakeHttpServletResponse myResponse;
	private boolean errored;
	private boolean executed;
	private ByteArrayOutputStream requestData;
	private boolean closed;
	private boolean outputStreamClosed;

	private final int pageNumber;

	private jiFile tempfile;

	private final ReadOnlyHttpSessionStub session;

	private InputStream responseInput;

	private final Map<String,String> viewoneConfig;

	public DownloadURLConnection(URL url,  Map<String, Serializable> jiUserActionData,
			ViewOnePlatformService servicePlatformApp, Map<String,String> viewoneConfig, int pageNumber)
	{
		super(url);
		this.viewoneConfig = viewoneConfig;
		viewonePlatformService = servicePlatformApp;
		session = new ReadOnlyHttpSessionStub(null, jiUserActionData);
		
		requestData = new ByteArrayOutputStream();

		this.pageNumber = pageNumber;
	}
	@Override
	public void connect() throws IOException
	{
		// connect is idempotent. processRequest and getOutputStream both call it.
		if (connected)
			return;
		
		jiHostedServletProxy proxy = viewonePlatformService.getServletProxyFor("streamer");
		if (proxy != null)
		{
			javax.servlet.http.HttpServlet nakedServlet = proxy.getServlet();
			if (nakedServlet instanceof jiInternalDefaultStreamerServlet)
			{
				servlet = (jiInternalDefaultStreamerServlet) nakedServlet;
			}
		}
		
		// The servlet response is buffered in a temp file.
		tempfile = jiFileUtils.createTemporaryFile(viewonePlatformService.getParentId(), "djdwnld", 100 * 1024, false);

		BufferedOutputStream bufferedoutput = new BufferedOutputStream(new jiOutputStreamWrapper(tempfile));
		
		myResponse = new FakeHttpServletResponse(bufferedoutput);
		if (servlet == null)
		{
			myResponse.setStatus(404, "Streamer service not found");
			errored = true;
			throw new IOException("Connection failed:  Streamer service not initialised.");
		}
		StringBuilder sb = new StringBuilder();

		sb.append("http://dummyHost/streamer?op=streamer&");
		sb.append("originalDocURL").append("=");
		// An originalDocURL already in the URL is passed through as is. Otherwise the whole URL is
		// encoded as that parameter.
		String docURL = jiURLParameterUtil.getParameter(url.toExternalForm(), "originalDocURL");
		if (docURL != null)
		{
			sb.append(docURL);
		}
		else
		{
			sb.append(jiURLUtils.encodeURIData(url.toExternalForm()));
		}

		// A page of zero or less leaves out the page parameter.
		if(pageNumber> 0)
		{
			sb.append("&page=").append(pageNumber);
		}
		
		String url = sb.toString();

		URL myURL = new URL(url);
		
		myRequest = new FakeHttpServletRequest(myURL, servlet.getServletContext(), null,
				Collections.singletonMap("galranixAllowIdentity", "true"),
				null);
		myRequest.setHttpSession(session);

		myRequest.addParameter("op", "streamer");

		super.setRequestProperty("X-CId", "daejadownload");

		// Client
		super.setRequestProperty("cl", "v");

		// flag to indicate that the streamer does not accept encoding.
		super.setRequestProperty("Accept-Encoding", "identity");

		if(viewoneConfig != null)
		{
			// Each entry is added as a further X-DocumentConfig value, so every entry is passed on.
			for(Map.Entry<String, String> entry : viewoneConfig.entrySet())
			{
				super.addRequestProperty("X-DocumentConfig", entry.getKey() + "=" + entry.getValue());
			}
		}
		
		myRequest.setRequestHeaders(this.getRequestProperties());

		connected = true;
	}
	
	@Override
	public void setRequestProperty(String field, String newValue)
	{
		// only allow a few things
		String fieldLC = jiUtil.toLowerCase(field);
		if ("method".equals(fieldLC))
		{
			super.setRequestProperty(field, newValue);
		}
		else
		{
			throw new IllegalArgumentException("Request properties are not supported");
		}
	}
	
	@Override
	public InputStream getInputStream() throws IOException
	{
		// After close, an empty stream is returned and no request runs.
		if (!closed)
			processRequest();
		// Any non-200 status also gives an empty stream, whose close still frees resources.
		if (closed || (getResponseCode() != 200))
			return new InputStream()
		{
			@Override
			public int read() throws IOException
			{
				return -1;
			}
			@Override
			public void close() throws IOException
			{
				disconnectInternal();
			}
		};

		
		// Flushing pushes buffered servlet output into the temp file before it is read back.
		myResponse.getOutputStream().flush();
		String encoding = myResponse.getHeaders().getHeader("Content-Encoding");
		long contentLength  = this.getContentLength();
		// A negative content length is passed on as null, meaning the length is unknown.
		responseInput = tempfile.createIndependentInputStream(0L, contentLength < 0L ? null : contentLength);
		// A Content-Encoding containing "v1enc" means the body is wrapped for decryption.
		if (encoding != null && encoding.indexOf("v1enc") != -1)
			responseInput = new EncryptionFilterInputStream(responseInput);
		
		// Closing the returned stream disconnects and releases the temp file.
		return new FilterInputStream(responseInput) {
			@Override
			public void close() throws IOException {
				disconnectInternal();
			}
		};
	}
	
	@Override
	public int getResponseCode() throws IOException
	{
		// A servlet X-Error overrides any status and is reported as 500.
		processRequest();
		if (myResponse.getXError() != null)
			return 500;
		return myResponse.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException
	{
		processRequest();
		if (myResponse.getXError() == null)
			return myResponse.getResponseMessage();
		else
			return "HTTP/1.1 500 " + myResponse.getXError();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		connect();
		if (executed || (requestData == null) || outputStreamClosed)
			return ERROR_OUTPUT_STREAM;
		else
			return requestData;
	}

	@Override
	public void disconnect()
	{
		disconnectInternal();
	}

	/**
	 * Idempotent. It invalidates the session, blocks further use and releases the temp file.
	 */
	private void disconnectInternal()
	{
		session.invalidate();

		outputStreamClosed = true;
		closed = true;
		
		// delete local temp file if we got one
		try
		{
			if (responseInput!=null)
				responseInput.close();
			if (tempfile != null)
			{
				tempfile.close();
				tempfile.delete(viewonePlatformService.getParentId());
			}
		}
		catch (IOException ioe)
		{
			// just report a log error
			viewonePlatformService.log("Temp file close error: " +tempfile.getFilename(), ioe);
		}
	}

	@Override
	public boolean usingProxy()
	{
		return false;
	}

	@Override
	public String getHeaderFieldKey(int n)
	{
		processRequest();
		return myResponse.getHeaders().getHeaderFieldKey(n);
	}

	@Override
	public String getHeaderField(int n)
	{
		processRequest();
		return myResponse.getHeaders().getHeader(n);
	}

	@Override
	public String getHeaderField(String name)
	{
		processRequest();
		return myResponse.getHeaders().getHeaderValue(name);
	}

	@Override
	public Map<String,List<String>> getHeaderFields()
	{
		processRequest();
		// return a map that has multiple values per key
		return myResponse.getHeaders().getHeaderFields();
	}

	@Override
	public String toString()
	{
		return url.toString();
	}

	/** Warns if the connection was never closed. */
	@Override
	@SuppressWarnings("deprecation")
	public void finalize()
	{
		if (!closed)
		{
			System.out.println("WARNING: possible memory leak, close or release has not"
					+ " been called on custom download URLConnection.");
		}
	}

	/**
	 * Runs the servlet at most once. Header and response getters call it lazily, and later calls
	 * return early.
	 */
	private void processRequest()
	{
		// This early return also means the checks for errored and executed below never throw.
		if (executed || errored)
			return;
		if (closed)
			throw new IllegalStateException("Connection object has been closed and cannot be reused.");
		if (errored)
			throw new IllegalStateException("Connection object did not initialize correctly");
		if (executed)
			throw new IllegalStateException("Connection has already been used.");
		try
		{
			connect();
			executed = true;
			// The output stream is sealed before the body is copied into the request.
			outputStreamClosed = true;
			myRequest.setSourceInputStream(new ByteArrayInputStream(requestData.toByteArray()));
			requestData = null;			
			servlet.service(myRequest, myResponse);
		}
		catch(IOException ioe)
		{
			// Servlet failures become a 500 status instead of exceptions to the caller.
			myResponse.setStatus(500, "Internal Server Error");
			myResponse.setHeader("", "HTTP/1.1 500 Internal Server Error");
		}
		catch (ServletException ex)
		{
			myResponse.setStatus(500, "Internal Server Error");
			myResponse.setHeader("", "HTTP/1.1 500 Internal Server Error");
		}
	}

}
