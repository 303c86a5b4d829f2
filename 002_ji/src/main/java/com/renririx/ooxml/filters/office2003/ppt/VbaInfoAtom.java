/*
 * Reads three consecutive 32-bit values from the inherited Reader into a persist reference, a
 * macro flag and a version.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;
import com.renririx.util.ByteUtils;

public class VbaInfoAtom extends Record {

	public VbaInfoAtom(VirtualStreamReader Reader, Long tagOffset, Long length,
			Long tagId, Long type) {
		super(Reader, tagOffset.longValue(), length.longValue(), tagId.longValue(), type.longValue());
		persistIdRef =(int) Reader.ReadUInt32();
		// The full 32-bit value is consumed so the next read starts in the right place, but after
		// the cast only its low byte reaches ByteToBool.
		fHasMacros =ByteUtils.ByteToBool((byte)Reader.ReadUInt32());
		version =(int) Reader.ReadUInt32();
	}
	public int persistIdRef;
	public boolean fHasMacros;
	public int version;
}
