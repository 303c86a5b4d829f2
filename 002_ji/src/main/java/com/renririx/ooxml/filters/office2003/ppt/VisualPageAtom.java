/*
 * Reads one signed 32-bit value from the inherited Reader into _type after the base Record
 * constructor has run.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class VisualPageAtom extends Record {

	public VisualPageAtom(VirtualStreamReader reader, Long tagOffset,
			Long length, Long tagId, Long type) {
		super(reader, tagOffset.longValue(), length.longValue(), tagId.longValue(), type.longValue());
	_type=Reader.ReadInt32();
	}
	public int _type;
}
