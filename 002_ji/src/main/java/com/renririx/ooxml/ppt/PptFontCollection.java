package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.Environment;
import com.renririx.ooxml.filters.office2003.ppt.FontCollection;
import com.renririx.ooxml.filters.office2003.ppt.FontEntityAtom;

import java.util.ArrayList;

/**
 * Collection of the font type faces declared in a PPT document.
 */
public class PptFontCollection {
	/**
	 * collection of fonts used in PPT.
	 */
	private ArrayList fonts = new ArrayList();
	
	/**
	 * Returned by getFontName for any index past the end of the parsed list.
	 */
	static final private String DEFAULT_FONT = "Arial";
	
	/**
	 * @param env
	 * fonts are parsed in FontCollection and an array of FontEntityAtom objects was referenced by FontCollection.
	 */
	public PptFontCollection(Environment env) {
		// The environment must hold a FontCollection; the cast result is used without a null
		// check.
		FontCollection fontCollection=env.FirstChildWithType(FontCollection.class);
		// List order follows the font entity atoms, so a font's index in the document matches its
		// position here.
		for (int i=0;i<fontCollection.AllChildrenWithType(FontEntityAtom.class).size();i++){
			String temp=fontCollection.AllChildrenWithType(FontEntityAtom.class).get(i).TypeFace;
			fonts.add(temp);
		}
	}
	
	/**
	 * @param fontSymbol index of the font
	 * @return the font name, or the default font if the index is out of range
	 */
	public String getFontName(int fontSymbol) {
		// Only the upper bound is checked, so a negative index reaches get and throws instead of
		// falling back to the default font.
		if (fontSymbol < fonts.size()) {
			return (String) fonts.get(fontSymbol);
		}
		return DEFAULT_FONT;
	}
}
