package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A bitmap picture (JPEG, PNG, DIB or TIFF blip): one or two 16-byte ids, a tag byte, then the
 * picture file's bytes in m_pvBits.
 */
public class BitmapBlip extends Record
{
    public byte[] m_rgbUid;
    public byte[] m_rgbUidPrimary;
    public byte m_bTag;
    public byte[] m_pvBits;

    public BitmapBlip(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        m_rgbUid = Reader.ReadBytes(16);
        // 16 bytes of id plus the tag byte. With a second id the header is 33 bytes.
        int header = 17;
        // the odd instances of each kind carry a second id
        if (instance == 0x46B || instance == 0x6E3 || instance == 0x6E1 || instance == 0x7A9 || instance == 0x6E5)
        {
            m_rgbUidPrimary = Reader.ReadBytes(16);
            header += 16;
        }
        m_bTag = Reader.ReadByte();
        // The picture takes the rest of the body, for example 983 bytes of a 1000-byte body with
        // one id. The length is never negative.
        m_pvBits = Reader.ReadBytes(Math.max(0, RawData.length - header));
    }
}
