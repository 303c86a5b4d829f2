/*
 * Reads five consecutive 32-bit values from the inherited Reader into the public fields, in
 * declaration order.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class VisualShapeAtom extends Record 
{
	public int type;
	public int refType;
	public int shapeIdRef;
	public int data1;
	public int data2;

	public VisualShapeAtom(VirtualStreamReader reader, Long tagOffset,
			Long length, Long tagId, Long type) {
		super(reader, tagOffset.longValue(), length.longValue(), tagId.longValue(), type.longValue());
		// The this. prefix is required because the constructor's Long parameter named type shadows
		// the int field, and an int cannot be assigned to that Long parameter.
		this.type=Reader.ReadInt32();
		this.refType=Reader.ReadInt32();
		this.shapeIdRef=(int) Reader.ReadUInt32();
		this.data1=Reader.ReadInt32();
		this.data2=Reader.ReadInt32();
	}
}
