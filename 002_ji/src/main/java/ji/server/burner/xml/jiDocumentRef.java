/*
 * Reference element whose only data is a src attribute. The caller chooses the tag name, and two
 * references are equal when their src values match.
 */
package ji.server.burner.xml;

import java.io.PrintWriter;

import ji.parser.xml.jiXMLNode;

/**
 * A document reference node with a src attribute.
 *
 */
public class jiDocumentRef extends jiXMLNode {
	
	
	private static final long serialVersionUID = -8245865656501431600L;
	public static final String SRC = "src";

	public jiDocumentRef(String tag) {
		super(tag);
	}
	
	public void setSource(String src) {
		addAttribute(SRC,src);
	}
	
	public String getSource() {
		return getAttribute(SRC);
	}
	
	/**
	 * Prints nothing.
	 */
	public void printXMLContent(PrintWriter out, int level) {
	}

	/**
	 * Two references are equal when their src strings are equal or both are missing; for example,
	 * src "a.pdf" and no src are unequal.
	 */
	public boolean equals(Object other) {
		boolean result=false;
		if(other instanceof jiDocumentRef) {
			jiDocumentRef docRef=(jiDocumentRef)other;
			String src=getAttribute(SRC);
			String docSrc=docRef.getAttribute(SRC);
			if(src!=null) {
				result=src.equals(docSrc);
			}else {
				result=(docSrc==null);
			}
		}
		return result;
	}


}
