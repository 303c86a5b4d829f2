package ji.io;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

import ji.document.datasource.FileLocalDocumentSource;
import ji.document.datasource.LocalDocumentSource;
import ji.secure.EncryptionUtils;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * A file on disk, or (for names starting with {@link jiUtil#RAMFile}) in memory, read and written
 * through one file pointer. Reads are buffered when caching is on; a temporary file can be kept
 * obfuscated on disk ({@link #setEncryptedTempState}). Open files are listed in
 * {@link jiFileUtils#openFiles} until closed.
 */
public class jiFileImpl extends jiFileReadAdaptor implements jiFile {

	/**
	 * The bytes of a file held in memory, shared by every jiFileImpl opened on its name.
	 */
	public static final class jiMemoryElement {
		private String filename;
		private byte[] data = new byte[0];
		private int length;
		private int index = -1;

		/**
		 * The name is stored lower case, here and on rename.
		 */
		jiMemoryElement(String filename) {
			this.filename = filename.toLowerCase();
		}

		public String getFilename() {
			return filename;
		}

		public void rename(String newName) {
			filename = newName.toLowerCase();
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public synchronized void empty() {
			data = new byte[0];
			length = 0;
		}

		synchronized int length() {
			return length;
		}

		/**
		 * Grows to at least twice the old size plus 1024, so repeated small appends copy rarely.
		 * From 0, a 10-byte write gives 1024; at 1024, one byte more gives 3072.
		 */
		private void ensure(int size) {
			if (size > data.length) {
				data = Arrays.copyOf(data, Math.max(size, data.length * 2 + 1024));
			}
		}

		/**
		 * Returns -1 at or past the end, otherwise at most the bytes left. With length 100, a
		 * 50-byte read at 80 gives 20.
		 */
		synchronized int read(long pos, byte[] b, int off, int len) {
			if (pos >= length) {
				return -1;
			}
			int n = (int) Math.min(len, length - pos);
			System.arraycopy(data, (int) pos, b, off, n);
			return n;
		}

		/**
		 * Writing past the end extends the length, and a gap skipped over reads as zeros.
		 */
		synchronized void write(long pos, byte[] b, int off, int len) {
			int end = (int) pos + len;
			ensure(end);
			System.arraycopy(b, off, data, (int) pos, len);
			if (end > length) {
				length = end;
			}
		}
	}

	private final String filename;
	private final String parentId;
	private final boolean memoryFile;
	private boolean writeable;
	private final boolean caching;
	private final int cacheSize;
	private final boolean bookmarks;
	private final boolean compressedTempFile;
	private final boolean insecure;
	private final Lock writeLock = new ReentrantLock();
	/** Where this file was opened, for finding files left open. */
	public final String thisCreationStackTrace;

	private RandomAccessFile raf;
	private jiMemoryElement element;
	private long pointer;
	private long maxFilePointer;
	private boolean open;
	private boolean temporarilyClosed;
	private boolean encryptedTemp;
	private boolean readMarked;

	private byte[] buffer;
	private long bufferStart = -1;
	private int bufferLength;

	/**
	 * @param path the file; a name starting with {@link jiUtil#RAMFile} is held in memory
	 * @param create open for reading and writing, creating the file when it does not exist
	 * @param enableCache buffer the reads
	 * @param defaultCacheSize the size of the read buffer
	 * @param bookmarks the file carries bookmarks
	 * @param compressedTempFile the file is a compressed temporary file
	 * @param isInsecure the file is not obfuscated even when it is a temporary file
	 */
	public jiFileImpl(String path, boolean create, boolean enableCache, int defaultCacheSize, String parentId,
			boolean bookmarks, boolean compressedTempFile, boolean isInsecure) throws IOException {
		if (path == null) {
			throw new IOException("No file name");
		}
		this.filename = path;
		this.parentId = parentId;
		this.memoryFile = path.startsWith(jiUtil.RAMFile);
		this.writeable = create;
		this.caching = enableCache;
		// A size of zero or less falls back to an 8192-byte buffer.
		this.cacheSize = defaultCacheSize > 0 ? defaultCacheSize : 8192;
		this.bookmarks = bookmarks;
		this.compressedTempFile = compressedTempFile;
		this.insecure = isInsecure;
		// The stack of the opening call is kept so a file left open can be traced to where it was
		// opened.
		StringWriter sw = new StringWriter();
		new Throwable("jiFileImpl " + path).printStackTrace(new PrintWriter(sw));
		this.thisCreationStackTrace = sw.toString();
		openStore();
	}

	private void openStore() throws IOException {
		if (memoryFile) {
			// Lookup and insert run under one lock so that two opens of the same new name end up
			// with one element.
			synchronized (jiFileUtils.fileElements) {
				element = jiFileUtils.getElement(filename);
				if (element == null) {
					// A memory file opened read-only must already exist.
					if (!writeable) {
						throw new IOException("File not found: " + filename);
					}
					element = new jiMemoryElement(filename);
					jiFileUtils.fileElements.add(element);
				}
			}
		} else {
			File f = new File(filename);
			// Missing parent directories are created only when opening for writing.
			if (writeable) {
				File dir = f.getAbsoluteFile().getParentFile();
				if (dir != null && !dir.isDirectory()) {
					dir.mkdirs();
				}
			}
			raf = new RandomAccessFile(f, writeable ? "rw" : "r");
		}
		open = true;
		temporarilyClosed = false;
		// Each instance is registered under its own key, the name plus its identity hash, so two
		// opens of one file are listed separately.
		synchronized (jiFileUtils.openFilesSync) {
			jiFileUtils.openFiles.put(getUniqueIdentifier(), this);
		}
	}

	private void ensureOpen() throws IOException {
		// A file released by temporarilyClose is opened again here on its next use.
		if (temporarilyClosed) {
			reopenStore();
		}
		if (!open) {
			throw new IOException("File closed: " + filename);
		}
	}

	private void reopenStore() throws IOException {
		temporarilyClosed = false;
		if (!memoryFile) {
			raf = new RandomAccessFile(filename, writeable ? "rw" : "r");
		}
		open = true;
	}

	// ------------------------------------------------------------------ raw access

	private int rawRead(long pos, byte[] b, int off, int len) throws IOException {
		int n;
		if (memoryFile) {
			n = element.read(pos, b, off, len);
		} else {
			raf.seek(pos);
			n = raf.read(b, off, len);
		}
		if (n > 0 && encryptedTemp) {
			EncryptionUtils.obfuscate(b, off, n);
		}
		return n;
	}

	private void rawWrite(long pos, byte[] b, int off, int len) throws IOException {
		// Writes are refused for a read-only open and while setRead(true) is in force.
		if (!writeable || readMarked) {
			throw new IOException("File not open for writing: " + filename);
		}
		byte[] data = b;
		int start = off;
		if (encryptedTemp) {
			data = Arrays.copyOfRange(b, off, off + len);
			EncryptionUtils.obfuscate(data, 0, len);
			start = 0;
		}
		if (memoryFile) {
			element.write(pos, data, start, len);
		} else {
			raf.seek(pos);
			raf.write(data, start, len);
		}
		// Only a buffer that overlaps the written range is dropped; a buffer elsewhere in the file
		// stays valid.
		if (bufferStart >= 0 && pos < bufferStart + bufferLength && pos + len > bufferStart) {
			bufferStart = -1;
		}
	}

	private int readAt(byte[] b, int off, int len) throws IOException {
		ensureOpen();
		if (len == 0) {
			return 0;
		}
		int n;
		// Reads shorter than the buffer go through it, and longer ones go straight to the file. A
		// refill starts at the pointer, so with 8192 bytes buffered from 100, a 10-byte read at
		// 8290 returns only 2 bytes.
		if (caching && len < cacheSize) {
			if (bufferStart < 0 || pointer < bufferStart || pointer >= bufferStart + bufferLength) {
				if (buffer == null) {
					buffer = new byte[cacheSize];
				}
				int got = rawRead(pointer, buffer, 0, buffer.length);
				if (got <= 0) {
					bufferStart = -1;
					return -1;
				}
				bufferStart = pointer;
				bufferLength = got;
			}
			int from = (int) (pointer - bufferStart);
			n = Math.min(len, bufferLength - from);
			System.arraycopy(buffer, from, b, off, n);
		} else {
			n = rawRead(pointer, b, off, len);
			if (n <= 0) {
				return -1;
			}
		}
		pointer += n;
		// maxFilePointer is the furthest position reached by any read, write or seek, and it never
		// goes down.
		maxFilePointer = Math.max(maxFilePointer, pointer);
		return n;
	}

	private void readFully(byte[] b) throws IOException {
		int done = 0;
		while (done < b.length) {
			int n = readAt(b, done, b.length - done);
			if (n < 0) {
				throw new EOFException(filename);
			}
			done += n;
		}
	}

	// ------------------------------------------------------------------ jiRandomAccess

	@Override
	protected void seekInternal(long pos) throws IOException {
		ensureOpen();
		if (pos < 0) {
			throw new IOException("Negative seek " + pos);
		}
		pointer = pos;
		maxFilePointer = Math.max(maxFilePointer, pos);
	}

	@Override
	public long length() throws IOException {
		ensureOpen();
		return memoryFile ? element.length() : raf.length();
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return readAt(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] data, int pos, int len) throws IOException {
		return readAt(data, pos, len);
	}

	@Override
	public jiRandomAccessExtended createIndependentRandomAccess() throws IOException {
		// The copy has its own handle and pointer and keeps the encryptedTemp setting. It is
		// registered in openFiles separately and must be closed on its own.
		jiFileImpl copy = new jiFileImpl(filename, writeable, caching, cacheSize, parentId, bookmarks, compressedTempFile, insecure);
		copy.encryptedTemp = encryptedTemp;
		return copy;
	}

	@Override
	public InputStream createIndependentInputStream(final long pos, final Long len) throws IOException {
		// The stream reads through its own copy, so it never moves this file's pointer, and
		// closing the stream closes only the copy.
		final jiFileImpl copy = (jiFileImpl) createIndependentRandomAccess();
		copy.seek(pos);
		// Reads stop at pos + len: pos 10 with len 5 gives bytes 10 to 14. A null length reads to
		// the end of the file.
		final long end = len == null ? Long.MAX_VALUE : pos + len;
		return new InputStream() {
			@Override
			public int read() throws IOException {
				return copy.pointer >= end ? -1 : copy.read();
			}

			@Override
			public int read(byte[] b, int off, int n) throws IOException {
				if (copy.pointer >= end) {
					return -1;
				}
				return copy.read(b, off, (int) Math.min(n, end - copy.pointer));
			}

			@Override
			public void close() throws IOException {
				copy.close();
			}
		};
	}

	@Override
	public void close() throws IOException {
		// Closing twice does nothing. A temporarily closed file counts as open and is closed for
		// good here.
		if (!open && !temporarilyClosed) {
			return;
		}
		open = false;
		temporarilyClosed = false;
		buffer = null;
		bufferStart = -1;
		synchronized (jiFileUtils.openFilesSync) {
			jiFileUtils.openFiles.remove(getUniqueIdentifier());
		}
		if (raf != null) {
			raf.close();
			raf = null;
		}
	}

	// ------------------------------------------------------------------ jiRandomAccessExtended

	@Override
	public void write(int val) throws IOException {
		write(new byte[] { (byte) val }, 0, 1);
	}

	@Override
	public void write(byte[] data, int pos, int len) throws IOException {
		ensureOpen();
		rawWrite(pointer, data, pos, len);
		pointer += len;
		maxFilePointer = Math.max(maxFilePointer, pointer);
	}

	@Override
	public long getFilePointer() {
		return pointer;
	}

	@Override
	public Lock getWriteLock() {
		return writeLock;
	}

	// ------------------------------------------------------------------ jiFileRead

	@Override
	public boolean eof() throws IOException {
		return pointer >= length();
	}

	/** The files here carry no extension section, so this is the whole length. */
	@Override
	public long getLengthExcludingExtension() throws IOException {
		return length();
	}

	@Override
	public long getMaxFilePointer() {
		return maxFilePointer;
	}

	@Override
	public String getParentId() {
		return parentId;
	}

	@Override
	public boolean isExtended() {
		return false;
	}

	@Override
	public boolean isOpen() {
		return open || temporarilyClosed;
	}

	@Override
	public boolean isTemporarilyClosed() {
		return temporarilyClosed;
	}

	@Override
	public int read(int[] array, int offset, int len) throws IOException {
		// Only whole ints are stored: 1 to 3 leftover bytes at the end are read past but dropped.
		// The result is -1 only when nothing at all was read; len 0 gives 0.
		byte[] b = new byte[len * 4];
		int got = 0;
		while (got < b.length) {
			int n = readAt(b, got, b.length - got);
			if (n < 0) {
				break;
			}
			got += n;
		}
		int count = got / 4;
		for (int i = 0, p = 0; i < count; i++, p += 4) {
			array[offset + i] = ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
		}
		return got == 0 && len > 0 ? -1 : count;
	}

	@Override
	public byte readByte() throws IOException {
		int v = read();
		if (v < 0) {
			throw new EOFException(filename);
		}
		return (byte) v;
	}

	@Override
	public int readInt() throws IOException {
		byte[] b = new byte[4];
		readFully(b);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return readByte() & 0xff;
	}

	@Override
	public short readShort() throws IOException {
		byte[] b = new byte[2];
		readFully(b);
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	@Override
	public int read(short[] array, int offset, int len) throws IOException {
		// Same rule as for ints, with two-byte values.
		byte[] b = new byte[len * 2];
		int got = 0;
		while (got < b.length) {
			int n = readAt(b, got, b.length - got);
			if (n < 0) {
				break;
			}
			got += n;
		}
		int count = got / 2;
		for (int i = 0, p = 0; i < count; i++, p += 2) {
			array[offset + i] = (short) (((b[p] & 0xff) << 8) | (b[p + 1] & 0xff));
		}
		return got == 0 && len > 0 ? -1 : count;
	}

	@Override
	public void releaseResources() {
		try {
			close();
		} catch (IOException e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	@Override
	public void reopen() {
		try {
			if (temporarilyClosed) {
				reopenStore();
			} else if (!open) {
				openStore();
			}
		} catch (IOException e) {
			jiLogManager.handleException(parentId, e);
		}
	}

	/** Marks the file as being read: writes are refused until the mark is cleared. */
	@Override
	public void setRead(boolean read) {
		readMarked = read;
	}

	/** Releases the operating system handle; the next access opens the file again. */
	@Override
	public void temporarilyClose() {
		// Memory files and files not open are left as they are; only an open disk file gives up
		// its handle.
		if (open && !memoryFile && raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				jiLogManager.handleException(parentId, e);
			}
			raf = null;
			open = false;
			temporarilyClosed = true;
		}
	}

	@Override
	public jiFileRead readOnlyCopy() throws IOException {
		jiFileImpl copy = new jiFileImpl(filename, false, caching, cacheSize, parentId, bookmarks, compressedTempFile, insecure);
		copy.encryptedTemp = encryptedTemp;
		return copy;
	}

	@Override
	public boolean exists(String pageNo) {
		return memoryFile ? element != null : new File(filename).exists();
	}

	@Override
	public long getLength(String pageNo) throws IOException {
		return length();
	}

	@Override
	public String getUniqueIdentifier() {
		return filename + "@" + System.identityHashCode(this);
	}

	/** Logs a digest of the content; the type names the digest (e.g. "MD5"), CRC32 otherwise. */
	@Override
	public void showCheckSum(String type, String output) throws IOException {
		ensureOpen();
		// rawRead is used from offset 0, so the digest covers the whole file. A null or unknown
		// digest name falls back to CRC32, and the log line then says CRC32.
		long saved = pointer;
		try {
			MessageDigest md = null;
			try {
				md = type == null ? null : MessageDigest.getInstance(type);
			} catch (Exception e) {
				md = null;
			}
			CRC32 crc = new CRC32();
			byte[] b = new byte[65536];
			long pos = 0;
			int n;
			while ((n = rawRead(pos, b, 0, b.length)) > 0) {
				if (md != null) {
					md.update(b, 0, n);
				} else {
					crc.update(b, 0, n);
				}
				pos += n;
			}
			String sum;
			if (md != null) {
				StringBuilder sb = new StringBuilder();
				for (byte x : md.digest()) {
					sb.append(String.format("%02x", x));
				}
				sum = sb.toString();
			} else {
				sum = Long.toHexString(crc.getValue());
			}
			jiLogManager.logText(parentId, (output == null ? getLoggingName() : output) + " " + (md == null ? "CRC32" : type) + ": " + sum);
		} finally {
			pointer = saved;
		}
	}

	@Override
	public LocalDocumentSource getDocumentSource() {
		return new FileLocalDocumentSource(filename);
	}

	@Override
	public String getLoggingName() {
		return memoryFile ? filename : new File(filename).getName();
	}

	@Override
	public void delete(String pageNo) throws IOException {
		// Closed first, so the handle is released before the file or memory element is removed.
		close();
		if (memoryFile) {
			jiFileUtils.removeElement(filename, parentId);
		} else {
			File f = new File(filename);
			if (f.exists() && !f.delete()) {
				throw new IOException("Unable to delete " + filename);
			}
		}
	}

	// ------------------------------------------------------------------ jiFileWrite

	/** Keeps the bytes obfuscated on disk (for temporary files, unless marked insecure). */
	@Override
	public void setEncryptedTempState(boolean encryptedTempState) {
		// Buffered bytes were read under the old setting, so the buffer is dropped.
		this.encryptedTemp = encryptedTempState && !insecure;
		bufferStart = -1;
	}

	@Override
	public boolean isWriteable() {
		return writeable && !readMarked;
	}

	@Override
	public void flush() throws IOException {
		// Only a disk file opened for writing is synced; for a memory file this does nothing.
		if (raf != null && writeable) {
			raf.getFD().sync();
		}
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(int[] values) throws IOException {
		write(values, 0, values.length);
	}

	/** Writes values[start] up to (not including) values[end], four bytes each, high byte first. */
	@Override
	public void write(int[] values, int start, int end) throws IOException {
		byte[] b = new byte[(end - start) * 4];
		for (int i = start, p = 0; i < end; i++) {
			int v = values[i];
			b[p++] = (byte) (v >>> 24);
			b[p++] = (byte) (v >>> 16);
			b[p++] = (byte) (v >>> 8);
			b[p++] = (byte) v;
		}
		write(b, 0, b.length);
	}

	@Override
	public void write(long[] values) throws IOException {
		for (long v : values) {
			writeLong(v);
		}
	}

	@Override
	public void writeByte(byte b) throws IOException {
		write(new byte[] { b }, 0, 1);
	}

	@Override
	public void writeInt(int n) throws IOException {
		write(new int[] { n }, 0, 1);
	}

	@Override
	public void writeLong(long l) throws IOException {
		// High four bytes first, matching the other writers.
		writeInt((int) (l >>> 32));
		writeInt((int) l);
	}

	@Override
	public void writeShort(int i) throws IOException {
		write(new byte[] { (byte) (i >>> 8), (byte) i }, 0, 2);
	}

	@Override
	public void write(short[] s, int off, int len) throws IOException {
		byte[] b = new byte[len * 2];
		for (int i = 0, p = 0; i < len; i++) {
			short v = s[off + i];
			b[p++] = (byte) (v >>> 8);
			b[p++] = (byte) v;
		}
		write(b, 0, b.length);
	}

	@Override
	public String toString() {
		return "jiFileImpl(" + filename + ")";
	}
}
