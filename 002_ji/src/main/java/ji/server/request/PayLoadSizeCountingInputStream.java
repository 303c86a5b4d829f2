/*
 * Wraps a servlet request body stream and keeps a running count of the bytes actually read, so
 * that a request larger than the configured limit fails while it is being read. Both read paths
 * feed the same counter through incrementCounter, which throws PayLoadSizeException, an
 * IOException, once the total goes past the limit. Mark and reset are refused, and the
 * non-blocking calls pass straight to the wrapped stream.
 */
package ji.server.request;

import java.io.IOException;

import javax.servlet.ServletInputStream;

import ji.util.ServiceException;
import valritor.res.jiMsgConstants;

public class PayLoadSizeCountingInputStream extends ServletInputStream {

	private final ServletInputStream inputStream;
	private final long maxPayLoadSize;
	private long byteCount;
	
	public PayLoadSizeCountingInputStream(ServletInputStream inputStream, long maxPayLoadSize) {
		super();
		this.inputStream = inputStream;
		this.maxPayLoadSize = maxPayLoadSize;
		byteCount = 0;
	}

	@Override
	public int read() throws IOException {
		int res = inputStream.read();
		// a zero byte is a valid read; only -1 means end of stream
		if(res >= 0) {
			incrementCounter(1);
		}
		return res;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		// Routes through the ranged read below, so the bytes of one call are counted only once.
		return this.read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws PayLoadSizeException, IOException {
		int bytesRead = inputStream.read(b, off, len);
		// End of stream (-1) and zero-length reads leave the count unchanged.
		if(bytesRead > 0) {
			incrementCounter(bytesRead);
		}
		return bytesRead;
	}

	@Override
	public synchronized void mark(int readlimit) {
		throw new RuntimeException("Mark not supported");
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new RuntimeException("Reset not supported");
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public boolean isFinished() {
		return inputStream.isFinished();
	}

	@Override
	public boolean isReady() {
		return inputStream.isReady();
	}

	@Override
	public void setReadListener(javax.servlet.ReadListener readListener) {
		inputStream.setReadListener(readListener);
	}

	private void incrementCounter(int bytesRead) throws PayLoadSizeException {
		byteCount += bytesRead;
		// A payload of exactly maxPayLoadSize bytes is accepted; for example, with a limit of 100,
		// reads of 60 and 41 throw on the second read.
		if(byteCount > maxPayLoadSize) {
			throw new PayLoadSizeException(
					new ServiceException(jiMsgConstants.uploadSizeLimitExceeded,
							new String[] {Long.toString(maxPayLoadSize)},
							"Request payload size exceeded limit of " + maxPayLoadSize + " bytes.",
							null));
		}
	}
	@Override
	public void close() throws IOException {
		super.close();
		// Closes the wrapped request stream as well.
		inputStream.close();
	}

}
