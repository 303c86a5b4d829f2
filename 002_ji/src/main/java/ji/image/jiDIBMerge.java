package ji.image;

import java.awt.Color;

import ji.util.jiUtil;

/**
 * This class does the actual merging in memory of the Device Independent Bitmap images.
 * All methods are static and convert and return the image in their respective formats.
 */
public class jiDIBMerge
{
	/**
	 * Color.getRGB includes the alpha byte, so white is 0xFFFFFFFF and black is 0xFF000000.
	 * Because white has every bit set, it is the neutral value for the AND merge.
	 */
	final static int RGBWhite = Color.white.getRGB();
	final static int RGBBlack = Color.black.getRGB();
			
	/**
	 * merge another DIB image into the reference DIB
	 * @param dest reference DIB
	 * @param merge bitmap to merge into the reference
	 * @param refData the reference image data
	 * @param dibDataSize the reference image data size
	 * @param firstLine the first line with data in the bitmap
	 * @param lastLine the last line with data in the bitmap
	 * @param scale the method to scale the image to if the merge image does not fit into the reference image
	 */
	public static final int[] mergeDIBto24Bit(jiDIBWrite dest, jiDIBWrite merge, int[] refData, int dibDataSize, int firstLine, int lastLine, MergeScale scale)
	{
		//see if we have an image to merge
		if (merge == null || firstLine < 0 || lastLine < 0)
		{
			// A null return means there was nothing to merge. That differs from returning refData,
			// which means the reference is handed back as it was.
			return null;
		}
		
		//check for illegal merge image
		if (lastLine < firstLine)
		{
			// An empty or inverted range is not an error. The reference comes back unchanged.
			return refData;
		}
		
		// Any exception from a per-depth merge is printed here and refData is returned, so callers
		// never see an exception from this method.
		try
		{
			//do the merge based on the merge bitmap bit depth
			Compression compression = merge.getCompression();
			
			if (compression == Compression.C_MONO)
			{
				return mergeMonoTo24Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
			// C_NONE is handled the same way as 24 bit.
			if (compression == Compression.C_24BIT || compression == Compression.C_NONE)
			{
				return merge24BitTo24Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
			if (compression == Compression.C_8BIT)
			{
				return merge8BitTo24Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
			if (compression == Compression.C_4BIT)
			{
				return merge4BitTo24Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
		} 
		catch (Exception err)
		{
			err.printStackTrace(); //should never reach here
		}
	
		// A merge compression not listed above falls through to here and leaves the reference
		// unchanged.
		return refData;
	}
	
	/**
	 * merge another DIB image into the reference DIB
	 * @param dest reference DIB
	 * @param merge bitmap to merge into the reference
	 * @param refData the reference image data
	 * @param dibDataSize the reference image data size
	 * @param firstLine the first line with data in the bitmap
	 * @param lastLine the last line with data in the bitmap
	 * @param refFirstLine the first line of the reference document in the buffer
	 * @param scale the method to scale the image to if the merge image does not fit into the reference image
	 */
	public static final byte[] mergeDIBto8Bit(jiDIBWrite dest, jiDIBWrite merge, byte[] refData, int dibDataSize, int firstLine, int lastLine, 
											  int refFirstLine, MergeScale scale)
	{
		//see if we have an image to merge
		if (merge == null || firstLine < 0 || lastLine < 0)
		{
			return null;
		}
		
		//check for illegal merge image
		if (lastLine < firstLine)
		{
			return refData;
		}
		
		try
		{
			Compression compression = merge.getCompression();
			
			//do the merge based on the merge bitmap bit depth
			if (compression == Compression.C_MONO)
			{
				return mergeMonoTo8Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, refFirstLine, scale);
			}
			if (compression == Compression.C_4BIT)
			{
				return merge4BitTo8Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
			if (compression == Compression.C_8BIT)
			{
				return merge8BitTo8Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
			if (compression == Compression.C_24BIT || compression == Compression.C_NONE)
			{
				return merge24BitTo8Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
		} 
		catch (Exception err)
		{
			err.printStackTrace(); //should never reach here
		}
	
		// A merge compression not listed above falls through to here and leaves the reference
		// unchanged.
		return refData;
	}
	
	/**
	 * merge another DIB image into the reference DIB
	 * @param dest reference DIB
	 * @param merge bitmap to merge into the reference
	 * @param refData the reference image data
	 * @param dibDataSize the reference image data size
	 * @param firstLine the first line with data in the bitmap
	 * @param lastLine the last line with data in the bitmap
	 * @param scale the method to scale the image to if the merge image does not fit into the reference image
	 */
	public static final byte[] mergeDIBto4Bit(jiDIBWrite dest, jiDIBWrite merge, byte[] refData, int dibDataSize, int firstLine, int lastLine, 
											  MergeScale scale)
	{
		//see if we have an image to merge
		if (merge == null || firstLine < 0 || lastLine < 0)
		{
			return null;
		}
		
		//check for illegal merge image
		if (lastLine < firstLine)
		{
			return refData;
		}
		
		try
		{
			//do the merge based on the merge bitmap bit depth
			Compression compression = merge.getCompression();
			
			if (compression == Compression.C_MONO)
			{
				return mergeMonoTo4Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
			if (compression == Compression.C_4BIT)
			{
				return merge4BitTo4Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
			if (compression == Compression.C_8BIT)
			{
				return merge8BitTo4Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
			if (compression == Compression.C_24BIT || compression == Compression.C_NONE)
			{
				return merge24BitTo4Bit(dest, merge, refData, dibDataSize, firstLine, lastLine, scale);
			}
		} 
		catch (Exception err)
		{
			err.printStackTrace(); //should never reach here
		}
	
		// A merge compression not listed above falls through to here and leaves the reference
		// unchanged.
		return refData;
	}
	
	/**
	 * merge another DIB line into the reference DIB line (uncompressed)
	 * @param dest reference DIB
	 * @param merge bitmap to merge into the reference
	 * @param refMonoBits the reference image data
	 * @param dibDataSize the reference image data size
	 * @param line the specific line to merge
	 * @param scale the method to scale the image to if the merge image does not fit into the reference image
	 */
	public static final short[] mergeDIBtoMono(jiDIBWrite dest, jiDIBWrite merge, short[] refMonoBits, int dibDataSize, int line, 
											   MergeScale scale)
	{	
		//see if we have an image to merge
		if (merge == null)
		{
			return null;
		}

		try
		{
			Compression compression = merge.getCompression();
			
			//do the merge based on the merge bitmap bit depth
			if (compression == Compression.C_MONO)
			{
				return mergeMonoToMono(dest, merge, refMonoBits, dibDataSize, line, scale);
			}
			if (compression == Compression.C_24BIT || compression == Compression.C_NONE)
			{
				return merge24BitToMono(dest, merge, refMonoBits, dibDataSize, line, scale);
			}
			if (compression == Compression.C_8BIT)
			{
				return merge8BitToMono(dest, merge, refMonoBits, dibDataSize, line, scale);
			}
			if (compression == Compression.C_4BIT)
			{
				return merge4BitToMono(dest, merge, refMonoBits, dibDataSize, line, scale);
			}
		} 
		catch (Exception err)
		{
			err.printStackTrace(); //should never reach here
		}
	
		// A merge compression not listed above falls through to here and leaves the reference line
		// unchanged.
		return refMonoBits;
	}
	
	private static final short[] merge24BitToMono(jiDIBWrite dest, jiDIBWrite merge, short[] refMonoBits, int dibDataSize, 
				 								  int line, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refMonoBits;
		}		

		// Without scaling, a line below the merge image has no data. With SCALE_SAME, the line is
		// remapped first, so the range check is left for later.
		if (line >= merge.getHeight() && scale != MergeScale.SCALE_SAME)
		{
			return refMonoBits;
		}
		
		int mergePadding = merge.getMergePadding();
	
		//find the source width to use based on the scale option	
		int width = merge.getWidth();
		if (scale == MergeScale.SCALE_SAME)
		{
			// With SCALE_SAME, the merged mono line is resized to the full dest width before the
			// OR.
			width = dest.getWidth();
		}
		
		//create the buffer for the 24 bit merge pixels
		int[] mergePixels = new int[merge.getWidth()];
		
		//find the merge line to read based on the scale option
		int mLine = line;
		if (scale == MergeScale.SCALE_SAME)
		{
			// When scaling, the merge line comes from the width ratio of merge to dest, not the
			// height ratio. The dest width counts without its padding. For example, line 100 with
			// merge width 400, dest width 850 and padding 50 gives 100*400/800 = 50.
			mLine = (line * merge.getWidth()) / (dest.getWidth() - mergePadding);
		}

		//if out of range then just return the original image
		if (mLine < 0 || mLine >= merge.getHeight())
		{
			return refMonoBits;
		}
			
		//get the int pixel data from the 24 bit image
		merge.blockSeekIntLine(mLine);
		merge.blockReadLine(mergePixels, mergePixels.length);
				
		//find out the merge padding in the merge pixels
		int mergeMergePadding = 0;
		if (mergePadding > 0)
		{
			// The dest padding is converted into a count of merge pixels using the same ratio. For
			// example, padding 50 with dest width 850 gives 50/800 = 0.0625, and with 400 merge
			// pixels that adds 25 zero (white) bytes to the end of the mono buffer.
			double ratio = (double)mergePadding / (double)(dest.getWidth() - mergePadding);
			mergeMergePadding = (int)(ratio * (double)mergePixels.length);
		}
							
		//read the pixels and scale them to a mono buffer
		//using a trigger limit of anything less than the color 64,64,64
		byte[] mergeMonoBits = new byte[mergePixels.length + mergeMergePadding];
		// Only the real merge pixels are tested. The padding bytes after them stay 0, which means
		// unset, so after the OR they leave the reference untouched.
		for (int x = 0; x < mergePixels.length; x++)
		{
			int pixelColor = mergePixels[x];
			// The mask leaves the alpha in the top byte, and >> 24 then sign-extends it, so
			// 0xFF000000 becomes -1. The test below masks it back to 0..255 (-1 & 0xFF = 255)
			// before comparing with 127.
			int alpha = (pixelColor & 0xFF000000) >> 24;
			int red = (pixelColor & 0xFF0000) >> 16;
			int green = (pixelColor & 0xFF00) >> 8;
			int blue = pixelColor & 0x0FF;
			
			// A pixel turns black only when it is more than half opaque and its channel average is
			// under 64. For example, (60,60,60) averages 60 and turns black, while (64,64,64)
			// stays white.
			if ((alpha & 0x00FF) > 127 && (red + green + blue) / 3 < 64)
			{
				mergeMonoBits[x] = (byte)0xFF;
			}
		}

		//first decompress the reference mono image line
		byte[] refPixels = jiUtil.decompressMonoLine(refMonoBits, dest.getWidth(), -1);

		//now merge the sides
		return mergeUncompressedMonoLines(mergeMonoBits, refPixels, width);
	}
	
	/**
	 * Convert a 8 bit merge palette into a 24 bit palette
	 */
	private static int[] get8BitPalette(jiDIBWrite merge)
	{
		// The returned palette entries are rewritten in place below, so the opaque alpha stays in
		// whatever array getPalette returned.
		int[] merge8BitPalette = merge.getPalette();
		
		//if there is no palette then assume a grey scale
		if (merge8BitPalette == null)
		{
			merge8BitPalette = new int[256];
			for (int x = 0; x < 256; x++)
			{
				// This builds a grey ramp with opaque alpha. For example, index 128 becomes
				// 0xFF808080.
				merge8BitPalette[x] = 0xFF000000 | (x << 16) | (x << 8) | x;
			}
		}
		else
		{
			for (int x = 0; x < merge8BitPalette.length; x++)
			{
				// Palette entries may have no alpha, so it is forced opaque. That lets them
				// compare equal to getRGB colors such as RGBWhite.
				merge8BitPalette[x] = (0xFF000000 | merge8BitPalette[x]);
			}
		}
		
		return merge8BitPalette;
	}
	
	private static final int[] merge8BitTo24Bit(jiDIBWrite dest, jiDIBWrite merge, int[] refData, int dibDataSize, 
			 								    int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if (firstLine >= merge.getHeight() || lastLine >= merge.getHeight())
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}

		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
		
		//get the merge DIB palette
		//where there is no palette a grey scale palette is used
		int[] curPalette = get8BitPalette(merge);
							
		//create buffers for the reference and the merge pixels
		int[] refPixels = new int[dest.getWidth()];
		// The merge line stays at the merge width. merge24BitLinesAverage stretches or shrinks it
		// to width afterwards.
		int[] mergePixels = new int[merge.getWidth()];

		//if there is no reference pixel buffer then allocate one
		//and treat the reference as the background(white) color
		boolean clearReference = false;
		// With no reference buffer, a buffer of dibDataSize ints is allocated. Every line from
		// firstLine on must fit in it, because the offsets are (y - firstLine) * dest width.
		if (refData == null)
		{
			clearReference = true;
			refData = new int[dibDataSize];		//allocate new data
		}
		
		//buffer for one line of 8 bit merge pixels
		byte[] merge8BitData = new byte[merge.getWidth()];
								
		byte[] bitImageData = merge.getByteImageData();
					
		for (int y = firstLine; y <= lastLine; y++)
		{		
			//now get a line of pixels from the reference
			int refOffset = (y - firstLine) * dest.getWidth();
			if (!clearReference)
			{
				System.arraycopy(refData, refOffset, refPixels, 0, dest.getWidth());
			}

			//find the merge line to read
			int mLine = y;
			if (scale == MergeScale.SCALE_SAME)
			{
				// When scaling, the merge line comes from the width ratio. For example, y 200 with
				// merge width 300 and dest width 600 reads merge line 100.
				mLine = (y * merge.getWidth()) / dest.getWidth();
			}

			if (mLine >= 0 && mLine < merge.getHeight())
			{
				//get the next line of 8 bit pixels
				//using the saved image data if available
				if (bitImageData == null)
				{
					merge.readbyteLine(mLine, merge8BitData);
				}
				else
				{
					// The cached byte image data is stored one byte per pixel with no row padding,
					// so each row starts at mLine * width.
					System.arraycopy(bitImageData, (mLine * merge.getWidth()), merge8BitData, 0, merge.getWidth());
				}
				
				//get the color for each pixel
				for (int x = 0; x < merge8BitData.length; x++)
				{
					// The index is masked to 0..255 so that bytes of 128 and above do not become
					// negative indexes.
					mergePixels[x] = curPalette[merge8BitData[x] & 0x00FF];
				}
				
				//merge the two lines by averaging the pixels
				int[] mergeLine;
				if (clearReference)
				{
					// With no reference, the merge pixels pass through unaveraged.
					mergeLine = merge24BitLinesAverage(mergePixels, null, width);
				}
				else
				{
					mergeLine = merge24BitLinesAverage(mergePixels, refPixels, width);
				}
				System.arraycopy(mergeLine, 0, refData, refOffset, dest.getWidth());				
			}
			else  //don't merge anything except leave the reference data alone
			{
				if (refData == null)
				{
					continue;
				}
			
				//just copy the reference into the new buffer
				//making it all white if there is no reference
				int[] newData = new int[dest.getWidth()];
				for (int x = 0; x < newData.length; x++)
				{
					if (clearReference)
					{
						// With no reference, lines outside the merge image are filled with white.
						newData[x] = RGBWhite;
					}
					else
					{
						int refIndex = x;
						if (refIndex < 0 || refIndex >= newData.length)
						{
							newData[x] = RGBWhite;
						}
						else
						{															
							newData[x] = refPixels[refIndex];
						}
					}
				}
				
				System.arraycopy(newData, 0, refData, (y - firstLine) * dest.getWidth(), dest.getWidth());
			}
		}

		return refData;
	}
	
	private static final short[] merge8BitToMono(jiDIBWrite dest, jiDIBWrite merge, short[] refMonoBits, int dibDataSize, 
												 int line, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refMonoBits;
		}		

		if (line >= merge.getHeight() && scale != MergeScale.SCALE_SAME)
		{
			return refMonoBits;
		}
		
		int mergePadding = merge.getMergePadding();
	
		//find the source width to use based on the scale option	
		int width = merge.getWidth();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
		}
		
		//get the merge DIB palette
		//where there is no palette a grey scale palette is used
		int[] curPalette = get8BitPalette(merge);
							
		//buffer for one line of 8 bit merge pixels
		byte[] merge8BitData = new byte[merge.getWidth()];
								
		byte[] bitImageData = merge.getByteImageData();
	
		//find the merge line to read based on the scale option
		int mLine = line;
		if (scale == MergeScale.SCALE_SAME)
		{
			mLine = (line * merge.getWidth()) / (dest.getWidth() - mergePadding);
		}
			
		//if out of range return the original reference
		if (mLine < 0 || mLine >= merge.getHeight())
		{
			return refMonoBits;
		}
		
		//get the next line of 8 bit pixels
		//using the saved image data if available
		if (bitImageData == null)
		{
			merge.readbyteLine(mLine, merge8BitData);
		}
		else
		{
			System.arraycopy(bitImageData, (mLine * merge.getWidth()), merge8BitData, 0, merge.getWidth());
		}
			
		//find out the merge padding in the merge pixels
		int mergeMergePadding = 0;
		if (mergePadding > 0)
		{
			double ratio = (double)mergePadding / (double)(dest.getWidth() - mergePadding);
			mergeMergePadding = (int)(ratio * (double)merge8BitData.length);
		}
							
		//get the merge pixel bits from the 8 bit image
		//using the color to mono trigger level
		byte[] mergeMonoBits = new byte[merge8BitData.length + mergeMergePadding];
		int colorToMonoTriggerLevel = jiUtil.colorToMonoTriggerLevel;
		for (int x = 0; x < merge8BitData.length; x++)
		{
			int pixelColor = curPalette[merge8BitData[x] & 0xFF];
			int red = (pixelColor & 0xFF0000) >> 16;
			int green = (pixelColor & 0xFF00) >> 8;
			int blue = pixelColor & 0x00FF;
				
			// Unlike the 24 bit path, this threshold comes from jiUtil.colorToMonoTriggerLevel and
			// not from the fixed 64.
			if ((red + green + blue) / 3 < colorToMonoTriggerLevel)
			{
				mergeMonoBits[x] = (byte)0xFF;
			}
		}

		//first decompress the reference mono image line
		byte[] refPixels = jiUtil.decompressMonoLine(refMonoBits, dest.getWidth(), -1);

		//now merge the sides
		return mergeUncompressedMonoLines(mergeMonoBits, refPixels, width);
	}
	
	/**
	 * Convert a 4 bit merge palette into a 24 bit palette
	 */
	private static int[] get4BitPalette(jiDIBWrite merge)
	{
		int[] merge4BitPalette = merge.getPalette();
		
		if (merge4BitPalette == null)
		{
			//if 4 bit palette is NULL then create a 16 color grey scale palette
			int redStart = Color.white.getRed();
			int greenStart = Color.white.getGreen();
			int blueStart = Color.white.getBlue();
			
			merge4BitPalette = new int[16];
			
			int red = redStart;
			int green = greenStart;
			int blue = blueStart;
			
			// With white as the start, each step is 255 / 16 = 15. Entry 0 is 240, entry 1 is 225,
			// and so on down to entry 15 at 15. That gives a light-to-dark ramp of opaque greys.
			int redReduct = redStart / merge4BitPalette.length;
			int greenReduct = greenStart / merge4BitPalette.length;
			int blueReduct = blueStart / merge4BitPalette.length;
			int gray;
			
			// Each channel is clamped at 0 so that it never wraps negative into the neighbouring
			// byte.
			for (int x = 0; x < merge4BitPalette.length; x++)
			{
				gray = 255 - (x * 16);
				red = Math.max(red - redReduct, 0);
				green = Math.max(green - greenReduct, 0);
				blue = Math.max(blue - blueReduct, 0);
				merge4BitPalette[x] = 0xFF000000 | (red << 16) | (green << 8) | blue;
			}
		}
			
		return merge4BitPalette;
	}
	
	private static final int[] merge4BitTo24Bit(jiDIBWrite dest, jiDIBWrite merge, int[] refData, int dibDataSize, 
			 								    int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if (firstLine >= merge.getHeight() || lastLine >= merge.getHeight())
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}

		//find the source width to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
				
		//get the merge DIB palette
		//where there is no palette a grey scale palette is used
		int[] curPalette = get4BitPalette(merge);
		
		//create buffers for the reference and the merge pixels
		int[] refPixels = new int[dest.getWidth()];
		int sourceWidth = merge.getWidth();
		// Two 4 bit pixels are packed into each byte, so an odd width rounds up. For example,
		// width 5 needs 3 bytes.
		int byteWidth = (sourceWidth + 1) / 2;
		byte[] merge4BitData = new byte[byteWidth];
		int[] mergePixels = new int[merge.getWidth()];

		//if there is no reference pixel buffer then allocate one
		//and treat the reference as the background(white) color
		boolean clearReference = false;
		if (refData == null)
		{
			clearReference = true;
			refData = new int[dibDataSize];		//allocate new data
		}
		
		byte[] bitImageData = merge.getByteImageData();
							
		// stripFactor alternates between 4 and 0, selecting the high nibble and then the low
		// nibble of each byte.
		int stripFactor = 4;
		
		for (int y = firstLine; y <= lastLine; y++)
		{		
			//now get a line of pixels from the reference
			int refOffset = (y - firstLine) * dest.getWidth();
			// This reads from refData even when it was just allocated, so the cleared case starts
			// from zero-filled pixels.
			System.arraycopy(refData, refOffset, refPixels, 0, dest.getWidth());

			//find the merge line to read
			int mLine = y;
			if (scale == MergeScale.SCALE_SAME)
			{
				mLine = (y * merge.getWidth()) / dest.getWidth();
			}

			if (mLine >= 0 && mLine < merge.getHeight())
			{
				//get the next line of 4 bit pixels from the saved image data
				System.arraycopy(bitImageData, (mLine * byteWidth), merge4BitData, 0, merge4BitData.length);
				
				//get the color for each pixel, two pixels per byte
				stripFactor = 4;
				for (int x = 0; x < sourceWidth; x++)
				{
					// The high nibble is the left pixel. For example, the byte 0xA3 gives palette
					// index 10 for an even x and 3 for the odd x after it.
					mergePixels[x] = curPalette[(merge4BitData[x / 2] & 0x00FF) >> stripFactor & 0x000F];
					stripFactor = 4 - stripFactor;
				}
				
				//merge the two lines by averaging the pixels
				int[] mergeLine;
				if (clearReference)
				{
					mergeLine = merge24BitLinesAverage(mergePixels, null, width);
				}
				else
				{
					mergeLine = merge24BitLinesAverage(mergePixels, refPixels, width);
				}
				System.arraycopy(mergeLine, 0, refData, refOffset, dest.getWidth());
			}
			else  //don't merge anything except leave the reference data alone
			{
				if (refData == null)
				{
					continue;
				}
			
				//just copy the reference into the new buffer
				//making it all white if there is no reference
				int[] newData = new int[dest.getWidth()];
				for (int x = 0; x < newData.length; x++)
				{
					if (clearReference)
					{
						newData[x] = RGBWhite;
					}
					else
					{
						int refIndex = x;
						if (refIndex < 0 || refIndex >= newData.length)
						{
							newData[x] = RGBWhite;
						}
						else
						{															
							newData[x] = refPixels[refIndex];
						}
					}
				}
				
				System.arraycopy(newData, 0, refData, (y - firstLine) * dest.getWidth(), dest.getWidth());				
			}
		}

		return refData;
	}
	
	private static final short[] merge4BitToMono(jiDIBWrite dest, jiDIBWrite merge, short[] refMonoBits, int dibDataSize, int line, 
												 MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refMonoBits;
		}		

		if (line >= merge.getHeight() && scale != MergeScale.SCALE_SAME)
		{
			return refMonoBits;
		}
		
		int mergePadding = merge.getMergePadding();
		
		//find the source width to use based on the scale option	
		int width = merge.getWidth();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
		}
		
		//get the merge DIB palette
		//where there is no palette a grey scale palette is used
		int[] curPalette = get4BitPalette(merge);
							
		//buffer for one line of 4 bit merge pixels
		int sourceWidth = merge.getWidth();
		int byteWidth = (sourceWidth + 1) / 2;
		byte[] merge4BitData = new byte[byteWidth];
	
		//find the merge line to read based on the scale option
		int mLine = line;
		// The nibble selector starts at the high nibble and alternates for each pixel in the loop
		// below.
		int stripFactor = 4;
		if (scale == MergeScale.SCALE_SAME)
		{
			mLine = (line * sourceWidth) / (dest.getWidth() - mergePadding);
		}
			
		//if out of range return the original reference
		if (mLine < 0 || mLine >= merge.getHeight())
		{
			return refMonoBits;
		}
		
		//get the next line of 4 bit pixels
		System.arraycopy(merge.getByteImageData(), (mLine * byteWidth), merge4BitData, 0, merge4BitData.length);
								
		//find out the merge padding in the merge pixels
		int mergeMergePadding = 0;
		if (mergePadding > 0)
		{
			double ratio = (double)mergePadding / (double)(dest.getWidth() - mergePadding);
			mergeMergePadding = (int)(ratio * (double)sourceWidth);
		}
							
		//get the merge pixel bits from the 4 bit image
		//using a trigger limit of anything less than the color 64,64,64
		byte[] mergeMonoBits = new byte[sourceWidth + mergeMergePadding];
		for (int x = 0; x < sourceWidth; x++)
		{
			int pixelColor = curPalette[(merge4BitData[x / 2] & 0x00FF) >> stripFactor & 0x000F];
			int red = (pixelColor & 0xFF0000) >> 16;
			int green = (pixelColor & 0xFF00) >> 8;
			int blue = pixelColor & 0x00FF;
				
			// This path uses the fixed dark threshold of 64 rather than
			// jiUtil.colorToMonoTriggerLevel.
			if ((red + green + blue) / 3 < 64)
			{
				mergeMonoBits[x] = (byte)0xFF;
			}

			stripFactor = 4 - stripFactor;
		}

		//first decompress the reference mono image line
		byte[] refPixels = jiUtil.decompressMonoLine(refMonoBits, dest.getWidth(), -1);

		//now merge the sides
		return mergeUncompressedMonoLines(mergeMonoBits, refPixels, width);
	}
	
	private static final short[] mergeMonoToMono(jiDIBWrite dest, jiDIBWrite merge, short[] refMonoBits, int dibDataSize, 
			 									 int line, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refMonoBits;
		}
		
		//get the merge padding for the mapped merge image
		int mergePadding = merge.getMergePadding();
						
		int mLine = line;
		// A negative line is rejected whether or not the image is scaled. A line past the merge
		// height is rejected only when it will not be remapped.
		if (mLine < 0 || (mLine >= merge.getHeight() && scale != MergeScale.SCALE_SAME))
		{
			return refMonoBits;
		}
		
		//find the source width to use based on the scale option	
		int width = merge.getWidth();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
		}
		
		//get the next line of mono pixels
		short[] mergeMonoBits = null;
		if (scale == MergeScale.SCALE_SAME)
		{
			mLine = (line * merge.getWidth()) / (dest.getWidth() - mergePadding);
		}
	
		//get the compressed line from the merge image
		mergeMonoBits = getCompressedMonoLine(merge, mLine);
		if (mergeMonoBits == null)
		{
			return refMonoBits;
		}

		//first decompress both the current mono image lines saved
		byte[] mergeMonoPixels = jiUtil.decompressMonoLine(mergeMonoBits, merge.getWidth(), dest.getWidth() - mergePadding, mergePadding);
		byte[] refMonoPixels = jiUtil.decompressMonoLine(refMonoBits, dest.getWidth(), -1);

		//now merge the sides
		return mergeUncompressedMonoLines(mergeMonoPixels, refMonoPixels, width);
	}
	
