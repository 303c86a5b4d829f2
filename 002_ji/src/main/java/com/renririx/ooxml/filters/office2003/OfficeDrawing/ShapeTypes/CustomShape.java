package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

// SKELETON
public class CustomShape
{
}
