package com.renririx.ooxml.dmlrenderer;

import com.renririx.ooxml.common.J2dObjectState;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.common.ResourceInfo;
import com.renririx.ooxml.dml.BlipFill;
import com.renririx.ooxml.dml.Content;
import com.renririx.ooxml.dml.Drawing;
import com.renririx.ooxml.dml.DrawingProperties;
import com.renririx.ooxml.dml.GraphicFrame;
import com.renririx.ooxml.dml.Group;
import com.renririx.ooxml.dml.ShapeProperties;
import com.renririx.ooxml.dml.ShapeTemplate;
import com.renririx.ooxml.dml.WordGroup;
import com.renririx.ooxml.dml.WordShape;
import com.renririx.ooxml.dml.chart.Chart;
import com.renririx.ooxml.dml.diagram.Diagram;
import com.renririx.ooxml.dmlrenderer.chart.ChartRenderer;
import com.renririx.ooxml.dmlrenderer.diagram.DiagramRenderer;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.flowmodel.CheckBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Element that renders a DML object within its bounds
 */
public class DmlElement extends Element 
{
	/**
	 * DML object types
	 */
	public static final int TYPE_SHAPE = 1;
	/**
	 * Type codes chosen by the caller; render dispatches on them, and -1 (the initial value) or
	 * any code not listed makes render draw nothing.
	 */
	public static final int TYPE_GROUP = 2;
	public static final int TYPE_PICTURE = 3;
	public static final int TYPE_DRAWING = 4;
	public static final int TYPE_GRAPHIC_FRAME = 5;
	public static final int TYPE_CONNECTION_SHAPE = 6;
	public static final int TYPE_CHECKBOX = 7;
	public static final int TYPE_BACKGROUND = 8;
	public static final int TYPE_WORD_SHAPE = 9;
	public static final int TYPE_WORD_GROUP = 10;

	/**
	 * Declared as Object and cast to the concrete DML class in each render method, so a wrong type
	 * code for the object fails with a ClassCastException.
	 */
	private Object object = null;
	private int type = -1;
	private AffineTransform saveAT = null;
	private Paint savePaint = null;
	private Stroke saveStroke = null;
	private Shape saveClip = null;

	/**
	 * The bounds become rect, which the picture, chart, diagram, check box and drawing paths draw
	 * into, and which positions groups in mode 1.
	 */
	public DmlElement (Object obj, int t, Rectangle2D.Float bounds)
	{
		super (bounds);
		object = obj;
		type = t;
	}

	/**
	 * This method is used to render a Dml Object
	 */
	public void render (Graphics2D g2d, RenderingContext context, Page page)
	{
    	if (g2d == null)
    		return;

    	if (context == null)
    		return;

		if (object == null)
			return;

		if (type == -1)
			return;

 		// The return code of each branch is collected but not passed on, since render returns
 		// void.
 		int rc = 0;

 		// Transform, paint, stroke and clip are captured here and put back after the switch, so
 		// whatever a branch changes does not leak to the next element drawn on the same
 		// Graphics2D.
 		saveState (g2d);

 		switch (type)
 		{
			case TYPE_SHAPE:
			case TYPE_BACKGROUND:
			case TYPE_CONNECTION_SHAPE:
				rc = renderShape (g2d, context, page);
				break;

			case TYPE_GROUP:
				rc = renderGroup (g2d, context, page);
				break;

			case TYPE_GRAPHIC_FRAME:
				rc = renderGraphicFrame (g2d, context, page);
				break;

			case TYPE_PICTURE:
				rc = renderPicture (g2d, context);
				break;

            case TYPE_DRAWING:
                rc = renderDrawing (g2d, context, page);
                break;

            case TYPE_WORD_SHAPE:
                rc = renderWordShape (g2d, context, page, (WordShape)object);
                break;

            case TYPE_WORD_GROUP:
                rc = renderWordGroup (g2d, context, page, (WordGroup)object);
                break;

			case TYPE_CHECKBOX:
				rc = renderCheckBox (g2d, context);
				break;

		}

 		restoreState (g2d);
	}