	/**
	 * Merges one mono line into another. In both inputs 0 means unset and any other byte means
	 * set. The result is recompressed.
	 */
	private static final short[] mergeUncompressedMonoLines(byte[] mergePixels, byte[] refPixels, int width)
	{
		byte[] mergeLinePixels = mergePixels;

		//if the merge line is a different size than the requested width
		//then stretch or shrink it to that width
		if (width != mergePixels.length)
		{
			byte[] temp = new byte[width];
			
			//stretch or shrink the new line of pixels to the old sized buffer
			for (int x = 0; x < width; x++)
			{
				// This is nearest-neighbour sampling. For example, shrinking 8 pixels to 4 samples
				// indexes 0, 2, 4 and 6, and stretching 4 pixels to 8 repeats each one twice.
				temp[x] = mergePixels[(x * mergePixels.length) / width];
			}
			
			mergeLinePixels = temp;
		}
		
		//OR the lines over their common length
		int mergeWidth = Math.min(mergeLinePixels.length, refPixels.length);
		byte[] newLine = new byte[mergeWidth];
		for (int x = 0; x < mergeWidth; x++)
		{
			// With OR, a pixel set in either line stays set, so a merge can only add marks and
			// never clear them.
			newLine[x] = (byte)((refPixels[x] & 0x00FF) | (mergeLinePixels[x] & 0x00FF));
		}
		
		//compress and return the data
		return jiUtil.compressMonoLine(newLine);
	}
	
