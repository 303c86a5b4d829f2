/*
 * Builds a floating picture drawing from a shape's file address and its shape container and
 * appends it to an existing run. The shape options are scanned for a picture reference into the
 * document's blip store and for two flags that mark art. The address bx and by codes become
 * relative alignments and the rectangle becomes size and offset. Crop, wrap type, placement
 * settings and z-order are then applied. When no blip is found, the run is returned without a
 * drawing.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.DocResourceInfo;
import com.renririx.ooxml.dml.BlipFill;
import com.renririx.ooxml.dml.Drawing;
import com.renririx.ooxml.dml.DrawingProperties;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;
import com.renririx.ooxml.filters.office2003.common.Crop;
import com.renririx.ooxml.filters.office2003.common.CropMapper;
import com.renririx.ooxml.filters.office2003.common.OfficeUtil;
import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.FileShapeAddress;
import com.renririx.ooxml.filters.office2003.word.GroupShapeBooleans;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.wml.WmlRun;

import java.util.ArrayList;

public class FloatingPictureRunMapper {

	/**
	 * Option id looked up in the shape options before the option scan.
	 */
	private static final int groupShapeBooleans = 959;

	static WmlRun createFloatingPicRun(WordDocument doc, CharacterPropertyExceptions chpapx,
			WmlRun lastRun, int fc, FileShapeAddress shapeAddress, ShapeContainer spContainer, int bookMarkID) {
		
		int wrap_option = DocUtil.getPictureShapeWrapOption(shapeAddress);

		BlipStoreEntry eblip = null;
		DocResourceInfo res = null;
		int ifArt = 0;

		// A GroupShapeBooleans is built from option 959 only when the shape has options and that
		// value is not -1.
		if (spContainer.FirstChildWithType(ShapeOptions.class) != null) {
			if (OfficeUtil.getOptionValue(groupShapeBooleans,
					spContainer.FirstChildWithType(ShapeOptions.class)) != -1) {
				new GroupShapeBooleans(
						OfficeUtil.getOptionValue(
								groupShapeBooleans,
								spContainer
										.FirstChildWithType(ShapeOptions.class)));
			}
		}

		ArrayList OptionsList = spContainer.ExtractOptions();
		OptionEntry option;

		for (int i = 0; i < OptionsList.size(); i++) {
			option = (OptionEntry) OptionsList.get(i);

			switch (option.pid) {
			// Option 0x0104 carries a 1-based index into the blip store; op 1 selects child 0, and
			// an index outside the children leaves eblip null.
			case 0x0104:
				Record bliprecord = (Record) doc.OfficeArtContent.DrawingGroupData.FirstChildWithType(BlipStoreContainer.class);

				if (bliprecord != null) {
					BlipStoreContainer bliptoreCont = (BlipStoreContainer) bliprecord;
					int blipIndex = ((int) option.op) - 1;
					if (blipIndex >= 0 && blipIndex < bliptoreCont.Children.size()) {
						eblip = (BlipStoreEntry) bliptoreCont.Children.get(blipIndex);
					}

				}
				break;
			case 0x0108:
			// Either option sets ifArt, which later lowers the fill opacity in parse states 2 and
			// 3.
			case 0x0109:
				ifArt = 1;
				break;
			default:
			}
		}

		ArrayList markrs = chpapx.grpprl;

		int hAlign;
		int vAlign;

		// bx codes 0, 2 and any unknown value give 3, code 1 gives 2 and code 3 gives 4; these
		// become the relative horizontal alignment.
		switch (shapeAddress.bx) {
		case 0:
			hAlign = 3; // left
			break;
		case 1:
			hAlign = 2; // center
			break;
		case 2:
			hAlign = 3;
			break;
		case 3:
			hAlign = 4; // right
			break;

		default:
			hAlign = 3; // left
		}

		// by codes 0 to 3 give 1, 2, 8 and 3, and any other code gives 8; these become the
		// relative vertical alignment.
		switch (shapeAddress.by) {
		case 0:
			vAlign = 1; // top
			break;
		case 1:
			vAlign = 2; // center
			break;
		case 2:
			vAlign = 8; // bot
			break;
		case 3:
			vAlign = 3; // inside
			break;
		default:
			vAlign = 8; // bot
		}

		if (null != eblip) {
			res = new DocResourceInfo(eblip, doc, null, null, 1000, 1000);
		}

		if (null != res) {

			DrawingProperties props = new DrawingProperties();

			props.setBehindDoc(0);
			// Sizes and offsets are the address values divided by 20 with integer division; xaLeft
			// 0 and xaRight 2890 give a width of 144.
			props.setWidth((shapeAddress.xaRight - shapeAddress.xaLeft) / 20);
			props.setHeight((shapeAddress.yaBottom - shapeAddress.yaTop) / 20);
			props.setHAlign(GraphicObjectProperties.H_ALIGN_ABS);
			props.setVAlign(GraphicObjectProperties.V_ALIGN_ABS);
			props.setHAlignRel(hAlign);
			props.setVAlignRel(vAlign);
			
			props.setXOffset(shapeAddress.xaLeft / 20);
			props.setYOffset(shapeAddress.yaTop / 20);

			BlipFill blipfill = new BlipFill();
			blipfill.setRl(res);
			
			props.setBlipFill(blipfill);

			// A crop rectangle is set only when the shape has options and CropMapper returns a
			// crop for them.
			if (spContainer.FirstChildWithType(ShapeOptions.class) != null) {

				if (props.getBlipFill() != null) {
					Crop cropshape = CropMapper.getCropFromShapeOptions(spContainer.FirstChildWithType(ShapeOptions.class));

					if (null != props && null != props.getBlipFill() && null != cropshape ) {
						props.getBlipFill().setSrcRect(cropshape.getCropRect());
					}
				}
			}
			
			
			DocUtil.applyWrapTypeOnDrawingProperties(props, wrap_option);

			// large inline pictures are placed behind the text
			if (800.0F < props.getHeight()
					&& 500.0F < props.getWidth() && props.getWrapType() == GraphicObjectProperties.WRAP_TYPE_NONE
					) {
				props.setBehindDoc(1);
				props.setLayerType(GraphicObjectProperties.LAYER_TYPE_BEHIND_TEXT);
			}

			props.setDrawingType(1);

			// Placement values of -1 mean the options give no position, so the absolute alignment
			// set earlier is restored.
			PlacementSetting ps = DocUtil.mapPlacementSettings(OptionsList);
			if (ps.Pos_Hor_value != -1) {

				props.setHAlign(ps.Pos_Hor_value);
			} else {
				props.setHAlign(GraphicObjectProperties.H_ALIGN_ABS);
			}
			if (ps.Pos_Ver_value != -1) {

				props.setVAlign(ps.Pos_Ver_value);
			} else {
				props.setVAlign(GraphicObjectProperties.V_ALIGN_ABS);
			}
			
			
			props.setZIndex(spContainer.Index);
			
			Drawing drawing = new com.renririx.ooxml.dml.Drawing();
			props.setPosition(GraphicObjectProperties.POSITION_FLOATING);			
			drawing.setProps(props);

			// In parse states 2 and 3, art pictures get fill opacity 80, and a picture centered
			// both ways is aligned relative to the page.
			if (doc.currentParseState == 2
					|| doc.currentParseState == 3) {
				if (ifArt == 1) {
					props.getRl().setFillBlipOpacity(80);
				}
				if (props.getHAlign() == GraphicObjectProperties.H_ALIGN_CENTER
						&& props.getVAlign() == GraphicObjectProperties.V_ALIGN_CENTER) {
					props.setHAlignRel(GraphicObjectProperties.H_REL_PAGE);
					props.setVAlignRel(GraphicObjectProperties.V_REL_PAGE);
				}
			}
			// The drawing is appended to lastRun, and that same run is returned.
			lastRun.addContent(new RunContent(RunContent.TYPE_GRAPHIC_OBJECT, drawing));
		}
		return lastRun;
	}
}
