package ji.server.repository;

import java.net.URI;
import java.util.List;

import ji.server.repository.prototype.MultiplePrototypeRegexHandler;
import ji.server.util.InvalidPrototypeConfigurationException;
import ji.streamer.client.DocumentRequest;

/**
 * Each document within the system can be configured for one of three modification check methods:
 * 		Last modified
 * 		E-Tag
 * 		Unique id
 * This enumeration holds the codes and keys associated with the different check methods. 
 */
public enum ModifiedCheckType{
	/**
	 * LastModified The system determines if a document has been modified by comparing last modified times.
	 */
	LAST_MODIFIED(0,"lastmodified"),
	/**
	 * ETAG  The system determines if a document has been modified by comparing the E-Tag which is returned from the repository for every request.
	 */
	ETAG(1,"etag"),
	/**
	 * UNIQUE_ID The system checks for unique document/image identification from the document.
	 */
	UNIQUE_ID(2,"uniqueid");
	
	private final int checkType; 
	private final String key;
	
	ModifiedCheckType(int checkType, String key) {
		this.checkType = checkType;
		this.key = key;
	}
	
	/**
	 * Numeric code: 0 for last modified, 1 for E-Tag, 2 for unique id.
	 */
	public int getValue() {
		return this.checkType;
	}
	
	/**
	 * Determines if the modification check is based on a unique identification scheme.
	 * @return true if UNIQUE_ID
	 */
	public boolean isUniquelyIdentified() {

		return this.checkType == UNIQUE_ID.getValue();
	}
	
	/**
	 * Provides a shortcut for when an E-Tag comparison is required based on the enumeration type.
	 * @return true if ETAG
	 */
	public boolean isEtag() {
		
		return this.checkType == ETAG.getValue();
	}
	
	/**
	 * Provides a shortcut for when a last modified comparison is required based on the enumeration type.
	 * @return true if LAST_MODIFIED
	 */
	public boolean isLastModified() {

		return this.checkType == LAST_MODIFIED.getValue();
	}

	public String getKey(){
		return this.key;
	}

	/**
	 * The input is lower-cased before the comparison; null input throws NullPointerException, and
	 * an unknown key returns null.
	 */
	public static ModifiedCheckType getModifiedCheckType(String lower) {
		
		for (ModifiedCheckType mt : ModifiedCheckType.values()) 
			if (mt.getKey().equals(lower.toLowerCase()))
				return mt;
		
		return null;
	}

	/**
	 * All document URIs must resolve to the same check type; an empty URI list is a configuration
	 * error.
	 */
	public static ModifiedCheckType getModifiedDocumentCheckMethod(DocumentRequest documentRequest, MultiplePrototypeRegexHandler handler) throws InvalidPrototypeConfigurationException {
		
		List<URI> uri = documentRequest.getDocumentDataSource().getDocumentSource();
		
		if(uri.size() == 0)
			throw new InvalidPrototypeConfigurationException("There are no document URIs in this configuration");
		
		ModifiedCheckType result = null;
		
		for(URI u : uri) {
			
			String prototype = handler.getMatchingPrototype(u.toASCIIString());
			// Returns null for an unknown prototype; the equals call below then throws on the
			// second URI, while a lone unknown URI returns null.
			ModifiedCheckType check = getModifiedCheckType(prototype);
			
			if(result != null && !check.equals(result)) // stop processing as soon as the configuration doesn't match
				throw new InvalidPrototypeConfigurationException("All PageN pages within a document must have the same ModifiedCheckType configuration");
			
			result = check;
		}
		
		return result;
	}

}
