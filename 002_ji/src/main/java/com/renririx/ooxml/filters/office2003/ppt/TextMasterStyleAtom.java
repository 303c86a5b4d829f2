package com.renririx.ooxml.filters.office2003.ppt;

// SKELETON
public class TextMasterStyleAtom
{
}
