/*
 * Parameter list stored under the documentConfig tag; jiBurnSpecNode reads its property map for
 * configuration values.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiParameterList;

public class jiDocumentConfigNode extends jiParameterList {

	private static final long serialVersionUID = -327653184983031077L;
	public final static String TAGNAME="documentConfig";

	public jiDocumentConfigNode() {
		super(TAGNAME);
	}
	
}
