/*
 * Models a filing element with a redacted child and an original child, each typed through the
 * registered class table. The setters add the given settings node as a child, and the getters look
 * the child up again by its tag.
 */
package ji.server.burner.xml;

import ji.parser.xml.jiXMLNode;

/**
 * Maintains the redacted and original settings of a filing.
 *
 */
public class jiFiling extends jiXMLNode {
	
	

	private static final long serialVersionUID = -665750410047511318L;
	public final static String TAGNAME="filing";
	private static final Object[][] classArgs={
		{"redacted",			new jiRedactedSettings().getClass()},
		{jiOriginalSettings.TAGNAME,			new jiOriginalSettings().getClass()},
	};

	
	public jiFiling() {
		super(TAGNAME);
		super.setTagClasses(classArgs);
	}
	
	public void setRedacted(jiDocumentSettings documentSettings) {
		addNode(documentSettings);
	}
	public jiDocumentSettings getRedacted() {
		return (jiDocumentSettings)getNode("redacted");
	}
	public jiOriginalSettings getOriginal() {
		return (jiOriginalSettings)getNode(jiOriginalSettings.TAGNAME);
	}
	public void setOriginal(jiOriginalSettings documentSettings) {
		addNode(documentSettings);
	}

	
	/**
	 * Any two filing nodes compare equal, regardless of their redacted or original contents.
	 */
	public boolean equals(Object other) {
		return (other instanceof jiFiling);
	}
}
