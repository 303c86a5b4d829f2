/*
 * Holds what slides, layouts and masters share: a background, an ordered list of Content entries,
 * a colour map, a relationship manager and a link to the template one level up. parse reads a cSld
 * tree, first copying the parent's shapes and background, then adding one Content for each
 * recognised spTree child. getShape resolves an entry by index or type in this template and then
 * up the chain, and getTextStyles delegates upward the same way until a master answers. The
 * subclasses shown set rm, the colour map and, for layouts, slideTemplate before calling parse,
 * because parse reads slideTemplate and SlideBackground reads the colour map and rm.
 */
package com.renririx.ooxml.pml;

import com.renririx.ooxml.common.EngineAbortException;
import com.renririx.ooxml.dml.ConnectionShape;
import com.renririx.ooxml.dml.Content;
import com.renririx.ooxml.dml.GraphicFrame;
import com.renririx.ooxml.dml.Group;
import com.renririx.ooxml.dml.Picture;
import com.renririx.ooxml.dml.Shape;
import com.renririx.ooxml.dml.ShapeTemplate;
import com.renririx.ooxml.dml.StyleManager;
import com.renririx.opc.RelationshipManager;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SlideTemplate  
{
	/**
	 * TYPE values are stored through setType; TEXT_STYLE values choose a style set in
	 * getTextStyles.
	 */
	public static final int TYPE_SLIDE = 1;
	public static final int TYPE_SLIDE_LAYOUT = 2;
	public static final int TYPE_SLIDE_MASTER = 3;
	
	public static final int TEXT_STYLE_TITLE = 1;
	public static final int TEXT_STYLE_BODY = 2;
	public static final int TEXT_STYLE_OTHER = 3;
	
	protected SlideBackground background;
	/**
	 * Entries use the type codes set in parse: 1 sp, 2 grpSp, 3 pic, 5 graphicFrame and 6 cxnSp.
	 * Entries copied from the parent come before this template's own.
	 */
	protected ArrayList<Content> shapes;
	protected int type;
	/**
	 * Parent template, such as the master of a layout. When it is null, the getShape and
	 * getTextStyles chains stop here.
	 */
	protected SlideTemplate slideTemplate;
	protected RelationshipManager rm;
	protected PmlContext context;
	protected HashMap<String,String> colorMap;
	
	public SlideTemplate()
	{
	    background = null;
	    shapes = null;
	    slideTemplate = null;
	    rm = null;
	    colorMap = null;
	    shapes = new ArrayList<Content>();
	}
	
	/**
	 * With all true this returns the live list itself. Otherwise it builds a new list holding
	 * every type-5 entry plus any other entry whose placeholder type is "" and whose index is 0.
	 * Children copy this filtered list in parse, so entries carrying a placeholder index are
	 * reached only through getShape.
	 */
	public ArrayList<Content> getShapes(boolean all)
	{
		if(all)
		{
		    return shapes;
        }
		
		ArrayList<Content> shapeList = new ArrayList<Content>();
		Content shape = null;
		ShapeTemplate template = null;
		
		for(int i = 0; i < shapes.size(); i++)
		{
			shape = shapes.get(i);
			if(shape.getType() == 5)
			    shapeList.add(shape);
			else
			{
				template = (ShapeTemplate)shape.getObject();
				if(template.getShapeProperties().getPhType() == "" &&
						template.getShapeProperties().getPhIdx() == 0)
				    shapeList.add(shape);
			}
		}
		
		return shapeList;
	}
	
	/**
	 * Returns null when idx is not positive and type is blank. The search first takes any type 1,
	 * 2 or 3 entry with a matching index. It then takes, in list order, the first matching type or
	 * index, then asks the parent with the same arguments, and finally takes the parent's "body"
	 * entry. Example: getShape(3, "title") returns an index-3 entry even when a "title" entry
	 * appears earlier in the list.
	 */
	public ShapeTemplate getShape(long idx,String type)
	{
		if(idx <= 0 && (type == null || type.trim().equals("")))
		{
			return null;
		}

		ShapeTemplate template = null;
		Content shape = null;
		
		if (shapes.size() == 0 && slideTemplate == null)
			return null;
		
		for(int i = 0; i < shapes.size(); i++)
		{
			shape = shapes.get(i);
			
			if(shape.getType() == 1||
					shape.getType() == 3 ||
					shape.getType() == 2)
			{
				template = (ShapeTemplate)shape.getObject();
				if(idx != 0)
				{
					if(template.getShapeProperties().getPhIdx() == idx)
					    return template;
				}
			}
		}

		for(int i = 0; i < shapes.size(); i++)
		{
			shape = shapes.get(i);
			
			if(shape.getType() == 1||
					shape.getType() == 3 ||
					shape.getType() == 2)
			{
				template = (ShapeTemplate)shape.getObject();
				if(type != null && type.length() > 0)
				{
					if(template.getShapeProperties().getPhType().equals(type))
				        return template;
				}
				if(idx != 0)
				{
					if(template.getShapeProperties().getPhIdx() == idx)
					    return template;
				}
			}
		}
		
		if(slideTemplate != null)
		{
			template = slideTemplate.getShape(idx, type);
			
			if(template != null)
			    return template;
			
			// The parent's own getShape also falls back upward, so a miss can end on a body entry
			// from any level above.
			template = slideTemplate.getShape(0, "body");
			
			if(template != null)
			    return template;
		}
		
		return null;
	}
	
	/**
	 * Sets this template as the context's current slide and resets the OLE index before anything
	 * is built, because SlideBackground reads the current slide's colour map. Returns false for a
	 * null root or a missing cSld or spTree, and by then the parent's shapes have already been
	 * added.
	 */
	public boolean parse(XmlElement root,PmlContext context)
	{
	    if(root == null)
	        return false;
	    
	    if(context != null)
	    {
	        this.context = context;
	        this.context.setOleIndex(0);
	        this.context.setCurrentSlide(this);
	    }

	    if(slideTemplate != null)
		{
			// showMasterSp defaults to true; when it is false the parent's shapes are not copied.
			// The parent's background is taken first and replaced only when cSld has its own bg.
			if(root.getBooleanAttribute(null,"showMasterSp",true) )
				shapes.addAll(slideTemplate.getShapes(false));

			background = slideTemplate.getSlideBackground();
		}
	    
		XmlElement parent = null;
		XmlElement spTree = null;
		XmlElement cSld = null;
		XmlElement[] elements = null;
		Content content = null;
		int shapeType = 0;
		Object obj;

		cSld = root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","cSld");
		if(cSld == null)
		    return false;
		
		parent = cSld.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "bg");
		if(parent != null)
		    background = new SlideBackground(parent,this);
		
		spTree = null;
		spTree = cSld.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","spTree");	
		if(spTree == null)
		    return false;
		
		shapeType = 0;

		// Direct children in the presentationml namespace are read in document order. Other names,
		// such as nvGrpSpPr, create no Content.
		elements = spTree.getDirectChildren("http://schemas.openxmlformats.org/presentationml/2006/main",null);
		
		for(int i = 0; i < elements.length; i++)
		{
			// Checked for every element, so an interrupted thread stops a long parse with
			// EngineAbortException.
			if(Thread.currentThread().isInterrupted())
			    throw new EngineAbortException();
			
			obj = null;
			if(elements[i].getLocalName().equals("sp"))
			{
			    shapeType = 1;
		        obj = new Shape(elements[i],context,false);
			}
			else
			if(elements[i].getLocalName().equals("pic"))
			{
			    shapeType = 3;
			    obj = new Picture(elements[i],context,false);
			}
			else
			if(elements[i].getLocalName().equals("grpSp"))
			{
			    shapeType = 2;
			    obj = new Group(elements[i],context);
			}
			else
			if(elements[i].getLocalName().equals("cxnSp"))
			{
			    shapeType = 6;
			    obj = new ConnectionShape(elements[i],context,false);
			}
			else
			if(elements[i].getLocalName().equals("graphicFrame"))
			{
			    shapeType = 5;
			    obj = new GraphicFrame(elements[i],context);
			}
			
			if(obj != null)
			{
			    content = new Content(shapeType,obj);
			    shapes.add(content);
			}
		}
		
		parent = null;
		parent = root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","timing");
		if(parent != null)
		{
			
		}
		
		parent = null;
		parent = root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","transition");
		if(parent != null)
		{
			
		}
		
		return true;
	}

	/**
	 * Replaces colorMap with a new map holding only those of the twelve listed attributes that are
	 * present. An absent attribute gets no key, so looking it up returns null.
	 */
	public void parseColorMap(XmlElement clrMap)
	{
		if(clrMap == null)
		    return;
		
		colorMap = new HashMap<String,String>(12);
		
		if(clrMap.hasAttribute(null,"accent1"))
		    colorMap.put("accent1",clrMap.getAttribute(null,"accent1",false));
		if(clrMap.hasAttribute(null,"accent2"))
		    colorMap.put("accent2",clrMap.getAttribute(null,"accent2",false));
		if(clrMap.hasAttribute(null,"accent3"))
		    colorMap.put("accent3",clrMap.getAttribute(null,"accent3",false));
		if(clrMap.hasAttribute(null,"accent4"))
		    colorMap.put("accent4",clrMap.getAttribute(null,"accent4",false));
		if(clrMap.hasAttribute(null,"accent5"))
		    colorMap.put("accent5",clrMap.getAttribute(null,"accent5",false));
		if(clrMap.hasAttribute(null,"accent6"))
		    colorMap.put("accent6",clrMap.getAttribute(null,"accent6",false));
		if(clrMap.hasAttribute(null,"bg1"))
		    colorMap.put("bg1",clrMap.getAttribute(null,"bg1",false));
		if(clrMap.hasAttribute(null,"bg2"))
		    colorMap.put("bg2",clrMap.getAttribute(null,"bg2",false));
		if(clrMap.hasAttribute(null,"folHlink"))
		    colorMap.put("folHlink",clrMap.getAttribute(null,"folHlink",false));
		if(clrMap.hasAttribute(null,"hlink"))
		    colorMap.put("hlink",clrMap.getAttribute(null,"hlink",false));
		if(clrMap.hasAttribute(null,"tx1"))
		    colorMap.put("tx1",clrMap.getAttribute(null,"tx1",false));
		if(clrMap.hasAttribute(null,"tx2"))
		    colorMap.put("tx2",clrMap.getAttribute(null,"tx2",false));
	}
	
	/**
	 * Replaces the list that parse appends to and that getShapes(true) returns.
	 */
	public void setShapes(ArrayList<Content> list)
	{
	    this.shapes = list;
	}
	
	public RelationshipManager getRelationshipManager()
	{
	    return rm;
	}
	
	public void setRelationshipManager(RelationshipManager manager)
	{
	    this.rm = manager;
	}
	
	public int getType()
	{
	    return this.type;
	}
	
	public void setType(int type)
	{
	    this.type = type;
	}
	
	public SlideTemplate getSlideTemplate()
	{
	    return slideTemplate;
	}
	
	public void setSlideTemplate(SlideTemplate template)
	{
	    this.slideTemplate = template;
	}
	
	public PmlContext getContext()
	{
	    return context;
	}
	
	public HashMap<String,String> getColorMap()
	{
	    return colorMap;
	}
	
	/**
	 * SlideMaster overrides this method. Other templates ask their parent, and a template with no
	 * parent returns the context's default text styles.
	 */
	public StyleManager getTextStyles(int type)
	{
		if(slideTemplate != null)
		    return slideTemplate.getTextStyles(type);
		else
		    return context.getDefaultTextStyles();
	}
	
	public SlideBackground getSlideBackground()
	{
		return background;
	}
}
