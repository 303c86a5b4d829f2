/*
 * Container record for client visual elements; it holds only what the RegularContainer constructor
 * reads, with no fields of its own.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class ClientVisualElementContainer extends RegularContainer {

	public ClientVisualElementContainer(VirtualStreamReader rdr, Long recLen,
			Long recType, Long recVer, Long recInstance) {
		super(rdr, recLen, recType, recVer, recInstance);
	}

}
