/*
 * Reads four signed 32-bit integers as left, top, right and bottom, and builds rcgBounds as a
 * rectangle at (Left, Top) with width Right - Left and height Bottom - Top.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This class defines the anchor for a child record.
 */
public class ChildAnchor extends Record {

	 public ChildAnchor(VirtualStreamReader reader, Long filePointer, Long in,
			Long ver, Long bodySize) {
		 super(reader, filePointer, in, ver, bodySize);
		 this.Left = Reader.ReadInt32();
		 this.Top = Reader.ReadInt32();
		 this.Right = Reader.ReadInt32();
		 this.Bottom = Reader.ReadInt32();
		 // Example: 10, 20, 110, 70 gives a 100 by 50 rectangle at (10, 20); a right edge left of
		 // the left edge gives a negative width.
		 rcgBounds =new  Rectangle(new Point(Left,Top),new Dimension(Right - Left,Bottom - Top));
	}

	/** The rectangle defining the childs anchor */
	    public Rectangle rcgBounds;
	    
	    public int Left, Top, Right, Bottom;

	public  int getLeft() {
	    	return Left;
	    	}

	    public int getTop()
	    {
	    	return Top;
	    	}

	    public int getRight()
	    {
	    	return Right;
	    	}

	    public int getBottom()
	    {
	    	return Bottom;
	    	} 
	
}
