/*
 * Stores the record body as raw bytes after the superclass constructor has run.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class ClientTextbox extends RegularContainer {

	public ClientTextbox(VirtualStreamReader reader, Long filePointer, Long in,
			Long ver, Long bodySize) {
		super(reader, filePointer, in, ver, bodySize);

		// Seek(0, 0) repositions the reader first, so Bytes does not depend on where the
		// superclass constructor left it.
		this.Reader.Seek(0, 0);
		this.Bytes = this.Reader.ReadBytes((int) BodySize);
	}

	/** The data for this Record */
	public byte[] Bytes;

}
