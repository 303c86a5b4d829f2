package com.renririx.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is a FilterInputStream which can block callers from
 * disconnecting the wrapped stream.
 */
public class ControlledCloseInputStream extends FilterInputStream {

	/**
	 * Indicator of whether or not a wrapped stream may be closed.
	 */
	private boolean canClose;

	/**
	 * Construct a ControlledCloseInputStream, wrapping the stream supplied, and
	 * setting the disconnect indicator.
	 * 
	 * @param in
	 *            the stream to be wrapped.
	 * @param canClose
	 *            the value signifying whether or not this stream can be
	 *            disconnected.
	 */
	public ControlledCloseInputStream(InputStream in, boolean canClose) {
		// The flag is fixed at construction and has no setter, so the close behaviour never
		// changes over the stream's lifetime.
		super(in);
		this.canClose = canClose;
	}

	/**
	 * Close the stream, but only if this stream has been marked as having a
	 * closable underlying stream.
	 * 
	 * @throws IOException
	 *             if the underlying stream cannot be closed.
	 */
	@Override
	public void close() throws IOException {
		// When canClose is false the wrapped stream stays open, so the code that created it keeps
		// ownership and must close it itself.
		if (canClose) {
			super.close();
		}
	}
}
