package ji.filter.png;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

import ji.io.jiFile;
import ji.io.jiFileSwapWritable;
import ji.util.PNGColorSpace;

/**
 * Writes a whole PNG to the file in one pass: signature, IHDR, an optional PLTE, a single IDAT and
 * IEND, in that fixed order.
 */
public class jiPngWriter {
	private static final byte[] PNG_SIGNATURE =	{ (byte)137, 80, 78, 71, 13, 10, 26, 10 };
	private static final byte[] PNG_IDHR = { 73, 72, 68, 82}; // 'I' 'H' 'D' 'R' ASCII
	private static final byte[] PNG_IDAT = { 73, 68, 65, 84 }; // 'I' 'D' 'A' 'T' ASCII
	private static final byte[] PNG_IEND = { 73, 69, 78, 68 }; // 'I' 'E' 'N' 'D' ASCII
	private static final byte[] PNG_PLTE = { 80, 76, 84, 69 }; // 'P' 'L' 'T' 'E' ASCII

	private static final byte COMPRESSION_DEFLATE = 0;
	private static final byte FILTER_ADAPTIVE = 0;
	private static final byte INTERLACED_NONE = 0;
	private static final byte INTERLACED_ADAM7 = 1;
	private static final byte COLORTYPE_GRAY = 0;
	private static final byte COLORTYPE_RGB = 2;
	private static final byte COLORTYPE_PALETTE = 3;
	private static final byte COLORTYPE_GRAYA = 4;
	private static final byte COLORTYPE_RGBA = 6;
	private static final byte COLORTYPE_GALRANIX_INTERNAL_CYMK = 8;
	
	private jiFile fileOut;
	private jiFileSwapWritable swapSave;

	public jiPngWriter( jiFile fileOut ) {
		super();
		
		this.fileOut = fileOut;
	} // jiPngWriter()
	
	/**
	 * imageData is written as the IDAT payload unchanged, so it must already be compressed
	 * scanline data matching width, height and bitDepth.
	 */
	public void createPNG(int width, int height, int bitDepth, byte[] plteChunk, PNGColorSpace colorSpace, byte[] imageData)
		throws Exception {
		// Each call starts a new writer at offset 0 of the output file.
		swapSave = new jiFileSwapWritable( fileOut, 0 );
		swapSave.write( PNG_SIGNATURE ); // Signature.
		
		this.writeIHDRChunk(width, height, bitDepth, plteChunk, colorSpace);
		// A PLTE chunk is written only when a palette is given, which also makes writeColorType
		// return the palette color type.
		if ( plteChunk != null ) this.writePLTEChunk( plteChunk );
		this.writeIDATChunk( imageData );
		this.writeIENDChunk();
		
	} // createPNG()

	public void writeIHDRChunk(int width, int height, int bitDepth, byte[] plteChunk, PNGColorSpace colorSpace)
			throws Exception {
		byte[] ihdr = new byte[13];
		// Length:
		swapSave.writeInt( 13 );
		// Tag.
		swapSave.write( PNG_IDHR );
		// Width:
		ihdr[0] = (byte)((width >> 24) & 0xff);
		ihdr[1] = (byte)((width >> 16) & 0xff);
		ihdr[2] = (byte)((width >> 8) & 0xff);
		ihdr[3] = (byte)((width) & 0xff);
		// Height:
		ihdr[4] = (byte)((height >> 24) & 0xff);
		ihdr[5] = (byte)((height >> 16) & 0xff);
		ihdr[6] = (byte)((height >> 8) & 0xff);
		ihdr[7] = (byte)((height) & 0xff);
		// Bit Depth.
		ihdr[8] = (byte)(bitDepth);
		// ColorType
		ihdr[9] = writeColorType(colorSpace, plteChunk);
		// compression
		ihdr[10] = COMPRESSION_DEFLATE;
		// filter
		ihdr[11] = FILTER_ADAPTIVE;
		// interlace
		ihdr[12] = INTERLACED_NONE;
		// Write the IHDR chunk:
		swapSave.write( ihdr );
		// Use the CRC32 checksum of the IHDR data to create the CRC:
		int crc = this.calculateCRC( PNG_IDHR, ihdr );
		// Write the CRC32 checksum:
		swapSave.writeInt( crc );
	}
	
   public void writePLTEChunk(byte[] plteChunk) throws Exception {
		// Length:
		int length = plteChunk.length ;
		swapSave.writeInt( length );
		// Tag.
		swapSave.write( PNG_PLTE );
		// Chunk data:
		swapSave.write( plteChunk );
		// Use the CRC32 checksum of the PLTE data to create the CRC:
		int crc = this.calculateCRC(PNG_PLTE, plteChunk);
		// Write the CRC32 checksum:
		swapSave.writeInt( crc );
   }

   public void writeIDATChunk(byte[] chunkData) throws Exception {
		// Length:
		int length = chunkData.length ;
		swapSave.writeInt( length );
		// Tag.
		swapSave.write( PNG_IDAT );
		// Chunk data:
		swapSave.write( chunkData );
		// Use the CRC32 checksum of the IDAT data to create the CRC:
		int crc = this.calculateCRC(PNG_IDAT, chunkData);
		// Write the CRC32 checksum:
		swapSave.writeInt( crc );
   }

   public void writeIENDChunk() throws Exception {
	   // Length 0:
	   swapSave.writeInt( 0 );
	   // Write IEND chunk marker:
	   swapSave.write( PNG_IEND );
	   // IEND chunk no data so checksum on a empty array:
	   int crc = this.calculateCRC(PNG_IEND, new byte[0]);
	   // Write the CRC32 checksum:
	   swapSave.writeInt( crc );
   }

   /**
    * A palette takes priority over the color space. CMYK maps to value 8, which is outside the
    * standard PNG color types. Any other space falls back to RGB.
    */
   private byte writeColorType(PNGColorSpace c, byte[] plteChunk) throws Exception {
	   if ( plteChunk != null ) {
		   return COLORTYPE_PALETTE;
	   } else {
		   switch ( c ) {
		   case DeviceGray: return COLORTYPE_GRAY;
		   case DeviceCMYK: return COLORTYPE_GALRANIX_INTERNAL_CYMK;
		   default: return COLORTYPE_RGB;
		   }
	   }
   } // writeColorType()

   /**
    * The PNG CRC covers the tag plus the data but not the length field. For example, a 13-byte
    * IHDR is hashed as a 17-byte array.
    */
   private int calculateCRC( byte[] labelBytes, byte[] chunkData ) {
		// CRC32 over the 4-byte chunk tag followed by the chunk data:
		Checksum checkSum = new CRC32();
		// Array Length:
		int arrayLength = labelBytes.length + chunkData.length ;
		byte[] byteArray = new byte[arrayLength];
		// Copy into 1 array:
		System.arraycopy( labelBytes, 0, byteArray, 0, 4 );
		System.arraycopy( chunkData, 0, byteArray, 4, chunkData.length );
		checkSum.update( byteArray, 0, byteArray.length );
		// CRC32 gives a 32-bit value in a long, and the cast keeps those bits for writeInt.
		int crc = (int) checkSum.getValue();

		return crc;
   }
   
} // jiPngWriter