	private static final int[] mergeMonoTo24Bit(jiDIBWrite dest, jiDIBWrite merge, int[] refData, int dibDataSize, 
			 								    int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if ((firstLine >= merge.getHeight() || lastLine >= merge.getHeight()) &&
			 scale != MergeScale.SCALE_SAME)
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}

		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
		
		//create buffers for the reference and the merge pixels
		int[] refPixels = new int[dest.getWidth()];
		// The merge color line is sized to the target width, because the mono line is decompressed
		// straight to that width.
		int[] mergePixels = new int[width];

		//if there is no reference pixel buffer then allocate one
		//and treat the reference as the background(white) color
		boolean clearReference = false;
		if (refData == null)
		{
			clearReference = true;
			refData = new int[dibDataSize];		//allocate new data
		}
		
		// maxLength is trimmed below for the last partial line, and the trimmed value stays in
		// effect for the later lines.
		int maxLength = Math.min(dest.getWidth(), refPixels.length);
		
		for (int y = firstLine; y <= lastLine; y++)
		{		
			int lineIndex = (y - firstLine) * dest.getWidth();
			
			//stop at the end of the reference buffer
			if (lineIndex >= refData.length) break;
			// This clamps the copy so that a short final row in refData is not read past its end.
			if (lineIndex + maxLength >= refData.length) maxLength = refData.length - lineIndex;
			if (maxLength <= 0) break;
			
			System.arraycopy(refData, lineIndex, refPixels, 0, maxLength);

			//find the merge line to read
			short[] mergeMonoBits = null;
			int mLine = y;
			if (scale == MergeScale.SCALE_SAME)
			{
				mLine = (y * merge.getWidth()) / dest.getWidth();
			}

			if (mLine >= 0 && mLine < merge.getHeight())
			{
				//get the compressed line from the merge image
				mergeMonoBits = getCompressedMonoLine(merge, mLine);
				if (mergeMonoBits == null)
				{
					return refData;
				}

				//decompress the mergemonobits
				byte[] mergeMonoPixels = jiUtil.decompressMonoLine(mergeMonoBits, merge.getWidth(), width);

				//convert the mono bits to the mono color and white
				//white will not change the reference when anding
				int monoColor = getMonoColor(merge);

				int startLen = Math.min(mergeMonoPixels.length, mergePixels.length);
				for (int x = 0; x < startLen; x++)
				{
					// A zero mono byte is unset and becomes white. Any other value takes the
					// image's mono color.
					if (mergeMonoPixels[x] == (byte)0x00)
					{
						mergePixels[x] = RGBWhite;
					}
					else
					{
						mergePixels[x] = monoColor;
					}
				}
								
				//merge the two lines by anding the pixels
				int[] mergeLine;
				if (clearReference)
				{
					// With no reference, the mono colored line is used as it is.
					mergeLine = merge24BitLinesAND(mergePixels, null, width);
				}
				else
				{
					// AND keeps every reference pixel under white merge pixels and darkens it
					// under colored ones. For example, 0xFFFF0000 AND 0xFF000000 gives 0xFF000000.
					mergeLine = merge24BitLinesAND(mergePixels, refPixels, width);
				}
				System.arraycopy(mergeLine, 0, refData, (y - firstLine) * dest.getWidth(), dest.getWidth());
			}
			else
			{
				//no need to merge anything since the ref data will be unchanged
				//just copy the reference into the buffer
				if (refData != null)
				{							
					System.arraycopy(refPixels, 0, refData, (y - firstLine) * dest.getWidth(), dest.getWidth());			
				}
			}
		}

