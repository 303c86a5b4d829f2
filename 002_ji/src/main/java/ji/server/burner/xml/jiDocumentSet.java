/*
 * Models the documentset element as a container of filter children built as jiDocFilterConfig.
 * Equality between sets depends only on the target attribute.
 */
package ji.server.burner.xml;

import java.util.List;

import ji.parser.xml.jiXMLNode;

/**
 * Maintains a list of filters.
 *
 */
public class jiDocumentSet extends jiXMLNode {

	private static final long serialVersionUID = 5883986288694705304L;
	public final static String TAGNAME="documentset";
	public final static String TARGET="target";
	
	private static final Object[][] classArgs={
		{jiDocFilterConfig.TAGNAME,	new jiDocFilterConfig().getClass()},
	};

	
	public jiDocumentSet() {
		super(TAGNAME);
		super.setTagClasses(classArgs);
	}
	/**
	 * @return list of filters
	 */
	public List getFilterList() {
		List rval=null;
		rval=getNodeList(jiDocFilterConfig.TAGNAME);
		return rval;
	}

	public void addFilter(jiDocFilterConfig filter) {
		addNode(filter);
	}
	
	
	/**
	 * Sets are equal when their target attributes match as strings or both are missing, so two
	 * sets with different filters but the same target compare equal.
	 */
	public boolean equals(Object other) {
		boolean result=false;
		if(other instanceof jiDocumentSet) {
			jiDocumentSet docRef=(jiDocumentSet)other;
			String src=getAttribute(TARGET);
			String docSrc=docRef.getAttribute(TARGET);
			if(src!=null) {
				result=src.equals(docSrc);
			}else {
				result=(docSrc==null);
			}
		}
		return result;
	}



}
