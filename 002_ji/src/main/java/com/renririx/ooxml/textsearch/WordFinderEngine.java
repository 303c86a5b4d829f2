/*
 * Reports where each word on one page of a Document sits, through a WordFinder callback. findWords
 * walks the page's paragraph text and, for each word, finds the text elements covering the word's
 * index range. It takes one sub-rectangle from each of those elements and passes the word, its
 * page and the rectangles to the callback.
 */
package com.renririx.ooxml.textsearch;

import com.renririx.ooxml.api.WordFinder;
import com.renririx.ooxml.fixedmodel.Document;
import com.renririx.ooxml.fixedmodel.ParagraphText;
import com.renririx.ooxml.fixedmodel.TextElement;
import com.renririx.ooxml.layoutengine.text.LanguageDetector;

import java.util.ArrayList;

/**
 * find words from document page
 *
 */
public class WordFinderEngine {
	Document document;
	WordFinder wordFinder;
	/**
	 * 
	 * @param document
	 * @param wordFinder
	 */
	public WordFinderEngine(Document document, WordFinder wordFinder) {
		this.document = document;
		this.wordFinder = wordFinder;
	}

	public void findWords(int pageNum) {
		ArrayList<ParagraphText> paragraphs = document.getPage(pageNum).getParagraphsText();
		// A page with no paragraph text reports nothing.
		if(paragraphs == null)
			return;
		for(int i =0 ; i<paragraphs.size(); ++i) {
			ParagraphText pt = paragraphs.get(i);
			ArrayList<WordInfo> words = pt.getWordsInfo();
			for(int j=0; j<words.size(); j++) {
				WordInfo word = words.get(j);
				// There is one rectangle per covering text element, so a word spanning two
				// elements is reported with two rectangles.
				ArrayList rects = new ArrayList();
				ArrayList<TextElement> textElements = pt.getTargetTextElements(word.getStartIndex(), word.getEndIndex());
				for(int k=0 ; k<textElements.size(); ++k) {	
					TextElement te = textElements.get(k);
					// Complex-script detection depends only on the word, so every element of that
					// word is measured with the same flag.
					LanguageDetector ld = new LanguageDetector(word.getWord()); 	
					rects.add(te.getSubRectangle(word.getStartIndex(), word.getEndIndex(), ld.isComplexScript()));
				}
				// This is called once per word, even if no element covered it and rects is empty.
				wordFinder.wordFound(pageNum, word.getWord(), rects);
			}
		}
	}
	
}
