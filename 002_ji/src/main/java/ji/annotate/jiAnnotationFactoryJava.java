package ji.annotate;

import java.awt.Color;
import java.awt.Rectangle;

import ji.annotate.api.jiAnnotationFactory;
import ji.awt.jiPolygon;
import ji.document.jiDocumentConfig;
import ji.util.jiUtil;

/**
 * This class contains methods for creating all the appropriate annotation objects
 * in JavaImaging.
 *
 */
public class jiAnnotationFactoryJava implements jiAnnotationFactory
{
	/**
	 * A jiAnnotationFactoryJava instance. This variable will be used instead of creating 
	 * a new instance every time a jiAnnotationFactoryJava instance is needed.
	 */
	private static final jiAnnotationFactory FACTORY = new jiAnnotationFactoryJava();

	/**
	 * Overridden method creates image annotations.
	 *
	 * @param id 		Annotations id number
	 *
	 * @return A jiAnnotations object.
	 */
	@Override
	public ji.annotate.api.jiAnnotations createAnnotations(String id)
	{
		return new jiAnnotations(id);
	}

	/**
	 * Overridden method creates a new annotation info object.
	 *
	 * @param page 		Page number.
	 * @param helper 	jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createAnnotInfo(int page, jiAnnotationParseHelper helper)
	{
		// A page of -1 gives the plain id "annotinfo"; otherwise the page number is appended, as
		// in "annotinfo3".
		String id = "annotinfo";
		if (page != -1)
			id += page;

		// Every creator passes the helper's parent id, the FILENET_SYSTEM setting and the security
		// model, then calls setNewAnnStampMethod with the helper on the result.
		jiAnnotationItem newAnnot = jiAnnotationItem.createAnnotation(id, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates a dummy annotation document.
	 *
	 * @param helper 	jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createDocument(jiAnnotationParseHelper helper)
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotation("Document", helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Creates a dummy annotation available only in JavaImaging.
	 *
	 * @param helper		jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createRemove(jiAnnotationParseHelper helper)
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotation("Remove", helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Creates an annotation using the parameters passed in.
	 *
	 * @param type				jiAnnotation type.
	 * @param isTransparent		Flag indicating whether the annotation is transparent or not.
	 * @param lineColor 		Color of the line.
	 * @param helper			jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	public ji.annotate.api.jiAnnotationItem createAnnotation(String type, boolean isTransparent, Color lineColor, jiAnnotationParseHelper helper)
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotation(type, isTransparent, lineColor, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates an annotation object using the parameters passed in.
	 *
	 * @param type			jiAnnotation type.
	 * @param lineColor		Color of the line.
	 * @param lineWidth		Width of the line.
	 * @param helper		jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createAnnotation(String type, Color lineColor,
			int lineWidth, jiAnnotationParseHelper helper)
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotation(type, lineColor, lineWidth, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Creates an annotation object using the parameters passed in.
	 *
	 * @param type			jiAnnotation type.
	 * @param lineColor		Color of the line.
	 * @param lineWidth		Width of the line.
	 * @param hasFillColor	Flag which indicates whether the annotation has a fill color.
	 * @param fillColor		Annotation fill color.
	 * @param helper		jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	public ji.annotate.api.jiAnnotationItem createAnnotation(String type, Color lineColor, int lineWidth, boolean hasFillColor, Color fillColor, jiAnnotationParseHelper helper)
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotation(type, lineColor, lineWidth, hasFillColor, fillColor, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates a line annotation using the parameters passed in.
	 * @param lineColor		Color of the line.
	 * @param lineWidth		Width of the line.
	 * @param polygon		A jiPolygon object.
	 * @param helper		jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createLine(Color lineColor, int lineWidth, jiPolygon polygon, jiAnnotationParseHelper helper)
		throws Exception
	{
		// lineColor and lineWidth are not passed on; only the polygon shapes the line.
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationLine(polygon, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates a ruler annotation using the parameters passed in.
	 *
	 * @param lineColor		Color of the line.
	 * @param lineWidth		Width of the line.
	 * @param polygon		A jiPolygon object.
	 * @param helper		jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createRuler(Color lineColor, int lineWidth, jiPolygon polygon, jiAnnotationParseHelper helper)
		throws Exception
	{
		// This is built the same way as a line and is marked as a ruler afterwards.
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationLine(polygon, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);
		newAnnot.setRuler(true);
		return newAnnot;
	}

	/**
	 * Overridden method creates a text annotation using the parameters passed in.
	 *
	 * @param fillColor		Color of the fill portion of the text.
	 * @param lineColor		Color of the line.
	 * @param lineWidth		Width of the line.
	 * @param helper		jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createText(Color fillColor, Color lineColor, int lineWidth, jiAnnotationParseHelper helper)
	{
		jiAnnotationItem newAnnot	= null;

		// A null fillColor selects the overload without fill, so the text gets no fill.
		if (fillColor != null)
			newAnnot = jiAnnotationItem.createAnnotation("Text", lineColor, lineWidth, (fillColor != null), fillColor, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		else
			newAnnot = jiAnnotationItem.createAnnotation("Text", lineColor, lineWidth, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));

		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates a Arrow object using the parameters passed in.
	 *
	 * @param lineColor		Color of the line.
	 * @param lineWidth		Width of the line.
	 * @param angle 		Angle of the arrow.
	 * @param polygon		A jiPolygon object.
	 * @param helper		jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createArrow(Color lineColor, int lineWidth, int angle,
		jiPolygon polygon, jiAnnotationParseHelper helper)
		throws Exception
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationArrow(lineColor, lineWidth, angle, polygon, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);

		return newAnnot;

	}

	/**
	 * Overridden method creates a jiAnnotationItem object using the parameters passed in.
	 *
	 * @param fillColor				Color to use to fill the shape.
	 * @param lineColor		 		Color to use to draw the shape.
	 * @param lineWidth				Width of the lines.
	 * @param boundingBox			The bounding box of the oval.
	 * @param helper				jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createOval(Color fillColor, Color lineColor, int lineWidth, jiAnnotationParseHelper helper, Rectangle boundingBox)
		throws Exception
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationOval("Oval", (fillColor != null), fillColor, lineColor, lineWidth, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()), boundingBox);
		newAnnot.setNewAnnStampMethod(helper);

		return newAnnot;

	}

	/**
	 * Overridden method creates a redaction rectangle using the parameters passed in.
	 *
	 * @param lineColor		Color of the line.
	 * @param fillColor		Color of the fill portion of the redaction.
	 * @param lineWidth		Width of the line.
	 * @param helper		jiAnnotationParseHelper instance.
	 * @param boundingBox 	The bounding rectangle for the redaction.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createRedact(Color lineColor, Color fillColor, int lineWidth, jiAnnotationParseHelper helper, Rectangle boundingBox)
		throws Exception
	{
		// The leading 11 is the redaction type, the same code that getDefaultFillColor maps to the
		// redact color.
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationRectangle(jiAnnotationItem.REDACT, "Rectangle", lineColor, fillColor, lineWidth, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()), boundingBox);
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates a new note using the parameters passed in.
	 *
	 * @param lineColor 	Color of the line.
	 * @param helper 		A jiAnnotationParseHelper object.
	 * @param boundingBox 	Bounding rectangle.
	 * @param isOpened		A boolean flag which determines whether the note is in an opened state.
	 * @param text			Text for the note itself.
	 * @param isPrivate		Indicates whether the note is private.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createNote(Color lineColor, jiAnnotationParseHelper helper, Rectangle boundingBox, boolean isOpened, String text, boolean isPrivate)
		throws Exception
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationNote("Note", lineColor, boundingBox, isOpened, text, helper, isPrivate);
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates a filled/unfilled rectangle using the parametrs passed in.
	 *
	 * @param lineColor 	Color of the line.
	 * @param fillColor 	Color to use to fill the rectangle.
	 * @param lineWidth 	Width of the lines.
	 * @param helper 		A jiAnnotationParseHelper object.
	 * @param bndBox		Bounding rectangle.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createRectangle(Color lineColor,
			Color fillColor, int lineWidth,
			jiAnnotationParseHelper helper,
			Rectangle bndBox)
			throws Exception
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationRectangle(jiAnnotationItem.RECTANGLE, "Rectangle", lineColor, fillColor, lineWidth, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()), bndBox);
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates a highlight rectangle using the parameters passed in.
	 *
	 * @param lineColor Color of the line.
	 * @param helper A jiAnnotationParseHelper object.
	 * @param bndBox 	Bounding rectangle.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createHighlight(
			Color lineColor,
			jiAnnotationParseHelper helper,
			Rectangle bndBox)
			throws Exception
	{
		// The line color is also used as the fill and the width is 0. Transparency is set only
		// when a color is given.
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationRectangle(jiAnnotationItem.HIGHLIGHT, "Highlight", lineColor, lineColor, 0, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()), bndBox);
		newAnnot.setNewAnnStampMethod(helper);
		if (lineColor != null)
			newAnnot.setTransparent(true);
		return newAnnot;
	}

	/**
	 * Overridden method creates an Open Polygon using the parameters passed in.
	 *
	 * @param lineColor		Color of the line.
	 * @param lineWidth		Width of the line.
	 * @param helper		jiAnnotationParseHelper instance.
	 * @param polygon		A jiPolygon object.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createOpenPolygon(Color lineColor, int lineWidth, jiAnnotationParseHelper helper, jiPolygon polygon)
		throws Exception
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationOpenPolygon(jiAnnotationItem.OPEN_POLYGON, "OpenPolygon", lineColor, lineWidth, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()), polygon);

		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates an angle annotation using the parameters passed in.
	 *
	 * @param lineColor		Color of the line.
	 * @param lineWidth		Width of the line.
	 * @param helper		jiAnnotationParseHelper instance.
	 * @param polygon		A jiPolygon object.
	 * @param isAngle1ToAngle2	Whether the angle is flipped.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createAngle(Color lineColor, int lineWidth, jiAnnotationParseHelper helper, jiPolygon polygon, boolean isAngle1ToAngle2)
		throws Exception
	{
		// This is built the same way as an open polygon of type 6 and then marked as an angle with
		// its flip flag.
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationOpenPolygon(jiAnnotationItem.OPEN_POLYGON, "OpenPolygon", lineColor, lineWidth, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()), polygon);
		newAnnot.setNewAnnStampMethod(helper);
		newAnnot.setAngle(true);
		newAnnot.setAngleFlip(isAngle1ToAngle2);
		return newAnnot;
	}

	/**
	 * Overridden method creates a polygon using the parameters passed in.
	 *
	 * @param lineColor		Color of the line.
	 * @param fillColor		Color of the fill portion of the polygon.
	 * @param lineWidth 	Width of the line.
	 * @param helper 		A jiAnnotationParseHelper object.
	 * @param polygon		A jiPolygon object.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createClosedPolygon(Color lineColor, Color fillColor, int lineWidth, jiAnnotationParseHelper helper, jiPolygon polygon)
		throws Exception
	{
		// The line color is passed on only as a flag plus the color, so null means no outline.
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationClosedPolygon(jiAnnotationItem.POLYGON, "Polygon", fillColor, lineWidth, (lineColor != null), lineColor, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()), polygon);
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Creates a highlight polygon annotation.
	 *
	 * @param lineColor Color of the line.
	 * @param fillColor	The fill color
	 * @param lineWidth	The line width
	 * @param helper	A jiAnnotationParseHelper object.
	 * @param polygon	A jiPolygon object.
	 *
	 * @return A highlight polygon annotation.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createHighlightPolygon(
		Color lineColor,
		Color fillColor, int lineWidth, jiAnnotationParseHelper helper, jiPolygon polygon)
		throws Exception
	{
		// Transparency is tied to lineColor being non-null, not to fillColor.
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationClosedPolygon(jiAnnotationItem.HIGHLIGHTPOLY, "HighlightPolygon", fillColor, lineWidth, (lineColor != null), lineColor, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()), polygon);
		newAnnot.setNewAnnStampMethod(helper);
		if (lineColor != null)
			newAnnot.setTransparent(true);

		return newAnnot;
	}

	/**
	 * Overridden method creates a redaction polygon using the parameters passed in.
	 *
	 * @param lineColor		Color of the line.
	 * @param fillColor		Color of the fill portion of the redaction.
	 * @param lineWidth 	Width of the line.
	 * @param helper 		A jiAnnotationParseHelper object.
	 * @param polygon		A jiPolygon object.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createRedactPolygon(Color lineColor,
			Color fillColor, int lineWidth, jiAnnotationParseHelper helper, jiPolygon polygon)
		throws Exception
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationClosedPolygon(jiAnnotationItem.REDACTPOLY, "RedactPolygon", fillColor, lineWidth, (lineColor != null), lineColor, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()), polygon);
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates an annotation thatis drawn freehand using the parmeters passed in.
	 *
	 * @param lineColor Color of the freehand line.
	 * @param lineWidth Width of the freehand line.
	 * @param helper 	A jiAnnotationParseHelper object.
	 * @param polygon	A jiPolygon object.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createFreehand(Color lineColor,
			int lineWidth, jiAnnotationParseHelper helper, jiPolygon polygon)
		throws Exception
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotationOpenPolygon(jiAnnotationItem.FREEHAND, "freehand", lineColor, lineWidth, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()), polygon);
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates an image stamp using the parameters passed in.
	 *
	 * @param bgColor Color of the background.
	 * @param helper A jiAnnotationParseHelper object.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createImageStamp(Color bgColor, jiAnnotationParseHelper helper)
	{
		// Image and text stamps are built the same way, and a background is set only for a
		// non-null color.
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotation("Stamp", (bgColor != null), bgColor, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates a text stamp using the parameters passed in.
	 *
	 * @param bgColor Color of the background color for the stamp.
	 * @param helper A jiAnnotationParseHelper object.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createTextStamp(Color bgColor, jiAnnotationParseHelper helper)
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotation("Stamp", (bgColor != null), bgColor, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));
		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Overridden method creates a jiAnnotationItem using the parameters passed in.
	 *
	 * @param annotType			The annotation type.
	 *	@param helper 			jiAnnotationParseHelper instance.
	 *
	 * @return A jiAnnotationItem object.
	 */
	@Override
	public ji.annotate.api.jiAnnotationItem createCustom(String annotType, jiAnnotationParseHelper helper)
	{
		jiAnnotationItem newAnnot	= jiAnnotationItem.createAnnotation(annotType, helper.getParentId(), helper.getDocumentConfig().getInt(jiDocumentConfig.FILENET_SYSTEM), jiUtil.getAnnotationSecurityModel(helper.getDocumentConfig()));

		newAnnot.setNewAnnStampMethod(helper);
		return newAnnot;
	}

	/**
	 * Constructor for the jiAnnotationFactoryJava object.
	 */
	private jiAnnotationFactoryJava()
	{
	}

	/**
	 * @return an instance of this factory class (a singleton)
	 */
	public static jiAnnotationFactory getInstance()
	{
		// All callers share this one stateless instance, since the constructor is private.
		return FACTORY;
	}

}
