package com.bridalix.image;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Used internally. Handles indexed color images.
 *
 */

public class IndexedEncoder extends Encoder {

    /*
     * Byte array used to store the pixel data
     * that has been converted to the fixed
     * color model.
     */
	protected byte[] pngPixels_converted;
    /** The current pixel being written. */
	protected int cur_pixel;
    /** The total pixel count. */
	protected int pixel_count;

    /** Maps RGB values to indexes. */
	protected FastHashtable paletteMap = new FastHashtable();
    /** Maps RGB values to indexes. */
	protected FastHashtable paletteMap_converted = new FastHashtable();

    /** The PLTE chunk when using a dynamic color model. */
	protected ByteArrayOutputStream paletteChunk = new ByteArrayOutputStream();

    /** The PLTE chunk when using a fixed color model. */
	protected ByteArrayOutputStream paletteChunk_converted = new ByteArrayOutputStream();
	protected boolean palette_set;
	protected int palette_count;
	protected int indexedColorMode;	// 0 = adaptive, 1 = fixed, 2 = dynamic

    /** Tracks whether to use the dynamic or fixed color model. */
	protected boolean encode_converted;

    /**
     * Inits the PNG chunk values.
     */
	IndexedEncoder(int bitDepth){
		super(bitDepth);
		colorType = 3;
	}

	/*
	 * Encodes the given image and writes the PNG to the given stream.
	 */
	synchronized void encode(Image image, DataOutputStream output) throws IOException {

		/* 
		 * Initialize the PLTE chunk.
		 */
		paletteChunk.reset();
		paletteChunk.write("PLTE".getBytes());		
		
		paletteChunk_converted.reset();
		paletteChunk_converted.write("PLTE".getBytes());
			
		if (indexedColorMode == 2 || indexedColorMode == 0)
			// Clear out the prev palette.
			paletteMap.clear();

		palette_set = false;
		encode_converted = false;

		/* 
		 * Initialize the pixel array.
		 */
		pixel_count = (image.getWidth(null) + 1) * image.getHeight(null);
		pngPixels = new byte[pixel_count];
		pngPixels_converted = new byte[pixel_count];
		cur_pixel = 0;
		
		super.encode(image, output);

	}	// encode

	/**
	 * The buffer sized in encode holds width+1 bytes per row, but only pixel_count bytes are
	 * deflated, so the trailing slack is never written.
	 */
	protected void deflatePixels(){

		try {
			if (!encode_converted)
				deflaterOut.write(pngPixels, 0, pixel_count);
			else
				deflaterOut.write(pngPixels_converted, 0, pixel_count);
		}
		catch (IOException e) { e.printStackTrace(); }

		super.deflatePixels();
	}

	protected void writeChunks(DataOutputStream output) throws IOException {

		/* Write IHDR */
		writeChunk(headerChunk, output);

		/* Write PLTE */
		if (!encode_converted)
			writeChunk(paletteChunk, output);
		else
			writeChunk(paletteChunk_converted, output);

		/* Write IDAT */
		writeChunk(idatChunk, output);

	}	// writeChunks

	protected void initPalette(){

		int index = 0;

		/* 
		 * Init the first three indexes to white.
		 */
		int c = 0x00ffffff;	// really just white
		// All three first indexes hold white under one key, so the map keeps only the last put,
		// which is index 2.
		for (index = 0; index < 3; index++){
			paletteChunk_converted.write(0xff);
			paletteChunk_converted.write(0xff);
			paletteChunk_converted.write(0xff);
			paletteMap_converted.put(c, index);
		}
		
		// Each channel steps over 50, 91, 132, 173, 214 and 255, six levels, skipping triples
		// where all three match since grays are added separately.
		for (int i = 50; i <= 255; i += 41)
		for (int j = 50; j <= 255; j += 41)
		for (int k = 50; k <= 255; k += 41){
			if (i == j && i == k) continue;
			c = (i << 16) + (j << 8) + k;
			paletteChunk_converted.write((byte)i);
			paletteChunk_converted.write((byte)j);
			paletteChunk_converted.write((byte)k);
			paletteMap_converted.put(c, index++);
		}
		

		// Grays 0, 6, ..., 252 add 43 entries; they are written after the color cube, so their
		// indexes follow it.
		for (int i = 0; i <= 252; i+=6){
			c = (i << 16) + (i << 8) + i;	// really just a gray
			paletteChunk_converted.write((byte)i);
			paletteChunk_converted.write((byte)i);
			paletteChunk_converted.write((byte)i);
			paletteMap_converted.put(c, index++);
		}

	}

