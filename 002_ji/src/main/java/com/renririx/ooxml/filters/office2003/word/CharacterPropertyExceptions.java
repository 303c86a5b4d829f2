/*
 * Holds character property exceptions, parsed by the base class from a byte array or left empty by
 * the no-argument constructor; chpxHasStyle turns true only through foundCharacerStyle.
 */
package com.renririx.ooxml.filters.office2003.word;

public class CharacterPropertyExceptions extends PropertyExceptions
{
    
    public CharacterPropertyExceptions()
    {
        super();

    }
    
    protected void foundCharacerStyle()
    {
        chpxHasStyle = true;
    }

    public CharacterPropertyExceptions(byte[] bytes)
    {
        super(bytes);
    }
    
    
    public boolean chpxHasStyle;
   

}
