/*
 * Keeps the full record body as a raw byte array in bytes, read right after the RegularContainer
 * constructor has run.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class ClientData extends RegularContainer {

	public ClientData(VirtualStreamReader reader, Long filePointer, Long in,
			Long ver, Long bodySize) {
		super(reader, filePointer, in, ver, bodySize);

		this.bytes = Reader.ReadBytes((int) BodySize);

	}

	public byte[] bytes;
}