		return refData;
	}
	
	/**
	 * get the mono color of the image or black if no color defined
	 */
	private static final int getMonoColor(jiDIBWrite image)
	{
		// Black is used when the image has no mono color set.
		int monoColor = RGBBlack;

		if (image.getMonoColor() != null)
		{
			monoColor = image.getMonoColor().getRGB();
		}
		
		return monoColor;
	}
	
	/**
	 * get lightest color
	 */
	private static final int getLightestColor(int[] colors, jiDIBWrite image)
	{
		return getColorExtreme(colors, image, false);
	}
	
	/**
	 * get darkest color
	 */
	private static final int getDarkestColor(int[] colors, jiDIBWrite image)
	{
		return getColorExtreme(colors, image, true);
	}
	
	/**
	 * get the index of the color closest to or farthest from the mono color
	 */
	private static final int getColorExtreme(int[] colors, jiDIBWrite image, boolean darkest)
	{
		int colorIndex = 0;
		int monoColor = getMonoColor(image);
		// For example, a mono color of (0,0,128) has a sum of 128. A palette entry of
		// (255,255,255) then scores |765 - 128| = 637.
		int totalValue = ((monoColor & 0x00FF0000) >> 16) + ((monoColor & 0x00FF00) >> 8) + (monoColor & 0x0000FF);
		int darkestValue = darkest ? Integer.MAX_VALUE : -1;

		for (int x = 0; x < colors.length; x++)
		{
			int colorValue = Math.abs(((colors[x] & 0x00FF0000) >> 16) + ((colors[x] & 0x00FF00) >> 8) + (colors[x] & 0x0000FF) - totalValue);
			if (darkest)
			{
				if (colorValue < darkestValue)
				{
					darkestValue = colorValue;
					colorIndex = x;
				}
			}
			else
			{
				if (colorValue > darkestValue)
				{
					darkestValue = colorValue;
					colorIndex = x;
				}
			}
		}

		return colorIndex;
	}
	
	private static final byte[] mergeMonoTo4Bit(jiDIBWrite dest, jiDIBWrite merge, byte[] refData, int dibDataSize,
			                                    int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if ((firstLine >= merge.getHeight() || lastLine >= merge.getHeight()) &&
			 scale != MergeScale.SCALE_SAME)
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}
		
		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
		
		// These indexes refer to dest's 4 bit palette. When dest has no palette, that is the grey
		// ramp from get4BitPalette.
		int[] final4BitDataColorPalette = get4BitPalette(dest);
		
		//reference pixels per line and merge pixels per line
		int byteWidth = dest.getWidth();
		int mergeByteWidth = merge.getWidth();

		//create buffers for the packed reference line and the byte sized pixels
		int sourceWidth = (byteWidth + 1) / 2;
		byte[] newData = new byte[sourceWidth];
		byte[] refData4bitImage = dest.getByteImageData();

		byte[] refPixels2 = new byte[byteWidth];		
		
		//set the darkest and whitest colors for the palette
		int darkestColorIndex = getDarkestColor(get4BitPalette(dest), merge);
		int whitestColorIndex = getLightestColor(get4BitPalette(dest), merge);
		
		for (int y = firstLine; y <= lastLine; y++)
		{		
			boolean drawWhite = false;
		
			//now get a line of pixels from the reference
			int refLine = y;
			if (refLine < 0 || refLine * (sourceWidth + 1) >= refData4bitImage.length)					
			{
				drawWhite = true; //if out of range draw nothings
			}
			else
			{
				//read the line of refPixels pixel data 4 bit indexis
				System.arraycopy(refData4bitImage, (refLine * sourceWidth), newData, 0, sourceWidth);
				
				//explode them to a buffer of byte sized pixels
				int stripFactor = 4;
				for (int x = 0; x < byteWidth; x++)
				{
					// Each dest row is unpacked to one palette index per byte, high nibble first.
					refPixels2[x] = (byte)((newData[x / 2] & 0x00FF) >> stripFactor & 0x000F);
					stripFactor = 4 - stripFactor;
				}
			}

			//read in a mono line of the merge pixels
			short[] mergeMonoBits = null;
			int mLine = y;
			if (mLine >= 0 && mLine < merge.getHeight())
			{
				if (scale == MergeScale.SCALE_SAME)
				{
					// When scaling, the merge line comes from the width ratio of merge to dest.
					mergeMonoBits = getCompressedMonoLine(merge, (mLine * merge.getWidth()) / dest.getWidth());
				}
				else
				{
					mergeMonoBits = getCompressedMonoLine(merge, mLine);
				}
			}

			// A null line means the merge has no data here. The reference indexes are kept, or
			// white is used when the reference row is out of range.
			if (mergeMonoBits == null)
			{
				//nothing to merge so keep the reference
				//making it all white if there is no reference
				byte[] mergeLine = new byte[refPixels2.length];
				
				for (int x = 0; x < mergeLine.length; x++)
				{
					if (drawWhite)
					{
						mergeLine[x] = (byte)(whitestColorIndex & 0x00FF);
					}
					else
					{
						int refIndex = x;
						if (refIndex < 0 || refIndex >= mergeLine.length)
						{
							mergeLine[x] = (byte)(whitestColorIndex & 0x00FF);
						}
						else
						{															
							mergeLine[x] = refPixels2[refIndex];
						}
					}
				}
				
				refPixels2 = mergeLine;
			}
			else							
			{
				//decompress the mergemonobits to the reference width
				byte[] mergeMonoPixels = jiUtil.decompressMonoLine(mergeMonoBits, merge.getWidth(), byteWidth);

				//set the darkest color where the mono bits are set
				//and keep the reference color (or white if none) elsewhere
				int maxMergeLength = Math.min(mergeMonoPixels.length, refPixels2.length);
				byte[] newMergeLine = new byte[maxMergeLength];
				
				for (int x = 0; x < maxMergeLength; x++)
				{
					int refPixelsX = x;
					int mergeMonoPixelsX = x;
					// When the reference row is out of range, the mono bits alone choose between
					// the darkest and the lightest palette index.
					if (refPixelsX < 0 || refPixelsX >= maxMergeLength || drawWhite)
					{
						if (mergeMonoPixelsX < 0 || mergeMonoPixelsX >= maxMergeLength)
						{
							newMergeLine[x] = (byte)(whitestColorIndex & 0x00FF);
						}
						else
						{
							//use the mono bits as a guide for the color
							if (mergeMonoPixels[mergeMonoPixelsX] == (byte)0x00)
							{
								newMergeLine[x] = (byte)(whitestColorIndex & 0x00FF);
							}
							else
							{
								newMergeLine[x] = (byte)(darkestColorIndex & 0x00FF);
							}
						}
					}
					else if (mergeMonoPixelsX < 0 || mergeMonoPixelsX >= maxMergeLength)
					{
						//use refPixels reference color with no changes
						//since reached the end of the merge mono pixels
						newMergeLine[x] = refPixels2[refPixelsX];
					}
					else
					{
						//use the mono bits as a guide for the color
						if (mergeMonoPixels[mergeMonoPixelsX] != (byte)0x00)
						{
							newMergeLine[x] = (byte)(darkestColorIndex & 0x00FF);
						}
						else
						{
							//use the refPixels since the mono pixel is 0x00 and should not change
							newMergeLine[x] = refPixels2[refPixelsX];
						}
					}
				}
				
				refPixels2 = newMergeLine;
			}

			//pack the byte sized pixels into the 4 bit line 2 pixels at time
			int refIndex = 0;
			// Each output byte takes two pixels, so the count is half the unpacked length.
			int maxLen = Math.min(sourceWidth, refPixels2.length / 2);
			newData = new byte[sourceWidth];
			
			for (int x = 0; x < maxLen; x++)
			{
				// The first pixel goes in the high nibble, matching the unpacking order above.
				newData[x] = (byte)((newData[x] | ((refPixels2[refIndex++] & 0x000F) << 4)));
				newData[x] = (byte)((newData[x] | ((refPixels2[refIndex++] & 0x000F))));
			}

			if (refData4bitImage != null) 
			{
				// The output row offset is y * sourceWidth, measured from line 0 of the full image
				// and not from firstLine.
				System.arraycopy(newData, 0, refData, (y * sourceWidth), sourceWidth);
			}
		}

		return refData;
	}

	private static final byte[] mergeMonoTo8Bit(jiDIBWrite dest, jiDIBWrite merge, byte[] refData, int dibDataSize,
			                                    int firstLine, int lastLine, int refFirstLine, MergeScale scale) 
		                                    	throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if ((firstLine >= merge.getHeight() || lastLine >= merge.getHeight()) &&
			 scale != MergeScale.SCALE_SAME)
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}
		
		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
		
		//create the buffer for the byte sized reference pixels
		int sourceWidth = dest.getWidth();
		byte[] refPixels = new byte[sourceWidth];
		
		//calculate the darkest and whitest colors of the reference palette
		int[] final8BitDataColorPalette = get8BitPalette(dest);		
		int darkestColorIndex = getDarkestColor(final8BitDataColorPalette, merge);
		int whitestColorIndex = getLightestColor(final8BitDataColorPalette, merge);
		
		for (int y = firstLine; y <= lastLine; y++)
		{		
			//get the reference line of pixel indexes
			boolean drawWhite = false;
			int refLine = y;
			if (refLine < 0 || refLine >= dest.getHeight())					
			{
				drawWhite = true; //if out of range draw nothings
			}
			else
			{
				//read the line of refPixels pixel data
				if (refData == null)
				{
					//readin the pixels from the original image
					dest.readbyteLine(refLine, refPixels);
				}
				else
				{
					//read from the buffer
					System.arraycopy(refData, ((refLine - refFirstLine) * sourceWidth), refPixels, 0, sourceWidth);
				}
			}

			short[] mergeMonoBits = null;

			//find the merge line to read
			int mLine = y;
			if (scale == MergeScale.SCALE_SAME)
			{
				mLine = (y * merge.getWidth()) / dest.getWidth();
			}

			if (mLine < 0 || mLine >= merge.getHeight())
			{
				if (drawWhite)
				{
					for (int x = 0; x < refPixels.length; x++)
					{
						refPixels[x] = (byte)(whitestColorIndex & 0x00FF);
					}

					//copy the refData bytes to merge
					if (refData != null)
					{
						// The white fill is written relative to refFirstLine.
						System.arraycopy(refPixels, 0, refData, ((y - refFirstLine) * sourceWidth), refPixels.length);
					}
				}
				//no need to merge anything since the ref data will be unchanged
				//leave everything alone
			}
			else							
			{
				//get the compressed line from the merge image
				mergeMonoBits = getCompressedMonoLine(merge, mLine);
				if (mergeMonoBits == null)
				{
					// If the line list runs out, the buffer is returned at once and the lines
					// after this one are not processed.
					return refData;
				}

				//decompress the mergemonobits
				byte[] mergeMonoPixels = jiUtil.decompressMonoLine(mergeMonoBits, merge.getWidth(), width);

				//set the darkest color where the mono bits are set
				//and keep the reference color (or white if none) elsewhere
				byte[] mergeLine = new byte[Math.min(mergeMonoPixels.length, refPixels.length)];
				
				int maxMergeLength = Math.min(mergeMonoPixels.length, mergeLine.length);
				for (int x = 0; x < maxMergeLength; x++)
				{
					int refPixelsX = x;
					int mergeMonoPixelsX = x;
					if (refPixelsX < 0 || refPixelsX >= maxMergeLength || drawWhite)
					{
						if (mergeMonoPixelsX < 0 || mergeMonoPixelsX >= maxMergeLength)
						{
							mergeLine[x] = (byte)(whitestColorIndex & 0x00FF);
						}
						else
						{
							//use the mono bits as a guide for the color
							if (mergeMonoPixels[mergeMonoPixelsX] == (byte)0x00)
							{
								mergeLine[x] = (byte)(whitestColorIndex & 0x00FF);
							}
							else
							{
								mergeLine[x] = (byte)(darkestColorIndex & 0x00FF);
							}
						}
					}
					else if (mergeMonoPixelsX < 0 || mergeMonoPixelsX >= maxMergeLength)
					{
						//use refPixels reference color with no changes
						//since reached the end of the merge mono pixels
						mergeLine[x] = refPixels[refPixelsX];
					}
					else
					{
						//use the mono bits as a guide for the color
						if (mergeMonoPixels[mergeMonoPixelsX] != (byte)0x00)
						{
							mergeLine[x] = (byte)(darkestColorIndex & 0x00FF);
						}
						else
						{
							//use the refPixels since the mono pixel is 0x00 and should not change
							mergeLine[x] = refPixels[refPixelsX];
						}
					}
				}
				
				//copy the refData bytes to merge
				if (refData != null)
				{
					// The merged row is written relative to refFirstLine.
					System.arraycopy(mergeLine, 0, refData, ((y - refFirstLine) * sourceWidth), refPixels.length);
				}
			}
		}

		return refData;
	}
	
	/**
	 *  return an array of summed up colors
	 */
	private static final int[] getPaletteSums(int[] colors)
	{
		int[] colorPaletteSums = new int[colors.length];
		
		for (int x = 0; x < colorPaletteSums.length; x++)
		{
			colorPaletteSums[x] = ((colors[x] & 0x00FF0000) >> 16) + 
														 ((colors[x] & 0x00FF00) >> 8) + 
														 ((colors[x] & 0x0000FF));
		}
		
		return colorPaletteSums;
	}
	
	/**
	 *  return an array of palette indexis matching the color
	 * (warning) the mergeColorPalette array is changed with new averaged colors
	 * and there fore constantly becomes undefined when called repeatly
	 */
	private static final byte[] getClosestPaletteMatch(int[] mergeColorPalette, int[] mergeColorPaletteSums, int[] palleteColors, int numColorsDesired)
	{
		//create the new index buffer
		byte[] remappedPixels = new byte[numColorsDesired];

		//get the color palette to search for the closest coloring
		//and also the color palette sums of the colors (simple and fast way to detect the color closeness)
		int[] colorPalette = mergeColorPalette;
		int[] colorPaletteSums = mergeColorPaletteSums;

		// 765 is the largest possible channel sum, 3 * 255, so any real difference is smaller than
		// it.
		int maxSum = (255 * 3);
		int closestColorIndex = 0;
		int palleteColorLen = colorPalette.length;
		
		for (int x = 0; x < numColorsDesired; x++)
		{
			int closestDiff = maxSum;
			boolean foundSameColor = false;
			closestColorIndex = 0;
			int RGB24Bit = 0;
			
			//look for the exact same color
			RGB24Bit = palleteColors[x];
			// The alpha is forced opaque so that the exact-match test compares equal with the
			// opaque palette entries.
			RGB24Bit = (0xFF000000 | RGB24Bit);
			
			//look for the matching color in the palette
			for (int colorIndex = 0; colorIndex < palleteColorLen; colorIndex++)
			{
				// An exact color match takes priority. Otherwise the entry with the nearest
				// channel sum wins, and ties go to the lowest index.
				if (colorPalette[colorIndex] == RGB24Bit)
				{
					foundSameColor = true;
					closestColorIndex = colorIndex;
					break;
				}
			}
			
			//if not found an exact color match then choose the closest color match
			if (!foundSameColor)
			{
				//not the same color so get the difference summed up each color value
				int RGB24BitSum = ((RGB24Bit & 0x00FF0000) >> 16) + 
								  ((RGB24Bit & 0x00FF00) >> 8) + 
								  ((RGB24Bit & 0x0000FF));

				//color index
				for (int colorIndex = 0; colorIndex < palleteColorLen; colorIndex++)
				{
					// Matching on sums alone makes different hues with equal brightness look
					// identical. For example, (255,0,0) and (0,0,255) both sum to 255.
					int colorSum = Math.abs(colorPaletteSums[colorIndex] - RGB24BitSum);
					if (colorSum < closestDiff)
					{
						closestDiff = colorSum;
						closestColorIndex = colorIndex;
					}
				}
			}
				
			//now adjust the palette color towards the merge color
			int mRed = (RGB24Bit & 0x00FF0000) >> 16;
			int mGreen = (RGB24Bit & 0x00FF00) >> 8;
			int mBlue = RGB24Bit & 0x0000FF;
			
			int pRed = (colorPalette[closestColorIndex] & 0x00FF0000) >> 16;
			int pGreen = (colorPalette[closestColorIndex] & 0x00FF00) >> 8;
			int pBlue = colorPalette[closestColorIndex] & 0x0000FF;

			//average the two colors
			colorPalette[closestColorIndex] = (0xFF000000 | 
												((((pRed + mRed) / 2) << 16)) |  
												((((pGreen + mGreen) / 2) << 8)) |  
												(((pBlue + mBlue) / 2))
											 );

			remappedPixels[x] = (byte)(closestColorIndex & 0x00FF);
		}
		
		return remappedPixels;
	}
	
	private static final byte[] merge4BitTo4Bit(jiDIBWrite dest, jiDIBWrite merge, byte[] refData, int dibDataSize,
			                                    int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if ((firstLine >= merge.getHeight() || lastLine >= merge.getHeight()) &&
			 scale != MergeScale.SCALE_SAME)
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}
		
		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
		
		//create the 2 reference palettes for convertions
		int[] merge8BitPalette = get8BitPalette(merge);
		int[] final8BitPalette = get8BitPalette(dest);
		
		int byteWidth = dest.getWidth();
		int mergeByteWidth = merge.getWidth();
								
		//create buffers for the packed reference line and its 24 bit pixels
		int sourceWidth = (byteWidth + 1) / 2;
		byte[] newData = new byte[sourceWidth];
		int[] refPixels = new int[byteWidth];
		
		int sourceWidth2 = (mergeByteWidth + 1) / 2;
		byte[] merge4BitData = new byte[sourceWidth2];
		int[] mergePixels = new int[merge.getWidth()];

		int[] finalColorPalette = final8BitPalette;
		int colorPaletteLen = finalColorPalette.length;
		int[] colorPaletteSums = getPaletteSums(finalColorPalette);
		
		//clearReference is set while the current reference line is out of range
		int stripFactor;
		boolean clearReference = false;
								
		byte[] mergeBitData = merge.getByteImageData();
					
		for (int y = firstLine; y <= lastLine; y++)
		{		
			int lineIndex = y;

			//now get a line of pixels from the reference
			boolean drawWhite = false;				
			int refLine = y;
			if (refLine < 0 || refLine >= dest.getHeight())					
			{
				drawWhite = true; //just draw over whatever is there
				clearReference = true;
			}
			else
			{
				//read in the refencence data into newData
				if (refData == null)
				{
					//readin the pixels from the original image
					dest.readbyteLine(refLine, newData);
				}
				else
				{
					// Rows are read at refLine * sourceWidth packed bytes, counted from line 0.
					System.arraycopy(refData, (refLine * sourceWidth), newData, 0, sourceWidth);
				}

				//get the refPixels pixel data in 24 bit format
				stripFactor = 4;
				for (int x = 0; x < byteWidth; x++)
				{
					refPixels[x] = final8BitPalette[(newData[x / 2] & 0x00FF) >> stripFactor & 0x000F];
					stripFactor = 4 - stripFactor;
				}								
			}

			//find the merge line to read
			int mLine =	lineIndex;
			if (scale == MergeScale.SCALE_SAME)
			{
				// When scaling, the merge line comes from the width ratio of merge to dest pixel
				// widths.
				mLine = (lineIndex * mergeByteWidth) / byteWidth;
			}

			if (mLine < 0 || mLine >= merge.getHeight())
			{
				//no need to merge anything since the ref data will be unchanged
				//just copy the reference into the new buffer
				//making it all white if there is no reference
				int[] mergeLine = new int[refPixels.length];
				
				for (int x = 0; x < mergeLine.length; x++)
				{
					if (drawWhite)
					{
						mergeLine[x] = RGBWhite;
					}
					else
					{
						int refIndex = x;
						if (refIndex < 0 || refIndex >= mergeLine.length)
						{
							mergeLine[x] = RGBWhite;
						}
						else
						{															
							mergeLine[x] = refPixels[refIndex];
						}
					}
				}

				clearReference = false; //update the reference data for the next line
				
				//now we have a merge line. Convert it back to its 4 bit index palette color
				byte[] remappedLine = getClosestPaletteMatch(finalColorPalette, colorPaletteSums, mergeLine, mergeLine.length);
				
				//pack 2 pixels to a byte data type
				int index = 0;
				newData = new byte[sourceWidth];
				
				int maxLen = Math.min(sourceWidth, remappedLine.length / 2);
				for (int x = 0; x < maxLen; x++)
				{
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F) << 4)));
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F))));
				}				
			}
			else							
			{
				//get the next line of 4 bit merge pixels
				System.arraycopy(mergeBitData, (mLine * sourceWidth2), merge4BitData, 0, sourceWidth2);

				//set the merge pixels from the merge palette
				stripFactor = 4;
				for (int x = 0; x < mergeByteWidth; x++)
				{
					mergePixels[x] = merge8BitPalette[(merge4BitData[x / 2] & 0x00FF) >> stripFactor & 0x000F];
					stripFactor = 4 - stripFactor;
				}

				//merge the reference line and the merge line by averaging the pixels
				int[] mergeLine;
				if (clearReference)
				{
					mergeLine = merge24BitLinesAverage(mergePixels, null, width);
				}
				else
				{
					mergeLine = merge24BitLinesAverage(mergePixels, refPixels, width);
				}

				//adjust the line back into a byte[] of 4 bit colors again making sure to
				//remap any new colors in the merge line not in the color reference
				clearReference = false; //update the reference data for the next line
				// The remap is limited to the dest width so the packed output never goes past a
				// row.
				byte[] remappedLine = getClosestPaletteMatch(finalColorPalette, colorPaletteSums, mergeLine, Math.min(mergeLine.length, byteWidth));
				
				//pack 2 pixels to a byte data type
				int index = 0;
				int maxLen = Math.min(sourceWidth, remappedLine.length / 2);
				newData = new byte[sourceWidth];
				
				for (int x = 0; x < maxLen; x++)
				{
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F) << 4)));
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F))));
				}				
			}
			// The row is written at y * sourceWidth, counted from line 0.
			if (refData != null) System.arraycopy(newData, 0, refData, (y * sourceWidth), sourceWidth);
		}

		return refData;
	}

	private static final byte[] merge4BitTo8Bit(jiDIBWrite dest, jiDIBWrite merge, byte[] refData, int dibDataSize,
											    int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if ((firstLine >= merge.getHeight() || lastLine >= merge.getHeight()) &&
			 scale != MergeScale.SCALE_SAME)
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}
		
		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
		
		//create the 2 reference palettes for convertions
		int[] merge8BitPalette = get8BitPalette(merge);
		int[] final8BitPalette = get8BitPalette(dest);
		
		//create buffers for the reference line and the 24 bit pixels
		int byteWidth = dest.getWidth();
		byte[] newData = new byte[byteWidth];
		int[] refPixels = new int[dest.getWidth()];

		int sourceWidth = merge.getWidth();
		int byteWidth2= (sourceWidth + 1) / 2;
		byte[] merge4BitData = new byte[byteWidth2];
		byte[] bitImageData = merge.getByteImageData();
		int[] mergePixels = new int[merge.getWidth()];

		int[] finalColorPalette = final8BitPalette;
		int colorPaletteLen = finalColorPalette.length;
		int[] colorPaletteSums = getPaletteSums(finalColorPalette);

		// These two line markers are set here and not read again below.
		int newReferenceLineAt = -1;
		int oldReferenceLineAt = -1;

		int mLine;
					
		for (int y = firstLine; y <= lastLine; y++)
		{		
			int lineIndex = y;

			//now get a line of pixels from the reference
			boolean drawWhite = false;				
			int refLine = y;
			if (refLine < 0 || refLine >= dest.getHeight())					
			{
				drawWhite = true; //just draw over whatever is there
			}
			else
			{
				//read from dest into byteData
				if (refData == null)
				{
					//readin the pixels from the original image
					dest.readbyteLine(refLine, newData);
				}
				else
				{
					//instead of reading it from the original image
					System.arraycopy(refData, (refLine * dest.getWidth()), newData, 0, dest.getWidth());
				}
			}

			//find the merge line to read
			mLine =	lineIndex;
			if (scale == MergeScale.SCALE_SAME)
			{
				// When scaling, the merge line comes from the width ratio of merge to dest.
				mLine = (lineIndex * sourceWidth) / byteWidth;
			}

			if (mLine < 0 || mLine >= merge.getHeight())
			{
				if (drawWhite)
				{
					int[] mergeLine = new int[dest.getWidth()];
					
					//make the whole line white
					for (int x = 0; x < mergeLine.length; x++)
					{
						mergeLine[x] = RGBWhite;
					}
	
					//adjust the line back into a byte[] of 8 bit colors again making sure to
					//remap any new colors in the merge line not in the color reference
					byte[] remappedLine = getClosestPaletteMatch(finalColorPalette, colorPaletteSums, mergeLine, mergeLine.length);

					//copy the bytes
					if (refData != null)
					{
						System.arraycopy(remappedLine, 0, refData, (y * dest.getWidth()), dest.getWidth());
					}
				}
				else
				{
					//no need to merge anything since the ref data will be unchanged
					//push out the reference into the merge
					if (refData != null)
					{
						System.arraycopy(newData, 0, refData, (y * dest.getWidth()), newData.length);					
					}
				} 
			}
			else							
			{
				//get the next line of 4 bit merge pixels from the saved image data
				System.arraycopy(bitImageData, (mLine * byteWidth2), merge4BitData, 0, merge4BitData.length);								

				//get the merge pixels from the merge 4 bit color index
				int shiftFactor = 4;
				for (int x = 0; x < sourceWidth; x++)
				{
					mergePixels[x] = merge8BitPalette[(merge4BitData[x / 2] & 0x00FF) >> shiftFactor & 0x000F];
					shiftFactor = 4 - shiftFactor;
				}

				//merge the reference line and the merge line by averaging the pixels
				int[] mergeLine;
				if (drawWhite)
				{
					mergeLine = merge24BitLinesAverage(mergePixels, null, width);
				}
				else
				{
					//get the reference pixels into a 24 bit pixel buffer using the 8 bit color palette
					for (int x = 0; x < newData.length; x++)
					{
						// Reference indexes are expanded to 24 bit using dest's palette before the
						// averaging.
						refPixels[x] = final8BitPalette[newData[x] & 0x00FF];
					}

					//now merge the 24 bit lines together
					mergeLine = merge24BitLinesAverage(mergePixels, refPixels, width);
				}

				//adjust the line back into a byte[] of 8 bit colors again making sure to
				//remap any new colors in the merge line not in the color reference
				byte[] remappedLine = getClosestPaletteMatch(finalColorPalette, colorPaletteSums, mergeLine, Math.min(mergeLine.length, byteWidth));
				
				//copy the bytes
				if (refData != null)
				{
					System.arraycopy(remappedLine, 0, refData, (y * dest.getWidth()), dest.getWidth());
				}								
			}
		}

		return refData;
	}
	
	private static final byte[] merge8BitTo4Bit(jiDIBWrite dest, jiDIBWrite merge, byte[] refData, int dibDataSize,
			                                    int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		
		
		//check the line arguments just to be safe
		if ((firstLine >= merge.getHeight() || lastLine >= merge.getHeight()) &&
			 scale != MergeScale.SCALE_SAME)
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}

		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
		
		//create the 2 reference palettes for convertions
		int[] merge8BitPalette = get8BitPalette(merge);
		int[] final8BitPalette = get8BitPalette(dest);			

		int byteWidth = dest.getWidth();
		
		//since dest is 4 bit every 2 pixels are stored in a byte type data byte
		int byteWidth2 = (byteWidth + 1) / 2;
		byte[] newData = new byte[byteWidth2];
		int[] refPixels = new int[dest.getWidth()];

		int sourceWidth = merge.getWidth();
		byte[] merge8BitData = new byte[sourceWidth];
		byte[] bitImageData = merge.getByteImageData();
		int[] mergePixels = new int[merge.getWidth()];

		int[] finalColorPalette = final8BitPalette;
		int colorPaletteLen = finalColorPalette.length;
		int[] colorPaletteSums = getPaletteSums(finalColorPalette);
		
		int mLine;
					
		for (int y = firstLine; y <= lastLine; y++)
		{		
			int lineIndex = y;

			//now get a line of pixels from the reference
			boolean drawWhite = false;				
			int refLine = y;
			if (refLine < 0 || refLine >= dest.getHeight())					
			{
				drawWhite = true; //just draw over whatever is there
			}
			else
			{
				//read the line of refPixels pixel data 4 bit indexis
				if (refData == null)
				{
					//readin the pixels from the original image
					dest.readbyteLine(refLine, newData);
				}
				else
				{
					// Packed reference rows are byteWidth2 bytes each, counted from line 0.
					System.arraycopy(refData, (refLine * byteWidth2), newData, 0, byteWidth2);
				}

				//get the refPixels pixel data in 24 bit format
				int stripFactor = 4;
				for (int x = 0; x < byteWidth; x++)
				{
					// Each packed index is unpacked high nibble first and mapped through dest's
					// palette.
					refPixels[x] = final8BitPalette[(newData[x / 2] & 0x00FF) >> stripFactor & 0x000F];
					stripFactor = 4 - stripFactor;
				}								
			}

			//find the merge line to read
			mLine =	lineIndex;
			if (scale == MergeScale.SCALE_SAME)
			{
				mLine = (lineIndex * sourceWidth) / byteWidth;
			}

			if (mLine < 0 || mLine >= merge.getHeight())
			{
				//no need to merge anything since the ref data will be unchanged
				//just copy the reference into the new buffer
				//making it all white if there is no reference
				int[] mergeLine = new int[refPixels.length];
				
				for (int x = 0; x < mergeLine.length; x++)
				{
					if (drawWhite)
					{
						mergeLine[x] = RGBWhite;
					}
					else
					{
						int refIndex = x;
						if (refIndex < 0 || refIndex >= mergeLine.length)
						{
							mergeLine[x] = RGBWhite;
						}
						else
						{															
							mergeLine[x] = refPixels[refIndex];
						}
					}
				}

				//adjust the line back into a byte[] of 4 bit colors again making sure to
				//remap any new colors in the merge line not in the color reference
				byte[] remappedLine = getClosestPaletteMatch(finalColorPalette, colorPaletteSums, mergeLine, mergeLine.length);

				//pack 2 pixels to a byte data type
				int index = 0;
				newData = new byte[byteWidth2];
				
				int maxLen = Math.min(byteWidth2, remappedLine.length / 2);
				for (int x = 0; x < maxLen; x++)
				{
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F) << 4)));
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F))));
				}
			}
			else							
			{
				//get the next line of 8 bit merge pixels
				//using the saved image data if available
				if (bitImageData == null)
				{
					merge.readbyteLine(mLine, merge8BitData);
				}
				else
				{
					// The cached 8 bit rows are merge width bytes each, with no padding.
					System.arraycopy(bitImageData, (mLine * sourceWidth), merge8BitData, 0, merge8BitData.length);
				}

				//get the merge pixels from the merge 8 bit color index
				for (int x = 0; x < sourceWidth; x++)
				{
					mergePixels[x] = merge8BitPalette[merge8BitData[x] & 0x00FF];
				}

				//merge the reference line and the merge line by averaging the pixels
				int[] mergeLine;
				if (drawWhite)
				{
					mergeLine = merge24BitLinesAverage(mergePixels, null, width);
				}
				else
				{
					mergeLine = merge24BitLinesAverage(mergePixels, refPixels, width);
				}

				//adjust the line back into a byte[] of 4 bit colors again making sure to
				//remap any new colors in the merge line not in the color reference
				byte[] remappedLine = getClosestPaletteMatch(finalColorPalette, colorPaletteSums, mergeLine, Math.min(mergeLine.length, byteWidth));
				
				//pack 2 pixels to a byte data type
				int index = 0;
				int maxLen = Math.min(byteWidth2, remappedLine.length / 2);
				newData = new byte[byteWidth2];
				
				for (int x = 0; x < maxLen; x++)
				{
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F) << 4)));
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F))));
				}				
			}

			// The row is written at y * byteWidth2, counted from line 0.
			if (refData != null) System.arraycopy(newData, 0, refData, (y * byteWidth2), byteWidth2);
		}

		return refData;
	}
	
	private static final byte[] merge8BitTo8Bit(jiDIBWrite dest, jiDIBWrite merge, byte[] refData, int dibDataSize,
			                                    int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if ((firstLine >= merge.getHeight() || lastLine >= merge.getHeight()) &&
			 scale != MergeScale.SCALE_SAME)
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}
		
		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
		
		//create the 2 reference palettes for convertions
		int[] merge8BitPalette = get8BitPalette(merge);
		int[] final8BitPalette = get8BitPalette(dest);

		//create buffers for the reference line and the 24 bit pixels
		byte[] newData = new byte[dest.getWidth()];
		int[] refPixels = new int[dest.getWidth()];

		int[] mergePixels = new int[merge.getWidth()];
		byte[] merge8BitLine = new byte[merge.getWidth()];
		byte[] bitImageData = merge.getByteImageData();

		int[] finalColorPalette = final8BitPalette;
		int colorPaletteLen = finalColorPalette.length;
		int[] colorPaletteSums = getPaletteSums(finalColorPalette);
		
		int mLine;
					
		for (int y = firstLine; y <= lastLine; y++)
		{		
			int lineIndex = y;

			//now get a line of pixels from the reference
			boolean drawWhite = false;				
			int refLine = y;
			if (refLine < 0 || refLine >= dest.getHeight())					
			{
				drawWhite = true; //just draw over whatever is there
			}
			else
			{
				//read from refData into newData
				if (refData == null)
				{
					//readin the pixels from the original image
					dest.readbyteLine(refLine, newData);
				}
				else
				{
					// The row stride is the dest width in bytes, counted from line 0.
					System.arraycopy(refData, (refLine * newData.length), newData, 0, newData.length);
				}

				//get the refPixels pixel data in 24 bit format
				for (int x = 0; x < newData.length; x++)
				{
					refPixels[x] = final8BitPalette[newData[x] & 0x00FF];
				}								
			}

			//find the merge line to read
			mLine =	lineIndex;
			if (scale == MergeScale.SCALE_SAME)
			{
				// When scaling, the merge line comes from the width ratio of merge to dest.
				mLine = (lineIndex * merge.getWidth()) / dest.getWidth();
			}

			if (mLine < 0 || mLine >= merge.getHeight())
			{
				//no need to merge anything, push out the reference line unchanged
				if (refData != null)
				{
					// An unmerged line is written back as read, so when refData is null nothing is
					// written.
					System.arraycopy(newData, 0, refData, (y * newData.length), newData.length);				
				}
			}
			else							
			{
				//get the next line of 8 bit merge pixels
				//using the saved image data if available
				if (bitImageData == null)
				{
					merge.readbyteLine(mLine, merge8BitLine);
				}
				else
				{
					System.arraycopy(bitImageData, (mLine * merge8BitLine.length), merge8BitLine, 0, merge8BitLine.length);
				}

				//get the merge color pixels from the merge 8 bit color palette
				for (int x = 0; x < merge8BitLine.length; x++)
				{
					mergePixels[x] = merge8BitPalette[merge8BitLine[x] & 0x00FF];
				}

				//merge the reference line and the merge line by averaging the pixels
				int[] mergeLine;
				if (drawWhite)
				{
					mergeLine = merge24BitLinesAverage(mergePixels, null, width);
				}
				else
				{
					mergeLine = merge24BitLinesAverage(mergePixels, refPixels, width);
				}

				//adjust the line back into a byte[] of 8 bit colors again making sure to
				//remap any new colors in the merge line not in the color reference
				byte[] remappedLine = getClosestPaletteMatch(finalColorPalette, colorPaletteSums, mergeLine, Math.min(mergeLine.length, newData.length));

				//copy the bytes
				if (refData != null)
				{
					System.arraycopy(remappedLine, 0, refData, (y * newData.length), newData.length);
				}
			}
		}

		return refData;
	}
		
	private static final byte[] merge24BitTo4Bit(jiDIBWrite dest, jiDIBWrite merge, byte[] refData, int dibDataSize,
			                                    int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if ((firstLine >= merge.getHeight() || lastLine >= merge.getHeight()) &&
			 scale != MergeScale.SCALE_SAME)
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}
		
		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
		
		//create the 2 reference palettes for convertions
		int[] merge8BitPalette = get8BitPalette(merge);
		int[] final8BitPalette = get8BitPalette(dest);
		
		int byteWidth = dest.getWidth();
		int mergeByteWidth = merge.getWidth();
								
		//create buffers for the packed reference line and its 24 bit pixels
		int sourceWidth = (byteWidth + 1) / 2;
		byte[] newData = new byte[sourceWidth];
		int[] refPixels = new int[byteWidth];
		
		int[] merge24BitData = new int[merge.getWidth()];

		int[] finalColorPalette = final8BitPalette;
		int colorPaletteLen = finalColorPalette.length;
		int[] colorPaletteSums = getPaletteSums(finalColorPalette);
		
		//clearReference is set while the current reference line is out of range
		int stripFactor;
		boolean clearReference = false;
								
		int mLine;
					
		for (int y = firstLine; y <= lastLine; y++)
		{		
			int lineIndex = y;

			//now get a line of pixels from the reference
			boolean drawWhite = false;				
			int refLine = y;
			if (refLine < 0 || refLine >= dest.getHeight())					
			{
				drawWhite = true; //just draw over whatever is there
				clearReference = true;
			}
			else
			{
				//read in the refencence data into newData
				if (refData == null)
				{
					//readin the pixels from the original image
					dest.readbyteLine(refLine, newData);
				}
				else
				{
					// Packed reference rows are sourceWidth bytes each, counted from line 0.
					System.arraycopy(refData, (refLine * sourceWidth), newData, 0, sourceWidth);
				}

				//get the refPixels pixel data in 24 bit format
				stripFactor = 4;
				for (int x = 0; x < byteWidth; x++)
				{
					refPixels[x] = final8BitPalette[(newData[x / 2] & 0x00FF) >> stripFactor & 0x000F];
					stripFactor = 4 - stripFactor;
				}								
			}

			//find the merge line to read
			mLine =	lineIndex;
			if (scale == MergeScale.SCALE_SAME)
			{
				mLine = (lineIndex * mergeByteWidth) / byteWidth;
			}

			if (mLine < 0 || mLine >= merge.getHeight())
			{
				//no need to merge anything since the ref data will be unchanged
				//just copy the reference into the new buffer
				//making it all white if there is no reference
				int[] mergeLine = new int[refPixels.length];
				
				for (int x = 0; x < mergeLine.length; x++)
				{
					if (drawWhite)
					{
						mergeLine[x] = RGBWhite;
					}
					else
					{
						int refIndex = x;
						if (refIndex < 0 || refIndex >= mergeLine.length)
						{
							mergeLine[x] = RGBWhite;
						}
						else
						{															
							mergeLine[x] = refPixels[refIndex];
						}
					}
				}

				clearReference = false; //update the reference data for the next line
				
				//now we have a merge line. Convert it back to its 4 bit index palette color
				byte[] remappedLine = getClosestPaletteMatch(finalColorPalette, colorPaletteSums, mergeLine, mergeLine.length);
			
				//pack 2 pixels to a byte data type
				int index = 0;
				
				newData = new byte[sourceWidth];
				int maxLen = Math.min(sourceWidth, remappedLine.length / 2);
				for (int x = 0; x < maxLen; x++)
				{
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F) << 4)));
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F))));
				}				
			}
			else							
			{
				//get the next 24 bit line
				merge.blockSeekIntLine(mLine);
				merge.blockReadLine(merge24BitData, merge.getWidth());										

				//merge the reference line and the merge line by averaging the pixels
				int[] mergeLine;
				if (clearReference)
				{
					// While clearReference is set, the merge line is used unaveraged.
					mergeLine = merge24BitLinesAverage(merge24BitData, null, width);
				}
				else
				{
					mergeLine = merge24BitLinesAverage(merge24BitData, refPixels, width);
				}

				//adjust the line back into a byte[] of 4 bit colors again making sure to
				//remap any new colors in the merge line not in the color reference
				clearReference = false; //update the reference data for the next line
				byte[] remappedLine = getClosestPaletteMatch(finalColorPalette, colorPaletteSums, mergeLine, Math.min(mergeLine.length, byteWidth));
				
				//pack 2 pixels to a byte data type
				int index = 0;
				int maxLen = Math.min(sourceWidth, remappedLine.length / 2);
				newData = new byte[sourceWidth];
				
				for (int x = 0; x < maxLen; x++)
				{
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F) << 4)));
					newData[x] = (byte)((newData[x] | ((remappedLine[index++] & 0x000F))));
				}				
			}
			// The row is written at y * sourceWidth, counted from line 0.
			if (refData != null) System.arraycopy(newData, 0, refData, (y * sourceWidth), sourceWidth);
		}

		return refData;
	}

	private static final byte[] merge24BitTo8Bit(jiDIBWrite dest, jiDIBWrite merge, byte[] refData, int dibDataSize,
			                                     int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if ((firstLine >= merge.getHeight() || lastLine >= merge.getHeight()) &&
			 scale != MergeScale.SCALE_SAME)
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}
		
		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}
		
		int[] final8BitPalette = get8BitPalette(dest);						
		
		//create buffers for the reference line, its 24 bit pixels and the merge pixels
		int sourceWidth = dest.getWidth();
		byte[] refPixels = new byte[sourceWidth];
		int[] refColorPixels = new int[dest.getWidth()];
		int[] merge24BitData = new int[merge.getWidth()];
		
		int[] finalColorPalette = final8BitPalette;
		int colorPaletteLen = finalColorPalette.length;
		int[] colorPaletteSums = getPaletteSums(finalColorPalette);							
				
		int mLine;
					
		for (int y = firstLine; y <= lastLine; y++)
		{		
			int lineIndex = y;

			//now get a line of pixels from the reference
			boolean drawWhite = false;				
			int refLine = y;
			if (refLine < 0 || refLine >= dest.getHeight())					
			{
				drawWhite = true; //just draw over whatever is there
			}
			else
			{
				//read the line of refPixels pixel data
				if (refData == null)
				{
					//readin the pixels from the original image
					dest.readbyteLine(refLine, refPixels);
				}
				else
				{
					//read from the buffer
					System.arraycopy(refData, (refLine * sourceWidth), refPixels, 0, refPixels.length);
				}

				//get the reference pixels in 24 bit format
				for (int x = 0; x < sourceWidth; x++)
				{
					refColorPixels[x] = final8BitPalette[refPixels[x] & 0x00FF];
				}
			}

			//find the merge line to read
			mLine =	lineIndex;
			if (scale == MergeScale.SCALE_SAME)
			{
				mLine = (lineIndex * merge.getWidth()) / dest.getWidth();
			}

			if (mLine < 0 || mLine >= merge.getHeight())
			{
				//no need to merge anything, push out the reference line unchanged
				if (refData != null)
				{
					// Without a merge line, the reference indexes are written back unchanged.
					System.arraycopy(refPixels, 0, refData, (y * sourceWidth), refPixels.length);
				}
			}
			else							
			{
				//get the next 24 bit line
				merge.blockSeekIntLine(mLine);
				merge.blockReadLine(merge24BitData, merge.getWidth());								

				//merge the reference line and the merge line by averaging the pixels
				int[] mergeLine;
				if (drawWhite)
				{
					mergeLine = merge24BitLinesAverage(merge24BitData, null, width);
				}
				else
				{
					mergeLine = merge24BitLinesAverage(merge24BitData, refColorPixels, width);
				}

				//adjust the line back into a byte[] of 8 bit colors again making sure to
				//remap any new colors in the merge line not in the color reference
				int maxLen = Math.min(mergeLine.length, sourceWidth);
				// The remap covers at most the dest width, one byte for each pixel.
				byte[] remappedLine = getClosestPaletteMatch(finalColorPalette, colorPaletteSums, mergeLine, maxLen);
				
				//copy the remapped bits
				if (refData != null)
				{
					System.arraycopy(remappedLine, 0, refData, (y * sourceWidth), sourceWidth);
				}
			}
		}

		return refData;
	}
	
	private static final int[] merge24BitTo24Bit(jiDIBWrite dest, jiDIBWrite merge, int[] refData, int dibDataSize,
			                                    int firstLine, int lastLine, MergeScale scale) throws Exception
	{
		if (merge == null)
		{
			return refData;
		}		

		//check the line arguments just to be safe
		if ((firstLine >= merge.getHeight() || lastLine >= merge.getHeight()) &&
			 scale != MergeScale.SCALE_SAME)
		{
			//return without touching the reference
			//since the merge bitmap has no data
			return refData;
		}
		
		//find the source width and height to use based on the scale option	
		int width = merge.getWidth();
		int height = merge.getHeight();
		if (scale == MergeScale.SCALE_SAME)
		{
			width = dest.getWidth();
			height = dest.getHeight();
		}

		//create buffers for the reference and the merge pixels
		int[] refPixels = new int[dest.getWidth()];
		int[] mergePixels = new int[merge.getWidth()];

		//if there is no reference pixel buffer then allocate one
		//and treat the reference as the background(white) color
		boolean clearReference = false;
		if (refData == null)
		{
			clearReference = true;
			// With no reference, all lines are written into a fresh buffer of dibDataSize ints, at
			// offsets relative to firstLine.
			refData = new int[dibDataSize];		//allocate new data
		}
		
		int refDataIndex;
		
		int mLine;
		
		// Here the loop runs through lastLine.
		for (int y = firstLine; y <= lastLine; y++)
		{
			//get a line of pixels from the reference
			refDataIndex = (y - firstLine) * dest.getWidth();
			System.arraycopy(refData, refDataIndex, refPixels, 0, dest.getWidth());

			//find the merge line to read
			mLine =	y;
			if (scale == MergeScale.SCALE_SAME)
			{
				mLine = (y * merge.getWidth()) / dest.getWidth();
			}

			if (mLine >= 0 && mLine < merge.getHeight())
			{
				merge.blockSeekIntLine(mLine);
				merge.blockReadLine(mergePixels, merge.getWidth());
				
				int[] mergeLine;
				if (clearReference)
				{
					// With no reference, the merge pixels are copied through unchanged.
					mergeLine = merge24BitLinesAND(mergePixels, null, width);
				}
				else
				{
					// The 24 bit merge also uses AND, so white merge pixels leave the reference as
					// it is.
					mergeLine = merge24BitLinesAND(mergePixels, refPixels, width);
				}
				
				System.arraycopy(mergeLine, 0, refData, (y - firstLine) * dest.getWidth(), dest.getWidth());
			}
			else
			{
				//no need to merge anything since the ref data will be unchanged
				//just copy the reference into the new buffer
				//making it all white if there is no reference
				if (refData != null)
				{
					int[] newData = new int[dest.getWidth()];
					
					for (int x = 0; x < newData.length; x++)
					{
						if (clearReference)
						{
							newData[x] = RGBWhite;
						}
						else
						{
							int refIndex = x;
							if (refIndex < 0 || refIndex >= newData.length)
							{
								newData[x] = RGBWhite;
							}
							else
							{															
								newData[x] = refPixels[refIndex];
							}
						}
					}

					System.arraycopy(newData, 0, refData, (y - firstLine) * dest.getWidth(), dest.getWidth());
				}
			}
		}

		return refData;
	}
	
	/**
	 * This gets a compressed mono line from any merge bitmap
	 * @param merge the merge bitmap to get the line from
	 * @param mLine the line to get
	 */
	private static final short[] getCompressedMonoLine(jiDIBRead merge, int mLine) throws Exception
	{
		short[] mergeMonoBits = null;
		// A line at or past the merge height gives null, as does a null merge.
		if (merge != null && mLine < merge.getHeight())
		{
			//if high mem read the line of data from the image
			if (merge.isHighMem())
			{
				int mergWidthBytes = merge.getMaxWidthBytes();
				
				//get the line bytes
				byte[] lineData = new byte[mergWidthBytes];
				merge.readblockLine(mLine, lineData, 0);

				mergeMonoBits = new short[mergWidthBytes];

				//convert the bytes to unsigned shorts
				for (int z = 0; z < lineData.length; z++)
				{
					// The mask keeps bytes of 128 and above positive. For example, (byte)0xF0
					// becomes 240 and not -16.
					mergeMonoBits[z] = (short)(lineData[z] & 0x00FF);
				}
			}
			else
			{
				//use the saved line list
				if (mLine >= merge.getImageLists().size())
				{
					return null;
				}
				
				// The stored list entries are expected to be short[] compressed mono lines.
				mergeMonoBits = merge.getImageLists().get(mLine);
			}
		}
				
		return mergeMonoBits;
	}

	/**
	 * AND the two lines together and return the merged values in a new array
	 */
	private static final int[] merge24BitLinesAND(int[] newLine, int[] refLine, int width)
	{
		int[] mergeLinePixels = newLine;

		//if the new line is a different size than the requested width
		//then stretch or shrink it to that width
		if (width != newLine.length)
		{
			int[] temp = new int[width];
					
			//stretch or shrink the new line of pixels to the old sized buffer
			for (int x = 0; x < width; x++)
			{
				// This is nearest-neighbour resampling to width. For example, 3 pixels stretched
				// to 6 index 0, 0, 1, 1, 2, 2.
				temp[x] = newLine[(x * newLine.length) / width];
			}
					
			mergeLinePixels = temp;
		}
		
		if (refLine == null)
		{
			// With no reference, a copy of the resized line is returned, so the caller never gets
			// the input array itself.
			int[] newMergeLine = new int[mergeLinePixels.length];
			for (int x = 0; x < newMergeLine.length; x++)
			{
				newMergeLine[x] = mergeLinePixels[x];
			}
			return newMergeLine;
		}
		
		//AND the lines over their common length
		int mergeWidth = Math.min(mergeLinePixels.length, refLine.length);
		int[] newLine2 = new int[mergeWidth];
		for (int x = 0; x < mergeWidth; x++)
		{
			newLine2[x] = refLine[x] & mergeLinePixels[x];
		}
		
		return newLine2;
	}
	
	/**
	 * OR the two lines together. The refline is overwritten with the merged values
	 */
	private static final byte[] merge8BitLines(byte[] newLine, byte[] refline, int width)
	{
		//reuse the section of the old buffer
		int mergeWidth = Math.min(newLine.length, refline.length);
		for (int x = 0; x < mergeWidth; x++)
		{
			// The OR is written straight into refline, so the caller's reference array is changed
			// and returned.
			refline[x] = (byte)((refline[x] & 0x00FF) | (newLine[x] & 0x00FF));
		}
		
		return refline;
	}
	
	/**
	 * Average the two lines together and return the merged values in a new array
	 */
	private static final int[] merge24BitLinesAverage(int[] newLine, int[] refLine, int width)
	{
		int[] mergeLinePixels = newLine;

		//if the new line is a different size than the requested width
		//then stretch or shrink it to that width
		if (width != newLine.length)
		{
			int[] temp = new int[width];
					
			//stretch or shrink the new line of pixels to the old sized buffer
			for (int x = 0; x < width; x++)
			{
				// This is nearest-neighbour resampling to width, the same as in the AND merge.
				temp[x] = newLine[(x * newLine.length) / width];
			}
					
			mergeLinePixels = temp;
		}
		
		if (refLine == null)
		{
			int[] newMergeLine = new int[mergeLinePixels.length];
			for (int x = 0; x < newMergeLine.length; x++)
			{
				newMergeLine[x] = mergeLinePixels[x];
			}
			return newMergeLine;
		}
		
		//average the lines over their common length
		int mergeWidth = Math.min(mergeLinePixels.length, refLine.length);
		int[] newLine2 = new int[mergeWidth];
		for (int x = 0; x < mergeWidth; x++)
		{
			int colorRef = refLine[x];
			int colorMerge = mergeLinePixels[x];
			// Each channel is averaged separately and the result forced opaque. For example, white
			// 0xFFFFFFFF with black 0xFF000000 gives 0xFF7F7F7F, since 255/2 rounds down to 127.
			newLine2[x] = 0xFF000000 | 
						 ((((colorRef & 0x00FF0000) >> 16) + ((colorMerge & 0x00FF0000) >> 16)) / 2) << 16 |
						 ((((colorRef & 0x00FF00) >> 8) + ((colorMerge & 0x00FF00) >> 8)) / 2) << 8 |
						 (((colorRef & 0x0000FF) + ((colorMerge & 0x0000FF))) / 2);
		}
		
		return newLine2;
	}
}
