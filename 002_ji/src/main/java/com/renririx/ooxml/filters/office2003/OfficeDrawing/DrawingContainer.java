/*
 * Adds nothing to RegularContainer; its constructor only forwards the reader, position, header
 * values and body size.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class DrawingContainer extends RegularContainer {

	public DrawingContainer(VirtualStreamReader reader, Long filePointer,
			Long in, Long ver, Long bodySize) {
		super(reader, filePointer, in, ver, bodySize);
	}

}
