/*
 * Base for BMP images kept in memory as one byte array holding the header followed by the pixel
 * rows. Init builds that array, and subclasses decide the header bytes, the row padding, the row
 * offsets and the pixel layout. This class only exposes the array as bytes, as a stream or as a
 * file. Until Init runs, buffer is null and both dimensions are 0.
 */
package com.renririx.util.images;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BmpImage
{
	protected byte[] buffer = null;
	
	protected int _width = 0;
	protected int _height = 0;
	
    public abstract void Init(int width, int height);

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }
    
    /**
     * ByteArrayInputStream reads the array itself rather than a copy, so later putPixel calls
     * change what a stream reads if it has not yet passed those bytes.
     */
    public InputStream getImageAsStream()
    {
    	return new ByteArrayInputStream(buffer);
    }
    /**
     * IO errors are printed and not rethrown, so callers get no signal of failure.
     */
    public void SaveToFile(String name)
    {
        FileOutputStream fileOutputStream;
        try
        {
            fileOutputStream = new FileOutputStream(name);
            fileOutputStream.write(buffer);
            fileOutputStream.close();
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex2)
        {
            ex2.printStackTrace();
        }
    }
    protected abstract int GetLineWidth(int width);
    protected abstract void WriteFirstHeader(OutputStream binaryWriter, int fileSize);
	protected abstract void WriteSecondHeader(OutputStream binaryWriter, int fileSize, int width, int height);
	/**
	 * Writes the value little-endian, low byte first. For example, 54 (0x36) becomes 36 00 00 00.
	 * The byte cast keeps only the low 8 bits of each shifted value. A write error is printed, not
	 * thrown.
	 */
	protected void WriteUnsignedIntToFileAs4Bytes(OutputStream stream, byte[] _4bytes, int value)
	{
		_4bytes[0] = (byte)(value & 0x000000ff);
		_4bytes[1] = (byte)((value & 0x0000ff00) >> 8);
		_4bytes[2] = (byte)((value & 0x00ff0000) >> 16);
		_4bytes[3] = (byte)((value & 0xff000000) >> 24);
		try
		{
			stream.write(_4bytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	protected abstract void AppendHeaderToFile(OutputStream stream, int width, int height);
	
	/**
	 * Returns the live array, so edits through it change the image.
	 */
	public byte[] getBytes()
	{
		return buffer;
	}

	protected abstract int getRowOffset(int y);
	public abstract int getPixelInt(int x, int y);
	public abstract Color getPixel(int x, int y);
	public abstract void putPixel(int x, int y, Color c);
	public abstract void putPixel(int x, int y, int blue, int green, int red);
}
