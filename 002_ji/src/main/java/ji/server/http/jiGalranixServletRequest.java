/*
 * Gives the servlet a request built from the caller's parent request and the connection URL. The
 * constructor copies the parent's parameters and every value of every header into local stores, so
 * setters on this object leave the parent untouched. Methods that depend on the URL answer from
 * the connection URL. Identity, session, address and cookie methods pass through to the parent
 * request, while attributes live in a local map. The body flows through a pipe: the connection
 * hands outputStream to the caller, and the servlet reads inputStream once, through getInputStream
 * or getReader.
 */
package ji.server.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import ji.http.HTTPHeaders;
import ji.http.jiHttpHeaders;
import ji.res.jiLocale;
import ji.util.jiIteratorAsEnumeration;
import ji.util.jiParameterMap;

public class jiGalranixServletRequest extends HttpServletRequestWrapper
{
	private URL							url;

	private HashMap						attributes;
	private HTTPHeaders					requestHeaders;
	/**
	 * Starts as a copy of the parent's parameters; setParameter and addParameter change only this
	 * copy.
	 */
	private jiParameterMap				parameters;
	
	PipedOutputStream					outputStream;
	/**
	 * Built with allowClose false, so close() on it only wakes waiters and the pipe stays open
	 * through abandon and the connection's disconnect.
	 */
	PipedInputStream					inputStream;
	
	jiLocale							locale;
	private String						charEncoding;
	
	/**
	 * Guards the single body read: getReader also goes through getInputStream, so whichever of the
	 * two is called second throws.
	 */
	private boolean						inputStreamRequested;
	HttpServletRequest					parentRequest;
	
	public jiGalranixServletRequest(URL url, HttpServletRequest parentRequest,
																		Map parameterMap)
		throws IOException
	{
		super(parentRequest);
		this.url = url;
		attributes = new HashMap();
		inputStream = new jiPipedInputStream(false);
		// The output stream is created over inputStream, so the bytes the caller writes are the
		// ones the servlet reads.
		outputStream = new jiPipedOutputStream(true, inputStream);
		
		parameters = new jiParameterMap();
		parameters.putAll(parentRequest.getParameterMap());
		
		requestHeaders = new jiHttpHeaders();
		Enumeration	hNames = parentRequest.getHeaderNames();
		String headName, headValue;
		Object headers = null;
		Object names = null;
		
		while (hNames.hasMoreElements())
		{
			headName = (String) hNames.nextElement();
			names = parentRequest.getHeaders(headName);
			// Every value of a repeated header is added, so a header sent twice keeps both of its
			// values.
			while (((Enumeration) names).hasMoreElements())
			{
				headValue = (String) ((Enumeration) names).nextElement();
				requestHeaders.addRequestHeader(headName, headValue);
			}
		}
		inputStreamRequested = false;
		this.parentRequest = parentRequest;
	}
	
