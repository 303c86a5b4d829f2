package com.renririx.util.images;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BmpImage24 extends BmpImage
{
    public BmpImage24(int _width, int _height)
    {
        // The header is built before any pixel is written, so the buffer always starts with a
        // valid 54-byte header.
        Init(_width, _height);
    }


	public void Init(int width, int height)
	{
		_width = width;
		_height = height;
		
		// 54 bytes of header come first. GetLineWidth already counts 3 bytes per pixel, so
		// the buffer matches the file
		// size written in the header.
		buffer = new byte[54 + GetLineWidth(_width) * _height];	
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		AppendHeaderToFile(stream, width, height);
		// Copies exactly the 14-byte file header plus the 40-byte info header.
		System.arraycopy(stream.toByteArray(), 0, buffer, 0, 54);
	}

    /**
     * Leaves buffer null; Init must be called before any pixel access.
     */
    public BmpImage24()
    {
    	
    }
    /*
    Lists the image header data.

    0..1 Should be ASCII "BM"
    2..5  Four-byte file size data
    6..7  Unused
    8..9  Unused
    10..13 Pointer (long int)-to bitmap bits
    14..17 Bitmap header size (long int)
    18..21 Bitmap width in pixels (long int)
    22..25 Bitmap height in pixels (long int)
    26..27 Number of planes
    28..29 Bits per pixel
    30..33 Compression code
    34..37 Image size
    38..41 Horizontal resolution, long int
    42..45 Vertical resolution, long int
    46..49 Number of colors, long int
    50..53 Number of important colors, long int
    */
    public void putPixel(int x, int y, Color c)
    {
    	putPixel(x, y, c.getBlue(), c.getGreen(), c.getRed());
    }
    
    public void putPixel(int x, int y, int blue, int green, int red)
    {
        
        // Offset of the pixel in buffer array		
    	int offset = getRowOffset(_height - 1 - y) + x * 3;
		buffer[offset++] = (byte)blue;
		buffer[offset++] = (byte)green;
		buffer[offset] = (byte)red;
    }
    public Color getPixel(int x, int y)
    {
    	int offset = getRowOffset(_height - 1 - y) + x * 3;
		// Pixels are stored as blue, green, red
		return new Color(buffer[offset + 2] & 0xff, 
				buffer[offset + 1] & 0xff,
				buffer[offset] & 0xff);
    }
    
    public int getPixelInt(int x, int y)
    {
    	int offset = getRowOffset(_height - 1 - y) + x * 3;
		// Packs the pixel as 0xRRGGBB, since blue is the lowest byte. No bounds are checked on x
		// or y.
		return (buffer[offset++] & 0xff) + ((buffer[offset++] & 0xff) << 8) + ((buffer[offset] & 0xff) << 16);
    }

    @Override
    protected int getRowOffset(int rowIndex)
    {
    	// Each row starts after the header at a 4-byte aligned stride. For width 5 the stride is
    	// 16, so row 2 starts at byte 86.
    	return 54 + GetLineWidth(_width) * rowIndex; 
    }
	protected void AppendHeaderToFile(OutputStream stream, int width,
			int height)
	{
        // Header plus padded pixel rows; for a 5x2 image this is 54 + 16*2 = 86.
        int imageSize = 54 + GetLineWidth(width) * height;

        WriteFirstHeader(stream, imageSize);
        WriteSecondHeader(stream, imageSize, width, height);
	}


	protected int GetLineWidth(int width)
	{
		// Pads each row up to a multiple of 4 bytes as BMP requires; width 5 gives 15 bytes,
		// padded to 16.
		int lineWidth = width * 3;
		
		//Make the line length an integer mulitplier of 4 bytes
        while (lineWidth % 4 > 0)
        {
            lineWidth += 1;
        }
        
        return lineWidth;
	}


	/**
	 * Writes the 40-byte info header. Its fields must follow this order, because together they
	 * fill bytes 14 to 53.
	 */
	protected void WriteSecondHeader(OutputStream stream, int fileSize, int width, int height)
	{
        byte[] _4bytes = new byte[4];
        
        // Write the header size
        WriteUnsignedIntToFileAs4Bytes(stream, _4bytes, 40);

        // Write the image width in pixels
        WriteUnsignedIntToFileAs4Bytes(stream, _4bytes, width);
        // Write the image height in pixels
        WriteUnsignedIntToFileAs4Bytes(stream, _4bytes, height);		

        // Write the number of image and bits per plane.
        WriteUnsignedIntToFileAs4Bytes(stream, _4bytes, 0x00180001);

        // Write the compression code, this always zero for RGB
        WriteUnsignedIntToFileAs4Bytes(stream, _4bytes, 0);

        // Write the image size, normally zero for RGB, 
        // however Photoshop writes the total size here
        WriteUnsignedIntToFileAs4Bytes(stream, _4bytes, fileSize);

        // Horizontal image resolution, in pixels per meter
        WriteUnsignedIntToFileAs4Bytes(stream, _4bytes, 0xb12); // = 72dpi
                                                               
        // Vertical image resolution, in pixels per meter
        WriteUnsignedIntToFileAs4Bytes(stream, _4bytes, 0xb12); // = 72dpi

        // Number of colors in the palette, always zero for RGB
        // (In case of indexed bitmaps)
        WriteUnsignedIntToFileAs4Bytes(stream, _4bytes, 0);

        // Number of important colors in the palette
        WriteUnsignedIntToFileAs4Bytes(stream, _4bytes, 0);
    }


    
	/**
	 * The 14-byte file header; the data offset of 54 assumes the 40-byte info header that follows
	 * and no palette.
	 */
	protected void WriteFirstHeader(OutputStream stream, int fileSize)
	{

        byte[] headerBuffer = new byte[14];
		// Write 'BM' string, required for all bitmaps
        headerBuffer[0] = (byte)'B';
        headerBuffer[1] = (byte)'M';

        // Write  file size in bytes
    	headerBuffer[2] = (byte)(fileSize & 0x000000ff);
    	headerBuffer[3] = (byte)((fileSize & 0x0000ff00) >> 8);
    	headerBuffer[4] = (byte)((fileSize & 0x00ff0000) >> 16);
    	headerBuffer[5] = (byte)((fileSize & 0xff000000) >> 24);

        // Write four 0 bytes (unused)
        headerBuffer[6] = 0;
        headerBuffer[7] = 0;
        headerBuffer[8] = 0;
        headerBuffer[9] = 0;

        // Write the data offset, that is the offset in the
        // file (i.e. the image data) of the bitmap data
        headerBuffer[10] = 0x36; // = 54
        headerBuffer[11] = 0;
        headerBuffer[12] = 0;
        headerBuffer[13] = 0;
        
        try
		{
			stream.write(headerBuffer);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a standalone 14-byte file header; bufferSize is expected to already include the
	 * 40-byte info header, since the data offset is fixed at 54.
	 */
	public static InputStream composeBmpHeader32(int bufferSize)
	{
        byte[] headerBuffer = new byte[14];
		// Write 'BM' string, required for all bitmaps
        headerBuffer[0] = (byte)'B';
        headerBuffer[1] = (byte)'M';

        // Adds the 14 bytes of this header to the size of the data that follows it.
        int fileSize = bufferSize + 14;
        
        // Write  file size in bytes
    	headerBuffer[2] = (byte)(fileSize & 0x000000ff);
    	headerBuffer[3] = (byte)((fileSize & 0x0000ff00) >> 8);
    	headerBuffer[4] = (byte)((fileSize & 0x00ff0000) >> 16);
    	headerBuffer[5] = (byte)((fileSize & 0xff000000) >> 24);

        // Write four 0 bytes (unused)
        headerBuffer[6] = 0;
        headerBuffer[7] = 0;
        headerBuffer[8] = 0;
        headerBuffer[9] = 0;

        // Write the data offset, that is the offset in the
        // file (i.e. the image data) of the bitmap data
        headerBuffer[10] = 0x36; // = 54
        headerBuffer[11] = 0;
        headerBuffer[12] = 0;
        headerBuffer[13] = 0;
        return new ByteArrayInputStream(headerBuffer);
	}
}
