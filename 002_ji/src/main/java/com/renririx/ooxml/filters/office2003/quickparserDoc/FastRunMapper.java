/*
 * Builds heading runs for one paragraph during a quick first pass over a Word binary document.
 * fillParagraphRuns returns early unless a character-property exception carries a heading style.
 * Otherwise it cuts the paragraph into chunks at the given file positions and hands each chunk to
 * createRuns, which keeps field-mark state on the WordDocument across chunks and otherwise lets
 * FastTextRunMapper make the runs. The runs are then filtered by their first content before being
 * added to the paragraph.
 */
package com.renririx.ooxml.filters.office2003.quickparserDoc;

import com.renririx.ooxml.filters.office2003.common.SpecialCharacters;
import com.renririx.ooxml.filters.office2003.word.CharacterPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.filters.office2003.wordMappers.RevisionData;
import com.renririx.ooxml.flowmodel.Run;
import com.renririx.ooxml.flowmodel.RunContent;
import com.renririx.ooxml.wml.Body;
import com.renririx.ooxml.wml.WmlParagraph;
import com.renririx.ooxml.wml.WmlRun;
import com.renririx.ooxml.wml.WmlRunProperties;
import com.renririx.util.ByteUtils;

import java.util.ArrayList;

public class FastRunMapper {
	/**
	 * Returns cp advanced by the whole chunk on every path, and a chunk whose RevisionData type is
	 * 2 yields no runs. The first ordinary character handles the entire chunk and ends the loop,
	 * so marks that follow it in the same chunk are not examined.
	 */
	private static int createRuns(WordDocument word, ArrayList runs,
			WmlRunProperties props, int cp, ArrayList chars,
			CharacterPropertyExceptions chpx, Body Content) {
		RevisionData revision = new RevisionData(chpx);
		if (revision.Type == 2)
			return cp + chars.size();

		for (int i = 0; i < chars.size(); i++) {
			char c = (Character) chars.get(i);
			boolean specialRunFound = FastRunMapper.IsSpecialRun(chpx);  // 19,20,21 fields
			// Marks count only when IsSpecialRun accepts the properties. For chars [19,'P'] at cp
			// 40, the 19 sets fieldStart to 40, then 'P' appends both chars, the 19 included, to
			// firstFieldContent.
			if (c == 19 && specialRunFound) {
				word.fieldStart = cp + i;
				word.parsingFirstField = 19;
				word.fieldStartLocation = cp;
				word.firstFieldContent = "";
			} else if (c == 20 && specialRunFound) {
				word.parsingFirstField = 20;
				FastRunMapper.getNextPictureLocation(word.fieldStart, word);
			} else if (c == 21 && specialRunFound) {
				if (word.parsingFirstField == 19)
					FastRunMapper.getNextPictureLocation(word.fieldStart, word);
				word.parsingFirstField = 21;
				word.firstFieldContent = "";
			} else {

				WmlRun run = null;
				if (word.parsingFirstField == 19) {
					for (int j = 0; j < chars.size(); j++)
						word.firstFieldContent += "" + chars.get(j);
				} else {
					// Segments that are a lone special character are skipped, and
					// FastTextRunMapper returns null for non-heading styles, so null runs are
					// never added.
					if (SpecialCharacters.getSpecialCharactersCount(chars).size() == 0) {
						run = FastTextRunMapper.constructTextRun(chars, chpx,word);
						if (run != null)
							runs.add(run);
					} else {
						ArrayList seg = SpecialCharacters.split(chars);
						for (int j = 0; j < seg.size(); j++) {
							ArrayList special = (ArrayList) seg.get(j);

							// a lone special character gives no run
							if (special.size() != 1
									|| !SpecialCharacters
											.isSpecialCharacter((Character) special
													.get(0))) 
							{
								run =FastTextRunMapper.constructTextRun(special, chpx,word);

								if (run != null)
								{
								    runs.add(run);
								}
							}
						}
					}
				}
				// the whole chunk has been handled, leave the loop
				i += chars.size();
			}
		}
		cp += chars.size();
		return cp;
	}

	/**
	 * Returns the first index from cp whose character is 1, or the text size if there is none; for
	 * example, 50 characters with no 1 give 50.
	 */
	private static int getNextPictureLocation(int cp, WordDocument word) {

		int i;
		for (i = cp; i < word.getTextSize(); i++) {
			char c = word.getTextAt(i);
			if (c == 1) // found picture
			{
				return i;
			}
		}
		return i;
	}

