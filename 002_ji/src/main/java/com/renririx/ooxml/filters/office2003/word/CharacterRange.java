/*
 * Pairs a starting character position with a character count, both public and mutable.
 */
package com.renririx.ooxml.filters.office2003.word;

public class CharacterRange
{
    public CharacterRange(int _pos, int _count)
    {
        this.CharacterPosition = _pos;
        this.CharacterCount = _count;
    }

    public int CharacterPosition;
    public int CharacterCount;
}
