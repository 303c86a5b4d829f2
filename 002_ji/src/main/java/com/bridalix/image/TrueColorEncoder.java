/*
 * Turns blocks of pixels into RGB scanlines and feeds them to the shared deflater stream, one row
 * per write. The byte overload widens palette indexes to ints and passes them to the int overload.
 * The int overload reuses the pngPixels row buffer across calls.
 */
package com.bridalix.image;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.IOException;

/**
 * Used internally. Handles writing of true color images, whether or not they contain alpha values.
 *
 */	
public class TrueColorEncoder extends Encoder {

	/**
	 * Colour type 2 is PNG truecolour: three bytes per pixel, no alpha.
	 */
	TrueColorEncoder(int bitDepth){
		super(bitDepth);
		colorType = 2;
		
	}


	public void setPixels(int x, int y, int width, int height, ColorModel model, byte[] pixels, int off, int scansize){

		if (model == null || pixels == null)
			return;

		if (!(model instanceof IndexColorModel))
			throw new IllegalStateException("IndexColorModel is required to encode a true colour PNG when using bytes");

		// Masking with 0xff keeps indexes above 127 positive, so (byte)0xC8 becomes 200 rather
		// than -56.
		int _pixels[] = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++){
			_pixels[i] = (0x000000ff & (int)pixels[i]);
		}
		setPixels(x, y, width, height, model, _pixels, off, scansize);

	}
	
	public void setPixels(int x, int y, int width, int height, ColorModel model, int pixels[], int off, int scansize){

		if (model == null || pixels == null)
			return;

		// One row is a filter byte plus three bytes per pixel, so width 10 needs 31 bytes; a
		// larger buffer kept from earlier is reused as is.
		if (pngPixels == null || pngPixels.length < (width * 3) + 1){

			pngPixels = new byte[(width * 3) + 1];

		}

		int arr_pixel = off;
		int val = 0;
		// Ints are palette indexes looked up through getRGB here; otherwise they are packed ARGB
		// and the alpha byte is dropped.
		if (model instanceof IndexColorModel){
			for (int i = 0; i < height; i++){

				int pos = 0;
				pngPixels[pos++] = 0;
				arr_pixel = off + i * scansize;
				for (int j = 0; j < width; j++){
					// Set the RGB values in PNG's network byte order
					val = model.getRGB(pixels[arr_pixel]);
					pngPixels[pos] = (byte)((val >> 16) & 0xff);
					pngPixels[pos + 1] = (byte)((val >> 8) & 0xff);
					pngPixels[pos + 2] = (byte)(val & 0xff);
					pos += 3;
					arr_pixel++;
				}
				try {
					// Do compression.
					deflaterOut.write(pngPixels, 0, (width * 3) + 1);

				}

				catch (IOException e){}

			}	// for
			
		}
		else {

			for (int i = 0; i < height; i++){

				int pos = 0;
				pngPixels[pos++] = 0;
				arr_pixel = off + i * scansize;
				for (int j = 0; j < width; j++){
					// Set the RGB values in PNG's network byte order
					val = pixels[arr_pixel];
					// For val 0xFF336699 the row gets 0x33, 0x66, 0x99.
					pngPixels[pos] = (byte)((val >> 16) & 0xff);
					pngPixels[pos + 1] = (byte)((val >> 8) & 0xff);
					pngPixels[pos + 2] = (byte)(val & 0xff);
					pos += 3;
					arr_pixel++;
				}
				try {
					// Do compression.
					deflaterOut.write(pngPixels, 0, (width * 3) + 1);

				}

				catch (IOException e){}

			}	// for			
			
		}

	}	// setPixels


}
