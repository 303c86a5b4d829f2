package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

/**
 * How a slide shows in a slide show: time, sound, transition and flags; fHidden for a hidden slide.
 */
public class SlideShowSlideInfoAtom extends Record
{
    public int SlideTime;
    public long SoundIdRef;
    public int EffectDirection;
    public int EffectType;
    public boolean fManualAdvance;
    public boolean fHidden;
    public boolean fSound;
    public boolean fLoopSound;
    public boolean fStopSound;
    public boolean fAutoAdvance;
    public boolean fCursorVisible;
    public int Speed;

    public SlideShowSlideInfoAtom(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        SlideTime = Reader.ReadInt32();
        SoundIdRef = Reader.ReadUInt32();
        // Bytes are masked so values run 0 to 255 rather than going negative.
        EffectDirection = Reader.ReadByte() & 0xFF;
        EffectType = Reader.ReadByte() & 0xFF;
        // Only the bits named below are decoded. The others, such as 0x2 and 0x8, are ignored.
        int flags = Reader.ReadUInt16();
        fManualAdvance = (flags & 0x1) != 0;
        fHidden = (flags & 0x4) != 0;
        fSound = (flags & 0x10) != 0;
        fLoopSound = (flags & 0x40) != 0;
        fStopSound = (flags & 0x100) != 0;
        fAutoAdvance = (flags & 0x400) != 0;
        fCursorVisible = (flags & 0x1000) != 0;
        // Speed comes after the flags, so the two reads above must stay in this order.
        Speed = Reader.ReadByte() & 0xFF;
    }
}
