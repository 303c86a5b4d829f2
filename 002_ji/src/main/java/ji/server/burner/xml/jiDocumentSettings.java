package ji.server.burner.xml;

import java.util.Collection;

import ji.parser.xml.jiXMLPath;
import ji.parser.xml.tag.jiTitleNode;
import ji.parser.xml.type.jiXMLDataNode;

/**
 * Maintains the title and the destination list for a document.
 *
 */
public abstract class jiDocumentSettings extends jiXMLDataNode {
	

	private static final long serialVersionUID = 7153987290511853944L;
	public final static String ANNOTATIONS="annotations";
	public final static String TITLE="title";
	private static final Object[][] classArgs={
		{"title",				new jiTitleNode().getClass()},
		{jiDestinationList.TAGNAME,		new jiDestinationList().getClass()},
	};

	
	public jiDocumentSettings(String tag) {
		super(tag);
		super.setTagClasses(classArgs);
	}
	/**
	 * @return the title string for a document.
	 */
	public String getTitle() {
		return getText(TITLE);
	}
	public void setTitle(String title) throws Exception {
		setText(TITLE,title);
	}

	
	public void addDestination(jiDestination destination) {
		addNode(destination);
	}
	public void removeDestination(String id) {
		// The id is inserted into the path unescaped, so ids containing brackets or "=" change the
		// path.
		jiXMLPath path=jiXMLPath.parsePath("destinationlist/destination[id="+id+"]");  
		removeNode(path);
	}
	/**
	 * @return the destinations of the destinationlist, or null
	 * if there is no destinationlist.
	 */
	public Collection getDestinations() {
		jiDestinationList nodeList=(jiDestinationList)getNode(jiDestinationList.TAGNAME);
		Collection destList=null;
		if(nodeList!=null)
			destList=nodeList.getNodeList(jiDestination.TAGNAME);
		return destList;
	}

}
