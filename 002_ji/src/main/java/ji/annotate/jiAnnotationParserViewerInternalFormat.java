package ji.annotate;

/**
 * Wraps a helper and changes only the XML permission; everything else behaves as the wrapped
 * helper does.
 */
public class jiAnnotationParserViewerInternalFormat extends jiAnnotationParserHelperProxy {

	public jiAnnotationParserViewerInternalFormat(jiAnnotationParseHelper helper) {
		super(helper);
	}

	/**
	 * The internal format never allows XML
	 */
	@Override
	public boolean isAllowXML() {
		// Always returns false, whatever the wrapped helper allows.
		return false;
	}

}
