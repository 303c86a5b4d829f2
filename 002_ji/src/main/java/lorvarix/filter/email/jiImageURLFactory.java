package lorvarix.filter.email;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Set;

import valritor.logging.jiLogManager;

/**
 * Creates image URLs for email rendering, logging failures instead of throwing.
 */
public class jiImageURLFactory {
	private static final boolean DEBUG = false;

	/**
	 * Opens a connection and prints every response header on a tab-indented line. Used only for
	 * debugging.
	 */
	private static void showHeaders(URL url) throws Exception {
		URLConnection uc = url.openConnection();

		Map headers = uc.getHeaderFields();
		StringBuffer sb = new StringBuffer("jiImageURLFactory.showHeaders(): \n");

	    if(headers != null && !headers.isEmpty()) {
			for(String fieldName : (Set<String>) headers.keySet()) {
			    String headerField = uc.getHeaderField(fieldName);
			    sb.append("\t").append(fieldName).append("=").append(headerField);
			}
	    } else {
	        sb.append("\t").append("No headers found");
	    }
	    System.out.println(sb);
	}

	/**
	 * 
	 * @param base the base URL
	 * @param displayName the name of the URL to create
	 * @param pgmName name of program making URL to request
	 * @return a valid URL for the specified name, or null if it cannot be created
	 */
	public static URL createURL(URL base, String displayName, String pgmName) {
		URL url = null;

		try {
			// displayName is resolved against base, so it may be relative or absolute.
			url = new URL(base, displayName);
		} catch (MalformedURLException e) {
			jiLogManager.handleException(pgmName, e);
			// The exception goes to handleException in every case. The short message is logged
			// only when exception tracing is off.
			if(!jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION)) {
				jiLogManager.logText(pgmName, "invalid url: " + displayName);
			}
			url = null;
		} catch(IOException ioe1) {
			jiLogManager.handleException(pgmName, ioe1);
			if(!jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_EXCEPTION)) {
				jiLogManager.logText(pgmName, "IO Error: " + displayName);
			}
			url = null;
		} catch(Exception e) {
			jiLogManager.logText(pgmName, "Error for " + displayName + ": " + e.getMessage());
			jiLogManager.handleException(pgmName, e);
			url = null;
		}
		
		return url;
	}
}
