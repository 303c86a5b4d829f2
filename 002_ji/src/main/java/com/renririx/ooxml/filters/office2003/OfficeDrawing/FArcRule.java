/*
 * Reads two unsigned 32-bit values, ruid then spid, held as long so values above the int range
 * stay positive.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class FArcRule extends Record {

	public FArcRule(VirtualStreamReader reader, Long filePointer, Long in,
			Long ver, Long bodySize) {
		super(reader, filePointer, in, ver, bodySize);
		this.ruid = Reader.ReadUInt32();
		this.spid = Reader.ReadUInt32();
	}

	/** The ruid for this FArcRule */
	public long ruid;
	public long spid;

}
