/*
 * Maps a character-property exception to a style id by finding sprms with opcode 18992, looking up
 * that style's description and passing it to StyleSheetMapper.makeStyleId.
 */
package com.renririx.ooxml.filters.office2003.quickparserDoc;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.filters.office2003.wordMappers.StyleSheetMapper;
import com.renririx.util.ByteUtils;

import java.util.ArrayList;

public class FastRunPropertiesMapper {
	public static String map(WordDocument word , CharacterPropertyExceptions props)
	{ 
		String fontName=null ;
		ArrayList grpprl = props.grpprl;
		// A later matching sprm overwrites an earlier one, so the last one wins, and null is
		// returned when none matches.
		for (int i = 0; i < grpprl.size(); i++)
		{
			SinglePropertyModifier sprm = (SinglePropertyModifier)grpprl.get(i);
		
			switch (sprm.OpCode)
			{
				case 18992: // character style index
				{ 
					char index = ByteUtils.ToUInt16(sprm.Arguments,0); 
					int temp = (int)index;

					fontName = StyleSheetMapper.makeStyleId(word.Styles.getDescription((char)temp));
					break;
				}
				default:
					break;
			}
		}
		return fontName;
	}
	
}
