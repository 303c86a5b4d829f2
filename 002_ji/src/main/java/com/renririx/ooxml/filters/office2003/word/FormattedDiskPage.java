/*
 * Common fields of a formatted disk page: its kind from FKPType, the rgfc boundary offsets and the
 * run count crun.
 */
package com.renririx.ooxml.filters.office2003.word;

public class FormattedDiskPage
{
    public final static class FKPType
    {
        public static int Paragraph  =  1;
        public static int Character = 0;
    }

    public int Type ;
    public int[] rgfc ;
    public byte crun ;
}
