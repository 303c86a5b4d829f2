package ji.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import ji.net.cookie.jiCookieHandler;
import ji.res.jiVersionUtils;
import ji.util.CommonUtil;
import ji.util.jiParameterMap;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * Collection of utilities related to URL connections.
 */
public class jiURLConnectionUtil {

    /**
     * Set a desired client ID that is read by the server.
     */
    public static final void setClientType(URLConnection conn, String prefix) {
        conn.setRequestProperty("X-Client-Type", prefix);
    }

    /**
     * Set a desired version header that is read by the server.
     */
    public static final void setClientVersionHeader(URLConnection conn, String prefix) {
        String version = jiVersionUtils.getCodeVersionNoNull(prefix, CommonUtil.isServer());

        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_NET))
            jiLogManager.logText(prefix, System.currentTimeMillis() + "> Net: Setting " + "X-Client-Version" + ": " + version);

        conn.setRequestProperty("X-Client-Version", version);
    }

    /**
     * Set default properties that might be used on a URLConnection.
     */
    public static final void setClientConnectionHeaders(URLConnection conn, String prefix) {
        setClientConnectionHeaders(conn, false, "text/xml", prefix);
    }

    /**
     * Set default properties that might be used on a URLConnection.
     */
    public static final void setClientConnectionHeaders(URLConnection conn, boolean doGZip, String contentType, String prefix) {

        setClientVersionHeader(conn, prefix);

        if (doGZip)
            conn.setRequestProperty("Content-Encoding", "gzip");
        if (!jiUtil.isEmpty(contentType))
            conn.setRequestProperty("Content-Type", contentType);

        // Cookies are added from the page first and then from the store, and the license codebase
        // last, so later steps see the earlier headers.
        jiCookieHandler.addCookiesFromAppletOuterHTML(conn, prefix);

        jiCookieHandler.addCookiesFromStore(conn, prefix);

        jiUtil.initConnectionLicenseCodebase(conn, prefix);
    }
    
    /**
	 * This method posts the given data (key value combinations stored in the
	 * paramHashMap) to the given conn.
	 * 
	 * @param conn		
	 *            the conn against which the call should be executed
	 * 
	 * @param paramHashMap	
	 *            the post parameters
	 * @xparam prefix 
	 *			  the name of the applet
	 */
	public static final void postData(HttpURLConnection conn, jiParameterMap paramHashMap, String prefix) throws IOException {
		int sizeMax = paramHashMap.getTotalValueCount();
		int iii = 0;
		String keys[][] = new String[paramHashMap.getTotalValueCount()][2]; // java
																		    // does
																		    // not
																		    // allow
																		    // 2-d
																		    // arrays,
		String key = null; 													// only arrays
		String[] val = null; 												// of
																		    // arrays
																		    // or
		Iterator keysIterator = paramHashMap.keySet().iterator(); 	        // final
																			// dimension
																			// can
																			// be
																			// varyingly
																			// long.

		while (keysIterator.hasNext() && iii < sizeMax) {
			key = (String) keysIterator.next();
			val = paramHashMap.getParameterValues(key);
			for (int k = 0; k < val.length; k++) {
				// A null value is replaced in the caller's array too, since val is the map's own
				// array, so it posts as "key=" and the encoder never sees null.
				if (val[k] == null)
					val[k] = "";
				keys[iii][0] = key;
				keys[iii][1] = val[k];
				iii++;
			}
		}
		// The table is sized by the total value count; if fewer pairs are filled in, the
		// trailing rows stay null and the overload below fails on them.
		postData(conn, keys, prefix);
	}
	
	/**
	 * This method posts the given data (key value combinations stored in the
	 * paramTable) to the given conn.
	 * 
	 * @param conn		
	 *            the conn against which the call should be executed
	 * 
	 * @param paramTable	
	 *            the post parameters
	 * @xparam prefix 
	 *			  the name of the applet
	 */
	public static final void postData(HttpURLConnection conn, String[][] paramTable, String prefix) throws IOException {

		BufferedOutputStream wr = null;
		try {
			StringBuffer postData = new StringBuffer();
			byte[] outputBytes = null;

			if (paramTable != null) {

				for (int i = 0; i < paramTable.length; i++) {
					postData.append(paramTable[i][0]);
					postData.append("=");
					// Only the value is encoded; keys are appended as they stand, so a key holding
					// '&' or '=' would split the pair.
					postData.append(URLEncoder.encode(paramTable[i][1], "UTF-8"));
					// The separator goes between pairs only, so an empty table posts an empty body
					// with Content-Length 0.
					if ((i + 1) != paramTable.length)
						postData.append("&");
				}

				// getBytes() uses the platform default charset, so the byte count sent as
				// Content-Length matches the body only because the URL-encoded text is plain
				// ASCII.
				outputBytes = postData.toString().getBytes();

				conn.setDoOutput(true);
				conn.setDoInput(true);

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Length", "" + outputBytes.length);
			} else
				conn.setRequestProperty("Content-Length", "0");

			// The method, headers and doOutput must all be set before connect(); HttpURLConnection
			// rejects changes once connected.
			conn.connect();

			if (outputBytes != null) { // got something to write?
				wr = new BufferedOutputStream(conn.getOutputStream());
				wr.write(outputBytes);
			}
		} finally {
			if (wr != null) {
				try {
					// The stream is flushed but not closed; a failed flush is logged rather than
					// thrown, so the caller still reads the response.
					wr.flush();
				} catch (Exception e) {
					jiLogManager.handleException(prefix, e);
				}
			}
		}
	}
	
	/**
	*
	* To be invoked on a conn which already received the response. 
	*
	* We cannot get the entire header at once. Need to check every single
	* field.
	*/
	public static final boolean isNoCacheDetected(URLConnection conn) {
		final String COH = "Cache-Control";
		final String PH = "Pragma";
		final String NOCACHE = "no-cache";
		String coh = conn.getHeaderField(COH);
		// Matching is by substring, so "private, no-cache" or "no-cache=Set-Cookie" also count as
		// no-cache.
		if (coh != null && coh.toLowerCase(Locale.ENGLISH).indexOf(NOCACHE) > -1)
			return true;

		coh = conn.getHeaderField(PH);
		if (coh != null && coh.toLowerCase(Locale.ENGLISH).indexOf(NOCACHE) > -1)
			return true;

		return false;
	}
}
