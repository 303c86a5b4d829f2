/*
 * A ShadedPaint whose context is chosen once, when it is built, from an XFA shading type and then
 * reused. Each createContext call works out a device offset from the transform and pushes it, with
 * the scale and crop height, into that same context before returning it.
 */
package com.fenrevia.pdf.acroforms.xfa.shadings;

import com.idrsolutions.pdf.color.shading.ShadedPaint;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import org.jpedal.color.PdfPaint;

class XFAShadedPaint extends ShadedPaint {

    private final boolean xfaShade = true;
    private PaintContext xfaShadeCont;

    XFAShadedPaint(float[] values, int type, int extend, PdfPaint sCol, PdfPaint eCol, int shadingTypeXFA) {

        // Type 0 gives a linear context, 1 a radial one and 2 through 7 a pattern context. Only
        // the linear context receives the extend value.
        if(shadingTypeXFA == 0)
            xfaShadeCont = new LinearShadeContext(values, type, extend, sCol, eCol);
        else if(shadingTypeXFA == 1)
            xfaShadeCont = new RadialShadeContext(values, type, sCol, eCol);
        else if(shadingTypeXFA >= 2 && shadingTypeXFA  <= 7)
            xfaShadeCont = new XFAPatternContext(values, shadingTypeXFA, sCol, eCol);

    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle r, Rectangle2D r2d, AffineTransform xform, RenderingHints hints) {

        //ensure we allow for xform only being set on printing and not on draw
        int x,y;
        // On screen the offset adds the crop and text-origin fields, with the text origin scaled
        // by scaling. When printing, the offset comes from the transform alone and its Y scale is
        // stored on the instance.
        if (!isPrinting) {
            x = (int) (xform.getTranslateX()+cropX-(textX*scaling));
            y = (int) (xform.getTranslateY()-(cropH)+(textY*scaling));
        } else {
            x = (int) (xform.getTranslateX());
            y = (int) (xform.getTranslateY());
            scaling = (float) xform.getScaleY();
        }

        if (xfaShade) {

            ((XFAShadeContext) xfaShadeCont).setValues(x,y, scaling, cropH);

            return xfaShadeCont;
        } else {
            return super.createContext(cm, r, r2d, xform, hints);
        }

    }
}
