/*
 * Names the three device color spaces: gray, RGB and CMYK.
 */
package ji.util;

public enum PNGColorSpace {
	DeviceGray, DeviceRGB, DeviceCMYK
}
