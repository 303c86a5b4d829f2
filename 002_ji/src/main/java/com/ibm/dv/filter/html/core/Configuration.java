/*
 * Holds the fixed tag rules that the XHTML writer consults while repairing markup: which tags may
 * be closed and reopened around others, which are written as empty elements, which children a few
 * parents accept, and a list of tag names exposed through its getter. The constructor fills every
 * table once, and the query methods only read them, scanning entries linearly and comparing names
 * without regard to case.
 */
package com.ibm.dv.filter.html.core;

import com.ibm.dv.filter.html.common.ParserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Configuration {

	/**
	 * Keys are tag names that can be reopened, and each value lists the names that the
	 * two-argument isRestartable accepts for that key. Only the A entry has a non-empty list.
	 */
	private HashMap<String, ArrayList<String>> restartableTags = new HashMap<String, ArrayList<String>>();
	private ArrayList<String> selfClosedTags = new ArrayList<String>();
	/**
	 * Maps a parent tag name to the only children it accepts. Parents absent from the map accept
	 * any child (see childIsAllowed).
	 */
	private HashMap<String, ArrayList<String>> tagAllowedChildren = new HashMap<String, ArrayList<String>>();
	private ArrayList<String> hiddenUnSupportedTag = new ArrayList<String>();
	private ParserContext parserContext;

	public Configuration(ParserContext parserContext){

		this.parserContext = parserContext;

		//Restartable tags.
		ArrayList<String> iRestartParents = new ArrayList<String>();		
		ArrayList<String> bRestartParents = new ArrayList<String>();
		ArrayList<String> uRestartParents = new ArrayList<String>();
		ArrayList<String> fontRestartParents = new ArrayList<String>();
		ArrayList<String> strongRestartParents = new ArrayList<String>();
		ArrayList<String> aRestartParents = new ArrayList<String>();

		//Restartable tag parents.
		aRestartParents.add("P");
		aRestartParents.add("Div");

		restartableTags.put("A", aRestartParents);
		restartableTags.put("B", bRestartParents);
		restartableTags.put("U", uRestartParents);
		restartableTags.put("FONT", fontRestartParents);
		restartableTags.put("STRONG", strongRestartParents);
		restartableTags.put("I", iRestartParents);

		//Self-closed tags.
		selfClosedTags.add("BR");
		selfClosedTags.add("HR");
		selfClosedTags.add("META");
		selfClosedTags.add("AREA");
		selfClosedTags.add("BASE");
		selfClosedTags.add("COL");
		selfClosedTags.add("COMMAND");
		selfClosedTags.add("EMBED");
		selfClosedTags.add("IMG");
		selfClosedTags.add("INPUT");
		selfClosedTags.add("KEYGEN");
		selfClosedTags.add("LINK");
		selfClosedTags.add("PARAM");
		selfClosedTags.add("SOURCE");
		selfClosedTags.add("TRACK");
		selfClosedTags.add("WBR");

		//Tag And its allowed children.
		ArrayList<String> pAllowedChildren = new ArrayList<String>();
		pAllowedChildren.add("D1");
		pAllowedChildren.add("NAN");
		pAllowedChildren.add("TABLE");
		pAllowedChildren.add("BR");
		pAllowedChildren.add("IMG");
		pAllowedChildren.add("INPUT");
		pAllowedChildren.add("AREA");
		pAllowedChildren.add("BASE");
		pAllowedChildren.add("COL");
		pAllowedChildren.add("COMMAND");
		pAllowedChildren.add("EMBED");
		pAllowedChildren.add("KEYGEN");
		pAllowedChildren.add("LINK");
		pAllowedChildren.add("PARAM");
		pAllowedChildren.add("SOURCE");
		pAllowedChildren.add("TRACK");
		pAllowedChildren.add("WBR");
		pAllowedChildren.add("a");
		pAllowedChildren.add("SPAN");
		pAllowedChildren.add("BDO");
		tagAllowedChildren.put("P", pAllowedChildren);

		//Hidden-UnSupported tag names.
		getHiddenUnSupportedTag().add("title");
		getHiddenUnSupportedTag().add("script");

		ArrayList<String> tableAllowedChildren = new ArrayList<String>();
		tableAllowedChildren.add("colgroup");
		tableAllowedChildren.add("tbody");
		tableAllowedChildren.add("tr");
		tagAllowedChildren.put("table", tableAllowedChildren);

		ArrayList<String> colgroupAllowedChildren = new ArrayList<String>();
		colgroupAllowedChildren.add("col");
		tagAllowedChildren.put("colgroup", colgroupAllowedChildren);		
	}

	/**
	 * Finds the parent's entry ignoring case and answers from its list. A parent with no entry
	 * allows any child. Example: ("div","P") is false because P's list has no DIV, while
	 * ("div","span") is true because SPAN has no entry.
	 */
	public boolean childIsAllowed(String childTag, String parentTag){
		for (Map.Entry<String, ArrayList<String>> nvp : tagAllowedChildren.entrySet()){
			if (nvp.getKey().equalsIgnoreCase(parentTag)) {
				for (String child : nvp.getValue()) {
					if (child.equalsIgnoreCase(childTag)) {
						return true;
					}
				}
				return false;
			}
		}
		return true;	
	}

	public ArrayList<String> getAllowedChildren(String tagName) {
		return null;
	}

	public boolean isRestartable(String tagName){
		for (Map.Entry<String, ArrayList<String>> nvp : restartableTags.entrySet()){
			if (nvp.getKey().equalsIgnoreCase(tagName))
				return true;
		}
		return false;		
	}

	/**
	 * Looks up parentTag among the keys, then tagName in that key's list. Example: ("P","a") is
	 * true because the A key lists P, and ("P","b") is false because B's list is empty. An unknown
	 * parentTag gives false.
	 */
	public boolean isRestartable(String tagName, String parentTag){
		for (Map.Entry<String, ArrayList<String>> nvp : restartableTags.entrySet()){
			if (nvp.getKey().equalsIgnoreCase(parentTag)){
				for (String parent : nvp.getValue()) {
					if (parent.equalsIgnoreCase(tagName))
						return true;
				}
				return false;
			}
		}
		return false;		
	}

	/**
	 * Case-insensitive membership test, so "img" and "IMG" both count.
	 */
	public boolean isSelfClosed(String tagName){
		for (String tag : selfClosedTags) {
			if (tag.equalsIgnoreCase(tagName))
				return true;
		}	
		return false;
	}

	/**
	 * Returns the live list, so callers that add to it change this configuration; the constructor
	 * fills it this way.
	 */
	public ArrayList<String> getHiddenUnSupportedTag() {
		return hiddenUnSupportedTag;
	}
}
