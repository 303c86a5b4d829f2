/*
 * Defines two custom RenderingHints keys, created with the ints 1000 and 1001, that accept values
 * of any type.
 */
package com.renririx.rendering;

import java.awt.RenderingHints;

public class RenderingHintKey extends RenderingHints.Key
{
    public static final RenderingHintKey IMAGE_ID = new RenderingHintKey(1000);
    public static final RenderingHintKey JUSTIFY_WIDTH = new RenderingHintKey(1001);
    protected RenderingHintKey(int privateKey) {
        super(privateKey);
    }
    @Override
    public boolean isCompatibleValue(Object val)
    {
        return true;
    }
}
