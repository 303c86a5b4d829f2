/*
 * A java.awt.Composite that holds a blend mode code and an alpha value. Each time Java2D asks for
 * a compositing context, it picks one of three context classes by that code.
 */
package com.fenrevia.pdf.color.blends;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

public class BlendMode implements Composite {

    private final int blendMode;

    private final float alpha;

    public BlendMode(int mode, float alpha) {
        this.blendMode = mode;
        this.alpha = alpha;
    }

    /**
     * Returns the appropriate context for the BlendModes
     */
    @Override
    public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
        // Four codes get a BlendContext built from the mode alone, without alpha or colour models.
        // One code gets an SMaskComposite, and every other code falls through to BlendComposite.
        switch (blendMode) {
            case -2139971891:
            case -2004966240:
            case 1590581:
            case 1060912981:
                return new BlendContext(blendMode);
            case 489767774:
                return new SMaskComposite(srcColorModel, dstColorModel, alpha);
            default:
                return new BlendComposite(srcColorModel, dstColorModel, blendMode, alpha);
        }
    }
}
