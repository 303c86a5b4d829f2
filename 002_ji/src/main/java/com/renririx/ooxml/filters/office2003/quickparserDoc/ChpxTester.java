/*
 * Decides whether any character-property exception in a list applies a style whose mapped id
 * contains "Heading", and stops at the first match.
 */
package com.renririx.ooxml.filters.office2003.quickparserDoc;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;

import java.util.ArrayList;

public class ChpxTester {
	public static boolean ChkChpxs(WordDocument word,ArrayList chpxs){
		int headerLevel = 0;
		for (int i = 0; i < chpxs.size(); i++)
		{
			if (ChkChpx(word,(CharacterPropertyExceptions)chpxs.get(i))){
				return true;
			}
		}		
		return false;
	}
	
	public static boolean ChkChpx(WordDocument word,CharacterPropertyExceptions chpx){
		// Exceptions without chpxHasStyle are never mapped, and the match is a substring test, so
		// ids such as "Heading1" and "MyHeading" both count.
		if (chpx.chpxHasStyle){
			String chpxMap =  FastRunPropertiesMapper.map (word, chpx);
			if (chpxMap!=null && chpxMap.length() > 0){
				if (chpxMap.indexOf("Heading") > -1){
					return true;
				}
			}
		}
		return false; 
	}
}
