/*
 * Gives every BmpImage hook an empty body. Init sets nothing, GetLineWidth, getRowOffset and
 * getPixelInt return 0, getPixel returns null, and the putPixel and header methods do nothing.
 */
package com.renririx.util.images;

import java.awt.Color;
import java.io.OutputStream;

public class BmpImage32 extends BmpImage
{
    @Override
	public void putPixel(int x, int y, Color c)
    {
    }

    @Override
    protected void WriteFirstHeader(OutputStream binaryWriter,
			int fileSize)
    {
    }

    @Override
    protected void WriteSecondHeader(OutputStream binaryWriter,
			int fileSize, int cx, int cy)
    {
	}

    @Override
    protected int GetLineWidth(int cx)
    {
		return 0;
	}

    @Override
    protected void AppendHeaderToFile(OutputStream stream, int cx, int cy)
    {
	}

    @Override
    protected int getRowOffset(int y)
    {
		return 0;
	}

    @Override
    public int getPixelInt(int x, int y)
    {
		return 0;
	}

    /**
     * With nothing assigned here, buffer stays null and both dimensions stay 0.
     */
    @Override
    public void Init(int width, int height)
    {
    	
    }


	public Color getPixel(int x, int y)
	{
		return null;
	}


	public void putPixel(int x, int y, int red, int green, int blue)
	{
		
	}
}
