package com.ibm.dv.util.dataobscurer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream whose bytes were XOR-ed by Obscurer and returns the original bytes.
 */
public class ObscurerFilterInputStream extends FilterInputStream {

	private Obscurer obs = new Obscurer();

	/**
  	  Creates a <code>ObscurerFilterInputStream</code>
	   by assigning the  argument <code>in</code>
	   to the field <code>this.in</code> so as
	   to remember it for later use.

	   @param   in   the underlying input stream
	 */
	public ObscurerFilterInputStream(InputStream in ) {
		super(in);
	}

	/**
	   Reads the next byte of data un-obfuscated from this input stream.
	   The value byte is returned as an <code>int</code>.
	   If no byte is available because the end of the stream
	   has been reached, the value <code>-1</code> is returned.

	   @return     the next byte of data, or <code>-1</code> if the end of the
	               stream is reached.
	   @exception  IOException  if an I/O error occurs.
	   @see        java.io.FilterInputStream#in
	 */			
	   @Override
	   public int read()throws IOException {
		int val = in.read();
		// -1 means end of stream and must pass through unchanged; XOR-ing it would turn it into a
		// data value.
		if (val != -1) {
			val = obs.obfuscateByte(val);
		}
		return val;
  }

	/**
	 * Reads up to <code>length</code> bytes of data from this input stream into
	 * the buffer starting at <code>offset</code> and un-obfuscates them.
	 *
	 * @param  buffer     the buffer into which the data is read.
	 * @param  offset     the start offset in the buffer.
	 * @param  length     the maximum number of bytes to read.
	 * @return the total number of bytes read into the buffer, or
	 *  <code>-1</code> if there is no more data because the end of
	 *  the stream has been reached.
	 * @exception  IOException  if an I/O error occurs.
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	 	@Override
	 	public int read(byte[] buffer, int offset, int length) throws IOException {
		// FilterInputStream.read(byte[]) also ends up here, so both array forms are restored. A
		// read of 0 bytes leaves the buffer unchanged.
		int origRead = super.read(buffer,offset,length);
		if (origRead != -1) {
			int len = Math.min(length,origRead);
			// The third argument is an end index, hence offset + len. Only bytes actually read are
			// changed; the rest of the buffer stays as it was.
			obs.obfuscateByteArray(buffer,offset,offset + len);
		}  
		return origRead;
  }
}
