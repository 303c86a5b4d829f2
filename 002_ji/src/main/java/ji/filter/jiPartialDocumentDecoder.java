package ji.filter;

/**
 * @exclude
 * <p><b>BETA:</b> an <code>jiFilter</code> must implement this interface to support the notion of partial decoding.
 */
public interface jiPartialDocumentDecoder {
	
}
