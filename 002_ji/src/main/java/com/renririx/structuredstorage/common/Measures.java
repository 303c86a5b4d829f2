package com.renririx.structuredstorage.common;

/**
* Contains static fields used to retrieve the size of Header and a Directory Entry.
*/
public final class Measures
{

	/**
	* The size of the Header
	*/
	public final static int HeaderSize = 512;
	/**
	* The size of the Directory Entry.
	*/
	public final static int DirectoryEntrySize = 128;
}
