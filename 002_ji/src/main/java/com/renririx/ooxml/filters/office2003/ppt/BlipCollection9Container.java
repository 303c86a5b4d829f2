/*
 * Container record for a blip collection, with no fields or parsing beyond what the
 * RegularContainer constructor does.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class BlipCollection9Container extends RegularContainer {

	public BlipCollection9Container(VirtualStreamReader rdr, Long recLen,
			Long recType, Long recVer, Long recInstance) {
		super(rdr, recLen, recType, recVer, recInstance);

	}

}
