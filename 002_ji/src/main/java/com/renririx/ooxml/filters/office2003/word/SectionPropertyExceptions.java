package com.renririx.ooxml.filters.office2003.word;

/**
 * The properties of a section (SEPX) and the character position where the section ends.
 */
public class SectionPropertyExceptions extends PropertyExceptions
{
    private int cp;

    public SectionPropertyExceptions(byte[] bytes, int cp)
    {
        // Null bytes give a section with no modifiers.
        super(bytes);
        this.cp = cp;
    }

    /** The position just after the section's last character. */
    public int getCP()
    {
        return cp;
    }
}
