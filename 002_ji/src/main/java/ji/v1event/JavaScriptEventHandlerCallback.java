package ji.v1event;

import java.io.IOException;
import java.io.InputStream;

import ji.net.URLCallback;

/**
 * Script callback that can also supply an input stream and be told of an error.
 */
public interface JavaScriptEventHandlerCallback extends JavaScriptEventCallback{
	/**
	 * Returns whether a script callback is required.
	 * @return boolean 
	 */
	boolean isScriptCallbackRequired();
	/**
	 * returns the input stream.
	 * @param callback
	 * @return InputStream
	 * @throws IOException
	 */
	InputStream getInputStream(URLCallback callback) throws IOException; 
	/**
	 * Called on error.
	 */
	void onError();
}
