package com.renririx.ooxml.filters.office2003.wordMappers;

// SKELETON
public class PathSegment
{
}
