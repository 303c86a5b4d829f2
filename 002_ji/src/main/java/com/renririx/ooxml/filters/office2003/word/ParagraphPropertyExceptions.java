/*
 * Builds paragraph property exceptions from raw bytes. The first two bytes give istd, and the base
 * class parses the rest into grpprl. Either of two opcodes swaps that list for one read from a
 * data stream.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.IStreamReader;
import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.structuredstorage.reader.VirtualStreamReader;
import com.renririx.util.ByteUtils;

public class ParagraphPropertyExceptions extends PropertyExceptions
{
	public char istd;
	
	public ParagraphPropertyExceptions(){}

	public ParagraphPropertyExceptions(byte[] Bytes,VirtualStream dataStream)
	{
		// The two istd bytes are removed before the base class parses the property list.
		super(subArray(Bytes));

		if(Bytes.length != 0)
		{
			istd = ByteUtils.ToUInt16(Bytes, 0);
		}

		SinglePropertyModifier s = null;

		for(int i=0;i<grpprl.size(); i++)
		{
			s = grpprl.get(i);

			if(s.OpCode == 0x6605 || s.OpCode == 0x6606)
			{
				IStreamReader vsr = new VirtualStreamReader(dataStream);

				// For these opcodes the argument is a 4-byte offset into dataStream, where a
				// 2-byte size comes before the replacement property bytes.
				long offset = ByteUtils.ToUInt32(s.Arguments, 0);

				byte[] buffer = new byte[2];
	
				dataStream.Read(buffer, 0, 2, (int)offset);
	
				int dataSize = ByteUtils.ToUInt16(buffer, 0);

				buffer = vsr.ReadBytes(dataSize);
	
				PropertyExceptions pe = new PropertyExceptions(buffer);
				grpprl = pe.grpprl;
	
				grpprl.remove(s);				
				
				buffer = null;
				s = null;
			}
		}
	}

	static byte[] subArray(byte[] Bytes)
	{
		byte[] returnBytes = new byte[Bytes.length-2];

		for(int i=2; i<Bytes.length; i++)
		{
			returnBytes[i-2] = Bytes[i];
		}

		return returnBytes;
	}


}