	public void abandon()
	{
		try
		{
		   outputStream.close();
		   inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void setParameter(String name, String value)
	{
		parameters.addParameter(name, value, true);
		}

	public void addParameter(String name, String value)
	{
		parameters.addParameter(name, value);
		}

	
	public void addAttributes(HashMap a)
	{
		this.attributes.putAll(a);
		}

	public Object getAttribute(String name)
	{
		// Attributes come only from the local map, not from the parent request; attributes set on
		// the parent reach the servlet only if they are copied in with addAttributes.
		return attributes.get(name);
	}

	
	public Enumeration getAttributeNames()
	{
		return new jiIteratorAsEnumeration(attributes.keySet());
	}

	
	public String getCharacterEncoding()
	{
		// Null until setCharacterEncoding is called; nothing is taken from the parent or from the
		// Content-Type header.
		return this.charEncoding;
	}

	
	public int getContentLength()
	{
		return requestHeaders.getIntHeader("Content-Length");
	}

	
	public String getContentType()
	{
		String contentType = requestHeaders.getHeader("Content-Type");
		
		return contentType;
	}

	public ServletInputStream getInputStream() throws IOException
	{
		if (inputStreamRequested)
		{
			throw new IOException("InputStream already requested");
		}
			
		inputStreamRequested = true;
		// Wraps the shared pipe in a ServletInputStream; because the flag is already set, any
		// second call, including one from getReader, fails.
		return new inStream(inputStream);
	}

	
	public String getLocalAddr()
	{
		// Falls back to null when no parent request is held. The pass-through methods below follow
		// the same pattern with 0 or false, except isRequestedSessionIdValid, which answers true.
		if (parentRequest == null)
		{
			return null;
		}
		else
		{
		   return parentRequest.getLocalAddr();
		}
	}

	
	public String getLocalName()
	{
		if (parentRequest == null)
		{
			return null;
		}
		else
		{
		  return parentRequest.getLocalName();
		}
	}

	
	public int getLocalPort()
	{
		if (parentRequest == null)
		{
			return 0;
		}
		else
		{
		  return parentRequest.getLocalPort();
		}
	}

	
	public Locale getLocale()
	{
		Locale l = requestHeaders.getLocale();
		
		return l;
		}

	
	public Enumeration getLocales()
	{
		// TODO Complete getLocales
		return null;
	}

	
	public void setRequestProperty(String key, String value)
	{
		requestHeaders.addRequestHeader(key, value);
		}

	
	public String getParameter(String name)
	{
		return parameters.getParameter(name);
	}

	
	public Map getParameterMap()
	{
		return parameters;
	}

	
	public Enumeration getParameterNames()
	{
		return parameters.getParameterNames();
	}

	
	public String[] getParameterValues(String name)
	{
		return parameters.getParameterValues(name);
	}

	
	public String getProtocol()
	{
		return url.getProtocol();
	}

	
	public BufferedReader getReader() throws IOException
	{
		// Uses the encoding set through setCharacterEncoding, or the platform default charset when none is set.
		if (charEncoding == null)
		{
			return new BufferedReader(new InputStreamReader(getInputStream()));
		}
		// setCharacterEncoding stores the name without checking it, so a name the JVM does not
		// know throws UnsupportedEncodingException only here, after the stream already counts as
		// requested.
		return new BufferedReader(new InputStreamReader(getInputStream(), charEncoding));
	}

	
	public String getRealPath(String name)
	{
		return null;
	}

	
	public String getRemoteAddr()
	{
		if (parentRequest == null)
		{
			return null;
		}
		else
		{
		  return parentRequest.getRemoteAddr();
		}
	}

	
	public String getRemoteHost()
	{
		if (parentRequest == null)
		{
			return null;
		}
		else
		{
		 return parentRequest.getRemoteHost();
		}
	}

	
	public int getRemotePort()
	{
		if (parentRequest == null)
		{
			return 0;
		}
		else
		{
		 return parentRequest.getRemotePort();
		}
	}

	
	public RequestDispatcher getRequestDispatcher(String path)
	{
		if (parentRequest == null)
		{
			return null;
		}
		else
		{
		  return parentRequest.getRequestDispatcher(path);
		}
	}

	
	public String getScheme()
	{
		// Fixed for every request, whatever the URL says; isSecure likewise always answers true.
		return "galranix";
	}

	
	public String getServerName()
	{
		return url.getHost();
	}

	public int getServerPort()
	{
		// URL.getPort gives -1 when the URL names no port.
		return url.getPort();
	}

	
	public boolean isSecure()
	{
		return true;
	}

	
	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	
	public void setAttribute(String name, Object attr)
	{
		attributes.put(name, attr);
	}

	
	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException
	{
		charEncoding = encoding;
		}

	
	public String getAuthType()
	{
		return null;
	}

	
	public String getContextPath()
	{
		return null;
	}

	
	public Cookie[] getCookies()
	{

		// Cookies are read from the parent request on each call, not copied at construction.
		return parentRequest.getCookies();
	}

	
	public long getDateHeader(String name)
	{
		// Date headers are not parsed; 0 is returned for any name.
		return 0;
	}

	
	public String getHeader(String name)
	{
		return requestHeaders.getHeader(name);
	}

	
	public Enumeration getHeaderNames()
	{

		return requestHeaders.getHeaderNames();
	}

	public Enumeration getHeaders(String str)
	{
		return requestHeaders.getValues(str);
	}

	public int getIntHeader(String str)
	{
		return requestHeaders.getIntHeader(str);
	}

	public String getMethod()
	{
		// Always POST, so HttpServlet.service dispatches every call to doPost.
		return "POST";
	}

	public String getPathInfo()
	{
		return url.getPath();
	}

	public String getPathTranslated()
	{
		return url.getPath();
	}

	public String getQueryString()
	{
		return url.getQuery();
	}

	public String getRemoteUser()
	{
		if (parentRequest == null)
		{
			return null;
		}
		else
		{
		 return parentRequest.getRemoteUser();
		}
	}

	/**
	 * Returns only the path of the URL, without scheme, host or query.
	 */
	public String getRequestURI()
	{
		return url.getPath();
	}

	public StringBuffer getRequestURL()
	{
		// Unlike getRequestURI, this keeps the scheme, host, port and query.
		return new StringBuffer(url.toExternalForm());
	}

	public String getRequestedSessionId()
	{
		if (parentRequest == null)
		{
			return null;
		}
		else
		{
		  return parentRequest.getRequestedSessionId();
		}
	}

	public String getServletPath()
	{
		return url.getPath();
	}

	public HttpSession getSession()
	{
		if (parentRequest == null)
		{
			return null;
		}
		else
		{
		  return parentRequest.getSession();
		}
	}

	public HttpSession getSession(boolean create)
	{
		if (parentRequest == null)
		{
			return null;
		}
		else
		{
		 return parentRequest.getSession(create);
		}
	}

	public Principal getUserPrincipal()
	{
		if (parentRequest == null)
		{
			return null;
		}
		else
		{
		 return parentRequest.getUserPrincipal();
		}
	}

	public boolean isRequestedSessionIdFromCookie()
	{
		if (parentRequest == null)
		{
			return false;
		}
		else
		{
		 return parentRequest.isRequestedSessionIdFromCookie();
		}
	}

	public boolean isRequestedSessionIdFromURL()
	{
		if (parentRequest == null)
		{
			return false;
		}
		else
		{
		  return parentRequest.isRequestedSessionIdFromURL();
		}
	}

	public boolean isRequestedSessionIdFromUrl()
	{
		if (parentRequest == null)
		{
			return false;
		}
		else
		{
		 return parentRequest.isRequestedSessionIdFromUrl();
		}
	}

	public boolean isRequestedSessionIdValid()
	{
		if (parentRequest == null)
		{
			return true;
		}
		else
		{
		 return parentRequest.isRequestedSessionIdValid();
		}
	}

	public boolean isUserInRole(String role)
	{
		if (parentRequest == null)
		{
			return false;
		}
		else
		{
		 return parentRequest.isUserInRole(role);
		}
	}

	/**
	 * Package-visible end that the connection returns from its getOutputStream; the caller writes
	 * the request body here.
	 */
	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	/**
	 * Reads straight from the pipe, so a read blocks until the caller writes more or the pipe
	 * ends.
	 */
	class inStream extends ServletInputStream
	{
		InputStream is;

		inStream(InputStream is) throws IOException
		{
			this.is = is;
		}

		public int readLine(byte[] b, int off, int len) throws IOException
		{
			int count = 0;
			int eof = -1;
			int byt;
			int boff = off;

			// Stops at len bytes or at the end of b, whichever comes first, counting from off.
			while (count < len && boff < b.length)
			{
				byt = read();
				if (byt == eof)
				{
					if (count == 0)
					{
						count = eof;
					}
					break;
				}
				b[boff++] = (byte) byt;
				count++;
				// The newline is stored and counted. With "ab\ncd" in the pipe and room for 10
				// bytes, the first call returns 3 with "ab\n", the next returns 2 with "cd" once
				// the pipe ends, and the one after returns -1.
				if (byt == '\n')
				{
					break;
				}
			}

			return count;
		}

		public int read() throws IOException
		{
			return is.read();
		}

		/** Without buffered bytes the stream counts as read to the end. */
		public boolean isFinished()
		{
			try
			{
				return is.available() <= 0;
			}
			catch (IOException e)
			{
				// A failing available() also counts as finished.
				return true;
			}
		}

		/** Reads block, so the stream is always ready. */
		public boolean isReady()
		{
			return true;
		}

		/** Only blocking reads are supported. */
		public void setReadListener(javax.servlet.ReadListener readListener)
		{
			throw new IllegalStateException("Non-blocking reads are not supported");
		}

		// the shared pipe stays open
		public void close() throws IOException
		{
		}
	}

	public void addHeader(String name, String value)
	{
		requestHeaders.addRequestHeader(name, value);
	}

	public void setHeader(String name, String value)
	{
		requestHeaders.setRequestHeader(name, value);
	}

	public Map getHeaderMap()
	{
		return requestHeaders.getHeaders();
	}

}
