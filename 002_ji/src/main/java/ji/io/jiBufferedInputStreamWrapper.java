package ji.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ji.logging.jiLogger;

/**
 * Multithreaded aware
 * 
 * Each thread keeps its own read position, mark and (if a buffer size was
 * given) its own read-ahead buffer over the shared jiFileRead.
 */
public class jiBufferedInputStreamWrapper extends InputStream {

	/**
	 * Per-thread state. pos is the absolute file offset of the next byte, bufAt is the file offset
	 * of buf[0] (-1 until the first fill), and validBytesInBuf is how many bytes of buf came from
	 * the last fill.
	 */
	private class Data {
		private byte buf[];
		private long bufAt = -1;
		private long pos = 0;
		private int validBytesInBuf;
		private long lastMark = 0;

		private Data() {
			// A buffer size of 0 leaves buf null, which every read path takes as the signal to
			// read straight from the file.
			if (bufferSize > 0) {
				buf = new byte[bufferSize];
			} else {
				buf = null;
			}
		}
	}

	private final jiFileRead fileObject;
	private final jiLogger logger;

	private final ConcurrentMap<Long, Data> allDatas = new ConcurrentHashMap<>();
	
	private final int bufferSize;
	
	/**
	 * Threads are keyed by thread id. putIfAbsent makes sure that if two calls for the same id
	 * race, both use the Data that got stored first.
	 */
	private Data data() {
		long id = Thread.currentThread().getId();
		Data data = allDatas.get(id);
		if (data != null)
			return data;
		data = new Data();
		Data data2 = allDatas.putIfAbsent(id, data);
		if (data2 != null)
			return data2;
		else
			return data;
	}

	/**
	 * Uses 0 bytes for input buffer (so reads directly through)
	 * 
	 * @param file
	 * @param logger Can be null
	 */
	public jiBufferedInputStreamWrapper(final jiFileRead file, jiLogger logger) {
		this(file, 0, logger);
	}

	/**
	 * @param file
	 * @param bufSize If 0 then no buffering will occur, data will be read directly from jiFileRead;
	 *                otherwise at least 8
	 * @param logger Can be null
	 */
	public jiBufferedInputStreamWrapper(final jiFileRead file, int bufSize, jiLogger logger) {
		this.fileObject = file;
		this.logger = logger;
		// Any nonzero size below 8 is raised to 8, so 3 becomes 8, while 0 stays 0 and means
		// unbuffered.
		if (bufSize != 0 && bufSize < 8)
			bufSize = 8;
		bufferSize = bufSize;
		// Put the first one in and the rest create lazily if they need it
		this.allDatas.put(Thread.currentThread().getId(), new Data());
	}

	/**
	 * The data argument only decides whether the exception is logged. A non-IOException is wrapped
	 * so callers see only IOException.
	 */
	private IOException ioException(Throwable e, Data data) {
		if (data != null && logger != null) {
			logger.log("", e);
		}
		if (e instanceof IOException) {
			return (IOException)e;
		} else {
			return new IOException(e);
		}
	}

	private IOException ioException(Throwable e) {
		if (logger != null) {
			logger.log("", e);
		}
		if (e instanceof IOException) {
			return (IOException)e;
		} else {
			return new IOException(e);
		}
	}

	/*
	 * This is the number of bytes between the calling thread's position and
	 * the end of the file.
	 * 
	 * Multithreaded friendly
	 */
	@Override
	public final int available() throws IOException {
		Data data = data();
		try {
			// The cast to int truncates if more than Integer.MAX_VALUE bytes remain, and the
			// result is negative if the position has been skipped past the end.
			return (int)(fileObject.getLengthExcludingExtension() - data.pos);
		} catch (Exception e) {
			throw ioException(e, data);
		}
	}

	@Override
	public final int read() throws IOException {
		Data data = data();
		try {
			if (data.buf != null) {
				int loc = fillAndGetBufferPosition(1, data);
				if (loc == -1) {
					return -1;
				}
				// loc is never -1 here because of the return above. The byte is masked with 0xff
				// below so that values 128..255 are not returned as negatives.
				byte i1 = loc == -1 ? -1 : data.buf[loc];
				data.pos++;
				return i1 & 0xff;
			} else {
				int i1;
					// The seek and the read must stay in one block locked on the shared file, or
					// another thread's seek could land between them.
					synchronized (fileObject) {
						fileObject.seek(data.pos);
						i1 = fileObject.readUnsignedByte();
						if (i1 != -1) {
							data.pos++;
						}
				}
				return i1;
			}
		} catch (EOFException e) {
			return -1;
		} catch (Exception e) {
			throw ioException(e, data);
		}
	}

