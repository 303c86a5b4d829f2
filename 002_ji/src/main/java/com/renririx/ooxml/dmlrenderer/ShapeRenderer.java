/*
 * Draws one DrawingML shape onto a Graphics2D from its ShapeProperties. render turns each geometry
 * path's commands into a GeneralPath, maps it to page space through the shape's transform, and
 * fills each path on its own. It strokes the stroked paths as one joined outline, with optional
 * arrowheads at its two ends. The renderText overloads draw laid-out text inside the shape's text
 * rectangle under the same position, rotation and flip, but without scale. curTransform is shared
 * state rebuilt by setCurrentTransform before each use; renderText and drawPicture restore the
 * Graphics2D transform they change, while render leaves colour, paint and stroke set on it.
 */
package com.renririx.ooxml.dmlrenderer;

import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.layoutengine.ParagraphProcessor;
import com.renririx.ooxml.vmlrenderer.Arrow;
import com.renririx.ooxml.dml.BlipFill;
import com.renririx.ooxml.dml.BodyProperties;
import com.renririx.ooxml.dml.FillStyle;
import com.renririx.ooxml.dml.GradientFill;
import com.renririx.ooxml.dml.LinearGradient;
import com.renririx.ooxml.dml.Paragraph;
import com.renririx.ooxml.dml.PathCommand;
import com.renririx.ooxml.dml.ShapePath;
import com.renririx.ooxml.dml.ShapeProperties;
import com.renririx.ooxml.dml.SolidFill;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.layoutengine.LayoutUtils;
import com.renririx.ooxml.layoutengine.ProcessedStory;
import com.renririx.ooxml.layoutengine.StroyProcessor;

