/*
 * A jiFileRead over a byte buffer that comes from a CacheLifecycleHandler. Reads and seeks go
 * through a ByteBufferRandomAccessStreamHelper that owns the position, the closed state and the
 * encrypt option. Copies, independent accessors and document sources all flush the handler first
 * and then share it, so they see the same data with their own positions. Ints and shorts are read
 * big-endian.
 */
package ji.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import ji.document.datasource.ByteBufferLocalDocumentSource;
import ji.document.datasource.ByteBufferRandomAccessStreamHelper;
import ji.document.datasource.CacheLifecycleHandler;
import ji.document.datasource.LocalDocumentSource;
import ji.nio.ByteBufferProvider;

import valritor.logging.jiLogManager;

public class jiFileReadOnlyByteBuffer extends jiFileReadAdaptor {
	
	
	/**
	 * Shared with every copy made from this object, so close() here closes the handler that the
	 * copies also use.
	 */
	protected final CacheLifecycleHandler cacheHandler;
	protected final ByteBufferRandomAccessStreamHelper helper;
	protected final ByteBufferProvider provider;
	protected final boolean encrypt;
	protected final String parentId;

	public jiFileReadOnlyByteBuffer(String parentId,
			boolean encrypt,
			CacheLifecycleHandler handler) {
		this(parentId, encrypt, handler, false);
	}
	
	protected jiFileReadOnlyByteBuffer(String parentId,
			boolean encrypt,
			CacheLifecycleHandler handler,
			boolean writable) {
		
		
		this.parentId = parentId;
		cacheHandler = handler;
		this.encrypt = encrypt;
		this.provider = cacheHandler.getByteBufferProvider();
		// The helper is built once per object. Whether it is writable is fixed here and read back
		// through helper.isWritable().
		helper = new ByteBufferRandomAccessStreamHelper(provider, writable, encrypt);
	}
	
	@Override
	public final String getParentId() {
		return parentId;
	}
	
	@Override
	public boolean eof()
			throws IOException {
		return helper.eof();
	}

	@Override
	public long getFilePointer()
			throws IOException {
		return helper.getFilePointer();
	}

	@Override
	public long getLengthExcludingExtension()
			throws IOException {
		return length();
	}

	@Override
	public long getMaxFilePointer() {
		return 0;
	}

	@Override
	public boolean isExtended() {
		return false;
	}

	/**
	 * Open and temporarily closed both depend on the helper's closed flag; temporarilyClose and
	 * reopen switch between them.
	 */
	public boolean isOpen() {
		return provider != null && helper != null && !helper.isClosed();
	}

	@Override
	public boolean isTemporarilyClosed() {
		return provider != null && helper != null && helper.isClosed();

	}

	/**
	 * The count is capped to the room left in buf after off. The result is the number of ints
	 * stored, built big-endian: bytes 00 00 01 02 become 258.
	 */
	@Override
	public int read(int[] buf, int off, int maxInts)
			throws IOException {
		
		int max = Math.min(maxInts, buf.length - off);
		byte[] bytes = new byte[max * 4];
		int readCount = helper.read(bytes, 0, max * 4);
		
		// A byte count that is not a multiple of four fails the whole read, even if some whole
		// ints came before the partial one.
		if(readCount % 4 != 0)
			throw new IOException("Data incomplete");
		else if(readCount == 0)
			return 0;
		
		int ints = readCount / 4;
		
		int index = 0;
		for(int i=0; i<ints; i++) {
			int i1 = bytes[index++] & 0xFF;
			int i2 = bytes[index++] & 0xFF;
			int i3 = bytes[index++] & 0xFF;
			int i4 = bytes[index++] & 0xFF;
			buf[off+i] = ((i1 << 24) + (i2 << 16) + (i3 << 8) + i4);
		}
		
		return ints;
		
	}

	@Override
	public byte readByte()
			throws IOException {
		
		// End of data throws EOFException, so it cannot be mistaken for a real 0xFF byte.
		final int value = helper.read();
		if (value < 0) {
			throw new EOFException();
		}
		return (byte) value;
	}

	/**
	 * Reading fewer than one whole int gives a plain IOException, not an EOFException.
	 */
	@Override
	public int readInt()
			throws IOException {
		int[] buf = new int[1];
		if( read(buf, 0, 1) == 1)
			return buf[0];
		throw new IOException();
	}

	/**
	 * Goes through read(), so the end of data gives -1 there, which becomes an EOFException here.
	 */
	@Override
	public int readUnsignedByte()
			throws IOException {
		final int value = read();
        if (value < 0) {
            throw new EOFException();
        }
        return value;
	}

	/**
	 * Left empty, so releasing resources frees nothing; close() is what closes the handler.
	 */
	@Override
	public void releaseResources() {
		
	}

	@Override
	public void reopen() {
		helper.reopen();
	}

