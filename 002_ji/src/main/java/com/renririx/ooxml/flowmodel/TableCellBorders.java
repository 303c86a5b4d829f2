/*
 * Keeps the borders of a table or cell as a list, with at most one entry per border location, and
 * creates the list only when the first border arrives. All merging goes through copyBorder: it
 * updates a same-location entry in place or appends a new border. Lookups scan the list in order.
 */
package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

public class TableCellBorders {
	protected ArrayList<Border> borders = null;

	public TableCellBorders(ArrayList<Border> borders) {
		super();
		this.borders = borders;
	}

	public TableCellBorders() {
		super();
	}

	/**
	 * @return the borders
	 */
	public ArrayList<Border> getBorders() {
		return borders;
	}
	
	/**
	 * Always overwrites, so a border whose location is already present replaces that entry's
	 * values instead of being added a second time.
	 */
	public void addBorder(Border b) {
		copyBorder(b,true);
	}
	
	/**
	 * Returns early on a null or empty source. The overwrite flag is passed on for each border, so
	 * with false the existing locations keep their values and only missing locations are filled
	 * in.
	 */
	public void copyBorders(TableCellBorders externalBorders, boolean overwrite) {
		if (externalBorders == null || externalBorders.getBorders() == null|| externalBorders.getBorders().size() == 0 ) return;
		if (borders == null) borders = new ArrayList<Border>();
		for (int i = 0 ; i < externalBorders.getBorders().size() ; i++) {
			copyBorder(externalBorders.getBorders().get(i),overwrite);
		}
	}

	/**
	 * A same-location match is updated through existing.copy(b,true) only when overwrite is set,
	 * and the method returns either way. A new border is stored by reference and is appended only
	 * when its location is below 5.
	 */
	public void copyBorder(Border b , boolean overwrite) {
		if (b == null) return;
		if (borders == null) borders = new ArrayList<Border>();
		Border existing;
		for (int i = 0 ; i < borders.size() ; i++) {			
			existing = borders.get(i);
			if (existing.getLocation() == b.getLocation()) { //overwrite the existing border
				if (overwrite) existing.copy(b,true);
				return;
			}
		}
		if (b.getLocation() < 5) borders.add(b);
	}
	
	public Border getBorder(int location) {
		Border existing = null;
		if (borders!= null && borders.size() > 0) {
			for (int i = 0 ; i < borders.size() ; i++) {			
				existing = borders.get(i);
				if (existing.getLocation() == location) return existing;
			}
		}
		return null;
	}
	
	/**
	 * For example, style 4 with size 0.5 gives 0.5*2+1 = 2.0, while a missing border gives -1.
	 */
	public float getBorderSize(int location) {
		float res = -1; // no border at this location
		Border existing = getBorder(location);
		if (existing != null) {
			res = existing.getSize();
			// style 4 draws two lines with a gap between them
			if (existing.getStyle() == 4) res = res * 2 + 1;
		}
		return res;
	}
}
