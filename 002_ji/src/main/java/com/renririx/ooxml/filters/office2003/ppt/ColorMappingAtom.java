/*
 * Colour mapping record whose body is read as an XML string by XmlStringAtom, with no parsing of
 * its own.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.XmlStringAtom;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class ColorMappingAtom extends XmlStringAtom {

    public ColorMappingAtom(VirtualStreamReader rdr, Long recLen, Long recType, Long recVer, Long recInstance) {
        super(rdr, recLen, recType, recVer, recInstance);
        
    }

}
