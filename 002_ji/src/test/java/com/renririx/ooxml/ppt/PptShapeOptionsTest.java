package com.renririx.ooxml.ppt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeOptions;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class PptShapeOptionsTest
{
	@Test
	public void thinLineKeepsItsWidth()
	{
		// two options: line style booleans 0 (line on), line width 9525 EMU (0.75 point)
		byte[] data = {
				0x23, 0x00, 0x0B, (byte) 0xF0, 12, 0, 0, 0,
				(byte) 0xFF, 0x01, 0, 0, 0, 0, (byte) 0xCB, 0x01, 0x35, 0x25, 0, 0 };
		ShapeOptions options = (ShapeOptions) Record.ReadRecord(new VirtualStreamReader(data));
		assertEquals(0.75f, new PptShapeOptions(options, null).getStrokeProperties().getWeight(), 1e-6f);
	}
}