	/*
	 * Process a block of pixel data.
	 */
	public void setPixels(int x, int y, int width, int height, ColorModel model, int pixels[], int off, int scansize){

		if (model == null || pixels == null)
			return;

		// Mode 0 fills both the adaptive palette and the fixed one in the same pass, so either can
		// be written out once the image is finished.
		if (!palette_set && (indexedColorMode == 1 || indexedColorMode == 0)){
			initPalette();
			palette_set = true;
		}

		int arr_pixel = 0;
		// paletteChunk starts with the four bytes "PLTE", so this is the palette byte count, three
		// per color entry.
		palette_count = paletteChunk.size() - 4;
		for (int i = 0; i < height; i++){

			// Add the scanline filter type at the beginning of the line.
			pngPixels_converted[cur_pixel] = 0;
			pngPixels[cur_pixel++] = 0;

			arr_pixel = off + i * scansize;
			for (int j = 0; j < width; j++){

				if (indexedColorMode == 1 || indexedColorMode == 0){
					setPixel(pixels[arr_pixel]);
				}
				
				if (indexedColorMode == 2 || indexedColorMode == 0){
					int index = paletteMap.get(pixels[arr_pixel]);

					/*
					 * New color found. Check for the one palette limitation.
					 */
					if (index == -1 && palette_count < 256*3){	
						paletteChunk.write((byte)model.getRed(pixels[arr_pixel]));
						paletteChunk.write((byte)model.getGreen(pixels[arr_pixel]));
						paletteChunk.write((byte)model.getBlue(pixels[arr_pixel]));
						// The entry count before this color is its index, for example 30 bytes
						// give index 10.
						index = palette_count / 3;
						paletteMap.put(pixels[arr_pixel], index);
						palette_count += 3;
					}

					//  Was this a color we could store in the palette?
					if (index >= 0)
						pngPixels[cur_pixel] = (byte)index;
					else
						// Just set it to the first color in the palette.
						pngPixels[cur_pixel] = 0;
				}
				cur_pixel++;
				arr_pixel++;
			}

			// && binds tighter than ||, so mode 1 always selects the fixed palette, and mode 0
			// selects it only once the adaptive palette is full.
			if (indexedColorMode == 1 || indexedColorMode == 0 && palette_count >= 256*3){
				encode_converted = true;
			}

		}	// for
	}	// setPixels

	/*
	 * In lossy indexed transformation, it rounds the supplied color to
	 * the fixed palette and marks the scanline with that palette index.
	 */
	void setPixel(int px){

		int r = (px >> 16) & 0xff;
		int g = (px >> 8) & 0xff;
		int b = px & 0xff;

		int c = 0;
		// A color counts as gray when no two channels differ by 24 or more, or when all three are
		// below 50.
		if (Math.max(Math.max(Math.abs(r-g), Math.abs(r-b)), Math.abs(b-g)) < 24 // also just a gray
			|| (r < 50 && g < 50 && b < 50)){	// also just a gray
			// Luma weights .30/.59/.11 are rounded to a multiple of 6 and clamped to 6..252; for
			// example r=g=b=100 gives 100, then 102.
			int gray = Math.min(Math.max((int)Math.round(((int)((double)r * .30d + (double)g * .59d + (double)b * .11d)) / 6d) * 6, 6), 252);
			c = (gray << 16) + (gray << 8) + gray;
		}
		else {

			// Snaps each channel to the nearest 50+41n level; for example 120 gives (70/41)=1.71,
			// rounded to 2, so 132.
			r = (int)Math.round((double)(r - 50) / 41d) * 41 + 50;
			g = (int)Math.round((double)(g - 50) / 41d) * 41 + 50;
			b = (int)Math.round((double)(b - 50) / 41d) * 41 + 50;

			r = Math.max(r, 50);
			g = Math.max(g, 50);
			b = Math.max(b, 50);
			
			// Equal channels are not in the cube, so they map to the gray ramp instead; for
			// example 132 becomes 132.
			if (r == g && g == b){
				// This is not a valid color according to our moth-eaten scheme.
				// Convert to one of our just-a-grays.
				r = g = b = (int)Math.round(r / 6d) * 6;
			}
			
			c = (r << 16) + (g << 8) + b;

		}

		/*
		 * Is that color in our fixed palette?
		 */
		int found = paletteMap_converted.get(c);
		// Unknown colors fall back to the first index.
		if (found >= 0)
			pngPixels_converted[cur_pixel] = (byte)found;
		else
			pngPixels_converted[cur_pixel] = 0;

	}

	/**
	 * Changing mode drops the adaptive palette and makes the next setPixels rebuild it.
	 */
	public synchronized void setIndexedColorMode(int mode){
		paletteMap.clear();
		palette_set = false;
		this.indexedColorMode = mode;

	}	// setIndexedColorMode

