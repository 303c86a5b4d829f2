/*
 * Converts a drawing shape whose preset name is a connector into a picture-backed PptShape and
 * appends it to the caller's list. PptUtil.getPrstForShape maps the shape's Instance to a preset
 * name; for "curvedConnector3" and "bentConnector3", a VML shape is built from the matching
 * connector properties on a 21600-unit coordinate grid. Its size and the PptShape rectangle come
 * from the ClientAnchor of the enclosing ShapeContainer, converted from master units to points.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientAnchor;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;
import com.renririx.ooxml.filters.office2003.common.BentConnectorShapeTypeProperties;
import com.renririx.ooxml.filters.office2003.common.ElbowConnectorShapeTypeProperties;
import com.renririx.ooxml.filters.office2003.ppt.PptUtil;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.vml.StrokeProperties;
import com.renririx.ooxml.vml.StyleProperties;
import com.renririx.ooxml.vml.TextBoxProperties;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class PptPresetObjects {
	private void writePrsistGeom(Shape shp, ShapeOptions opts, ArrayList shapes, PptContext ctx)
	{
	    if(shp == null) return;
	    // The preset name comes from the shape's Instance value; a null shp returns before this,
	    // leaving the list unchanged.
	    String spn = PptUtil.getPrstForShape((int)shp.Instance);
	    
	    if(spn.equals("curvedConnector3"))
	    {
	        // The curved connector takes its geometry defaults from
	        // BentConnectorShapeTypeProperties, while the bent connector below uses
	        // ElbowConnectorShapeTypeProperties.
	        BentConnectorShapeTypeProperties props = new BentConnectorShapeTypeProperties();
	        com.renririx.ooxml.vml.Shape vmlShape = new com.renririx.ooxml.vml.Shape();
	        // Empty stroke, fill, style and text-box property objects are attached before
	        // copyProperties, so every later getter on the VML shape returns an object to write
	        // into.
	        vmlShape.setStrokeProperties(new StrokeProperties());
	        vmlShape.setFillProperties(new FillProperties());
	        vmlShape.setStyleProperties(new StyleProperties());
	        vmlShape.setTextBoxProperties(new TextBoxProperties());
	        vmlShape.copyProperties(props, true);
	        // The 21600 by 21600 coordinate size is the space in which the single adjust value
	        // 10800 sits at the midpoint.
	        vmlShape.setCoordSizeWidth(21600);
	        vmlShape.setCoordSizeHeight(21600);
	        vmlShape.setCoordPositions(true);
	        vmlShape.addAdjValues("10800");
	        StyleProperties style = vmlShape.getStyleProperties();
	        // The anchor is read from the ShapeContainer around the shape, not from the shape
	        // record itself.
	        ClientAnchor anchor = (shp.FirstAncestorWithType(ShapeContainer.class)).FirstChildWithType(ClientAnchor.class);
	        // Each edge is converted to points before subtracting: left 576 and right 2880 give
	        // 2880*72/576 - 576*72/576 = 360 - 72 = 288 points.
	        style.setWidth(anchor.getRight()*72/576 - anchor.getLeft()*72/576);
	        style.setHeight(anchor.getBottom()*72/576 - anchor.getTop()*72/576);
	        // A weight of -1 means no stroke weight was set, so the line falls back to 0.75
	        // points.
	        if(vmlShape.getStrokeProperties().getWeight() == -1)
	            vmlShape.getStrokeProperties().setWeight(0.75f);
	        // The command list is generated only after the coordinate size, adjust value and style
	        // size are set.
	        vmlShape.generateCommandList();
	        Picture picture = new Picture(ctx);
	        picture.setContent(vmlShape);
	        picture.createPictProps(vmlShape.getStyleProperties());
	        PptShape pptShape = new PptShape();
	        // The rectangle uses the same point conversion, with the anchor's left and top as its
	        // origin in slide points.
	        pptShape.setRect(new Rectangle2D.Float(anchor.getLeft()*72/576, anchor.getTop()*72/576,
	                anchor.getRight()*72/576 - anchor.getLeft()*72/576,
	                anchor.getBottom()*72/576 - anchor.getTop()*72/576));
	        new PptShapeOptions(opts, ctx);
	        pptShape.setPicture(picture);
	        shapes.add(pptShape);
	    }
	    // The elbow connector branch repeats the curved connector steps, differing only in the
	    // connector properties it copies from.
	    if(spn.equals("bentConnector3"))
	    {
	        ElbowConnectorShapeTypeProperties props = new ElbowConnectorShapeTypeProperties();
	        com.renririx.ooxml.vml.Shape vmlShape = new com.renririx.ooxml.vml.Shape();
	        vmlShape.setStrokeProperties(new StrokeProperties());
	        vmlShape.setFillProperties(new FillProperties());
	        vmlShape.setStyleProperties(new StyleProperties());
	        vmlShape.setTextBoxProperties(new TextBoxProperties());
	        vmlShape.copyProperties(props, true);
	        vmlShape.setCoordSizeWidth(21600);
	        vmlShape.setCoordSizeHeight(21600);
	        vmlShape.setCoordPositions(true);
	        vmlShape.addAdjValues("10800");
	        StyleProperties style = vmlShape.getStyleProperties();
	        ClientAnchor anchor = (shp.FirstAncestorWithType(ShapeContainer.class)).FirstChildWithType(ClientAnchor.class);
	        style.setWidth(anchor.getRight()*72/576 - anchor.getLeft()*72/576);
	        style.setHeight(anchor.getBottom()*72/576 - anchor.getTop()*72/576);
	        if(vmlShape.getStrokeProperties().getWeight() == -1)
	            vmlShape.getStrokeProperties().setWeight(0.75f);
	        vmlShape.generateCommandList();
	        Picture picture = new Picture(ctx);
	        picture.setContent(vmlShape);
	        picture.createPictProps(vmlShape.getStyleProperties());
	        PptShape pptShape = new PptShape();
	        pptShape.setRect(new Rectangle2D.Float(anchor.getLeft()*72/576, anchor.getTop()*72/576,
	                anchor.getRight()*72/576 - anchor.getLeft()*72/576,
	                anchor.getBottom()*72/576 - anchor.getTop()*72/576));
	        new PptShapeOptions(opts, ctx);
	        pptShape.setPicture(picture);
	        shapes.add(pptShape);
	    }
	    if(spn.length() > 0 && spn.equals("wedgeRectCallout") & opts.OptionsByID.containsKey(new Integer(327)))
	    {
	        // options 327/328 as percentages of the 21600 coordinate space
	        double adjX = (int)(opts.OptionsByID.get(new Integer(327))).op / 21600.0 * 100.0;
	        int offsetX = 0;
	        if(adjX >= 50.0)
	            offsetX = (int)(adjX - 50.0) * 1000;
	        else
	            offsetX = (int)(50.0 - adjX) * -1000;
	        if(opts.OptionsByID.containsKey(new Integer(328)))
	        {
	            double adjY = (int)(opts.OptionsByID.get(new Integer(328))).op / 21600.0 * 100.0;
	            int offsetY = 0;
	            if(adjY >= 50.0)
	                offsetY = (int)(adjY - 50.0) * 1000;
	            else
	                offsetY = (int)(50.0 - adjY) * -1000;
	        }
	    }
	}
}
