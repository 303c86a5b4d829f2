package ji.secure;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The purpose of this class is to convert all data from a delegate {@link InputStream} into an obfuscated version.
 * So, reading {@code byte[] = 0x01, 0x02, 0x03} from this {@link InputStream} gives you
 * {@code byte[] = 0xFE, 0xFD, 0xFC}.
 * Wrapping another instance of this class reads the original stream directly, as obfuscating twice restores the data.
 */
public class EncryptionFilterInputStream
	extends FilterInputStream
{

	/**
	 * Set when wrapping another EncryptionFilterInputStream. Reads then bypass both layers and go
	 * to that stream's source, since two inversions cancel. Null otherwise.
	 */
	private final InputStream identity;

	/**
	 * Constructor.
	 *
	 * @param in the {@link InputStream} to obfuscate
	 */
	public EncryptionFilterInputStream(final InputStream in)
	{
		super(in);
		if ( in instanceof EncryptionFilterInputStream)
		{
			identity = ((EncryptionFilterInputStream)in).getOriginalStream();
		}
		else
		{
			identity = null;
		}
	}

	/**
	 * Reads the next bit of data from the {@link InputStream} as defined in {@link InputStream#read()}
	 * but the value returned will be an obfuscated version of the value in the underlying {@link InputStream}.
	 *
	 * @return one byte of data, obfuscated, or <code>-1</code> if the end of the stream has been reached
	 *
	 * @see InputStream#read()
	 */
	@Override
	public int read() throws IOException
	{
		if ( identity != null )
		{
			return identity.read();
		}
		else
		{
			final int i = in.read();
			// -1 marks end of stream and is returned unchanged. Inverting it would yield 0 and
			// read as a data byte.
			return i != -1 ? EncryptionUtils.obfuscateByte(i) : i;
		}
	}

	/**
	 * Reads an amount of data from the {@link InputStream} as defined in {@link InputStream#read(byte[], int, int)}
	 * but the value returned will be an obfuscated version of the correcponding data from the underlying {@link InputStream}.
	 *
	 * @param b the buffer into which the data is read.
	 * @param off the start offset of the data.
	 * @param len the maximum number of bytes to read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no more data
	 * because the end of the stream has been reached.
	 *
	 * @see InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException
	{
		if ( identity != null )
		{
			return identity.read(b, off, len);
		}
		else
		{
			// super.read goes to the wrapped stream directly, so the bytes are inverted exactly
			// once here.
			final int read = super.read(b, off, len);
			if ( read != -1 )
			{
				// we obfuscate read, not len, in case we didn't read as many bytes as we wanted
				// we don't want to clober data already in b that perhaps was not obfuscated
				EncryptionUtils.obfuscate(b, off, Math.min(len, read));
			}
			return read;
		}
	}

	/**
	 * Get the underlying delegate {@link InputStream}.
	 *
	 * @return the original stream we are wrapping
	 */
	private InputStream getOriginalStream()
	{
		return in;
	}

}
