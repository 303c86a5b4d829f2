package com.renririx.structuredstorage.common;

import java.io.Serializable;

/**
 * Unchecked, so throwing methods need no throws clause and callers are not forced to catch it.
 */
public class structuredstorageException extends RuntimeException implements
		Serializable 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor of structuredstorageException class
	 *  that sets the given message as the exception's message
	 * @param omessage the exception message
	 */
	public structuredstorageException (String omessage) 
	{
		super(omessage);
	}

    /**
     *  Constructor of structuredstorageException class
     */
    public structuredstorageException() 
    {
        super();
    }  
    
}
