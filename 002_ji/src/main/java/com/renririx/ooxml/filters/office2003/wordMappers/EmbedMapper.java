package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;

/**
 * The Class EmbedMapper.
 */
public class EmbedMapper {
	
	/**
	 * Map embeded.
	 * 
	 * @param wordDocument the word document
	 * @param cpe the cpe
	 * @param cp the cp
	 */
	public static void MapEmbeded(WordDocument wordDocument, CharacterPropertyExceptions cpe, int cp){

		// Each search returns cp itself when no mark is found, so a missing mark never compares as
		// lying before fieldEnd.
		int objectPos = searchNextTextMark(wordDocument, cp, 0x01);
		int picturePos = searchNextTextMark(wordDocument, cp, 0x14);
		int fieldEnd = searchNextTextMark(wordDocument, cp, 0x15);

		if (objectPos < fieldEnd )
		{
			int fc = wordDocument.PieceTable.getFFromC(objectPos);
			// The character properties are looked up for the one-character file range at the
			// object mark.
			CharacterPropertyExceptions cps = (CharacterPropertyExceptions) wordDocument.GetCharacterPropertyExceptions(fc, fc + 1).get(0);

			if (picturePos < fieldEnd)
			{
				int pfc = wordDocument.PieceTable.getFFromC(picturePos);
				
				CharacterPropertyExceptions cpsPic = (CharacterPropertyExceptions) wordDocument.GetCharacterPropertyExceptions(pfc, pfc + 1).get(0);

				OleObject embededObject = new OleObject(cpsPic, wordDocument.Storage);

			}
		}	    
	}
	
	/**
	 * Search next text mark.
	 * 
	 * @param wordDocument the word document
	 * @param cp the cp
	 * @param mark the mark
	 * 
	 * @return the int
	 */
	protected static int searchNextTextMark(WordDocument wordDocument, 
	        int cp, 
	        int mark)
	{
	    int start = cp;
	    // The scan covers positions from cp up to the end of the text and stops at the first
	    // match.
	    for (int i = cp; i < wordDocument.getTextSize(); i++)
	    {
	        if (wordDocument.getTextAt(i) == mark)
	        {
	            start = i;
	            break;
	        }
	    }
	    return start;
	}

}
