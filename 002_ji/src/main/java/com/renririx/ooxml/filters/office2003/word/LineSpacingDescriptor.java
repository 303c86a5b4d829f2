package com.renririx.ooxml.filters.office2003.word;

/**
 * Line spacing (LSPD): dyaLine and whether it is a multiple of single spacing (in 240ths) or an
 * exact or minimum height in twips.
 */
public class LineSpacingDescriptor
{
    public int dyaLine;
    public boolean fMultLinespace;

    public LineSpacingDescriptor(byte[] bytes)
    {
        if (bytes == null || bytes.length < 4)
            throw new wordException("Cannot parse the struct LSPD, the length of the struct doesn't match");
        // Read unsigned, so the value is never sign-extended and stays within 0 to 65535.
        dyaLine = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
        // Only a value of exactly 1 marks multiple spacing.
        fMultLinespace = ((bytes[2] & 0xFF) | ((bytes[3] & 0xFF) << 8)) == 1;
    }
}
