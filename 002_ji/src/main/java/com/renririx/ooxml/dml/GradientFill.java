/*
 * Reads a DrawingML gradient fill from one element in the constructor: the rotation flag, the flip
 * mode, a list of colour stops, and either a linear or a path shade. Each stop resolves its colour
 * through SolidFill with the theme manager and overrides passed in. clone makes deep copies of the
 * stops and the shade, so a copy can be changed without touching the source.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class parsed the gradient fill properties, and stores them in DataStructure
 *
 * 
 */


public class GradientFill extends FillStyle 
{
				
	public static final int FLIP_NONE			= 0;
	public static final int FLIP_X				= 1;
	public static final int FLIP_Y				= 2;
	public static final int FLIP_XY				= 3;
	
	public static final int LINEAR_GRADIENT		= 1;
	public static final int PATH_GRADIENT		= 2;
	
	/**
	 * One colour stop: its solid colour and its position in whole percent.
	 */
	public class GradientStop
	{
		public SolidFill fill   = null;	//Original Color
		public int pos  		= 0;
		
		GradientStop(XmlElement gsNode, ThemeManager themeManager, HashMap<String, String> overrides)
		{
			fill = new SolidFill(gsNode, themeManager, overrides);
			if(gsNode.hasAttribute(null, "pos"))
				pos = gsNode.getIntAttribute(null, "pos", 0)/1000;
		}
		
		GradientStop()
		{
			
		}
		
		public Object clone()
		{
			GradientStop g = new GradientStop();
			try
			{
				g.fill = (SolidFill)fill.clone();
				g.pos  = pos;
			}
			catch(Exception e)
			{}
			
			return g;
		}
	}
	
	
	/**
	 * Null when the element has no gsLst child, and empty when that list has no stops.
	 */
	private ArrayList<GradientStop> gradientStops		= null; //<a:gsLst>
	/**
	 * Its class follows gradientType, and clone casts on that basis.
	 */
	private Object gradientShade						= null; //LinearGradient | PathGradient
	private boolean rotWithShape;
	/**
	 * Stays LINEAR_GRADIENT with a null shade when neither lin nor path is present.
	 */
	private int gradientType							= LINEAR_GRADIENT;
	/**
	 * Zero, which is FLIP_NONE, unless a flip attribute is read.
	 */
	private int flip;
	
	public GradientFill(XmlElement root, ThemeManager themeManager, HashMap<String, String> overrides)
	{
		super(FillStyle.FILL_TYPE_GRADIENT);
		parseGradientFill(root, themeManager, overrides);
	}
	
	public Object clone()
	{
		GradientFill fillstyle 	= null;
		
		try
		{
			// super.clone copies fields shallowly, so the list and the shade are replaced with
			// copies afterwards.
			fillstyle		= (GradientFill)super.clone();
			if(gradientStops != null)
			{
				ArrayList<GradientStop> gsList	= new ArrayList<GradientStop>();
				for(int i=0 ; i<gradientStops.size() ;  i++)
					gsList.add((GradientStop)gradientStops.get(i).clone());
				fillstyle.gradientStops			= gsList;
			}
			
			if(gradientShade != null)
			{
				// The cast assumes gradientType matches the shade's class, which callers of the
				// two setters must keep true.
				if(gradientType == LINEAR_GRADIENT)
					fillstyle.gradientShade	= ((LinearGradient)gradientShade).clone();
				else if(gradientType == PATH_GRADIENT)
					fillstyle.gradientShade	= ((PathGradient)gradientShade).clone();
			}
		}
		catch(Exception e)
		{
			//Ignore
		}
		
		return fillstyle;
	}
		
	
	public boolean parseGradientFill(XmlElement root, ThemeManager themeManager, HashMap<String, String> overrides)
	{
		if(root.hasAttribute(null, "rotWithShape"))
			setRotWithShape(root.getBooleanAttribute(null, "rotWithShape", false));
		
		if(root.hasAttribute(null, "flip"))
		{
			String s = root.getAttribute(null, "flip", false);
			// Matching ignores case, so "XY" counts as FLIP_XY; any other value sets FLIP_NONE.
			if(s.compareToIgnoreCase("x") == 0)
				setFlip(FLIP_X);
			else if(s.compareToIgnoreCase("y") == 0)
				setFlip(FLIP_Y);
			else if(s.compareToIgnoreCase("xy") == 0)
				setFlip(FLIP_XY);
			else
				setFlip(FLIP_NONE);//default
		}
		
		//Read and Store Gradient Stop colors in an array
		XmlElement gsList = root.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "gsLst");
		if(gsList != null)
		{
			gradientStops			= new ArrayList<GradientStop>();
			// Each child returned is treated as a stop and added in document order.
			XmlElement[] gsStops = gsList.getDirectChildren("http://schemas.openxmlformats.org/drawingml/2006/main", null);
			for (int i = 0; i < gsStops.length; i++)
				gradientStops.add(new GradientStop(gsStops[i], themeManager, overrides));
		}
		
		
		//Check if it is a Linear Gradient or Path Gradient
		XmlElement gsNd = null;
		// lin wins over path.
		if((gsNd = root.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lin")) != null)
		{
			gradientType		= LINEAR_GRADIENT;
			gradientShade		= new LinearGradient(gsNd); 
		}
		else if((gsNd = root.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "path")) != null)
		{
			gradientType 		= PATH_GRADIENT;
			gradientShade		= new PathGradient(gsNd);
		}
		return true;
	}

	public int getGradientType() 
	{
		return gradientType;
	}

	public void setGradientType(int gradientType) 
	{
		this.gradientType = gradientType;
	}

	public Object getGradientShade() 
	{
		return gradientShade;
	}

	public void setGradientShade(Object gradientShade) 
	{
		this.gradientShade = gradientShade;
	}

	public ArrayList<GradientStop> getGradientStopList() 
	{
		return gradientStops;
	}

	public void setGradientStopList(ArrayList<GradientStop> gradientStopList) 
	{
		// ArrayList.clone copies only the list, so the stop objects stay shared with the caller; a
		// null argument throws.
		this.gradientStops = (ArrayList<GradientStop>) gradientStopList.clone();
	}

	public int getFlip() 
	{
		return flip;
	}

	public void setFlip(int flip) 
	{
		this.flip = flip;
	}

	public boolean isRotWithShape() 
	{
		return rotWithShape;
	}

	public void setRotWithShape(boolean rotWithShape) 
	{
		this.rotWithShape = rotWithShape;
	}


}
