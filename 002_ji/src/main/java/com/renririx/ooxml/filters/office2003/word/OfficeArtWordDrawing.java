/*
 * Pairs each drawing's leading dgglbl byte with its DrawingContainer record.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.DrawingContainer;

public final class OfficeArtWordDrawing
{
	public int dgglbl;
	public DrawingContainer container;

}
