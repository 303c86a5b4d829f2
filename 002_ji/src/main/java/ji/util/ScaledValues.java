/*
 * Scales a value and rounds up: 10 from 72 to 96 resolution gives 13.33, then 14.
 */
package ji.util;

public class ScaledValues {
	
	private ScaledValues() {}
	
	public static final int getScaledValue(double srcVal, double factor) {
		return (int)Math.ceil(srcVal * factor);
	}
	
	public static final int getScaledValue(double srcVal, double origResolution, double newResolution) {
		return getScaledValue(srcVal, newResolution / origResolution);
	}
}
