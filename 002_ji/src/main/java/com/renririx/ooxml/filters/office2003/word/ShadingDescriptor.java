package com.renririx.ooxml.filters.office2003.word;

// SKELETON
public class ShadingDescriptor
{
}
