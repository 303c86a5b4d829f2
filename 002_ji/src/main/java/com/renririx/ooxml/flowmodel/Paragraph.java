/*
 * Holds one paragraph as its properties, an ordered list of runs and an optional list number. Runs
 * are appended or inserted through the add methods and read back as text by the two plain-text
 * methods. The two cleanup methods prune runs by delegating to each run's own removal of empty
 * content.
 */
package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

public class Paragraph {
	
	protected ParagraphProperties props=null;

	protected ArrayList<Run> runs = new ArrayList<Run>();

	protected ListNumberingText listNumberingText = null;
	
	public Paragraph() {
		
	}
	public ParagraphProperties getProps() {
		return props;
	}

	public ArrayList<Run> getRuns() {
		return runs;
	}
    /**
     * The list is stored as given, not copied, so later changes through either reference show in
     * both. Passing null makes the add2Runs methods do nothing and makes the text methods throw.
     */
    public void setRuns(ArrayList<Run> r) {
        runs = r;
    }
    public void add2Runs(ArrayList<Run> r) {
        if (r == null) 
            return;
        
        if (runs == null)
            return;
            
        runs.addAll(r);
    }
    public void add2Runs(Run r) {
        if (r == null) {
            return;
        }
        
        if (runs == null) {
            return;
        }  
        
        runs.add(r);
    }
	
	public ListNumberingText getListNumberingText() {
		return listNumberingText;
	}
	public void setListNumberingText(ListNumberingText listNumberingText) {
		this.listNumberingText = listNumberingText;
	}
    
    /**
     * Concatenates, in run order, the content of every text-string and field-code entry, so
     * field-code content appears inline with the text. Tabs and all other content types are
     * skipped.
     */
    public String getPlainText() {
        String t="";
        
        for (int i=0; i<runs.size(); i++) {
            ArrayList <RunContent> content = runs.get(i).getContent();
            for (int j = 0; j < content.size(); j++) {
                RunContent runContent = content.get(j);
                // content types 1 and 11 carry text
                if (runContent.getType()==RunContent.TYPE_TEXT_STRING || runContent.getType() == RunContent.TYPE_FIELD_CODE) {
                    
                        t += (String)runContent.getContent();
                    }
                
            }
            
        }
        
        
        return t;
    }
    /**
     * Works like getPlainText but leaves out field codes and writes each tab as two spaces, so
     * runs holding "a", a tab and "b" give "a  b".
     */
    public String getPlainTextOnly() {
        String t="";
        
        for (int i=0; i<runs.size(); i++) {
            ArrayList <RunContent> content = runs.get(i).getContent();
            for (int j = 0; j < content.size(); j++) {
                RunContent runContent = content.get(j);
                if (runContent.getType()==RunContent.TYPE_TEXT_STRING) {
                    
                        t += (String)runContent.getContent();
                    }
                else if (runContent.getType()==RunContent.TYPE_TAB) {
                    t += "  ";
                }
            }
            
        }
        
        
        return t;
    }
	
	public void addRun(Run run) {
		runs.add(run);
	}
	
	public void addRun(int pos, Run run) {
		runs.add(pos,run);
	}
	public void setProps(ParagraphProperties props) {
		this.props = props;
	}
	
	/**
	 * Builds a new list instead of removing runs in place, so a list obtained earlier from getRuns
	 * still holds the dropped runs.
	 */
	public void removeEmptyRuns() {
		ArrayList<Run> tempRuns = new ArrayList<Run>();
		for (int i = 0; i < runs.size(); i++) {
			Run r = runs.get(i);
			r.removeEmptyContent();
			if (0< r.getContent().size()) {
				tempRuns.add(r);
			}
		}
		runs = tempRuns;
	}
	
	/**
	 * Unlike removeEmptyRuns, this keeps every run even when its content ends up empty.
	 */
	public void removeEmptyContent() {
		for (int i = 0; i < runs.size(); i++) {
			Run r = runs.get(i);
			r.removeEmptyContent();
		}
		
	}
	
}
