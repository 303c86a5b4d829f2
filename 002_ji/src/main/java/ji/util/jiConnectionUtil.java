/*
 * Static helpers that open URL connections through jiRemoteConnectionUtil and read their bodies.
 * Every public connect overload funnels into connectURL, which packs the caller's flags into a
 * jiConnectionConfig. readURLFile and getURLSize connect that way, then hand the connection to
 * readFromConnection or to the remote helper's content-length lookup. readFromConnection opens the
 * input stream, sizes the transfer with getContentLength and passes both to readFromStream.
 * readFromStream copies the data to a file or to memory while reporting progress to an optional
 * jiStatusListener. The only shared state is a file factory fetched once.
 */
package ji.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import ji.document.jiDocumentConfig;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiIOUtil;
import ji.io.jiOutputStreamWrapper;
import ji.logging.jiLogger;
import ji.net.jiNetCache;
import ji.v1event.jiStatusEvent;
import ji.v1event.jiStatusListener;

import valritor.logging.jiLogManager;
import valritor.net.jiRemoteConnectionUtil;

public class jiConnectionUtil {

	private jiConnectionUtil() {
	}

	/**
	 * Read-only connect with no request body and no server options: throw_response is false,
	 * routing to the applet is on, and the caller's content length is passed through, where the
	 * other read-only overloads pass -1.
	 */
	public static final URLConnection connectURLRetrieveDataOnly(URL url,
			boolean use_cache, String parentId,
			int passed_content_length) throws Exception {
		return connectURL(url, null, use_cache, false, parentId,
				true, null, passed_content_length);
	}

	public static final URLConnection connectURLRetrieveDataOnly(URL url,
			String request_data, boolean use_cache, String parentId,
			jiNetCache.jiServerRequestOptions req_opts) throws Exception {
		return connectURL(url, request_data, use_cache, false, parentId,
				true, req_opts, -1);
	}

	public static final URLConnection connectURLRetrieveDataOnly(URL url,
			boolean use_cache, String parentId, boolean route_to_applet)
			throws Exception {
		return connectURL(url, null, use_cache, false, parentId,
				route_to_applet, null, -1);
	}

	/**
	 * Takes the same arguments as the first read-only overload except that throw_response is true;
	 * this overload sends no request data either.
	 */
	public static final URLConnection connectURLSendDataAllowed(URL url,
			boolean use_cache, String parentId,
			int passed_content_length) throws Exception {
		return connectURL(url, null, use_cache, true, parentId,
				true, null, passed_content_length);
	}

	/**
	 * The arguments are packed into a jiConnectionConfig in the order parentId, routing, options,
	 * request data, throw_response and content length, and the remote helper opens the connection
	 * with the cache flag.
	 */
	private static final URLConnection connectURL(URL url,
			String request_data, boolean use_cache, boolean throw_response,
			String parentId, boolean route_to_applet,
			jiNetCache.jiServerRequestOptions server_request_options,
			int passed_content_length) throws Exception {
		return jiRemoteConnectionUtil.connectURL(
				url,
				use_cache,
				new jiConnectionConfig(parentId, route_to_applet,
						server_request_options, request_data, throw_response,
						passed_content_length));
	}

	public static final String testHttpResponse(URLConnection connection,
			String parentId) {
		// Uses a fixed config (routing on, no options or body, throw_response false, length -1),
		// so only the connection and parentId vary.
		return jiRemoteConnectionUtil.testHttpResponse(connection,
				parentId, new jiConnectionConfig(parentId, true, null, null,
						false, -1));
	}

	/**
	 * Returns the document base URL, a blank-line separator and the fetched body decoded with the
	 * platform default charset. It returns null when no document base is known and the exception
	 * text when anything fails; the control argument is not read.
	 */
	public static final String getHTML(Object control, String parentId) {
		try {
			URL url = jiUtil2.getDocumentBase(parentId);
			if (url == null) {
				return null;
			}
			String toReturn = url + ": \n \n";
			byte[] bytes = readURLFile(url, null, parentId, true);
			if (bytes != null) {
				toReturn += new String(bytes);
			}
			return new String(toReturn);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return e.toString();
		}
	}

