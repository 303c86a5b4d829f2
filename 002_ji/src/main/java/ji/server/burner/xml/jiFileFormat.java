/*
 * Models a fileformat element with default, name and mimetype children. The default flag is stored
 * as "true" or "false" text, and equality depends on the mimetype alone.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiDefaultNode;
import ji.parser.xml.tag.jiMimeTypeNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.type.jiXMLDataNode;
import ji.util.jiUtil;

public class jiFileFormat extends jiXMLDataNode {
	

	private static final long serialVersionUID = 5525166669783381248L;
	
	private static final Object[][] classArgs={
		{"default",	new jiDefaultNode().getClass()},
		{"name",	new jiNameNode().getClass()},
		{"mimetype",new jiMimeTypeNode().getClass()},
	};
	

	public jiFileFormat() {
		super("fileformat");
		super.setTagClasses(classArgs);
	}
	public boolean isDefault() {
		return jiUtil.parseBoolean(getText("default"),false);
	}
	public void setDefault(boolean isDefault) throws Exception {
		setText("default",(isDefault)?"true":"false");
	}

	/**
	 * Formats with the same mimetype text compare equal even when their names or default flags
	 * differ.
	 */
	public boolean equals(Object other) {
		boolean result=false;
		if(other instanceof jiFileFormat) {
			jiFileFormat ff=(jiFileFormat)other;
			result=equals(this.getText("mimetype"), ff.getText("mimetype"));
		}
		return result;
	}
}