	/**
	 * This method will render a Drawing Element Object
	 */
	private int renderDrawing(Graphics2D g2d, RenderingContext context, Page page)
	{
		Drawing dr = (Drawing)object;
		int rc = 0;

		DrawingProperties props = (DrawingProperties)dr.getProps();

		// A hidden drawing returns 0, the same code as a successful render.
		if (props.isHidden())
			return rc;

		//	render an image
		if (props.getDrawingType() == 1)
		{				
			if (props.getBlipFill() != null && props.getBlipFill().getRl() != null)
			{
				rc = renderStream(props.getBlipFill(), g2d, context);
			}
			else
            {
            	// Report that this object is being displayed as a not-implemented image
            	rc = 4;
            }
		}

		//	render an embedded chart
		else if (props.getDrawingType() == 2)
		{
			Chart chart = props.getChart();
			if (chart != null)
				rc = ChartRenderer.renderChart (g2d, context, chart, rect);
		}
		//	render a word shape
		else if (props.getDrawingType() == 4)
		{
			WordShape shape = props.getWordShape();
			if (shape != null)
			{
				ShapeProperties sp = shape.getShapeProperties();
				// The word shape's stored position is overwritten with this element's bounds, so
				// it is drawn where the drawing was laid out.
				sp.setTop(rect.y);
				sp.setLeft(rect.x);
				// Passing null makes renderWordShape fetch the shape from this Drawing again.
				rc = renderWordShape(g2d,context,page,null);
			}
		}
		//	render a word group
		else if (props.getDrawingType() == 5)
		{
			WordGroup grp = props.getWordGroup();
			if (grp != null)
			{
				ShapeProperties sp = grp.getShapeProperties();
				sp.setTop(rect.y);
				sp.setLeft(rect.x);
				// Passing null makes renderWordGroup fetch the group from this Drawing again.
				rc = renderWordGroup(g2d,context,page,null);
			}
		}

		return rc;
	}

	/**
	 * This method will render a Picture Element Object
	 */
	private int renderPicture(Graphics2D g2d, RenderingContext context)
	{
        int rc = 0;
   		ShapeTemplate st = (ShapeTemplate) object;
        ShapeRenderer shaper = new ShapeRenderer (st.getShapeProperties(), st.isGrouped());
 	   	rc = shaper.render (g2d, context);

		return rc;
	}

    /**
     * This method will render a blip stream using drawImage
     */
    private int renderStream(ResourceInfo rl, Rectangle2D.Float cropRect, Graphics2D g2d, RenderingContext context)
    {
    	int rc = 0;
        DrawingRenderer renderer = new DrawingRenderer(rl, rect, cropRect, context);
        // The decoder may change composite or rendering hints, so the graphics state is saved and
        // restored around the draw.
        J2dObjectState.saveState(g2d);
        rc = renderer.render (g2d,  context);
        J2dObjectState.restoreState(g2d);

        return rc;
    }

    /**
     * This method will render a blip stream using drawImage
     */
    private int renderStream(BlipFill blipFill, Graphics2D g2d, RenderingContext context)
    {
    	int rc = 0;
        DrawingRenderer renderer = new DrawingRenderer(blipFill, rect, context);
        J2dObjectState.saveState(g2d);
        rc = renderer.render (g2d,  context);
        J2dObjectState.restoreState(g2d);

        return rc;
    }

