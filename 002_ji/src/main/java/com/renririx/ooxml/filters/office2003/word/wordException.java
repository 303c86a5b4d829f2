package com.renririx.ooxml.filters.office2003.word;

/**
 * A binary Word document that cannot be read: a structure is missing, too short or malformed.
 */
public class wordException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it.
     */
    public wordException(String message)
    {
        super(message);
    }
}
