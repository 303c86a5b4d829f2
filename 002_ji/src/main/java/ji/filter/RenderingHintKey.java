/*
 * Defines two custom Java2D rendering-hint keys, for a band rectangle and for printing. Each key
 * accepts any value and prints as its name.
 */
package ji.filter;

import java.awt.RenderingHints;

public class RenderingHintKey extends RenderingHints.Key {
    private final String name;

    public static final RenderingHintKey BAND_RECTANGLE = new RenderingHintKey(1000, "band_rect");

    public static final RenderingHintKey PRINTING = new RenderingHintKey(1002, "printing");

    /**
     * The int goes to RenderingHints.Key, which rejects a second key of the same class with the
     * same number, so 1000 and 1002 must stay distinct.
     */
    protected RenderingHintKey(final int i, final String name) {
        super(i);
        this.name = name;
    }

    @Override
    public boolean isCompatibleValue(final Object o) {
        return true;
    }

    @Override
    public String toString() {
        return name;
    }

}
