/*
 * Reads three 32-bit values from the record's RawData buffer rather than from the stream,
 * narrowing each to int.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;
import com.renririx.util.ByteUtils;

public class VBAInfoContainer extends Record {
	public int objStgDataRef;
	public int hasMacros;
	public int vbaVersion;
	public VBAInfoContainer(VirtualStreamReader Reader, Long tagOffset,
			Long length, Long tagId, Long type) {
		super(Reader, tagOffset.longValue(), length.longValue(), tagId.longValue(), type.longValue());
		// Offsets start at 8, so the first 8 bytes of RawData are passed over, and RawData must
		// hold at least 20 bytes.
		objStgDataRef=(int)ByteUtils.ToUInt32(RawData, 8);
		hasMacros=(int)ByteUtils.ToUInt32(RawData, 12);
		vbaVersion=(int)ByteUtils.ToUInt32(RawData, 16);
	}
}
