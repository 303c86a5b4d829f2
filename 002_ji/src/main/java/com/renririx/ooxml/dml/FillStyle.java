/*
 * Common base for fill styles, holding a fill type code and a filled flag that subclasses share
 * and copy through clone.
 */
package com.renririx.ooxml.dml;

/**
 * Base class for a fill style
 * 
 *
 */
public class FillStyle implements Cloneable
{

	public static final int FILL_TYPE_NONE			= 0;
	public static final int FILL_TYPE_SOLID			= 1;
	public static final int FILL_TYPE_PICTURE		= 2;
	public static final int FILL_TYPE_PATTERN		= 3;
	public static final int FILL_TYPE_GRADIENT		= 4;
	
	/**
	 * Holds one of the FILL_TYPE constants; the setter does not check the range.
	 */
	private int fillType							= 0;
	private boolean filled							= true;

	public FillStyle(int type)
	{
		fillType		= type;
	}
	
	public boolean isFilled() 
	{
		return filled;
	}

	public void setFilled(boolean fill) 
	{
		this.filled = fill;
	}

	public int getFillType()
	{
		return fillType;
	}
	
	public void setFillType(int fillType)
	{
		this.fillType = fillType;
	}
	
	public Object clone()
	{
		FillStyle fillstyle 	= null;
		try
		{
			// This is a shallow field copy; because the class implements Cloneable, this call does
			// not throw, so null is not returned here.
			fillstyle	= (FillStyle)super.clone();
			
		}
		catch (CloneNotSupportedException e)
		{
			// Dont know when will this happen
		}
        
		return fillstyle;
	}
	
	
	
	
}