	public synchronized int getIndexedColorMode() {
		return indexedColorMode;
	}

	public void setPixels(int x, int y, int width, int height, ColorModel model, byte[] pixels, int off, int scansize){

		if (model == null || pixels == null)
			return;

		// The palette is copied from the first IndexColorModel seen only; later blocks reuse it.
		if (!palette_set){

			int mapSize = ((IndexColorModel)model).getMapSize();
			byte r[] = new byte[mapSize], g[] = new byte[mapSize], b[] = new byte[mapSize];
			((IndexColorModel)model).getReds(r);	
			((IndexColorModel)model).getGreens(g);	
			((IndexColorModel)model).getBlues(b);	

			for (int i = 0; i < mapSize; i++){	
				paletteChunk.write(r[i]);
				paletteChunk.write(g[i]);
				paletteChunk.write(b[i]);
			}


			palette_set = true;
		}

		try {
			for (int i = 0; i < height; i++){

				// Add the scanline filter type at the beginning of the line.
				deflaterOut.write(0);

				// Make use of fast method that writes the entire contents to the stream at once.
				deflaterOut.write(pixels, off + i * scansize, width);

			}	// for
		}
		catch (IOException e){}

	}	// setPixels

	protected void readAlpha(IndexColorModel model) throws IOException {
		// implemented in subclass

	}	// readAlpha

	public void encode(IndexColorModel model, byte[] pixels, int w, int h, DataOutputStream out) throws IOException  {

		/* 
		 * Initialize the PLTE chunk.
		 */
		paletteChunk.reset();
		paletteChunk.write("PLTE".getBytes());		
		
		paletteChunk_converted.reset();
		paletteChunk_converted.write("PLTE".getBytes());
		
		// Clear out the prev palette.
		paletteMap.clear();

		palette_set = false;
		encode_converted = false;

		/* 
		 * Initialize the pixel array.
		 */
		pixel_count = (w + 1) * h;
		// This path streams rows directly into the deflater, so the per-pixel buffers stay
		// unallocated.
		pngPixels = null;	// not used
		pngPixels_converted = null;	// not used
		cur_pixel = 0;
		
		idatChunk.reset();
		idatChunk.write("IDAT".getBytes());
		deflater.reset();
		// A fresh stream over the reset deflater, so a previous image's compressed data cannot
		// leak into this IDAT.
		deflaterOut = new DeflaterOutputStream(idatChunk, deflater);
		
		setDimensions(w, h);
		// PLTE allows at most 256 entries, so larger color maps are cut off.
		int mapSize = Math.min(model.getMapSize(), 256);
		byte r[] = new byte[mapSize], g[] = new byte[mapSize], b[] = new byte[mapSize];
		model.getReds(r);	
		model.getGreens(g);	
		model.getBlues(b);	
		for (int i = 0; i < mapSize; i++){	
			paletteChunk.write(r[i]);
			paletteChunk.write(g[i]);
			paletteChunk.write(b[i]);
		}

		/*
		 * Handle transparent indexed colors.
		 */
		readAlpha(model);

		for (int i = 0; i < h; i++){

			// Add the scanline filter type at the beginning of the line (no filter).
			deflaterOut.write(0);

			// Make use of fast method that writes the entire contents to the stream at once.
			deflaterOut.write(pixels, i * w, w);

		}	// for
		
		// finish() flushes the remaining compressed bytes into idatChunk before the chunks are
		// written.
		deflaterOut.finish();
		writeChunks(out);
		
	}	// encode


	/**
	 * 
	 * A simple Hashtable implementation tuned for fast put/get
	 * where the keys are an RGB value and the values are the palette
	 * indexes of those colors.
	 * 
	 *
	 */
	class FastHashtable {

		HashEntry table[] = new HashEntry[101];

		class HashEntry {
			int key;
			int value;
			HashEntry next;
		}

		FastHashtable(){}

		void put(int key, int value){

			// The sign bit is masked off so keys with alpha set still give a non-negative bucket.
			int index = (key & 0x7fffffff) % table.length;
			for (HashEntry e = table[index]; e != null ; e = e.next){
				if (e.key == key){
					e.value = value;
					return;
				}
			}
			HashEntry e = new HashEntry();
			e.key = key;
			e.value = value;
			e.next = table[index];
			table[index] = e;

		}

		int get(int key){

			int index = (key & 0x7fffffff) % table.length;
			for (HashEntry e = table[index]; e != null ; e = e.next){
				if (e.key == key)
					return e.value;
			}
			// -1 marks a missing key; callers treat any negative result as not in the palette.
			return -1;
		}

		void clear(){
			for (int i = 0; i < table.length; i++){
				table[i] = null;
			}
		}
	}	// FastHashtable

}	// IndexedEncoder
