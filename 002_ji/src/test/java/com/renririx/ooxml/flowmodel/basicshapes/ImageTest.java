package com.renririx.ooxml.flowmodel.basicshapes;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ImageTest
{
	@Test
	public void internalImageKeepsItsId()
	{
		Image image = new Image("rId5", Image.TYPE_PNG, new ByteArrayInputStream(new byte[0]));
		assertEquals("rId5", image.getImageId());
	}
}
