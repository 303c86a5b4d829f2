/*
 * Builds the list of drawable objects for one slide or master from its drawing records.
 * parseSlideObjects is the entry point and runs the steps in a fixed order: background fill shape,
 * inherited master shapes, tables, then the slide's own shapes, so the list order follows these
 * steps. A parent template that has already been parsed supplies non-placeholder shapes to copy
 * and placeholder shapes whose rectangle and options the slide's placeholders start from. Anchors
 * in master units (576 per inch) are converted to points, and getObjects exposes the resulting
 * list to callers.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientAnchor;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientData;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientTextbox;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.DrawingContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OptionEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;
import com.renririx.ooxml.filters.office2003.common.BentConnectorShapeTypeProperties;
import com.renririx.ooxml.filters.office2003.common.ElbowConnectorShapeTypeProperties;
import com.renririx.ooxml.filters.office2003.common.WordArtMapper;
import com.renririx.ooxml.filters.office2003.ppt.PPDrawing;
import com.renririx.ooxml.filters.office2003.ppt.PptUtil;
import com.renririx.ooxml.filters.office2003.ppt.Slide;
import com.renririx.ooxml.filters.office2003.ppt.SlideAtom;
import com.renririx.ooxml.flowmodel.GraphicObjectProperties;
import com.renririx.ooxml.vml.FillProperties;
import com.renririx.ooxml.vml.Picture;
import com.renririx.ooxml.vml.StrokeProperties;
import com.renririx.ooxml.vml.StyleProperties;
import com.renririx.ooxml.vml.TextBoxProperties;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class PptSlideTemplate {
	/**
	 * Values for the type field; parseShapes compares the type only against TYPE_SLIDE.
	 */
	public static final int TYPE_SLIDE = 1;
	public static final int TYPE_MAIN_MASTER = 2;
	public static final int TYPE_TITLE_MASTER = 3;
	public static final int OPTION_TABLE = 927;
	/**
	 * Kind of template, 0 unless assigned; parseShapes uses it to decide whether placeholder
	 * shapes take text from their client text box.
	 */
	protected int type;
	/**
	 * Holds PptShape and PptTable instances in the order they were added; shapes inherited from a
	 * parent are added by reference, so a slide and its master share the same shape objects.
	 */
	protected ArrayList objects = new ArrayList();
	private PptContext context;

	/**
	 * The parent must already be parsed, because its object list is read both for copying master
	 * shapes and for placeholder lookup; pass null to parse a template with no parent.
	 */
	public void parseSlideObjects(Slide slide, PptSlideTemplate parent, PptContext context) {
		// Checked before any work so that interrupting the converting thread aborts with
		// EngineAbortException instead of finishing the slide.
		if (Thread.currentThread().isInterrupted()) {
			throw new EngineAbortException();
		}
		// The context is stored even when the slide or its drawing is missing, in which case the
		// object list stays unchanged.
		this.context = context;

		if (slide == null) {
			return;
		}

		PPDrawing ppDrawing = slide.FirstChildWithType(PPDrawing.class);
		if (ppDrawing == null) {
			return;
		}
		DrawingContainer drawingContainer = ppDrawing.FirstChildWithType(DrawingContainer.class);
		if (drawingContainer == null) {
			return;
		}
		// These stay true when the slide has no SlideAtom, so a slide without one shows everything
		// from its parent.
		boolean showMasterShapes = true;
		boolean showPlaceholders = true;
		boolean showBackground = true;
		Object tableStyleList = null;

		parseBackground(drawingContainer, this.context);

		// handle flags
		if (slide.FirstChildWithType(SlideAtom.class) != null) {
			SlideAtom slideAtom = slide.FirstChildWithType(SlideAtom.class);
			// Each flag is a single bit of the atom's Flags: bit value 1 shows master shapes, 2
			// placeholders and 4 the background; Flags = 5 gives master shapes and background but
			// no placeholders.
			showMasterShapes = (slideAtom.Flags & 1) > 0;
			showPlaceholders = (slideAtom.Flags & 2) > 0;
			showBackground = (slideAtom.Flags & 4) > 0;
		}
		// add the master's background shapes
		if ((parent != null) && (showBackground)) {
			for (int i = 0; i < parent.getObjects().size(); i++) {
				PptShape shape = (PptShape) parent.getObjects().get(i);
				// Only shapes with placeholder type 0 are copied; master placeholders are not
				// copied but serve as defaults for the slide's own placeholders through
				// getParentPlaceHolderShape.
				if (shape.getPhType() == 0 && shape.isBackground())
					objects.add(shape);
			}
		}
		// add master shapes to the slide's shape list
		if ((parent != null) && (showMasterShapes)) {
			for (int i = 0; i < parent.getObjects().size(); i++) {
				PptShape shape = (PptShape) parent.getObjects().get(i);
				if (shape.getPhType() == 0 && !shape.isBackground())
					objects.add(shape);
			}
		}
		// handle tables
		parseTables(drawingContainer, this.context);
		// handle other shapes
		parseShapes(parent, drawingContainer, this.context);
	}

	/**
	 * Treats the first ShapeContainer of the drawing as the background record and, when its fill
	 * is set, adds a full-slide rectangle shape flagged as background.
	 */
	private void parseBackground(DrawingContainer drawingContainer, PptContext context) {
		// Get the options for this shape.
		ShapeContainer crtShapeContainer = drawingContainer
				.FirstChildWithType(ShapeContainer.class);
		if (crtShapeContainer == null) {
			return;
		}
		ShapeOptions options = crtShapeContainer.FirstChildWithType(ShapeOptions.class);

		if (options != null) {
			PptShapeOptions opts = new PptShapeOptions(options, context);

			// only fill types -1 and 7 produce no background shape
			if (opts.getFillProperties().getFillType() != -1
					&& opts.getFillProperties().getFillType() != FillProperties.FILL_TYPE_NONE) {
				PptShape shape = new PptShape();
				shape.setShapetype(1);
				// The rectangle covers the whole slide, from the origin to the context's slide
				// width and height.
				shape.setRect(new Rectangle2D.Float(0, 0, context.getSlideWidth(), context.getSlideHeight()));
				shape.getOptions().copyOptions(opts, true);
				shape.isBackground = true;

				// Mapped with no flips and with "top" text anchoring, since the background carries
				// no text.
				Picture drawingPictShape = PptPictureMapper.mapPicture(shape.getShapetype(), shape.getRect(),
						shape.getOptions(), false, false, true, "top", false, context);
				shape.setPicture(drawingPictShape);

				// add to shapes
				objects.add(shape);
			}
		}
	}

	/**
	 * A method which parses shapes and adds them to the object list
	 * 
	 * @param parent
	 *            - parent template
	 * @param drawingContainer
	 *            - record containing shapes data
	 * @param context
	 *            - Conversion context
	 */
	private void parseShapes(PptSlideTemplate parent, DrawingContainer drawingContainer, PptContext context) {
		// Only the first GroupContainer of the drawing is walked; each child is either a nested
		// group or a single shape container.
		GroupContainer groupContainer = drawingContainer.FirstChildWithType(GroupContainer.class);
		if (groupContainer == null) {
			return;
		}
		// Iterate through each of the shapes.
		for (int i = 0; i < groupContainer.Children.size(); i++) {
			if (Thread.currentThread().isInterrupted()) {
				throw new EngineAbortException();
			}
			boolean isWordArt = false;

			// Its possible that this group has other group's
			if (groupContainer.Children.get(i) instanceof GroupContainer) {
				if (!PptTable.groupIsTable((GroupContainer) groupContainer.Children.get(i))) {
					Picture posGroup = PptGroup.ParseGroup((GroupContainer) groupContainer.Children.get(i), context);
					PptShape groupShape = new PptShape();
					groupShape.setPicture(posGroup);
					GraphicObjectProperties goProps = posGroup.getProps();
					// The group's rectangle is taken from the position and size that PptGroup
					// computed for the picture.
					groupShape.setRect(new Rectangle2D.Float(goProps.getLeft(), goProps.getTop(), goProps.getWidth(),
							goProps.getHeight()));
					if (groupShape != null && groupShape.getRect() != null)
						objects.add(groupShape);
				}
			} else {
				// Cast up into shape container
				ShapeContainer shapeContainer = (ShapeContainer) groupContainer.Children.get(i);

				if (shapeContainer != null) {

					if (WordArtMapper.isWordArt(shapeContainer))
						isWordArt = true;

					// retrieve the shape properties record
					Shape shape = shapeContainer.FirstChildWithType(Shape.class);
					if (shape != null) {
						// Three cases: no shape type but a nonzero instance and no option 326 goes
						// to writePrsistGeom, no shape type otherwise is only logged and dropped,
						// and a known shape type is mapped in full below.
						if (shape.shapeType == null && shape.Instance != 0
								&& !shapeContainer.FirstChildWithType(ShapeOptions.class).OptionsByID
										.containsKey(new Integer(326))) {
							// preset geometry given only by the shape instance
							writePrsistGeom(shape, shapeContainer.FirstChildWithType(ShapeOptions.class),
									objects, context);

						} else if (shape.shapeType == null) {
							// might be an unparsed object
							context.debug("free drawind or curve");
						}

						else {
							PptShape pptshape = new PptShape();

							// place holder?
							ClientData clientData = shapeContainer.FirstChildWithType(ClientData.class);
							if (clientData != null) {
								PptPlaceholder placeholder = new PptPlaceholder(clientData, context);
								pptshape.setPhId(placeholder.getPhId());
								pptshape.setPhType(placeholder.getPhType());
								pptshape.setPhSize(placeholder.getPhSize());
								// The placeholder type selects the parent shape, with one level of
								// fallback types when there is no exact match.
								PptShape parentRect = getParentPlaceHolderShape(pptshape.getPhType(), parent, false);
								if (parentRect != null) {
									pptshape.setRect(parentRect.getRect());
									// take over the options of the parent placeholder
									pptshape.getOptions().copyOptions(parentRect.getOptions(), true);
								}
							}

							// get the shapeoptions record which is a child of this shape container
							ShapeOptions surfaceOpts = shapeContainer
									.FirstChildWithType(ShapeOptions.class);
							// The shape's own options are copied after the parent placeholder's,
							// so they are applied last.
							if (surfaceOpts != null) {
								// load the options
								PptShapeOptions options = new PptShapeOptions(surfaceOpts, context);
								// add them
								pptshape.getOptions().copyOptions(options, true);
							}
							// get the clientAnchor from the shapeContainer tree
							ClientAnchor anchor = shapeContainer.FirstChildWithType(ClientAnchor.class);
							if (anchor != null) {
								// convert master units (576 per inch) into points
								float ptsOffsetX = anchor.getLeft() * 72 / 576;
								float ptsOffsetY = anchor.getTop() * 72 / 576;
								float ptsOffsetExtX = (anchor.getRight() - anchor.getLeft()) * 72 / 576;
								float ptsOffsetExtY = (anchor.getBottom() - anchor.getTop()) * 72 / 576;

								pptshape.setRect(new Rectangle2D.Float(ptsOffsetX, ptsOffsetY, ptsOffsetExtX,
										ptsOffsetExtY));
							}

							pptshape.setShapetype(shape.shapeType.TypeCode);

							String anchorType = "top";
							// Text anchor values 0 to 2 and 3 to 5 map pairwise to top, middle and
							// bottom; any other value keeps the default "top".
							switch (pptshape.getOptions().getTextAnchor()) {
							case 0:
							case 3:
								anchorType = "top";
								break;
							case 1:
							case 4:
								anchorType = "middle";
								break;
							case 2:
							case 5:
								anchorType = "bottom";
								break;
							}
							boolean noTextWrap = false;
							// A text wrap option of 0 turns wrapping off in the mapped picture.
							if (pptshape.getOptions().getTextWrap() == 0)
								noTextWrap = true;
							if (isWordArt) {
								pptshape.getOptions().getFillProperties().setFilled(0);
							}
							StrokeProperties stroke = pptshape.getOptions().getStrokeProperties();
							// A shape marked as stroked but with no stroke colour is switched to
							// unstroked before mapping.
							if (stroke != null && stroke.isStroked() && stroke.getStrokeColor() == null)
								stroke.setStroked(0);
							Picture drawingPictShape = PptPictureMapper.mapPicture(pptshape.getShapetype(),
									pptshape.getRect(), pptshape.getOptions(), shape.fFlipH, shape.fFlipV, true,
									anchorType, noTextWrap, context);
							pptshape.setPicture(drawingPictShape);

							// see if there is anything to be added to the text area
							ClientTextbox clientTextBoxTmpl = shapeContainer
									.FirstChildWithType(ClientTextbox.class);
							// Text from the client text box is attached on slides and for
							// non-placeholder shapes, so placeholders of masters get no paragraphs
							// here.
							if (clientTextBoxTmpl != null
									&& (this.type == PptSlideTemplate.TYPE_SLIDE || pptshape.getPhType() == 0)) {
								PptClientTextBox clientTextBox = new PptClientTextBox(clientTextBoxTmpl, context);
								ArrayList paras = clientTextBox.getParagraphs();
								if (paras != null && paras.size() > 0) {
									pptshape.setParagraphs(paras);
								}
							}
							// Add wordArt
							if (isWordArt) {
								WordArtMapper shapeTextbox = new WordArtMapper(shapeContainer);
								ArrayList paras = shapeTextbox.AddContentToTextBoxPPt(pptshape.getPicture(),
										context.getRenderingContext());
								if (paras != null && paras.size() > 0) {
									pptshape.setParagraphs(paras);
								}
							}

							// Shapes that ended up with no rectangle, because they had no anchor
							// and no matching parent placeholder, are not added.
							if (pptshape.getRect() != null)
								objects.add(pptshape);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds connector shapes for a shape that only has an instance number: the instance is turned
	 * into a preset name, and only "curvedConnector3" and "bentConnector3" add an object to the
	 * list.
	 */
	private void writePrsistGeom(Shape shape, ShapeOptions shapeOptions, ArrayList objects, PptContext context) {
		if (shape == null) {
			return;
		}
		String prst = PptUtil.getPrstForShape((int) shape.Instance);
		Picture picture = null;
		com.renririx.ooxml.vml.Shape shape1 = null;
		// Builds a VML shape from the connector type properties, sets its size from the anchor,
		// generates its path commands and wraps it in a picture placed at the anchor rectangle.
		if (prst.equals("curvedConnector3")) {
			picture = null;
			shape1 = null;
			BentConnectorShapeTypeProperties con = new BentConnectorShapeTypeProperties();

			shape1 = new com.renririx.ooxml.vml.Shape();

			shape1.setStrokeProperties(new StrokeProperties());
			shape1.setFillProperties(new FillProperties());
			shape1.setStyleProperties(new StyleProperties());
			shape1.setTextBoxProperties(new TextBoxProperties());

			shape1.copyProperties(con, true);
			// A 21600 by 21600 coordinate space with a single adjust value of 10800 puts the
			// connector's bend at the midpoint, half of 21600.
			shape1.setCoordSizeWidth(21600);
			shape1.setCoordSizeHeight(21600);
			shape1.setCoordPositions(true);

			shape1.addAdjValues("10800");

			StyleProperties style = shape1.getStyleProperties();

			// The anchor is read from the ShapeContainer that encloses the shape record, because
			// only the Shape record is passed in.
			ShapeContainer container1 = shape.FirstAncestorWithType(ShapeContainer.class);
			ClientAnchor anchor = container1.FirstChildWithType(ClientAnchor.class);
			int width = anchor.getRight() * 72 / 576 - anchor.getLeft() * 72 / 576;
			int height = anchor.getBottom() * 72 / 576 - anchor.getTop() * 72 / 576;

			style.setWidth(width);
			style.setHeight(height);

			// A weight of -1 means no weight was set, so a default of 0.75 is used before the path
			// is generated.
			if (shape1.getStrokeProperties().getWeight() == -1) {
				shape1.getStrokeProperties().setWeight((float) (0.75));
			}

			shape1.generateCommandList();

			picture = new Picture(context);
			picture.setContent(shape1);

			picture.createPictProps(shape1.getStyleProperties());

			PptShape pptshape = new PptShape();

			// The rectangle uses the same integer master-unit-to-point conversion as the width and
			// height above, so both agree.
			pptshape.setRect(
					new Rectangle2D.Float(anchor.getLeft() * 72 / 576, anchor.getTop() * 72 / 576,
							anchor.getRight() * 72 / 576 - anchor.getLeft() * 72 / 576,
							anchor.getBottom() * 72 / 576 - anchor.getTop() * 72 / 576));

			PptShapeOptions pptShapeOptions = new PptShapeOptions(shapeOptions, context);
			pptshape.setPicture(picture);

			objects.add(pptshape);
		}
		if (prst.equals("bentConnector3")) {
			picture = null;
			shape1 = null;
			ElbowConnectorShapeTypeProperties conn = new ElbowConnectorShapeTypeProperties();

			shape1 = new com.renririx.ooxml.vml.Shape();

			shape1.setStrokeProperties(new StrokeProperties());
			shape1.setFillProperties(new FillProperties());
			shape1.setStyleProperties(new StyleProperties());
			shape1.setTextBoxProperties(new TextBoxProperties());

			shape1.copyProperties(conn, true);
			shape1.setCoordSizeWidth(21600);
			shape1.setCoordSizeHeight(21600);

			shape1.setCoordPositions(true);
			shape1.addAdjValues("10800");

			StyleProperties style = shape1.getStyleProperties();
			ShapeContainer container1 = shape.FirstAncestorWithType(ShapeContainer.class);
			ClientAnchor anchor = container1.FirstChildWithType(ClientAnchor.class);

			int width = anchor.getRight() * 72 / 576 - anchor.getLeft() * 72 / 576;
			int height = anchor.getBottom() * 72 / 576 - anchor.getTop() * 72 / 576;
			style.setWidth(width);
			style.setHeight(height);
			if (shape1.getStrokeProperties().getWeight() == -1) {
				shape1.getStrokeProperties().setWeight((float) (0.75));
			}
			shape1.generateCommandList();

			picture = new Picture(context);
			picture.setContent(shape1);

			picture.createPictProps(shape1.getStyleProperties());

			PptShape pptshape = new PptShape();
			pptshape.setRect(
					new Rectangle2D.Float(anchor.getLeft() * 72 / 576, anchor.getTop() * 72 / 576,
							anchor.getRight() * 72 / 576 - anchor.getLeft() * 72 / 576,
							anchor.getBottom() * 72 / 576 - anchor.getTop() * 72 / 576));

			PptShapeOptions pptShapeOptions = new PptShapeOptions(shapeOptions, context);
			pptshape.setPicture(picture);

			objects.add(pptshape);
		}
		// For a rectangular callout, option 327 (and 328 when present) is converted from the 21600
		// scale to a percentage offset from 50, scaled by 1000: 16200 gives 75% and so 25000,
		// while 5400 gives 25% and so -25000.
		if (prst.length() > 0 && prst.equals("wedgeRectCallout") & shapeOptions.OptionsByID
				.containsKey(new Integer(327))) {
			int adjValue1 = (int) (shapeOptions.OptionsByID
					.get(new Integer(327))).op;
			double value = ((double) adjValue1 / (double) 21600) * 100;
			if (value >= 50)
				adjValue1 = ((int) (value - 50)) * 1000;
			else
				adjValue1 = ((int) (50 - value)) * -1000;

			if (shapeOptions.OptionsByID.containsKey(new Integer(328))) {
				int adjValue2 = (int) (shapeOptions.OptionsByID
						.get(new Integer(328))).op;
				double value1 = ((double) adjValue2 / (double) 21600) * 100;
				if (value1 >= 50)
					adjValue2 = ((int) (value1 - 50)) * 1000;
				else
					adjValue2 = ((int) (50 - value1)) * -1000;
			}

		}

	}

	/**
	 * A function that iterates through a slide and looks for tables. If it finds any, it converts them into one shape
	 * 
	 * @param drawingContainer
	 *            - List of shapes/groups in a slide
	 * @param context
	 *            - Convertion context
	 */
	private void parseTables(DrawingContainer drawingContainer, PptContext context) {
		// tables are groups nested inside the groups of the drawing
		for (int i = 0; i < drawingContainer.AllChildrenWithType(GroupContainer.class).size(); i++) {
			GroupContainer groupContOriginal = drawingContainer.AllChildrenWithType(
					GroupContainer.class).get(i);
			for (int c = 0; c < groupContOriginal.AllChildrenWithType(GroupContainer.class).size(); c++) {
				GroupContainer groupContainer = groupContOriginal.AllChildrenWithType(
						GroupContainer.class).get(c);
				// run a method that checks if this group is indeed what we think it is
				if (PptTable.groupIsTable(groupContainer)) {
					PptTable pptTable = new PptTable(groupContainer, context);
					if (pptTable.getTable() != null) {
						objects.add(pptTable);
					}
				}
			}
		}
	}

	/**
	 * Get the parent placeholder by looking through the shapes in the template
	 * 
	 * @param phType
	 *            - placeholder type to look for
	 * @param parent
	 *            - Template
	 * @param usedFall
	 *            - true when already searching a fallback type
	 * @return the matching shape of the template, or null
	 */
	private PptShape getParentPlaceHolderShape(int phType, PptSlideTemplate parent, boolean usedFall) {
		// Returns null for a missing parent or for placeholder type 0, because type 0 marks a
		// shape that is not a placeholder.
		if (parent == null)
			return null;
		if (phType == 0)
			return null;
		// search this master for phtype
		for (int i = 0; i < parent.getObjects().size(); i++) {
			PptShape shapeTmpl = (PptShape) parent.getObjects().get(i);
			if (shapeTmpl.getPhType() == phType) {
				return shapeTmpl;
			}
		}
		// if we found nothing try a fallback type
		if (usedFall)
			return null;
		// Example: type 13 with no exact match tries type 1, then type 3; types 14, 16, 3 and 4
		// each have a single fallback, and any other type gets none.
		if (phType == 13) {
			// find something to fall back on
			PptShape shape = getParentPlaceHolderShape(1, parent, true);
			if (shape != null)
				return shape;
			shape = getParentPlaceHolderShape(3, parent, true);
			if (shape != null)
				return shape;
			return null;
		} else if (phType == 15) {
			// find something to fall back on
			PptShape shape = getParentPlaceHolderShape(3, parent, true);
			if (shape != null)
				return shape;
			shape = getParentPlaceHolderShape(1, parent, true);
			if (shape != null)
				return shape;
			return null;
		} else if (phType == 16) {
			// find something to fall back on
			PptShape shape = getParentPlaceHolderShape(4, parent, true);
			if (shape != null)
				return shape;
			return null;
		} else if (phType == 14) {
			// find something to fall back on
			PptShape shape = getParentPlaceHolderShape(2, parent, true);
			if (shape != null)
				return shape;
			return null;
		} else if (phType == 3) {
			PptShape shape = getParentPlaceHolderShape(1, parent, true);
			if (shape != null)
				return shape;
			return null;
		}

		else if (phType == 4) {
			PptShape shape = getParentPlaceHolderShape(2, parent, true);
			if (shape != null)
				return shape;
			return null;
		}
		return null;
	}

	/**
	 * Returns the live list, not a copy, so child templates and callers see and share the same
	 * objects.
	 */
	public ArrayList getObjects() {
		return objects;
	}
}
