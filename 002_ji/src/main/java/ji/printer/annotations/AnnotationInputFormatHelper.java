/*
 * Adapts annotation input values to FileNet conventions when the helper is built with isFileNet
 * true, and otherwise passes them through unchanged. Colours are passed through ColorMaskHandler
 * with the FILENET_0bgr mask, and sizes in pixels are scaled to points. isCE asks jiUtilSimple
 * whether the stored FileNet system number and parent id form a CE system.
 */
package ji.printer.annotations;

import java.awt.Color;
import java.text.ParseException;

import ji.annotate.color.ColorMask;
import ji.annotate.color.ColorMaskHandler;
import ji.util.jiUtilSimple;

public class AnnotationInputFormatHelper {
    private boolean isFileNet = false;
    private int fnSystem;
    private String parentId;

    public AnnotationInputFormatHelper(boolean isFileNet, int fnSystem, String parentId) {
        this.isFileNet = isFileNet;
        this.fnSystem = fnSystem;
        this.parentId = parentId;
    }

    public boolean isFileNet() {
        return isFileNet;
    }

    public boolean isCE() {
        return jiUtilSimple.isFilenetCESystem(fnSystem, parentId);
    }

    /**
     * A null colour gives null in either mode. For FileNet the colour is written out as a masked
     * string and parsed back with the same handler, so a ParseException from strToColor reaches
     * the caller.
     */
    public Color getColor(Color c) throws ParseException {
        if(c == null) {
            return null;
        }

        if(isFileNet) {
            ColorMaskHandler cmh = new ColorMaskHandler(ColorMask.FILENET_0bgr);
            String rgbValue = cmh.colorToMaskedString(c);

            return cmh.strToColor(rgbValue);
        }

        // not FileNet, just return what we were given
        return c;
    }

    /**
     * The net FileNet factor is 0.54, so 100 pixels becomes 72 and then 54 points. Outside FileNet
     * the value is returned as given.
     */
    public float convertPixelsToPoints(float pixels) {
        if(isFileNet) {
            /*
             * Pixels --> inches --> points
             * P2I = 1 / 100 (100 pixels / inch)
             * I2P = 72 (72 points / inch)
             * then scaled by 3 / 4
             */

            return (pixels * 72.0f / 100.0f) * 0.75f;
        }
        return pixels;
    }

}
