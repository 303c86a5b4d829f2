/*
 * Build list container record; all parsing and child handling come from the RegularContainer
 * constructor.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RegularContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class BuildListContainer extends RegularContainer {

	public BuildListContainer(VirtualStreamReader rdr, Long recLen,
			Long recType, Long recVer, Long recInstance) {
		super(rdr, recLen, recType, recVer, recInstance);
	}

}
