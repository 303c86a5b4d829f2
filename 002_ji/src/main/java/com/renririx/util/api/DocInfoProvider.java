package com.renririx.util.api;

/**
 * This interface provides a generic way to retrive various custom 
 * document properties
 * 
 *
 */
public interface DocInfoProvider {

    /**
     * Get a string containing information about the document attachments
     * @return A string containing information about the document attachments
     */
	public String getAttachmentsString();
	
	
	
}
