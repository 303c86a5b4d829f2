/*
 * Collects the servlet's response locally instead of sending it, and makes the caller's thread
 * wait until the servlet has committed before reading any of it. Status, message and headers are
 * kept in fields and in contentHeaders. The body goes through SOutput into outStream, which is
 * built over the inStream that the connection hands to the caller. Commitment is one flag guarded
 * by this object's monitor: the first byte SOutput writes sets it, and so does flushBuffer. Every
 * getter the connection reads calls testCommitment first, except getLastModified, and errors and
 * redirects are reported by throwing IOException.
 */
package ji.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import ji.http.HTTPHeaders;
import ji.http.jiHttpHeaders;

public class jiGalranixServletResponse  extends HttpServletResponseWrapper
{

	private HTTPHeaders contentHeaders;
	private PipedInputStream inStream;
	/**
	 * Package-visible so that the connection's RequestRunnable can close it after a successful
	 * run.
	 */
	PipedOutputStream outStream;
	private int statusCode;
	private String message;
	/**
	 * Changed only under this object's monitor in setCommitted and checked under it in
	 * testCommitment; isCommitted reads it without locking.
	 */
	private boolean committed;
	private ServletOutputStream sout;
	private PrintWriter pw;
	private HttpServletResponse parentResponse;

	public jiGalranixServletResponse(HttpServletResponse parentResponse)
		throws IOException
	{
		super(parentResponse);
		this.parentResponse = parentResponse;

		contentHeaders = new jiHttpHeaders();
		inStream = new jiPipedInputStream(true);
		outStream = new jiPipedOutputStream(true, inStream);
		committed = false;
		// Every response starts at 200 with the message "OK".
		setStatus(HttpServletResponse.SC_OK);
		sout = null;
		pw = null;
	}

	/**
	 * Called after a servlet failure; only the writing end of the pipe is closed here.
	 */
	public void abandon()
	{
		try
		{
			outStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();		}
	}

	@Override
	public void flushBuffer() throws IOException
	{
		// Commits before flushing, so waiting getters are released even if the flush throws.
		setCommitted();
		outStream.flush();
	}

	@Override
	public int getBufferSize()
	{
		return 0;
	}

	@Override
	public String getCharacterEncoding()
	{
		// Fixed: setCharacterEncoding below has no effect.
		return "UTF-8";
	}

	@Override
	public String getContentType()
	{
		testCommitment();
		return contentHeaders.getHeader("Content-Type");
	}

	public long getLastModified()
	{
		return contentHeaders.getLongHeader("Last-Modified");
		}

