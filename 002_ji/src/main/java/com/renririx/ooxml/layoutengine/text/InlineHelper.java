/*
 * Static helpers that inspect a run's graphic object. isInline and isFloating test the object's
 * position property, getInlineRect gives the object's rectangle only for inline content, and
 * getElement turns the object into a fixed-model element drawn in a given rectangle. The tests
 * answer false for non-graphic content, but getFloatingObject and getElement cast without
 * checking, so callers must test first.
 */
package com.renririx.ooxml.layoutengine.text;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.dmlrenderer.DmlElement;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.fixedmodel.basicshapes.ImageElement;
import com.renririx.ooxml.flowmodel.DrawingSurface;
import com.renririx.ooxml.flowmodel.GraphicObject;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.basicshapes.Image;
import com.renririx.ooxml.vmlrenderer.VMLElement;

import java.awt.geom.Rectangle2D;

public class InlineHelper {

    public static boolean isInline(RunContent cont) {
        if (cont.getType() != RunContent.TYPE_GRAPHIC_OBJECT) return false;

        GraphicObject obj = (GraphicObject)cont.getContent();

        if (obj.getProps().getPosition() == GraphicObjectProperties.POSITION_INLINE) return true;

        return false;
    }

    public static boolean isFloating(RunContent cont) {
        if (cont.getType() != RunContent.TYPE_GRAPHIC_OBJECT) return false;

        GraphicObject obj = (GraphicObject)cont.getContent();

        if (obj.getProps().getPosition() == GraphicObjectProperties.POSITION_FLOATING) return true;

        return false;
    }


    /**
     * Casts without checking the content type, so call it only after isFloating is true, otherwise
     * a ClassCastException is thrown.
     */
    public static GraphicObject getFloatingObject(RunContent cont) {
        return (GraphicObject) cont.getContent();
    }
    public static Rectangle2D.Float getInlineRect(RunContent cont) {
        // Non-inline and non-graphic content yields null, so callers that read the size must pass
        // inline content.
        if (!isInline(cont)) return null;

        Rectangle2D.Float rect = null;
        if (cont.getType() == RunContent.TYPE_GRAPHIC_OBJECT) {
            GraphicObject obj = (GraphicObject)cont.getContent();
            rect = obj.getObjectRect();
        }

        return rect;
    }

    public static Element getElement(RunContent cont, Rectangle2D.Float rect, RenderingContext context) {
        Element elem = null;
        GraphicObject obj = (GraphicObject)cont.getContent();

        if (obj.getType() == GraphicObject.TYPE_VML) {
            // A VML element needs a page, so a page numbered -1 is built around a drawing surface
            // whose two rectangles are both the target rectangle.
            DrawingSurface surf = new DrawingSurface(rect, rect);
            Page page = new Page(-1, null, surf);
            elem = new VMLElement(rect, obj, context, page);
        }
        else if (obj.getType() == GraphicObject.TYPE_DML) {
            elem = new DmlElement(obj, DmlElement.TYPE_DRAWING, rect);
        }
        else if (obj.getType() == GraphicObject.TYPE_CHECKBOX) {
            elem = new DmlElement(obj, DmlElement.TYPE_CHECKBOX, rect);
        }
        else if (obj.getType() == GraphicObject.TYPE_IMAGE) {
            elem = new ImageElement((Image)obj, rect);
        }

        // Object types other than the four handled above leave this null.
        return elem;
    }
}
