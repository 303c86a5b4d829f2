package com.bridalix.image;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.IOException;

/**
 * Used internally. Handles writing true colour PNGs with alpha.
 *
 */

public class TrueColorAlphaEncoder extends TrueColorEncoder {

	/* The RGB value written fully transparent, or null for none */
	private Integer transparentColor;
	
	TrueColorAlphaEncoder(int bitDepth){
		super(bitDepth);
		colorType = 6;
	}
	
	public void setPixels(int x, int y, int width, int height, ColorModel model, int pixels[], int off, int scansize){

		if (model == null || pixels == null)
			return;


		// The row buffer is four bytes per pixel plus one filter byte, and it is only reused when
		// large enough; for example 10 pixels need 41 bytes.
		if (pngPixels == null || pngPixels.length < (width * 4) + 1){
			pngPixels = new byte[(width * 4) + 1];
		}

		int arr_pixel = off;

		for (int i = 0; i < height; i++){

			int pos = 0;
			pngPixels[pos++] = 0;
			arr_pixel = off + i * scansize;
			for (int j = 0; j < width; j++){
				// Palette indexes are looked up in the model, as in the true colour encoder.
				int val = model instanceof IndexColorModel ? model.getRGB(pixels[arr_pixel]) : pixels[arr_pixel];
				// Set the RGB values in PNG's network byte order
				pngPixels[pos] = (byte)((val >> 16) & 0xff);
				pngPixels[pos + 1] = (byte)((val >> 8) & 0xff);
				pngPixels[pos + 2] = (byte)(val & 0xff);
				
				// A match compares RGB only, so that color comes out fully transparent whatever
				// its alpha.
				if (transparentColor != null && (val & 0x00ffffff) == transparentColor){
					pngPixels[pos + 3] = 0;
				}
				else {
					// Set the alpha value.

					pngPixels[pos + 3] = (byte)(val >> 24 & 0xff);

				}
				pos += 4;

				arr_pixel++;
			}
			try {
				// Do compression.
				deflaterOut.write(pngPixels, 0, (width * 4) + 1);

			}

			catch (IOException e){}

		}	// for

	}	// setPixels

	public void setTransparentColor(Color color){
		if (color == null)
			this.transparentColor = null;
		else {
			// Alpha is masked off so the comparison in setPixels sees RGB only.
			this.transparentColor = Integer.valueOf(color.getRGB() & 0x00ffffff);
		}
	}
	

}	// TrueColorAlphaEncoder
