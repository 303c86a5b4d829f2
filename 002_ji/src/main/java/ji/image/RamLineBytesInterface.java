/*
 * Contract for keeping an image as per-line byte arrays: callers set the size and color model,
 * store runs of lines from a start row, read lines back, and release them row by row.
 */
package ji.image;

import java.awt.image.ColorModel;

public interface RamLineBytesInterface {
   public void releaseResources( int y );

   /** Returns an empty line */
   public byte[] getEmptyLine();

   public void setBorder( boolean white );

   public void setLinesBytes( int sy, byte[] data, int offset, int lines ) throws Exception;

   public byte[] getLineBytes( int y ) throws Exception;

   public void setParameters( int width, int height, double resource_multiplier );

   public byte[] getBytes();

   public void setColorModel( ColorModel resourceCM );
}
