/*
 * Maps each document metadata attribute to its string key. getAttributeNames returns every key in
 * declaration order, in a new array filled from values() on each call.
 */
package ji.document;

public enum DocumentMetaDataAttributeName {

	BUILDABLE ("buildable"),
	COPY ("copy"),
	EDIT ("edit"),
	PRINT ("print"),
	PASSWORD ("pwdrequired"),
	MIME_BUILDABLE ("mimeBuildable"),
    ANNOTATION_EDIT("annotEdit"),
	HAS_NATIVE_ANNOTATIONS("nativeAnnotations");
	
	private String str;
	
	private DocumentMetaDataAttributeName(String str) {
		this.str = str;
	}
	public String getName() {
		return str;
	}
	public static String[] getAttributeNames() {
		String[] ret = new String[DocumentMetaDataAttributeName.values().length];
		int i = 0;
		for (DocumentMetaDataAttributeName n : DocumentMetaDataAttributeName.values()) {
			ret[i++] = n.getName();
		}
		return ret;
	}
}
