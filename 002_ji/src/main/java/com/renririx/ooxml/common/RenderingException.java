/*
 * Unchecked exception built from a message alone; this constructor attaches no cause.
 */
package com.renririx.ooxml.common;

public class RenderingException extends RuntimeException
{

	public RenderingException(String msg) {
        super(msg);
    }
	
}
