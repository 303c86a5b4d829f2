package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.HashMap;

/**
 * The "Pictures" stream of a presentation: blip records, found by their offset in the stream
 * (the foDelay of their picture store entry). Pictures read once are kept.
 */
public class Pictures
{
    private final VirtualStream stream;
    private final HashMap<Long, Record> cache = new HashMap<Long, Record>();

    public Pictures(VirtualStream stream)
    {
        this.stream = stream;
    }

    /** The blip record at the given offset, or null when there is none. */
    public synchronized Record GetPic(Long offset)
    {
        // Out-of-range offsets return null without reading. A null read is not cached, so the next
        // call tries again.
        if (stream == null || offset == null || offset.longValue() < 0 || offset.longValue() >= stream.getLength())
            return null;
        Record r = cache.get(offset);
        if (r == null)
        {
            // Each read gets its own reader. Because the method is synchronized, the cache map is
            // only touched by one thread at a time.
            VirtualStreamReader reader = new VirtualStreamReader(stream);
            reader.Seek(offset.longValue(), 0);
            r = Record.ReadRecord(reader);
            if (r != null)
                cache.put(offset, r);
        }
        return r;
    }
}
