/*
 * Keeps the string last passed to onComplete, or "noHandler" after onIgnore, and serves it as a
 * UTF-8 byte stream from getInputStream, which returns null while nothing has been stored.
 */
package ji.v1event;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ji.net.URLCallback;

public class jiJavascriptEventCallBack implements JavaScriptEventHandlerCallback {
	
	public String result = "";

	@Override
	public void onComplete(String value, Object extraInfo) {
		synchronized (this)  {
		result = value;
		}
	}

	@Override
	public void onIgnore() {
		onComplete("noHandler", null);
	}

	@Override
	public boolean isScriptCallbackRequired() { return false; }

	@Override
	public InputStream getInputStream(URLCallback urlCallback) throws IOException {
		byte[] buffer = result.getBytes("UTF-8");
		if (!result.equals("")) {
		  // Waits one second before returning the stream; an interrupt only ends the wait early.
		  try { Thread.sleep(1000); } catch(InterruptedException i) {}
		  return new ByteArrayInputStream(buffer);
		}
		else 
		  return null;
	}

	@Override
	public void onError() {
	}

}
