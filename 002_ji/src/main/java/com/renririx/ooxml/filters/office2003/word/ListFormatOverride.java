package com.renririx.ooxml.filters.office2003.word;

/**
 * One list format override of a binary document (LFO): the id of the list it applies to and the
 * number of levels it overrides.
 */
public class ListFormatOverride
{
    public int lsid;
    /**
     * The number of overridden levels, read from byte 12 of the 16-byte LFO.
     */
    public int clfolvl;
}
