/*
 * Names configuration prototype settings, each bound to a fixed key string that getKey and
 * toString both return. Printing a constant therefore yields its key; for example,
 * DOC_URL_PROTOTYPE prints docURLPrototype.
 */
package ji.streamer.cache;

public enum CacheAffectingPrototype {

	AUTO_REDACT_PROTOTYPE("autoRedactAnnotationsURLPrototype"), //$NON-NLS-1$
	DOC_URL_PROTOTYPE("docURLPrototype"), //$NON-NLS-1$
	ANNOTATIONS_URL_PROTOTYPE("annotationsURLPrototype"), //$NON-NLS-1$
	MODIFIED_CHECK_TYPE_PROTOTYPE("modifiedDocumentCheckMethod"), //$NON-NLS-1$
	DOCN_CONFIG_URL_PROTOTYPE("docNConfigURLPrototype"), //$NON-NLS-1$
	DOC_ID_PROTOTYPE("docIdPrototype"), //$NON-NLS-1$
	REGEX_PROTOTYPE("prototypeRegex"), //$NON-NLS-1$
	PASSTHROUGH_AUTO_REDACT_PROTOTYPE("passThroughAutoRedactAnnotationsURLPrototype"), //$NON-NLS-1$
	
	;

	private final String prototypeKey;

	private CacheAffectingPrototype(String key) {
		this.prototypeKey = key;
	}

	public String getKey() {
		return prototypeKey;
	}

	@Override
	public String toString() {
		return getKey();
	}
}
