/*
 * Document settings stored under the original tag; they inherit title and destination list
 * handling from jiDocumentSettings and replace only equality.
 */
package ji.server.burner.xml;

/**
 * Filing settings for the original version of a document.
 *
 */
public class jiOriginalSettings extends jiDocumentSettings {
						
	
	private static final long serialVersionUID = 7949179751083158781L;
	public final static String TAGNAME="original";


	public jiOriginalSettings() {
		super(TAGNAME);
	
	}

	
	public boolean equals(Object other) {
		boolean result=false;
		if(other instanceof jiOriginalSettings) {
			jiOriginalSettings setting=(jiOriginalSettings)other;
			result=equals(TITLE,setting);
		}
		return result;
	}

	
}
