package com.galranix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands on a stream with mark and reset switched off, so a reader that would buffer the whole
 * stream to be able to reset it reads it once instead.
 */
public class MarkDisabledInputStream extends FilterInputStream {

	public MarkDisabledInputStream(InputStream in) {
		super(in);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * The call is ignored rather than rejected, since some callers mark without checking
	 * markSupported; reset still fails.
	 */
	@Override
	public synchronized void mark(int readlimit) {
		// marks are not kept
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}
}
