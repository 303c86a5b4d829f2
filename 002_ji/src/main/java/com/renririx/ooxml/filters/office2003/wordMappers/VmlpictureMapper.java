/*
 * Builds stand-alone VML Picture objects: a black-bordered white text box, a picture frame filled
 * from an image in the document's blip store, and a picture frame filled from a supplied resource.
 * Each method maps a VML shape type, copies it onto a Shape and generates its command list. It
 * then fixes a 21600 by 21600 coordinate space with absolute positions and sets size, stroke and
 * fill. Finally it wraps the shape in a Picture whose properties are created from the shape's
 * style properties.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.DocResourceInfo;
import com.renririx.ooxml.common.ResourceInfo;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ChildAnchor;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.PictureFrameType;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.TextboxType;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.vml.Shape;
import com.renririx.ooxml.vml.ShapeType;
import com.renririx.ooxml.vml.StrokeProperties;
import com.renririx.ooxml.vml.StyleProperties;
import com.renririx.ooxml.vml.TextBoxProperties;

import java.awt.Color;
import java.util.ArrayList;

public class VmlpictureMapper {
	
	/**
	 * Builds a Shape from new stroke, fill, style and text box property objects, then copies the
	 * text box type onto it. The local references are used afterwards, so width and height at the
	 * origin, the black 2-weight stroke and the solid white fill are set after the type's
	 * properties are copied.
	 */
	public static Picture mapTextBoxPicture(WordDocument wDocument,int width, int height)
	{
		ShapeType vmlType = null;
		Shape vmlShape = null;
		StrokeProperties strokeProps = null;
		FillProperties fillProps = null;
		StyleProperties styleProps = null;
		TextBoxProperties textBoxProps = null;
		
		vmlType = ShapeTypeMapper.mapShape(new TextboxType(), wDocument.getContext());
		
		vmlShape = new Shape();
		strokeProps = new StrokeProperties();
		fillProps = new FillProperties();
		styleProps = new StyleProperties();
		textBoxProps = new TextBoxProperties();
		vmlShape.setStrokeProperties(strokeProps);
		vmlShape.setFillProperties(fillProps);
		vmlShape.setStyleProperties(styleProps);
		vmlShape.setTextBoxProperties(textBoxProps);
		vmlShape.copyProperties(vmlType, true);
		vmlShape.generateCommandList();
		vmlShape.setCoordSizeWidth(21600);
		vmlShape.setCoordSizeHeight(21600);
		vmlShape.setCoordPositions(true);// keep it absolute		
		
		// style props
		styleProps.setWidth(width);
		styleProps.setHeight(height);
		styleProps.setTop(0);
		styleProps.setLeft(0);		
		
		// stroke props
		strokeProps.setStrokeColor(Color.BLACK);
		strokeProps.setWeight(2);
		strokeProps.setStroked(1);
		
		// fill props
		fillProps.setFillType(FillProperties.FILL_TYPE_SOLID);
		fillProps.setFillColor(Color.WHITE);
		fillProps.setFilled(1);

		Picture vmlPic = new Picture(wDocument.getContext());
		vmlPic.setContent(vmlShape);
		vmlPic.createPictProps(vmlShape.getStyleProperties());				
		
		return vmlPic;
	}
	
	/**
	 * Returns null when no option has pid 260. The last such option wins, and it indexes the blip
	 * store 1-based, so op 1 reads child 0. When a picture is found, the container must hold a
	 * ChildAnchor and a Shape record, because both are read without null checks.
	 */
	public static Picture mapVmlPicture(ShapeContainer spContainer, 
			                   WordDocument wDocument,
			                   int shpCount)
	{
		DocResourceInfo picture = null;
		ArrayList vmlOptions = spContainer.ExtractOptions();
		ShapeType vmlType = null;
		Shape vmlShape = null;
		Picture vmlPict = null;
		
		for(int i = 0; i<vmlOptions.size(); i++)
		{
			OptionEntry propOption = (OptionEntry) vmlOptions.get(i); 
			
			switch (propOption.pid)
			{
			case 260: // 1-based index into the blip store
						int blipIdx = (int)propOption.op - 1;
						BlipStoreContainer blipStoreContainer = wDocument.OfficeArtContent.DrawingGroupData.FirstChildWithType(BlipStoreContainer.class);
						BlipStoreEntry tmpSourceBlip = (BlipStoreEntry) blipStoreContainer.Children.get(blipIdx);
						picture = new DocResourceInfo(tmpSourceBlip, wDocument,null,null,1000, 1000);							
					break;
			
			}								
		}
		
		if (null != picture)
		{	
			ChildAnchor childAnchor = spContainer.FirstChildWithType(ChildAnchor.class);
			com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape shape = spContainer.FirstChildWithType(com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape.class);
			vmlType = ShapeTypeMapper.mapShape(shape.shapeType, wDocument.getContext());
			vmlShape = ShapeMapper.mapShape(spContainer, wDocument, shpCount);
			
			vmlShape.copyProperties(vmlType, true);
			vmlShape.generateCommandList();
			vmlShape.setCoordSizeWidth(21600);
			vmlShape.setCoordSizeHeight(21600);
			vmlShape.setCoordPositions(true);// keep it absolute
			
			StyleProperties vmlStyleProps = vmlShape.getStyleProperties();
			// Size and position come from the child anchor's bounds. For example, Left 100 and
			// Right 400 give width 300 and left 100.
			vmlStyleProps.setWidth(childAnchor.Right - childAnchor.Left);
			vmlStyleProps.setHeight(childAnchor.Bottom - childAnchor.Top);
			vmlStyleProps.setTop(childAnchor.Top);
			vmlStyleProps.setLeft(childAnchor.Left);
			vmlStyleProps.setzIndex(spContainer.Index);		
			vmlShape.setStyleProperties(vmlStyleProps);
			
			StrokeProperties strokeProps = vmlShape.getStrokeProperties();
			vmlShape.setStrokeProperties(strokeProps);
			
			// The blip becomes a frame fill with filled set to 1, which displays the image across
			// the shape.
			FillProperties pictFills = vmlShape.getFillProperties();
			pictFills.setResourceLocator(picture);
			pictFills.setFillType(FillProperties.FILL_TYPE_FRAME);
			pictFills.setFilled(1);
			
			vmlPict = new Picture(wDocument.getContext());
			vmlPict.setContent(vmlShape);
			vmlPict.createPictProps(vmlShape.getStyleProperties());	
		}
		return vmlPict;
	}
	
	/**
	 * Same construction as mapTextBoxPicture, but with the picture frame type and a white stroke.
	 * The resource becomes a frame fill only when it is non-null; otherwise the fill is left as
	 * copied from the type.
	 */
	public static Picture mapVmlPictureFromWmfInputStream(ResourceInfo callibTubeWMF,WordDocument wDocument,int width,int height)
	{
		Shape vmlShape = null;
		ShapeType vmlType = null;
		StrokeProperties strokeProps = null;
		FillProperties fillProps = null;
		StyleProperties styleProps = null;
		TextBoxProperties textBoxProps = null;
		
		vmlType = ShapeTypeMapper.mapShape(new PictureFrameType(), wDocument.getContext());
		
		vmlShape = new Shape();
		strokeProps = new StrokeProperties();
		fillProps = new FillProperties();
		styleProps = new StyleProperties();
		textBoxProps = new TextBoxProperties();
		vmlShape.setStrokeProperties(strokeProps);
		vmlShape.setFillProperties(fillProps);
		vmlShape.setStyleProperties(styleProps);
		vmlShape.setTextBoxProperties(textBoxProps);
	    
		vmlShape.copyProperties(vmlType, true);
		vmlShape.generateCommandList();
		vmlShape.setCoordSizeWidth(21600);
		vmlShape.setCoordSizeHeight(21600);
		vmlShape.setCoordPositions(true);// keep it absolute	
	    
		// style props
		styleProps.setWidth(width);
		styleProps.setHeight(height);
		styleProps.setTop(0);
		styleProps.setLeft(0);		
		
		// stroke props
		strokeProps.setStrokeColor(Color.WHITE);
		
		// fill props
		if (null != callibTubeWMF)
		{
			fillProps.setResourceLocator(callibTubeWMF);
			fillProps.setFillType(FillProperties.FILL_TYPE_FRAME);
			fillProps.setFilled(1);
		}

		Picture vmlPic = new Picture(wDocument.getContext());
		vmlPic.setContent(vmlShape);
		vmlPic.createPictProps(vmlShape.getStyleProperties());			
		
		return vmlPic;
	}
}