    /**
	 * This method will render a Group Element Object
	 */
    private int renderGroup(Graphics2D g2d, RenderingContext context, Page page)
    {

    	int rc = 0;
    	float scaleX = 1;
    	float scaleY = 1;

		/*
		 * The rectangle describes the group we are trying to render, so we need
		 * to translate to the location of the group.
		 */
    	Group grp = (Group) object;
        // Moves into the group's child coordinate space before any child is drawn, so child
        // positions stay in child units.
        g2d.transform (adjustTransform(grp.getShapeProperties(), true, context));

    	ShapeProperties sp = grp.getShapeProperties();
    	// Scale maps child extents onto the group size, e.g. width 200 with child width 100 gives
    	// 2; a child width or height of 0 keeps the scale at 1 and avoids a division by zero.
    	if (sp.getChildWidth() != 0)
    		scaleX = sp.getWidth() / sp.getChildWidth();

		if (sp.getChildHeight() != 0)
			scaleY = sp.getHeight() / grp.getShapeProperties().getChildHeight();

		ArrayList shapes = grp.getShapes();
 	    for (int i = 0; i < shapes.size(); i++)
 		{
			Content content = (Content)shapes.get (i);
			// Content of type 5 is skipped and never cast to ShapeTemplate.
			if (content.getType() == TYPE_GRAPHIC_FRAME)
                continue;

            ShapeTemplate st = (ShapeTemplate)content.getObject();

			// if shapes is hidden then do not render it
			if (st.isHidden())
				continue;

            sp = st.getShapeProperties();
            // Child properties are changed in place, so the scaling must run only once per group;
            // the flag set after the loop stops a second render from scaling them again.
            if (grp.isAdjustedChildPositions() == false)
            {
            	// Position is scaled around the child origin, e.g. childLeft 10, left 30, scale 2
            	// gives (30-10)*2+10 = 50.
            	sp.setLeft ((sp.getLeft() - grp.getShapeProperties().getChildLeft()) * scaleX + grp.getShapeProperties().getChildLeft());
                sp.setTop ((sp.getTop() - grp.getShapeProperties().getChildTop()) * scaleY + grp.getShapeProperties().getChildTop());
                sp.setWidth (sp.getWidth() * scaleX);
                sp.setHeight (sp.getHeight() * scaleY);
                sp.setxScaleFactor(scaleX);
                sp.setyScaleFactor(scaleY);
			}

 			Rectangle2D.Float cropRect;
			// A child with zero width or height gets the whole group size as its bounds instead of
			// an empty rectangle.
			if (sp.getWidth() == 0 || sp.getHeight() == 0 )
			{
				cropRect = new Rectangle2D.Float((float)0,(float)0,grp.getShapeProperties().getWidth(),grp.getShapeProperties().getHeight());
			}
			else
			{
				cropRect = new Rectangle2D.Float(sp.getLeft(),sp.getTop(),
						sp.getWidth(),sp.getHeight());				
			}
			
			// Each child becomes its own element with its own save and restore, so nested groups
			// recurse through the same dispatch.
			DmlElement p = new DmlElement (content.getObject(), content.getType(), cropRect);
			p.render (g2d, context, page);
		}

        grp.setAdjustedChildPositions (true);
        // Returns to the transform saved in render, undoing the group translation before the outer
        // restore.
        g2d.setTransform (saveAT);

		return rc;
    }

    /**
	 * This method is used to render a Shape Element Object
	 */
    private int renderShape(Graphics2D g2d, RenderingContext context, Page page)
    {
    	ShapeTemplate shape = (ShapeTemplate) object;
    	int rc = 0;

        ShapeRenderer shaper = new ShapeRenderer (shape.getShapeProperties (), shape.isGrouped());
        rc = shaper.render (g2d, context);
        // Property type 1 marks a shape carrying text; text elements are built once on first draw
        // and then reused.
        if (shape.getShapeProperties().getType() == ShapeProperties.TYPE_SHAPE)
        {
      	  com.renririx.ooxml.dml.Shape sh = (com.renririx.ooxml.dml.Shape)shape;
      	  if (sh.getTextElements (false, false) == null)
      		  sh.processTextElements (context, page);
      	  shaper.renderText (g2d, context, page, sh.getTextElements (false, false));
        }

        return rc;
    }

    /**
	 * This method is used to render a Word Shape Element Object
	 */
    private int renderWordShape(Graphics2D g2d, RenderingContext context, Page page, ShapeTemplate shape)
    {
    	if (shape == null)
    		shape = ((DrawingProperties)((Drawing)object).getProps()).getWordShape();
    	int rc = 0;
    	
    	ShapeRenderer shaper = new ShapeRenderer (shape.getShapeProperties (), shape.isGrouped());
        rc = shaper.render (g2d, context);
        if (shape.getShapeProperties().getType() == ShapeProperties.TYPE_SHAPE)
        {
      	  WordShape sh = (WordShape)shape;
      	  // Text is rebuilt on every draw whenever text box contents exist.
      	  if (sh.getTextBoxBlockContents() != null)
      	  {
      		  sh.processTextBoxContents (context, page);
      		  shaper.renderText (g2d, context, page, sh.getElements());
      	  }
        }

        return rc;
    }


