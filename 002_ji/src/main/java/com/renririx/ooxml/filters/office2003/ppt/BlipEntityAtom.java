/*
 * Parses a record that wraps one embedded picture record and keeps it as a bitmap or metafile
 * blip, according to its class.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.BitmapBlip;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.MetafilePictBlip;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class BlipEntityAtom extends Record {

	public BitmapBlip blip;
	public MetafilePictBlip mblip;

	public BlipEntityAtom(VirtualStreamReader rdr, Long recLen, Long recType,
			Long recVer, Long recInstance) {
		super(rdr, recLen, recType, recVer, recInstance);
		// skip two header bytes before the embedded blip record
		Reader.ReadByte();
		Reader.ReadByte();
		// At most one of blip and mblip is set; when the embedded record is of any other class,
		// both stay null.
		Record r = Record.ReadRecord(Reader);
		if (r instanceof BitmapBlip) {
			blip = (BitmapBlip) r;
		} else if (r instanceof MetafilePictBlip) {
			mblip = (MetafilePictBlip) r;
		}
	}

}
