/*
 * Converts a slide shape's path code, bounds and shape options into a VML shape; mapPicture wraps
 * that shape in a Picture whose picture properties come from the shape's style. mapVMLShape
 * normalizes rotation, fills in missing stroke defaults and maps WordArt to a fixed path code. It
 * then picks a round rectangle, oval or generic 21600-unit shape, copies the mapped shape type and
 * the options onto it, and sets position, flip, rotation and text insets. Both methods return null
 * for codes with no ShapeType mapping.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ShapeType;
import com.renririx.ooxml.filters.office2003.common.WordArtMapper;
import com.renririx.ooxml.filters.office2003.wordMappers.ShapeTypeMapper;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.ooxml.vml.Oval;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.vml.RoundRectangle;
import com.renririx.ooxml.vml.Shape;
import com.renririx.ooxml.vml.StrokeProperties;
import com.renririx.ooxml.vml.StyleProperties;
import com.renririx.ooxml.vml.TextBoxProperties;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

public class PptPictureMapper
{
	public static final int SHAPE_OPTION_BLIP = 0x104;
	public static final int shapePath = 0x144;

	public static Picture mapPicture(int shapePathCode, Rectangle2D.Float rect,
									PptShapeOptions shapeOptions,
									boolean flipH, boolean flipV,
									boolean rotateText, String textVAnchor,
									boolean fitShapeToText,
									PptContext context)
	{
		Shape shape = mapVMLShape(shapePathCode, rect, shapeOptions,
								  flipH, flipV, rotateText, textVAnchor,
								  fitShapeToText,
								  context);
		// No Picture is made when the code has no shape mapping.
		if (shape == null)
			return null;
		Picture picture = new Picture(context);

		picture.setContent(shape);
		picture.createPictProps(shape.getStyleProperties());
		return picture;
	}

	public static Shape mapVMLShape(int shapePathCode, Rectangle2D.Float rect,
									PptShapeOptions shapeOptions,
									boolean flipH, boolean flipV,
									boolean rotateText, String textVAnchor,
									boolean fitShapeToText,
									PptContext context)
	{
		Object pictProperties = null;
		StrokeProperties strokeProperties = shapeOptions.getStrokeProperties();
		FillProperties fillProperties = shapeOptions.getFillProperties();
		double rotation = shapeOptions.getRotation();
		String adjustVals = shapeOptions.getAdjust();

		//Check rotation and normalize
		while ( rotation <	0) rotation += 360;
		while ( rotation >	360) rotation -= 360;
		// Rotation ends up in [0, 360]. Angles near vertical swap the width and height of rect in
		// place, so the caller's rectangle changes: -90 becomes 270, and a 100 by 40 box becomes
		// 40 by 100.
		if (45 <= rotation && rotation < 135 || 225 <= rotation && rotation < 315)
			rect.setRect(rect.getX(), rect.getY(),
						 rect.getHeight(), rect.getWidth());

		//Adjust picture to the vml path codes
		if (shapePathCode == 20) shapePathCode = 0x20;

		//Remove the issue of width when fills appear or if none is defined
		if (strokeProperties.getWeight() == -1)
		{
			// When no weight is set, the weight becomes 1, and the outline is turned off if the
			// fill uses a resource or there is no stroke color.
			strokeProperties.setWeight(1);
			if (fillProperties.getResourceLocator() != null ||
				strokeProperties.getStrokeColor() == null)
				strokeProperties.setStroked(0);
		}

		//Define a stroke in those cases where no stroke is defined
		if ( shapePathCode == 0x20 && !strokeProperties.isStroked() )
			strokeProperties.setStroked(1);
		if ( shapePathCode == 0x20 && strokeProperties.getStrokeColor() == null)
			strokeProperties.setStrokeColor(Color.BLACK);

		//If it's word art set black stroke and white fill
		if (WordArtMapper.isWordArt(shapePathCode))
		{
			// WordArt is drawn as path code 0xca with no rotation.
			shapePathCode = 0xca;
			rotation = 0;

			StrokeProperties stroke = new StrokeProperties();
			stroke.setWeight(1);
			stroke.setStrokeColor(Color.BLACK);
			strokeProperties = stroke;

			FillProperties fill = new FillProperties();
			fill.setFillType(FillProperties.FILL_TYPE_SOLID);
			fill.setFillColor(Color.WHITE);
			fillProperties = fill;
		}

		//Remove the shape if we don't have a mapping
		if (null == ShapeType.GetShapeType(shapePathCode))
			return null;

		//Create shape and set adjust values
		com.renririx.ooxml.vml.ShapeType shapeType = null;
		Shape shape = null;

		shapeType = ShapeTypeMapper.mapShape(shapePathCode, context);

		if (shapePathCode == 0x02)
		{
			RoundRectangle roundRect = new RoundRectangle();

			// Arc size defaults to 0.15; an adjust value is scaled, so 3240 gives about 0.15
			// (4.629534285 × 3240 / 100000). A non-numeric adjust string makes parseDouble throw.
			double adjustValue = 0.15;
			if (adjustVals != null && adjustVals.length() > 0)
				adjustValue = 4.629534285 * Double.parseDouble(
								adjustVals)/ 100000 ;
			roundRect.setArcSize(adjustValue);

			shape = roundRect;
		}
		else if (shapePathCode == 0x03)
		{
			Oval oval = new Oval();
			shape = oval;
		}
		else
		{
			Shape shp = new Shape();
			// Other shapes use a 21600 by 21600 coordinate space for their path.
			shp.setCoordSizeWidth(21600f);
			shp.setCoordSizeHeight(21600f);
			shp.setCoordPositions(true);
			shape = shp;
		}

		shape.setStrokeProperties(new StrokeProperties());
		shape.setFillProperties(new FillProperties());
		shape.setStyleProperties(new StyleProperties());
		shape.setTextBoxProperties(new TextBoxProperties());

		// Properties from the mapped shape type are copied first, then the stroke and fill from
		// the options are set over them.
		shape.copyProperties(shapeType, true);
		shape.setStrokeProperties(shapeOptions.getStrokeProperties());
		shape.setFillProperties(shapeOptions.getFillProperties());
		shape.addAdjValues( adjustVals );

		//Set rectangle
		StyleProperties styleProperties = shape.getStyleProperties();

		//Determine xflip and yflip
		String fliptype = "";
		// A vertical flip adds y before a horizontal flip adds x, so both give "yx" and neither
		// gives an empty string.
		if (flipV)
			fliptype += "y";
		if (flipH)
			fliptype += "x";

		styleProperties.setFlip(fliptype);

		//set style
		styleProperties.setLeft(rect.x);
		styleProperties.setTop(rect.y);
		styleProperties.setWidth(rect.width);
		styleProperties.setHeight(rect.height);
		styleProperties.setRotation(rotation);

		//Fill in text bounds
		TextBoxProperties textBoxProperties = shape.getTextBoxProperties();

		textBoxProperties.setRotateShapeText(rotateText);
		textBoxProperties.setTextBoxFitShapeToText(fitShapeToText);
		textBoxProperties.setTextBoxVTextAnchor(textVAnchor);

		Rectangle2D.Float textRect = new Rectangle2D.Float();
		// Text insets default to 7.2 left and right and 3.6 top and bottom wherever an option is
		// -1, so a 100 by 50 shape gets an 85.6 by 42.8 text box at 7.2, 3.6.
		float left =  7.2f;
		if (shapeOptions.dxTextLeft != -1)
			left = shapeOptions.dxTextLeft;
		float right = 7.2f;
		if (shapeOptions.dxTextRight != -1)
			right = shapeOptions.dxTextRight;
		float up = 3.6f;
		if (shapeOptions.dxTextTop != -1)
			up = shapeOptions.dxTextTop;
		float down = 3.6f;
		if (shapeOptions.dxTextBottom != -1)
			down = shapeOptions.dxTextBottom;
		textRect.x = left;
		textRect.y = up;
		textRect.width = rect.width - left - right;
		textRect.height = rect.height - up - down;
		textBoxProperties.setTextBoxRect(textRect);

		// The command list is generated last, after geometry, adjust values and properties are
		// set.
		shape.generateCommandList();

		return shape;
	}
}
