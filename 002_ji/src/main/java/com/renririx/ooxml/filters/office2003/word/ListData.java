package com.renririx.ooxml.filters.office2003.word;

/**
 * One list definition of a binary document (LSTF with its LVLs): the list id and its levels,
 * one for a simple list, nine otherwise.
 */
public class ListData
{
    public int lsid;
    public int tplc;
    /** the styles linked to each of the nine levels (istd, 0x0FFF for none) */
    public int[] rgistdPara = new int[9];
    public boolean fSimpleList;
    /**
     * Empty until ListTable sizes it: one level for a simple list, nine otherwise.
     */
    public ListLevel[] rglvl = new ListLevel[0];
}
