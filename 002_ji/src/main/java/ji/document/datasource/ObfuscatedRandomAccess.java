/*
 * Wraps a jiRandomAccessExtended and passes every byte read or written through a per-byte
 * transform in EncryptionUtils. The transform keeps one byte per byte, so seek, length, file
 * pointer and write lock pass straight through. Independent streams and random-access copies are
 * wrapped again so they decode too.
 */
package ji.document.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;

import ji.io.jiRandomAccessExtended;
import ji.secure.EncryptionFilterInputStream;
import ji.secure.EncryptionUtils;

/**
 * If reading from an underlying encrypted RandomAccessFile, returns the
 * underlying unencrypted values
 */
public class ObfuscatedRandomAccess implements jiRandomAccessExtended
{

    /**
     * The underlying store; it holds the transformed bytes, and this wrapper owns closing it.
     */
    private final jiRandomAccessExtended ra;


    public ObfuscatedRandomAccess(jiRandomAccessExtended ra)
    {
        this.ra = ra;
    }


    public void close() throws IOException
    {
        this.ra.close();
    }


    public void seek(long filePointer) throws IOException
    {
        this.ra.seek(filePointer);
    }


    public int read() throws IOException
    {
        // End of file (-1) is returned as is, because transforming it would turn it into a data
        // byte.
        int value = this.ra.read();
        if (value == -1)
            return value;
        value = EncryptionUtils.obfuscateByte(value);
        return value;
    }


    public int read(byte[] buf, int off, int len) throws IOException
    {
        // Only the bytes actually read are transformed; a result of 0 or -1 leaves the buffer
        // alone.
        int numRead = this.ra.read(buf, off, len);
        if (numRead > 0)
            EncryptionUtils.obfuscate(buf, off, numRead);
        return numRead;
    }


    public long length() throws IOException
    {
        return this.ra.length();
    }


    public void write(int value) throws IOException
    {
        int encryptedValue = EncryptionUtils.obfuscateByte(value);
        this.ra.write(encryptedValue);
    }


    public void write(byte[] b, int off, int len) throws IOException
    {
        // Works on a copy so the caller's array keeps its plain bytes.
        byte[] buf = new byte[len];
        System.arraycopy(b, off, buf, 0, len);
        EncryptionUtils.obfuscate(buf, 0, len);
        this.ra.write(buf, 0, len);
    }


    public long getFilePointer() throws IOException
    {
        return this.ra.getFilePointer();
    }


    public Lock getWriteLock() throws IOException
    {
        return this.ra.getWriteLock();
    }

    public InputStream createIndependentInputStream(long position, Long length)
            throws IOException
    {
        // Independent streams are decoded by EncryptionFilterInputStream rather than the per-byte
        // transform used here.
        InputStream underlying = this.ra.createIndependentInputStream(position, length);
        return new EncryptionFilterInputStream(underlying);
    }


    public int read(byte[] data) throws IOException
    {
        return read(data,0,data.length);
    }


	public jiRandomAccessExtended createIndependentRandomAccess()
			throws IOException {
		// The copy is wrapped again so reads through it also decode.
		jiRandomAccessExtended er = this.ra.createIndependentRandomAccess();
		return new ObfuscatedRandomAccess(er);
	}
}