	public void setRead(boolean readable) {
		if(!readable)
			throw new UnsupportedOperationException();
	}

	@Override
	public void temporarilyClose() {
		helper.close();
	}

	@Override
	public short readShort()
			throws IOException {
		short[] buf = new short[1];
		if( read(buf, 0, 1) == 1)
			return buf[0];
		throw new IOException();
	}

	/**
	 * Same scheme as the int read, two bytes per value: bytes 01 02 give 258, and an odd byte
	 * count fails.
	 */
	public int read(short[] buf, int off, int maxShorts)
			throws IOException {
		
		int max = Math.min(maxShorts, buf.length - off);
		byte[] bytes = new byte[max*2];
		
		int readCount = helper.read(bytes, 0, max*2);
		
		if(readCount % 2 != 0)
			throw new IOException("Data incomplete");
		else if(readCount == 0)
			return 0;
		
		int shorts = readCount / 2;
		
		int index = 0;
		for(int i=0; i<shorts; i++) {
			int i1 = (bytes[index + 0] & 0xFF) << 8;
			int i2 = bytes[index + 1] & 0xFF;
			buf[off+i] = (short) (i1 + i2);
			index += 2;
		}
		
		return shorts;
	}

	/**
	 * The flush comes first so the copy sees everything written so far. The copy is always
	 * non-writable.
	 */
	@Override
	public jiFileRead readOnlyCopy()
			throws IOException {
		cacheHandler.flush();
		return new jiFileReadOnlyByteBuffer(parentId, encrypt, cacheHandler);
	}

	/**
	 * The filename is ignored; the answer is whether the provider holds any data. getLength also
	 * ignores its argument.
	 */
	public boolean exists(String filename) {
		return provider != null && ! provider.isEmpty();
	}

	@Override
	public long getLength(String filename)
			throws IOException {
		return provider.getLength();
	}

	@Override
	public String getUniqueIdentifier() {
		return provider.getUniqueIdentifier();
	}

	@Override
	public void showCheckSum(String title, String pathId)
			throws IOException {
		long pos = helper.getFilePointer();
		// The checksum reads from an independent stream; the pointer saved in pos is restored
		// afterwards.
		helper.seek(0);
		
		byte[] read = new byte[10240];
		long checkSum = 0;
		long bytesRead = 0;
		InputStream is = helper.createIndependentInputStream(0, null);
		int readCount;
		while((readCount = is.read(read)) >= 0){
			
			for(int i=0; i<readCount; i++){
				// Bytes are added as signed values, so each adds between -128 and 127.
				checkSum += read[i];
			}
			bytesRead += readCount;
		}
		helper.seek(pos);
		
		jiLogManager.logText(pathId, title + " file checksum (" + bytesRead + " bytes) : " + checkSum);
		
		
	}

	/**
	 * A failed flush is logged and the source is still returned, which may leave it without the
	 * latest writes.
	 */
	@Override
	public LocalDocumentSource getDocumentSource() {
		try {
			cacheHandler.flush();
		} catch (IOException e) {
			jiLogManager.handleException(parentId, e);
		}
		return new ByteBufferLocalDocumentSource(encrypt, cacheHandler);
	}

	@Override
	public String getLoggingName() {
		return getClass().getName();
	}

	@Override
	public void close()
			throws IOException {
		try {
			cacheHandler.close();
		} catch(IOException e){
			throw e;
		} catch(Exception e){
			// Only the message of a non-IO exception is kept; its type and cause are lost.
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public long length()
			throws IOException {
		return provider.getLength();
	}

	@Override
	public int read()
			throws IOException {
		return helper.read();
	}

	@Override
	public int read(byte[] buf, int off, int len)
			throws IOException {
		return helper.read(buf, off, len);
	}

	@Override
	protected void seekInternal(long pos)
			throws IOException {
		helper.seek(pos);
	}

	/**
	 * Unlike readOnlyCopy, this keeps the helper's writability.
	 */
	@Override
	public jiRandomAccess createIndependentRandomAccess()
			throws IOException {
		cacheHandler.flush();
		return new jiFileReadOnlyByteBuffer(parentId, encrypt, cacheHandler, helper.isWritable());
	}

	@Override
	public InputStream createIndependentInputStream(long start, Long end)
			throws IOException {
		// With an end, the indexed wrapper gets start and start+end as its bounds; without one,
		// the whole fresh accessor is wrapped.
		if(end != null)
			return new jiIndexedInputStreamWrapper(createIndependentRandomAccess(), start, start+end, false);
		return new jiInputStreamWrapper((jiFileRead)createIndependentRandomAccess());
	}

	/**
	 * Deleting by name does nothing for this byte-buffer-backed file.
	 */
	@Override
	public void delete(String filename)
			throws IOException {
	}

	

}
