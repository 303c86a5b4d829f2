/*
 * Halves a line width when the flag is set, truncating: 5 becomes 2.
 */
package ji.printer.annotations;

public class NativeAnnotationHelper {
	public int descaleLineWidth(int width, boolean isEmbeddedHybridPDFNative) {
		return isEmbeddedHybridPDFNative ? (int) (((double)width) / 2.0) : width;
	}
}
