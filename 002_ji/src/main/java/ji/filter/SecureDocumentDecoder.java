/*
 * Decoders implementing this expose access information for the document they decode.
 */
package ji.filter;

import ji.document.DocumentAccessInfo;

public interface SecureDocumentDecoder {
    DocumentAccessInfo getDocumentAccessInfo();
}
