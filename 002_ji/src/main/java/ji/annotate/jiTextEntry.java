package ji.annotate;

import java.awt.Component;
import java.awt.Point;
import java.util.Vector;

import ji.font.jiFontResource;
import ji.util.jiUtil;

import valritor.logging.jiLogManager;

/**
 * this class provides a helper for text annotations to maintain text history
 */
public class jiTextEntry
{
	/**
	 * Source of truth for length(); chars is the store-order copy used for per-character lookups
	 * and is rebuilt by setText.
	 */
	String text = null;
	int chars[] = null;
	String parentId = null;

	/**
	 * Static, so the selected string is shared by every instance, unlike selStart/selEnd which
	 * belong to this entry.
	 */
	private static String selection = null;	
	private int curCharPos = -1;
	/**
	 * Selection bounds are inclusive character indexes; -1 in either one means no selection is
	 * active.
	 */
	private int selStart = -1;
	private int selEnd = -1;
	
	/**
	 * Characters that end a word for nextWord and previousWord; the hyphen and underscore break
	 * words too.
	 */
	private String endWordChars = " []<>{}()\";.:=-+_&%#~|\\\n\r?!,@'*/";
	private int savedCharPos = -1;
	
	private Vector<jiHistory> textHistory = new Vector<jiHistory>();
	
	private boolean traceAnnotKeys = true;
	
	private int charX[] = null;
	private int charY[] = null;
	private int charW[] = null;
	private int charH[] = null;
	
	// determine if cursor is wrapped to next line 
	private boolean autoWrapped = false;  
	/**
	 * Set when the cursor lands on an auto-wrapped line end, so the caret is drawn after the last
	 * character of the previous line rather than at the start of the next.
	 */
	private boolean showBarAtEndOfPrevious = false;
	
	private int maxWC = 0;
	
	public jiTextEntry(String parentId)
	{
		this.parentId = parentId;
	}
	
	public final void setText(String text)
	{
		this.text = text;
		
		if ( text != null )
			chars = jiUtil.getUnicodeTextCharsInStoreOrder(text);
		else
			chars = null;
	}
	
	public final String getText() { return text; }
	/**
	 * assumes that the text string has already been loaded into 
	 * the text structure
	 * @return the current character position of cursor
	 */
	protected final int getCurrentChar() 
	{ 
		// Clamps a stale position after the text has shrunk, for example after restoreLastText; a
		// negative position is left as it is.
		if ( curCharPos > length() ) 
		{
			curCharPos = Math.max(length(), 0);
		}
		
		return curCharPos; 
	}
	
	public final int length()
	{
		if ( text != null ) { return jiUtil.getTextLengthInStoreOrder(text); }
		return 0;
	}
	
