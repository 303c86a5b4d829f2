/*
 * An unchecked exception with no message or cause.
 */
package com.renririx.ooxml.common;

public class EngineAbortException extends RuntimeException {

        public EngineAbortException()
        {
        	super(); 
        }

}
