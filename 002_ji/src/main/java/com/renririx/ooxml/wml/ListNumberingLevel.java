package com.renririx.ooxml.wml;

// SKELETON
public class ListNumberingLevel extends com.renririx.ooxml.common.ListNumberingLevel
{
}
