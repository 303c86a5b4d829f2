package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A metafile picture (EMF, WMF or PICT blip): one or two 16-byte ids, a 34-byte metafile header
 * (uncompressed size, bounds, size in EMUs, saved size, compression) and the picture data,
 * deflated unless the compression byte is 0xFE.
 */
public class MetafilePictBlip extends Record
{
    public byte[] m_rgbUid;
    public byte[] m_rgbUidPrimary;
    public long m_cb;
    public int m_rcBoundsLeft, m_rcBoundsTop, m_rcBoundsRight, m_rcBoundsBottom;
    public int m_ptSizeX, m_ptSizeY;
    public long m_cbSave;
    public int m_fCompression;
    public int m_fFilter;
    public byte[] m_pvBits;

    public MetafilePictBlip(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        m_rgbUid = Reader.ReadBytes(16);
        if (instance == 0x3D5 || instance == 0x217 || instance == 0x543)
            m_rgbUidPrimary = Reader.ReadBytes(16);
        // The header after the ids is 4 + 16 + 8 + 4 + 1 + 1 = 34 bytes.
        m_cb = Reader.ReadUInt32();
        m_rcBoundsLeft = Reader.ReadInt32();
        m_rcBoundsTop = Reader.ReadInt32();
        m_rcBoundsRight = Reader.ReadInt32();
        m_rcBoundsBottom = Reader.ReadInt32();
        m_ptSizeX = Reader.ReadInt32();
        m_ptSizeY = Reader.ReadInt32();
        m_cbSave = Reader.ReadUInt32();
        m_fCompression = Reader.ReadByte() & 0xFF;
        m_fFilter = Reader.ReadByte() & 0xFF;
        // At most m_cbSave bytes are read, and never past the body, so a short body gives fewer
        // bytes.
        int n = (int)Math.max(0, Math.min(m_cbSave, Reader.GetLen() - Reader.GetPos()));
        m_pvBits = Reader.ReadBytes(n);
    }

    public boolean IsEmf()
    {
        // Only the first of the three metafile types counts as EMF.
        return TypeCode == 0xF01A;
    }

    /** The picture data, inflated when it is stored compressed. */
    public byte[] DecrompressEmf()
    {
        // Only compression 0 is inflated; any other value returns the stored bytes as they are.
        if (m_fCompression != 0)
            return m_pvBits;
        Inflater inflater = new Inflater();
        try
        {
            inflater.setInput(m_pvBits);
            // The initial buffer is sized from the uncompressed size, at least 64 bytes and at
            // most 64 MiB. The stream still grows past it.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int)Math.max(64, Math.min(m_cb, 1 << 26)));
            byte[] buf = new byte[8192];
            while (!inflater.finished())
            {
                int n = inflater.inflate(buf);
                // This stops on truncated input or a preset dictionary instead of looping forever;
                // whatever was inflated so far is returned.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break;
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
        catch (DataFormatException e)
        {
            // Bad deflate data gives back the stored bytes.
            return m_pvBits;
        }
        finally
        {
            inflater.end();
        }
    }

    /**
     * The picture as a WMF file: the stored records with a placeable header in front that gives
     * a bounding box of width by height at 72 units per inch.
     */
    public byte[] DecrompressWmf(int width, int height)
    {
        byte[] wmf = DecrompressEmf();
        byte[] out = new byte[22 + wmf.length];
        // The placeable header holds the key, handle, bounding box (left, top, right, bottom), 72
        // units per inch, a reserved word and then the checksum, all little-endian.
        putInt(out, 0, 0x9AC6CDD7);
        putShort(out, 4, 0);
        putShort(out, 6, 0);
        putShort(out, 8, 0);
        // Only the low 16 bits of width and height are written.
        putShort(out, 10, width);
        putShort(out, 12, height);
        putShort(out, 14, 72);
        putInt(out, 16, 0);
        int checksum = 0;
        // The checksum is the XOR of the ten 16-bit words before it.
        for (int i = 0; i < 20; i += 2)
            checksum ^= (out[i] & 0xFF) | ((out[i + 1] & 0xFF) << 8);
        putShort(out, 20, checksum);
        System.arraycopy(wmf, 0, out, 22, wmf.length);
        return out;
    }

    private static void putShort(byte[] b, int p, int v)
    {
        b[p] = (byte)v;
        b[p + 1] = (byte)(v >> 8);
    }

    private static void putInt(byte[] b, int p, int v)
    {
        putShort(b, p, v);
        putShort(b, p + 2, v >> 16);
    }
}
