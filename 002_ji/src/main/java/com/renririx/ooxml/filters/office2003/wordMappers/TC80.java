/*
 * Plain holder of one table cell's properties as public fields: a border code per side, merge,
 * flow and alignment values, width settings and three boolean flags, with no behaviour of its own.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.BorderCode;

public class TC80
{
    public BorderCode brcTop;
    public BorderCode brcLeft;
    public BorderCode brcBottom;
    public BorderCode brcRight;
    public byte horzMerge;
    public int textFlow;
    public int vertMerge;
    public int vertAlign;
    public int ftsWidth;
    public boolean fFitText;
    public boolean fNoWrap;
    public boolean fHideMark;
    public short wWidth;
}
