/*
 * Opens connections for URLs given to this stream handler, returning for each a
 * jiFileURLConnection that carries the id passed at construction.
 */
package ji.net.jifile;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import ji.net.jiFileURLConnection;

import valritor.logging.jiLogManager;

public class Handler extends URLStreamHandler {

	private String parentId;
	
	public Handler(String parentId) {
		this.parentId = parentId;
	}

	protected URLConnection openConnection(URL url) throws IOException {
		// The log text is built only when trace output is enabled.
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE)) {
			jiLogManager.logText(parentId, this.getClass().getName() + "openConnection() to " + url);
		}
		
		return new jiFileURLConnection(url, parentId);
	}
	
}
