/*
 * Supplies a break iterator: the locale's line iterator when line breaks are wanted, else an inner
 * iterator that breaks only after spaces and hyphens. That inner iterator keeps its text and scan
 * position as state, so setText(String) must come before next(), and each next() resumes from the
 * previous break.
 */
package ji.util;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.Locale;

public class BreakIteratorHelper
{
	public BreakIterator getBreakIterator(boolean lineBreaks, Locale locale)
	{
		BreakIterator rslt;
		if(lineBreaks == true) 
			rslt = BreakIterator.getLineInstance(locale);
		else
			rslt = new SimpleBreakIterator();
		return rslt;
	}

	private class SimpleBreakIterator extends BreakIterator
	{
		public final int DONE = -1;
		private String theText;
		private int position;
		private final char[] breakChars = {' ', '-'};

		public SimpleBreakIterator()
		{
		}

		@Override
		public int first()
		{
			return next();
		}

		@Override
		public int last()
		{
			return 0;
		}

		@Override
		public int next(int index)
		{
			return 0;
		}

		@Override
		public int next()
		{
			int nextBreak = getNextBreak(theText, position);
			if(nextBreak == DONE)
				return DONE;

			// Reports the offset just after the break char, so "ab cd" yields 3.
			position = nextBreak+1;
			return position;
		}

		private int getNextBreak(String text, int position)
		{
			int retval = -1;
			for (int i=0; i<breakChars.length; i++) {
				int nxt = text.indexOf(breakChars[i], position);

				if (nxt > -1) {
					// Keeps the nearest hit over all break chars: in "a-b c" from 0, the hyphen at
					// 1 beats the space at 3.
					if ((retval == -1) || (nxt < retval)) {
						retval = nxt;
					}
				}
			}
			return retval;
		}


		@Override
		public int previous()
		{
			return 0;
		}

		@Override
		public int following(int position)
		{
			return 0;
		}

		@Override
		public int current()
		{
			return 0;
		}

		@Override
		public CharacterIterator getText()
		{
			return null;
		}

		@Override
		public void setText(CharacterIterator character) {
		}

		@Override
		public void setText(String text) {
			theText = text;
			position = 0;
		}
	}
}
