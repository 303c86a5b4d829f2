package com.renririx.structuredstorage.common;

/**
* This class contains 2 static fields which are: 
* DE_RED (int) and DE_BLACK (int) defining values
* of the color of Directory Entry.
*/
public class DirectoryEntryColor
{
	/**
	* represents the RED color value of a directory
	*/
    public static final int DE_RED = 0;
	/**
	* represents the BLACK color value of a directory
	*/
    public static final int DE_BLACK = 1;
}
