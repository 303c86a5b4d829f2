/*
 * Converts a table's binary property modifiers into a WmlTableProperties object in two passes. The
 * loop walks the grpprl list once and decodes each modifier by opcode into local variables, so a
 * later modifier of the same kind overwrites an earlier one. After the loop the collected values
 * are written out (indent, right-to-left flag, floating position, default cell margins and
 * justification), and a Border object is built for each decoded side. Justification is settled
 * last because the relative X alignment chosen at the end depends on its final value.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.BorderCode;
import com.renririx.ooxml.filters.office2003.word.ShadingDescriptor;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.SprmTDefTable;
import com.renririx.ooxml.filters.office2003.word.TablePropertyExceptions;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.wml.WmlTableProperties;
import com.renririx.util.ByteUtils;

import java.util.ArrayList;

public class TablePropertiesMapper {

	public final static WmlTableProperties map(TablePropertyExceptions ox) {
		Border nb;
		BorderCode top = null;
		BorderCode bottom = null;
		BorderCode left = null;
		BorderCode right = null;
		BorderCode innerHor = null;
		BorderCode innerVer = null;
		WmlTableProperties wmlTableProperties = new WmlTableProperties();
		short tblInd = 0;
		short indentBase = 0;
		short tPc;

		// Margins start at -1 to mean not set. After the loop only values above -1 are written
		// out, so a negative margin is dropped as well.
		short dxaLeft = (short) -1;
		short dxaRight = (short) -1;
		short dxuTop = (short) -1;
		short dxuBot = (short) -1;

		boolean bidi = false;

		ArrayList borders = new ArrayList();
		SinglePropertyModifier sprm;

		short absoluteX = 0;
		short absoluteY = 0;
		Object tabs = null;
		boolean floating = false;
		int vAnchor = 0;
		int hAnchor = 0;
		int xAlign = 0;
		// -1 marks that no justification was seen. After the loop the direct value, when set,
		// takes priority over the base value.
		int jc_Direct = -1;
		int jc_Base = -1;

		for (int _tct = 0; _tct < ox.grpprl.size(); _tct++) {
			sprm = ox.grpprl.get(_tct);

			switch (sprm.OpCode) {

				case 0x3465 :
					String overlap = "overlap";
					if (ByteUtils.ByteToBool(sprm.Arguments[0])) {
						overlap = "never";
					}
					break;
				case 0x5400 :
					// Both justification opcodes map the first argument byte through DocUtil. This
					// one feeds the base value, which is used only when no direct value was given.
					jc_Base = sprm.Arguments[0];
					jc_Base = DocUtil.mapTableJustifecation((byte) jc_Base);
					break;
				case 0x360D :
					// The byte widens to a short with sign extension, but the masks keep only bits
					// 4-5 and 6-7. For 0x60, the Y spec is 0x20>>4 = 2 and the X spec is 0x40>>6 =
					// 1.
					tPc = (sprm.Arguments[0]);
					byte tblpYSpec = (byte) ((tPc & 0x30) >> 4);
					byte tblpXSpec = (byte) ((tPc & 0xc0) >> 6);
					vAnchor = DocUtil.mapFloatingTableVerticalPosition(tblpYSpec);
					hAnchor = DocUtil.mapFloatingTableHorozentalPosition(tblpXSpec);
					floating = true;
					break;

				case 0x548A :
					jc_Direct = sprm.Arguments[0];
					jc_Direct = DocUtil.mapTableJustifecation((byte) jc_Direct);
					break;
				case 0x940E :
					absoluteX = (ByteUtils.ToInt16(sprm.Arguments, 0));
					break;
				case 0x940F :
					absoluteY = (ByteUtils.ToInt16(sprm.Arguments, 0));
					break;
				case 0x9602 :
					// indentBase only affects tblInd if this modifier comes before the one that
					// adds it in, because that sum is taken when the later modifier is met.
					indentBase = (ByteUtils.ToInt16(sprm.Arguments, 0));
					break;
				case 0x560B :
				case 0x5664 :
					bidi = true;
					break;

				// SPRM_SHADETABLE
				case 0xD660 :
					new ShadingDescriptor(sprm.Arguments);
					break;
				case 0xD608 :
					new SprmTDefTable(sprm.Arguments);
					// The indent is the int16 at argument offset 1 plus any base indent seen so
					// far. A later modifier carrying its own offset-1 indent replaces this sum.
					tblInd = (short) (indentBase + ByteUtils.ToInt16(sprm.Arguments, 1));
					break;

				// default cell margins; the side mask selects top, left, bottom and right
				case 0xD632 :
				case 0xD634 :
				case 0xD638 :
					// Byte 2 holds the side mask and bytes 4-5 hold the margin. Mask 0x5 with
					// margin 108 sets top and bottom to 108 and leaves left and right unset.
					tPc = sprm.Arguments[2];
					short margin = ByteUtils.ToInt16(sprm.Arguments, 4);
					if (ByteUtils.BitmaskToBool(((byte) tPc), 0x1)) {
						dxuTop = margin;
					}
					if (ByteUtils.BitmaskToBool(((byte) tPc), 0x2)) {
						dxaLeft = margin;
					}
					if (ByteUtils.BitmaskToBool(((byte) tPc), 0x4)) {
						dxuBot = margin;
					}
					if (ByteUtils.BitmaskToBool(((byte) tPc), 0x8)) {
						dxaRight = margin;
					}

					break;
				case 0xF614 :
					tPc = sprm.Arguments[0];
					wmlTableProperties.setTable_width_val(ByteUtils.ToInt16(sprm.Arguments, 1));
					break;

				case 0xD605 :
					// The 24-byte argument holds six 4-byte border codes in the order top, left,
					// bottom, right, inner horizontal, inner vertical.
					byte[] result = new byte[4];
					System.arraycopy(sprm.Arguments, 0, result, 0, 4);
					top = new BorderCode(result);

					System.arraycopy(sprm.Arguments, 4, result, 0, 4);
					left = new BorderCode(result);

					System.arraycopy(sprm.Arguments, 8, result, 0, 4);
					bottom = new BorderCode(result);

					System.arraycopy(sprm.Arguments, 12, result, 0, 4);
					right = new BorderCode(result);

					System.arraycopy(sprm.Arguments, 16, result, 0, 4);
					innerHor = new BorderCode(result);

					System.arraycopy(sprm.Arguments, 20, result, 0, 4);
					innerVer = new BorderCode(result);
					break;
				case 0xD613 :
					// Same six sides in the same order, but each border code takes 8 bytes, so 48
					// bytes are read.
					result = new byte[8];
					System.arraycopy(sprm.Arguments, 0, result, 0, 8);
					top = new BorderCode(result);
					System.arraycopy(sprm.Arguments, 8, result, 0, 8);
					left = new BorderCode(result);
					System.arraycopy(sprm.Arguments, 16, result, 0, 8);
					bottom = new BorderCode(result);
					System.arraycopy(sprm.Arguments, 24, result, 0, 8);
					right = new BorderCode(result);
					System.arraycopy(sprm.Arguments, 32, result, 0, 8);
					innerHor = new BorderCode(result);
					System.arraycopy(sprm.Arguments, 40, result, 0, 8);
					innerVer = new BorderCode(result);
					break;

				case 0xF661 :
					// Replaces any indent computed earlier in the loop, including the
					// base-plus-offset sum.
					tblInd = (ByteUtils.ToInt16(sprm.Arguments, 1));
					break;

			}

		}

		// A zero indent leaves the properties untouched here, so indent type 2 is set only for a
		// nonzero value.
		if (tblInd != 0) {
			wmlTableProperties.setTblInd_val(tblInd);
			wmlTableProperties.setTblInd_type(2);
		}
		// Each decoded side becomes a Border with location left 0, right 1, top 2, bottom 3, inner
		// horizontal 5 or inner vertical 6. Width is divided by 8, so 12 gives 1.5, and a nil code
		// gets style 3 instead of a mapped type.
		if (left != null) {
			nb = new Border();
			nb.setLocation(0);
			nb.setSize(left.dptLineWidth / 8f);
			if (left.fNil) {
				nb.setStyle(3);
			} else {
				nb.setStyle(DocUtil.getBorderType(left.brcType));
			}
			nb.setColor(new java.awt.Color(left.cv));
			borders.add(nb);
		}

		if (right != null) {
			nb = new Border();
			nb.setLocation(1);
			nb.setSize(right.dptLineWidth / 8f);
			if (right.fNil) {
				nb.setStyle(3);
			} else {
				nb.setStyle(DocUtil.getBorderType(right.brcType));
			}
			nb.setColor(new java.awt.Color(right.cv));
			borders.add(nb);
		}
		if (bottom != null) {
			nb = new Border();
			nb.setLocation(3);
			nb.setSize(bottom.dptLineWidth / 8f);
			if (bottom.fNil) {
				nb.setStyle(3);
			} else {
				nb.setStyle(DocUtil.getBorderType(bottom.brcType));
			}
			nb.setColor(new java.awt.Color(bottom.cv));
			borders.add(nb);
		}
		if (top != null) {
			nb = new Border();
			nb.setLocation(2);
			nb.setSize(top.dptLineWidth / 8f);
			if (top.fNil) {
				nb.setStyle(3);
			} else {
				nb.setStyle(DocUtil.getBorderType(top.brcType));
			}
			nb.setColor(new java.awt.Color(top.cv));
			borders.add(nb);
		}
		if (innerHor != null) {
			nb = new Border();
			nb.setLocation(5);
			nb.setSize(innerHor.dptLineWidth / 8f);
			if (innerHor.fNil) {
				nb.setStyle(3);
			} else {
				nb.setStyle(DocUtil.getBorderType(innerHor.brcType));
			}
			nb.setColor(new java.awt.Color(innerHor.cv));
			borders.add(nb);
		}
		if (innerVer != null) {
			nb = new Border();
			nb.setLocation(6);
			nb.setSize(innerVer.dptLineWidth / 8f);
			if (innerVer.fNil) {
				nb.setStyle(3);
			} else {
				nb.setStyle(DocUtil.getBorderType(innerVer.brcType));
			}
			nb.setColor(new java.awt.Color(innerVer.cv));
			borders.add(nb);
		}
		// Runs even when no indent was set. Integer division truncates, so 730 becomes 36.
		wmlTableProperties.setTblInd_val(wmlTableProperties.getTblInd_val() / 20);
		if (bidi) {
			wmlTableProperties.setBidi(1);
		}
		// Position values are used only when a positioning modifier marked the table floating. A
		// negative X such as -40 gives distance -2 and relative X alignment 2.
		if (floating) {
			wmlTableProperties.setFloating(floating);
			wmlTableProperties.setAbosulteXDistance(absoluteX / 20);
			wmlTableProperties.setAbosulteYDistance(absoluteY / 20);
			wmlTableProperties.setVertAnchorType(vAnchor);
			wmlTableProperties.setHorzAnchorType(hAnchor);
			if (absoluteX < 0) {
				wmlTableProperties.setRelativeXAlignment(2);
			}

		}

		// Each margin is written only if its side appeared in a mask. After integer division, 108
		// becomes 5.
		if (dxuTop > -1) {
			wmlTableProperties.setDefaultCellMarginTop(dxuTop / 20);
		}

		if (dxuBot > -1) {
			wmlTableProperties.setDefaultCellMarginBottom(dxuBot / 20);
		}

		if (dxaLeft > -1) {
			wmlTableProperties.setDefaultCellMarginLeft(dxaLeft / 20);
		}

		if (dxaRight > -1) {
			wmlTableProperties.setDefaultCellMarginRight(dxaRight / 20);
		}

		// With no direct value, a left-to-right table takes the base value as it is, which stays
		// -1 when no base was seen either.
		if (jc_Direct != -1) {
			wmlTableProperties.setJc_val(jc_Direct);
		} else if (!bidi) {
			// jc_base
			wmlTableProperties.setJc_val(jc_Base);
		} else {
			// right-to-left tables mirror the base justification
			switch (jc_Base) {
				// Only values 5 and 9 swap. Every other base value, including -1, passes through
				// unchanged.
				case 5 :
					wmlTableProperties.setJc_val(9);
					break;
				case 9 :
					wmlTableProperties.setJc_val(5);
					break;

				default :
					wmlTableProperties.setJc_val(jc_Base);
					break;
			}

		}

		// Uses the final justification from whichever branch above chose it. Values other than 2
		// and 9 keep any alignment already set, such as the 2 from a negative floating X.
		switch (wmlTableProperties.getJc_val()) {
			case 2 :
				wmlTableProperties.setRelativeXAlignment(3);
				break;
			case 9 :
				wmlTableProperties.setRelativeXAlignment(2);
				break;
		}

		return wmlTableProperties;
	}

}
