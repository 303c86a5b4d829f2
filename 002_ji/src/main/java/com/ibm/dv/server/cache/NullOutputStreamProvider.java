/*
 * Accepts and ignores every call; get returns null, so callers receive no stream to write to.
 */
package com.ibm.dv.server.cache;

import java.io.IOException;
import java.io.OutputStream;

import ji.streamer.cache.OutputStreamProvider;

public class NullOutputStreamProvider implements OutputStreamProvider {

	@Override
	public void setMimeType(String mimeType) {
	}

	@Override
	public OutputStream get() throws IOException {
		return null;
	}

	@Override
	public void finished(boolean cancelled) throws IOException {			
	}

}
