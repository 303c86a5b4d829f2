package com.renririx.ooxml.filters.office2003.word;

/**
 * One level of a binary list definition (LVL): start value, number format code (nfc),
 * alignment (jc: 0 left, 1 centre, 2 right), the character after the number (ixchFollow: 0 tab,
 * 1 space, 2 nothing), the number text (xst, characters 0 to 8 standing for level numbers) and
 * the paragraph and character properties of the number.
 */
public class ListLevel
{
    /**
     * These defaults remain for any level field that is never read.
     */
    public int iStartAt = 1;
    public int nfc;
    public int jc;
    public int ixchFollow;
    public String xst = "";
    public ParagraphPropertyExceptions grpprlPapx;
    public CharacterPropertyExceptions grpprlChpx;
}
