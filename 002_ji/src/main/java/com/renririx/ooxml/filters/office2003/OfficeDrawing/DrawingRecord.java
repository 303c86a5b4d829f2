/*
 * Reads an unsigned 32-bit csp and a signed 32-bit spidCur from the body, and ToString appends
 * them, labelled ShapeCount and SpIdCur, on a new line indented one level deeper than the base
 * record text.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class DrawingRecord extends Record {

	public long csp;
	public int spidCur;

	public DrawingRecord(VirtualStreamReader reader, Long filePointer, Long in,
			Long ver, Long bodySize) {
		super(reader, filePointer, in, ver, bodySize);
		this.csp = Reader.ReadUInt32();
		this.spidCur = Reader.ReadInt32();
		

	}

	@Override
	public String ToString(long depth) {
		StringBuilder builder = new StringBuilder();

		builder.append(super.ToString(depth));
		builder.append("\n");
		builder.append(IndentationForDepth(depth + 1));
		builder.append("ShapeCount = ").append(this.csp);
		builder.append(", SpIdCur = ").append(this.spidCur);

		return builder.toString();
	}

}
