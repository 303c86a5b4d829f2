/*
 * Supplies a color transform as a float array, together with an int flag.
 */
package ji.filter;

public interface ColorTransformAdjuster {

   public float[] getColorTransform();

   public int getColorTransformFlag();

}
