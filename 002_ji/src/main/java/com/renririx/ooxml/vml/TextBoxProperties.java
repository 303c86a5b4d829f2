/*
 * Reads the text-box settings of a VML shape element into one mutable holder. It keeps the
 * WordprocessingML block content of the box, the inner margins, the path element's fill, stroke
 * and text-rectangle hints, the fit flags, the vertical anchor and the text direction. The
 * three-argument constructor parses in a fixed order: contents, insets, path properties, the
 * textbox style, then the shape's fit and anchor attributes. Path parsing must follow inset
 * parsing, because an empty textboxrect builds its rectangle from the inset values. The path step
 * also writes into the shape's own fill and stroke properties, so this holder and the shape share
 * state.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.Context;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.wml.StructuredTag;
import com.renririx.ooxml.wml.WmlContext;
import com.renririx.ooxml.wml.WmlParagraph;
import com.renririx.ooxml.wml.WmlTable;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TextBoxProperties 
{
	 /**
	  * Package-private and null unless the three-argument constructor set it; ParsePathProperties
	  * and the anchor fallback dereference it.
	  */
	 Shape shape=null;
	private boolean gradientShapeOk=false;
	private boolean isInset=true;
	/**
	 * Raw inset string; parseTextBoxInset sets it to the default even when no textbox element
	 * exists.
	 */
	private String textBoxInset=null;
	/**
	 * These numeric defaults equal the default inset string's 0.1in and 0.05in at 72 per inch;
	 * they stay in force when there is no textbox element or when an inset part is empty.
	 */
	private double textBoxInsetLeft=7.2;
	private double textBoxInsetTop=3.6;
	private double textBoxInsetRight=7.2;
	private double textBoxInsetBottom=3.6;
	private boolean textBoxFitShapeToText=false;
	private boolean textBoxFitTextToShape=false;
	private String textBoxVTextAnchor="top";
	/**
	 * Stays null unless the path element carries textboxrect or setTextBoxRect is called.
	 */
	private Rectangle2D.Float textBoxRect=null;
	/**
	 * Filled in document order by parseTextBoxContents; paragraphs and tables from inside sdt
	 * wrappers are flattened into the same list.
	 */
	private ArrayList<BlockContent> textBoxBlockContents=new ArrayList<BlockContent>();
	boolean rotateShapeText=false;
	private VMLHelper helper=null;
	Context context=null;
	
	/**
	 * Values for textDirection; parseStyle sets one of these three.
	 */
	public static final int TEXT_DIRECTION_HORZ=1;
	public static final int TEXT_DIRECTION_VERT_TOP_DOWN=2;
	public static final int TEXT_DIRECTION_VERT_BOTTOM_UP=3;

	private int textDirection=TEXT_DIRECTION_HORZ;
	

	public TextBoxProperties()
	{
		
	}
	

	public TextBoxProperties(Context context)
	{
		this.context=context;
	}

	
	/**
	 * The context must be non-null, since it is logged to at once, and for content parsing it must
	 * be a WmlContext.
	 */
	public TextBoxProperties(XmlElement shapeElmt, Shape shape, Context context)
	{
		this.shape = shape;
		helper =new VMLHelper(context);
		this.context=context;
		context.getLogger().log(1, "Start parsing text box properties for "+shapeElmt.getLocalName());
	
		// May be null; the three parse steps that receive it each tolerate a null element.
		XmlElement textBoxElmt=shapeElmt.getChild((String)null, "textbox");
		
		parseTextBoxContents(textBoxElmt);
		parseTextBoxInset(textBoxElmt);
		ParsePathProperties(shapeElmt);
		
		// Runs after the other parses; parseStyle always resets textDirection, so the direction
		// depends only on this style string.
		if (textBoxElmt != null && textBoxElmt.hasAttribute((String)null,"style")) 
		{
			String stylePropVal=textBoxElmt.getAttribute((String)null,"style",false);
			parseStyle(stylePropVal);
		}
		
		// When the attribute is absent the flag keeps its earlier value, false on a fresh object.
		if(shapeElmt.hasAttribute((String)null,"mso-fit-shape-to-text"))
			textBoxFitShapeToText=parseVmlBoolean(shapeElmt.getAttribute((String)null,"mso-fit-shape-to-text",false));
	
		if(shapeElmt.hasAttribute((String)null,"mso-fit-text-to-shape"))
			textBoxFitTextToShape=parseVmlBoolean(shapeElmt.getAttribute((String)null,"mso-fit-text-to-shape",false));
		
		// The shape's own attribute wins; otherwise the shape style's vertical alignment is used,
		// and if neither exists the anchor stays "top".
		if(shapeElmt.hasAttribute((String)null,"v-text-anchor"))
			textBoxVTextAnchor=shapeElmt.getAttribute((String)null,"v-text-anchor",false);
		else if(shape.getStyleProperties()!=null && shape.getStyleProperties().getTextVerticalAlignment()!=null)
			textBoxVTextAnchor=shape.getStyleProperties().getTextVerticalAlignment();
	}

	/**
	 * True for "t" or for "true" in any letter case after trimming; for example " t " gives true,
	 * while "f", "1" and null give false.
	 */
	private static boolean parseVmlBoolean(String val)
	{
		return val!=null && (val.trim().equals("t") || Boolean.parseBoolean(val.trim()));
	}

	public void parseTextBoxContents(XmlElement textBoxElmt) 
	{
		if(textBoxElmt != null)
		{
			XmlElement txbxContentElmt=textBoxElmt.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "txbxContent");
				
			if(txbxContentElmt!= null)
			{
				// Walks the WordprocessingML-namespace children one at a time through getSibling;
				// elements other than p, tbl and sdt are skipped.
				XmlElement childElmt=txbxContentElmt.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
				
				while(childElmt!=null)
				{
					
					if(childElmt.getLocalName().equals("p"))
					{
						// The context is cast to WmlContext, so a context of another type throws
						// here.
						Paragraph para=new WmlParagraph(childElmt, (WmlContext)context, null, null);
						textBoxBlockContents.add(new BlockContent(BlockContent.TYPE_PARAGRAPH,para));
						
						String listId = para.getProps().getNumberingId();
						int listLevel = para.getProps().getNumberingLevel();
						
						// Only direct paragraphs get their numbering text replaced by the list
						// manager's text for their list id and level; paragraphs reached through
						// sdt below are added without this step.
						if (context != null && ((WmlContext)context).getListManager() != null) 
							if(para.getListNumberingText() != null) 
							{
								ListNumberingText numTxt = ((WmlContext)context).getListManager().getListNumberingText(listId, listLevel, true);
	
								if(numTxt != null) 
								{
									String txt = numTxt.getText();
									para.getListNumberingText().setText(txt);
								}
								
							}
					}
					else if(childElmt.getLocalName().equals("tbl"))
					{
						textBoxBlockContents.add(new BlockContent(BlockContent.TYPE_TABLE, new WmlTable(childElmt, (WmlContext)context)));
					}
					else if(childElmt.getLocalName().equals("sdt"))
					{
						// From an sdt, only content elements named p or tbl are kept; any other
						// content element is dropped.
						StructuredTag sdt=new StructuredTag(childElmt);
						
						XmlElement startContentElmt[]=sdt.getContentElements();
						
						for(int i=0;i<startContentElmt.length;i++)
						{
							if(startContentElmt[i].getLocalName().equals("p"))
							{
									textBoxBlockContents.add(new BlockContent(BlockContent.TYPE_PARAGRAPH, new WmlParagraph(startContentElmt[i], (WmlContext)context, null, null)));
							}
							else if(startContentElmt[i].getLocalName().equals("tbl"))
							{
								textBoxBlockContents.add(new BlockContent(BlockContent.TYPE_TABLE, new WmlTable(startContentElmt[i], (WmlContext)context)));
							}
						}

					}

					childElmt=childElmt.getSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
				}

			}
			
		}
			
	}
	
	/**
	 * Splits the inset string on commas into left, top, right, bottom. For example "0.2in,,0.2in"
	 * updates left and right, while top (empty part) and bottom (no fourth part) keep their
	 * earlier values.
	 */
	public void parseTextBoxInset(XmlElement textBoxElmt)
	{
		String insetAttrVal = "0.1in,0.05in,0.1in,0.05in"; // default.
	
		textBoxInset=insetAttrVal;
		
		// With a null element only the string is set; the numeric insets keep their field
		// defaults.
		if (textBoxElmt != null) 
		{
			if (textBoxElmt.hasAttribute((String)null,"inset")) 
			{
				// The textboxrect parse, which runs later, can set this back to false.
				isInset = true;
				insetAttrVal = textBoxElmt.getAttribute((String)null,"inset",true);
				textBoxInset=insetAttrVal;
			}
			
		
			String leftInsetStr = "", topInsetStr="", rightInsetStr="", bottomInsetStr="";
			// Without an inset attribute the default string itself is parsed into the four numeric
			// insets.
			String[] insetParts = insetAttrVal.split(",");
			int numParts = insetParts.length;
			if (numParts >= 1) 
			{
				leftInsetStr = insetParts[0];
				if (numParts >= 2)
					topInsetStr = insetParts[1];
				if (numParts >= 3)
					rightInsetStr = insetParts[2];
				if (numParts >= 4)
					bottomInsetStr = insetParts[3];
			}

			if (!leftInsetStr.equals(""))
				textBoxInsetLeft = Utilities.parseFloat(leftInsetStr);
			if (!topInsetStr.equals(""))
				textBoxInsetTop = Utilities.parseFloat(topInsetStr);
			if (!rightInsetStr.equals(""))
				textBoxInsetRight = Utilities.parseFloat(rightInsetStr);
			if (!bottomInsetStr.equals("")) 
				textBoxInsetBottom = Utilities.parseFloat(bottomInsetStr);
		}
		
	}
	
	/**
	 * Absent fillok or strokeok attributes leave the shape untouched; present ones set filled or
	 * stroked to 1 or 0.
	 */
	public void ParsePathProperties(XmlElement elem) 
	{
		if(elem==null)
			return;

		XmlElement pathElem = elem.getChild((String)null, "path");

		if (pathElem != null) 
		{
			if (pathElem.hasAttribute((String)null,"gradientshapeok")) 
				this.gradientShapeOk=pathElem.getBooleanAttribute((String)null,"gradientshapeok", false);
			
			if (pathElem.hasAttribute((String)null,"fillok")) 
			{
				if (pathElem.getBooleanAttribute((String)null,"fillok", false))
					shape.getFillProperties().setFilled(1);
				else
					shape.getFillProperties().setFilled(0);
			}

			if (pathElem.hasAttribute((String)null,"strokeok")) 
			{
				if (pathElem.getBooleanAttribute((String)null,"strokeok", false))
					shape.getStrokeProperties().setStroked(1);
				else
					shape.getStrokeProperties().setStroked(0);
			}

			if (pathElem.hasAttribute((String)null,"textboxrect")) 
			{
				String strokeColorVal = "";
				strokeColorVal = pathElem.getAttribute((String)null,"textboxrect",false);
				// For an empty textboxrect the rectangle starts at the left and top insets, with
				// width equal to shape width minus both side insets and height equal to the full
				// shape height; for example width 100 with insets 7.2 and 7.2 gives width 85.6.
				if (strokeColorVal.equals("")) 
				{
					float top = 0, left = 0;
					
					float width = (float) (shape.styleProperties.getWidth() - (getTextBoxInsetLeft() + getTextBoxInsetRight()));
					float height = (shape.styleProperties.getHeight());

					textBoxRect=new Rectangle2D.Float((float) getTextBoxInsetLeft(), (float) getTextBoxInsetTop(), width, height);
		
				}
				else
					parsePathTextBoxRect(strokeColorVal);
			}
		}

	}
	
	/**
	 * Only values containing "@" are handled; any other value leaves textBoxRect and isInset
	 * unchanged.
	 */
	public void parsePathTextBoxRect(String textboxrectVal) {

		double l, t, r, b;
		l = 0;
		t = 0;
		r = 0;
		b = 0;
		if (textboxrectVal.indexOf("@") != -1) {
			// check arrangemnt
			String[] valArray = textboxrectVal.split(",");
			// Exactly four comma parts are read as left, top, right, bottom, with every "@"
			// removed before parsing.
			if (valArray.length == 4) 
			{
				// The context's in-group flag is held true while the helper parses these values
				// and cleared again afterwards.
				context.setInGroup(true);
				l = helper.parseFloatProperty(valArray[0].replace("@", ""));
				t = helper.parseFloatProperty(valArray[1].replace("@", ""));
				r = helper.parseFloatProperty(valArray[2].replace("@", ""));
				b = helper.parseFloatProperty(valArray[3].replace("@", ""));
				isInset = false;
				context.setInGroup(false);
			} 
			else 
			{
				// Otherwise groups split on ";" and then ",", and their tokens are flattened into
				// one array. At most 24 tokens fit, and entries 4 to 7 are parsed as they stand;
				// for "@1,@2,@3,@4;@5,@6,@7,@8" these are the second group's four tokens.
				String[] valArray2 = textboxrectVal.split(";");
				String[] rectArray = new String[24];
				int counter = 0;
				for (int i = 0; i < valArray2.length; i++) 
				{
					String[] array = valArray2[i].split(",");
					for (int j = 0; j < array.length; j++) 
					{
						rectArray[counter] = array[j];
						counter++;
					}
				}
				context.setInGroup(true);
				int i = 4;
				l = helper.parseFloatProperty(rectArray[i++]);
				t = helper.parseFloatProperty(rectArray[i++]);
				r = helper.parseFloatProperty(rectArray[i++]);
				b = helper.parseFloatProperty(rectArray[i++]);
				
			}

			float top = 0, left = 0;
			
			// Right and bottom are edges, not sizes; for example l=10, t=20, r=110, b=70 give a
			// rectangle at (10,20) of size 100 by 50.
			float width = (float) r - (float) l;
			float height = (float) b - (float) t;
			
			textBoxRect=new Rectangle2D.Float((float) l, (float) t, width, height);
			// Any "@" rectangle clears isInset, whichever branch parsed it.
			isInset = false;
			context.setInGroup(false);
		}
	}
	
	public boolean isGradientShapeOk() 
	{
		return gradientShapeOk;
	}

	/**
	 * True unless a textboxrect containing "@" was parsed.
	 */
	public boolean isInset() {
		return isInset;
	}


	public double getTextBoxInsetTop() {
		return textBoxInsetTop;
	}


	public double getTextBoxInsetLeft() {
		return textBoxInsetLeft;
	}


	public double getTextBoxInsetRight() {
		return textBoxInsetRight;
	}


	public double getTextBoxInsetBottom() {
		return textBoxInsetBottom;
	}


	public boolean isTextBoxFitShapeToText() {
		return textBoxFitShapeToText;
	}


	public boolean isTextBoxFitTextToShape() {
		return textBoxFitTextToShape;
	}


	public String getTextBoxVTextAnchor() {
		return textBoxVTextAnchor;
	}


	/**
	 * May be null; see textBoxRect.
	 */
	public Rectangle2D.Float getTextBoxRect() {
		return textBoxRect;
	}


	public void setTextBoxRect(Rectangle2D.Float textBoxRect) {
		this.textBoxRect = textBoxRect;
	}


	public boolean isRotateShapeText() {
		return rotateShapeText;
	}


	public void setRotateShapeText(boolean rotateShapeText) {
		this.rotateShapeText = rotateShapeText;
	}


	/**
	 * Returns the live list, so changes by the caller affect this object.
	 */
	public ArrayList<BlockContent> getTextBoxBlockContents() {
		return textBoxBlockContents;
	}


	public void setTextBoxBlockContents(ArrayList<BlockContent> textBoxBlockContents) {
		this.textBoxBlockContents = textBoxBlockContents;
	}
	
	public void setTextBoxFitTextToShape(boolean textBoxFitTextToShape) {
		this.textBoxFitTextToShape = textBoxFitTextToShape;
	}


	public void setTextBoxVTextAnchor(String textBoxVTextAnchor) {
		this.textBoxVTextAnchor = textBoxVTextAnchor;
	}


	public void setTextBoxFitShapeToText(boolean textBoxFitShapeToText) {
		this.textBoxFitShapeToText = textBoxFitShapeToText;
	}
	
	public String getTextBoxInset() {
		return textBoxInset;
	}


	public void setTextBoxInset(String textBoxInset) {
		this.textBoxInset = textBoxInset;
	}
	
	/**
	 * One of the three TEXT_DIRECTION constants after parseStyle; the setter accepts any int.
	 */
	public int getTextDirection() 
	{
		return textDirection;
	}

	public void setTextDirection(int textDirection) 
	{
		this.textDirection = textDirection;
	}
	
	
	
	/**
	 * Parses the style property of the v:textbox element and sets the text direction
	 * 
	 * @param stylePropVal string containing style property value. Ex:<v:textbox position="absolute" style="'mso-fit-shape-to-text:t'">
	 */
	public void parseStyle(String stylePropVal) 
	{
		String LAYOUT_FLOW="layout-flow";
		String MSO_LAYOUT_FLOW_ALT="mso-layout-flow-alt";
		
		Map<String, String> map = new HashMap<String, String>();
		
		String layoutFlow=null; // Ex: style="layout-flow:vertical;mso-layout-flow-alt:bottom-to-top" 
		String textLayoutOut=null;
		
		// Declarations are split on ";" and then on ":". Entries without a colon are skipped, only
		// the first two pieces are used, and for a repeated key the first value is kept.
		String[] boxStyleArray = stylePropVal.split(";");
	
		for (int i = 0; i < boxStyleArray.length; i++) 
		{
			String keyValArray[] = boxStyleArray[i].split(":");
			if (keyValArray.length < 2)
				continue;

			for (int j = 0; j < keyValArray.length; j++) 
			{

				String key = keyValArray[0].trim();
				String value = keyValArray[1].trim();

				if (!map.containsKey(key))
					map.put(key, value);// keep the first value of a duplicated property
			}
		}
		
		
		

		if (map != null) 
		{
			
			Set set = map.entrySet();
			Iterator it = set.iterator();

			if (set != null) 
			{
				while (it.hasNext()) 
				{
					Map.Entry el = (Map.Entry) it.next();

					String key = el.getKey().toString();
					String value = el.getValue().toString();
					
					// Keys are matched case-sensitively after trimming.
					if(key.equals(LAYOUT_FLOW))
					{
						layoutFlow=value;
					}
					if(key.equals(MSO_LAYOUT_FLOW_ALT))
					{
						textLayoutOut=value;
					}
					
					
				}
			}


		}
		
		// For example "layout-flow:vertical;mso-layout-flow-alt:bottom-to-top" gives
		// VERT_BOTTOM_UP, "layout-flow:vertical" alone gives VERT_TOP_DOWN, and any other style
		// gives HORZ.
		textDirection=TextBoxProperties.TEXT_DIRECTION_HORZ;
		
		if(layoutFlow!=null && layoutFlow.equals("vertical"))
		{
			if(textLayoutOut!=null && textLayoutOut.equals("bottom-to-top"))
			{
				textDirection=TextBoxProperties.TEXT_DIRECTION_VERT_BOTTOM_UP;
			}
			else
			{
				textDirection=TextBoxProperties.TEXT_DIRECTION_VERT_TOP_DOWN;
			}
		}


	}



	
	
}
