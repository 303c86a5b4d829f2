package ji.io;

import java.awt.image.ColorModel;

/**
 * Carries the colour model and pixel depth for cached RGB data.
 */
public final class RGBCacheExtraInfo
{
    public ColorModel colorModel;
    public int pixelDepth;
}
