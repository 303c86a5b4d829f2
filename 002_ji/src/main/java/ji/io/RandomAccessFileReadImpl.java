package ji.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import ji.document.datasource.LocalDocumentSource;

/**
 * Adapts a RandomAccessFile to the jiFileRead interface, tracking the
 * furthest file position reached.
 */
public class RandomAccessFileReadImpl extends jiFileReadAdaptor implements jiFileRead {
	/**
	 * The caller keeps ownership of the file until close() is called here.
	 */
	private RandomAccessFile file;
	private boolean fileOpened = false;
	
	// furthest position reached by seeks and reads
	private long maxFilePointer = 0;

	/**
	 * The passed file is taken to be open already.
	 */
	public RandomAccessFileReadImpl(RandomAccessFile randomAccessFile) {
		file = randomAccessFile;
		fileOpened = true;
	}

	public void close() throws IOException {
		fileOpened = false;
		file.close();
	}

	/**
	 * Only the highest seek target is kept, so seeking back leaves maxFilePointer unchanged.
	 */
	public void seekInternal(long pos) throws IOException {
		this.file.seek(pos);
		this.maxFilePointer = Math.max(this.maxFilePointer, pos);
	}

	public long length() throws IOException {
		return file.length();
	}

	/**
	 * The finally block updates the high-water mark even when the read throws.
	 */
	public int read(byte[] buffer) throws IOException {
		try {
			return file.read(buffer);
		}
		finally {
			this.maxFilePointer = Math.max(this.file.getFilePointer(), this.maxFilePointer);
		}
	}

	public int read() throws IOException {
		try {
			return file.read();
		}
		finally {
			this.maxFilePointer = Math.max(this.file.getFilePointer(), this.maxFilePointer);
		}
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		try {
			return file.read(buffer, offset, length);
		}
		finally {
			this.maxFilePointer = Math.max(this.file.getFilePointer(), this.maxFilePointer);
		}
	}

	public jiRandomAccess createIndependentRandomAccess() throws IOException {
		throw new UnsupportedOperationException("createIndependentRandomAccess");
	}

	/**
	 * The stream reads the channel at its own position, from pointer for length bytes (to the end
	 * when length is null), so this file's position does not move; closing it leaves the file open.
	 */
	public InputStream createIndependentInputStream(final long pointer, final Long length) throws IOException {
		final FileChannel channel = file.getChannel();
		final long end = length == null ? Long.MAX_VALUE : pointer + length;
		return new InputStream() {
			private long pos = pointer;

			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xFF;
			}

			public int read(byte[] b, int off, int n) throws IOException {
				if (pos >= end) {
					return -1;
				}
				int read = channel.read(ByteBuffer.wrap(b, off, (int) Math.min(n, end - pos)), pos);
				if (read > 0) {
					pos += read;
				}
				return read;
			}
		};
	}

	/**
	 * True only when the pointer sits exactly at the current length.
	 */
	public boolean eof() throws IOException {
		return file.getFilePointer()==file.length();
	}

	public long getFilePointer() throws IOException {
		return file.getFilePointer();
	}

	public long getLengthExcludingExtension() throws IOException {
		return file.length();
	}

	@Override
	public long getMaxFilePointer() {
		return 0;
	}

	@Override
	public String getParentId() {
		return null;
	}

	@Override
	public boolean isExtended() {
		return false;
	}

	public boolean isOpen() {
		return fileOpened;
	}

	@Override
	public boolean isTemporarilyClosed() {
		return false;
	}

	public byte readByte() throws IOException {
		try {
			return file.readByte();
		}
		finally {
			this.maxFilePointer = Math.max(this.file.getFilePointer(), this.maxFilePointer);
		}
	}

	public int readInt() throws IOException {
		try {
			return file.readInt();
		}
		finally {
			this.maxFilePointer = Math.max(this.file.getFilePointer(), this.maxFilePointer);
		}
	}

	public int readUnsignedByte() throws IOException {
		try {
			return file.readUnsignedByte();
		}
		finally {
			this.maxFilePointer = Math.max(this.file.getFilePointer(), this.maxFilePointer);
		}
	}

	@Override
	public void releaseResources() {

	}

	@Override
	public void reopen() {
		throw new UnsupportedOperationException();
	}

	public void setRead(boolean read) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void temporarilyClose() {
	}

	public short readShort() throws IOException {
		try {
			return file.readShort();
		}
		finally {
			this.maxFilePointer = Math.max(this.file.getFilePointer(), this.maxFilePointer);
		}
	}

	/**
	 * Reads up to length*2 bytes and packs each pair big-endian into one short, filling from index
	 * 0 whatever offset is. Returns whole shorts read, so 7 bytes gives 3.
	 */
	public int read(short[] shorts, int offset, int length) throws IOException {
		byte[] byteData = new byte[length*2];
		int read = this.read(byteData)/2;
		int p = 0;
		for (int i = 0; i < read; i++){
			shorts[offset + i] = (short)((byteData[p]<<8) | (byteData[p+1] & 0xFF));
			p += 2;
		}
		
		return read;
	}

	/**
	 * Pairs of shorts make each int, high half first; returns whole ints read, filling from index
	 * 0.
	 */
	@Override
	public int read(int[] pageNumbers2, int i, int pageCount) throws IOException {
		short[] shorts = new short[pageCount*2];
		int read = this.read(shorts, 0, pageCount*2)/2;
		int p = 0;
		for (int j = 0; j < read; j++){
			pageNumbers2[i + j] = (shorts[p]<<16) | (shorts[p+1] & 0xFFFF);
			p += 2;
		}
		
		return read;
	}

	@Override
	public jiFileRead readOnlyCopy() throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public boolean exists(String s) {
        return true;
    }
	
	public long getLength(String s) throws IOException {
        return file.length();
    }

	@Override
	public String getUniqueIdentifier() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void showCheckSum(String s, String s1) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public LocalDocumentSource getDocumentSource() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLoggingName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete(String s) throws IOException {
		throw new UnsupportedOperationException();
	}
}
