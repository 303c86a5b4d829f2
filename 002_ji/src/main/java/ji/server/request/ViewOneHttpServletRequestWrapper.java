/*
 * Wraps a request so that its body is read only through PayLoadSizeCountingInputStream, capped at
 * maxPayLoadSize. As in the servlet API, a request may use either getInputStream or getReader, and
 * calling the other afterwards throws IllegalStateException. Each accessor creates its object on
 * the first call and returns the same object on later calls.
 */
package ji.server.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ViewOneHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private final long maxPayLoadSize;
	
	BufferedReader bufferedReader = null;
	ServletInputStream cachedInputStream = null;
	
	public ViewOneHttpServletRequestWrapper(HttpServletRequest request, long maxPayLoadSize) {
		super(request);
		this.maxPayLoadSize = maxPayLoadSize;
	}
	
	@Override
	public ServletInputStream getInputStream() throws IllegalStateException, IOException {
		if(bufferedReader != null) {
			throw new IllegalStateException();
		}
		if(cachedInputStream == null) {
		    cachedInputStream = new PayLoadSizeCountingInputStream(super.getInputStream(), maxPayLoadSize); 
		}
		return cachedInputStream;
	}

	@Override
	public BufferedReader getReader() throws IllegalStateException, IOException {
		String encoding = this.getCharacterEncoding();
		if(cachedInputStream != null) {
			throw new IllegalStateException();
		}
		if(bufferedReader == null) {
		    if (encoding == null) {
		        // Falls back to UTF-8 when the request declares no character encoding.
		        encoding = "UTF-8";
		    }
		    // The reader gets its own counting stream and leaves cachedInputStream null, so a
		    // later getInputStream call sees bufferedReader set and throws.
		    bufferedReader = new BufferedReader(new InputStreamReader(
		    		new PayLoadSizeCountingInputStream(super.getInputStream(), maxPayLoadSize), encoding));
		}
	    return bufferedReader;
	}

}
