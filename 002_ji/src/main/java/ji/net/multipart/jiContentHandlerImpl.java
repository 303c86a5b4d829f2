/*
 * Collects a part's body bytes as a list of copied chunks in memory until the total would reach
 * bufferSize. From then on, it keeps them in a temporary file named by jiCacheFile and appends
 * there. getBytes, stream, getInputStream and toString read from whichever store is active, and
 * contentSize counts every byte added. close drops the chunks, closes the file and deletes it, and
 * finalize calls close if it never ran.
 */
package ji.net.multipart;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import valritor.io.jiCacheFile;

public class jiContentHandlerImpl extends jiAbstractContentHandler {

	private static final boolean DEBUG = false;	
	/**
	 * Serves as the in-memory limit and also as the chunk size when stream copies the temp file
	 * out.
	 */
	private static final int bufferSize = 10240;

	private RandomAccessFile bufferFile;
	private File tempFile;
	private boolean closed;
	private List<byte[]> content;
	private long contentSize;
	private final String parentId;
	
	public jiContentHandlerImpl(String parentId) {
		this.parentId = parentId;
	}
	
	public boolean isRequestCancelled() {
		return false;
	}

	@Override
	public void setContentType(String value) {
	}
	
	@Override
	public void setSourceFilename(String value) {
	}

	@Override
	public void endContent() {
	}
	

	public void addContent(byte[] data, int startPos, int length) throws IOException {
		// The switch to a file happens on the chunk that would bring the total to 10240 or more.
		// With 10000 bytes held, adding 300 moves all 10000 to the file and writes the 300 after
		// them. Since the total never shrinks, every later chunk goes to the file as well.
		if ((contentSize + length) < bufferSize) {
			byte[] bytes = new byte[length];

			if (this.content == null) {
				this.content = new ArrayList<byte[]>();
			}
			
			for (int i = 0; i < length; i++) {
				bytes[i] = data[startPos++];
			}
			
			content.add(bytes);
		}
		else {
			// switch from memory to a temporary file once the buffer size is reached
			if (tempFile == null) {
				jiCacheFile cacheFile = jiCacheFile.getCacheFile(parentId);
				
				tempFile = new File(cacheFile.getTempFilename());
				
				bufferFile = new RandomAccessFile(tempFile, "rw");
				
				// getBytes must run while the chunk list is still set, because it reads the list
				// first; contentSize does not yet include the new chunk, so the array holds
				// exactly the bytes already buffered.
				byte[] bytes = getBytes();
				
				bufferFile.write(bytes);
				
				this.content = null;
			}
			
			bufferFile.write(data, startPos, length);
		}
			
		contentSize += length;
	}
	
	/**
	 * Without a file, the whole buffer is written in one call; otherwise the file is copied
	 * through a separate stream, which is closed even if writing fails.
	 */
	public void stream(OutputStream ostream) throws IOException {
		if (bufferFile == null) {
			ostream.write(getBytes());
		}
		else {
			InputStream istream = getInputStream();
			
			try {
				byte[] bytes = new byte[bufferSize];
				int read = 0;
				
				while ((read = istream.read(bytes)) != -1) {
					ostream.write(bytes, 0, read);
				}
			}
			finally {
				if (istream != null) {
					istream.close();
				}
			}
		}
	}

	public InputStream getInputStream() throws IOException {
		return getInputStream(false);
	}
	/**
	 * With notBuffered set, the stream is a StreamExt, so closing it also closes this handler and
	 * deletes the temp file.
	 */
	private InputStream getInputStream(boolean notBuffered) throws IOException {
		if (notBuffered) {
			if (bufferFile != null) {
				return new StreamExt(this, new FileInputStream(tempFile));
			}
			
			return new StreamExt(this, new ByteArrayInputStream(getBytes()));
		}
		
		if (bufferFile != null) {
			return new FileInputStream(tempFile);
		}
		
		return new ByteArrayInputStream(getBytes());
	}

	public void close() throws IOException {
		closed = true;

		content = null;
		
		if (bufferFile != null) {
			bufferFile.close();
		}
		
		if (tempFile != null) {
			if (tempFile.delete()) {
				tempFile = null;
			}
			else if (tempFile.delete()) {
				tempFile = null;
			}			
		}
	}
	
	File getTempResource() {
		return tempFile;
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
		if (!closed) {
			close();
		}
	}

	public String toString() {
		if (tempFile != null) {
			return tempFile.getAbsolutePath();
		}
		
		byte[] bytes = null;
		
		try {
			bytes = getBytes();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (bytes != null && bytes.length != 0) {
			return new String(bytes);
		}
		
		return super.toString();
	}

	/**
	 * Sizes above Integer.MAX_VALUE are refused because one array must hold everything; with
	 * nothing added, the result is an empty array.
	 */
	public byte[] getBytes() throws IOException {
		if (this.contentSize > Integer.MAX_VALUE) {
			throw new IllegalStateException("Buffered data too large to fit into a byte array");
		}

		byte[] bytes = new byte[(int) this.contentSize];
		int i = 0;
		
		if (content != null) {
			for (byte[] _data : this.content) {
				for (int j = 0; j < _data.length; j++) {
					bytes[i++] = _data[j];
				}
			}
		}
		else if (bufferFile != null) {
			// The file pointer is saved and restored so that later addContent calls keep appending
			// at the end.
			long pos = bufferFile.getFilePointer();
			bufferFile.seek(0);
			bufferFile.readFully(bytes);
			bufferFile.seek(pos);
		}
		
		return bytes;
	}

	public long getSize() throws IOException {
		return contentSize;
	}
	
	private static class StreamExt extends BufferedInputStream {
		
		private final jiContentHandlerImpl buff;
		
		StreamExt(jiContentHandlerImpl buff, InputStream is) {
			super(is);
			this.buff = buff;
		}
		
		/**
		 * An error closing the wrapped stream is printed and swallowed, so the handler is still
		 * closed.
		 */
		public void close() throws IOException {
				try {
					super.close();
				}
				catch (IOException ignore) {
					ignore.printStackTrace();
				}
				
				this.buff.close();
		}
		
	}
	
}