import java.awt.BasicStroke;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ShapeRenderer {

	// ShapeProperties instance
	ShapeProperties spProperties;

	Shape shape;
	
	// current transformation of the shape
	protected AffineTransform curTransform = null;

	private boolean inGroup = false;

	/**
	 * 
	 * @param shapeProperties
	 *            this holds the combined properties of the shape
	 * @throws NullPointerException
	 *            if shapeProperties is null
	 */
	public  ShapeRenderer(ShapeProperties shapeProperties,boolean inGroup)
	{
		// The check runs before any field is set, so a constructed renderer always holds non-null
		// properties.
		if (shapeProperties == null)
			throw new NullPointerException(
					"ShapeRenderer: shapeProperties  is null");
		this.spProperties = shapeProperties;
		this.inGroup=inGroup;
	}

	// builds the position, rotation, flip and scale transform of the shape
	private void setCurrentTransform(boolean translatePos, boolean scale,boolean ignoreTextRotation) {
		
		// Each call replaces curTransform with a fresh transform. AffineTransform applies the last
		// concatenated step to a point first, so path coordinates are scaled, then flipped, then
		// rotated about the box centre, then moved to left/top.
		curTransform = new AffineTransform();

		float startX = spProperties.getLeft();
		float startY = spProperties.getTop();
		float width = spProperties.getWidth();
		float height = spProperties.getHeight();
		
		if(translatePos){
			curTransform.translate(startX, startY);
		}
		// ignoreTextRotation subtracts the text rotation, so text callers keep only the remaining
		// turn of the shape.
		int rotation = spProperties.getRotation();
		if(ignoreTextRotation){
			rotation -= spProperties.getTextRotation(); 
		}
		if (rotation != 0)
			curTransform.rotate(Math.toRadians(rotation), (width/2), (height/2));

		// Flips mirror inside the box rather than about the origin. With width 100, a horizontal
		// flip maps x=10 to -(10-100)=90, which keeps the shape within 0..width before rotation.
		if (spProperties.isFlipHorz() && spProperties.isFlipVert()) {
			curTransform.scale(-1.0, -1.0);
			curTransform.translate(-width, -height);
		} else if (spProperties.isFlipHorz()) {
			curTransform.scale(-1.0, 1.0);
			curTransform.translate(-width, 0);
		} else if (spProperties.isFlipVert()) {
			curTransform.scale(1.0, -1.0);
			curTransform.translate(0, -height);
		}
		
		// Scale is concatenated last, so it acts first, on the raw geometry coordinates.
		// renderText passes false because it scales its text rectangle itself.
		if(scale){
			curTransform.scale(spProperties.getxScaleFactor(), spProperties.getyScaleFactor());
		}
	}

	/**
	 * 
	 * @param graphics
	 *            the Graphics2D of Image in which painting should happen
	 * @param renderingContext
	 *            the context whose logger receives errors raised during
	 *            drawing.
	 * @return error code an integer value indicating the error raised during
	 *         drawing.
	 */
	public int render(Graphics2D graphics, RenderingContext renderingContext) {
		try {
			// Code 2 is the only failure code: missing graphics, geometry or path list and any
			// caught exception all return it, while 0 means the shape was drawn.
			if (graphics == null || spProperties.getShapeGeometry() == null) {
				return 2;
			}

			ArrayList<ShapePath> pathList = spProperties.getShapeGeometry().getPathList();
			if (pathList == null)
				return 2;

			// set the affine transformation for the current shape
			setCurrentTransform(true, true,false);

			// general paths that has appended from path or contour of the shape
			GeneralPath genPath = new GeneralPath();
			// Connect flag for the next append. It is true when the previous non-empty path ended
			// without a close command.
			boolean moveTo = false;


			for(int i=0;i<pathList.size();i++)
			{
				ShapePath sp = pathList.get(i);

				GeneralPath shapePath = new GeneralPath();
				// isClosed is true only when the path's last command was close.
				boolean isClosed = processShapePath(sp, shapePath);

				// A path with no commands has no current point, so it is skipped without fill or
				// stroke and without changing moveTo.
				if(shapePath.getCurrentPoint() != null)
				{
					// Each path is transformed before filling, so fill, stroke and the clip in
					// drawPicture all work in page coordinates.
					shapePath.transform(curTransform);

					if(!sp.getFillType().equals("none"))
					{
						//Fill according to "fillType" property of the Shape Path.
						fill(shapePath, graphics, renderingContext);	
					}

					if(sp.isStroked())
					{
						// With connect true, Path2D.append turns the appended path's first moveTo
						// into a line from the previous end, so an open path runs on into the next
						// stroked one.
						genPath.append(shapePath, moveTo);
					}
					// moveTo updates even for unstroked paths, so their openness decides how the
					// next stroked path joins.
					moveTo = !isClosed;
				}
			}

			// Stroking once after the loop draws a single outline, with arrows at the start of the
			// first stroked path and the end of the last one.
			if (genPath.getCurrentPoint() != null)
				stroke(genPath, graphics);

		} catch (Exception e) {
			renderingContext.getLogger().log(2, e);
			return 2;
		}

		return 0;
	}

	/**
	 * 
	 * @param graphics
	 *            the Graphics of Image
	 * @param context
	 *            the rendering context used for layout and logging.
	 * @param textBody
	 *            the Text Body Object of a shape which has TextBody
	 *            information(including inset)
	 * @param page
	 *            the element page of shape which is needed to position the text
	 *            body towards the page
	 * @return always true.
	 * 
	 */


	public boolean renderText(Graphics2D graphics, RenderingContext context,
			TextBody textBody, Page page) {

		// Missing or empty text is not an error; this method returns true on every path.
		if (textBody == null || textBody.getParagraphs() == null)
			return true;

		ArrayList shapeParagraphs = textBody.getParagraphs();
		if(shapeParagraphs.size() == 0)
			return true;
		
		// The shape's paragraphs are wrapped in a Story so the StroyProcessor can lay them out.
		Story story = new Story();
		for(int i=0;i<shapeParagraphs.size();i++)
			story.add((Paragraph)shapeParagraphs.get(i));

		Rectangle2D.Float textRect = null;
		// The geometry's text rectangle is cloned because the scaling and inset steps below edit
		// it in place. Without one, the whole shape box from 0,0 is used.
		if(this.spProperties.getShapeGeometry() != null && 
				this.spProperties.getShapeGeometry().getTextRect() != null)
			textRect = (Rectangle2D.Float)this.spProperties.getShapeGeometry().getTextRect().clone();
		else
			textRect = new Rectangle2D.Float(0,0,this.spProperties.getWidth(),this.spProperties.getHeight());
		
			// Scaling here stands in for the transform's scale step, which this method turns off.
			// An x factor of 2 turns a rect at x=5, width 40 into x=10, width 80.
			if(this.spProperties.getxScaleFactor() != 1){
				textRect.x *= this.spProperties.getxScaleFactor();
				textRect.width *= this.spProperties.getxScaleFactor();
			}

			if(this.spProperties.getyScaleFactor() != 1){
				textRect.y *= this.spProperties.getyScaleFactor();
				textRect.height *= this.spProperties.getyScaleFactor();
			}

		BodyProperties bodyProps = textBody.getBodyProperties();
		if(bodyProps != null){
			
			// Insets shrink the rect on each side after scaling, so the insets themselves are not
			// scaled.
			textRect.x += bodyProps.getLeftInset();
			textRect.y += bodyProps.getTopInset();
			textRect.width -= bodyProps.getLeftInset()+bodyProps.getRightInset();
			textRect.height -= bodyProps.getTopInset()+bodyProps.getBottomInset();
			
			float width = 0;
			int align = -1;
			// Without wrapping, the rect is narrowed to the widest laid-out line and placed by one
			// alignment for all paragraphs.
			if(!bodyProps.IsWrap()){
				//calculat max width of lines
				width = LayoutUtils.getMaxLineWidth(story, context);
				
				BlockContent bc; 
				ParagraphProperties pp;
				for(int i=0; i<story.getContent().size(); i++){	 
					bc = story.getContent().get(i);

					if(bc.getType() == BlockContent.TYPE_PARAGRAPH)	{
						pp = ((Paragraph)bc.getContent()).getProps();

						if(pp != null)
						{
							//get alignment of the first paragraph and apply for the all paragraphs
							if(align == -1){
								// align stays -1 until the first paragraph with properties. That
								// paragraph fixes the horizontal offset, and later ones are forced
								// to its alignment. With a rect width of 200 and a widest line of
								// 80, centre adds 60 to x and right adds 120.
								align = pp.getAlign();
								if(align == 1)//center
									textRect.x += textRect.width/2.0f - width /2.0f;
								else if(align == 2)//right
									textRect.x += textRect.width - width;
								
								// Math.ceil keeps the width at or above the widest line; for
								// example, 80.3 becomes 81.
								textRect.width = (float)Math.ceil(width);
							}
							else{
								pp.setAlign(align);
							}

							// Indents are zeroed on every paragraph with properties, so lines
							// start at the narrowed rect's left edge.
							pp.setIndentationLeft(0);
							pp.setIndentationFirstLine(0);
							pp.setHanging(0);

						}				

					}
				}
			}
		}		

		// The caller's transform is saved here and restored on both return paths below.
		AffineTransform afterTransform = graphics.getTransform();
	
		// Position, rotation minus text rotation, and flips apply, but scale is off because
		// textRect is already scaled.
		setCurrentTransform(true, false,true);	
		graphics.transform(this.curTransform);

		// Layout runs in the shape's local space, using the page's drawing surface, number and
		// inner height.
		StroyProcessor stroyProcessor = new StroyProcessor(story, LayoutUtils.inflateRect(textRect, 0.0001f), page.getDrawingSurface(),
				ParagraphProcessor.MODE_BODY, page.getNum(), page.getDrawingSurface().getInnerRect().height, context);

		ProcessedStory processedStory = stroyProcessor.process();
		
		// Nothing laid out means nothing to draw, but the transform is still restored before
		// returning.
		if(processedStory.getProcessedBlockContents() == null || processedStory.getProcessedBlockContents().size() == 0) {
			graphics.setTransform(afterTransform);
			return true;
		}
		
		
		float textHeight = processedStory.getHeight();
		float textStartX = processedStory.getStartX();
		// Vertical placement starts at the rect top, while the horizontal start comes from the
		// processed story.
		float textStartY = textRect.y;
		
		
		
		// vAlign 1 centres and 2 bottom-aligns: a rect height of 100 and a text height of 40 give
		// offsets of 30 and 60. Math.abs means text taller than the rect is pushed down too; a
		// height of 140 gives 20 when centred.
		if(bodyProps != null && bodyProps.getvAlign() == 1){
			textStartY += Math.abs(textRect.height - textHeight)/2;
		}
		else if(bodyProps != null && bodyProps.getvAlign() == 2){
			textStartY += Math.abs(textRect.height - textHeight);
		}

		 
		// Elements come back placed at the computed start, and each renders itself under the shape
		// transform.
		ArrayList<Element> elements = processedStory.getStoryElements(textStartY,textStartX);
		for(int i=0; i<elements.size(); i++){
			elements.get(i).render(graphics, context, page);
		}

		graphics.setTransform(afterTransform);

		return true;
	}

	/**
	 * Draws elements already laid out elsewhere under the same text transform as the other
	 * overload. A null or empty list returns true without touching graphics.
	 */
	public boolean renderText(Graphics2D graphics, RenderingContext context, 
			Page page, ArrayList elements) {

		if (elements == null || elements.size()==0)
			return true;

		AffineTransform afterTransform = graphics.getTransform();	

		setCurrentTransform(true, false,true);

		graphics.transform(this.curTransform);

		Element.renderElements(elements, graphics, context, page);

		graphics.setTransform(afterTransform);

		return true;
	}


	/**
	 * Appends one geometry path's commands to path and reports whether its last command was close.
	 * A null path or command list adds nothing and returns false.
	 */
	private boolean processShapePath(ShapePath shapePath, GeneralPath path) {
		if (shapePath == null || shapePath.getPathCommands() == null)
			return false;

		PathCommand pathCommand;
		// cmdStr keeps the last command seen, so an empty command list also returns false.
		String cmdStr = "";
		for (int i = 0; i < shapePath.getPathCommands().size(); i++) {
			pathCommand = (PathCommand) shapePath.getPathCommands().get(i);

			// retrieve the command string from PathCommand
			cmdStr = pathCommand.getType();

			// retrieve the parameters from pathCommand
			float[] params = pathCommand.getParameters();

			// Commands are matched by exact type string, and any other type is ignored. For cubic,
			// params holds two control points then the end; for quad, one control point then the
			// end.
			if (cmdStr.equals("moveTo")) // moveTo
				path.moveTo(params[0], params[1]);
			else if (cmdStr.equals("lnTo")) // LineTo
				path.lineTo(params[0], params[1]);
			else if (cmdStr.equals("cubicBezTo")) // curveTo
				path.curveTo(params[0], params[1], params[2], params[3],
						params[4], params[5]);
			else if (cmdStr.equals("quadBezTo")) // quadTo
				path.quadTo(params[0], params[1], params[2], params[3]);
			else if (cmdStr.equals("arcTo")) { // arcTo
				// center of the ellipse, derived from the current point of
				// the path and the start angle of the arc
				float startAngle = (float) path.getCurrentPoint().getX()
						- (params[0] * (float) Math.cos(Math
								.toRadians(params[2])));
				// startAngle holds the ellipse centre's x and endAngle its y. params[0] and
				// params[1] are the x and y radii, and params[2] and params[3] are start and sweep
				// in degrees.
				float endAngle = (float) path.getCurrentPoint().getY()
						- (params[1] * (float) Math.sin(Math
								.toRadians(params[2])));
				// x, y is the bounding box corner. From current point (100,50) with radii 50 and
				// 25 and a start of 0, the centre is (50,50) and the box is (0,25,100,50).
				float x = startAngle - params[0];
				float y = endAngle - params[1];
				// Angles are negated because Arc2D counts them counter-clockwise. % 360 runs after
				// negation, so a start of 450 becomes -90. Appending with connect true joins the
				// arc to the current point.
				path.append(new Arc2D.Double(x, y, params[0] * 2,
						params[1] * 2, -1 * params[2] % 360,
						-1 * params[3] % 360, Arc2D.OPEN), true);

			} else if (cmdStr.equals("close")) {
				path.closePath();
			}
		}

		return cmdStr.equals("close");
	}

	/**
	 * Fills one already transformed path from the shape's fill style.
	 */
	private void fill(GeneralPath shapePath, Graphics2D g, RenderingContext renderingContext) {

		if(g == null || renderingContext == null)
			return;

		FillStyle fill = spProperties.getFillStyle();
		if (fill == null)
			return;

		int fillType = fill.getFillType();
		if (fillType == FillStyle.FILL_TYPE_NONE || !fill.isFilled())
			return;

		// Picture fills return early, since drawPicture clips to the path and draws the image
		// itself instead of calling g.fill.
		if (fillType == FillStyle.FILL_TYPE_PICTURE) {
			drawPicture(g, shapePath, renderingContext);
			return;
		}
		// The solid colour or gradient paint is set on g and stays there after filling.
		if (fillType == FillStyle.FILL_TYPE_SOLID) {
			SolidFill sf = (SolidFill) fill;
			g.setColor(sf.getFillColor());
		} else if (fillType == FillStyle.FILL_TYPE_GRADIENT) {
			setGradientPaint(g, (GradientFill) fill);
		}
		g.fill(shapePath);
	}

	private void setGradientPaint(Graphics2D g, GradientFill fill) {
		// Gradient type 1 is drawn as linear; every other type falls back to a single diagonal
		// gradient.
		if (fill.getGradientType() == 1)
			setLinearGradient(g, fill);
		else
			setPathGradient(g, fill);
	}

	private void setLinearGradient(Graphics2D g, GradientFill fill) {

		// At least two stops are needed. Only the first and last stop colours are used, so middle
		// stops do not appear.
		ArrayList gradientStopList = fill.getGradientStopList();
		if (gradientStopList == null || gradientStopList.size() < 2)
			return;

		// With no LinearGradient shade, the angle stays 0, giving a left-to-right gradient.
		float angle = 0;
		if (((LinearGradient) fill.getGradientShade()) != null)
			angle = ((LinearGradient) fill.getGradientShade()).getAngle();

		// The angle is snapped to 45-degree bands, each mapped to start and end points on the
		// shape box in page coordinates. 0-45 runs left to right along the top, 90-135 top to
		// bottom, 180-225 right to left, and 270-315 bottom to top; the bands between use
		// diagonals. The final false makes the paint acyclic, so the end colours hold beyond the
		// two points.
		if (angle >= 0 && angle < 45)
			g.setPaint(new GradientPaint(spProperties.getLeft(), spProperties
					.getTop(),
					((GradientFill.GradientStop) gradientStopList.get(0)).fill
							.getFillColor(),
							spProperties.getLeft() + spProperties.getWidth(),
					spProperties.getTop(),
					((GradientFill.GradientStop) gradientStopList
							.get(gradientStopList.size() - 1)).fill
							.getFillColor(), false));
		else if (angle >= 45 && angle < 90)
			g
					.setPaint(new GradientPaint(spProperties.getLeft(),
							spProperties.getTop(),
							((GradientFill.GradientStop) gradientStopList
									.get(0)).fill.getFillColor(),
							spProperties.getLeft() + spProperties.getWidth(),
							spProperties.getTop() + spProperties.getHeight(),
							((GradientFill.GradientStop) gradientStopList
									.get(gradientStopList.size() - 1)).fill
									.getFillColor(), false));
		else if (angle >= 90 && angle < 135)
			g.setPaint(new GradientPaint(spProperties.getLeft(), spProperties
					.getTop(),
					((GradientFill.GradientStop) gradientStopList.get(0)).fill
							.getFillColor(),
					spProperties.getLeft(),
					spProperties.getTop() + spProperties.getHeight(),
					((GradientFill.GradientStop) gradientStopList
							.get(gradientStopList.size() - 1)).fill
							.getFillColor(), false));
		else if (angle >= 135 && angle < 180)
			g
					.setPaint(new GradientPaint(
							spProperties.getLeft() + spProperties.getWidth(),
							spProperties.getTop(),
							((GradientFill.GradientStop) gradientStopList
									.get(0)).fill.getFillColor(),
							spProperties.getLeft(),
							spProperties.getTop() + spProperties.getHeight(),
							((GradientFill.GradientStop) gradientStopList
									.get(gradientStopList.size() - 1)).fill
									.getFillColor(), false));

		else if (angle >= 180 && angle < 225)
			g
					.setPaint(new GradientPaint(
							spProperties.getLeft() + spProperties.getWidth(),
							spProperties.getTop(),
							((GradientFill.GradientStop) gradientStopList
									.get(0)).fill.getFillColor(),
							spProperties.getLeft(),
							spProperties.getTop(),
							((GradientFill.GradientStop) gradientStopList
									.get(gradientStopList.size() - 1)).fill
									.getFillColor(), false));
		else if (angle >= 225 && angle < 270)
			g.setPaint(new GradientPaint(spProperties.getLeft()
					+ spProperties.getWidth(), spProperties.getTop()
					+ spProperties.getHeight(),
					((GradientFill.GradientStop) gradientStopList.get(0)).fill
							.getFillColor(), spProperties.getLeft(),
					spProperties.getTop(),
					((GradientFill.GradientStop) gradientStopList
							.get(gradientStopList.size() - 1)).fill
							.getFillColor(), false));
		else if (angle >= 270 && angle < 315)
			g.setPaint(new GradientPaint(spProperties.getLeft(), spProperties
					.getTop()
					+ spProperties.getHeight(),
					((GradientFill.GradientStop) gradientStopList.get(0)).fill
							.getFillColor(), spProperties.getLeft(),
					spProperties.getTop(),
					((GradientFill.GradientStop) gradientStopList
							.get(gradientStopList.size() - 1)).fill
							.getFillColor(), false));
		else if (angle >= 315)
			g.setPaint(new GradientPaint(spProperties.getLeft(), spProperties
					.getTop()
					+ spProperties.getHeight(),
					((GradientFill.GradientStop) gradientStopList.get(0)).fill
							.getFillColor(), spProperties.getLeft()
							+ spProperties.getWidth(), spProperties.getTop(),
					((GradientFill.GradientStop) gradientStopList
							.get(gradientStopList.size() - 1)).fill
							.getFillColor(), false));
	}

	private void setPathGradient(Graphics2D g, GradientFill fill) {
		ArrayList gradientStopList = fill.getGradientStopList();
		if (gradientStopList == null || gradientStopList.size() < 2)
			return;

		// The first stop colour runs to the last along the box diagonal from top-left to
		// bottom-right.
		g
				.setPaint(new GradientPaint(spProperties.getLeft(),
						spProperties.getTop(),
						((GradientFill.GradientStop) gradientStopList.get(0)).fill
								.getFillColor(), spProperties.getLeft()
								+ spProperties.getWidth(), spProperties
								.getTop()
								+ spProperties.getHeight(),
						((GradientFill.GradientStop) gradientStopList
								.get(gradientStopList.size() - 1)).fill
								.getFillColor(), false));
	}

	private void stroke(GeneralPath shapePath, Graphics2D g) {
		if (g == null)
			return;

		// not stroked
		if (!spProperties.isStroked() || spProperties.getStrokeColor() == null)
			return;

		g.setColor(spProperties.getStrokeColor());
		// A dash phase of 0 starts the dash pattern at the beginning of the path.
		g.setStroke(new BasicStroke(spProperties.getLineWidth(),
				getEndCap(spProperties.getLineEndCap()),
				getLineJoin(spProperties.getLineJoin()), spProperties
						.getMilterLimit(), spProperties.getDashPattern(), 0.0f));
		// Arrows are drawn after the line so they sit on top of it. Arrow type 0 means none; 5, 3
		// and 4 pick open, diamond and oval heads, and any other non-zero value gives a solid one.
		g.draw(shapePath);

		// draw arrows
		// StartArrow
		if (spProperties.getStartArrow() != 0)
			drawStartArrow(g, shapePath);
		// EndArrow
		if (spProperties.getEndArrow() != 0)
			drawEndArrow(g, shapePath);
	}

	/**
	 * Null or unknown values fall back to round joins.
	 */
	private int getLineJoin(String lineJoinStr) {
		if (lineJoinStr == null)
			return BasicStroke.JOIN_ROUND;

		if (lineJoinStr.equals("round"))
			return BasicStroke.JOIN_ROUND;
		if (lineJoinStr.equals("bevel"))
			return BasicStroke.JOIN_BEVEL;
		if (lineJoinStr.equals("miter"))
			return BasicStroke.JOIN_MITER;

		return BasicStroke.JOIN_ROUND;
	}

	/**
	 * Maps flat, rnd and sq to butt, round and square caps; null or unknown values give square
	 * caps.
	 */
	private int getEndCap(String capStr)
	{
		if (capStr == null)
			return BasicStroke.CAP_SQUARE;

		if (capStr.equals("flat"))
			return BasicStroke.CAP_BUTT;
		if (capStr.equals("rnd"))
			return BasicStroke.CAP_ROUND;
		if (capStr.equals("sq"))
			return BasicStroke.CAP_SQUARE;

		return BasicStroke.CAP_SQUARE;
	}

	private void drawStartArrow(Graphics2D g, GeneralPath path) {
		// p is the first point of the path. p2 is the first point of the next segment, either the
		// line end or the first control point, and it sets the arrow direction.
		PathIterator pi = path.getPathIterator(null);
		float seg[] = new float[6];
		pi.currentSegment(seg);
		Point2D.Float p = new Point2D.Float(seg[0], seg[1]);
		pi.next();
		pi.currentSegment(seg);
		Point2D.Float p2 = new Point2D.Float(seg[0], seg[1]);
		// The adjustments turn the atan slope into the direction from p2 towards p. With p=(0,0),
		// p2=(10,0) gives PI (pointing left), and p2=(0,10) gives -PI/2 (pointing up in y-down
		// space).
		double angle = this.getLineSlope(p, p2);
		if (p2.getX() > p.getX())
			angle = Math.PI + angle;
		else if (p2.getX() == p.getX() && p2.getY() > p.getY())
			angle = -1 * angle;
		float lineWidth=spProperties.getLineWidth();
		if (spProperties.getStartArrow() == 5) {
			Arrow.OPEN.draw(g, lineWidth, spProperties.getStartArrowWidth(),
					spProperties.getStartArrowLength(), p.getX(), p.getY(),
					angle);
		} else if (spProperties.getStartArrow() == 3) {
			Arrow.DIAMOND.draw(g, lineWidth, spProperties.getStartArrowWidth(),
					spProperties.getStartArrowLength(), p.getX(), p.getY(),
					angle);
		} else if (spProperties.getStartArrow() == 4) {
			Arrow.OVAL.draw(g, lineWidth, spProperties.getStartArrowWidth(),
					spProperties.getStartArrowLength(), p.getX(), p.getY(),
					angle);
		} else
			Arrow.SOLID.draw(g, lineWidth, 
					spProperties.getStartArrowWidth(), spProperties
							.getStartArrowLength(), p.getX(), p.getY(), angle);
	}

	private void drawEndArrow(Graphics2D g, GeneralPath path) {
		// p starts as the path end. The loop leaves seg holding the last segment and p2 the end
		// point of the segment before it.
		Point2D.Float p = (Point2D.Float) path.getCurrentPoint();
		PathIterator pi = path.getPathIterator(null);
		float seg[] = new float[6];
		int segType;
		Point2D.Float p2 = null;
		while (true) {
			segType = pi.currentSegment(seg);
			pi.next();
			// Breaking right after next() keeps the last segment's data in seg without copying it
			// into p2.
			if (pi.isDone())
				break;

			// end point of the segment before the last one
			if (segType == 0)
				segType = 1;
			// A moveTo's point sits at index 0,1 like a lineTo, so type 0 is read as 1; a quad
			// ends at 2,3 and a cubic at 4,5.
			p2 = new Point2D.Float(seg[segType * 2 - 2], seg[segType * 2 - 1]);
		}

		// For a final curve, the direction runs from its last control point to its end, which is
		// the curve's tangent there. A final lineTo keeps p2 as the previous segment's end.
		if (segType == 1) {
			p = new Point2D.Float(seg[0], seg[1]);
		} else if (segType == 2) {
			p = new Point2D.Float(seg[2], seg[3]);
			p2 = new Point2D.Float(seg[0], seg[1]);
		} else if (segType == 3) {
			p = new Point2D.Float(seg[4], seg[5]);
			p2 = new Point2D.Float(seg[2], seg[3]);
		}

		double angle = this.getLineSlope(p, p2);
		if (p2.getX() > p.getX())
			angle = Math.PI + angle;
		else if (p2.getX() == p.getX() && p2.getY() > p.getY())
			angle = -1 * angle;

		float lineWidth=spProperties.getLineWidth();
		if (spProperties.getEndArrow() == 5) {
			Arrow.OPEN.draw(g, lineWidth, spProperties.getEndArrowWidth(), spProperties
					.getEndArrowLength(), p.getX(), p.getY(), angle);
		} else if (spProperties.getEndArrow() == 3) {
			Arrow.DIAMOND.draw(g, lineWidth, spProperties.getEndArrowWidth(),
					spProperties.getEndArrowLength(), p.getX(), p.getY(), angle);
		} else if (spProperties.getEndArrow() == 4) {
			Arrow.OVAL.draw(g, lineWidth, spProperties.getEndArrowWidth(), spProperties
					.getEndArrowLength(), p.getX(), p.getY(), angle);
		} else
			Arrow.SOLID.draw(g, lineWidth, spProperties.getEndArrowWidth(),
					spProperties.getEndArrowLength(), p.getX(), p.getY(), angle);

	}

	/**
	 * Returns an angle only within -PI/2..PI/2, so callers fix the half-plane. Equal points give
	 * 0, since the y test comes first.
	 */
	protected double getLineSlope(Point2D.Float a, Point2D.Float b) {
		if (b.getY() == a.getY())
			return 0;
		if (b.getX() == a.getX())
			return Math.PI / 2;
		return Math.atan((b.getY() - a.getY()) / (b.getX() - a.getX()));
	}

	private void drawPicture(Graphics2D g, GeneralPath genPath, RenderingContext renderingContext) {
				
		if(g == null || renderingContext == null)
			return;

		// Clip, Graphics2D transform and curTransform are saved because setCurrentTransform
		// overwrites the field that render still uses for later paths.
		Shape oldClip = g.getClip();
		AffineTransform oldTransform = g.getTransform();
		AffineTransform oldCurTransform = curTransform;


		// The clip is set before g.transform, so the already transformed path clips in page space
		// and is not moved a second time.
		g.setClip(genPath);
		//calculate Transformation for the picture
		setCurrentTransform(true, false,false);
		// The picture is drawn in the shape's local box, positioned, rotated and flipped but not
		// scaled.
		g.transform(curTransform);

		
		Rectangle2D.Float rect = new Rectangle2D.Float(0, 0,
				spProperties.getWidth(), spProperties.getHeight());

		// The blip fill's getRl value and source rectangle go to DrawingRenderer, which draws into
		// rect.
		DrawingRenderer drawingRenderer = new DrawingRenderer(
				((BlipFill) spProperties.getFillStyle()).getRl(), rect,
				((BlipFill) spProperties.getFillStyle()).getSourceRect(),
				renderingContext);
		drawingRenderer.render(g,renderingContext); 
		

		// Restoring all three returns g and curTransform to their state before the call, so the
		// next path in render is transformed as before.
		g.setTransform(oldTransform);
		g.setClip(oldClip);
		curTransform = oldCurTransform;
	}

}
