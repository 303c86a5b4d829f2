package com.renririx.ooxml.wml;

// SKELETON
public class QuickParser
{
}
