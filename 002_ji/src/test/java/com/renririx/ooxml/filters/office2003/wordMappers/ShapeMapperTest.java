package com.renririx.ooxml.filters.office2003.wordMappers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class ShapeMapperTest
{
	@Test
	public void thinLineKeepsItsWidth()
	{
		// a shape record and one option, line width 9525 EMU (0.75 point)
		byte[] data = {
				0x0F, 0x00, 0x04, (byte) 0xF0, 30, 0, 0, 0,
				0x12, 0x00, 0x0A, (byte) 0xF0, 8, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
				0x13, 0x00, 0x0B, (byte) 0xF0, 6, 0, 0, 0, (byte) 0xCB, 0x01, 0x35, 0x25, 0, 0 };
		ShapeContainer container = (ShapeContainer) Record.ReadRecord(new VirtualStreamReader(data));
		assertEquals(0.75f, ShapeMapper.mapShape(container, null, 0).getStrokeProperties().getWeight(), 1e-6f);
	}
}
