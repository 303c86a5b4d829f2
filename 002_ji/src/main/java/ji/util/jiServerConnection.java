package ji.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import ji.document.jiDocument;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiIOUtil;
import ji.net.jiURLConnectionUtil;
import ji.net.jiURLEncoder;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;

/**
 * Sends data (annotations, saved pages) to a server: either as the raw body of a request to a
 * servlet, or as a form posted under a key. The reply is read afterwards; a reply of
 * <code>&lt;ok&gt;</code> (or none) means success.
 */
public class jiServerConnection
{
	/**
	 * Writes and progress events go in pieces of this size. A 20000-byte array goes out as 8192,
	 * 8192 and 3616 bytes, reporting 40, 81 and 100 percent.
	 */
	private static final int CHUNK = 8192;

	private final String parentId;
	private final boolean servlet;
	private final String contentType;
	private final boolean gzip;
	/**
	 * True only when a positive length was given and the data is not gzipped, since the compressed
	 * size is not known beforehand.
	 */
	private boolean fixedLength;
	private URLConnection conn;
	private OutputStream out;
	private InputStream in;

	/**
	 * @param servlet send the data as the raw request body (otherwise as a posted form)
	 * @param contentType the content type of the data; null for the default of the mode
	 * @param length the number of bytes that will be sent
	 * @param gzip the data is gzip compressed
	 */
	public jiServerConnection(URL url, String parentId, boolean servlet, String contentType, int length, jiDocument document,
			boolean gzip) throws IOException
	{
		this.parentId = parentId;
		this.servlet = servlet;
		this.contentType = contentType;
		this.gzip = gzip;
		conn = url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		jiURLConnectionUtil.setClientConnectionHeaders(conn, false, null, parentId);
		if (conn instanceof HttpURLConnection)
		{
			((HttpURLConnection) conn).setRequestMethod("POST");
			// In fixed-length mode exactly this many bytes must be written, or the request fails.
			// That is why it is not used for gzip.
			if (length > 0 && !gzip)
			{
				((HttpURLConnection) conn).setFixedLengthStreamingMode(length);
				fixedLength = true;
			}
		}
	}

	public jiServerConnection(URL url, String parentId, boolean servlet, int length, jiDocument document, boolean compress)
			throws IOException
	{
		this(url, parentId, servlet, null, length, document, compress);
	}

	public final URLConnection getConnection()
	{
		return conn;
	}

	private OutputStream open(String defaultType, boolean gzipped) throws IOException
	{
		// Headers can only be set before the stream opens. Once out exists, later calls reuse it,
		// and their content type and encoding are ignored.
		if (out == null)
		{
			conn.setRequestProperty("Content-Type", contentType != null ? contentType : defaultType);
			if (gzipped)
			{
				conn.setRequestProperty("Content-Encoding", "gzip");
			}
			out = conn.getOutputStream();
		}
		return out;
	}

	private void write(OutputStream os, byte[] data, jiStatusListener listener) throws IOException
	{
		for (int pos = 0; pos < data.length; pos += CHUNK)
		{
			int n = Math.min(CHUNK, data.length - pos);
			os.write(data, pos, n);
			progress(listener, pos + n, data.length);
		}
		os.flush();
	}

	private void progress(jiStatusListener listener, long done, long total)
	{
		if (listener != null && total > 0)
		{
			// The percentage is computed in long. In int, 100 times the count would overflow above
			// 21,474,836 bytes.
			listener.statusChanged(new jiStatusEvent(this, jiStatusEvent.PROGRESS, "" + (int) (100 * done / total)));
		}
	}

	/** Sends the bytes as the request body. */
	public final void sendToServlet(jiStatusListener listener, byte[] data) throws IOException
	{
		write(open("application/octet-stream", gzip), data, listener);
	}

	/** Sends the file as the request body. */
	public final void sendToServlet(jiStatusListener listener, jiFile file) throws IOException
	{
		sendFile(open("application/octet-stream", gzip), listener, file);
	}

	private void sendFile(OutputStream os, jiStatusListener listener, jiFile file) throws IOException
	{
		long total = file.length();
		long done = 0;
		byte[] buf = new byte[CHUNK];
		file.seek(0);
		int n;
		// Stops at the first read that returns 0 or less.
		while ((n = file.read(buf, 0, buf.length)) > 0)
		{
			os.write(buf, 0, n);
			done += n;
			progress(listener, done, total);
		}
		os.flush();
	}

