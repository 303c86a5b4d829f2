/*
 * Parses a shape element into geometry, text transform and text body, then lays out its text and
 * positions the result. parse hands the shape properties to ShapeTemplate, reads the txBox flag
 * and txXfrm, and picks list styles. These come from a matching placeholder on the slide template,
 * or else from the template's numbered text styles. It then applies the style's font reference and
 * builds the TextBody. processTextElements must run after parse: it builds a Story from the
 * paragraphs, derives the text rectangle, can shrink font sizes for auto fit, runs the layout
 * engine and stores the positioned elements. getTextElements maps those elements onto the page
 * with the shape transform.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.common.RenderingContext;
import com.renririx.ooxml.fixedmodel.Element;
import com.renririx.ooxml.fixedmodel.Page;
import com.renririx.ooxml.fixedmodel.TextElement;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.Story;
import com.renririx.ooxml.layoutengine.LayoutUtils;
import com.renririx.ooxml.layoutengine.ParagraphProcessor;
import com.renririx.ooxml.layoutengine.ProcessedStory;
import com.renririx.ooxml.layoutengine.StroyProcessor;
import com.renririx.ooxml.pml.PmlContext;
import com.renririx.ooxml.pml.SlideTemplate;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

public class Shape extends ShapeTemplate implements Comparable<Shape>
{
	private TextBody textBody = null;
	private ArrayList<Element> textElements = null;
	/**
	 * Set only through setFontColor; parse uses a local variable of the same name and passes that
	 * to the text body instead.
	 */
	Color fontColor=null;
	private int zOrderOffset = 0;
	int nodeOrder;
	/**
	 * shapeOrder is the only key compareTo uses; nodeOrder is just stored and returned.
	 */
	int shapeOrder;
	/**
	 * True when cNvSpPr has txBox equal to "1" or "true"; it selects text style level 2 when no
	 * placeholder styles are found.
	 */
	private boolean textBox;	
	
	public Shape(XmlElement shapeXmlElement,Context context, boolean inGroup)
	{
		
		// In a presentation context the relationship manager is taken from the current slide
		// before parse runs.
		if(context.getType()==Context.TYPE_PML)
			rm = ((PmlContext)context).getCurrentSlide().getRelationshipManager();

		parse(shapeXmlElement,context);
		// inGroup is assigned after parse, so it has no effect on parsing; it only changes
		// alignment in processTextElements.
		this.inGroup = inGroup;
		
	}
	

	public Shape(XmlElement shapeXmlElement, Context context, boolean inGrup, RelationshipManager rm)
	{
		this.rm = rm;
		parse(shapeXmlElement,context);
		this.inGroup = inGrup;
		
	}

	
	public Shape()
	{
	}





	public boolean parse(XmlElement node, Context context)
	{
		SlideTemplate slideTemplate = null;
		HashMap<String, String> clrMap = null;
		
		
		if(node == null)
		{
			context.getLogger().log(1,"Shape.java parse(XmlElement, SlideTemplate ):  XmlElement Is Null");
			return false;
		}
		
		if(context.getType()==Context.TYPE_PML)
		{
			slideTemplate = ((PmlContext) context).getCurrentSlide();
			clrMap = slideTemplate.getColorMap();
		}
		 
		XmlElement nonVisualProps = node.getChild(null, "nvSpPr");
		XmlElement shapePropsNode = node.getChild(null, "spPr");

		if(nonVisualProps == null || shapePropsNode == null)
			return false;
		
				
		XmlElement fontRefs = node.getChild(null, "style");
		super.parse(shapePropsNode, nonVisualProps, fontRefs, ShapeProperties.TYPE_SHAPE, context);

		// With no shape properties the shape still counts as parsed, but its text body is never
		// read.
		if(this.shapeProperties == null)
			return true;



		XmlElement nonVisualShapeProperties = node.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "cNvSpPr");
		if(nonVisualShapeProperties != null)
		{	
			if(nonVisualShapeProperties.hasAttribute(null, "txBox"))
			{
				String isTextBoxString = nonVisualShapeProperties.getAttribute(null, "txBox",false);
				if(isTextBoxString.equals("1") || isTextBoxString.equals("true"))
					this.textBox = true;
			}
		}
		
		XmlElement txtXfrm = node.getChild(null, "txXfrm");
		
		if(txtXfrm!= null)
		{
			//get Text rotation
			int txtRotation = txtXfrm.getIntAttribute(null, "rot",0);
			// rot is in 60000ths of a degree and integer division drops the fraction: 5400000
			// gives 90.
			txtRotation /= 60000;
			this.shapeProperties.setTextRotation( txtRotation);
			
			//get Text Offset point
			XmlElement offsetElement = txtXfrm.getChild(null, "off");
			if(offsetElement!= null)
			{
				if(offsetElement.hasAttribute(null, "x"))
				{
					float ptX = offsetElement.getFloatAttribute(null, "x",0f);
					// EMU to points at 12700 EMU per point: 914400 gives 72.
					ptX /= 12700; 
					this.shapeProperties.setTxtLeft(ptX);
				}
				if(offsetElement.hasAttribute(null, "y"))
				{
					float ptY = offsetElement.getFloatAttribute(null, "y",0f);
					ptY /= 12700; 
					this.shapeProperties.setTxtTop(ptY);
				}
			}
			
			//get Text size
			XmlElement textSize = txtXfrm.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "ext");
			if(textSize!= null)
			{
				if(textSize.hasAttribute(null, "cx"))
				{
					float txtWidth = textSize.getFloatAttribute(null, "cx",0f);
					txtWidth /= 12700; 
					this.shapeProperties.setTxtWidth(txtWidth);
				}
				if(textSize.hasAttribute(null, "cy"))
				{
					float txtHeight = textSize.getFloatAttribute(null, "cy",0f);
					txtHeight /= 12700; 
					this.shapeProperties.setTxtHeight(txtHeight);
				}
			}
		
		}
		
		XmlElement textBodyNode = null;
		
		// In WordprocessingML the text body sits under txSp; otherwise it is a direct child of the
		// shape.
		if(context.getType()== Context.TYPE_WML)
		{
			XmlElement txSp = node.getChild(null, "txSp");
			if(txSp != null)
				textBodyNode = txSp.getChild(null, "txBody");		
		}
		else
			textBodyNode = node.getChild(null, "txBody");
			
		
		if(textBodyNode == null)
			return true;
		
		StyleManager listStyles = null;
		BodyProperties bodyProps = null;

		
		// A placeholder (index above 0 or a non-empty type) inherits list styles and body
		// properties from the template shape with the same index and type, if that shape has a
		// text body.
		if(shapeProperties.getPhIdx()>0 || !shapeProperties.getPhType().equals("")  )
		{
			if(slideTemplate.getSlideTemplate()!= null)
			{
				Shape shape = 	(Shape)slideTemplate.getSlideTemplate().getShape(shapeProperties.getPhIdx(), shapeProperties.getPhType());
				if(shape != null && shape.getTextBody() != null)
				{
					listStyles = shape.getTextBody().getListStyles();
					bodyProps = shape.getTextBody().getBodyProperties();
				}
			}
			
		}
		
		// Fallback levels: titles use 1, text boxes 2, date, slide-number, footer and header
		// placeholders 3, other placeholders 2 and plain shapes 3. For example, type "" with index
		// 0 in a non-text-box shape gives 3.
		if(listStyles == null && context.getType()==Context.TYPE_PML)
		{
			if(shapeProperties.getPhType().equals("title") || shapeProperties.getPhType().equals("ctrTitle"))
				listStyles = slideTemplate.getTextStyles(1);
			else
			{
				if(this.textBox)
				{
					listStyles = slideTemplate.getTextStyles(2);
				}
				else if(shapeProperties.getPhType().equals("dt") || shapeProperties.getPhType().equals("sldNum") || shapeProperties.getPhType().equals("ftr") || shapeProperties.getPhType().equals("hdr"))
				{
					listStyles = slideTemplate.getTextStyles(3);
				}
				else if(shapeProperties.getPhIdx() != 0 || !shapeProperties.getPhType().equals("")  )
				{
					listStyles = slideTemplate.getTextStyles(2);
				}
				else
				{
					listStyles = slideTemplate.getTextStyles(3);
				}
				
				
			}
		}
		
		
		String fontName = null;
		Color fontColor =null;
		// A font reference of "major" or "minor" selects the matching theme ASCII font, and a
		// child of fontRef is read as its colour.
		if(fontRefs != null)
		{
			XmlElement fontRef = fontRefs.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "fontRef");
			if(fontRef != null)
			{
				String fontRefID = fontRef.getAttribute(null, "idx",false);
				if(fontRefID.compareToIgnoreCase("major") ==0)
					fontName = context.getThemeManager().getFont("majorAscii");
				else if(fontRefID.compareToIgnoreCase("minor") ==0)
					fontName = context.getThemeManager().getFont("minorAscii");
				
				if(fontRef.hasChildren())
				{
					SolidFill fill = new SolidFill(fontRef, context.getThemeManager(), clrMap);
					fontColor = fill.getFillColor();
				}
			}
		}
		
		// The text body is created with the inherited styles and given the default font before its
		// own XML is parsed.
		textBody =   new TextBody(listStyles, bodyProps, clrMap);
		textBody.setFontStyle(fontName, fontColor);
		textBody.parse(textBodyNode , context);
				
		return true;
	}



	public TextBody getTextBody() {
		return textBody;
	}

	public void setTextBody(TextBody textBody) {
		this.textBody = textBody;
	}
	
	/**
	 * Builds the shape transform from an optional translation to the shape's top-left, a rotation
	 * about the box centre, flips that scale by -1 and translate back by width or height, and
	 * optional scale factors. AffineTransform concatenates, so points go through scale, flip,
	 * rotate, then translate.
	 */
	private AffineTransform getCurrentTransform(boolean all, boolean scale)
	{
		AffineTransform newTransform = new AffineTransform();
	
		if(all)
			newTransform.translate(shapeProperties.getLeft(),shapeProperties.getTop());
		if(shapeProperties.getRotation() != 0)
		{
			newTransform.rotate(Math.toRadians( shapeProperties.getRotation())
					,shapeProperties.getWidth()/2,shapeProperties.getHeight()/2);
		}
	
		if( shapeProperties.isFlipHorz() == true && shapeProperties.isFlipVert() == true )
		{
			newTransform.scale(-1,-1);
			newTransform.translate(-shapeProperties.getWidth(),-shapeProperties.getHeight());
			
		}
		else if( shapeProperties.isFlipHorz() == true )
		{
			newTransform.scale(-1,1);
			newTransform.translate(-shapeProperties.getWidth(),0);
			
		}
		else if( shapeProperties.isFlipVert() == true )
		{
			newTransform.scale(1,-1);
			newTransform.translate(0,-shapeProperties.getHeight());
		}
		
		if(scale)
			newTransform.scale(shapeProperties.getxScaleFactor(), shapeProperties.getyScaleFactor());
		return newTransform;
	}
	
	public void processTextElements( RenderingContext rContext,Page page)
	{
		if(textBody==null || textBody.getParagraphs()== null)
			return;
		
		
		ArrayList paragraphs = textBody.getParagraphs();
		
		if(paragraphs.size()==0)
			return;
		
		Story textStory = new Story();
		
		for(int i=0; i<paragraphs.size();i++)
		{
			Paragraph para = (Paragraph)paragraphs.get(i);
			
			// Grouped shapes in presentation mode force every paragraph's alignment to 0; this
			// changes the paragraph objects held by the text body itself.
			if(this.inGroup && rContext.getMode() == RenderingContext.MODE_PML)
			{
				para.getProps().setAlign(0);
			}
			
			textStory.add((Paragraph)paragraphs.get(i));
		}
		
		Rectangle2D.Float textRect;
		// The geometry's text rectangle is cloned so the scaling below does not alter the
		// geometry; otherwise the full shape box is used.
		if(shapeProperties.getShapeGeometry()  != null && shapeProperties.getShapeGeometry().getTextRect() != null)
			textRect = (Rectangle2D.Float)(shapeProperties.getShapeGeometry().getTextRect() ).clone();
		else
			textRect = new Rectangle2D.Float(0,0,shapeProperties.getWidth(),shapeProperties.getHeight());
		
		if( shapeProperties.getxScaleFactor()!= 1)
		{
			textRect.x *= shapeProperties.getxScaleFactor();
			textRect.width *= shapeProperties.getxScaleFactor();
		}
		
		if( shapeProperties.getyScaleFactor()!= 1)
		{
			textRect.y *= shapeProperties.getyScaleFactor();
			textRect.height *= shapeProperties.getyScaleFactor();
		}
		
		// The rectangle is rotated about half its width and height and replaced by its bounding
		// box: 100×20 at the origin turned 90° becomes x 40, y -40, width 20, height 100.
		if(shapeProperties.getTextRotation()!= 0)
		{
			AffineTransform trans = new AffineTransform();

			float rotation = shapeProperties.getTextRotation();
			float cx = textRect.width /2;
			float cy = textRect.height /2;
			trans.rotate(Math.toRadians(rotation), cx,cy);
			GeneralPath path = new GeneralPath(textRect); 
			path.transform(trans);
			textRect = (Rectangle2D.Float)path.getBounds2D();
		}
		
		
		BodyProperties textBoxproperties = textBody.getBodyProperties();

		if(textBoxproperties != null)
		{
			// The body insets move the origin and shrink the width and height by the sums of the
			// opposite insets.
			textRect.x+= textBoxproperties.getLeftInset();
			textRect.y+= textBoxproperties.getTopInset();
			
			textRect.width-= textBoxproperties.getLeftInset() + textBoxproperties.getRightInset();
			textRect.height-= textBoxproperties.getTopInset() + textBoxproperties.getBottomInset();
			float maxWidth = 0;
			int algn = -1;
			
			if(! textBoxproperties.IsWrap())
			{
				maxWidth = LayoutUtils.getMaxLineWidth(textStory, rContext);
				
				for(int i=0; i<textStory.getContent().size();i++)
				{
					
					BlockContent content = textStory.getContent().get(i);
					if(content.getType() == BlockContent.TYPE_PARAGRAPH)
					{
						ParagraphProperties props = ((Paragraph)content.getContent()).getProps();
						
						if(props == null)
							continue;
						
						if(algn == -1)
						{
							algn = props.getAlign();
							if(algn == 1)
								textRect.x = textRect.x + textRect.width/2 - maxWidth/2;
							else if(algn == 2)
								textRect.x = textRect.width - maxWidth + textRect.x;
							
							textRect.width  = (float)Math.ceil(maxWidth);
						}
						else
							props.setAlign(algn);

						props.setIndentationLeft(0);
						props.setIndentationFirstLine(0);
						props.setHanging(0);
					}
					
				}
			}
		}
		
		//Auto Fit
		if(rContext.getMode() == RenderingContext.MODE_WML && textBoxproperties.getAutoFit() == 2)
		{
			float reductionFactor = 0.95f;

			float textBoxWidth = textRect.width;
			float textBoxHeight = textRect.height;

			double textHeight = LayoutUtils.getTextHeight(this.textBody, textBoxWidth, rContext);
			double lastTextHeight = Double.MAX_VALUE;
			while(textBoxHeight < textHeight && textHeight < lastTextHeight)
			{
				LayoutUtils.reduceFontSize(this.textBody, reductionFactor);
				lastTextHeight = textHeight;
				textHeight = LayoutUtils.getTextHeight(this.textBody, textBoxWidth, rContext);
			}
		}
		
		
		// Layout works in the text rectangle on the page's drawing surface, using the surface's
		// inner height.
		StroyProcessor storyProcessor = new StroyProcessor(  textStory,   LayoutUtils.inflateRect(textRect,1), page.getDrawingSurface(),
				ParagraphProcessor.MODE_DML,  page.getNum(), page.getDrawingSurface().getInnerRect().height  , rContext);
		
		
		ProcessedStory processedStory = storyProcessor.process();
		
		if(processedStory.getProcessedBlockContents() == null || processedStory.getProcessedBlockContents().size()== 0)
			return;
		
		float processedBlocksHeight = processedStory.getHeight();

		
		float xPos = processedStory.getStartX();
		float yPos = textRect.y;
		
		// Grouped shapes force top vertical alignment, and this change stays on the body
		// properties.
		if(this.inGroup)
		{
			textBoxproperties.setvAlign(0);
		}
		
		
		
		// Height 100 with 40 of text moves the text down 30 when centred and 60 when
		// bottom-aligned.
		if(textBoxproperties.getvAlign() == 1) //center
			yPos += (textRect. height - processedBlocksHeight)/2;
		else if(textBoxproperties.getvAlign() == 2) //bottom
			yPos += (textRect. height - processedBlocksHeight);
		
		this.textElements = processedStory.getStoryElements( yPos, xPos);		
	}


	/**
	 * When nothing was processed or all is false, the stored list itself is returned in
	 * shape-local coordinates. Otherwise each element is cloned and its rectangle becomes the
	 * bounding box after translate, rotate and flip, with no scaling.
	 */
	public ArrayList<Element> getTextElements( boolean all, boolean onlyText) {
		if(textElements == null||!all)
			return textElements;

		
		AffineTransform transform = getCurrentTransform(true, false);
		ArrayList<Element> transformedElements =new ArrayList<Element>();
		
		
		for(int i=0;i<this.textElements.size();i++)
		{
			if(onlyText)
			{
				if(! (this.textElements.get(i) instanceof TextElement))
					continue;
			}
			TextElement element = (TextElement)((TextElement)this.textElements.get(i)).clone();
			Rectangle2D.Float rect = element.getRect();
			GeneralPath path = new GeneralPath(rect); 
			path.transform(transform);
			element.setRect((Rectangle2D.Float)path.getBounds2D());
			
			transformedElements.add(element);
		}
		return transformedElements;
	}


	public Color getFontColor() {
		return fontColor;
	}


	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
	}


	public int getZOrderOffset() {
		return zOrderOffset;
	}


	public void setZOrderOffset(int offset) {
		zOrderOffset = offset;
	}


	/**
	 * Orders shapes by ascending shapeOrder alone; nodeOrder and zOrderOffset play no part.
	 */
	public int compareTo(Shape o) {
		
		
		if( this.shapeOrder ==o.getShapeOrder())
			return 0;
		else
		{
			if(this.shapeOrder < o.getShapeOrder())
				return -1;
			else
				return 1;
			
		}

	}


	public int getShapeOrder() {
		return shapeOrder;
	}


	public void setShapeOrder(int shapeOrder) {
		this.shapeOrder = shapeOrder;
	}


	public int getNodeOrder() {
		return nodeOrder;
	}


	public void setNodeOrder(int nodeOrder) {
		this.nodeOrder = nodeOrder;
	}
	
}
