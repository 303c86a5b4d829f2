/*
 * Reads the picture header found at a character's picture offset in the document stream and loads
 * the binary data that follows it.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.PictureDescriptor;
import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class NilPicfAndBinData
{
	public int lcb;
	public int cbHeader;
	public byte[] binData;
	
	public NilPicfAndBinData(CharacterPropertyExceptions chpx, VirtualStream WordDocument)
	{
		// A negative offset skips parsing, leaving lcb and cbHeader at 0 and binData null.
		int fcPic = PictureDescriptor.GetFcPic(chpx);
		
		if(fcPic >= 0)
		{
			this.parse(WordDocument, fcPic);
		}
	}
	 
	/**
	 * Parses the NilPicFAndBinData object.
	 */
	private void parse(VirtualStream WordDocument, int fcPic)
	{
		//
		// The Nil PicF is placed at fcPic
		//

		WordDocument.Seek(fcPic, 0);

		VirtualStreamReader reader = new VirtualStreamReader(WordDocument);

		// The int and short plus the 62 skipped bytes consume 68 bytes of header.
		this.lcb = reader.ReadInt32();
		this.cbHeader = reader.ReadInt16();
		
		reader.ReadBytes(62); //skip the other properties

		//
		// Binary Data
		//
		this.binData = reader.ReadBytes(lcb - cbHeader);
		return;
		
	}
}
