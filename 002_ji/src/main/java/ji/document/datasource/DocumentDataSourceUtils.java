/*
 * Recognises documents whose first listed source is the blank page address.
 */
package ji.document.datasource;

public class DocumentDataSourceUtils {

    public static final String EMPTY_DOCUMENT_SOURCE_URL = "about:blank";

    /**
     * Is this document a blank source url.
     */
    public static boolean isBlankSourceDocument(jiDocumentDataSource parent) {
        // Null, missing or empty source lists are not blank; only the first entry's toString() is
        // compared.
        return parent != null && parent.getDocumentSource() != null
                && !parent.getDocumentSource().isEmpty()
                && parent.getDocumentSource().get(0).toString().equals(EMPTY_DOCUMENT_SOURCE_URL);
    }
}
