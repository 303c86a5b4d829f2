/*
 * Document reference written under the previewdocument tag; all other behaviour comes from
 * jiDocumentRef.
 */
package ji.server.burner.xml;

public class jiPreviewDocument extends jiDocumentRef {

    public static final String TAGNAME = "previewdocument";

    

    /**
	 * Default serial version id
	 */
	private static final long serialVersionUID = -4735298356740201815L;

	public jiPreviewDocument()
    {
	super(TAGNAME);
    }
}
