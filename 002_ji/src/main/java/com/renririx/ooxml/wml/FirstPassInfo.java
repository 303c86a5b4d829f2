/*
 * Carries the results of a first pass over the document: the sections, the paragraphs recorded
 * with style information, and a map from an integer paragraph key to its section, which Body reads
 * when it is constructed.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.Section;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the content generated in the first pass of the document when the text is flowed through the sections.
 *
 */
public class FirstPassInfo {

	/**
	 * Each collection starts empty, so a getter returns an empty one until a setter replaces it;
	 * setters store the passed reference.
	 */
	private ArrayList<Section> sections = new ArrayList<Section>();
	private ArrayList<FirstPassParagraphInfo> styledParagraphs = new ArrayList<FirstPassParagraphInfo>();
	private HashMap<Integer, Section> paragraphSections = new HashMap<Integer, Section>();
	
	
	public void setSections(ArrayList<Section> sections) {
		this.sections = sections;
	}
	public void setParagraphSections(HashMap<Integer, Section> paragraphSections) {
		this.paragraphSections = paragraphSections;
	}
	public void setStyledParagraphs(ArrayList<FirstPassParagraphInfo> styledParagraphs) {
		this.styledParagraphs = styledParagraphs;
	}
	public ArrayList<Section> getSections() {
		return sections;
	}
	public ArrayList<FirstPassParagraphInfo> getStyledParagraphs() {
		return styledParagraphs;
	}
	public HashMap<Integer, Section> getParagraphSections() {
		return paragraphSections;
	}

	
	
	
}
