/*
 * Builds a single text run for a chunk whose character style id contains "Heading", and returns
 * null for any other style so callers can drop the chunk.
 */
package com.renririx.ooxml.filters.office2003.quickparserDoc;

import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.flowmodel.RunProperties;
import com.renririx.ooxml.wml.WmlRun;

import java.util.ArrayList;

public class FastTextRunMapper {
	public static WmlRun constructTextRun(ArrayList chars, CharacterPropertyExceptions chpx, WordDocument word){
		StringBuffer sb = new StringBuffer();
		WmlRun run ;
		RunContent runContent;
		String fontName = FastRunPropertiesMapper.map(word, chpx);
		if (fontName!=null && fontName.length() >0 && fontName.indexOf("Heading") > -1)
		{
	
			// chars must not be empty here, since its last element is read. A trailing carriage
			// return is left out, so ['T','o','p', carriage return] gives "Top".
			boolean isParagraphMark = '\r' == (Character)chars.get(chars
					.size() - 1);
			for (int i = 0; i < chars.size() - (isParagraphMark ? 1 : 0); i++)
			{
				char c = (Character)chars.get(i);
				if (c != 8 && c !=7 && c !=12 && c != 11)
					sb.append(chars.get(i));
			}

			RunProperties prop = new RunProperties();
			// The style id is stored as the ASCII font name, and QuickDocumentMapper reads it back
			// from the first run as the paragraph's style.
			prop.setAsciiFontName(fontName);

			run = new WmlRun ();
			runContent = new RunContent(RunContent.TYPE_TEXT_STRING, sb.toString());
			run.setProps(prop);
			run.addContent(runContent);
		}
		else
		{
			return null;
		}
	return run;
	}
}
