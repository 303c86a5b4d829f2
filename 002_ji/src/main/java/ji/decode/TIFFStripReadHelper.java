/*
 * Reads bytes from a swap file as if a series of strips, each given by an offset and a size, were
 * one continuous stream. The strip index and the position within that strip carry over between
 * calls, so each read continues where the previous one stopped.
 */
package ji.decode;

import ji.filter.tiff.jiTIFFStrip;
import ji.io.SwapFileReadInterface;

/**
 * A simple stream that allows you to read data that spans over multiple TIFF strips.
 *
 */
public class TIFFStripReadHelper
{

	private final jiTIFFStrip strips[];
	private int currentStrip;
	private int currentStripPosition;
	private final SwapFileReadInterface swapStream;


	public TIFFStripReadHelper( final jiTIFFStrip strips[], final SwapFileReadInterface swapStream ) {
		this.strips = strips;
		this.swapStream = swapStream;
	}


	public int read( final byte buffer[] ) throws Exception
	{
		if( currentStrip >= strips.length )
			return -1;

		int sizeToRead = strips[ currentStrip ].size - currentStripPosition;
		if( sizeToRead > buffer.length )
			sizeToRead = buffer.length;

		if( sizeToRead < 0 )
			return -1;

		// The seek happens before every read, so the result does not depend on where the shared
		// swap stream was last left.
		swapStream.seek( strips[ currentStrip ].offset + currentStripPosition );
		final int read;
		read = swapStream.read( 
			buffer, 
			0, 
			sizeToRead );
		currentStripPosition += read;

		// A single call never crosses a strip boundary, and once a strip is used up the next call
		// starts at position zero of the following strip.
		if( read < 0 || currentStripPosition >= strips[ currentStrip ].size )
		{
			++currentStrip;
			currentStripPosition = 0;
		}

		return read;
	}


}
