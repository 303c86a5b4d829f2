/*
 * Models a documentData element that holds a documentId and a parameterList of parameter children,
 * each with a name and a value. Setting, reading and iterating parameters all go through paths
 * built from "parameterList/parameter", with a match on the name child for single parameters. The
 * static helpers split URL query strings into key/value maps and need no node instance.
 */
package ji.server.burner.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ji.parser.xml.jiXMLNode;
import ji.parser.xml.jiXMLPath;
import ji.parser.xml.tag.jiParameterList;
import ji.util.jiStringUtil;

public class jiDocumentDataNode extends jiXMLNode {
	
	private static final long serialVersionUID = -8759243423939416836L;

	public static final boolean DEBUG=false;


	private static final Object[][] classArgs={
		{jiDocumentIdNode.TAGNAME,	new jiDocumentIdNode().getClass()},
		{"parameterList",	new jiParameterList().getClass()},
	};

	public final static String TAGNAME="documentData";
	protected static final String parameterPathStr="parameterList/parameter";
	
	public jiDocumentDataNode() {
		super(TAGNAME);
		super.setTagClasses(classArgs);
		setMultiple(true);
	}

	/**
	 * Builds a node and stores docURL as its documentId text through init, so the node returned
	 * already carries the document URL.
	 */
	public static jiDocumentDataNode create(String docURL) throws Exception {
		jiDocumentDataNode node=new jiDocumentDataNode();
		node.init(docURL);
		return node;
	}
	
	protected void init(String docURL) throws Exception {
		setText("documentId",docURL);
	}

	/**
	 * Sets the named parameter in the parameterList;
	 * an empty value removes the parameter.
	 * 
	 * @param name
	 * @param value
	 */
	public void setParameter(String name, String value) {
		// The path selects the parameter whose name child equals the given name, so setting an
		// existing name again reaches that same parameter.
		jiXMLPath path=jiXMLPath.parseElementPath(parameterPathStr, "name", name);  
		if(jiStringUtil.isEmpty(value)) {
			removeNode(path);
		} else {
			try {
				jiXMLNode parmNode=findOrCreateMatchedNode(path);
				parmNode.setText("value",value);
			}catch(Exception ex) {
				throw new IllegalStateException("Error adding parameter with name "+name
			    		  +" into "+"documentId");
			}
		}
	}
	
	/**
	 * Returns the specified parameter from the parameterList or null
	 * 
	 * @param name name=
	 * @return parameter value or null if it doesn't exist
	 */
    public String getParameter(String name){
    	String rval=null;
		jiXMLPath path=jiXMLPath.parseElementPath(parameterPathStr, "name", name);  
    	jiXMLNode mNode=getMatchedNode(path);
    	// A parameter that does not exist yields null; otherwise the text of its value child is
    	// returned.
    	if(mNode!=null) {
    		rval=mNode.getTextString("value");
    	}
    	return rval;
    }

    public Iterator<jiXMLNode> getParameters(){
		List<jiXMLNode> nlist=getNodeList(jiXMLPath.parsePath(parameterPathStr));
		// Returns null instead of an empty iterator when there are no parameter nodes, so callers
		// must check for null before looping.
		if(nlist!=null)
			return nlist.iterator();
    	return null;
    }

	public String getDocRoot(){
		return getText(jiDocRootNode.TAGNAME);
		
	}
	
	/**
	 * Keeps the text from the first '?', splits it on '?' and '&', and stores only tokens that
	 * contain '='. For example, "doc?x=1&y=&z" gives x=1 and y="", and z is dropped. A later
	 * duplicate key overwrites an earlier one, and a null url yields an empty map.
	 */
	public static Map<String,String> parseParameters(String url){
		Map<String,String> rval=new HashMap<String,String>();
		if(url!=null) {
			String key=null;
			String val=null;
			int idx=url.indexOf("?");
			if(idx!=-1)
				url=url.substring(idx);
			StringTokenizer tokens=new StringTokenizer(url,"?&");
			String keyval=null;
			while(tokens.hasMoreTokens()) {
				keyval=tokens.nextToken();
				idx=keyval.indexOf('=');
				if(idx!=-1){
					key=keyval.substring(0,idx);
					if(keyval.length()>idx+1) {
						val=keyval.substring(idx+1);
					}else {
						val="";
					}
					rval.put(key, val);
				}
			}
		}
		return rval;
	}
	public String getDocURL() {
		return getText("documentId");
	}
	
	/**
	 * Returns the text after the first '?', or the whole url when it has none; for example,
	 * "a?b=1" gives "b=1". A null url throws NullPointerException.
	 */
	public final static String getQueryString(String url) {
		int idx=url.indexOf("?");
		if(idx==-1)
			return url;
		return url.substring(idx+1);
	}
}
