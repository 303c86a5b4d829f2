/*
 * Flattens an AttributedCharacterIterator into a plain string plus a list of run records, one per
 * stretch of characters that share the same attributes. Each record carries the font, colours,
 * underline, right-to-left and superscript flags read from the iterator, and its character count.
 */
package com.lowagie.text.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.CharacterIterator;
import java.util.ArrayList;

public class ZAttributedTextParser {

	String text;
	ArrayList runs = new ArrayList();
	
	public ZAttributedTextParser(AttributedCharacterIterator iterator) {
		ZTextRunAttributes runAttr = null;
		StringBuffer tx = new StringBuffer(iterator.getEndIndex());
		
		// The first character always opens a run, so runAttr is set before its length is first
		// incremented. An empty iterator leaves the text empty and the run list empty.
		for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next()) {
			if (iterator.getIndex() == iterator.getBeginIndex() || iterator.getIndex() == iterator.getRunStart()) {
				runAttr = parseRun(iterator);
				runs.add(runAttr);
			}
			runAttr.length++;
			tx.append(c);
		}
		this.text = tx.toString();
	}
	
	@SuppressWarnings("unchecked")
	ZTextRunAttributes parseRun(AttributedCharacterIterator iterator) {
		ZTextRunAttributes runAttr = new ZTextRunAttributes();
		// Only TextAttribute keys are read. The flag values are compared by identity with the
		// library constants, and any other key or value leaves the record's defaults.
		for (Attribute attr : iterator.getAttributes().keySet()) {
			if (attr instanceof TextAttribute) {
				TextAttribute textAttr = (TextAttribute) attr;
				if (textAttr.equals(TextAttribute.FONT)) {
					runAttr.font = (Font) iterator.getAttributes().get(textAttr);
				} else if (textAttr.equals(TextAttribute.FOREGROUND)) {
					runAttr.color = (Color) iterator.getAttributes().get(textAttr);
				} else if (textAttr.equals(TextAttribute.BACKGROUND)) {
					runAttr.backColor = (Color) iterator.getAttributes().get(textAttr);
				} else if (textAttr.equals(TextAttribute.UNDERLINE)) {
					if(iterator.getAttributes().get(textAttr) == TextAttribute.UNDERLINE_ON)
						runAttr.underline = true;
				} else if (textAttr.equals(TextAttribute.RUN_DIRECTION)) {
					if(iterator.getAttributes().get(textAttr) == TextAttribute.RUN_DIRECTION_RTL)
						runAttr.rtl = true;
				} else if (textAttr.equals(TextAttribute.SUPERSCRIPT)) {
					if(iterator.getAttributes().get(textAttr) == TextAttribute.SUPERSCRIPT_SUPER)
						runAttr.superscript = true;
				}
			}
		}
		return runAttr;
	}

	/**
	 * Returns false when there are no runs.
	 */
	boolean isRTL() {
		// the direction of the first run decides
		if (0 < runs.size())
			return ((ZTextRunAttributes)runs.get(0)).rtl;
		return false;
	}
	
	public String getText() {
		return this.text;
	}
	
	public ArrayList getRuns() {
		return this.runs;
	}
	
}
