/*
 * Maps the text of a shape that has a client text box into a WmlStory. Text is taken from a
 * character range in the main or header text box plex, chosen by the parse state. The document's
 * last valid paragraph properties are swapped out during mapping and restored afterwards.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ClientTextbox;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.ooxml.filters.office2003.word.FormattedDiskPagePAPX;
import com.renririx.ooxml.filters.office2003.word.ParagraphPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.wml.WmlStory;
import com.renririx.util.ByteUtils;

public class TextInShapeMapper {

	public static WmlStory getShapeStory(ShapeContainer sp, WordDocument doc) {
		if (null != sp
				.FirstChildWithType(ClientTextbox.class)) {

			// getting story index
			int start;
			int length;
			WmlStory story;

			// The int16 at byte offset 2 is a 1-based index. Values below 1 mean there is no
			// story, and 3 becomes plex entry 2.
			int objectIndex = ByteUtils
					.ToInt16(
							(sp
									.FirstChildWithType(ClientTextbox.class)).Bytes,
							2);
			if (objectIndex < 1) {
				return null;
			}
			objectIndex--;

			// getting char of story
			start = 0;
			length = 0;
			int charIndex = 0;
			int ftn = doc.FIB.ccpText;
			// Plex positions are offset past the five counts summed here. With ccpText 100 and the
			// rest 0, a position of 20 maps to 120.
			int ccpftn = ftn
					+ doc.FIB.ccpFtn
					+ doc.FIB.ccpHdr
					+ doc.FIB.ccpAtn
					+ doc.FIB.ccpEdn;
			if (doc.currentParseState == 1) {
				start = ccpftn + (Integer) doc.TextboxBreakPlex.CharacterPositions
						.get(objectIndex);
				// length holds an end position, not a count. The header branch below subtracts
				// start, while the main branch passes it as it is.
				length = ccpftn 
						+ (Integer) doc.TextboxBreakPlex.CharacterPositions
						.get(objectIndex + 1);
			} else {
				// Header text box positions also skip past ccpTxbx.
				charIndex = ccpftn + doc.FIB.ccpTxbx;
				start = charIndex
						+ (Integer) doc.TextboxBreakPlexHeader.CharacterPositions
						.get(objectIndex);
				length =charIndex
						+ (Integer) doc.TextboxBreakPlexHeader.CharacterPositions
						.get(objectIndex + 1);
			}

			// recorder changing
			ParagraphPropertyExceptions _backUpPapx = doc._lastValidPapx;
			doc._lastValidPapx = ((FormattedDiskPagePAPX) doc.AllPapxFkps.get(0)).grppapx[0];

			story = new WmlStory(doc.getContext());
			if (doc.currentParseState == 1) {
				story = new DocumentMapper(doc).getMainStory(start,
						length);
			} else {
				story = new DocumentMapper(doc).getHeaderStory(start,
						length - start);
			}

			// reseting recorder
			doc._lastValidPapx = _backUpPapx;
			return story;
		}
		return null;
	}
}
