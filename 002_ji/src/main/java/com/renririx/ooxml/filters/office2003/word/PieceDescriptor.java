/*
 * Decodes an 8-byte piece descriptor into the file offset and character encoding of one text
 * piece; PieceTable sets cpStart and cpEnd afterwards.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.util.ByteUtils;


public class PieceDescriptor
{
	public long fc;
	public String encoding;
	public int cpStart;
 	public int cpEnd;
	public PieceDescriptor(byte[] Bytes)
	{
		if(Bytes.length != 8)
			throw new wordException("Cannot parse the struct PCD, the length of the struct doesn't match");

		long fcMask = 0x40000000;
		

		long fcTemp =ByteUtils.ToUInt32(Bytes, 2);
		
		// A set 0x40000000 bit marks one-byte Cp1252 text stored at half the offset, so 0x40000800
		// gives fc 0x400; otherwise the text is UTF-16LE at the offset as read.
		boolean fCompressed = ByteUtils.BitmaskToBool(fcTemp, fcMask);
		fcTemp = fcTemp & ~fcMask;

		if(fCompressed)
		{
			
			this.encoding = "Cp1252";
			fc = fcTemp/2;
		}
		else
		{			
			this.encoding = "UnicodeLittle";
			fc = fcTemp;
		}
		
		
	    }

}
