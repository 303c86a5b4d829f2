package com.renririx.ooxml.flowmodel;

/**
 * A tab stop of a paragraph, ordered by position.
 */

public class TabStop implements Comparable<TabStop>
{
	public static final int TAB_ANCHOR_LEFT_MARGIN = 0;
	public static final int TAB_ANCHOR_RIGHT_MARGIN =1;
	public static final int TYPE_LEFT =1;
	public static final int TYPE_CENTER =2;
	public static final int TYPE_RIGHT =3;
	public static final int TYPE_CLEAR =4;
	public static final int TYPE_BOTH =5;
	public static final int TYPE_DECIMAL =6;
	
	
	protected float		pos;	// tabstob position
	protected int 		type;	// tabstop align type
	protected String 	leader; // name of leader like "dot","hyphen","none" and ...
	
	public TabStop(float pos, int type, String leader)
	{
		this.pos	=	pos;
		this.type	=	type;
		this.leader	=	leader;
	}
	
	public TabStop()
	{
	}
	
	public float getPos()
	{
		return pos;
	}
	
	public String getLeader()
	{
		return leader;
	}
	
	public int getType()
	{
		return type;
	}

	@Override
	public int compareTo(TabStop o) {
		return (int)(this.pos-o.pos);
	}
}
