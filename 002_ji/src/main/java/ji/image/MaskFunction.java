/*
 * Returns an alpha for one pixel from its position, raw sample and RGB; 0 means fully transparent.
 */
package ji.image;

public interface MaskFunction {
   int getTransparency( int x, int y, int val, int rgb );
}
