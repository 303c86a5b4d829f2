/*
 * Adds nothing to RegularContainer; the constructor hands all five arguments straight to the
 * superclass.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class BlipStoreContainer extends RegularContainer {

	public BlipStoreContainer(VirtualStreamReader reader, Long filePointer,
			Long in, Long ver, Long bodySize) {
		super(reader, filePointer, in, ver, bodySize);
	}

}
