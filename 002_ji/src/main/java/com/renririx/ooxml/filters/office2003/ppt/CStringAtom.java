/*
 * Reads the record body as UTF-16LE text into Text.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.io.UnsupportedEncodingException;

public class CStringAtom extends Record {

	public String Text;
	
	public CStringAtom(VirtualStreamReader rdr, Long recLen, Long recType,
			Long recVer, Long recInstance) {
		super(rdr, recLen, recType, recVer, recInstance);
		
		long available = Reader.GetLen() - Reader.GetPos();
		// Takes recLen bytes but never more than remain in the stream: recLen 10 with 6 bytes left
		// reads 6 bytes, three characters, and a negative gap gives zero.
		int len = (int) Math.max(0L, Math.min(recLen.longValue(), available));
		byte[] buf = new byte[len];
		Reader.Read(buf, 0, len);
		try {
			// The JVM always supports UTF-16LE, so the catch cannot run.
			Text = new String(buf, "UTF-16LE");
		}
		catch (UnsupportedEncodingException ex){
			
		}
	}

}
