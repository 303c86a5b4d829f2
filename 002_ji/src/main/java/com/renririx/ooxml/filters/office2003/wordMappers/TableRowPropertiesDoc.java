/*
 * Row properties subclass holding border sets: one six-sided row set and a list of per-cell
 * four-sided sets.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.flowmodel.TableCellBorders;
import com.renririx.ooxml.wml.WmlTableRowProperties;

import java.util.ArrayList;

public class TableRowPropertiesDoc extends WmlTableRowProperties {

	protected TableCellBorders bordersRow = null;
	protected ArrayList/* TableCellBorders */ bordersDef = null;
}
