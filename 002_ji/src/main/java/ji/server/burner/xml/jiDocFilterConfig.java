/*
 * Models a filter element that carries a name and a parameter list. jiDocumentSet registers it as
 * its filter child, and it is flagged multiple through setMultiple(true). getName reads a name
 * attribute first and only then the name child.
 */
package ji.server.burner.xml;

import java.util.List;

import ji.parser.xml.jiXMLNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.tag.jiParameter;
import ji.parser.xml.tag.jiParameterList;
import ji.parser.xml.type.jiXMLDataNode;

public class jiDocFilterConfig extends jiXMLDataNode {
	

	private static final long serialVersionUID = 5627550846066735418L;
	
	public final static String TAGNAME="filter";
	private static final Object[][] classArgs={
		{"name",					new jiNameNode().getClass()},
		{"parameterList",				new jiParameterList().getClass()},
	};

	
	public jiDocFilterConfig() {
		super(TAGNAME);
		super.setTagClasses(classArgs);
		super.setMultiple(true);
	}


	/**
	 * Falls back to the name child element's text only when no name attribute is present, so an
	 * attribute written by setName hides any child name.
	 */
	public String getName() {
		String name=getAttribute("name");
		if(name==null)
			name=getText("name");
		return name;
	}
	public void setName(String name) {
		// Writes a name attribute, which getName reads in preference to a name child element.
		addAttribute("name",name);
	}
	public void addParameter(jiParameter parm) { 
		addNode(parm);
	}
	/**
	 * @return list of parameters or null
	 */
	public List getParameterList() { 
		// Returns null rather than an empty list when no parameterList child exists, so callers
		// must check for null before iterating.
		List rvalList=null;
		jiXMLNode paramListNode=getNode("parameterList");
		if(paramListNode!=null)
			rvalList=paramListNode.getNodeList("parameter");
		return rvalList;
	}
		
	public boolean equals(Object other) {
		boolean result=false;
		if(other instanceof jiDocFilterConfig) {
			jiDocFilterConfig doc=(jiDocFilterConfig)other;
			result=equals("name", doc.getAttribute("name"));
		}
		return result;
	}
}
