package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ShapeType;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * A shape record (FSP): the shape id and its flags; the instance is the preset shape type code,
 * whose definition shapeType holds when there is one.
 */
public class Shape extends Record
{
    public long spid;
    public boolean fGroup;
    public boolean fChild;
    public boolean fPatriarch;
    public boolean fDeleted;
    public boolean fOleShape;
    public boolean fHaveMaster;
    public boolean fFlipH;
    public boolean fFlipV;
    public boolean fConnector;
    public boolean fHaveAnchor;
    public boolean fBackground;
    public boolean fHaveSpt;
    public ShapeType shapeType;

    public Shape(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        // The shape id comes first and the flags word second, each four bytes.
        spid = Reader.ReadUInt32();
        // Bit 0 of flags is fGroup and each later flag takes the next bit, up to fHaveSpt at
        // 0x800. Higher bits are ignored.
        long flags = Reader.ReadUInt32();
        fGroup = (flags & 0x1) != 0;
        fChild = (flags & 0x2) != 0;
        fPatriarch = (flags & 0x4) != 0;
        fDeleted = (flags & 0x8) != 0;
        fOleShape = (flags & 0x10) != 0;
        fHaveMaster = (flags & 0x20) != 0;
        fFlipH = (flags & 0x40) != 0;
        fFlipV = (flags & 0x80) != 0;
        fConnector = (flags & 0x100) != 0;
        fHaveAnchor = (flags & 0x200) != 0;
        fBackground = (flags & 0x400) != 0;
        fHaveSpt = (flags & 0x800) != 0;
        // Null for an instance without a preset in GetShapeType, 0 included, so check it before
        // use.
        shapeType = ShapeType.GetShapeType((int)instance);
    }

    public boolean isfFlipH()
    {
        return fFlipH;
    }

    public boolean isfFlipV()
    {
        return fFlipV;
    }
}
