package com.renririx.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class represents a file input stream that can be resettable to any point
 * within the file.
 */
public class ResettableFileInputStream extends FileInputStream
{

	/**
	 * The marked position within the file, or -1 if no mark is set.
	 */
	protected long markedPosition;

	/**
	 * The file to be read.
	 */
	protected RandomAccessFile file;

	/**
	 * Constructs a resettable file input stream for the file name added to the
	 * constructor.
	 * 
	 * @param name
	 *            the name of the file that this input stream will work on
	 * @throws IOException
	 *             if there is some input/output error
	 */
	public ResettableFileInputStream(String name) throws IOException
	{
		this(new RandomAccessFile(name, "r"));
	}

	protected ResettableFileInputStream(RandomAccessFile file) throws IOException
	{
		// The parent stream shares the RandomAccessFile's descriptor, so reads through this stream
		// advance the same file pointer that mark and reset use.
		super(file.getFD());
		this.file = file;
		markedPosition = -1;
	}

	/**
	 * Returns true.
	 * 
	 * @return true to indicate that mark is supported.
	 */
	public boolean markSupported()
	{

		return true;
	}

	/**
	 * Mark the current position of this file input stream.
	 * 
	 * @param readLimit
	 *            ignored.
	 */
	public void mark(int readLimit)
	{
		try
		{
			markedPosition = file.getFilePointer();
		} catch (IOException e)
		{
			// A failed position lookup clears the mark, so a later reset throws instead of seeking
			// to a stale position.
			markedPosition = -1;
		}
	}

	/**
	 * Reset the position of this file input stream to the current marked
	 * position.
	 */
	public void reset() throws IOException
	{
		if (markedPosition == -1)
			throw new IOException("No mark set.");
		file.seek(markedPosition);

	}

}
