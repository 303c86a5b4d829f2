/*
 * Reads two consecutive 16-bit values, ibkl and then bkc, after the base class has captured the
 * raw bytes and rewound the reader.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

public class BookMarkFirst extends ByteStructure
{

    public int ibkl ;
    public int bkc ;
    public BookMarkFirst(VirtualStreamReader _reader ,Integer length)
    {
        super(_reader, length);
        ibkl  = _reader.ReadInt16();
        bkc = _reader.ReadInt16();

    }

}