	/**
	 * filePositions must hold one more entry than the exception list, because chunk i spans
	 * entries i and i + 1. Returns cpEnd, or cpEnd + 1 when no heading style is present.
	 */
	public static int fillParagraphRuns(WordDocument word,
			ArrayList filePositions, int cpStart, int cpEnd,
			WmlParagraph paragraph, WmlRunProperties props, Body content) {
		int cp = cpStart;

		int fcStart = word.PieceTable.getFFromC(cpStart);
		int fcEnd = word.PieceTable.getFFromC(cpEnd);

		boolean write = false;

		ArrayList chpxs = word.GetCharacterPropertyExceptions(fcStart, fcEnd); 
		boolean chpxMap = ChpxTester.ChkChpxs(word,chpxs);
		if (!chpxMap)
		{
		    return cpEnd + 1;
		}
		
		for (int i = 0; i < chpxs.size(); i++) {
			int currentFcStart = (Integer) filePositions.get(i);
			int currentFcEnd = (Integer) filePositions.get(i + 1);
			// The outer chunks are clamped to the paragraph's file range; for example, a first
			// chunk from fc 90 in a paragraph starting at fc 100 is read from 100.
			if (i == 0 && currentFcStart < fcStart) {
				currentFcStart = fcStart;
			}
			if (i == chpxs.size() - 1 && currentFcEnd > fcEnd) {
				currentFcEnd = fcEnd;
			}
			ArrayList chars = word.PieceTable.GetChars(currentFcStart,
					currentFcEnd, word.WordDocumentStream);

			ArrayList bookMarks = FastRunMapper.searchBookMarks(word, chars, word.cp);
			
			if (bookMarks.size() > 0)
				continue;
			
			ArrayList runs = new ArrayList();
			// fc here is a character position. Because createRuns always advances cp by
			// chars.size(), the loop runs once per non-empty chunk and not at all for an empty
			// one.
			int fc = cp + chars.size();
			while (cp < fc) {
				runs.clear();
				if (chpxMap) {
					cp = createRuns(word, runs, props, cp, chars,
							(CharacterPropertyExceptions) chpxs.get(i),
							content);
				} else {
					cp += chars.size();
				}
				if (runs.size() > 0
						&& ((WmlRun) runs.get(0)).getContent().size() > 0
						&& (((WmlRun) runs.get(0))
								.getContent().get(0)).getType() == 11
						&& ((WmlRun) runs.get(0)).getContent().get(0)
								.getContent().equals("Skip")) {
					// A first content of type 11 reading "Skip" tags the paragraph "Ignore", and
					// its runs are not added.
					paragraph.setTag("Ignore");
				} else if (runs.size() > 0
						&& ((WmlRun) runs.get(0)).getContent().size() > 0
						&& ((WmlRun) runs.get(0)).getContent().get(0)
								.getType() == 11
						&& (((WmlRun) runs.get(0)).getContent().get(0)
								.getContent().equals("PAGE")
								|| (((WmlRun) runs.get(0))
										.getContent().get(0)).getContent()
										.equals("NUMPAGES")
								|| (((WmlRun) runs.get(0))
										.getContent().get(0)).getContent()
										.equals("TITLE")
								|| (((WmlRun) runs.get(0))
										.getContent().get(0)).getContent()
										.equals("SUBJECT")
								|| (((WmlRun) runs.get(0))
										.getContent().get(0)).getContent()
										.equals("AUTHER")
								|| (((WmlRun) runs.get(0))
										.getContent().get(0)).getContent()
										.equals("COMPANY")
								|| (((WmlRun) runs.get(0))
										.getContent().get(0)).getContent()
										.equals("SECTIONPAGES") || (((WmlRun) runs
								.get(0)).getContent().get(0)).getContent()
								.toString().toUpperCase().startsWith("DATE"))) {
					for (int y = 0; y < runs.size(); y++) {
						paragraph.addRun((Run) runs.get(y));
					}
					// Runs whose first content of type 11 names one of the listed fields, or
					// starts with DATE in any case, are kept and set write.
					write = true;
				} else if (write) {
					// The chunk right after such a field is therefore dropped once; for example,
					// chunks PAGE, 3, text keep PAGE and text.
					write = false;
				} else {
					for (int y = 0; y < runs.size(); y++) {
						paragraph.addRun((Run) runs.get(y));
					}
				}
			}
		}
		return cpEnd;
	}

	private static ArrayList searchBookMarks(WordDocument word,  ArrayList chars,int cp)
	{
		return new ArrayList();
	}


	/**
	 * The first decisive sprm sets the result: 0x6A03, 0x6A12 or 0x6A09 give true, and 0x0855
	 * gives the truth of its first argument byte. Other opcodes leave the result false, so an
	 * empty list gives false.
	 */
	protected static boolean IsSpecialRun(CharacterPropertyExceptions chpx) {
		boolean specialRun = false;
		for (int i = 0; i < chpx.grpprl.size(); i++) {
			SinglePropertyModifier sprm = chpx.grpprl
					.get(i);
			if (sprm.OpCode == 0x6A03 || sprm.OpCode == 0x6A12) {
				specialRun = true;
				break;
			}
			if (sprm.OpCode == 0x6A09) {
				specialRun = true;
				break;
			}
			if (sprm.OpCode == 0x0855) {
				specialRun = ByteUtils.ByteToBool(sprm.Arguments[0]);
				break;
			} else
				specialRun = false;
		} // end for sprms
		return specialRun;
	}
}
