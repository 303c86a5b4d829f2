/*
 * Converts drawing group and shape records from a Word binary document into VML groups, shapes and
 * pictures, and can append the result to a run as a graphic object. The run methods wrap the
 * Picture built by createVmlPictureFromGroup or createVmlPictureFromShape. Those two build the VML
 * object with createVmlGroup or createVmlShape, then apply wrapping from the file shape address
 * and alignment from the placement options. createVmlGroup recurses into nested groups and calls
 * createVmlShape for each child shape, passing a null address so children are sized from their
 * child anchors. createVmlShape picks a VML type, maps the shape, sizes it, builds its command
 * list and attaches any text story.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.DocResourceInfo;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ChildAnchor;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.CustomShape;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ShapeType;
import com.renririx.ooxml.filters.office2003.common.BentConnectorShapeTypeProperties;
import com.renririx.ooxml.filters.office2003.common.ElbowConnectorShapeTypeProperties;
import com.renririx.ooxml.filters.office2003.common.WordArtMapper;
import com.renririx.ooxml.filters.office2003.word.FileShapeAddress;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.ooxml.vml.Group;
import com.renririx.ooxml.vml.Line;
import com.renririx.ooxml.vml.Oval;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.vml.RoundRectangle;
import com.renririx.ooxml.vml.StyleProperties;
import com.renririx.ooxml.wml.Watermark;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlSection;
import com.renririx.ooxml.wml.WmlStory;

import java.util.ArrayList;

public class VmlRunMapper {
	
	/**
	 * Appends the group as a graphic-object content item to the run, setting the document context
	 * on the picture before it is wrapped.
	 */
	static void createVmlRunFromGroup(
			WmlRun currentRun,
			FileShapeAddress fspaFSA,
			GroupContainer groupContainer,
			WordDocument wDocument,			                		                       
            int shpCount)
	{
		Picture vmlPic = createVmlPictureFromGroup(fspaFSA, groupContainer, wDocument, shpCount);
		
		if (null != vmlPic)
		{
			vmlPic.setContext(wDocument.getContext());
			RunContent rpItem =
				new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, vmlPic);
			currentRun.addContent(rpItem);
		}			
	}
	
	/**
	 * The picture properties are created from the group's style properties, so the frame size set
	 * in createVmlGroup flows into them. Wrap and alignment are written afterwards into
	 * getProps(). Wrapping is applied only when a file shape address is given.
	 */
	static Picture createVmlPictureFromGroup(
			FileShapeAddress fspaFSA,
			GroupContainer groupContainer,
			WordDocument wDocument,			                		                       
            int shpCount)
	{
		Group vmlGroup = createVmlGroup(fspaFSA, groupContainer, wDocument, shpCount);
		Picture vmlPic = new Picture(wDocument.getContext());
		vmlPic.setContent(vmlGroup);
		vmlPic.createPictProps(vmlGroup.getStyleProperties());
		
		if (fspaFSA != null)
		{
			int wrapType = DocUtil.getPictureShapeWrapOption(fspaFSA);
			DocUtil.applyWrapTypeOnPictureProperties(vmlPic.getProps(),wrapType);
		}

		// Only the first ShapeContainer child of the group supplies placement options; without
		// one, no alignment or relative defaults are set.
		ShapeContainer spContainer = groupContainer.FirstChildWithType(ShapeContainer.class);
		if (spContainer != null)
		{
			PlacementSetting placementSettings = DocUtil.mapPlacementSettings(spContainer.ExtractOptions());
			// A PlacementSetting field of -1 means the option was absent, so the matching property
			// keeps whatever createPictProps or the wrap step gave it.
			if (placementSettings.Pos_Hor_rel != -1)
				vmlPic.getProps().setHAlignRel(placementSettings.Pos_Hor_rel);
			if (placementSettings.Pos_Hor_value != -1)
				vmlPic.getProps().setHAlign(placementSettings.Pos_Hor_value);
			if (placementSettings.Pos_Ver_rel != -1)
				vmlPic.getProps().setVAlignRel(placementSettings.Pos_Ver_rel);
			if (placementSettings.Pos_Ver_value != -1)
				vmlPic.getProps().setVAlign(placementSettings.Pos_Ver_value);
			
			// defaults when no relative alignment was given
			if (vmlPic.getProps().getHAlignRel() == -1)
				vmlPic.getProps().setHAlignRel(GraphicObjectProperties.H_REL_MARGIN);
			if (vmlPic.getProps().getVAlignRel() == -1)
				vmlPic.getProps().setVAlignRel(GraphicObjectProperties.V_REL_PARAGRAPH);
		}
		
		return vmlPic;
	}
	
	/**
	 * Maps the group record, sizes its frame, then maps its children in list order. Coordinates
	 * are kept absolute.
	 */
	static Group createVmlGroup(
			FileShapeAddress fspaFSA,
			GroupContainer groupContainer,
			WordDocument wDocument,			                		                       
            int shpCount)
	{
		Group vmlGroup = ShapeMapper.mapGroup(groupContainer);		
		vmlGroup.setCoordPositions(true);// keep it absolute
		
		// set the main frame size
		StyleProperties groupStyles = vmlGroup.getStyleProperties();
		// Nested groups arrive here with a null address and take their frame from the first shape
		// container's child anchor. If there is no anchor, the size from mapGroup is left
		// unchanged.
		if (fspaFSA == null)
		{
			ChildAnchor childAnchor = null;
			ShapeContainer spContainer = groupContainer.FirstChildWithType(ShapeContainer.class);
			if (spContainer != null)
				childAnchor = spContainer.FirstChildWithType(ChildAnchor.class);
			if (childAnchor != null)
			{
				groupStyles.setWidth(childAnchor.Right - childAnchor.Left);
				groupStyles.setHeight(childAnchor.Bottom - childAnchor.Top);
				groupStyles.setTop(childAnchor.Top);
				groupStyles.setLeft(childAnchor.Left);
			}
		}
		else
		{
			// Address values are divided by 20 with integer division. For example, xaLeft 1440 and
			// xaRight 4320 give width (4320-1440)/20 = 144 and left 1440/20 = 72.
			groupStyles.setWidth((fspaFSA.xaRight - fspaFSA.xaLeft)/ 20);
			groupStyles.setHeight((fspaFSA.yaBottom - fspaFSA.yaTop) / 20);
			groupStyles.setTop(fspaFSA.yaTop / 20);
			groupStyles.setLeft(fspaFSA.xaLeft / 20);			
		}
				
		// map children shapes
		ArrayList shapes = new ArrayList();
		// Children that are neither groups nor shape containers holding a Shape record are
		// skipped. The index i still counts them, so each shape gets shpCount + i by its list
		// position: with shpCount 5, the child at index 2 gets 7.
		ArrayList groupChildren = groupContainer.Children;
	    for(int i = 0; i < groupChildren.size(); i++)
	    {
	    	if ((groupChildren.get(i)) instanceof GroupContainer)
	    	{ 
	    		// Nested groups reuse the same shpCount, not an offset one.
	    		shapes.add(createVmlGroup(
	    				null, 
	    				(GroupContainer)groupChildren.get(i),
	    				wDocument, 
	    				shpCount));
	    	}
	    	else if (((groupChildren.get(i)) instanceof ShapeContainer) &&
	    		(((ShapeContainer)groupChildren.get(i)).FirstChildWithType(Shape.class) != null))
	    	{
	    		ShapeContainer spContainer = (ShapeContainer) groupChildren.get(i);				
				Shape spRec = spContainer.FirstChildWithType(Shape.class);
				com.renririx.ooxml.vml.Shape vmlShape = null;
				// For records without a shape type, a null shape is left out of the list. Records
				// with a type are added as returned.
				if (spRec.shapeType == null)
				{
					switch ((int)spRec.getInstance())
					{
					case 34: // elbow connector
						vmlShape = createVmlShape(null, (ShapeContainer)groupChildren.get(i), wDocument, shpCount + i);
						break;
					case 38: // bent connector
						vmlShape = createVmlShape(null, (ShapeContainer)groupChildren.get(i), wDocument, shpCount + i);
						break;
					default:
						vmlShape = createVmlShape(null, (ShapeContainer)groupChildren.get(i), wDocument, shpCount + i);
					}
					if ((null != vmlShape))
						shapes.add(vmlShape);
				}
				else
					shapes.add(createVmlShape(null, (ShapeContainer)groupChildren.get(i), wDocument, shpCount + i));
			}					
		}
		vmlGroup.setChildShapes(shapes);
		
		return vmlGroup;
	}
	
	/**
	 * Same as createVmlRunFromGroup, but for a single shape container.
	 */
	static void createVmlRunFromShape(
			WmlRun currentRun,
			FileShapeAddress fspaFSA,
			ShapeContainer spContainer,
			WordDocument wDocument,			                		                       
            int shpCount)			
	{
		Picture vmlPic = createVmlPictureFromShape(fspaFSA, spContainer, wDocument, shpCount); 
		if (null != vmlPic)
		{
			vmlPic.setContext(wDocument.getContext());
			RunContent rpItem =
				new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, vmlPic);
			currentRun.addContent(rpItem);
		}		
	}
	/**
	 * Builds the picture the same way as for a group, except that placement options always come
	 * from this shape container. WordArt is then handled: its text is added to the picture, and a
	 * watermark also updates the sections.
	 */
	static Picture createVmlPictureFromShape(
		FileShapeAddress fspaFSA,
		ShapeContainer spContainer,
		WordDocument wDocument,			                		                       
        int shpCount)
	{
		com.renririx.ooxml.vml.Shape vmlShape = createVmlShape(fspaFSA, spContainer, wDocument, shpCount); 
		Picture vmlPic = new Picture(wDocument.getContext());
		vmlPic.setContent(vmlShape);
		vmlPic.createPictProps(vmlShape.getStyleProperties());
		
		if (fspaFSA != null)
		{
			int wrapType = DocUtil.getPictureShapeWrapOption(fspaFSA);
			DocUtil.applyWrapTypeOnPictureProperties(vmlPic.getProps(),wrapType);
		}
		PlacementSetting placementSettings = DocUtil.mapPlacementSettings(spContainer.ExtractOptions());
		if (placementSettings.Pos_Hor_rel != -1)
			vmlPic.getProps().setHAlignRel(placementSettings.Pos_Hor_rel);
		if (placementSettings.Pos_Hor_value != -1)
			vmlPic.getProps().setHAlign(placementSettings.Pos_Hor_value);
		if (placementSettings.Pos_Ver_rel != -1)
			vmlPic.getProps().setVAlignRel(placementSettings.Pos_Ver_rel);
		if (placementSettings.Pos_Ver_value != -1)
			vmlPic.getProps().setVAlign(placementSettings.Pos_Ver_value);
		
		// defaults when no relative alignment was given
		if (vmlPic.getProps().getHAlignRel() == -1)
			vmlPic.getProps().setHAlignRel(GraphicObjectProperties.H_REL_MARGIN);
		if (vmlPic.getProps().getVAlignRel() == -1)
			vmlPic.getProps().setVAlignRel(GraphicObjectProperties.V_REL_PARAGRAPH);
		
		// The WordArt text content is added to the picture using the document's rendering context,
		// and the watermark flag is passed along.
		if (WordArtMapper.isWordArt(spContainer))
		{
			WordArtMapper wordArtMapper = new WordArtMapper(spContainer);
			wordArtMapper.AddContentToTextBoxDoc(vmlPic,wDocument.getContext().getRenderingContext(), wordArtMapper.IsWaterMark());
			if (wordArtMapper.IsWaterMark())
			{	
				vmlShape.getFillProperties().getFillColor();  
				// Each section gets a new Watermark, replacing any earlier one. All of them share
				// this same Picture instance, which is also the one returned for the run, and take
				// their text, size and font from the WordArt. Rotation comes from the shape's
				// style properties.
				for (int i = 0; i < wDocument.Sections.size(); i++)
				{
					WmlSection section = (WmlSection)wDocument.Sections.get(i);
					section.setWaterMark(new Watermark());
					Watermark watermark = section.getWaterMark();
					watermark.setText(wordArtMapper.getShapeText());
					watermark.setTextSize(wordArtMapper.getShapeTextSize());
					watermark.setFont(wordArtMapper.getShapeTextFont());
					watermark.setPicture(vmlPic);
					watermark.setRotation(vmlShape.getStyleProperties().getRotation());
				}
			}
		}					
		return vmlPic;
	}
	

	/**
	 * Chooses a VML type first: a typed record maps through ShapeTypeMapper; an untyped record
	 * maps by instance, either to connector properties or to a custom shape built from path
	 * options. Then it builds the shape by type code, sets z-index, size and position, generates
	 * the command list and attaches any non-empty text story.
	 */
	static com.renririx.ooxml.vml.Shape createVmlShape(
            FileShapeAddress fspaFSA,
            ShapeContainer spContainer,
            WordDocument wDocument,			                		                       
            int shpCount)
	{
		com.renririx.ooxml.vml.ShapeType vmlType = null;
		com.renririx.ooxml.vml.Shape vmlShape = null;
		
		// extract shape type and instance from the shape record
		Shape spRec = spContainer.FirstChildWithType(Shape.class);	    						
	    
		ShapeType msoType = spRec.shapeType;
		int instance = (int)spRec.getInstance();
		// msoNumber stays -1 for untyped records, so untyped connectors (instances 34 and 38) are
		// not custom and fall through to the final "normal shape" branch.
		int msoNumber = -1;
		
		boolean customShape = false;
		if (msoType != null)
		{
				msoNumber = msoType.TypeCode; 
				vmlType = ShapeTypeMapper.mapShape(msoType, wDocument.getContext());
		}
		else
		{
			switch (instance)
			{
			case 34:
				vmlType = new ElbowConnectorShapeTypeProperties();break;
			case 38:
				vmlType = new BentConnectorShapeTypeProperties();break;
			default:
				customShape = true;
				
				// build the path only when path, segment or vertex options are present
				String path = "";
				ArrayList spOptions = spContainer.ExtractOptions();
				for (int j = 0; j < spOptions.size(); j++)
				{
					OptionEntry option = (OptionEntry) spOptions.get(j);
					if ((option.pid == 324) || 
						(option.pid == 325) ||
						(option.pid == 326))
					{
						path = Pathmapper.mapPath(spContainer.ExtractOptions());
						break;
					}
				}
				vmlType = ShapeTypeMapper.mapShape(new CustomShape(path), wDocument.getContext());
			}
		}


		// The shape's own coordinate size is read before copyProperties and restored afterwards
		// only if both values are positive. A width or height of 0 keeps the type's values.
		if (customShape)
		{
			// no shape type in the shape record: keep the original coord size if it is valid
			vmlShape = ShapeMapper.mapShape(spContainer, wDocument, shpCount);			
			vmlShape.setCoordPositions(true);// keep it absolute
			float originWidth = vmlShape.getCoordSizeWidth();
			float originHeight = vmlShape.getCoordSizeHeight();
			vmlShape.copyProperties(vmlType, true);
			if ( 0 < originWidth && 0 < originHeight)
			{
				vmlShape.setCoordSizeWidth(originWidth);
				vmlShape.setCoordSizeHeight(originHeight);
			}
		}
		else
		{
			// Ovals and round rectangles fill a pre-created instance through the mapShape overload
			// and use non-absolute coordinate positions, unlike the other branches.
			if (msoNumber == 3) // oval
			{
				vmlShape = new Oval();
				ShapeMapper.mapShape(vmlShape, spContainer, wDocument, shpCount);
				vmlShape.setCoordPositions(false);
				vmlShape.copyProperties(vmlType, true);
			}
			else if (msoNumber == 2) // round rectangle
			{
				vmlShape = new RoundRectangle();
				ShapeMapper.mapShape(vmlShape, spContainer, wDocument, shpCount);
				((RoundRectangle)vmlShape).setArcSize(0.1666717529296875);
				vmlShape.setCoordPositions(false);
				vmlShape.copyProperties(vmlType, true);
			}
			else if (msoNumber == 20) // line
			{
				// Lines take no copyProperties step. LineMapper receives the child anchor (which
				// may be null), the options and the address.
				vmlShape = new Line();
				ShapeMapper.mapShape(vmlShape, spContainer, wDocument, shpCount);
				LineMapper.mapProps((Line)vmlShape, spContainer.FirstChildWithType(ChildAnchor.class),spContainer.ExtractOptions(), fspaFSA);
			}
			else if (msoNumber == 75) // picture frame
			{
				// The last option with pid 260 wins. Its op value is 1-based, so op 3 reads blip
				// store child index 2. The frame fill is set only when such an option was found.
				vmlShape = ShapeMapper.mapShape(spContainer, wDocument, shpCount);
				vmlShape.setCoordSizeWidth(21600);
				vmlShape.setCoordSizeHeight(21600);
				vmlShape.setCoordPositions(true);// keep it absolute
				vmlShape.copyProperties(vmlType, true);				
				FillProperties pictFills = vmlShape.getFillProperties();
				DocResourceInfo picture = null;
				
				ArrayList vmlOptions = spContainer.ExtractOptions();
				for (int i=0; i < vmlOptions.size(); i++)
				{
					OptionEntry propOption = (OptionEntry) vmlOptions.get(i);			
					switch (propOption.pid)
					{
					case 260: // 1-based index into the blip store
							int blipIdx = (int)propOption.op - 1;
							BlipStoreContainer blipStoreContainer = wDocument.OfficeArtContent.DrawingGroupData.FirstChildWithType(BlipStoreContainer.class);
							BlipStoreEntry tmpSourceBlip = (BlipStoreEntry) blipStoreContainer.Children.get(blipIdx);
							picture = new DocResourceInfo(tmpSourceBlip,wDocument,null,null,1000,1000);										
						break;
					}								
				}
				if (picture != null)
				{
					pictFills.setResourceLocator(picture);
					pictFills.setFillType(FillProperties.FILL_TYPE_FRAME);
					pictFills.setFilled(1);
				}
			}
			else // some normal shape
			{
				// The adjust values read before copyProperties are added back afterwards, so the
				// shape's own adjustments are re-applied on top of the type's.
				vmlShape = ShapeMapper.mapShape(spContainer, wDocument, shpCount);
				vmlShape.setCoordSizeWidth(21600);
				vmlShape.setCoordSizeHeight(21600);
				vmlShape.setCoordPositions(true);// keep it absolute
				String sPropAdjValues = vmlShape.getAdj();
				vmlShape.copyProperties(vmlType, true);
				vmlShape.addAdjValues(sPropAdjValues);
			}
		}
				
		StyleProperties vmlStyleProps = vmlShape.getStyleProperties();
		// The z-index comes from the container's Index.
		vmlStyleProps.setzIndex(spContainer.Index);		
		// Sizing follows the same rules as createVmlGroup: the child anchor when there is no
		// address, otherwise address values divided by 20. Lines get only width and height here.
		if (fspaFSA == null)
		{
			ChildAnchor childAnchor = spContainer.FirstChildWithType(ChildAnchor.class);
			if (childAnchor != null)
			{
				vmlStyleProps.setWidth(childAnchor.Right - childAnchor.Left);
				vmlStyleProps.setHeight(childAnchor.Bottom - childAnchor.Top);
				if (!(vmlShape instanceof Line))// lines get no top/left here
				{
					vmlStyleProps.setTop(childAnchor.Top);
					vmlStyleProps.setLeft(childAnchor.Left);
				}
			}
		}
		else
		{
			vmlStyleProps.setWidth((fspaFSA.xaRight - fspaFSA.xaLeft)/ 20);
			vmlStyleProps.setHeight((fspaFSA.yaBottom - fspaFSA.yaTop) / 20);
			if (!(vmlShape instanceof Line))// lines get no top/left here
			{
				vmlStyleProps.setTop(fspaFSA.yaTop / 20);
				vmlStyleProps.setLeft(fspaFSA.xaLeft / 20);			
			}
		}
		
		// The command list is generated after the type properties, coordinate size and size have
		// all been set.
		vmlShape.generateCommandList();		
		
		// A text story is attached to the text box only when it has at least one content item.
		WmlStory textContent = TextInShapeMapper.getShapeStory(spContainer, wDocument);
		if ((textContent != null) && (0 < textContent.getContent().size()))
			vmlShape.getTextBoxProperties().setTextBoxBlockContents(textContent.getContent());
		
		return vmlShape;
	}
}
