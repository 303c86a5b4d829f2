package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * An inline picture (PICF in the Data stream, at the offset that the run's sprmCPicLocation
 * gives): its size (dxaGoal, dyaGoal in twips), scale (mx, my in thousandths), cropping, and the
 * drawing shape and picture store entry that follow it.
 */
public class PictureDescriptor
{
    private static final int SPRM_C_PIC_LOCATION = 0x6A03;
    private static final int SPRM_C_HSP = 0x6A09;

    public long lcb;
    public int cbHeader;
    public int mm;
    public int dxaGoal;
    public int dyaGoal;
    public int mx = 1000;
    public int my = 1000;
    public int dxaCropLeft, dyaCropTop, dxaCropRight, dyaCropBottom;
    public ShapeContainer ShapeContainer;
    public BlipStoreEntry BlipStoreEntry;

    public PictureDescriptor(CharacterPropertyExceptions chpx, VirtualStream dataStream)
    {
        long fc = GetFcPic(chpx);
        // 68 bytes is the fixed header. With no offset, no stream or too little data, every field
        // keeps its default, and mx and my stay 1000.
        if (fc < 0 || dataStream == null || fc + 68 > dataStream.getLength())
            return;
        VirtualStreamReader reader = new VirtualStreamReader(dataStream);
        reader.Seek(fc, 0);
        lcb = reader.ReadUInt32();
        cbHeader = reader.ReadUInt16();
        mm = reader.ReadInt16();
        // Skips 20 bytes so that dxaGoal is read at offset 28 of the header.
        reader.ReadBytes(6 + 14);
        dxaGoal = reader.ReadInt16();
        dyaGoal = reader.ReadInt16();
        mx = reader.ReadUInt16();
        my = reader.ReadUInt16();
        dxaCropLeft = reader.ReadInt16();
        dyaCropTop = reader.ReadInt16();
        dxaCropRight = reader.ReadInt16();
        dyaCropBottom = reader.ReadInt16();
        // Continues from cbHeader, whatever fields were read above.
        reader.Seek(fc + cbHeader, 0);
        // a picture stored as a shape file has its name first
        if (mm == 0x66)
        {
            // A length byte, then that many bytes of name, which are skipped.
            int cch = reader.ReadByte() & 0xFF;
            reader.ReadBytes(cch);
        }
        // Records are read only inside lcb. For example, fc 100 and lcb 500 stop before position
        // 600.
        long end = fc + lcb;
        try
        {
            while (reader.GetPos() + Record.HEADER_SIZE <= end)
            {
                Record r = Record.ReadRecord(reader);
                if (r == null)
                    break;
                // Only the first shape container and the first store entry are kept.
                if (r instanceof ShapeContainer && ShapeContainer == null)
                    ShapeContainer = (ShapeContainer)r;
                else if (r instanceof BlipStoreEntry && BlipStoreEntry == null)
                    BlipStoreEntry = (BlipStoreEntry)r;
            }
        }
        catch (RuntimeException e)
        {
            // a damaged record ends the picture; what was read stays
        }
    }

    /** The offset of the picture in the Data stream, from the run's properties; -1 when there is none. */
    public static int GetFcPic(CharacterPropertyExceptions chpx)
    {
        // No properties means no picture.
        if (chpx == null)
            return -1;
        int fc = -1;
        // The last matching sprm wins. Operands shorter than 4 bytes are ignored.
        for (int i = 0; i < chpx.grpprl.size(); i++)
        {
            SinglePropertyModifier sprm = chpx.grpprl.get(i);
            if ((sprm.OpCode == SPRM_C_PIC_LOCATION || sprm.OpCode == SPRM_C_HSP) && sprm.Arguments.length >= 4)
                fc = (sprm.Arguments[0] & 0xFF) | ((sprm.Arguments[1] & 0xFF) << 8) | ((sprm.Arguments[2] & 0xFF) << 16)
                    | ((sprm.Arguments[3] & 0xFF) << 24);
        }
        // An offset of 0x80000000 or more comes back negative, which the constructor treats as no
        // picture.
        return fc;
    }
}
