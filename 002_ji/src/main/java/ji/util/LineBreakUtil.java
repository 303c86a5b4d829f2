/*
 * Marks the characters after which text may wrap. findLineBreaks takes a simple or complex
 * BreakIterator, chosen from the wrap method setting, and flags the character just before each
 * break position. When wrapAtNewline is false, a break directly after a CR or LF is not marked.
 */
package ji.util;

import java.text.BreakIterator;
import java.util.Locale;

import ji.document.jiDocumentConfig;

public class LineBreakUtil {
	public static final boolean[] findLineBreaks(String text, Locale textLocale, boolean wrapAtNewline, String wrapMethod) {
		boolean[] ret = new boolean[text.length()];
		BreakIterator iter = new BreakIteratorHelper().getBreakIterator(jiDocumentConfig.isSet(wrapMethod, jiDocumentConfig.COMPLEX_BREAK_LINE_METHOD), textLocale);
		iter.setText(text);
		int start = iter.first();
		while (start != BreakIterator.DONE) {
			if (!wrapAtNewline) {
				int checkChar = start - 1;
				if (checkChar > 0 && checkChar < text.length()) {
					char oneCharBack = text.charAt(checkChar);
					if (oneCharBack == '\n' || oneCharBack == '\r')
						start = 0;
				}
			}
			// One flag per character, so a break at offset n sets ret[n-1]; offset 0, and any
			// break reset to 0 above, is never marked.
			if (start > 0)
				ret[start-1] = true;
			start = iter.next();
		}
		return ret;
	}
}
