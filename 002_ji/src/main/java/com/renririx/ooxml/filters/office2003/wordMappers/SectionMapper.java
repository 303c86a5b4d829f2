/*
 * Converts each section property record of a Word binary document into a WmlSection by reading its
 * single property modifiers by opcode. parseSections walks doc.AllSepx in order and builds one
 * section per record. It scans each record's modifiers twice: first to decide whether a
 * BorderProperties is needed, then to apply page size, margins, borders, break type, page
 * numbering and note settings. parseBorder turns the bytes of one border modifier into a Border,
 * handling 8-byte and 4-byte layouts. The returned list keeps record order, and the final pass
 * relies on that order to copy each record's CP.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.color.ColorManager;
import com.renririx.ooxml.filters.office2003.word.SectionPropertyExceptions;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.WordDocument;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.BorderProperties;
import com.renririx.ooxml.wml.EndnoteProperties;
import com.renririx.ooxml.wml.FootnoteProperties;
import com.renririx.ooxml.wml.WmlSection;
import com.renririx.util.ByteUtils;

import java.util.ArrayList;

public class SectionMapper {

	/**
	 * Opcodes matched against SinglePropertyModifier.OpCode in the switch below; changing a value
	 * changes which modifier the case handles.
	 */
	private static final int sprmSDyaBottom = 0x9024;
	private static final int sprmSDyaTop = 0x9023;
	private static final int sprmSDxaLeft = 0xB021;
	private static final int sprmSDxaRight = 0xB022;
	private static final int sprmSDyaHdrTop = 0xB017;
	private static final int sprmSDyaHdrBottom = 0xB018;// footer
	private static final int sprmSXaPage = 0xB01F;
	private static final int sprmSYaPage = 0xB020;
	private static final int sprmSBkc = 0x3009;
	private static final int sprmSBOrientation = 0x301D;
	private static final int sprmSFTitlePage = 0x300A;
	private static final int sprmSPgnStart = 0x501C;
	private static final int sprmSFpc = 0x303B;
	private static final int sprmSRncFtn = 0x303C;
	private static final int sprmSRncEdn = 0x303E;
	private static final int sprmSNFtn = 0x503F;
	private static final int sprmSNfcFtnRef = 0x5040;
	private static final int sprmSNEdn = 0x5041;
	private static final int sprmSNfcEdnRef = 0x5042;
	private static final int sprmSPropRMark2 = 0xD243;
	private static final int sprmSEpc = 0x303D;

	public final static int FOOTNOTE_CONT = 0x0000;
	public final static int FOOTNOTE_SECT = 0x0001;
	public final static int FOOTNOTE_PAGE = 0x0002;

	public final static int FootnotePosition_beneathText = 0x0000;
	public final static int FootnotePosition_docEnd = 0x0001;
	public final static int FootnotePosition_pageBottom = 0x0002;
	public final static int FootnotePosition_sectEnd = 0x0003;

	public final static int sprmSBrcTop80 = 0x702B;
	public final static int sprmSBrcLeft80 = 0x702C;
	public final static int sprmSBrcBottom8 = 0x702D;
	public final static int sprmSBrcRight80 = 0x702E;
	public final static int sprmSPgbProp = 0x522F;
	public final static int sprmSBrcTop = 0xD234;
	public final static int sprmSBrcLeft = 0xD235;
	public final static int sprmSBrcBottom = 0xD236;
	public final static int sprmSBrcRight = 0xD237;

	/**
	 * Returns a raw ArrayList of WmlSection, one per entry of doc.AllSepx and in the same order,
	 * so callers must cast each item; an empty AllSepx gives an empty list.
	 */
	public static ArrayList parseSections(WordDocument doc) {

		BorderProperties borderProperties;
		ArrayList all = new ArrayList();
		int i, j;
		WmlSection s;
		SinglePropertyModifier spm;

		for (i = 0; i < doc.AllSepx.size(); i++) {

			SectionPropertyExceptions sepx = (SectionPropertyExceptions) doc.AllSepx.get(i);

			s = new WmlSection();

			// Endnote properties are created up front because the endnote cases below call
			// getEndnoteProp() without a null check, whereas footnote properties exist only if
			// sprmSFpc creates them.
			s.setEndnoteProp(new EndnoteProperties());

			s.setEvenPageFlag(doc.getDocumentProperties().fFacingPages);	//DOP FacingPage

			// Reset for each record so that a border object from an earlier section never carries
			// over.
			borderProperties = null;

			// border properties are only created when a border sprm is present
			for (j = 0; j < sepx.grpprl.size(); j++) {
				spm = sepx.grpprl.get(j);
				switch (spm.OpCode) {
				case sprmSPgbProp:
				case sprmSBrcTop80:
				case sprmSBrcBottom8:
				case sprmSBrcLeft80:
				case sprmSBrcRight80:
				case sprmSBrcTop:
				case sprmSBrcBottom:
				case sprmSBrcLeft:
				case sprmSBrcRight:
					borderProperties = new BorderProperties();
					// Setting j to the size ends the scan at the first border opcode, so each
					// section gets at most one BorderProperties.
					j = sepx.grpprl.size();
				}
			}
			for (j = 0; j < sepx.grpprl.size(); j++) {
				spm = sepx.grpprl.get(j);
				switch (spm.OpCode) {
				case sprmSBOrientation:
					short val = spm.Arguments[0];
					switch (val) {
					case 0:
						break;
					case 1:
						break;
					case 2:
						break;
					case 3:
						break;
					}
					break;
				// Sections
				case sprmSXaPage:
					// Integer division drops any remainder, e.g. 12250 / 20 = 612.
					s.setPageWidth(ByteUtils.ToInt16(spm.Arguments, 0) / 20);
					break;
				case sprmSYaPage:
					s.setPageHeight(ByteUtils.ToInt16(spm.Arguments, 0) / 20);
					break;
				case sprmSDxaLeft:
					s.setMarginLeft(ByteUtils.ToInt16(spm.Arguments, 0) / 20);
					break;
				case sprmSDxaRight:
					s.setMarginRight(ByteUtils.ToInt16(spm.Arguments, 0) / 20);
					break;
				case sprmSDyaTop:
					s.setMarginTop(ByteUtils.ToInt16(spm.Arguments, 0) / 20);
					break;
				case sprmSDyaBottom:
					s.setMarginBottom(ByteUtils.ToInt16(spm.Arguments, 0) / 20);
					break;
				case sprmSDyaHdrTop:
					s.setMarginHeader(ByteUtils.ToInt16(spm.Arguments, 0) / 20);
					break;
				case sprmSDyaHdrBottom:
					s.setMarginFooter(ByteUtils.ToInt16(spm.Arguments, 0) / 20);
					break;

				// borderProperties is non-null here because the first pass created it for this
				// opcode. The 80 opcodes fill a side only while it is empty, so the non-80 opcode
				// for the same side wins in either order: sprmSBrcTop first makes a later
				// sprmSBrcTop80 a no-op, and sprmSBrcTop second overwrites it.
				case sprmSBrcTop80:
					if (borderProperties.getTopBorder() == null)
						borderProperties.setTopBorder((parseBorder(spm.Arguments, 2)));
					break;
				case sprmSBrcLeft80:
					if (borderProperties.getLeftBorder() == null)
						borderProperties.setLeftBorder((parseBorder(spm.Arguments, 0)));
					break;
				case sprmSBrcBottom8:
					if (borderProperties.getBottomBorder() == null)
						borderProperties.setBottomBorder((parseBorder(spm.Arguments, 3)));
					break;
				case sprmSBrcRight80:
					if (borderProperties.getRightBorder() == null)
						borderProperties.setRightBorder((parseBorder(spm.Arguments, 1)));
					break;
				case sprmSBrcTop:
					borderProperties.setTopBorder((parseBorder(spm.Arguments, 2)));
					break;
				case sprmSBrcLeft:
					borderProperties.setLeftBorder((parseBorder(spm.Arguments, 0)));
					break;
				case sprmSBrcBottom:
					borderProperties.setBottomBorder((parseBorder(spm.Arguments, 3)));
					break;
				case sprmSBrcRight:
					borderProperties.setRightBorder((parseBorder(spm.Arguments, 1)));
					break;
				case sprmSPgbProp: {
					// The low three bits choose where the border applies: 0 gives 1, 1 gives 2, 2
					// gives 3, and 3 to 7 leave it unchanged; e.g. byte 0x21 gives 1, which stores
					// 2.
					int togl = 0x7 & ByteUtils.UnsignedByte(spm.Arguments[0]);
					switch (togl) // pgbApplyTo
					{
					case 1:
						borderProperties.setApplyPageBorder(2);
						break;
					case 0:
						borderProperties.setApplyPageBorder(1);
						break;
					case 2:
						borderProperties.setApplyPageBorder(3);
						break;
					default:
						break;
					}

					// Only the top-three-bit value 0x20 sets offset-from to 1, e.g. 0x21 & 0xE0 =
					// 0x20; any other value is left for the default of 2 applied after the loop.
					togl = 0xE0 & ByteUtils.UnsignedByte(spm.Arguments[0]);
					switch (togl) // pgbOffsetFrom
					{
					case 0x20:
						borderProperties.setPageBorderOffsetFrom(1);
						break;
					default:
						break;
					}
					break;
				}
				case sprmSBkc:
					// Argument 0 maps to section type 3, 3 to 1 and 4 to 2; any other value leaves
					// the type unchanged.
					switch (spm.Arguments[0])
					{
					case 0:
						s.setSectionType(3);
						break;
					case 3:
						s.setSectionType(1);
						break;
					case 4:
						s.setSectionType(2);
						break;
					}
					break;
				case sprmSNfcEdnRef:
					s.getEndnoteProp().setNumFormat(ByteUtils.ToInt16(spm.Arguments, 0));
					break;
				case sprmSEpc:
					break;
				case sprmSFTitlePage:
					// The flag is set whenever the opcode is present; the argument is not read.
					s.setStartPageFlag(true);
					break;
				case sprmSPgnStart:
					try {
						s.setStart_page_number(ByteUtils.ToInt16(spm.Arguments, 0));
						s.setUseSectionNumbering(true);
					} catch (Exception ex) {
					}
					break;
				case sprmSFpc:
					// A two-byte argument is read as a 16-bit value, and any other length uses
					// only the first byte; only FOOTNOTE_PAGE has an effect, creating footnote
					// properties on first need.
					int ftnp = spm.Arguments.length == 2 ? ByteUtils.ToInt16(spm.Arguments, 0) : spm.Arguments[0];
					if (ftnp == FOOTNOTE_PAGE) {
						if (null == s.getFootnoteProp()) {
							s.setFootnoteProp(new FootnoteProperties());
						}
						s.getFootnoteProp().setPosition(FootnotePosition_pageBottom);
					}
					break;
				case sprmSRncFtn:
					break;
				case sprmSNFtn:
					break;
				case sprmSNfcFtnRef:
					break;
				case sprmSRncEdn: {
					int value = spm.Arguments[0];
					// Argument 0 maps to restart location 1, 1 to 3 and 2 to 2; other values leave
					// it unchanged.
					switch (value) {
					case 0:
						s.getEndnoteProp().setRestartLocation(1);
						break;
					case 1:
						s.getEndnoteProp().setRestartLocation(3);
						break;
					case 2:
						s.getEndnoteProp().setRestartLocation(2);
						break;
					}
					break;
				}
				case sprmSNEdn:
					s.getEndnoteProp().setStartNum(ByteUtils.ToInt16(spm.Arguments, 0));

					break;
				case sprmSPropRMark2:
					break;
				default:
					break;
				}
			}
			// Runs after all modifiers are applied, so any header or footer margin still equal to
			// -1 ends up as 0.
			if (-1f == s.getMarginFooter()) {
				s.setMarginFooter(0f);
			}
			if (-1f == s.getMarginHeader()) {
				s.setMarginHeader(0f);
			}
			// Ids are 1-based, so the first record's section gets id 1.
			s.setId(i + 1);
			if (borderProperties != null) {
				// Offset-from becomes 2 unless sprmSPgbProp set it to 1.
				if (borderProperties.getPageBorderOffsetFrom() < 1)
					borderProperties.setPageBorderOffsetFrom(2);
				s.setPageBorderProperties(borderProperties);

			}
			all.add(s);
			s = null;
		}

		// a single section starts at page index zero
		if (all.size() == 1) {
			((WmlSection) all.get(0)).setStartPageIndex(0x0);
		}

		// Index i pairs each section with the record it was built from, which holds because the
		// first loop adds exactly one section per record, in order.
		for (i = 0; i < all.size(); i++) {
			s = (WmlSection) all.get(i);
			s.setlastPargaraphId(((SectionPropertyExceptions) doc.AllSepx.get(i)).getCP());
		}
		return all;
	}

	/**
	 * Location codes as passed by the callers are left 0, right 1, top 2 and bottom 3; arrays of
	 * any length other than 8 or 4 return a border with only its location set.
	 */
	private static Border parseBorder(byte[] arrayBrcs, int location) {
		Border border = new Border();
		border.setLocation(location);
		String colorText;
		int b;
		if (arrayBrcs.length == 8) {
			colorText = "";
			// The first three bytes form a six-digit lowercase hex colour, e.g. 0x0A, 0xFF, 0x00
			// gives "0aff00".
			for (int counter = 0; counter < 3; counter++) {
				b = ByteUtils.UnsignedByte(arrayBrcs[counter]);
				String hexVal = Integer.toHexString(b);
				// Pads single-digit values so that each byte takes two characters, e.g. 10 gives
				// "a", then "0a".
				if (hexVal.length() == 1) {
					hexVal = "0" + Integer.toHexString(b);
				}
				colorText += hexVal;
			}
			border.setColor(ColorManager.convertFromString(colorText));
			// Width is stored in eighths of a point; fractions are kept, e.g. 12 / 8 = 1.5, as in
			// the 4-byte path below.
			border.setSize(ByteUtils.UnsignedByte((arrayBrcs[4])) / 8f);
			border.setSpace(ByteUtils.UnsignedByte((arrayBrcs[6])));
			// A zero in byte 5 sets style 3; otherwise the style keeps the Border default.
			if (arrayBrcs[5] == 0) {
				border.setStyle(3);
			}
		}
		// In the 4-byte layout, byte 0 is the size in eighths (e.g. 4 / 8 = 0.5), byte 2 is a
		// colour index passed to DocUtil.getColorCodeICO, byte 3 is the space, and a zero in byte
		// 1 sets style 3.
		if (arrayBrcs.length == 4) {
			border.setSize(ByteUtils.UnsignedByte(arrayBrcs[0]) / 8f);
			border.setColor(ColorManager.convertFromString(DocUtil.getColorCodeICO(arrayBrcs[2])));
			border.setSpace(ByteUtils.UnsignedByte(arrayBrcs[3]));
			if (arrayBrcs[1] == 0) {
				border.setStyle(3);
			}
		}
		return border;
	}
}
