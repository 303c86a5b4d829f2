package com.renririx.structuredstorage.common;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class AbstractIOHandler
{
	/**
	* Access to the binary file system is done via a RandomAccessFile.
	*/
	protected RandomAccessFile _stream;
	/**
	* A pointer to the header of the OLE Filesystem.
	*/
	protected AbstractHeader _header;
	
	public InternalBitConverter _bitConverter;
	
	/**
	* Used to set the _bitConverter member.
	*/
	public final void InitBitConverter(boolean value)
	{
		// Replaces any previous converter; true means the file data is little endian.
		_bitConverter = new InternalBitConverter(value);
	}

	/**
	* Used to set the _header member.
	*/
	public final void SetHeaderReference(AbstractHeader value)
	{
		_header = value;
	}
	
	/**
	* retrieve the size of the stream.
	*/
	public abstract long getIOStreamSize();
	
	/**
	 * Does nothing without a stream. An IOException from close is dropped, and _stream keeps its
	 * reference.
	 */
	public final void CloseStream()
	{
		if (_stream != null)
		{
			try
			{
				_stream.close();
			}

			catch (IOException e)
			{
				
			}
		}
	}
}
