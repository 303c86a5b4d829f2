/*
 * Produces the numbering label and formatting for a paragraph at a given list level. Each level is
 * looked up first in the instance's override map, then in the linked abstract numbering. The label
 * comes from the level's text template, with each %n replaced by the formatted count of level n-1.
 * The counts live in the abstract numbering's array, so all instances linked to one definition
 * advance the same counts. Until setAbstractNum is called, every lookup returns null.
 */
package com.renririx.ooxml.common;

import com.renririx.ooxml.flowmodel.ListNumberingText;
import com.renririx.ooxml.flowmodel.ParagraphProperties;
import com.renririx.ooxml.flowmodel.RunProperties;

import java.util.HashMap;

public class ListNumberingInstance implements Cloneable {

	protected String id;
	protected String abstractNumId;
	protected ListAbstractNumbering abstractNum;
	protected HashMap<Integer,ListNumberingLevel> overrideLevels = new HashMap<Integer,ListNumberingLevel>();
	
	protected int [] levelCounters;
	
	public ListNumberingInstance(){
		id = null;
		abstractNumId = null;
		abstractNum = null;
		levelCounters = new int[10];
	}
	
	/**
	 * Callers check abstractNum for null first, because the fallback dereferences it.
	 */
	private ListNumberingLevel getNumberingLevel(int level){
		ListNumberingLevel nl;

		nl = overrideLevels.get(new Integer(level));
		if (nl == null)
			nl = abstractNum.getLevels().get(new Integer(level));
		return nl;
	}
	
	public ParagraphProperties getParagraphProperties(int level){
		ParagraphProperties pp = null;
		if (abstractNum == null) 
			return pp;
		
		ListNumberingLevel nl = getNumberingLevel(level);
		if (nl != null)
			pp = nl.getParagraphProperties();
		return pp;
	}

	public RunProperties getRunProperties(int level){
		RunProperties rp = null;
		if (abstractNum == null) 
			return rp;
		
		ListNumberingLevel nl = getNumberingLevel(level);
		if (nl != null)
			rp = nl.getRunProperties();
		return rp;
	}

	public ListNumberingText getListNumberingText(int level, boolean incCounter){
		ListNumberingText target = null;
		ListNumberingLevel nl;
		if (abstractNum == null) 
			return target;
		
		nl = getNumberingLevel(level);
		if (nl == null)
			return target;
			
		
		String text = getText(level, incCounter);
		
		RunProperties rp = new RunProperties();
		rp.copyProperties(nl.getRunProperties(), true);
		
		ParagraphProperties pp = nl.getParagraphProperties();
		// The hanging indent is used as the first-line indent; -1 means the level has no paragraph
		// properties.
		int firstLineIndent = -1;
		if (pp != null)
			firstLineIndent = pp.getHanging();
		int alignment = nl.getTextAlignment();
		int separator = nl.getSeparator();
		
		
		target = new ListNumberingText(text, rp, firstLineIndent, alignment, separator);
		return target;
	}
	
	private String getText(int level, boolean incCounter){
		String target = null;
		ListNumberingLevel currentNL, matchingNL;
		int[] levelCounters;
		if (abstractNum == null) 
			return target;
		
		currentNL = getNumberingLevel(level);
		if (currentNL == null)
			return target;
		
			
		String text = currentNL.getNumberingLevelText();
		if (text == null)
			return "-";
		
		String strNumber = "";
		String lvlString = "";
		
		levelCounters = abstractNum.getAbstractLevelCounters();
		if (incCounter){
			// level must lie in 0..9, the size of the counter array.
			levelCounters[level]++;
		}
		
		for (int i=0; i<text.length(); i++){
			lvlString = text.substring(i,i+1);
			// A % must be followed by a single digit naming a 1-based level. A % as the last
			// character is dropped; if the named level is undefined, the % is dropped and the
			// digit is copied as text.
			if (lvlString.equals("%")){ // we have to write level number here
				if (i < text.length()-1){
					int l = Integer.parseInt(text.substring(i+1,i+2));
					l--; //compensate for 0-based levels
					matchingNL = getNumberingLevel(l);

					if (matchingNL != null){
						int levelCounter = levelCounters[l];
						int startingPoint = matchingNL.getStartingNumber();
						int levelNumber = 0;
						// A counter of 0 shows the level's starting number; otherwise counter - 1
						// is added to that number. With the template "%1.%2.", counters {1, 1}
						// after level 1 is incremented and a start of 1 for both levels, the label
						// is "1.1.".
						if (level > l)
							if (levelCounter > 0)
								levelNumber = levelCounter -1 + startingPoint; 
							else
								levelNumber = startingPoint;
						else
							if (levelCounter > 0)
								levelNumber = levelCounter -1 + startingPoint; 
							else
								levelNumber = startingPoint;
						strNumber = strNumber + String.valueOf(matchingNL.formatNumber(levelNumber));
						i++;
					}
				}
			} else {
				strNumber = strNumber + String.valueOf(lvlString);
			}
		}

		// abstract list level counters effectively applied here
		if (incCounter){
			// Set all upper level counters to at least 1
			for (int i=level-1;i>=0;i--)
				if (levelCounters[i]==0)
					levelCounters[i]= 1;

			// Reset all sub lists
			for (int i=level+1;i<10; i++)
				levelCounters[i] = 0;
		}
		
		target = strNumber.toString();
		return target;
	}
	
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setAbstractNumId(String abstractNumId) {
		this.abstractNumId = abstractNumId;
	}
	public String getAbstractNumId() {
		return abstractNumId;
	}
	public void setAbstractNum(ListAbstractNumbering a) {
		this.abstractNum = a;
	}
	public ListAbstractNumbering getAbstractNum() {
		return abstractNum;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object ret = super.clone(); 
		// shallow copy: the levelCounters array is shared with the clone
		
		return ret;
	}
	/**
	 * Returns a copy of this instance's own counter array, so changes to the copy don't reach the
	 * instance; getText uses the abstract counters, not this array.
	 */
	public int[] getLevelCounterCopyClone(){
		int[] clone = null;
		if (levelCounters != null){
			try {
				clone = levelCounters.clone();
			} catch (Exception e){
				//do nothing, clone is null
			}
		}
		return clone;
	}
	public HashMap<Integer,ListNumberingLevel> getOverrideLevels() {
		return overrideLevels;
	}
	public void setOverrideLevels(HashMap<Integer,ListNumberingLevel> overrideLevels) {
		this.overrideLevels = overrideLevels;
	}
}