	/**
	 * Posts the annotations. Data already form encoded (a form content type) goes as it is;
	 * otherwise it is posted under the key, URL encoded in the charset when asked.
	 */
	public final void annotationSendToPost(jiStatusListener listener, byte[] data, boolean fileNet, boolean useCharset,
			String charset, String postKey, boolean gzipped) throws Exception
	{
		// The form type is matched as a prefix, so "application/x-www-form-urlencoded;
		// charset=..." also counts as already encoded.
		boolean formEncoded = contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("application/x-www-form-urlencoded");
		byte[] body = data;
		String formType = null;
		// Wrapping as key=value makes the body longer than the given length. The fixed length is
		// therefore reset to the new byte count, which is only possible before the stream is
		// opened.
		if (!formEncoded && !gzipped && postKey != null && postKey.length() > 0)
		{
			String cs = useCharset && charset != null ? charset : "UTF-8";
			String value = jiURLEncoder.getHtmlEncoded(new String(data, cs), cs);
			body = (postKey + "=" + value).getBytes(cs);
			formType = "application/x-www-form-urlencoded" + (useCharset && charset != null ? ";charset=" + charset : "");
			if (out == null && fixedLength)
			{
				((HttpURLConnection) conn).setFixedLengthStreamingMode(body.length);
			}
		}
		if (fileNet)
		{
			conn.setRequestProperty("X-FileNet-Annotations", "true");
		}
		// Setting the form type and opening here means open() below finds out set and sends no
		// other Content-Type.
		if (formType != null && out == null)
		{
			conn.setRequestProperty("Content-Type", formType);
			out = conn.getOutputStream();
		}
		write(open("application/x-www-form-urlencoded", gzipped), body, listener);
	}

	/** Posts the file, gzip compressed when asked. */
	public final void fileSendToPost(jiStatusListener listener, jiFile file, boolean compress) throws IOException
	{
		OutputStream os = open("application/octet-stream", compress);
		if (compress)
		{
			// finish writes the gzip trailer but leaves the underlying stream open for
			// closeOutputStream.
			GZIPOutputStream gz = new GZIPOutputStream(os);
			sendFile(gz, listener, file);
			gz.finish();
		}
		else
		{
			sendFile(os, listener, file);
		}
	}

	public final void closeOutputStream() throws IOException
	{
		if (out != null)
		{
			out.close();
			out = null;
		}
	}

	/** The HTTP status line when the server did not answer with success; null otherwise. */
	public final String getPostResponse()
	{
		if (!(conn instanceof HttpURLConnection))
		{
			return null;
		}
		try
		{
			int code = ((HttpURLConnection) conn).getResponseCode();
			// Any 2xx status counts as success.
			if (code >= 200 && code < 300)
			{
				return null;
			}
			return code + " " + ((HttpURLConnection) conn).getResponseMessage();
		}
		catch (IOException e)
		{
			jiLogManager.handleException(parentId, e);
			// Without a message, the exception's toString is returned, so the result is never null
			// on failure.
			return e.getMessage() == null ? "" + e : e.getMessage();
		}
	}