    /**
	 * This method is used to render a Word Group Element Object
	 */
    private int renderWordGroup(Graphics2D g2d, RenderingContext context, Page page, WordGroup grp)
    {

    	// The same group scaling logic as renderGroup, applied to a WordGroup; see the notes
    	// there.
    	if (grp == null)
    		grp = ((DrawingProperties)((Drawing)object).getProps()).getWordGroup();

    	int rc = 0;
    	float scaleX = 1;
    	float scaleY = 1;
    	
        g2d.transform (adjustTransform(grp.getShapeProperties(), true, context));

    	ShapeProperties sp = grp.getShapeProperties();
    	if (sp.getChildWidth() != 0)
    		scaleX = sp.getWidth() / sp.getChildWidth();

		if (sp.getChildHeight() != 0)
			scaleY = sp.getHeight() / grp.getShapeProperties().getChildHeight();

		ArrayList shapes = grp.getShapes();
 	    for (int i = 0; i < shapes.size(); i++)
 		{
			Content content = (Content)shapes.get (i);
			// Content of type 5 is skipped, as in renderGroup.
			if (content.getType() == TYPE_GRAPHIC_FRAME)
                continue;

            ShapeTemplate st = (ShapeTemplate)content.getObject();

			// if shapes is hidden then do not render it
			if (st.isHidden())
				continue;

            sp = st.getShapeProperties();
            // Scale the children only on the first render; the flag is set after the loop.
            if (grp.isAdjustedChildPositions() == false)
            {
            	sp.setLeft ((sp.getLeft() - grp.getShapeProperties().getChildLeft()) * scaleX + grp.getShapeProperties().getChildLeft());
                sp.setTop ((sp.getTop() - grp.getShapeProperties().getChildTop()) * scaleY + grp.getShapeProperties().getChildTop());
                sp.setWidth (sp.getWidth() * scaleX);
                sp.setHeight (sp.getHeight() * scaleY);
                sp.setxScaleFactor(scaleX);
                sp.setyScaleFactor(scaleY);
			}

 			Rectangle2D.Float cropRect;
			if (sp.getWidth() == 0 || sp.getHeight() == 0 )
			{
				cropRect = new Rectangle2D.Float((float)0,(float)0,grp.getShapeProperties().getWidth(),grp.getShapeProperties().getHeight());
			}
			else
			{
				cropRect = new Rectangle2D.Float(sp.getLeft(),sp.getTop(),
						sp.getWidth(),sp.getHeight());				
			}
			
			DmlElement p = new DmlElement (content.getObject(), content.getType(), cropRect);
			p.render (g2d, context, page);
		}

        grp.setAdjustedChildPositions (true);
        g2d.setTransform (saveAT);

		return rc;
    }

