/*
 * Works out per-pixel opacities for a two-stripe hatch whose stripes shift one pixel per row,
 * which gives diagonal bands. setTransparencyLinePattern must be called for a row before
 * getOpacity is asked about that row's pixels, because getOpacity reads the row phase it stores.
 * Without hatching, getOpacity always returns the first opacity.
 */
package ji.graphic;

/**
 * A class to encapsulate logic for determining the current transparency pattern
 */

public class jiGraphicTransparencyPattern {


    private boolean isHatchedPattern;

    private boolean slopeDownRight = true;
    private double[] hatchedPatternOpacityStrip = {.3D, .7D};
    private int[] numPixelsPerHatchedStrip = {5, 5};

    private int numFirstColorPixelsCurrentRow;
    private double firstColorPixelOpacityCurrentRow;
    private int numFullFirstColorPixelsCurrentRow;
    private double nextColorPixelOpacityCurrentRow;
    private int numFullNextColorPixelsCurrentRow;

    /**
     * The arrays are kept by reference, not copied, and each needs at least two entries: index 0
     * for the first stripe and index 1 for the second.
     */
    public jiGraphicTransparencyPattern(boolean isHatchedPattern, boolean slopeDownRight, double[] hatchedPatternOpacityStrip, int[]numPixelsPerHatchedStrip) {

        this.isHatchedPattern = isHatchedPattern;

        this.slopeDownRight = slopeDownRight;

        this.hatchedPatternOpacityStrip = hatchedPatternOpacityStrip;
        this.numPixelsPerHatchedStrip = numPixelsPerHatchedStrip;

    }

    public final void setTransparencyLinePattern(int rowNum) {

        if (isHatchedPattern) {

            // Row phase within one period. With the 5 and 5 defaults, row 7 gives 7 % 10 = 7,
            // which exceeds 5, so the row starts with 2 pixels of the second opacity and then
            // alternates runs of 5.
            numFirstColorPixelsCurrentRow = (slopeDownRight ? rowNum : -rowNum)%(numPixelsPerHatchedStrip[0]+numPixelsPerHatchedStrip[1]);
            firstColorPixelOpacityCurrentRow = hatchedPatternOpacityStrip[0];
            numFullFirstColorPixelsCurrentRow = numPixelsPerHatchedStrip[0];
            nextColorPixelOpacityCurrentRow = hatchedPatternOpacityStrip[1];
            numFullNextColorPixelsCurrentRow = numPixelsPerHatchedStrip[1];
            if (numFirstColorPixelsCurrentRow>numPixelsPerHatchedStrip[0]) {
                numFirstColorPixelsCurrentRow-=numPixelsPerHatchedStrip[0];
                if (numFirstColorPixelsCurrentRow<0) numFirstColorPixelsCurrentRow = -numFirstColorPixelsCurrentRow;
                firstColorPixelOpacityCurrentRow = hatchedPatternOpacityStrip[1];
                numFullFirstColorPixelsCurrentRow = numPixelsPerHatchedStrip[1];
                nextColorPixelOpacityCurrentRow = hatchedPatternOpacityStrip[0];
                numFullNextColorPixelsCurrentRow = numPixelsPerHatchedStrip[0];
            }

        }

        return;
    }

    public double getOpacity(int pixelNum) {

        double opacity = hatchedPatternOpacityStrip[0];

        if (isHatchedPattern) {
            opacity = firstColorPixelOpacityCurrentRow;
            // After the leading run, each period starts with the next opacity for its full length
            // and then returns to the first.
            if ((pixelNum>=numFirstColorPixelsCurrentRow) && (((pixelNum-numFirstColorPixelsCurrentRow)%(numFullFirstColorPixelsCurrentRow+numFullNextColorPixelsCurrentRow)) < numFullNextColorPixelsCurrentRow)) {
                opacity = nextColorPixelOpacityCurrentRow;
            }
        }


        return opacity;
    }

}
