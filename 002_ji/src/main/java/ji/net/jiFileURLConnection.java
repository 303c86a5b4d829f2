package ji.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import ji.io.jiAutoCloseInputStreamWrapper;
import ji.io.jiFile;
import ji.io.jiFileFactory;
import ji.io.jiFileUtils;

import valritor.logging.jiLogManager;

/**
 * URLConnection that reads an existing file through the jiFile system.
 * The InputStream obtained from the URLConnection will be an AutoCloseInputStreamWrapper.
 */
public class jiFileURLConnection extends URLConnection {
	private static final boolean DEBUG = false;
	
	private jiFile file;
	private String parentId;

public jiFileURLConnection(URL url, String parentId) throws IOException {
	super(url);
	this.parentId = parentId;
}

@Override
public void connect() throws IOException {
	String filename = url.getFile();
	// Repeated calls reuse the file that is already open.
	if (file == null) {
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE))
			jiLogManager.logText(parentId, getClass().getName() + " to " + url);
		if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_FILTER))
			jiLogManager.logText(parentId, "jiFileURLConnection.connect(): filename=" + filename);
			
		try {
			if (jiFileUtils.exists(filename)) {
				// The file is only opened if it exists. Otherwise file stays null and the check
				// below throws.
				file = jiFileFactory.get().createInstance(filename, false, true, 0, true, parentId);
				// By default treat as a temp file.
				file.setEncryptedTempState(true);
				connected = true;
			}
		} catch (Exception e) {
			jiLogManager.handleException(parentId, e);
			// Only the message is kept; the original exception is not chained as the cause.
			throw new IOException(e.getMessage());
		} finally {
		}
	}

	if (file == null) {
		// IllegalStateException, not IOException; getInputStream turns it into an IOException.
		throw new IllegalStateException(filename + " not found");
	}
}
/**
 * Returns a input stream that reads from this open connection.
 *
 */
@Override
public java.io.InputStream getInputStream() throws IOException  {
	try {
		connect();
		// Each call creates a new wrapper around the same jiFile.
		return jiAutoCloseInputStreamWrapper.create(file, parentId);
	} catch (Exception e) {
		jiLogManager.handleException(parentId, e);
		throw new IOException(e.getMessage());
	}
}
}
