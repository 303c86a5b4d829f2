package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;

/**
 * A record whose body is a sequence of records, read into Children in order. Reading stops at
 * the end of the body or at a child whose header does not fit.
 */
public class RegularContainer extends Record
{
    public ArrayList<Record> Children = new ArrayList<Record>();

    public RegularContainer(VirtualStreamReader reader, long size, long typeCode, long version, long instance)
    {
        super(reader, size, typeCode, version, instance);
        int index = 0;
        try
        {
            // Fewer than 8 remaining bytes cannot hold a header, so such trailing bytes are left
            // unread.
            while (Reader.GetLen() - Reader.GetPos() >= HEADER_SIZE)
            {
                Record child = Record.ReadRecord(Reader);
                if (child == null)
                    break;
                // Parent and sibling index are set only after the child is built, so a child's
                // constructor sees no ParentRecord.
                child.ParentRecord = this;
                child.SiblingIdx = index++;
                Children.add(child);
            }
        }
        catch (RuntimeException e)
        {
            // a damaged child ends the list; the children read so far stay
        }
        // This goes back to the body's first byte, so a subclass constructor, which runs after
        // this one, can read the body itself.
        Reader.Seek(0, 0);
    }

    /** The first direct child of the given class, or null. */
    public <T extends Record> T FirstChildWithType(Class<T> type)
    {
        for (int i = 0; i < Children.size(); i++)
        {
            Record r = Children.get(i);
            if (type.isInstance(r))
                return type.cast(r);
        }
        return null;
    }

    /** All direct children of the given class, in order. */
    public <T extends Record> ArrayList<T> AllChildrenWithType(Class<T> type)
    {
        ArrayList<T> found = new ArrayList<T>();
        for (int i = 0; i < Children.size(); i++)
        {
            Record r = Children.get(i);
            if (type.isInstance(r))
                found.add(type.cast(r));
        }
        return found;
    }

    /** The first record of the given class among the children and their descendants, or null. */
    public <T extends Record> T FirstDescendantWithType(Class<T> type)
    {
        // The search is depth first in document order; a matching container is returned before
        // anything inside it.
        for (int i = 0; i < Children.size(); i++)
        {
            Record r = Children.get(i);
            if (type.isInstance(r))
                return type.cast(r);
            if (r instanceof RegularContainer)
            {
                T found = ((RegularContainer)r).FirstDescendantWithType(type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public String ToString(long depth)
    {
        StringBuilder sb = new StringBuilder(super.ToString(depth));
        for (int i = 0; i < Children.size(); i++)
            sb.append('\n').append(Children.get(i).ToString(depth + 1));
        return sb.toString();
    }
}