	@Override
	public Locale getLocale()
	{
		testCommitment();
		return contentHeaders.getLocale();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException
	{
		// A stream and a writer exclude each other, and repeated calls return the same object
		// until reset drops it.
		if (pw == null)
		  {
			if (sout == null)
			{
			  sout = new SOutput(outStream, this);
				}

			return sout;
		  }
		else
		{
		  throw new IOException("PrintWriter has already been called returned from this object.");
			}
		}

	@Override
	public PrintWriter getWriter() throws IOException
	{
		if (sout == null)
		  {
			if (pw == null)
			{
			  // Encodes in UTF-8, matching getCharacterEncoding, and commits on the first byte
			  // written.
			  pw = new PrintWriter(new OutputStreamWriter(new SOutput(outStream, this), "UTF-8"));
				}

			return pw;
		  }
		else
		  {
		  throw new IOException("ServletOutputStream has already been returned from this object");
			}
		}

	@Override
	public boolean isCommitted()
	{
		return committed;
	}

	@Override
	public void reset()
	{
		if (committed)
		{
			throw new IllegalStateException("Response already committed.");
		}

		contentHeaders.clear();
		statusCode = HttpServletResponse.SC_OK;
		// The message is cleared to an empty string rather than the "OK" that setStatus sets.
		// Dropping the stream and writer lets either one be requested again.
		message = "";
		sout = null;
		pw = null;
	}

	@Override
	public void resetBuffer()
	{
	}

	@Override
	public void setBufferSize(int bufferSize)
	{
	}

	@Override
	public void setCharacterEncoding(String encoding)
	{
	}

	@Override
	public void setContentLength(int length)
	{
		contentHeaders.setRequestHeader("Content-Length", length);
		}

	@Override
	public void setContentType(String type)
	{
		contentHeaders.setRequestHeader("Content-Type", type);
		}

	@Override
	public void setLocale(Locale locale)
	{
		// Stores the three-letter ISO code under Accept-Language; for example, Locale.GERMANY
		// gives "deu".
		contentHeaders.setRequestHeader("Accept-Language", locale.getISO3Language());
		}

	@Override
	public void addCookie(Cookie cookie)
	{
		// Builds the Set-Cookie value by hand. A Cookie("id", "42") with path "/" and the default
		// max age of -1 gives "id=42; Path=/". The header stays in contentHeaders and is not
		// passed to the parent response.
		StringBuilder content = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
		if (cookie.getPath() != null)
		{
			content.append("; Path=").append(cookie.getPath());
		}
		if (cookie.getDomain() != null)
		{
			content.append("; Domain=").append(cookie.getDomain());
		}
		if (cookie.getMaxAge() >= 0)
		{
			content.append("; Max-Age=").append(cookie.getMaxAge());
		}
		if (cookie.getSecure())
		{
			content.append("; Secure");
		}
		if (cookie.isHttpOnly())
		{
			content.append("; HttpOnly");
		}
		contentHeaders.addRequestHeader("Set-Cookie", content.toString());
	}

	@Override
	public void addDateHeader(String name, long value)
	{
		contentHeaders.addRequestDateHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value)
	{
		contentHeaders.addRequestHeader(name, value);
	}

	@Override
	public void addIntHeader(String name, int value)
	{
		contentHeaders.addRequestHeader(name, value);
	}

	@Override
	public boolean containsHeader(String name)
	{
		return contentHeaders.isHeaderPresent(name);
	}

	@Override
	public String encodeRedirectURL(String url)
	{
		return parentResponse.encodeRedirectURL(url);
	}

	@Override
	public String encodeRedirectUrl(String url)
	{
		// The older spelling maps to encodeRedirectURL on the parent; encodeUrl below does the
		// same with encodeURL.
		return parentResponse.encodeRedirectURL(url);
	}

	@Override
	public String encodeURL(String url)
	{
		return parentResponse.encodeURL(url);
	}

	@Override
	public String encodeUrl(String url)
	{
		return parentResponse.encodeURL(url);
	}

	@Override
	public void sendError(int sc) throws IOException
	{
		sendError(sc, null);
		}

	@Override
	public void sendError(int sc, String msg) throws IOException
	{
		// No error page is produced. If the IOException leaves service, the connection reports
		// status 500 with this text as the message, for example "404 Not Found".
		if (msg == null)
		  {
		  throw new IOException(sc + "");
			}
		else
		  {
		  throw new IOException(sc + " " + msg);
			}
		}

	@Override
	public void sendRedirect(String location) throws IOException
	{
		throw new IOException("Redirect not permitted: " + location);
	}

	@Override
	public void setDateHeader(String name, long date)
	{
		contentHeaders.setRequestDateHeader(name, date);
	}

	@Override
	public void setHeader(String name, String value)
	{
		contentHeaders.setRequestHeader(name, value);
	}

	@Override
	public void setIntHeader(String name, int value)
	{
		contentHeaders.setRequestHeader(name, value);
	}

	@Override
	public void setStatus(int sc)
	{
		statusCode = sc;
		// The message is always "OK" here, so setStatus(404) records 404, "OK" and the status line
		// "HTTP/1.1 404 OK"; the two-argument form sets another text.
		message = "OK";
		contentHeaders.setRequestHeader("",
				"HTTP/1.1 " + sc + " OK");
	}

	@Override
	public void setStatus(int sc, String sm)
	{
		statusCode = sc;
		message = sm;
		contentHeaders.setRequestHeader("",
				"HTTP/1.1 " + sc + " " + sm);
	}

	public int getResponseCode()
	{
		testCommitment();
		return statusCode;
	}

	public String getResponseMessage()
	{
		testCommitment();
		return message;
	}

	public int getContentLength()
	{
		testCommitment();
		return contentHeaders.getIntHeader("Content-Length");
	}

	public String getContentEncoding()
	{
		testCommitment();
		return contentHeaders.getHeaderValue("Content-Transfer-Encoding");
	}

	public String getHeader(String key)
	{
		testCommitment();
		return contentHeaders.getHeaderValue(key);
	}

	public Map getHttpHeaders()
	{
		testCommitment();
		return contentHeaders.getHeaders();
	}

	public InputStream getInputStream()
	{
		testCommitment();
		return inStream;
	}

	public int getHeaderFieldInt(String name, int Default)
	{
		testCommitment();
		// The default is used only when the header is absent.
		int value = Default;
		if (contentHeaders.isHeaderPresent(name))
		{
			value = contentHeaders.getIntHeader(name);
		}
		return value;
	}

	public String getHeaderFieldKey(int n)
	{
		testCommitment();
		return contentHeaders.getHeaderFieldKey(n);
	}

	public String getHeaderField(int n)
	{
		testCommitment();
		return contentHeaders.getHeader(n);
	}

	/**
	 * waits for a perceived commitment
	 *
	 */
	private synchronized void testCommitment()
	{
		// Waits once for the notifyAll in setCommitted; after an interrupt the trace is printed
		// and the method returns without a commit.
		if (!committed)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void setCommitted()
	{
		// Shares the monitor with testCommitment, so setting the flag and waking waiters cannot
		// fall between a waiter's check and its wait.
		synchronized (this)
		{
			committed = true;
			notifyAll();
		}
	}

	private class SOutput
		extends ServletOutputStream
	{
		private OutputStream os;
		/**
		 * Only the first write checks and sets commitment; after that, bytes go straight to os.
		 */
		private boolean uncommitted;
		private jiGalranixServletResponse response;

		SOutput(OutputStream os, jiGalranixServletResponse response)
		{
			this.os = os;
			uncommitted = true;
			this.response = response;
		}

		@Override
		public void write(int b) throws IOException
		{
			if (uncommitted)
			{
				if (!response.isCommitted())
				{
					response.setCommitted();
				}
				uncommitted = false;
			}

			os.write(b);
		}

		@Override
		public void close() throws IOException
		{
			// ServletOutputStream inherits OutputStream's empty close and flush, so neither call
			// reaches the pipe; the connection flushes and closes outStream itself in clearBuffer.
			super.close();
		}

		@Override
		public void flush() throws IOException
		{
			super.flush();
		}

		/** Writes block, so the stream is always ready. */
		public boolean isReady()
		{
			return true;
		}

		/** Only blocking writes are supported. */
		public void setWriteListener(javax.servlet.WriteListener writeListener)
		{
			throw new IllegalStateException("Non-blocking writes are not supported");
		}
	}
}