	public static final byte[] readURLFile(URL url,
			jiStatusListener p,
			String parentId, boolean is_polling) throws Exception {
		try {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
				jiLogManager.logText(parentId, "URL: URLFile "
						+ url + "...");
			}
			// is_polling doubles as the use_cache flag, and readFromConnection is always asked to
			// return the bytes in memory. Failures are logged and give null rather than an
			// exception.
			URLConnection uc = connectURLRetrieveDataOnly(url,
					is_polling, parentId, -1);
			if (uc == null) {
				return null;
			}
			return readFromConnection(uc, p, null, parentId, true);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return null;
		}

	}

	public static final int getURLSize(URL url,
			String parentId, String logid) throws Exception {
		try {
			if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
				jiLogManager.logText(parentId, "(" + logid
						+ ") URL: " + "Retieving URL Size...");
			}
			// Connects with the cache on and calls the remote length lookup with its flag fixed at
			// true, unlike getContentLength below. A missing connection or any exception yields 0.
			URLConnection uc = connectURLRetrieveDataOnly(url, true,
					parentId, -1);
			if (uc == null) {
				return 0;
			}
			return jiRemoteConnectionUtil.getContentLength(
					uc, true, parentId);
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			return 0;
		}

	}

	public static final int getContentLength(URLConnection connection,
			String parentId) {
		// The flag passed on is true unless the document config sets HTTP_USE_CONTENTLENTH_ONLY
		// for this parentId.
		return jiRemoteConnectionUtil.getContentLength(connection,
				!jiDocumentConfig.isSet(parentId,
						jiDocumentConfig.HTTP_USE_CONTENTLENTH_ONLY), parentId);
	}

	public static final byte[] readFromConnection(URLConnection connection,
			jiStatusListener p,
			String filename, String parentId, boolean is_polling)
			throws IOException {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
			jiLogManager.logText(parentId, "Connection: "
					+ "Reading connection...");
		}
		// The length is read before the stream opens and only drives progress percentages in
		// readFromStream; a value of 0 or less turns progress reporting off.
		int it = getContentLength(connection, parentId);
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET)) {
			jiLogManager.logText(parentId, "Connection: "
					+ "Retrieving " + it + " bytes...");
		}
		InputStream input = null;
		try {
			input = connection.getInputStream();
			return readFromStream(input, p, parentId, filename, is_polling, it);
		} finally {
			// The stream is closed here even when reading throws, because readFromStream does not
			// close its input.
			jiIOUtil.closeQuietly(input);
		}
	}

	/**
	 * Fetched once at class load and shared by every readFromStream call that writes to a file.
	 */
	private static final jiFileFactory fileFactory = jiFileFactory.get();

	public static final byte[] readFromStream(InputStream input,
			jiStatusListener p,
			String parentId, String filename, boolean is_polling,
			int content_length_it) throws IOException {
		if (input == null) {
			return null;
		}
		boolean has_returned = false;
		int delay = jiDocumentConfig.getInt(parentId, jiDocumentConfig.RETRIEVAL_TEXT_DELAY);
		long millis = System.currentTimeMillis();

		// Sets the initial capacity for the in-memory buffer to at least 2048, or to the available
		// count if larger. For example, 10000 available gives 10000 when polling, but a
		// non-polling read with a filename is held to 2048.
		int it = Math.max(input.available(), 2048);
		if (!is_polling && filename != null) {
			it = Math.min(it, 2048);
		}
		jiFile destFile = null;
		OutputStream dest = null;
		byte[] buffer = new byte[2048];
		int n = 0;
		int last_percent = 0;
		try {
			if (input != null) {
				boolean retr_failed = false;
				// A filename with a non-polling read writes straight to a new file through the
				// file factory; every other case gathers the bytes in memory.
				if (filename != null && !is_polling) {
					destFile = fileFactory.createInstance(filename, true, false,
							0, false, true, parentId);
					dest = new jiOutputStreamWrapper(destFile);
				} else {
					dest = new ByteArrayOutputStream(it);
				}
				int percent = 0;
				int r = 0;
				int read = 0;
				while ((read = input.read(buffer)) != -1) {
					r += read;
					// Once RETRIEVAL_TEXT_DELAY milliseconds have passed, a single event with code
					// 9 is sent. has_returned then records that the event with code 10 must follow
					// in the finally block.
					if (has_returned == false
							&& System.currentTimeMillis() - millis > delay) {
						try {
							if (p != null) {
								p.statusChanged(new jiStatusEvent(p, 9, ""));
							}
							has_returned = true;
						} catch (Exception e) {
						}
					}
					if (read > 0) {
						dest.write(buffer, 0, read);
						if (content_length_it > 0) {
							try {
								// Integer percent of the expected length, e.g. 2048 of 8000 bytes
								// gives 25. Only rising values below 100 are reported, so each
								// percent goes out at most once and 100 is never sent from here.
								percent = 100 * r / content_length_it;
								if (percent > last_percent && percent < 100) {
									last_percent = percent;
									if (p != null) {
										p.statusChanged(new jiStatusEvent(p, jiStatusEvent.PROGRESS,
												percent + ""));
									}
								}
							} catch (Exception e) {
								jiLogManager.handleException(parentId, e);
							}
						}
					}
				}
			}
		} finally {
			// Each cleanup step is guarded, so a failing close or listener cannot stop the others.
			// The file is closed, progress is reset with an empty value, and the code-10 event
			// follows only if the delayed one was sent.
			try {
				if (destFile != null) {
					destFile.close();
					destFile = null;
				}
			} catch (Exception e) {
			}
			try {
				if (p != null) {
					p.statusChanged(new jiStatusEvent(p, jiStatusEvent.PROGRESS, ""));
				}
			} catch (Exception e) {
			}
			try {
				if (has_returned && p != null) {
					p.statusChanged(new jiStatusEvent(p, 10, null));
				}
			} catch (Exception e) {
			}
		}
		// Bytes are returned only for polling reads, which always use the memory buffer; file
		// writes and other non-polling reads return null.
		if (is_polling && dest instanceof ByteArrayOutputStream) {
			return ((ByteArrayOutputStream) dest).toByteArray();
		} else {
			return null;
		}
	}

	public static void handleBasicAuthentication(URLConnection connection,
			jiLogger logger) {
		URL url = connection.getURL();
		String userInfo = url.getUserInfo();

		// The URL's user-info part is Base64-encoded and sent as an HTTP Basic Authorization
		// header; without user info the connection is left untouched. A log line is written only
		// when a logger is given and streamer or net tracing is on.
		if (userInfo != null) {
			if (logger != null
					&& (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_STREAMER) || jiLogManager
							.isTrace(jiLogManager.TraceParameter.TRACE_NET))) {
				logger.log("User info is present, attempting to use Basic Authentication to log in");
			}

			String encodedUserInfo = jiBase64.encode(userInfo);
			connection.setRequestProperty("Authorization", "Basic "
					+ encodedUserInfo);
		}

	}

}
