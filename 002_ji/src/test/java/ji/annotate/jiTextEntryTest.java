package ji.annotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cursor keys, selection and undo history of a text annotation being edited.
 */
public class jiTextEntryTest
{
	/** "ab\ncd" on two lines, one position per character, as a text annotation lays it out. */
	private static jiTextEntry twoLines(int cursor)
	{
		jiTextEntry entry = new jiTextEntry("textEntryTest");
		entry.setText("ab\ncd");
		// One entry per character of "ab\ncd", the newline included, so five in each array. In the
		// third array, indices 0 to 2 share one value and 3 and 4 another, which gives the two
		// lines.
		entry.setTextPositions(null, new int[] { 0, 5, 10, 0, 5 }, new int[] { 0, 0, 0, 10, 10 },
				new int[] { 5, 5, 5, 5, 5 }, new int[] { 10, 10, 10, 10, 10 }, null);
		entry.setCurrentCharPos(cursor);
		return entry;
	}

	@Test
	public void keysAtTheEndOfTheLastLineKeepTheCursorInTheText()
	{
		// Shift+End on the last line selects to the end of the text.
		jiTextEntry entry = twoLines(3);
		entry.endOfLine(true);
		// The cursor starts at 'c' (3). The selection ends at 4, the index of 'd', which is the
		// last character.
		assertEquals(3, entry.getSelStart());
		assertEquals(4, entry.getSelEnd());

		// Up and Down with the cursor after the last character.
		entry = twoLines(5);
		entry.previousLine(false);
		assertTrue(entry.getCurrentChar() >= 3 && entry.getCurrentChar() <= 5);
		entry = twoLines(5);
		entry.nextLine(false);
		assertTrue(entry.getCurrentChar() >= 3 && entry.getCurrentChar() <= 5);
	}

	@Test
	public void shiftEndSelectsFromTheCursorToTheEnd()
	{
		jiTextEntry entry = twoLines(1);
		// endChar moves the cursor to 5, after the last character. The anchor stays where the
		// cursor was, at 1.
		entry.endChar(true);
		assertEquals(5, entry.getCurrentChar());
		assertEquals(1, entry.getSelStart());
	}

	@Test
	public void ctrlLeftInTheFirstWordGoesToTheStart()
	{
		jiTextEntry entry = new jiTextEntry("textEntryTest");
		entry.setText("hello");
		entry.setCurrentCharPos(4);
		// There is no word break before position 4, so the only word start to go back to is 0.
		entry.previousWord(false);
		assertEquals(0, entry.getCurrentChar());
	}

	@Test
	public void copiedHistoryOutlivesTheOriginalsClearing()
	{
		jiTextEntry original = new jiTextEntry("textEntryTest");
		original.setText("one");
		original.setCurrentCharPos(3);
		original.addToTextHistory();
		original.setText("one two");

		jiTextEntry copy = new jiTextEntry("textEntryTest");
		copy.setText("one two");
		copy.setHistoryCopy(original);
		// Clearing the original must not reach the copy's history. The copy still restores "one"
		// with its cursor at 3, as it was recorded.
		original.clearHistory();

		copy.restoreLastText(null, null);
		assertEquals("one", copy.getText());
		assertEquals(3, copy.getCurrentChar());
	}
}
