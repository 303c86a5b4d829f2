/*
 * Keeps the whole record body as bytes and decodes each edge on every call as a 16-bit value at
 * offsets 0, 2, 4 and 6, in top, left, right, bottom order.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;
import com.renririx.util.ByteUtils;

public class ClientAnchor extends Record {

	public ClientAnchor(VirtualStreamReader reader, Long filePointer, Long in,
			Long ver, Long bodySize) {
		super(reader, filePointer, in, ver, bodySize);
		this.Bytes = Reader.ReadBytes((int) BodySize);

	}

	public byte[] Bytes;

	public final int getTop() {
		return ByteUtils.ToInt16(Bytes, 0);
	}
	public final int getLeft() {
		return ByteUtils.ToInt16(Bytes, 2);
	}

	public final int getRight() {
		return ByteUtils.ToInt16(Bytes, 4);
	}

	public final int getBottom() {
		return ByteUtils.ToInt16(Bytes, 6);
	}
	}
