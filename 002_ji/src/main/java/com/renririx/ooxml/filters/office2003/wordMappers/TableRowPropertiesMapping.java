/*
 * Decodes a row's property modifiers into a TableRowPropertiesDoc, filling in row height and two
 * kinds of border data. Per-cell borders come from the table definition modifier as four-sided
 * sets appended to bordersDef, while six-sided row borders go into bordersRow. createBorder turns
 * each border code into a Border and also yields a placeholder border when given null.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.BorderCode;
import com.renririx.ooxml.filters.office2003.word.SinglePropertyModifier;
import com.renririx.ooxml.filters.office2003.word.SprmTDefTable;
import com.renririx.ooxml.filters.office2003.word.TablePropertyExceptions;
import com.renririx.ooxml.flowmodel.Border;
import com.renririx.ooxml.flowmodel.TableCellBorders;
import com.renririx.ooxml.flowmodel.TableRowProperties;
import com.renririx.util.ByteUtils;

import java.util.ArrayList;

public class TableRowPropertiesMapping {

	
	public final static TableRowPropertiesDoc apply(TablePropertyExceptions ox) {

		
		TableRowPropertiesDoc WmlTableRowProperties = new TableRowPropertiesDoc();
		SinglePropertyModifier sprm;
		byte[] result;
		for (int _tct = 0; _tct < ox.grpprl.size(); _tct++) {
			sprm = ox.grpprl.get(_tct);
			switch (sprm.OpCode) {
			
				// border locations: 2 top, 0 left, 3 bottom, 1 right, 5 inside horizontal, 6 inside vertical
				case 0xD608 :
					SprmTDefTable tdef = (new SprmTDefTable(sprm.Arguments));
					// One four-sided set is added per rgTc80 entry, in cell order. A second
					// definition modifier appends more sets instead of replacing them.
					for (int i = 0; i < tdef.rgTc80.length; i++) {
						ArrayList borders = new ArrayList();
						borders.add(createBorder(tdef.rgTc80[i].brcTop,
								2));
						borders.add(createBorder(tdef.rgTc80[i].brcLeft,
								0));
						borders.add(createBorder(tdef.rgTc80[i].brcBottom,
								3));
						borders.add(createBorder(tdef.rgTc80[i].brcRight,
								1));
						if(WmlTableRowProperties.bordersDef == null){
							WmlTableRowProperties.bordersDef = new ArrayList();
						}
						WmlTableRowProperties.bordersDef.add( new TableCellBorders(borders));
					}
					break;
				case 0x9407 :
					{
						// The signed int16 divided by 20 gives the height. 300 gives 15 with rule
						// at-least, -300 gives 15 with rule exact, and zero also takes the exact
						// branch with height 0.
						float fval = ByteUtils.ToInt16(sprm.Arguments, 0)
								/ 20f;
						if (fval > 0) {
							
							WmlTableRowProperties.setTrHeight_val(fval);
							WmlTableRowProperties.setRowHeightRule(TableRowProperties.ROW_HEIGHT_RULE_ATLEAST);
						} else {
							WmlTableRowProperties.setTrHeight_val(Math.abs(fval));
							WmlTableRowProperties.setRowHeightRule(TableRowProperties.ROW_HEIGHT_RULE_EXACT);
						}
						break;
					}
				case 0xF617 :
					ByteUtils.ToInt16(sprm.Arguments, 1);
					break;
				case 0x3404 :
					ByteUtils.ByteToBool(sprm.Arguments[0]);
					break;
					
				case 0xD605 :
					result = new byte[4];
					// This 4-byte form is used only while bordersRow is still null, whereas the
					// 8-byte form below always assigns it. So when both occur, the 8-byte borders
					// win whatever their order.
					if (WmlTableRowProperties.bordersRow == null) {
						ArrayList borders = new ArrayList();
						System.arraycopy(sprm.Arguments, 0, result, 0, 4);
						borders.add(createBorder(new BorderCode(result),
								2));
		
						System.arraycopy(sprm.Arguments, 4, result, 0, 4);
						borders.add(createBorder(new BorderCode(result),
								0));
		
						System.arraycopy(sprm.Arguments, 8, result, 0, 4);
						borders.add(createBorder(new BorderCode(result),
								3));
		
						System.arraycopy(sprm.Arguments, 12, result, 0, 4);
						borders.add(createBorder(new BorderCode(result),
								1));
		
						System.arraycopy(sprm.Arguments, 16, result, 0, 4);
						borders.add(createBorder(new BorderCode(result),
								5));
		
						System.arraycopy(sprm.Arguments, 20, result, 0, 4);
						borders.add(createBorder(new BorderCode(result),
								6));
		
						WmlTableRowProperties.bordersRow = new TableCellBorders(borders);
					}
					break;
				case 0xD613 :
					// Reads six 8-byte border codes from 48 bytes, in the same side order as the
					// 4-byte form.
					result = new byte[8];
					{
						ArrayList borders = new ArrayList();
						System.arraycopy(sprm.Arguments, 0, result, 0, 8);
						borders.add(createBorder(new BorderCode(result),
								2));
		
						System.arraycopy(sprm.Arguments, 8, result, 0, 8);
						borders.add(createBorder(new BorderCode(result),
								0));
		
						System.arraycopy(sprm.Arguments, 16, result, 0, 8);
						borders.add(createBorder(new BorderCode(result),
								3));
		
						System.arraycopy(sprm.Arguments, 24, result, 0, 8);
						borders.add(createBorder(new BorderCode(result),
								1));
		
						System.arraycopy(sprm.Arguments, 32, result, 0, 8);
						borders.add(createBorder(new BorderCode(result),
								5));
		
						System.arraycopy(sprm.Arguments, 40, result, 0, 8);
						borders.add(createBorder(new BorderCode(result),
								6));
		
						WmlTableRowProperties.bordersRow = new TableCellBorders(borders);
					}
					break;
		
			}
		}

		
		return WmlTableRowProperties;
	}

	/**
	 * Width is the line width over 8, so 4 gives 0.5. A null code yields a zero-width black border
	 * with style 3, the same style a nil code gets.
	 */
	static Border createBorder(BorderCode source, int location) {
		Border nb;
		nb = new Border();
		nb.setLocation(location);
		if (source != null) {
			nb.setSize(source.dptLineWidth / 8f);
			if (source.fNil) {
				nb.setStyle(3);
			} else {
				nb.setStyle(DocUtil.getBorderType(source.brcType));
			}
			nb.setColor(new java.awt.Color(source.cv));
		} else {
			nb.setSize(0f);
			nb.setStyle(3);
			nb.setColor(new java.awt.Color(0, 0, 0));
		}
		return nb;
	}
}
