/*
 * Converts between inches and pixels at a given resolution in pixels per inch, converting each
 * axis of a point separately.
 */
package ji.util;

import java.awt.Point;

public class jiUnitConversion
{
    public static Point getPixelsFromInches(double inchesX, double inchesY, double bitmapDpiX, double bitmapDpiY)
    {
        int pixelsX = getPixelFromInches(inchesX, bitmapDpiX);
        int pixelsY = getPixelFromInches(inchesY, bitmapDpiY);

        return new Point(pixelsX, pixelsY);
    }

    public static int getPixelFromInches(double inches, double pixels_per_inch)
    {
        // Rounds half up, so 0.5 inch at 75 dpi, which is 37.5 pixels, becomes 38.
        return (int) Math.round(inches * pixels_per_inch);
    }

    public static double getInchesFromPixels(int pixels, double pixels_per_inch)
    {
        return pixels / pixels_per_inch;
    }

}
