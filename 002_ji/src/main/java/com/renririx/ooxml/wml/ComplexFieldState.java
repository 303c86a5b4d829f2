/*
 * Tracks one complex field while its runs are read: begin and end markers move a nesting depth, a
 * separate marker divides the field codes from the result, and the code and result text are
 * collected. acceptCodes holds only at depth one before a separate, and insideFieldResult at any
 * depth above one or after a separate. When an end brings the depth back to zero, codeAvailable is
 * set, and getRunContent turns the collected code and text into one run content while resetting
 * the text and flag for the next field.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.CheckBox;

public class ComplexFieldState {
	/**
	 * Count of begin markers not yet matched by an end; zero means outside any field.
	 */
	private int beginDepth = 0;
	//if separate tag is encountered
	private boolean separate  = false;
	//if end tag is encountered indicating that all the field codes have been encountered
	private boolean codeAvailable = false; 
	//field code
	private String code;
	CheckBox checkBoxInfo;
	String text = "";
	
	public ComplexFieldState() {
	}
	
	public void setBegin() {
		// Clearing separate on each begin means that after a nested field ends back at depth one,
		// acceptCodes is true again until the next separate.
		beginDepth++;
		separate = false;
	}
	
	public void setSeparate() {
		separate=true;
	}
	
	public void setEnd() {
		beginDepth--;
		if(beginDepth==0) {
			codeAvailable = true;
			separate=false;
		}
	}
	
	public boolean insideComplexField(){
		if(0 < beginDepth)
			return true;
		return false;
	}
	
	public boolean insideFieldResult(){
		if(1 < beginDepth)
			return true;
		if(beginDepth==1 && separate)
			return true;
		return false;
	}
	
	public boolean acceptCodes() {
		if(beginDepth==1 && !separate) {
			return true;
		}
		return false;
	}
	
	public boolean isHyperLink() {
		// HYPERLINK is matched case-sensitively here, while the form checks in getRunContent use
		// an upper-cased copy.
		if(code!=null && (code.contains("HYPERLINK") || code.startsWith("www."))) 
			return true;
		
		return false;
	}
	
	public WmlRunContent getRunContent() {
		codeAvailable = false;
		String theText = text;
		text="";
		if(code != null) {
			String upCodeCase= code.toUpperCase();
			// Checks run in order and the first match wins; a FORMCHECKBOX code with no stored
			// check box falls through to the later checks and, if none match, to a plain text run.
			// The check box is cleared, so it is returned at most once.
			if(upCodeCase.contains("FORMCHECKBOX")) {
				CheckBox cbWInfo = checkBoxInfo;
				checkBoxInfo=null;
				if(cbWInfo != null) { 
					return new WmlRunContent(13, cbWInfo);
				}
			}
			if(upCodeCase.contains("FORMTEXT")) {	   
			    return new WmlRunContent(12,theText, true);
			}
			if(upCodeCase.contains("FORMDROPDOWN")) {
				return new WmlRunContent(12,theText, true);
			}
			if(code.startsWith("www.")) {
				return new WmlRunContent(1,code, true);
			}
			if(isComputeValueField(code)) {
				return new WmlRunContent(11,code);
			}
			if (isDocPropertyField(code)) {
				return new WmlRunContent(11,code);
			}
			
		}
		return new WmlRunContent(1,theText, true);
	}
	
	public void addText(String text) {
		// Calls code.contains, so setCode must come before any text is added; result text of an
		// INCLUDETEXT field is dropped.
		if(!code.contains("INCLUDETEXT"))
			this.text = this.text+text;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
		// Resets depth and both flags, so insideComplexField is false right after an INCLUDETEXT
		// code.
		if(code.contains("INCLUDETEXT")) {
			beginDepth=0;
			separate = false;
			codeAvailable=false;
		}
	}
	
	public void setCheckBoxInfo(CheckBox checkBoxInfo) {
		this.checkBoxInfo= checkBoxInfo;
	}
	
	public boolean isCodeAvailable() {
		return codeAvailable;
	}
	
	 /** 
     * Detects if the given field is a document property field.
     * 
     * @param fieldCode
     * @return
     */
    private boolean isDocPropertyField(String fieldCode) {
    	// Splitting on single spaces gives empty tokens for leading or doubled spaces, which match
    	// nothing; for example, the code " DATE " splits into "" and "DATE", and "date" matches.
    	String[] fields = fieldCode.split(" ");
    	if (fields.length > 0) {
			for (int j = 0; j < fields.length; j++) {
				//Need to check if both upper case and lower case needed
				String s = fields[j].toLowerCase();
				if (s.equalsIgnoreCase("title")) {
					return true;
				}
				if (s.equalsIgnoreCase("subject")) {
					return true;
				}
				if (s.equalsIgnoreCase("createdate")) {
					return true;
				}
				if (s.equalsIgnoreCase("company")) {
					return true;
				}
				if (s.equalsIgnoreCase("savedate")) {
					return true;
				}
				if (s.equalsIgnoreCase("date")) {
					return true;
				}
				if (s.equalsIgnoreCase("author")) {
					return true;
				}
				if (s.equalsIgnoreCase("keywords")) {
					return true;
				}
				
			}
    	}

		return false;
    }
    
    /**
     * To check the field code like 
     * TOC - Table of Contents
     * PAGE / NUMPAGES
     * @param fieldCode
     * @return
     */
    private boolean isComputeValueField(String fieldCode) {
    	// getRunContent checks this before isDocPropertyField; either match gives the same kind of
    	// run content carrying the whole code.
    	String[] fields = fieldCode.split(" ");
    	if (fields.length > 0) {
			for (int j = 0; j < fields.length; j++) {
				//Need to check if both upper case and lower case needed
				String s = fields[j].toLowerCase();
				if (s.equalsIgnoreCase("toc")) {
					return true;
				}
				if (s.equalsIgnoreCase("page")) {
					return true;
				}
				if (s.equalsIgnoreCase("numpages")) {
					return true;
				}
				if (s.equalsIgnoreCase("sectionpages")) {
					return true;
				}
				 if (s.equalsIgnoreCase("TocPageNum")) {
				 return true;
				 }
				 if (s.equalsIgnoreCase("TocNumbering")) {
				 return true;
				 }
				
			}
    	}

		return false;
    }

}
