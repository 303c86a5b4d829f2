/*
 * Base for records read from a stream. For a fixed length, the constructor keeps a copy of the
 * bytes in _rawBytes and rewinds, so the subclass constructor then parses the same bytes through
 * _reader.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.VirtualStreamReader;
import com.renririx.util.ByteUtils;

public  abstract  class ByteStructure
{

   
   

    protected  byte[] _rawBytes ;
protected VirtualStreamReader _reader ;
/**
 * Sentinel length: no bytes are captured or rewound, so _rawBytes stays null.
 */
public final static int VARIABLE_LENGTH = Integer.MAX_VALUE ;
protected int _length ;
    
    public final byte[] getRawBytes()  
    {
       return _rawBytes;
    }

  
    public ByteStructure(VirtualStreamReader _reader ,Integer length)
    {
        this._reader = _reader;
        this._length = length;
        if (this._length != VARIABLE_LENGTH)
        {
            this._rawBytes = _reader.ReadBytes(this._length);
            // step back so the subclass reads the same bytes again (origin 1 = current position)
            _reader.getBaseStream().Seek(-1 * this._length, 1);
        }


    }
    
    /**
     * Dumps the bytes captured at construction.
     */
    @Override
    public String toString()
    {
        
        return ByteUtils.GetHashDump(this._rawBytes);
    }


}