    /**
     * This method will render a check box
     */
    private int renderCheckBox(Graphics2D g2d, RenderingContext context)
    {
    	CheckBox chkBox = (CheckBox)object;
    	int rc = 0;

        //	fill with Color.LIGHT_GRAY if the shaded option is set
        if (chkBox.isShaded())
        {
        	g2d.setPaint (Color.LIGHT_GRAY);
        	g2d.fill(rect);
        }

        //	set the box color
        Color chkBoxColor = Color.BLACK;
        if (chkBox.getColor() != null)
        	chkBoxColor = chkBox.getColor();  //	get the box color

        g2d.setColor(chkBoxColor);
        g2d.draw(rect);

          // if value of checked property is set to true draw the (X) mark
        if (chkBox.isChecked())
        {
        	// A thin round-capped stroke draws the two diagonals of the box as the check mark.
        	g2d.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND,
        			BasicStroke.JOIN_MITER));
        	g2d.draw(new Line2D.Float((float)(rect.getX() + rect.getWidth()), (float)rect.getY(),
        			(float)rect.getX(),(float)(rect.getY() + rect.getHeight())));
        	g2d.draw(new Line2D.Float((float)rect.getX(), (float)rect.getY(),
        			(float)(rect.getX() + rect.getWidth()),
        			(float)(rect.getY() + rect.getHeight())));
        }

        return rc;
    }

    /**
	 * This method is used to render a Graphic Frame Element Object
	 */
    private int renderGraphicFrame(Graphics2D g2d, RenderingContext context, Page page)
    {
		GraphicFrame gf = (GraphicFrame)object;
		int rc = 0;

		switch (gf.getFrameType())
		{
			case GraphicFrame.TYPE_CHART:	//	chart
				Chart chart = (Chart)gf.getGraphic();
				rc = ChartRenderer.renderChart (g2d, context, chart, rect);
				break;

			case GraphicFrame.TYPE_DIAGRAM:	//	diagram
                // Diagrams are drawn here only when the diagram cache is off; with it on, this
                // frame draws nothing and returns 0.
                if (!context.isUseDiagramCache())
                {
                    Diagram diagram = (Diagram)gf.getGraphic();
                    rc = DiagramRenderer.renderDiagram(g2d, context, diagram, rect, page);
                }
				break;
		}

    	return rc;
    }

    /**
     * This method will adjust a graphic object's transformation
     * from the Group object that is rendering it.
     */
    private AffineTransform adjustTransform (ShapeProperties sp, boolean adjustForChildCoords, RenderingContext context)
    {
    	AffineTransform at = new AffineTransform();

		/*
		 * The rectangle describes the group we are trying to render, so we need
		 * to translate to the location of the group.
		 */
    	if (type == TYPE_GROUP && context.getMode() == RenderingContext.MODE_WML)
    		at.translate(rect.x, rect.y);

    	//	adjust for group coordinates if required
        if (adjustForChildCoords == true)
        	at.translate (sp.getLeft() - sp.getChildLeft(), sp.getTop() - sp.getChildTop());

    	if (sp.getRotation() != 0)
    	{
			if (adjustForChildCoords == true)
        		at.rotate (Math.toRadians (sp.getRotation()), sp.getChildLeft() + sp.getWidth()/2, sp.getChildTop() + sp.getHeight()/2);
       		else
        		at.rotate (Math.toRadians (sp.getRotation()), sp.getLeft() + sp.getWidth()/2, sp.getTop() + sp.getHeight()/2);
    	}

        // adjust the shape's transformation if the flip vertical
        // OR horizontal options are set
        double flipLeft = adjustForChildCoords ? sp.getChildLeft() : sp.getLeft();
        double flipTop = adjustForChildCoords ? sp.getChildTop() : sp.getTop();
        if (sp.isFlipHorz() && sp.isFlipVert())
        {
        	at.scale (-1, -1);
        	// After mirroring, translate by -(width + 2*left), left being the box left in the
        	// current coordinates (the child left in child coordinates), so the box maps back onto
        	// itself, e.g. left 10, width 50: x=10 goes to -10 then to -10+70=60, and x=60 goes to 10.
        	at.translate(-sp.getWidth() - flipLeft * 2, -sp.getHeight() - flipTop * 2);
		}
		else if (sp.isFlipHorz())
		{
       		at.scale (-1, 1);
       		at.translate (-sp.getWidth() - flipLeft * 2, 0);
		}
		else if (sp.isFlipVert())
		{
        	at.scale (1, -1);
        	at.translate(0, -sp.getHeight() - flipTop * 2);
		}

 		return at;
    }

    /**
     * Return the object that was used to create this DML element
     */
    public Object getObject()
    {
		return object;
    }

	private void saveState (Graphics2D g2d)
	{
		// State lives in fields, so one instance must not be rendered at the same time on two
		// contexts.
		saveAT = g2d.getTransform();
		savePaint = g2d.getPaint();
		saveStroke = g2d.getStroke();
		saveClip = g2d.getClip();
	}

	/**
	 * Public so that callers can restore a state captured earlier by render.
	 */
	public void restoreState (Graphics2D g2d)
	{
		g2d.setTransform (saveAT);
		g2d.setPaint (savePaint);
		g2d.setStroke (saveStroke);
		g2d.setClip (saveClip);
	}

    public int getType()
    {
		return type;
    }
}
