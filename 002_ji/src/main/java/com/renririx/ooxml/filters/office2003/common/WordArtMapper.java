/*
 * Turns WordArt shape data into laid-out text. The constructors fill the inherited text, font and
 * watermark fields from either binary shape options or a VML element. The AddContent methods then
 * build runs of that text, with a font size chosen by LayoutUtils to fit the shape's box. The two
 * Word methods write one paragraph straight into the shape's text box and, for watermarks, copy
 * the fill colour onto the text. The PowerPoint method instead returns one paragraph per
 * carriage-return segment.
 */
package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.layoutengine.LayoutUtils;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.ooxml.vml.Picture;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class WordArtMapper extends WordArtProperties {
	/**
	 * Uses the first ShapeOptions child; if there is none, the inherited constructor returns at
	 * once and every field keeps its default.
	 */
	public WordArtMapper(ShapeContainer container) {
		super(container.FirstChildWithType(ShapeOptions.class));
	}

	public WordArtMapper(XmlElement picElement) {
		super(picElement);
	}

	/**
	 * Gives false when the container has no Shape child or that shape has no type; otherwise the
	 * code table in isWordArt(int) decides.
	 */
	public static boolean isWordArt(ShapeContainer sc) {
		if (sc.FirstChildWithType(Shape.class) != null) {
			Shape s = sc.FirstChildWithType(Shape.class);
			if (s.shapeType != null) {
				return isWordArt(s.shapeType.TypeCode);
			}
		}
		return false;
	}

	/**
	 * The box starts at the origin with the picture's width and height. When LayoutUtils gives -1
	 * for the font size, the method returns before touching the picture, so its fill, stroke and
	 * text box stay as they were.
	 */
	public void AddContentToTextBoxDoc(Picture pic, RenderingContext context,
			boolean isWaterMark) {
		GraphicObjectProperties fp = pic.getProps();
		Run r = new Run();
		r.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, shapeText));
		RunProperties rp = new RunProperties();
		Rectangle2D.Float containingRect = new Rectangle2D.Float(0, 0, fp
				.getWidth(), fp.getHeight());

		int fontSize = LayoutUtils.getMaxPossibleFontSize(shapeTextFont,
				shapeText, containingRect, context);
		if (fontSize == -1) {
			return;
		}
		rp.setFontSize(fontSize);
		rp.setAsciiFontName(shapeTextFont);

		if (isWaterMark) {
			com.renririx.ooxml.vml.FillProperties fillProp = ((com.renririx.ooxml.vml.Shape) pic
					.getContent()).getFillProperties();

			Color c = fillProp.getFillColor();
			if (c != null) {
				int alpha = 255;
				// Alpha takes the primary opacity unless it is 255, then the secondary, else stays
				// 255; primary 255 and secondary 128.0 give 128, and the cast truncates 127.9 to
				// 127.
				if (fillProp.getPrimaryColorOpacity() != 255.0F) {
					alpha = (int) fillProp.getPrimaryColorOpacity();
				} else if (fillProp.getSecondaryColorOpacity() != 255.0F) {
					alpha = (int) fillProp.getSecondaryColorOpacity();
				}
				rp.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(),
						alpha));
			}
			fillProp.setFillType(FillProperties.FILL_TYPE_NONE);
		}

		((com.renririx.ooxml.vml.Shape) pic.getContent())
				.getTextBoxProperties().setTextBoxRect(containingRect);
		((com.renririx.ooxml.vml.Shape) pic.getContent())
				.getTextBoxProperties().setRotateShapeText(true);

		((com.renririx.ooxml.vml.Shape) pic.getContent())
				.getStrokeProperties().setStroked(0);

		r.setProps(rp);

		Paragraph p = new Paragraph();
		ParagraphProperties pp = new ParagraphProperties();
		pp.setId(pp.hashCode());
		p.setProps(pp);
		p.addRun(r);

		ArrayList c1 = new ArrayList();
		c1.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, p));
		((com.renririx.ooxml.vml.Shape) pic.getContent())
				.getTextBoxProperties().setTextBoxBlockContents(c1);
	}

	/**
	 * Same steps as AddContentToTextBoxDoc, but the box size comes from the shape's style width
	 * and height, and the shape is edited directly.
	 */
	public void AddContentToShapeTextBox(
			com.renririx.ooxml.vml.Shape shapeContainer,
			RenderingContext context, boolean isWaterMark) {
		float height = shapeContainer.getStyleProperties().getHeight();
		float width = shapeContainer.getStyleProperties().getWidth();

		Run r = new Run();
		r.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, shapeText));
		RunProperties rp = new RunProperties();
		Rectangle2D.Float containingRect = new Rectangle2D.Float(0, 0,
				width, height);

		int fontSize = LayoutUtils.getMaxPossibleFontSize(shapeTextFont,
				shapeText, containingRect, context);
		if (fontSize == -1) {
			return;
		}
		rp.setFontSize(fontSize);
		rp.setAsciiFontName(shapeTextFont);

		if (isWaterMark) {
			com.renririx.ooxml.vml.FillProperties fillProp = shapeContainer
					.getFillProperties();

			Color c = fillProp.getFillColor();
			if (c != null) {
				int alpha = 255;
				if (fillProp.getPrimaryColorOpacity() != 255.0F) {
					alpha = (int) fillProp.getPrimaryColorOpacity();
				} else if (fillProp.getSecondaryColorOpacity() != 255.0F) {
					alpha = (int) fillProp.getSecondaryColorOpacity();
				}
				rp.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(),
						alpha));
			}
			fillProp.setFillType(FillProperties.FILL_TYPE_NONE);
		}

		shapeContainer.getTextBoxProperties().setTextBoxRect(containingRect);
		shapeContainer.getTextBoxProperties().setRotateShapeText(true);

		shapeContainer.getStrokeProperties().setStroked(0);

		r.setProps(rp);

		Paragraph p = new Paragraph();
		ParagraphProperties pp = new ParagraphProperties();
		pp.setId(pp.hashCode());
		p.setProps(pp);
		p.addRun(r);

		ArrayList c1 = new ArrayList();
		c1.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, p));
		shapeContainer.getTextBoxProperties().setTextBoxBlockContents(c1);
	}

	/**
	 * True only for the thirteen codes listed below; any other value gives false.
	 */
	public static boolean isWordArt(int txCode) {
		switch (txCode) {
		case 0x88:
		case 0x8A:
		case 0x90:
		case 0x98:
		case 0x9A:
		case 0x9C:
		case 0x9E:
		case 0x9F:
		case 0xA1:
		case 0xA3:
		case 0xAA:
		case 0xAC:
		case 0xAF:
			return true;
		default:
			return false;
		}
	}

	public ArrayList AddContentToTextBoxPPt(Picture pic,
			RenderingContext context) {
		ArrayList c1 = new ArrayList();
		GraphicObjectProperties fp = pic.getProps();
		// Unlike the Word methods, this box keeps the picture's left and top offset.
		Rectangle2D.Float containingRect = new Rectangle2D.Float(fp.getLeft(),
				fp.getTop(), fp.getWidth(), fp.getHeight());

		ParagraphProperties pp = new ParagraphProperties();
		pp.setId(pp.hashCode());
		pp.setAlign(1);

		int fontSize = LayoutUtils.getMaxPossibleFontSize(shapeTextFont,
				shapeText, containingRect, context);
		// Gives an empty list, not null, when no size fits.
		if (fontSize == -1) {
			return new ArrayList();
		}

		RunProperties rp = new RunProperties();
		rp.setFontSize(fontSize);
		rp.setAsciiFontName(shapeTextFont);
		// split drops trailing empty pieces, so "A\rB\r" yields two paragraphs; all of them share
		// the same pp and rp objects, and the size was fitted to the whole string.
		String str[] = shapeText.split("\r");
		for (int i = 0; i < str.length; i++) {
			Paragraph p = new Paragraph();
			p.setProps(pp);
			Run r = new Run();
			r.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, str[i]));
			r.setProps(rp);
			p.addRun(r);
			c1.add(p);
		}
		return c1;
	}

	/**
	 * True when the VML element's id contains "watermark" in any case, or when the options set
	 * both behind-document group flags.
	 */
	public boolean IsWaterMark() {
		return isWaterMark;
	}
}
