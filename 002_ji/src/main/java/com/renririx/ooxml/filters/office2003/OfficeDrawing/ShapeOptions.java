package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A shape's property table (FOPT, and the secondary and tertiary ones): as many 6-byte entries as
 * the instance says, then the data of the complex entries in the same order.
 */
public class ShapeOptions extends Record
{
    public ArrayList<OptionEntry> Options = new ArrayList<OptionEntry>();
    public HashMap<Integer, OptionEntry> OptionsByID = new HashMap<Integer, OptionEntry>();

    public ShapeOptions(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        long count = instance;
        // Stops early when fewer than 6 bytes remain, so a truncated table yields fewer entries
        // than the instance says.
        for (long i = 0; i < count && Reader.GetLen() - Reader.GetPos() >= 6; i++)
        {
            int opid = Reader.ReadUInt16();
            long op = Reader.ReadUInt32();
            OptionEntry entry = new OptionEntry(opid, op);
            Options.add(entry);
        }
        for (int i = 0; i < Options.size(); i++)
        {
            OptionEntry entry = Options.get(i);
            if (entry.fComplex)
            {
                // Complex data is cut to the bytes left, so an overlong op length cannot read past
                // the record.
                int n = (int)Math.max(0, Math.min(entry.op, Reader.GetLen() - Reader.GetPos()));
                entry.opComplex = Reader.ReadBytes(n);
            }
            // A repeated property id keeps only the last entry here, while Options keeps both.
            OptionsByID.put(Integer.valueOf(entry.pid), entry);
        }
    }
}
