package com.renririx.ooxml.filters.office2003.OfficeDrawing;

// SKELETON
public class ProtectionBooleans
{
}