	@Override
	public final int read(final byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Reads up to {@code len} bytes from the calling thread's position. When
	 * buffering, the data is copied from the thread's buffer, which is refilled
	 * from the jiFileRead as needed.
	 *
	 * @param b
	 *            destination of the data
	 * @param offset offset to start writing in b
	 * @param len number of bytes you wish to be read
	 * @return number of bytes actually read, or -1 if EOF
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public final int read(final byte b[], final int offset, final int len)
			throws IOException {
		Data data = data();
		return read(b, offset, len, data);
	}
	
	private final int read(final byte b[], final int offset, final int len, Data data)
			throws IOException {
		try {
			/*
			 * Iff NOT buffering, just issue the read directly.
			 */
			int intoBufferLoc, read;
			if (data.buf == null) {
				synchronized (fileObject) {
					fileObject.seek(data.pos);
					// The file's own position is never trusted, because other threads move it;
					// each read seeks to this thread's pos first.
					int read2 = fileObject.read(b, offset, len);
					if (read2 != -1) {
						data.pos += read2; // increment read location by how
											// much read
					}
					return read2;
				}
			}
			intoBufferLoc = fillAndGetBufferPosition(len, data);
			if (intoBufferLoc == -1) {
				return -1;
			}
			// This is the number of bytes the buffer holds from pos onward, capped at len. For
			// example, with bufAt=100, validBytesInBuf=50, pos=130 and len=40, loc is 30 and 20
			// bytes are copied here.
			read = Math.min(len, data.validBytesInBuf - intoBufferLoc);
			System.arraycopy(data.buf, intoBufferLoc, b, offset, read);
			data.pos += read; // increment read location by how much read
			if (read > 0) {
				// A request for 0 bytes gives read=0, so no further call is made.
				if (read < len) {
					/*
					 * Only part of the request came from the buffer, so read
					 * the rest with a further call. If that call hits EOF,
					 * the data read so far is returned.
					 */
					int read2 = read(b, offset + read, len - read, data);
					// The further call starts at a pos past the end of the buffer, so it refills.
					// A -1 from it means end of file, and the bytes already copied are returned.
					if (read2 >= 0)
						return read + read2;
				} else {
					return read;
				}
				return read;
			}
			return read;
		} catch (EOFException e) {
			return -1;
		} catch (Exception e) {
			throw ioException(e, data);
		}
	}

	private boolean alreadyLoadedNextByte(Data data) {
		// pos equal to bufAt + validBytesInBuf still counts as loaded, although that byte is one
		// past the buffer. This only affects whether skip seeks, since the next read refills
		// anyway.
		if (data.pos < data.bufAt) {
			// not yet in buf
			return false;
		} else if (data.pos > data.bufAt + data.validBytesInBuf) {
			// not yet in buf
			return false;
		}
		return true;
	}

	/**
	 * Returns the buffer array position to read from, which is also the number
	 * of bytes into the buffer of the current position. Refills the buffer from
	 * the current position if that position is not in the buffer.
	 *
	 * @param len
	 * @return the position in the buffer, or -1 if EOF
	 * @throws IOException
	 */
	private int fillAndGetBufferPosition(int len, Data data) throws IOException {
		// The buffer is only ever refilled to start exactly at pos, so after a refill the returned
		// position is always 0.
		if (data.pos < data.bufAt) {
			// not yet in buf
			synchronized (fileObject) {
				fileObject.seek(data.pos);
				data.validBytesInBuf = fileObject.read(data.buf);
			}
			data.bufAt = data.pos;
			if (data.validBytesInBuf < 0) {
				return -1;
			} else {
				return 0;
			}
		} else if (data.pos + 1 > data.bufAt + data.validBytesInBuf) {
			// not yet in buf
			synchronized (fileObject) {
				fileObject.seek(data.pos);
				data.validBytesInBuf = fileObject.read(data.buf);
			}
			data.bufAt = data.pos;
			if (data.validBytesInBuf < 0) {
				return -1;
			} else {
				return 0;
			}
		}
		// Here pos lies inside the buffer, so the difference is below the buffer size and fits in
		// an int.
		return (int)(data.pos - data.bufAt);
	}

	/**
	 * Moves the calling thread's position forward by {@code r} bytes and
	 * always reports all of them as skipped. The file is only seeked when not
	 * buffering or when the new position is outside the loaded buffer.
	 */
	@Override
	public final long skip(final long r) throws IOException {
		Data data = data();
		if (data.buf == null) {
			// r is added without checking sign or file length, and all r bytes are reported as
			// skipped even past end of file.
			data.pos += r;
			synchronized (fileObject) {
				fileObject.seek(data.pos);
			}
			return r;
		} else {
			try {
				data.pos += r;
				if (!alreadyLoadedNextByte(data)) {
					synchronized (fileObject) {
						fileObject.seek(data.pos); // seek to the next byte
					}
				}
				return r;
			} catch (Exception e) {
				throw ioException(e, data);
			}
		}
	}

	@Override
	public final boolean markSupported() {
		return true;
	}

	/*
	 * The read limit is ignored; the mark is simply the calling thread's
	 * current position.
	 */
	@Override
	public final void mark(final int flag) {
		Data data = data();
		data.lastMark = data.pos;
	}

	/**
	 * Multithreaded friendly
	 */
	@Override
	public final void reset() throws IOException {
		Data data = data();
		data.pos = data.lastMark;
		// When unbuffered, the file is seeked back to the mark. Reads seek to pos on their own
		// anyway.
		if (data.buf == null) {
				synchronized (fileObject) {
				try {
					fileObject.seek(data.lastMark);
				} catch (Exception e) {
					throw ioException(e, data);
				}
			}
		}
		/*
		 * No seek needed when buffering, because the next read checks the
		 * position against the buffer and loads from the file if needed.
		 */
	}

	@Override
	public final void close() throws IOException {
		try {
			// This closes the shared jiFileRead for every thread that uses this wrapper, not only
			// the caller.
			synchronized (fileObject) {
				fileObject.close();
				fileObject.releaseResources();
			}
		} catch (Exception e) {
			throw ioException(e);
		}
	}
}
