/*
 * Turns a paragraph's style index istd into a style id by looking up its description in the
 * document's style sheet and passing it to StyleSheetMapper.makeStyleId.
 */
package com.renririx.ooxml.filters.office2003.quickparserDoc;

import com.renririx.ooxml.filters.office2003.word.ParagraphPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.filters.office2003.wordMappers.StyleSheetMapper;

public class ParagraphStyleMapper {
	public static String map(WordDocument word,ParagraphPropertyExceptions props)
	{ 
		return StyleSheetMapper.makeStyleId(word.Styles.getDescription(props.istd));
	}
}
