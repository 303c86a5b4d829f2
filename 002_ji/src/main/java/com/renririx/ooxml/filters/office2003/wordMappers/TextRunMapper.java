/*
 * Builds one WmlRun from a list of Characters and the run's binary properties. The text is
 * filtered of control markers, and then properties are layered: direct properties from the chpx
 * first, then values gathered from the character style, paragraph run properties, default
 * character style and document defaults. Toggle values are resolved against that gathered set, and
 * the font name and size get fallbacks.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.wml.StyleManager;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlRunProperties;

import java.util.ArrayList;

public class TextRunMapper {

	public static WmlRun constructTextRun(ArrayList text, WmlRunProperties pap,
			CharacterPropertyExceptions chpx, WordDocument doc) {
		WmlRun r = new WmlRun();
		StringBuffer sb = new StringBuffer();
		// text must hold at least one Character. A trailing carriage return is left out of the
		// run.
		boolean endMarker = '\r' == ((Character) text.get(text.size() - 1)).charValue();
		for (int i = 0; i < text.size() - (endMarker ? 1 : 0); i++) {
			Character tc = (Character) text.get(i);
			boolean skip = false;

			if (tc.charValue() == 0x0008) // skip shape marker
				skip = true;
			if (tc.charValue() == 0x0007) // skip cell marker
				skip = true;
			// Codes 0x08, 0x07, 0x0C and 0x0B are dropped anywhere in the run. When nothing
			// remains, no text content is added.
			if (tc.charValue() == 0x000C)
				skip = true;

			if (tc.charValue() == 0x000B)
				skip = true;
			if (!skip)
				sb.append(text.get(i));
		}
		if (sb.length() > 0) {
			r.addContent(new RunContent(RunContent.TYPE_TEXT_STRING, sb.toString()));
		}
		WmlRunProperties refer = RunPropertiesMapper.map(doc, chpx);
		// dx collects inherited values. The character style is copied with true, and the paragraph
		// run properties, default character style and document defaults follow with false.
		WmlRunProperties dx = new WmlRunProperties();
		StyleManager stylemanager = doc.getStyleManager();
		String charStyle = refer.getStyle();
		if (charStyle != null  && stylemanager.getCharacterStyle(charStyle) != null) {
			
			WmlRunProperties rp = stylemanager.getCharacterStyle(charStyle)
					.getCharacterProperties();
			if(rp != null){
				dx.copyPropertiesDoc(rp, true);
			}
		}

		if(pap != null){
			dx.copyPropertiesDoc(pap, false);
		}

		if (stylemanager.getDefaultCharacterStyle() != null
				&& stylemanager.getDefaultCharacterStyle()
						.getCharacterProperties() != null) {
			dx.copyProperties(stylemanager.getDefaultCharacterStyle()
					.getCharacterProperties(), false);
		}

		if (stylemanager.getDocDefaultRunProperties() != null) {
			dx.copyProperties(stylemanager.getDocDefaultRunProperties(), false);
		}
		((WmlRunProperties) r.getProps()).copyProperties(refer, true);
		((WmlRunProperties) r.getProps()).copyProperties(dx, false);
		
		// 2 toggles the inherited value: 1 is on, 0 is off
		if (refer.getVisible() == 2) {
			if (dx.getVisible() == 1) {
				r.getProps().setVisible(0);
			} else if (dx.getVisible() == 0) {
				r.getProps().setVisible(1);
			} else {
				r.getProps().setVisible(0);
			}
		}

		// For example, refer italic 2 with dx italic 1 gives 0. Unlike visible, an unset dx value
		// gives 1 rather than 0.
		if (refer.getItalic() == 2) {
			if (dx.getItalic() == 1) {
				r.getProps().setItalic(0);
			} else if (dx.getItalic() == 0) {
				r.getProps().setItalic(1);
			} else {
				r.getProps().setItalic(1);
			}
		}

		if (refer.getBold() == 2) {
			if (dx.getBold() == 1) {
				r.getProps().setBold(0);
			} else if (dx.getBold() == 0) {
				r.getProps().setBold(1);
			} else {
				r.getProps().setBold(1);
			}
		}

		// Fallbacks apply after all copying: a missing ASCII font name becomes Arial, and a size
		// below 1 becomes 10.
		if (r.getProps().getAsciiFontName() == null) {
			r.getProps().setAsciiFontName("Arial");
		}
		if (r.getProps().getFontSize() < 1) {
			r.getProps().setFontSize(10);
		}
		return r;
	}
}
