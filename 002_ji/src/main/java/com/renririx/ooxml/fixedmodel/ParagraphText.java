/*
 * Holds one paragraph's string together with the TextElements that show its characters, each
 * carrying a begin and end character index. getWordsInfo splits the string into runs of letters
 * and digits with inclusive indices. The two lookup methods find elements by character range,
 * either by overlap or by an exact match.
 */
package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.textsearch.WordInfo;

import java.util.ArrayList;

public class ParagraphText implements Cloneable {
	private String text;
	private ArrayList<TextElement> textElements = new ArrayList<TextElement>();

	public ParagraphText(String text) {
		this.text = text;
	}

	/**
	 * Null is ignored; elements are kept in insertion order, which getTargetTextElements
	 * preserves.
	 */
	public void addTextElement(TextElement te) {
		if (te == null)
			return;
		textElements.add(te);
	}

	public String getText() {
		return text;
	}

	public ArrayList<TextElement> getTextElements() {
		return textElements;
	}

	/**
	 * Any character that is not a letter or digit ends a word. For example, "ab cd" gives "ab" at
	 * 0 to 1 and "cd" at 3 to 4; an empty string gives an empty list.
	 */
	public ArrayList<WordInfo> getWordsInfo() {
		ArrayList<WordInfo> wordsInfo = new ArrayList<WordInfo>();

		int firstCharIndex = 0;
		int realLastCharIndex = 0;
		boolean insideChar = false;
		String word = new String();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean isAlphabetic = Character.isLetterOrDigit(c);
			if (!insideChar && isAlphabetic) {
				// this is the first character for that word
				if (word.length() == 0) {
					firstCharIndex = i;
					realLastCharIndex = i;
				}
				word = word + c;
				realLastCharIndex++;
			} else {
				int lastCharIndex = i - 1;
				if (word.length() > 0) {
					wordsInfo.add(new WordInfo(word, firstCharIndex, lastCharIndex));
				}
				word = new String();
				if (isAlphabetic) {
					insideChar = true;
				} else {
					insideChar = false;
				}
			}
		}
		// add remaining characters if any
		if (word.length() > 0) {
			// realLastCharIndex is one past the last character added, hence the minus one to keep
			// the end inclusive.
			wordsInfo.add(new WordInfo(word, firstCharIndex, realLastCharIndex - 1));
		}
		return wordsInfo;
	}

	/**
	 * Both ranges are inclusive, so an element spanning 5 to 9 is returned for a request of 9 to
	 * 12 but not for 10 to 12.
	 */
	public ArrayList<TextElement> getTargetTextElements(int beginCharIndex, int endCharIndex) {
		ArrayList<TextElement> tes = new ArrayList<TextElement>();
		TextElement te = null;
		int textElementsIndex = 0;
		int charIndex = 0;
		for (; textElementsIndex < textElements.size(); textElementsIndex++) {
			te = textElements.get(textElementsIndex);
			int tebci = te.getBeginCharIndex();
			if (te.getEndCharIndex() < beginCharIndex || tebci > endCharIndex) {
				continue;
			}
			tes.add(te);
		}
		return tes;
	}

	/**
	 * Needs an exact match on both indices; if several elements match, the last one wins, and null
	 * means none matched.
	 */
	public TextElement getTextElementByIndex(int beginIndex, int endIndex) {
		TextElement targetTextElement = null;
		int textElementIndex = 0;
		int charIndex = 0;
		TextElement te;
		for (; textElementIndex < textElements.size(); textElementIndex++) {
			te = textElements.get(textElementIndex);
			int tebci = te.getBeginCharIndex();
			int teeci = te.getEndCharIndex();
			if (beginIndex != tebci || endIndex != teeci) {
				continue;
			}
			targetTextElement = te;
		}
		return targetTextElement;
	}
}
