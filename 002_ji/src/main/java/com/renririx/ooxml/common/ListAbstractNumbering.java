/*
 * Holds an abstract list definition: its id, its level definitions keyed by level index, and one
 * counter for each level from 0 to 9.
 */
package com.renririx.ooxml.common;

import java.util.HashMap;

public class ListAbstractNumbering {

	protected String id;
	protected HashMap<Integer,ListNumberingLevel> levels = new HashMap<Integer,ListNumberingLevel>();
	/**
	 * Numbering instances linked to this definition read and advance these counters, so they share
	 * one count.
	 */
	protected int[] abstractLevelCounters = new int[10];
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public HashMap<Integer,ListNumberingLevel> getLevels() {
		return levels;
	}
	public void setLevels(HashMap<Integer,ListNumberingLevel> levels) {
		this.levels = levels;
	}
	public int[] getAbstractLevelCounters() {
		return abstractLevelCounters;
	}
	public void setAbstractLevelCounters(int[] abstractLevelCounters) {
		this.abstractLevelCounters = abstractLevelCounters;
	}
}
