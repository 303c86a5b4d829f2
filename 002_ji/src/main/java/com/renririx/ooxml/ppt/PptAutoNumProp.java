/*
 * Unpacks one ParagraphRun9's bullet numbering settings, with auto-numbering on only when
 * fBulletHasAutoNumber equals 1.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.ParagraphRun9;

public class PptAutoNumProp
{
	protected boolean autoNumber;
	protected int startNum;
	protected int scheme;
	public PptAutoNumProp(ParagraphRun9 props)
	{
		this.autoNumber = false;
		this.startNum = -1;
		this.scheme = -1;
		
		if (props.fBulletHasAutoNumber == 1)
		{
			this.autoNumber = true;
		}
		// The low byte is the scheme and the high 16 bits the start number, so 0x00030003 gives
		// scheme 3, start 3.
		this.scheme =(props.bulletAutoNumberScheme & 0x000000FF) ;
		this.startNum =((props.bulletAutoNumberScheme & 0xFFFF0000) >> 16);			
	}
	public boolean isAutoNumber()
	{
		return this.autoNumber;
	}
	public int getStartNum()
	{
		return this.startNum;		
	}
	public int getScheme()
	{
		return this.scheme;
	}
}