	public final int getNumLines()
	{
		int lines = 0;
		try
		{
			if ( (curCharPos >= 0) && (chars != null) && (charY != null) )
			{
				// Counts changes of y across the layout, so characters must be laid out in reading
				// order. Example: y values 0,0,12,12,24 give 3 lines.
				int y = charY[0];
				
				for(int i = 0; i < charY.length; i++)
				{
					if ( y != charY[i] ) { y = charY[i]; lines++; }
				}

				lines++;
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
		
		return lines;
	}
	
	public final int getClosestCharPos(Point pt)
	{
		int ch = 0;
		
		try
		{
			if ( (curCharPos >= 0) && (chars != null) && (charY != null) )
			{
				// Defaults to the end of the text when the point hits no character box; the box
				// edges are exclusive.
				ch = chars.length;
				for(int i = 0; i < charY.length; i++)
				{
					if ( (pt.x > charX[i]) && (pt.x < (charX[i]+charW[i])) && (pt.y > charY[i]) && (pt.y < charY[i]+charH[i]) )
					{
						ch = i;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
		
		return ch;
	}
	
	/**
	 * move cursor to end of text string i.e. last character in text string
	 * param selection - select to end of line 
	 * @return true if the selection has been reset, false otherwise
	 */
	public final boolean endChar(boolean selection)
	{
		boolean changed = false;
		
		showBarAtEndOfPrevious = false;
		
		int startChar = curCharPos;
		
		if ( text != null )
		{
			// Without text the position is left unchanged.
			curCharPos = jiUtil.getTextLengthInStoreOrder(text);
		}
		
		if ( !selection )
		{
			changed |= this.resetSelection();
		}
		else
		{
			if ( this.initSelection(0) )
				selStart = startChar;
			selEnd = getCurrentChar();
		}
		
		return changed;
	}
	
	/**
	 * calculates the position character at end of line
	 * i.e. last character that has the same Y coord
	 * of the character at the current character position
	 * @return character at end of line or if no update 
	 * the current char position
	 */
	private final int getEndOfLineChar()
	{
		int i = 0;
		
		autoWrapped = false;
		
		if ( charY != null )
		{
			if ( curCharPos >= 0 )
			{
				if ( curCharPos < charY.length )
				{
					// Walks forward until y changes; i ends just before the first character of the
					// next line.
					int start = Math.min(curCharPos, charY.length-1);
					int y = charY[start];
					for(int j = start; j < charY.length; j++)
					{
						if ( y != charY[j] )	{ 
							i = j-1; 
								
							// auto wrapping adds extra character to line
							if ( (chars != null) && (chars[i] != '\n') && (chars[i] != '\r') ) 
							{
								i++;
								autoWrapped = true;
							}
							
							break; 
						} 
					}
					
					// No y change was found, so the cursor is on the last line and the end of the
					// text is used.
					if ( (i == 0) && (text != null) ) { i = jiUtil.getTextLengthInStoreOrder(text); }
				}
				else
					return curCharPos;
			}
			else if ( text != null )
				i = jiUtil.getTextLengthInStoreOrder(text);
		}
		return i;
	}
	
	private final int getStartOfLineChar()
	{
		int i = 0;

		showBarAtEndOfPrevious = false;
		
		if ( charY != null )
		{
			if ( curCharPos >= 0 )
			{
				if ( curCharPos < charY.length )
				{
					i = Math.min(curCharPos, charY.length-1);
					int y = charY[i];
					for(; i > 0; i--)
					{
						if ( y != charY[i] )	{ 
							// The scan stopped on the previous line's last character, so one step
							// forward is the line start; the loop never checks index 0, which
							// therefore counts as a line start.
							i = i+1; break; 
						} 
					}
					
				}
				else
					return curCharPos;
			}
		}
		return i;
	}
	
	public final boolean endOfLine(boolean selection)
	{
		boolean changed = false;
		
		int startChar = curCharPos;
		// Must run before autoWrapped is read, because getEndOfLineChar resets that flag.
		curCharPos = getEndOfLineChar();
		
		if ( autoWrapped )
		{
			showBarAtEndOfPrevious = true;
		}
		
		if ( !selection )
		{
			changed |= this.resetSelection();
		}
		else
		{
			this.initSelection(0);
			
			selStart = startChar;
			selEnd = curCharPos;
			
			// ensure auto wrapped line doesn't reselect new line
			
			if ( (selEnd >= chars.length) || ((chars[selEnd] != '\n') && (chars[selEnd] != '\r')) )
				selEnd--;
		}
		
		return changed;
	}
	
	public final boolean isShowBarAtEndOfPrevious()
	{
		return showBarAtEndOfPrevious;
	}
	
	public final boolean startOfLine(boolean selection)
	{
		boolean changed = false;
		
		int startChar = curCharPos;
		curCharPos = getStartOfLineChar();
		
		if ( !selection )
			changed |= this.resetSelection();
		else
		{
			this.initSelection(-1);
			
			selStart = curCharPos;
			// The selection is inclusive, so it ends one before the position where the move
			// started.
			selEnd = startChar-1;
			
			changed = true;
		}
		return changed;
	}
	
	public final int getMaxLineCharPos()
	{
		return getEndOfLineChar();
	}
	
	public final boolean isCharAtEnd()
	{
		return curCharPos == length();
	}
	
	public final boolean isCharAtEndOfLine()
	{
		int endPos = getEndOfLineChar();
		return (curCharPos == endPos);
	}
	
	public final boolean nextChar(boolean selection)
	{
		boolean changed = false;
		
		showBarAtEndOfPrevious = false;
		
		// save existing selection position therefore if end of string has been
		// reached continue selection
		
		int startPos = selStart;
		int endPos = selEnd;
		
		if ( selection )
		{
			if ( selStart < 0 )
				selStart = curCharPos;
		}
		
		if ( text != null )
		{
			curCharPos = Math.min(curCharPos+1, jiUtil.getTextLengthInStoreOrder(text));
		}
		
		if ( selection )
		{
			// The cursor moved into an existing selection from its start, so the selection shrinks
			// from the left.
			if ( selEnd >= curCharPos )
				selStart = curCharPos;
			
			if ( (selEnd < curCharPos) || (startPos <= 0) )
				selEnd = curCharPos - 1;
			
			if ( (startPos != selStart) || (endPos != selEnd) )
				changed = true;
		}
		else
		{
			changed |= this.resetSelection();
		}
		
		return changed;
	}
	
	public final boolean nextLine(boolean selection)
	{
		boolean changed = false;
		
		showBarAtEndOfPrevious = false;
		
		// save existing selection position therefore if end of string has been
		// reached continue selection
		
		int startPos = selStart;
		int endPos = selEnd;
		
		// determine end of current line

		if ( curCharPos >= 0 )
		{
			if ( selection )
			{
				if ( selStart < 0 )
					selStart = curCharPos;
			}
			
			int i = getEndOfLineChar();
			
			// determine current x pos of character selected in line
			// i.e. if we move from 32 in line 1 xpos = 5 to 34 with xpos = 10"
			
			int xpos = charX[Math.min(curCharPos, charX.length-1)];
			
			// xpos2 is never read; only xpos guides the column choice.
			if ( (i > 0) && (chars != null) )
			{
				int xpos2 = charX[Math.min(curCharPos, charX.length-1)];
				
				if ( i < charX.length )
				{
					int ypos = charY[Math.min(curCharPos, charY.length-1)];
					// Advances i to the first character whose y differs from the cursor line, that
					// is the start of the next line.
					while ( (ypos == charY[i]) && (i < charX.length-1) ) { i++; }
				}
				
				curCharPos = i = Math.min(i, chars.length-1);
				
				// determine next line length i.e. until end of next line
				
				int endNL = getEndOfLineChar();
				
				// determine which character position on next line is nearest to
				// current x pos if cursor is on 11 in line(i) we want to move to 
				// 32 in line(i+1)
				
				if ( charY != null )
				{
					// if the x pos is greater than all x poss in line then reset
					// pos to start of line that is closest if x pos on current line
					// is 11 character on next line is 32
					// if no char found with x pos <= current then set current pos to 
					// start of line
					
					int closestCh = i;
					
					// Keeps the rightmost character on the next line whose x does not exceed the
					// original x; if none qualifies the cursor stays at the line start.
					for(int j = i; j < endNL; j++)
					{
						if ( charX[j] <= xpos )
							closestCh = j;
					}
					
					if ( closestCh != i )
						curCharPos = closestCh;
				}
			}
			
			if ( selection )
			{
				if ( selEnd >= curCharPos )
					selStart = curCharPos;
				
				if ( (selEnd < curCharPos) || (startPos <= 0) )
					selEnd = curCharPos - 1;
				
				if ( (startPos != selStart) || (endPos != selEnd) )
					changed = true;
			}
			else
			{
				changed |= this.resetSelection();
			}
		}

		return changed;
	}
	
	public final boolean nextWord(boolean selection)
	{
		boolean changed = false;
		
		showBarAtEndOfPrevious = false;
		
		// save existing selection position therefore if end of string has been
		// reached continue selection
		
		int startPos = selStart;
		int endPos = selEnd;

		try
		{
			if ( chars != null )
			{
				if ( selection )
				{
					if ( selStart < 0 )
						selStart = curCharPos;
				}
				
				int j = curCharPos;
				
				int len = chars.length;
				int i;
				for(i = j; i < len; i++)
				{
					if ( endWordChars.indexOf(chars[i]) >= 0 )
					{
						// set char pos to char after word i.e. a space
						curCharPos = Math.min(i+1, chars.length-1);
						break;
					}
				}
				
				if ( i == len )
				{
					// No separator was found, so the cursor moves to the end of the text.
					curCharPos = Math.min(len, chars.length);
				}
				
				if ( selection )
				{
					if ( selEnd >= curCharPos )
						selStart = curCharPos;
					
					if ( (selEnd < curCharPos) || (startPos <= 0) )
						selEnd = curCharPos - 1;
					
					if ( (startPos != selStart) || (endPos != selEnd) )
						changed = true;
				}
				else
				{
					changed |= this.resetSelection();
				}				
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
		
		return changed;
	}
	
	public final boolean previousChar(boolean selection)
	{
		boolean changed = false;
		
		showBarAtEndOfPrevious = false;
		
		// save existing selection position therefore if end of string has been
		// reached continue selection
		
		int startPos = selStart;
		int endPos = selEnd;
		
		if ( selection )
		{
			// only update start position if no existing valid range is present
			
			if ( selStart <= 0 )
			{
				if ( selEnd > 0 )
					selEnd = Math.min(selEnd, curCharPos-1);
				else
					selEnd = curCharPos-1;
			}
		}
		
		if ( curCharPos > 0 )
		{
			curCharPos--;
		}
		
		if ( selection )
		{
			// start pos < end pos
			
			if ( (selStart < curCharPos) && (selStart >= 0) )
			{
				if ( selEnd > 0 )
					selEnd = Math.min(selEnd, curCharPos-1);
				else
					selEnd = curCharPos-1;
			}
			
			if ( selStart > curCharPos )
			{
				selStart = curCharPos;
			}
			else
			{
				if ( selStart <= 0 )
					selStart = curCharPos;
			}
			
			if ( (startPos != selStart) || (endPos != selEnd) )
				changed = true;
		}
		else
		{
			changed |= this.resetSelection();
		}
		
		return changed;
	}
	
	public final boolean previousLine(boolean selection)
	{
		boolean changed = false;
		
		showBarAtEndOfPrevious = false;
		
		// save existing selection position therefore if end of string has been
		// reached continue selection
		
		int startPos = selStart;
		int endPos = selEnd;
		
		if ( selection )
		{
			// only update start position if no existing valid range is present
			
			if ( selStart <= 0 )
			{
				if ( selEnd > 0 )
					selEnd = Math.min(selEnd, curCharPos-1);
				else
					selEnd = curCharPos-1;
			}
		}
		
		// determine start of current line

		if ( curCharPos > 0 )
		{
			int i = getStartOfLineChar();
			
			// determine current x pos of character selected in line
			// i.e. if we move from 32 in line 1 xpos = 5 to 34 with xpos = 10"
			
			int xpos = charX[Math.min(curCharPos, charX.length-1)];
			
			if ( i > 0 )
			{
				int xpos2 = charX[Math.min(curCharPos, charX.length-1)];
				
				// Steps onto the last character of the previous line so that getStartOfLineChar
				// finds that line's start.
				curCharPos = Math.max(i-1, 0);
				
				// determine start of previous line
				
				int startNL = getStartOfLineChar();
				
				// determine which character position on previous line is nearest to
				// current x pos
				
				if ( charY != null )
				{
					// pick the leftmost character on the previous line whose x pos
					// is at or beyond the current x pos; if none is found keep the
					// last character of that line
					
					int closestCh = i-1;
					
					for(int j = i-1; j >= startNL; j--)
					{
						if ( charX[j] >= xpos )
							closestCh = j;
					}
					
					if ( closestCh != i-1 )
						curCharPos = closestCh;
				}
			}
			
		}
		
		if ( selection )
		{
			// start pos < end pos
			
			if ( (selStart < curCharPos) && (selStart >= 0) )
			{
				if ( selEnd > 0 )
					selEnd = Math.min(selEnd, curCharPos-1);
				else
					selEnd = curCharPos-1;
			}
			
			if ( selStart > curCharPos )
			{
				selStart = curCharPos;
			}
			else
			{
				if ( selStart <= 0 )
					selStart = curCharPos;
			}
			
			if ( (startPos != selStart) || (endPos != selEnd) )
				changed = true;
		}
		else
		{
			changed |= this.resetSelection();
		}
		
		return changed;
	}
	
	public final boolean previousWord(boolean selection)
	{
		boolean changed = false;
		
		if ( traceAnnotKeys )
			jiLogManager.logText(parentId, "previousWord: "+selection);
		
		// save existing selection position therefore if end of string has been
		// reached continue selection
		
		if ( curCharPos > 0 )
		{
			int startPos = selStart;
			int endPos = selEnd;
			int parseStartPos = curCharPos;
			
			if ( selection )
			{
				// only update start position if no existing valid range is present
				
				if ( selStart <= 0 )
				{
					if ( selEnd > 0 )
						selEnd = Math.max(Math.min(selEnd, curCharPos-1), 0);
					else
						selEnd = Math.max(curCharPos-1, 0);
				}
			}
			
			// handle existing selection
			
			if ( curCharPos <= 1 )
			{
				curCharPos = 0;
			}
			else if ( chars != null )
			{
				// Starts two back so that a separator just before the cursor does not stop the
				// scan immediately.
				int j = Math.max(curCharPos-2, 0);
				
				if ( j > 1 )
				{
					int len = -1;
					for(int i = j; i > 0; i--)
					{
						if ( endWordChars.indexOf(chars[i]) >= 0 )
						{
							len = i; break;
						}
					}
	
					// ensure current location is past space/character that is specified for word
					
					curCharPos = Math.max(len+1, 0);
					
					// The scan stopped on a separator at index 1 or ran out at index 1; either way
					// the cursor goes to the start of the text.
					if ( endWordChars.indexOf(chars[curCharPos]) >= 0 )
					{
						curCharPos = 0;
					}
				}
				else
				{
					curCharPos = 0;
				}
			}
			
			if ( selection )
			{
				// start pos < end pos
				
				if ( (selStart < curCharPos) && (selStart > 0) )
				{
					if ( selEnd > 0 )
						selEnd = Math.min(selEnd, curCharPos-1);
					else
						selEnd = curCharPos-1;
				}
				
				if ( selStart > curCharPos )
				{
					selStart = curCharPos;
				}
				else
				{
					if ( selStart <= 0 )
						selStart = curCharPos;
				}
				
				if ( (startPos != selStart) || (endPos != selEnd) )
					changed = true;
			}
			else
			{
				changed |= this.resetSelection();
			}
		}
		
		return changed;
	}

	
	public final void setCurrentCharPos(int value)
	{
		this.curCharPos = value;
	}
	
	public final boolean initSelection(int offset)
	{
		// new selection
		if ( (selStart < 0) || (selEnd < 0) )
		{
			// Only opens a new selection when none exists; the offset places the anchor relative
			// to the cursor, for example -1 to end just before it.
			selStart = getCurrentChar() + offset;
			selEnd = selStart;
			
			return true;
		}
		
		return false;
	}
	
	public final void setSelection(String selection)
	{
		jiTextEntry.selection = selection;
	}
	
	public final String getSelection() { return selection; }
	public final int getSelStart() { return selStart; }
	public final int getSelEnd() { return selEnd; }
	
	public final boolean homeChar(boolean selection)
	{
		boolean changed = false;
		
		showBarAtEndOfPrevious = false;
		
		curCharPos = 0;
		
		if ( !selection )
			changed |= this.resetSelection();
		else
		{
			this.initSelection(-1);
			selStart = 0;
			
			changed = true;
		}
		
		return changed;
	}

	/******************************************************************************************************
	 * this method saves the current char position
	 ******************************************************************************************************/
	public final void saveCursorPosition()
	{
		savedCharPos = curCharPos;
	}
	
	/******************************************************************************************************
	 * this method restores the saved char position
	 ******************************************************************************************************/
	public final void restoreCursorPosition()
	{
		curCharPos = savedCharPos;
	}
	
	public final boolean resetSelection()
	{
		// Reports a change only when a bound was above 0, so a selection of just index 0 reports
		// false.
		boolean changed = (selStart>0) || (selEnd>0);
		
		selStart = -1;
		selEnd = -1;
		
		return changed;
	}
	
	/******************************************************************************************************
	 * this method sets the character positions of the image/text
	 ******************************************************************************************************/
	public final void setTextPositions(Component component, int x[], int y[], 
			int w[], int h[], jiFontResource resource)
	{
		if ( x != null )
		{
			charX = new int[x.length];
			charY = new int[y.length];
			charW = new int[w.length];
			charH = new int[h.length];
			
			// The arrays are copied so that later changes by the caller do not affect this layout.
			// All four arrays are expected to match chars.length.
			for(int i = 0; i < x.length; i++)
			{
				charX[i] = x[i];
			}
			
			for(int i = 0; i < y.length; i++)
			{
				charY[i] = y[i];
			}
			
			for(int i = 0; i < w.length; i++)
			{
				charW[i] = w[i];
			}
			
			for(int i = 0; i < h.length; i++)
			{
				charH[i] = h[i];
			}

			if ( (chars == null) && (text != null) )
				chars = jiUtil.getUnicodeTextCharsInStoreOrder(text);
			
			// The widest line depends on both text and layout, so it is recomputed whenever the
			// positions change.
			setMaxWC(component, resource);
		}
	}
	/**
	 * calculates the maximum width of 1 line (pixels)
	 * @param resource  the resource
	 */
	public final void setMaxWC(Component component, jiFontResource resource)
	{
		try
		{
			if ( (!jiUtil.isEmpty(text)) && (resource != null) && (charY != null) )
			{
				if ( chars == null )
				{
					chars = jiUtil.getUnicodeTextCharsInStoreOrder(text);
				}
				
				int stc = 0;
				maxWC = 0;
				
				int strY = -1;
				for(int i = 0; i < chars.length; i++)
				{
					// strY is the y of the line being measured; -1 means the next character starts
					// a new line.
					if ( strY < 0 )	strY = charY[i];
					if ( (chars[i] != '\n') && (chars[i] != '\r') )
					{
						if ( strY == charY[i] )
							stc += resource.getWidths(component, (char)chars[i]+"", false, null);
						else
						{
							// The first character of a new line is skipped here and its width is
							// not counted.
							maxWC = Math.max(maxWC, stc);
							
							stc = 0;
							strY = -1;
						}
					}
					else
					{
						if ( stc > maxWC )
							maxWC = stc;
						
						stc = 0;
						strY = -1;
					}
				}
				
				// must do this so final line pixels are considered
				maxWC = Math.max(maxWC, stc);
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}
	
	public final int getMaxWidthChars()
	{
		return maxWC;
	}
	
	/******************************************************************************************************
	 * the following code adds the current text to the history vector. 
	 ******************************************************************************************************/
	public final void addToTextHistory()
	{
		try
		{
			if ( jiUtil.isEmpty(text) )
			{
				// A null or empty text is stored as "" so that restoring always yields a non-null
				// string.
				textHistory.addElement(new jiHistory("", curCharPos));
			}
			else 
			{
				textHistory.addElement(new jiHistory(text, curCharPos));
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
    }
	
	/**
	 * restores the text to previous history entry
	 */
	public final void restoreLastText(Component component, jiFontResource resource)
	{
        String texth = "";
		
		try
		{
            if ( (textHistory != null) && (textHistory.size() > 0) )
			{
				// Works as a stack: the newest snapshot is restored and removed.
				jiHistory history = textHistory.elementAt(textHistory.size() - 1);
				textHistory.removeElementAt(textHistory.size() - 1);
				// Only text changes here; chars and the layout arrays keep the old values until
				// setText or setTextPositions is called.
				text = history.texth;
				curCharPos = history.charPos;
            
                history.releaseResources();
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}        
	}
	
	public final void clearHistory()
	{
		try
		{
			if ( textHistory != null )
			{
				int size = ( textHistory.size() );
				while( size > 0 )
				{
					// Each removed entry is released first.
					textHistory.elementAt(0).releaseResources();
					textHistory.removeElementAt(0);
					 size = ( textHistory.size() );
				}
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}                
	}

	/****************************************************************************************************
	 * @return a signature of the history used for comparing history entries
	 */
	public final String getHistorySignature()
	{
		StringBuffer signature = new StringBuffer("");
		
		try
		{
			if ( textHistory != null )
			{
				for(int i = 0; i < textHistory.size(); i++)
				{
					jiHistory text = textHistory.elementAt(i);
					// Uses jiHistory's default toString, so the signature shows which objects are
					// held, not their text.
					signature.append(text + "");
				}
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
		
		return signature.toString();
	}
	
	/****************************************************************************************************
	 * @return the history list
	 */
	public final Vector<jiHistory> getHistory()
	{
		return this.textHistory;
	}
	
	/****************************************************************************************************
	 * history entries of the passed object are added to this object's history
	 * @param object
	 */
	public final void setHistoryCopy(jiTextEntry object)
	{
		try
		{			
			// first clear existing history if any
			
			clearHistory();
			
			// now get new copy
			
			Vector<jiHistory> text = object.getHistory();
			if ( text != null )
			{
				// Each jiHistory is copied, so clearing either history leaves the other intact.
				for(jiHistory h : text)
				{
					textHistory.addElement(new jiHistory(h.texth, h.charPos));
				}
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}
	}
	
	/********************************************************************************************************************
	 * vector is set to empty if not an empty vector all the resources of the objects contained herein are released
	 ********************************************************************************************************************/
	private final void releaseHistory()
	{
		try
		{
			if ( textHistory != null )
			{
				clearHistory();
				// After this call the history is null; the null checks in the history methods
				// allow for that.
				textHistory = null;
			}
		}
		catch(Exception e)
		{
			jiLogManager.handleException(parentId, e);
		}      
	}
	
	/********************************************************************************************************************
	 * this method releases all the resources allocated by this object
	 ********************************************************************************************************************/
	public final void releaseResources()
	{
		this.releaseHistory();
		
		charX = null;
		charY = null;
		charW = null;
		charH = null;
		
		this.text = null;
		this.chars = null;
	}
	
	
	
	/**
	 * One undo snapshot: the text and cursor position at the time it was pushed; releaseResources
	 * drops only the text.
	 */
	class jiHistory
	{
        String texth = null;
		int charPos = 0;
		
		public jiHistory(String last, int charPos)
		{
            this.texth = last;
			this.charPos = charPos;
		}
		
        public void releaseResources() { texth = null; }
	}
}
