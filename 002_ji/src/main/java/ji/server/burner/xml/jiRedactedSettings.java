/*
 * Document settings under the redacted tag; equality holds only against another jiRedactedSettings
 * and is decided by the inherited helper comparing the title setting.
 */
package ji.server.burner.xml;

public class jiRedactedSettings extends jiDocumentSettings {

	private static final long serialVersionUID = 2069835293577771152L;
	
	public static final String TAGNAME = "redacted";

    public jiRedactedSettings()
    {
	super(TAGNAME);
    }

    @Override
    public boolean equals(Object o) {
    	boolean isEqual = false;
    	if (o instanceof jiRedactedSettings) {
    		isEqual = equals("title", (jiDocumentSettings)o);
    	}
    	return isEqual;
    }
}