	/** The body of the reply. */
	public final String readInputStream(int bufferSize) throws IOException
	{
		if (in == null)
		{
			in = conn.getInputStream();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The buffer has at least 256 bytes whatever the caller passes.
		jiIOUtil.pipe(in, bos, Math.max(bufferSize, 256));
		String cs = charsetOf(conn.getContentType());
		return new String(bos.toByteArray(), cs);
	}

	private static String charsetOf(String type)
	{
		if (type != null)
		{
			// For example, "text/xml; charset=\"ISO-8859-1\"; x=y" gives ISO-8859-1. Without a
			// charset parameter the result is UTF-8.
			int pos = type.toLowerCase(Locale.ENGLISH).indexOf("charset=");
			if (pos >= 0)
			{
				String cs = type.substring(pos + 8).trim();
				int end = cs.indexOf(';');
				return (end < 0 ? cs : cs.substring(0, end)).replace("\"", "").trim();
			}
		}
		return "UTF-8";
	}

	public final void closeInputStream()
	{
		if (in != null)
		{
			jiIOUtil.closeQuietly(in);
			in = null;
		}
	}

	/** Closes both streams and the connection; a failure to close the output is passed on after all are released. */
	public final void releaseResources() throws IOException
	{
		try
		{
			// The finally block releases the input and the connection even when closing the output
			// throws.
			closeOutputStream();
		}
		finally
		{
			closeInputStream();
			if (conn instanceof HttpURLConnection)
			{
				((HttpURLConnection) conn).disconnect();
			}
		}
	}

	/**
	 * The reply without surrounding white space, line breaks and an XML declaration; "" for none.
	 */
	public static String tidyResponse(String response, String parentId, boolean log)
	{
		if (response == null)
		{
			return "";
		}
		// Line breaks are removed, not replaced, so "<ok>\r\n" becomes "<ok>".
		String t = response.replace("\r", "").replace("\n", "").trim();
		if (t.startsWith("<?xml"))
		{
			int end = t.indexOf("?>");
			// "<?xml version=\"1.0\"?><ok/>" gives "<ok/>". An unterminated declaration gives "".
			t = end < 0 ? "" : t.substring(end + 2).trim();
		}
		if (log)
		{
			jiLogManager.logText(parentId, "Server response: " + t);
		}
		return t;
	}

	/** Whether a tidied reply reports success (it starts with &lt;ok&gt; or OK). */
	public static boolean responseOK(String tidied)
	{
		if (tidied == null)
		{
			return false;
		}
		String t = tidied.trim().toLowerCase(Locale.ENGLISH);
		// "ok" alone or followed by a space is accepted, but "okay" is not. "<ok>done</ok>" passes
		// on its prefix.
		return t.startsWith("<ok>") || t.startsWith("<ok/>") || t.equals("ok") || t.startsWith("ok ");
	}

	/**
	 * Sends the file by appending its content, URL encoded, to the address as the parameter
	 * "data", and checks the reply.
	 */
	public static boolean sendFileAsGet(String url, String fileName, String parentId, jiStatusListener listener, Object owner,
			jiDocument document)
	{
		jiFile file = null;
		HttpURLConnection http = null;
		try
		{
			file = jiFileFactory.get().createInstance(fileName, false, false, 0, parentId);
			// The whole file is read into memory, so its length must fit in an int.
			byte[] data = new byte[(int) file.length()];
			file.seek(0);
			int done = 0;
			// A read may return fewer bytes than asked, so reading repeats until the array is full
			// or the file ends.
			while (done < data.length)
			{
				int n = file.read(data, done, data.length - done);
				if (n < 0)
				{
					break;
				}
				done += n;
			}
			// The parameter is added with "?" when the address has no query, otherwise with "&":
			// "/save?id=1" becomes "/save?id=1&data=...".
			String full = url + (url.indexOf('?') < 0 ? "?" : "&") + "data=" + jiURLEncoder.getHtmlEncoded(new String(data, "UTF-8"), "UTF-8");
			URLConnection c = new URL(full).openConnection();
			jiURLConnectionUtil.setClientConnectionHeaders(c, parentId);
			if (listener != null)
			{
				listener.statusChanged(new jiStatusEvent(owner == null ? listener : owner, jiStatusEvent.PROGRESS, "50"));
			}
			String reply;
			try (InputStream is = c.getInputStream())
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				jiIOUtil.pipe(is, bos);
				reply = new String(bos.toByteArray(), charsetOf(c.getContentType()));
			}
			if (c instanceof HttpURLConnection)
			{
				http = (HttpURLConnection) c;
			}
			String tidied = tidyResponse(reply, parentId, jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET));
			// An empty reply also counts as success.
			return tidied.length() == 0 || responseOK(tidied);
		}
		catch (Exception e)
		{
			jiLogManager.handleException(parentId, e);
			// Every failure, including encoding and address errors, is logged and reported as
			// false, never thrown.
			return false;
		}
		finally
		{
			if (file != null)
			{
				file.releaseResources();
			}
			if (http != null)
			{
				http.disconnect();
			}
			if (listener != null)
			{
				// 100 percent is reported even after a failure, so listeners always see the end of
				// the transfer.
				listener.statusChanged(new jiStatusEvent(owner == null ? listener : owner, jiStatusEvent.PROGRESS, "100"));
			}
		}
	}
}
